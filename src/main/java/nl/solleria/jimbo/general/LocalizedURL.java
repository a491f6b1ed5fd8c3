/*
 * Fills the {locale} placeholder in a URL with a language code. It prefers the device's default
 * language when that is in the supported list, and otherwise uses the first entry.
 */
package nl.solleria.jimbo.general;

import java.util.Arrays;
import java.util.Locale;

public class LocalizedURL {

    public static final String buildURL(String baseURL, Locale locale) {
        // replaceAll substitutes every occurrence of {locale}.
        return baseURL.replaceAll("\\{locale\\}", locale.getLanguage());
    }

    public static final String buildUrl(String url, String [] supportedLanguages) {
        Locale currLocale = Locale.getDefault();
        // With an empty supportedLanguages array, the fallback to index 0 throws.
        if (Arrays.asList(supportedLanguages).indexOf(currLocale.getLanguage()) >= 0) {
            return LocalizedURL.buildURL(url, currLocale);
        } else {
            return LocalizedURL.buildURL(url, new Locale(supportedLanguages[0]));
        }
    }
}
