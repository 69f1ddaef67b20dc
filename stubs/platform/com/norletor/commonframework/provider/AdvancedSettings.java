/*
 * Stand-in for the maker's framework settings provider (not available here): the advanced
 * settings are Settings.Global values.
 */
package com.norletor.commonframework.provider;

import android.content.Context;
import android.provider.Settings;

public final class AdvancedSettings {

    private static final String SHOW_ALL_APPS_IN_LIBRARY = "show_all_apps_in_library";

    private AdvancedSettings() {
    }

    /** Whether the library shows all apps; def while the setting is unset. */
    public static boolean isAllAppsInLibraryShown(Context context, boolean def) {
        return Settings.Global.getInt(context.getContentResolver(), SHOW_ALL_APPS_IN_LIBRARY, def ? 1 : 0) != 0;
    }
}
