/*
 * Stand-in for io.fabric.sdk.android.Fabric (crash-report SDK, not served by any registry). The
 * app only asks whether the SDK was set up; nothing here sets it up, so reports stay off.
 */
package io.fabric.sdk.android;

public class Fabric {

    public static boolean isInitialized() {
        return false;
    }
}
