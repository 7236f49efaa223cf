package com.util.language;

import com.tortador.mr100.TachApplication;

/**
 * Strings in the app's language.
 */
public class StringsFollowLanguage {
    public static String getString(int id) {
        return TachApplication.getInstance().getString(id);
    }
}
