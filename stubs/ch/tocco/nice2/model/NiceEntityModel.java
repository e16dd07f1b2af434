// Stand-in for the host application: an entity model with index priority, business-unit
// relation type, search configuration, display fields and localized fields (name_<language>).
package ch.tocco.nice2.model;

import ch.tocco.nice2.model.search.EntitySearchModel;
import ch.tocco.nice2.model.search.FulltextSearchModel;
import ch.tocco.nice2.model.search.SearchFieldsModel;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.RelationModel;
import ch.tocco.nice2.types.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NiceEntityModel implements EntityModel {
    public enum BusinessUnitType {
        NONE, SINGLE, OPTIONAL;

        public boolean isSingleOrOptional() {
            return this != NONE;
        }
    }

    private final String name;
    private final Integer indexPriority;
    private final BusinessUnitType businessUnitType;
    private final Map<String, NiceFieldModel> fields = new LinkedHashMap<>();
    private final List<NiceFieldModel> keys = new ArrayList<>();
    private final Map<String, RelationModel> relations = new LinkedHashMap<>();
    private final List<String> displayFields = new ArrayList<>();
    private EntitySearchModel search = new EntitySearchModel(new FulltextSearchModel(null));

    public NiceEntityModel(String name, Integer indexPriority, BusinessUnitType businessUnitType) {
        this.name = name;
        this.indexPriority = indexPriority;
        this.businessUnitType = businessUnitType;
    }

    public NiceEntityModel addKey(NiceFieldModel field) {
        keys.add(field);
        return addField(field);
    }

    public NiceEntityModel addField(NiceFieldModel field) {
        fields.put(field.getName(), field);
        return this;
    }

    /** Adds one field name_<language> per locale. */
    public NiceEntityModel addLocalizedField(String name, Type<?> type, String label, Collection<Locale> locales) {
        for (Locale locale : locales) {
            String fieldName = name + "_" + locale.getLanguage();
            addField(new NiceFieldModel(fieldName, fieldName, type, label, true));
        }
        return this;
    }

    public NiceEntityModel addRelation(RelationModel relation) {
        relations.put(relation.getName(), relation);
        return this;
    }

    /** The fields that the default display shows, by name (a localized field by its base name). */
    public NiceEntityModel setDisplayFields(String... names) {
        displayFields.addAll(List.of(names));
        return this;
    }

    public List<String> getDisplayFields() {
        return displayFields;
    }

    public NiceEntityModel setSearchFieldsModel(SearchFieldsModel searchFieldsModel) {
        search = new EntitySearchModel(new FulltextSearchModel(searchFieldsModel));
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTarget() {
        return name;
    }

    @Override
    public List<NiceFieldModel> getKeys() {
        return keys;
    }

    @Override
    public Collection<NiceFieldModel> getFields() {
        return fields.values();
    }

    @Override
    public boolean hasField(String name) {
        return fields.containsKey(name);
    }

    @Override
    public NiceFieldModel getFieldByName(String name) {
        return fields.get(name);
    }

    @Override
    public boolean hasRelation(String name) {
        return relations.containsKey(name);
    }

    @Override
    public RelationModel getRelation(String name) {
        return relations.get(name);
    }

    @Override
    public Collection<RelationModel> getRelations() {
        return relations.values();
    }

    public Integer getIndexPriority() {
        return indexPriority;
    }

    public BusinessUnitType getBusinessUnitType() {
        return businessUnitType;
    }

    public EntitySearchModel getSearch() {
        return search;
    }

    public NiceFieldModel getLocalizedField(String name, Locale locale) {
        return fields.get(name + "_" + locale.getLanguage());
    }

    public LocalizedFieldMapper getLocalizedFieldMapper() {
        return new LocalizedFieldMapper();
    }

    public class LocalizedFieldMapper {
        /** "label_de" of a localized field gives [label, de], any other name [name]. */
        public String[] getFieldnameParts(String fieldName) {
            NiceFieldModel field = fields.get(fieldName);
            int cut = fieldName.lastIndexOf('_');
            if (field != null && field.isLocalized() && cut > 0) {
                return new String[]{fieldName.substring(0, cut), fieldName.substring(cut + 1)};
            }
            return new String[]{fieldName};
        }
    }
}
