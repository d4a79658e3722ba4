package dk.evbefen.borgertip;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets the device token (registration id) that the push service delivers messages to.
 */
public class GCMBorgertip {

    /**
     * Project number of the push sender that the tip service sends messages from (a placeholder
     * value: the push service here is a stand-in).
     */
    public static final String SENDER_ID = "123456789012";

    /**
     * Registers with the push service. Blocks: call it on a worker thread.
     *
     * @return the device token, or "" when the push service could not be reached
     */
    public String getDeviceToken(Context context) {
        try {
            return GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
        } catch (IOException e) {
            Utils.log("GCM register failed " + e.toString());
            return "";
        }
    }
}
