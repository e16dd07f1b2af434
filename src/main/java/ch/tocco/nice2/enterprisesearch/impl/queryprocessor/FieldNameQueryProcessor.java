/*
 * Rewrites field names typed in a fulltext query into index field names for the query's entity
 * type. process collects tokens shaped like "name:value" from the query string. It keeps those the
 * entity model has as fields whose type offers a FulltextExtractorTypeAdapter. Each replacement is
 * written back into the same query object, so each later replacement sees the string already
 * changed.
 */
package ch.tocco.nice2.enterprisesearch.impl.queryprocessor;

import ch.tocco.nice2.enterprisesearch.FulltextSearchQuery;
import ch.tocco.nice2.enterprisesearch.indexing.FulltextExtractorTypeAdapter;
import ch.tocco.nice2.enterprisesearch.queryprocessor.QueryProcessor;
import ch.tocco.nice2.persist.model.DataModel;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class FieldNameQueryProcessor implements QueryProcessor {

	@Nonnull
	private final DataModel dataModel;

	public FieldNameQueryProcessor(@Nonnull DataModel dataModel) {
		this.dataModel = dataModel;
	}

	@Override
	public void process(@Nonnull FulltextSearchQuery fulltextSearchQuery) {
		// Without an entity type there is no model to check names against, so the query is left
		// untouched.
		if (fulltextSearchQuery.getEntityType() != null) {
			EntityModel entityModel = dataModel.getEntityModel(fulltextSearchQuery.getEntityType());
			assert (entityModel != null);
			Set<String> fields = findPossibleFields(fulltextSearchQuery.getQueryString());

			for (String fieldName : fields) {
				if (entityModel.hasField(fieldName)) {
					FieldModel fieldByName = entityModel.getFieldByName(fieldName);
					assert (fieldByName != null);
					FulltextExtractorTypeAdapter adapter = fieldByName.getType().findAdapter(FulltextExtractorTypeAdapter.class);
					if (adapter != null) {
						String indexFieldName = adapter.makeFieldName(fieldByName);
						// Replaces "name:" everywhere in the string, but not inside a longer name
						// such as "firstname:".
						replaceWithIndexFieldName(fulltextSearchQuery, fieldName, indexFieldName);
					}
				}
			}
		}
	}

	/**
	 * Pattern.quote and Matcher.quoteReplacement keep regex and replacement special characters,
	 * such as "." or "$", literal in either name; the lookbehind needs a non-word character or the
	 * start of the string before the match.
	 */
	private void replaceWithIndexFieldName(FulltextSearchQuery fulltextSearchQuery, String fieldName, String indexFieldName) {
		fulltextSearchQuery.setQueryString(fulltextSearchQuery.getQueryString().replaceAll("(?<!\\w)" + Pattern.quote(fieldName + ':'), Matcher.quoteReplacement(indexFieldName + ':')));
	}


	/**
	 * Splits on single spaces and strips "(" so "(name:foo" still counts. A token counts only when
	 * splitting on ":" gives exactly two parts: "name:foo" yields "name", while "a:b:c" and
	 * "name:" (String.split drops the trailing empty part) yield nothing. The set removes
	 * duplicate names.
	 */
	@Nonnull
	protected Set<String> findPossibleFields(@Nonnull String queryString) {
		Set<String> fields = Sets.newHashSet();
		Iterable<String> split = Splitter.on(' ').trimResults().omitEmptyStrings().split(queryString);


		for (String part : split) {
			part = part.replace("(", "");
			String[] strings = part.split(":");
			if (strings.length == 2) {
				fields.add(strings[0]);
			}
		}
		return fields;
	}

}
