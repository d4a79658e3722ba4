package dk.evbefen.borgertip;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Utils {

    private static final String TAG = "TipApp";

    public static void log(String text) {
        Log.v(TAG, String.valueOf(text));
    }

    /**
     * Shows a long toast; may be called from any thread.
     */
    public static void showToast(final Context context, final String text) {
        if (context == null) {
            log("toast without context: " + text);
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * @return the local time as "yyyy-MM-dd HH:mm:ss"
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * @return the size of the activity's display in pixels
     */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * @return a new unique id, usable as a file name
     */
    public static String getUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Opens the url in the browser (or whichever app handles it). A url without a scheme is taken
     * as http.
     */
    public static void launchCustomTabOrDefault(String url, Context context) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String target = url.trim();
        if (Uri.parse(target).getScheme() == null) {
            target = "http://" + target;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log(e.toString());
            showToast(context, "Kunne ikke åbne linket:\n" + target);
        }
    }
}
