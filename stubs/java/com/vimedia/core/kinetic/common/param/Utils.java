// Stand-in for the outside library's Utils (not served by any registry): the app's own values,
// from its manifest meta-data (appid, prjid, lsn, channel) and its package's versionName.
package com.vimedia.core.kinetic.common.param;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.vimedia.core.kinetic.api.CoreManager;

public class Utils {
    public static String get_appid() {
        return metaData("appid");
    }

    public static String get_prjid() {
        return metaData("prjid");
    }

    public static String get_lsn() {
        return metaData("lsn");
    }

    public static String getChannel() {
        return metaData("channel");
    }

    public static String get_app_ver() {
        Context context = CoreManager.getInstance().getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static String metaData(String name) {
        Context context = CoreManager.getInstance().getContext();
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // a number in the manifest comes back as an Integer
            return meta == null || meta.get(name) == null ? "" : String.valueOf(meta.get(name));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
