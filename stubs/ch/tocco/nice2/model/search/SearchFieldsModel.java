// Stand-in for the host application: the fields that an entity's fulltext search leaves out
// (excludes) or adds from related entities (overrides, by path).
package ch.tocco.nice2.model.search;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SearchFieldsModel {
    private final Set<String> excludes;
    private final Map<String, CommonSearchModel.SearchField> overrides = new LinkedHashMap<>();

    public SearchFieldsModel(Set<String> excludes, String... overridePaths) {
        this.excludes = excludes;
        for (String path : overridePaths) {
            overrides.put(path, new CommonSearchModel.SearchField(path));
        }
    }

    public boolean hasExcludes() {
        return !excludes.isEmpty();
    }

    public boolean hasOverrides() {
        return !overrides.isEmpty();
    }

    public Set<String> getExcludes() {
        return excludes;
    }

    public Map<String, CommonSearchModel.SearchField> getOverrides() {
        return overrides;
    }

    public boolean isFieldExcluded(String fieldName) {
        return excludes.contains(fieldName);
    }
}
