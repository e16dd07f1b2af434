// Stand-in for the host application: creates query builders.
package ch.tocco.nice2.persist.qb2;

import ch.tocco.nice2.persist.query.QueryCompiler;

public class QueryBuilderFactory {
    private final QueryCompiler compiler;

    public QueryBuilderFactory(QueryCompiler compiler) {
        this.compiler = compiler;
    }

    public QueryBuilder find(String entityName) {
        return new QueryBuilder(entityName, compiler);
    }
}
