// Stand-in for the host application: the client's entity search, here only its parameter types.
package ch.tocco.nice2.netui.bind.entity;

import java.util.List;

public interface SearchService {

    class SearchParameters {
        private final List<RebindValue> queryParams;
        private final Paging paging;

        public SearchParameters(List<RebindValue> queryParams, Paging paging) {
            this.queryParams = queryParams;
            this.paging = paging;
        }

        public List<RebindValue> getQueryParams() {
            return queryParams;
        }

        public Paging getPaging() {
            return paging;
        }
    }

    class Paging {
        private final int offset;
        private final int limit;

        public Paging(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        public int getOffset() {
            return offset;
        }

        public int getLimit() {
            return limit;
        }
    }
}
