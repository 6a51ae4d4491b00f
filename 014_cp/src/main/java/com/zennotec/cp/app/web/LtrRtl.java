package com.zennotec.cp.app.web;

import java.util.Locale;

/**
 * The text direction of the user interface language.
 */
public class LtrRtl {

    private static final String[] RTL_LANGUAGES = {"ar", "fa", "he", "iw", "ur"};

    private LtrRtl() {
    }

    /**
     * @return "rtl" for a right-to-left language of the default locale, else "ltr"
     */
    public static String getDirection() {
        String language = Locale.getDefault().getLanguage();
        for (int i = 0; i < RTL_LANGUAGES.length; i++) {
            if (RTL_LANGUAGES[i].equals(language)) {
                return "rtl";
            }
        }
        return "ltr";
    }
}
