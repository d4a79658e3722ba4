/*
 * Forwards custom keys, user details and caught exceptions to Crashlytics only when Fabric reports
 * it is initialized. Otherwise each call does nothing, so callers can use these methods before
 * setup or without it and need no checks of their own.
 */
package dk.evbefen.borgertip.utils;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsHelper {

    public static void setString(String key, String value) {
        if (isInitialized()) {
            Crashlytics.setString(key, value);
        }
    }

    public static void setUserIdentifier(String uuid) {
        if (isInitialized()) {
            Crashlytics.setUserIdentifier(uuid);
        }
    }

    public static void setUserEmail(String email) {
        if (isInitialized()) {
            Crashlytics.setUserEmail(email);
        }
    }

    public static void setUserName(String fullname) {
        if (isInitialized()) {
            Crashlytics.setUserName(fullname);
        }
    }

    public static void logE(Throwable e) {
        if (isInitialized()) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Each public method checks this first, so nothing is passed to Crashlytics before Fabric is
     * set up.
     */
    private static boolean isInitialized() {
        return Fabric.isInitialized();
    }
}
