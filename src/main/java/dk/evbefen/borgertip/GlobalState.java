package dk.evbefen.borgertip;

import android.app.Application;
import android.util.SparseArray;

import com.facebook.drawee.backends.pipeline.Fresco;

import dk.evbefen.borgertip.object.AddressInfo;
import dk.evbefen.borgertip.object.HelpInfo;
import dk.evbefen.borgertip.ui.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The Application: the app-wide Context that DataAccess and the web code use, and the state that
 * the screens share while the app runs.
 */
public class GlobalState extends Application {

    private static final int CONNECT_TIMEOUT_SECONDS = 30;
    private static final int READ_TIMEOUT_SECONDS = 60;
    private static final int WRITE_TIMEOUT_SECONDS = 60;

    private static GlobalState sInstance;

    /**
     * Monitor that DataAccess holds around every use of the database.
     */
    public static final Object Lock = new Object();

    /**
     * True once BorgertipService has loaded the customer info and features in this process.
     */
    public static boolean Upgraded = false;

    /**
     * Set when a tip has been sent, so that the feature and attribute screens close on resume.
     */
    public static boolean HasJustSubmitted = false;

    /**
     * The tip shown by MyTipDetailActivity; -1 means none.
     */
    public static int CurrentTipId = -1;

    public static boolean CalledFromNotification = false;

    public static ArrayList<AddressInfo> SearchResult = new ArrayList<>();

    /**
     * Id of the progress bar of the image that is being handled; -1 means none.
     */
    public static int CurrentProgressBarId = -1;

    /**
     * Message to show per attribute page (ViewFlipper child index) while a required value is missing.
     */
    public static SparseArray<String> CurrentRequiredMessages = new SparseArray<>();

    /**
     * Per file attribute id: the attribute name and its capture, gallery, remove and edit buttons.
     */
    public static SparseArray<HashMap<String, ArrayList<FloatingActionButton>>> CurrentImageFabs = new SparseArray<>();

    public static HelpInfo CurrentHelpInfo;

    private OkHttpClient mOkHttpClient;

    public static GlobalState getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        Fresco.initialize(this);
    }

    /**
     * @return the HTTP client for the app's own services; all clients share one connection pool
     */
    public synchronized OkHttpClient buildOkHttpClient() {
        if (mOkHttpClient == null) {
            mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        return mOkHttpClient;
    }

    /**
     * @return the user's choice (profile) whether a tip's position is picked on the map
     */
    public boolean isMapEnabled() {
        return new DataAccess().getIsMapEnabled();
    }
}
