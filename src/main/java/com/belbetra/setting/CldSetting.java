package com.belbetra.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.belbetra.base.CldBase;

/**
 * The library's settings, kept in the application's preferences.
 */
public class CldSetting {

    private static SharedPreferences mPreferences = null;

    /**
     * Runs only once, keyed on mPreferences. CldBase must already hold the context.
     */
    public static void init() {
        // Later calls keep the first preferences object, even if the context has changed since.
        if (mPreferences == null) {
            // Private mode limits the "CldSetting" file to this application.
            mPreferences = CldBase.getAppContext().getSharedPreferences("CldSetting",
                    Context.MODE_PRIVATE);
        }
    }
}
