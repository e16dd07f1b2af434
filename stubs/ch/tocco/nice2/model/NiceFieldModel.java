// Stand-in for the host application: a field of the application's model, with label and localization.
package ch.tocco.nice2.model;

import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.types.Type;

public class NiceFieldModel implements FieldModel {
    private final String name;
    private final String target;
    private final Type<?> type;
    private final Label label;
    private final boolean localized;

    public NiceFieldModel(String name, String target, Type<?> type, String label, boolean localized) {
        this.name = name;
        this.target = target;
        this.type = type;
        this.label = new Label(label);
        this.localized = localized;
    }

    public NiceFieldModel(String name, Type<?> type, String label) {
        this(name, name, type, label, false);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTarget() {
        return target;
    }

    @Override
    public Type<?> getType() {
        return type;
    }

    @Override
    public boolean isVirtual() {
        return false;
    }

    public boolean isLocalized() {
        return localized;
    }

    public Label getLabel() {
        return label;
    }

    public static class Label {
        private final String text;

        Label(String text) {
            this.text = text;
        }

        public String evaluate() {
            return text;
        }
    }
}
