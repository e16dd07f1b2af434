// Stand-in for the host application: the display text of an entity, its model's display fields
// joined, localized ones in the current locale.
package ch.tocco.nice2.model.entity.defaultdisplay;

import ch.tocco.nice2.i18n.L10N;
import ch.tocco.nice2.model.NiceEntityModel;
import ch.tocco.nice2.model.NiceFieldModel;
import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.entity.Entity;

import java.util.StringJoiner;

public class DefaultDisplayService {
    private final L10N l10n;

    public DefaultDisplayService(L10N l10n) {
        this.l10n = l10n;
    }

    public String evaluateDefaultDisplay(Entity entity, String[] views) throws PersistException {
        NiceEntityModel model = (NiceEntityModel) entity.getModel();
        StringJoiner display = new StringJoiner(" ");
        for (String name : model.getDisplayFields()) {
            NiceFieldModel field = model.hasField(name) ? model.getFieldByName(name) : model.getLocalizedField(name, l10n.getCurrentLocale());
            Object value = entity.getValue(field).getValue();
            if (value != null) {
                display.add(value.toString());
            }
        }
        return display.toString();
    }
}
