/*
 * Fetches the server's version JSON and returns it only when its versionCode exceeds the installed
 * one, e.g. 5 against 4. A non-200 answer, a missing, equal or lower code, or any exception gives
 * null.
 */
package cn.welvono.adcar.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;

public class VersionTools {

    public static JSONObject checkUpdateApp(Context context) {
        try {
            String body = UserHelper.request("version", null);
            JSONObject info = body == null ? null : JSONObject.parseObject(body);
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            return info != null && info.getIntValue("versionCode") > installed ? info : null;
        } catch (Exception e) {
            return null;
        }
    }
}
