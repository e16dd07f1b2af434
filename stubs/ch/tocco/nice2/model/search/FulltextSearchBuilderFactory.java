// Stand-in for the host application: creates fulltext search builders.
package ch.tocco.nice2.model.search;

public interface FulltextSearchBuilderFactory {
    FulltextSearchBuilder fulltext();
}
