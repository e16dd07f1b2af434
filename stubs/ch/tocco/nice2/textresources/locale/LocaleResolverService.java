// Stand-in for the host application: resolves the locale of the user interface.
package ch.tocco.nice2.textresources.locale;

import java.util.Locale;
import java.util.Objects;

public class LocaleResolverService {
    private final Locale guiLocale;

    public LocaleResolverService(Locale guiLocale) {
        this.guiLocale = Objects.requireNonNull(guiLocale);
    }

    public Locale getLocaleForGui() {
        return guiLocale;
    }
}
