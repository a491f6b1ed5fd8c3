package nl.solleria.jimbo.application;

import java.util.Locale;

/**
 * The language the app shows its content in: the language of the device.
 */
public class ApplicationLocale {

    private final String languageCode;

    protected ApplicationLocale(String languageCode) {
        this.languageCode = languageCode;
    }

    public static ApplicationLocale getLocale() {
        return new ApplicationLocale(Locale.getDefault().getLanguage());
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
