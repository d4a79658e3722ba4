/*
 * Robolectric tests cover the my tips tab, the tip detail screen, failed registrations, push
 * messages and upload retries against the StubServer. Data is seeded by posting straight to the
 * server over HTTP and by writing registrations through DataAccess. knownDevice stores the
 * server's device id under the preferences key the app reads. launchMain opens pager page 1, row
 * lays the RecyclerView out at a fixed large size and finds a card by exact text, and texts
 * flattens a view's text views depth first. Static GlobalState fields are reset before each test,
 * and the server's failing mode is switched on and off to reach the error paths.
 */
package dk.evbefen.borgertip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonParser;

import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.activity.MyTipDetailActivity;
import dk.evbefen.borgertip.activity.RegistrationDetailsActivity;
import dk.evbefen.borgertip.fragment.MyTipsFragment;
import dk.evbefen.borgertip.object.Registration;
import dk.evbefen.stubserver.StubServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MyTipsJobTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The selected tip and notification flag are statics and carry over between tests. */
    @Before
    public void noTipSelected() {
        // -1 means no tip is selected, and the malformed-push test expects it to remain so.
        GlobalState.CurrentTipId = -1;
        GlobalState.CalledFromNotification = false;
    }

    /** The "my tips" tab lists the server's tip; tapping it opens the detail screen, and pull to refresh shows news. */
    @Test
    public void myTipsListsTheServersTipsAndOpensOneInDetail() throws Exception {
        String uid = knownDevice();
        // The tip is created on the server only, so the app sees it only after loading its list
        // from there.
        int tipId = seedTip(uid, "Stort hul ved kantstenen");
        // Uploads a few bytes as attribute Billede1 of the seeded tip; the detail screen later
        // shows this as image 1.
        post("http://mobile.service.example/BorgerTipServiceV2/GIS34BorgerTipFileUpload.aspx?tip_id=" + tipId
                + "&unique_id=" + uid + "&attribute_mapped_name=Billede1&file_type=jpg&data_dictionary_id=1&feature_id=101",
                new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        // Sets the status Tildelt and a message before the app starts.
        server.updateTip(tipId, "Tildelt", "Vi kigger på det i næste uge");
        StubServer.Tip tip = server.tipsOf(uid).get(0);

        MainActivity main = launchMain();
        RecyclerView list = myTipsList(main);
        // Waits until a card containing "Fra serveren" is laid out; its texts must include the
        // server's address and the tildelt status string.
        assertTrue(host.until(() -> row(list, "Fra serveren") != null, 10000));
        List<String> card = texts(row(list, "Fra serveren"));
        assertTrue(card.contains(tip.Address));
        assertTrue(card.contains(main.getString(R.string.tip_status_tildelt)));

        // Tapping the card stores the tip id in GlobalState.CurrentTipId and opens the detail
        // screen.
        row(list, "Fra serveren").performClick();
        MyTipDetailActivity detail = host.waitFor(MyTipDetailActivity.class, 5000);
        assertEquals(tipId, GlobalState.CurrentTipId);
        assertEquals("Fra serveren", text(detail, R.id.text_tip_detail_type));
        assertEquals(tip.Timestamp, text(detail, R.id.text_tip_detail_dato));
        assertEquals(tip.Address, text(detail, R.id.text_tip_detail_address));
        assertEquals(detail.getString(R.string.tip_status_tildelt), text(detail, R.id.text_tip_detail_status));
        // The delete button is hidden for this tip, which has the status Tildelt.
        assertEquals(View.GONE, fab(detail, R.id.fab_delete).getVisibility());

        ViewGroup extra = detail.findViewById(R.id.layout_details_extra);
        List<String> shown = texts(extra);
        // The extra section lists label and value pairs, then the server message under
        // messages_from plus a colon, then "Billede:"; the message must come before the image
        // label.
        assertTrue(shown.toString(), shown.containsAll(List.of("Skadestype:", "Hul i vejen", "Bemærkning:",
                "Stort hul ved kantstenen", detail.getString(R.string.messages_from) + ":",
                "Vi kigger på det i næste uge", "Billede:")));
        assertTrue(shown.indexOf("Vi kigger på det i næste uge") < shown.indexOf("Billede:"));
        // The image view is the section's last child, and its controller's text contains the image
        // URL with index 1.
        SimpleDraweeView image = (SimpleDraweeView) extra.getChildAt(extra.getChildCount() - 1);
        assertTrue(String.valueOf(image.getController()).contains(StubServer.IMAGE_URL + "1"));

        server.updateTip(tipId, "Udført", "Hullet er lappet");
        SwipeRefreshLayout swipe = detail.findViewById(R.id.swipe_refresh_tip_detail);
        // The spinner is turned on by hand and the listener, read by reflection, is called
        // directly, as a swipe would do.
        swipe.setRefreshing(true);
        refreshListener(swipe).onRefresh();
        // After the refresh, the new message and the udfoert status show and the spinner is off.
        assertTrue(host.until(() -> texts(extra).contains("Hullet er lappet"), 10000));
        assertEquals(detail.getString(R.string.tip_status_udfoert), text(detail, R.id.text_tip_detail_status));
        assertFalse(swipe.isRefreshing());

        // a refresh that fails says so and stops the spinner
        server.setFailing(true);
        // With the server failing, the refresh shows error_update_tips and still stops the
        // spinner.
        swipe.setRefreshing(true);
        refreshListener(swipe).onRefresh();
        assertTrue(host.until(() -> detail.getString(R.string.error_update_tips).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(swipe.isRefreshing());
    }

    /** Delete asks first; a failing server keeps the screen and both tips, a working one removes the tip. */
    @Test
    public void tipIsDeletedOnTheServerAfterConfirmAndStaysWhenTheServerFails() throws Exception {
        String uid = knownDevice();
        // Two tips are seeded so the test can check that only one is removed.
        int kept = seedTip(uid, "Bliver");
        int deleted = seedTip(uid, "Slettes");
        launchMain();
        DataAccess da = new DataAccess();
        // Waits until the launch has stored the tip to delete in the local store.
        assertTrue(host.until(() -> da.getTip(deleted) != null, 10000));

        // The detail screen is told which tip to show through this static, so it is set before the
        // activity starts.
        GlobalState.CurrentTipId = deleted;
        MyTipDetailActivity detail = (MyTipDetailActivity) host.start(new Intent(app, MyTipDetailActivity.class));
        assertEquals(detail.getString(R.string.tip_status_registreret), text(detail, R.id.text_tip_detail_status));

        server.setFailing(true);
        // With the server failing, delete shows the error toast, and both the screen and the two
        // server tips remain.
        confirmDelete(detail);
        assertTrue(host.until(() -> "Kunne ikke slette borgertip. Prøv igen senere.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(detail.isFinishing());
        assertEquals(2, server.tipsOf(uid).size());

        server.setFailing(false);
        // With the server working, the screen finishes, the server keeps only the other tip, and
        // the local store drops the deleted tip but keeps the other.
        confirmDelete(detail);
        assertTrue(host.until(detail::isFinishing, 10000));
        assertEquals(1, server.tipsOf(uid).size());
        assertEquals(kept, server.tipsOf(uid).get(0).TipId);
        assertNull(da.getTip(deleted));
        assertNotNull(da.getTip(kept));
    }

    /** A registration that failed to upload opens in its detail screen, and delete removes it with its values. */
    @Test
    public void failedRegistrationIsShownInDetailAndDeleted() {
        MainActivity main = launchMain();
        // Leaves one registration with Upload -1 whose row shows tip_uploading_error.
        int rid = failedRegistration(main);
        RecyclerView list = myTipsList(main);

        row(list, main.getString(R.string.tip_uploading_error)).performClick();
        RegistrationDetailsActivity details = host.waitFor(RegistrationDetailsActivity.class, 5000);
        // The registration id travels in the "rig" extra.
        assertEquals(rid, details.getIntent().getIntExtra("rig", -1));
        assertEquals("Fra serveren", details.getSupportActionBar().getTitle());
        RecyclerView values = details.findViewById(R.id.details_list);
        List<String> shown = texts(values);
        // This screen shows the mapped names without colons, unlike the tip detail screen.
        assertTrue(shown.toString(), shown.containsAll(List.of("Skadestype", "Hul i vejen", "Bemaerkning", "Fortovet er væk")));

        // The confirmation is an appcompat AlertDialog, so it is looked up with getLatestDialog
        // and cast, not taken from ShadowAlertDialog.
        details.findViewById(R.id.delete_registration_FAB).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(details.isFinishing());
        // Deleting removes the registration and its values locally; back on the main screen its
        // row disappears, and nothing ever reached the server.
        assertNull(new DataAccess().getRegistration(rid));
        assertTrue(new DataAccess().getRegistrationValues(rid).isEmpty());
        host.waitFor(MainActivity.class, 5000);
        assertTrue(host.until(() -> row(list, main.getString(R.string.tip_uploading_error)) == null, 5000));
        assertEquals(0, server.tipsOf(new DataAccess().getSavedUniqueId()).size());
    }

    /** The refresh button on a failed row uploads the registration again and the row becomes the server's tip. */
    @Test
    public void refreshButtonOfAFailedRegistrationUploadsItAgain() {
        MainActivity main = launchMain();
        int rid = failedRegistration(main);
        String uid = new DataAccess().getSavedUniqueId();
        RecyclerView list = myTipsList(main);

        // failedRegistration left the server failing; it is healed here for the retry.
        server.setFailing(false);
        row(list, main.getString(R.string.tip_uploading_error)).findViewById(R.id.refreshTipButton).performClick();
        assertTrue(host.until(() -> server.tipsOf(uid).size() == 1, 10000));
        StubServer.Tip tip = server.tipsOf(uid).get(0);
        // The server's tip has feature 101 and, at index 1, the second value stored by
        // pendingRegistration.
        assertEquals(101, tip.FeatureId);
        assertEquals("Fortovet er væk", tip.Attributes.get(1).Value);
        Registration uploaded = new DataAccess().getRegistration(rid);
        // The local registration is marked with Upload 1 and holds the server's tip id, and the
        // list then shows the server's row instead of the error row.
        assertEquals(1, uploaded.Upload);
        assertEquals(tip.TipId, uploaded.TipId);
        assertTrue(host.until(() -> row(list, main.getString(R.string.tip_uploading_error)) == null
                && row(list, "Fra serveren") != null, 10000));
    }

    /** A "text#tipId" push posts a notification whose intent opens the tip, fetched anew from the server. */
    @Test
    public void pushMessagePostsANotificationThatOpensTheTipFetchedAnew() throws Exception {
        String uid = knownDevice();
        int tipId = seedTip(uid, "Stort hul");
        server.updateTip(tipId, "Udført", "Hullet er lappet");

        // The main screen is never launched in this test, so the tip exists only on the server.
        push("Dit tip er udført#" + tipId, null);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification is posted; its text is the part before '#', and the number
        // after it goes into CurrentTipId.
        assertEquals(1, posted.size());
        assertEquals("Dit tip er udført", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(tipId, GlobalState.CurrentTipId);

        // Firing the notification's intent opens the detail screen, which must show the server's
        // current status and message.
        posted.get(0).contentIntent.send();
        MyTipDetailActivity detail = host.waitFor(MyTipDetailActivity.class, 5000);
        assertFalse(GlobalState.CalledFromNotification);
        assertTrue(host.until(() -> detail.getString(R.string.tip_status_udfoert)
                .equals(text(detail, R.id.text_tip_detail_status)), 10000));
        assertTrue(texts(detail.findViewById(R.id.layout_details_extra)).contains("Hullet er lappet"));
        assertFalse(detail.isFinishing());
    }

    /** Pushes without exactly one '#', and deleted_messages/send_error types, post nothing and start nothing. */
    @Test
    public void malformedOrNonMessagePushesAreDropped() {
        // Four pushes, none of them valid: one without '#', one with two, and two with the message
        // types deleted_messages and send_error.
        push("Intet tip-id", null);
        push("To#hash#tegn", null);
        push("Slettet#5", "deleted_messages");
        push("Fejl#5", "send_error");
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        assertEquals(-1, GlobalState.CurrentTipId);
        assertFalse(GlobalState.CalledFromNotification);
        // No activity was started.
        assertNull(host.current());
    }

    /** A connectivity change reaches the manifest receiver, which has the service upload the pending registration. */
    @Test
    public void connectivityChangeRetriesThePendingUpload() {
        String uid = knownDevice();
        int rid = pendingRegistration(uid);
        // A connectivity broadcast reaches the app's receiver, which starts the upload of the
        // pending registration.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertTrue(host.until(() -> server.tipsOf(uid).size() == 1, 10000));
        StubServer.Tip tip = server.tipsOf(uid).get(0);
        assertEquals("Hul i vejen", tip.Attributes.get(0).Value);
        // X is the longitude passed to addRegistration, and the returned tip id is written back to
        // the registration.
        assertEquals(12.56876, tip.X, 1e-9);
        assertEquals(tip.TipId, new DataAccess().getRegistration(rid).TipId);
    }

    private String knownDevice() {
        // Saves the id under UNIQUE_ID in the BORGERTIP preferences; commit writes synchronously,
        // so the app reads it at launch.
        String uid = server.registerDevice();
        app.getSharedPreferences("BORGERTIP", Context.MODE_PRIVATE).edit().putString("UNIQUE_ID", uid).commit();
        return uid;
    }

    private static int seedTip(String uid, String remark) throws Exception {
        // The JSON is built by string concatenation with remark inserted as it is, so the tests
        // pass plain remarks with no quotes or backslashes.
        String body = "{\"unique_id\":\"" + uid + "\",\"tip\":{\"DataDictionaryId\":1,\"FeatureId\":101,"
                + "\"X\":12.56908,\"Y\":55.67591,\"Attributes\":["
                + "{\"AttributeId\":1011,\"AttributeNameMapped\":\"Skadestype\",\"Value\":\"Hul i vejen\",\"Type\":\"\"},"
                + "{\"AttributeId\":1012,\"AttributeNameMapped\":\"Bemaerkning\",\"Value\":\"" + remark + "\",\"Type\":\"\"}]}}";
        String reply = post("https://api.citizen-tips.example/TipServiceV2/TipService.svc/json/SubmitTip",
                body.getBytes(StandardCharsets.UTF_8));
        // The new id is read from SubmitTipResult.TipId in the reply.
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("SubmitTipResult").get("TipId").getAsInt();
    }

    private static String post(String url, byte[] body) throws Exception {
        // Sends the bytes as a POST with a JSON content type, the image upload included, and
        // returns the reply as UTF-8; an HTTP error status makes getInputStream throw, which fails
        // the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Stores a registration the way BorgertipService.submit does. */
    private static int pendingRegistration(String uid) {
        DataAccess da = new DataAccess();
        // Stores a registration at 12.56876, 55.67561 for feature 101 with two values, the second
        // being "Fortovet er væk", and returns its id.
        int rid = da.addRegistration(uid, "12.5", 0, 1, 101, "BorgerTip Android", 12.56876, 55.67561, "borgertip");
        da.addRegistrationValue(rid, 1011, "Skadestype", "", "Hul i vejen");
        da.addRegistrationValue(rid, 1012, "Bemaerkning", "", "Fortovet er væk");
        return rid;
    }

    /** Uploads a pending registration through fab_sync against a failing server, until its row shows the error. */
    private int failedRegistration(MainActivity main) {
        String uid = new DataAccess().getSavedUniqueId();
        RecyclerView list = myTipsList(main);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // Waits for the launch's own refresh to end first, so it cannot overlap the failing
        // upload.
        assertTrue(host.until(() -> !swipe.isRefreshing(), 10000));
        server.setFailing(true);
        int rid = pendingRegistration(uid);
        fab(myTips(main), R.id.fab_sync).performClick();
        // The upload fails, so Upload becomes -1, the error row shows and the server holds no tip.
        assertTrue(host.until(() -> new DataAccess().getRegistration(rid).Upload == -1
                && row(list, main.getString(R.string.tip_uploading_error)) != null, 10000));
        assertEquals(0, server.tipsOf(uid).size());
        return rid;
    }

    private void push(String message, String type) {
        // A push arrives as an ordered broadcast with the RECEIVE action, the package name as
        // category and the text in the "besked" extra; message_type is added only when one is
        // given.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("besked", message);
        if (type != null) {
            intent.putExtra("message_type", type);
        }
        app.sendOrderedBroadcast(intent, null);
        host.step();
    }

    private MainActivity launchMain() {
        host.launch();
        MainActivity main = host.waitFor(MainActivity.class, 20000);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        host.step();
        return main;
    }

    private static View myTips(MainActivity main) {
        // Returns the first MyTipsFragment's view without checking whether it is resumed.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyTipsFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no my tips tab");
    }

    private static RecyclerView myTipsList(MainActivity main) {
        return myTips(main).findViewById(R.id.list_tips);
    }

    private void confirmDelete(MyTipDetailActivity detail) {
        fab(detail, R.id.fab_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation must show delete_text before the positive button is pressed.
        assertEquals(detail.getString(R.string.delete_text), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    private static View fab(Activity activity, int frame) {
        // The activity variant searches the whole window; both variants return the first child of
        // the given frame, which is the button that takes the click.
        return fab(activity.getWindow().getDecorView(), frame);
    }

    private static View fab(View root, int frame) {
        return ((ViewGroup) root.findViewById(frame)).getChildAt(0);
    }

    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener, which is read by
        // reflection so a refresh can be triggered without a swipe.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) f.get(swipe);
    }

    /** Lays the list out on a tall screen and returns the row showing the text, or null. */
    private static View row(RecyclerView list, String text) {
        // Measuring and laying out exactly at 1080×4000 makes the RecyclerView create a child for
        // every row that fits; only those children are searched, and a row matches when one of its
        // text views equals the text exactly.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }

    /** Pending registrations reloaded when an upload starts reach the list only together with the list's notice. */
    @Test
    public void reloadedPendingRegistrationsReachTheListWithItsNotice() throws Exception {
        MainActivity main = launchMain();
        RecyclerView list = myTipsList(main);
        // The launch refresh must end first so its changes are not counted.
        assertTrue(host.until(() -> !((SwipeRefreshLayout) list.getParent()).isRefreshing(), 10000));
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // A one-element array lets the observer update the count; only a full onChanged notice
        // records a new value.
        int[] told = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = adapter.getItemCount();
            }
        });
        pendingRegistration(new DataAccess().getSavedUniqueId());
        // The upload-started broadcast makes the list reload the pending registrations, including
        // the one just stored.
        app.sendBroadcast(new Intent(BorgertipService.BROADCAST_ACTION_UPLOAD_STARTED));
        // Idling the main looper delivers the broadcast before the checks start.
        shadowOf(Looper.getMainLooper()).idle();
        // For 100 × 10 ms = 1 s, the adapter's count must equal the count at its last notice, so
        // reloaded items never appear without one.
        for (int i = 0; i < 100; i++) {
            assertEquals(told[0], adapter.getItemCount());
            Thread.sleep(10);
        }
        // Finally, the new registration's row shows tip_is_uploading.
        assertTrue(host.until(() -> row(list, main.getString(R.string.tip_is_uploading)) != null, 5000));
    }
}
