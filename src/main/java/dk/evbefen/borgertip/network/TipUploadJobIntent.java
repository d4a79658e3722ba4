/*
 * Uploads every locally stored tip registration in the background, one after another, and reports
 * progress through notifications and broadcasts. onCreate sets up the notification channel,
 * enqueueWork schedules the job under a fixed ID, and onHandleWork walks the registrations from
 * DataAccess, calling submitRegistration for each. submitRegistration first sends the plain
 * attribute values to obtain a server tip ID, then sends each file attribute under that ID. Each
 * success is recorded in DataAccess, and only values whose Upload is 0 are picked up on the next
 * pass. Failure lines collect in two inbox styles held as fields, so they build up over one
 * service instance.
 */
package dk.evbefen.borgertip.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import dk.evbefen.borgertip.BorgertipService;
import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.WebAccess;
import dk.evbefen.borgertip.object.Registration;
import dk.evbefen.borgertip.object.RegistrationValue;
import dk.evbefen.borgertip.object.TipInfo;
import dk.evbefen.borgertip.utils.CrashlyticsHelper;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class TipUploadJobIntent extends JobIntentService {

    /**
     * Set in onCreate and then used by onHandleWork and submitRegistration.
     */
    private NotificationManager notificationManager;

    /**
     * Channel ID shared by the progress notification and both kinds of failure notification.
     */
    private static final String CHANNEL_UPLOAD_TIP_ID = "upload_tip_notification";

    /**
     * Separate IDs let the progress notice, file failures and tip failures each replace only their
     * own earlier notification.
     */
    private static final int NOTIFICATION_UPLOAD_ID = 2000;
    private static final int NOTIFICATION_UPLOAD_FAILED_ID = 2001;
    private static final int NOTIFICATION_TIP_UPLOAD_FAILED_ID = 2002;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
        // Notification channels exist only from API 26; on older versions the channel ID given to
        // NotificationCompat builders is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.submit_tip_notification_channel_name);

            String description = getString(R.string.submit_tip_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_UPLOAD_TIP_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * JobIntentService needs the same job ID for all work enqueued for one service class.
     */
    public static final int DEFAULT_JOB_ID = 1000;

    /**
     * Queues an upload pass; onHandleWork does not read the JOB_ACTION intent it is given.
     */
    public static void enqueueWork(Context context) {
        enqueueWork(context, TipUploadJobIntent.class, DEFAULT_JOB_ID, new Intent(JOB_ACTION));
    }

    public static final String JOB_ACTION = "TipUploadAction";

    /**
     * Kept as a field so that each failed file adds a line, and the reposted notification lists
     * all of them.
     */
    private NotificationCompat.InboxStyle fileUploadFailInbox = new NotificationCompat.InboxStyle();

    private NotificationCompat.InboxStyle tipUploadFailInbox = new NotificationCompat.InboxStyle();

    @Override
    protected void onHandleWork(Intent intent) {
        // Clears every notification this app has showing, including failure notices from an
        // earlier pass, before posting the indeterminate progress bar.
        notificationManager.cancelAll();
        NotificationCompat.Builder uploadNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_UPLOAD_TIP_ID)
                .setProgress(0, 100, true)
                .setTicker("")
                .setContentTitle(getString(R.string.tip_upload_notification_title))
                .setSmallIcon(android.R.drawable.stat_sys_upload);
        notificationManager.notify(NOTIFICATION_UPLOAD_ID, uploadNotificationBuilder.build());

        DataAccess dataAccess = new DataAccess();
        ArrayList<Registration> registrations = dataAccess.getRegistrations();
        // With no stored registrations, nothing is uploaded or broadcast; the progress
        // notification is shown and then removed.
        if (registrations.size() > 0) {

            // Every registration is passed to updateRegistrationUploadAsDefault with -1 before any
            // upload starts.
            for (Registration registration : registrations) {
                dataAccess.updateRegistrationUploadAsDefault(registration.RId, -1);
            }

            sendUploadStatusBroadcast("dk.evbefen.borgertip.UPLOAD_STARTED");
            // uploadSucceeded is overwritten for each registration, while uploadFailed stays true
            // after any failure, so one SUBMIT_FAILED broadcast follows the loop.
            boolean uploadSucceeded = false;
            boolean uploadFailed = false;
            for (Registration registration : registrations) {
                // Reposts the progress notification with this registration's date, so the user can
                // see which tip is uploading.
                uploadNotificationBuilder.setContentText(registration.getFullDateText());
                notificationManager.notify(NOTIFICATION_UPLOAD_ID, uploadNotificationBuilder.build());
                try {
                    uploadSucceeded = submitRegistration(dataAccess, registration);
                } catch (Exception ex) {
                    uploadSucceeded = false;
                    if (Fabric.isInitialized()) {
                        Crashlytics.logException(ex);
                    }

                    dataAccess.updateRegistrationUpload(registration.RId, -1, false);
                    sendUploadStatusBroadcast("dk.evbefen.borgertip.SUBMIT_FAILED");
                }

                // On failure the registration keeps tip ID -1 and stays marked as not uploaded. A
                // line naming its date is added to the tip-failure inbox, and a retry action is
                // attached.
                if (!uploadSucceeded) {
                    uploadFailed = true;
                    dataAccess.updateRegistrationUpload(registration.RId, -1, false);
                    Intent tryIntent = getTryUploadIntent();
                    tipUploadFailInbox.setBigContentTitle(getString(R.string.tip_upload_failed_notification_content_title));
                    tipUploadFailInbox.addLine(getString(R.string.tip_upload_failed_notification_content_message, registration.getFullDateText()));
                    // The summary shows only the latest failed date, while the inbox lines list
                    // every failed date.
                    tipUploadFailInbox.setSummaryText(getString(R.string.tip_upload_failed_notification_content_message, registration.getFullDateText()));
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(TipUploadJobIntent.this, CHANNEL_UPLOAD_TIP_ID)
                            .setStyle(tipUploadFailInbox)
                            .addAction(android.R.drawable.stat_notify_sync, getString(R.string.tip_upload_failed_notification_action_retry_text), PendingIntent.getService(this, 0, tryIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                            .setContentTitle(getString(R.string.tip_upload_failed_notification_content_message, registration.getFullDateText()))
                            .setSmallIcon(android.R.drawable.stat_notify_error);

                    // Reusing the same ID replaces the previous tip-failure notification, which is
                    // why the inbox lines are kept in a field.
                    notificationManager.notify(NOTIFICATION_TIP_UPLOAD_FAILED_ID, builder.build());
                } else {
                    sendUploadStatusBroadcast("dk.evbefen.borgertip.SUBMIT_OK");
                }
            }
            if (uploadFailed) {
                sendUploadStatusBroadcast("dk.evbefen.borgertip.SUBMIT_FAILED");
            }
        }
        // Removes the progress notification, leaving any failure notifications in place.
        notificationManager.cancel(NOTIFICATION_UPLOAD_ID);
    }

    private void sendUploadStatusBroadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Returns true once the registration has a server tip ID, whether it came from this call or an
     * earlier pass. File failures never make the result false, and exceptions from submitTip reach
     * onHandleWork.
     */
    private boolean submitRegistration(DataAccess dataAccess, Registration registration) throws Exception {
        boolean success = false;
        WebAccess webAccess = new WebAccess();
        int tipId = registration.TipId;
        TipInfo tipInfo = new TipInfo();
        tipInfo.Accuracy = registration.Accuracy;
        tipInfo.CustomerId = registration.CustomerId;
        tipInfo.DataDictionaryId = registration.DataDictionaryId;
        tipInfo.FeatureId = registration.FeatureId;
        tipInfo.RegistrationSource = registration.RegSource;
        // X is set from longitude and Y from latitude, and the timestamp is the registration's
        // full date text.
        tipInfo.X = registration.Longitude;
        tipInfo.Y = registration.Latitude;
        tipInfo.Timestamp = registration.getFullDateText();

        ArrayList<RegistrationValue> values = new ArrayList<>();
        ArrayList<RegistrationValue> fileValues = new ArrayList<>();

        // Only attributes with Upload == 0 are split. An empty Type means a plain value sent with
        // the tip, and any other Type means a file sent afterwards. Type must be non-null.
        for (RegistrationValue value : registration.Attributes) {
            if (value.Type.equals("") && value.Upload == 0) {
                values.add(value);
            } else if (!value.Type.equals("") && value.Upload == 0){
                fileValues.add(value);
            }
        }
        // A tip is submitted only when the registration is not marked uploaded and has no tip ID
        // (-1). Otherwise the registration is marked uploaded under its existing TipId.
        if (registration.Upload != 1 && tipId == -1) { // not yet submitted
            tipId = webAccess.submitTip(registration.UniqueId, tipInfo, values);
            // A returned ID of 0 counts as failure: it is turned into -1, and the registration is
            // logged as JSON.
            if (tipId == 0) {
                tipId = -1;
                CrashlyticsHelper.logE(new Exception("registered tip with ID = 0 " + new Gson().toJson(registration)));
            }
            if (tipId != -1) {
                registration.TipId = tipId;
                // Once a tip ID arrives, the registration and each plain value are marked
                // uploaded, so a later pass skips submitTip and goes straight to the files.
                dataAccess.updateRegistrationUpload(registration.RId, registration.TipId, true);
                for (RegistrationValue value : values) {
                    dataAccess.updateRegistrationValueUpload(registration.RId, value.AttributeId);
                }
            } else {
                dataAccess.updateRegistrationUpload(registration.RId, registration.TipId, false);
            }
        } else {
            dataAccess.updateRegistrationUpload(registration.RId, registration.TipId, true);
        }
        // Files go up only under a valid tip ID, and each file is tried on its own, so one failure
        // does not stop the others.
        if (tipId != -1) {
            for (RegistrationValue value : fileValues) {
                boolean fileSubmitSuccess = false;
                if (value.Upload == 1) {
                    continue;
                }
                try {
                    // An exception from submitFile is logged and counted as a failed file instead
                    // of ending the loop.
                    fileSubmitSuccess = webAccess.submitFile(registration.UniqueId, registration.TipId, registration.DataDictionaryId, registration.FeatureId, value);
                } catch (Exception ex) {
                    CrashlyticsHelper.logE(ex);
                }
                if (fileSubmitSuccess) {
                    dataAccess.updateRegistrationValueUpload(registration.RId, value.AttributeId);
                } else {
                    // A failed file is left unmarked, so the next pass retries it. Its notice uses
                    // the file-failure ID and inbox.
                    Intent tryIntent = getTryUploadIntent();
                    fileUploadFailInbox.setBigContentTitle(getString(R.string.file_upload_failed_notification_content_title));
                    fileUploadFailInbox.addLine(getString(R.string.file_upload_failed_notification_content_message, registration.getFullDateText()));
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_UPLOAD_TIP_ID)
                            .setStyle(fileUploadFailInbox)
                            .setContentTitle(getString(R.string.file_upload_failed_notification_content_title))
                            .addAction(android.R.drawable.stat_notify_sync, getString(R.string.file_upload_failed_notification_action_retry_text), PendingIntent.getService(this, 0, tryIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                            .setSmallIcon(android.R.drawable.stat_notify_error);
                    notificationManager.notify(NOTIFICATION_UPLOAD_FAILED_ID, builder.build());
                }
            }
        }
        // The local registration is deleted only when its Upload field is 1 and no plain or file
        // value was pending when the lists were built. Values uploaded during this call are not
        // rechecked here.
        if (registration.Upload == 1 && fileValues.size() == 0 && values.size() == 0) {
            Utils.log("Alt er ok slet " + registration.RId);
            dataAccess.deleteRegistration(registration.RId);
        }

        // Because success is still false at this point, this equals tipId != -1. For example,
        // tipId 57 gives true and -1 gives false.
        success = tipId == -1 ? success : true;

        return success;
    }

    /**
     * Both failure notifications pass this intent to PendingIntent.getService with request code 0
     * and FLAG_UPDATE_CURRENT, so they share one PendingIntent to BorgertipService.
     */
    private Intent getTryUploadIntent() {
        Intent tryIntent = new Intent(this, BorgertipService.class);
        tryIntent.addCategory("dk.evbefen.borgertip.TRY_UPLOAD_OK");
        return tryIntent;
    }
}
