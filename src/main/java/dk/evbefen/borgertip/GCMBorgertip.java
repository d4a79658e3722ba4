package dk.evbefen.borgertip;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets the device token (registration id) that the push service delivers messages to. A token is
 * kept until the app is updated, since the push service may change it with a new app version.
 */
public class GCMBorgertip {

    /**
     * Project number of the push sender that the tip service sends messages from (a placeholder
     * value: the push service here is a stand-in).
     */
    public static final String SENDER_ID = "123456789012";

    private static final String PREF_NAME = "GCM";
    private static final String KEY_DEVICE_TOKEN = "DEVICE_TOKEN";
    private static final String KEY_APP_VERSION = "APP_VERSION";

    public GCMBorgertip() {
    }

    /**
     * Registers with the push service when there is no token for this app version. Blocks: call it
     * on a worker thread.
     *
     * @return the device token, or "" when the push service could not be reached
     */
    public String getDeviceToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);

        String token = prefs.getString(KEY_DEVICE_TOKEN, "");
        if (!TextUtils.isEmpty(token) && prefs.getInt(KEY_APP_VERSION, Integer.MIN_VALUE) == appVersion) {
            return token;
        }

        try {
            token = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
        } catch (IOException e) {
            Utils.log("GCM register failed " + e.toString());
            return "";
        }
        if (TextUtils.isEmpty(token)) {
            return "";
        }

        prefs.edit()
                .putString(KEY_DEVICE_TOKEN, token)
                .putInt(KEY_APP_VERSION, appVersion)
                .apply();
        return token;
    }

    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.log(e.toString());
            return 0;
        }
    }
}
