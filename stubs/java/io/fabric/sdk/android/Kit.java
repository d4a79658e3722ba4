/*
 * Stand-in for io.fabric.sdk.android.Kit (crash-report SDK, not served by any registry):
 * the base type of the kits handed to Fabric.with. Only what the app's calls need.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
