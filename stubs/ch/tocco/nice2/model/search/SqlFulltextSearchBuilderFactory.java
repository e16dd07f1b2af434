// Stand-in for the host application: the host's SQL search, a contains-condition over the
// string fields searched.
package ch.tocco.nice2.model.search;

import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.persist.qb2.Condition;
import ch.tocco.nice2.persist.qb2.Conditions;

import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SqlFulltextSearchBuilderFactory implements FulltextSearchBuilderFactory {

    @Override
    public FulltextSearchBuilder fulltext() {
        return new SqlFulltextSearchBuilder();
    }

    private static final class SqlFulltextSearchBuilder implements FulltextSearchBuilder {
        @Override
        public Optional<Condition> build(EntityModel rootModel, String searchInput, EntityModel targetModel, SearchScope searchScope) {
            return contains(searchInput, "", targetModel.getFields());
        }

        @Override
        public Optional<Condition> build(EntityModel rootModel, String searchInput, EntityModel targetModel, SearchScope searchScope, String fieldPrefix) {
            return contains(searchInput, fieldPrefix.isEmpty() || fieldPrefix.endsWith(".") ? fieldPrefix : fieldPrefix + ".", targetModel.getFields());
        }

        @Override
        public Optional<Condition> build(EntityModel queryEntityModel, String searchInput, Map<String, FieldModel> queryFields) {
            return contains(searchInput, "", queryFields.values());
        }

        @Override
        public Optional<Condition> build(EntityModel queryEntityModel, String searchInput, Map<String, FieldModel> queryFields, EntityModel entityModel) {
            return contains(searchInput, "", queryFields.values());
        }

        @Override
        public Optional<Condition> build(EntityModel queryEntityModel, String searchInput, String fieldPath, FieldModel fieldModel) {
            return build(queryEntityModel, null, searchInput, fieldPath, fieldModel, null);
        }

        @Override
        public Optional<Condition> build(EntityModel queryEntityModel, SearchScope searchScope, String searchInput, String fieldPath, FieldModel fieldModel, EntityModel entityModel) {
            String prefix = fieldPath.contains(".") ? fieldPath.substring(0, fieldPath.lastIndexOf('.') + 1) : "";
            return contains(searchInput, prefix, List.of(fieldModel));
        }

        /** Any of the string fields contains the input; no condition for an empty input. */
        private Optional<Condition> contains(String searchInput, String prefix, Collection<? extends FieldModel> fields) {
            if (Strings.isNullOrEmpty(searchInput)) {
                return Optional.absent();
            }
            List<Condition> conditions = new ArrayList<>();
            for (FieldModel field : fields) {
                if (field.getType().getJavaClass() == String.class) {
                    conditions.add(Conditions.field(prefix + field.getName()).contains(searchInput));
                }
            }
            return Optional.of(Conditions.or(conditions));
        }
    }
}
