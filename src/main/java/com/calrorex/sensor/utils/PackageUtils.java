package com.calrorex.sensor.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Facts about the installed app package.
 */
public final class PackageUtils {

    private static final String TAG = "PackageUtils";

    private PackageUtils() {

    }

    /**
     * The version name from the manifest, or an empty string when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            // versionName may be null when the manifest sets none. Callers always get a string,
            // never null.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            // Failing to read this app's own package is logged and treated like a missing version.
            Log.e(TAG, "Package not found", e);
            return "";
        }
    }
}
