/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (push-message service, not served
 * by any registry). register() hands out this install's device token: made once from a random
 * UUID and kept in the app's SharedPreferences "gcm_stand_in", so it stays the same until the app
 * data is cleared. getMessageType() reads the "message_type" extra of a received push intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String PREFS_NAME = "gcm_stand_in";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SENDERS = "sender_ids";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new GoogleCloudMessaging(app != null ? app : context);
        }
        return instance;
    }

    /** Returns this install's device token, creating and storing it on the first call. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("no sender id given");
        }
        StringBuilder senders = new StringBuilder();
        for (String id : senderIds) {
            if (id == null || id.trim().isEmpty()) {
                throw new IOException("empty sender id");
            }
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(id.trim());
        }
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null || token.isEmpty()) {
                token = "stand-in:" + UUID.randomUUID().toString().replace("-", "");
            }
            boolean saved = prefs.edit()
                    .putString(KEY_TOKEN, token)
                    .putString(KEY_SENDERS, senders.toString())
                    .commit();
            if (!saved) {
                throw new IOException("could not store the device token");
            }
            return token;
        }
    }

    /** The "message_type" extra of a received push intent; a plain message when it has none. */
    public String getMessageType(Intent intent) {
        if (intent == null) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
