// Stand-in for the host application: resolves the locale of the user interface.
package ch.tocco.nice2.textresources.locale;

import java.util.Locale;

public class LocaleResolverService {
    private final Locale guiLocale;

    public LocaleResolverService(Locale guiLocale) {
        this.guiLocale = guiLocale;
    }

    public Locale getLocaleForGui() {
        return guiLocale;
    }
}
