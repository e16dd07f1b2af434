// Stand-in for the host application: localization, the available locales and the thread's current locale.
package ch.tocco.nice2.i18n;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

public class L10N {
    private final Set<Locale> locales;
    private final Locale defaultLocale;
    private final ThreadLocal<Locale> current = new ThreadLocal<>();

    public L10N(List<Locale> locales) {
        this.locales = new LinkedHashSet<>(locales);
        this.defaultLocale = locales.get(0);
    }

    public L10N(Locale... locales) {
        this(List.of(locales));
    }

    // The name (e.g. "application") is the resource name; all resources share the same locales here.
    public Set<Locale> availableLocales(String name) {
        return locales;
    }

    public Locale getCurrentLocale() {
        Locale locale = current.get();
        return locale != null ? locale : defaultLocale;
    }

    public Using using(Locale locale, String name) {
        return new Using(locale);
    }

    public final class Using {
        private final Locale locale;

        private Using(Locale locale) {
            this.locale = locale;
        }

        public <T> T invokeRTE(Callable<T> callable) {
            Locale previous = current.get();
            current.set(locale);
            try {
                return callable.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                if (previous == null) {
                    current.remove();
                } else {
                    current.set(previous);
                }
            }
        }
    }
}
