/*
 * Stand-in for the maker's framework class of the same name (not available here): each beta
 * feature is one Settings.Global flag, off while unset.
 */
package com.norletor.commonframework.beta;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

public final class BetaFeatureHelper {

    private BetaFeatureHelper() {
    }

    private static String settingName(String feature) {
        return "beta_feature_" + feature;
    }

    /** The uri of the feature's flag, for a ContentObserver. */
    public static Uri getFeatureUri(String feature) {
        return Settings.Global.getUriFor(settingName(feature));
    }

    public static boolean isFeatureEnabled(Context context, String feature) {
        return Settings.Global.getInt(context.getContentResolver(), settingName(feature), 0) != 0;
    }
}
