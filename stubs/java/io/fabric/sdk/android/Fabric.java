/*
 * Stand-in for io.fabric.sdk.android.Fabric (crash-report SDK, not served by any registry).
 * Fabric.with(Context, Kit...) records the kits and marks the SDK initialized; isInitialized()
 * tells whether that happened in this process. Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static final String TAG = "Fabric";

    private static volatile Fabric singleton;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, List<Kit> kits) {
        this.context = context;
        this.kits = kits;
    }

    /** Initializes the SDK once with the given kits; later calls return the first instance. */
    public static Fabric with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        synchronized (Fabric.class) {
            if (singleton == null) {
                Context app = context.getApplicationContext();
                List<Kit> list = new ArrayList<>();
                if (kits != null) {
                    for (Kit kit : kits) {
                        if (kit != null) {
                            list.add(kit);
                        }
                    }
                }
                singleton = new Fabric(app != null ? app : context, Collections.unmodifiableList(list));
                Log.i(TAG, "initialized with " + list.size() + " kit(s)");
            }
            return singleton;
        }
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
