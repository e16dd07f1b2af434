/*
 * Extended dismax query parser whose inner parser joins several terms with AND by default, done by
 * overriding the factory method that builds that inner parser.
 */
package ch.tocco.nice2.enterprisesearch.impl.solr;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.parser.QueryParser;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.search.ExtendedDismaxQParser;
import org.apache.solr.search.QParser;

public class ToccoQueryParser extends ExtendedDismaxQParser {

	public ToccoQueryParser(String qstr, SolrParams localParams, SolrParams params, SolrQueryRequest req) {
		super(qstr, localParams, params, req);
	}
	
	@Override
	protected ExtendedSolrQueryParser createEdismaxQueryParser(QParser qParser, String field) {
	    // Called by the base parser to get its inner parser.
	    return new ToccoExtendedSolrQueryParser(qParser, field);
	}
	
	public static class ToccoExtendedSolrQueryParser extends ExtendedSolrQueryParser {
		
		public ToccoExtendedSolrQueryParser(QParser parser, String defaultField) {
			// Lucene's query parser defaults to OR; this switches it to AND.
			super(parser, defaultField);
			// Performs boolean AND on multiple terms
			setDefaultOperator(QueryParser.Operator.AND);
		}
	}

}
