/*
 * Reads the app key from the host package's manifest meta-data and returns an empty string when it
 * is absent or unreadable.
 */
package com.wellania.installtracesdk.params;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class AppKeyReader {
    
    public static String readAppKey(Context context) {
        String key = "com.installtrace.APP_KEY";
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            // A missing meta-data bundle and a missing key both yield "" rather than null.
            if (bundle == null || !bundle.containsKey(key)) {
                return "";
            }
            // String.valueOf turns any stored value type, such as a numeric value, into text.
            return String.valueOf(bundle.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
