/*
 * Turns incoming cloud messages into one status-bar notification that opens the tip detail screen.
 * onReceive skips send-error and deleted message types and passes the "besked" extra to
 * sendNotification. sendNotification parses that text, stores the tip id and flags in shared
 * state, makes sure the channel exists, then posts the notification. The manager field must be set
 * before createNotificationChannel runs, because that method uses it.
 */
package dk.evbefen.borgertip;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import dk.evbefen.borgertip.activity.MyTipDetailActivity;

import io.fabric.sdk.android.Fabric;

public class BorgertipGCMReceiver extends BroadcastReceiver {

    /**
     * Fixed id, so each new notification replaces the one still showing instead of stacking.
     */
    public static final int NOTIFICATION_ID = 123987;
    public static final String CHANNEL_ID = "main";

    private NotificationManager mNotificationManager;
    private Context ctx;

    @Override
    public void onReceive(Context context, Intent intent) {

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        ctx = context;
        String messageType = gcm.getMessageType(intent);

        if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
                && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            // The badge count is always zero here; sendNotification copies it into
            // notification.number.
            int number = 0;

            sendNotification(context, number, intent.getStringExtra("besked"));
        }

        // The result is set to OK for every message type, including the skipped ones.
        setResultCode(Activity.RESULT_OK);
    }

    private void sendNotification(Context ctx, int newItems, String besked) {
        if (besked == null)
            return;

        // Limit -1 keeps trailing empty parts. Example: "New answer#42" gives message "New answer"
        // and tip id 42, while "a#b#c" gives three parts and is dropped.
        String[] messageParts = besked.split("#", -1);

        // Any text without exactly one "#" is logged to Crashlytics when Fabric is running, and
        // otherwise ignored.
        if (messageParts.length != 2) {

            if(Fabric.isInitialized())
                Crashlytics.logException(new Exception("Notification message is incorrect format"));

            return;
        }

        String message = messageParts[0];
        GlobalState.CurrentTipId = Integer.parseInt(messageParts[1]);

        // Assigned here because createNotificationChannel reads this field.
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        // Sets the NEW_INTENT preference; apply writes it in the background without blocking the
        // receiver.
        edit.putBoolean("NEW_INTENT", true);
        edit.apply();

        Intent detailIntent = new Intent(ctx, MyTipDetailActivity.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        detailIntent.putExtra("FORCE_REFRESH", true);

        // Request code 0 and no flags, so every notification targets the same pending intent.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                detailIntent, 0);

        // Must run before notify, because on API 26 and later a notification posted to a channel
        // that does not exist is not shown.
        createNotificationChannel(ctx);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setChannelId(CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setAutoCancel(true)
                        .setContentTitle(ctx.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setContentText(message)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setColor(ctx.getResources().getColor(R.color.primary));

        mBuilder.setContentIntent(contentIntent);
        // This global flag is set each time a notification is posted, alongside CurrentTipId.
        GlobalState.CalledFromNotification = true;

        Notification notification = mBuilder.build();
        notification.number = newItems;

        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void createNotificationChannel(Context ctx) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = ctx.getString(R.string.notification_channel_title);
            String description = ctx.getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            mNotificationManager.createNotificationChannel(channel);
        }
    }
}
