// Stand-in for the host application: shared parts of the search configuration.
package ch.tocco.nice2.model.search;

public class CommonSearchModel {
    public static class SearchField {
        private final String path;

        public SearchField(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }
}
