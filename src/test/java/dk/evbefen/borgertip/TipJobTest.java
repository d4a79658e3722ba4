/*
 * Walks tip reports through the app: choose a category in the new-tip list, step through the
 * AttributeActivity flipper pages with next and pick, confirm the submit dialog, then check what
 * the server received and what DataAccess stored. Camera, gallery and dialer are handled by
 * registering a resolver for the intent, taking the intent the host recorded in outside, and
 * feeding a result back to the activity. Locations reach the app through a GIS34LocationService
 * registered as the bind answer for its component. Image pages are reached through
 * GlobalState.CurrentImageFabs, keyed by attribute id.
 */
package dk.evbefen.borgertip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ookamisoft.drawonimage.ImageDrawActivity;

import dk.evbefen.borgertip.activity.AttributeActivity;
import dk.evbefen.borgertip.activity.FeatureActivity;
import dk.evbefen.borgertip.activity.HelpActivity;
import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.object.FeatureInfo;
import dk.evbefen.borgertip.object.Registration;
import dk.evbefen.openlayers.GIS34LocationService;
import dk.evbefen.stubserver.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TipJobTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One DataAccess is shared by all helpers and tests, including across the simulated restart.
     */
    private final DataAccess data = new DataAccess();

    /** The main screen once the server's categories are in, with the position picked without the map. */
    private MainActivity mainWithoutMap() {
        host.launch();
        MainActivity main = host.waitFor(MainActivity.class, 20000);
        // Waits until the server's category is in local data, so tests see the server's list and
        // not the bundled one.
        assertTrue(host.until(() -> {
            for (FeatureInfo f : data.getFeatures(1)) {
                if (f.Name.equals("Fra serveren")) {
                    return true;
                }
            }
            return false;
        }, 10000));
        // With the map off, the submit relies on the location service for the position, as the
        // map-less test checks.
        data.setIsMapEnabled(false);
        return main;
    }

    /** The location service that AttributeActivity binds; it gets the location as the fused location API gives it. */
    private GIS34LocationService locationService() {
        // The service is built directly and its binder is registered for its component name, so
        // when AttributeActivity binds the service it gets this instance, and onLocationChanged
        // calls made here reach the screen.
        GIS34LocationService service = Robolectric.buildService(GIS34LocationService.class).create().get();
        Intent bind = new Intent(app, GIS34LocationService.class).addCategory(GIS34LocationService.COMMAND_START_TRACKING);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GIS34LocationService.class), service.onBind(bind));
        return service;
    }

    private static Location location(double lat, double lon, float accuracy) {
        // The provider name is just a label. The accuracy is what the tip carries: 12.5f is sent
        // as "12.5", 30f as "30.0".
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        return l;
    }

    private FeatureActivity newTip(MainActivity main) {
        main.findViewById(R.id.button_new_tip).performClick();
        return host.waitFor(FeatureActivity.class, 5000);
    }

    /**
     * Clicks every row whose Name matches; if none matches, the wait for AttributeActivity fails
     * after 5 seconds.
     */
    private AttributeActivity category(FeatureActivity features, String name) {
        ListView list = features.findViewById(R.id.list_feature);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FeatureInfo) list.getAdapter().getItem(i)).Name.equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        return host.waitFor(AttributeActivity.class, 5000);
    }

    private static ViewFlipper pages(Activity a) {
        return a.findViewById(R.id.flipper);
    }

    /**
     * The next button is a container whose first child receives the click. The host is stepped
     * afterwards so the page change or message is visible to the asserts.
     */
    private void next(Activity a) {
        ((ViewGroup) a.findViewById(R.id.fab_next)).getChildAt(0).performClick();
        host.step();
    }

    /**
     * Matches by prefix on the current flipper page's list, so any row whose text starts with text
     * is clicked.
     */
    private void pick(Activity a, String text) {
        ListView list = pages(a).getCurrentView().findViewById(R.id.list_input);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((String) list.getAdapter().getItem(i)).startsWith(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        host.step();
    }

    /** An image page's buttons: 0 camera, 1 gallery, 2 remove, 3 draw. */
    private static View imageButton(int attributeId, int which) {
        // Takes the first value of the attribute's map, so it expects one button set per attribute
        // id; which indexes 0 to 3 the page builds decides what each click reaches.
        return GlobalState.CurrentImageFabs.get(attributeId).values().iterator().next().get(which);
    }

    private static byte[] jpeg(int color) {
        // A small solid bitmap compressed at quality 90. Tests compare stored files byte for byte
        // with these bytes, not with the bitmap.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Installs another app that handles the intent (a camera, a dialer). */
    private void installAppFor(Intent intent) {
        // A ResolveInfo for another package makes the package manager report a handler for the
        // intent, so the app starts it instead of showing its error toast.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "Other";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Takes a photo on the current image page as a camera app does: it writes the JPEG to the Uri it was given. */
    private byte[] takePhoto(AttributeActivity a, int attributeId) throws Exception {
        // Button 0 is the camera; the capture intent it starts is the last one recorded in outside
        // and is removed so later checks start clean.
        imageButton(attributeId, 0).performClick();
        host.step();
        Intent camera = host.outside.remove(host.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        byte[] photo = jpeg(Color.RED);
        // the FileProvider's path "registration" is the external cache's registration/ folder
        assertEquals("registration", output.getPathSegments().get(0));
        // The JPEG is written to the file named by the Uri's last segment, where the app expects
        // to find it.
        Files.write(new File(app.getExternalCacheDir(), "registration/" + output.getLastPathSegment()).toPath(), photo);
        // The result carries no data intent, because the image already sits at EXTRA_OUTPUT.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(host.until(() -> imageButton(attributeId, 0).getVisibility() == View.GONE, 5000)); // HANDLE_IMAGE_OK came
        return photo;
    }

    /** Today as the date page writes it, padded like a picked date. */
    private static String today() {
        // dd and MM zero-pad day and month, matching the date format the date page writes.
        return new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date());
    }

    /** Another screen comes over the attribute screen and closes again. */
    private AttributeActivity pausedAndResumed() {
        // Starting and finishing HelpActivity pauses and resumes the attribute screen, which is
        // then looked up again.
        host.start(new Intent(app, HelpActivity.class)).finish();
        return host.waitFor(AttributeActivity.class, 5000);
    }

    /**
     * Maps each attribute's mapped name to its value; if a name repeats, the last value wins.
     */
    private static Map<String, String> values(StubServer.Tip tip) {
        Map<String, String> values = new HashMap<>();
        for (StubServer.Attribute at : tip.Attributes) {
            values.put(at.AttributeNameMapped, at.Value);
        }
        return values;
    }

    private static void answer(int button) {
        // The latest dialog must be an AppCompat AlertDialog for the cast to succeed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
    }

    @Test
    public void newTipFromTheDashboardIsSentWithItsValuesAndPhotoAndUploaded() throws Exception {
        MainActivity main = mainWithoutMap();
        // A camera handler is installed so the photo button can start the capture intent.
        installAppFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // The location is sent before the tip is started, so a fix exists at submit time.
        locationService().onLocationChanged(location(55.6761, 12.5683, 12.5f));

        AttributeActivity a = category(newTip(main), "Affald og henkastet skrald");
        // Picking a list value moves to page 1 without pressing next.
        pick(a, "Glas og flasker");
        assertEquals(1, pages(a).getDisplayedChild());
        next(a);
        pages(a).getCurrentView().<EditText>findViewById(R.id.edit_input).setText("Ved busstoppet");
        next(a);
        byte[] photo = takePhoto(a, 1024);
        next(a);
        // Confirming the submit dialog sends the tip and returns to the main screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        host.waitFor(MainActivity.class, 5000);

        String uid = data.getSavedUniqueId();
        // Waiting for exactly one FileUpload means the photo was sent; only then is the tip list
        // checked.
        assertTrue(host.until(() -> server.calls("FileUpload") == 1, 10000));
        List<StubServer.Tip> tips = server.tipsOf(uid);
        assertEquals(1, tips.size());
        StubServer.Tip tip = tips.get(0);
        assertEquals(102, tip.FeatureId);
        // The tip carries the fix's accuracy as text, the latitude as Y and the longitude as X.
        assertEquals("12.5", tip.Accuracy);
        assertEquals(55.6761, tip.Y, 1e-9);
        assertEquals(12.5683, tip.X, 1e-9);
        Map<String, String> values = values(tip);
        assertEquals("Glas og flasker", values.get("Affaldstype"));
        assertEquals("Ved busstoppet", values.get("Bemaerkning"));
        assertEquals(today(), values.get("ObsDato"));
        String image = values.get("Billede1");
        // The image value is the server's image URL followed by a file number, and the bytes
        // behind that number must equal the photo taken.
        assertTrue(image, image.startsWith(StubServer.IMAGE_URL));
        assertTrue(Arrays.equals(photo, server.file(Integer.parseInt(image.substring(StubServer.IMAGE_URL.length())))));
        Registration r = data.getRegistrations().get(0);
        // Upload 1 marks the stored registration as sent.
        assertEquals(1, r.Upload);

        // a new tip starts again after the submit closed the screens of the last one
        ListView categories = newTip(main).findViewById(R.id.list_feature);
        // Starting a new tip shows the category list again with its 3 entries.
        assertEquals(3, categories.getAdapter().getCount());
    }

    @Test
    public void requiredPagesBlockNextWithTheirMessage() {
        MainActivity main = mainWithoutMap();
        AttributeActivity a = category(newTip(main), "Fra serveren");
        next(a);
        // Next on an unanswered list page shows that page's message and stays on page 0.
        assertEquals("Vælg en værdi for Skadestype, før du kan gå videre.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pages(a).getDisplayedChild());

        // Back on the attribute screen returns to the category list, where another category is
        // chosen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a = category(host.waitFor(FeatureActivity.class, 5000), "Gadelys");
        next(a);
        assertEquals("Mastenummer skal udfyldes, før du kan gå videre.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pages(a).getDisplayedChild());
        pages(a).getCurrentView().<EditText>findViewById(R.id.edit_input).setText("A-17");
        // Once the required text is filled, next moves to page 1 and the value is stored under
        // attribute 1031.
        next(a);
        assertEquals(1, pages(a).getDisplayedChild());
        assertEquals("A-17", data.getAttributeValue(1031));
    }

    @Test
    public void listValueWithRedirectAsksFirstAndOpensItsTarget() {
        MainActivity main = mainWithoutMap();
        AttributeActivity a = category(newTip(main), "Fra serveren");
        // This value carries a redirect, so a dialog asks first and shows the redirect's text.
        pick(a, "Akut fare");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ring til kommunen ved akut fare", dialog.<TextView>findViewById(android.R.id.message).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        host.step();
        assertEquals("Fejl", ShadowToast.getTextOfLatestToast()); // nothing here can dial
        assertTrue(host.outside.isEmpty());

        // With a dialer installed the same confirmation starts the dial intent; the page does not
        // move and the attribute stays empty.
        installAppFor(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:70203040")));
        pick(a, "Akut fare");
        answer(DialogInterface.BUTTON_POSITIVE);
        host.step();
        Intent dial = host.outside.get(0);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:70203040", dial.getDataString());
        assertEquals(0, pages(a).getDisplayedChild());
        assertEquals("", data.getAttributeValue(1011));

        // a value with only an info link is stored by its text and moves on
        pick(a, "Revne i fortov");
        assertEquals("Revne i fortov", data.getAttributeValue(1011));
        assertEquals(1, pages(a).getDisplayedChild());
    }

    @Test
    public void datePageAndImagePageTakeChangeAndRemoveTheirValues() throws Exception {
        MainActivity main = mainWithoutMap();
        AttributeActivity a = category(newTip(main), "Affald og henkastet skrald");
        pick(a, "Storskrald");
        // The date page's text view uses the attribute id as its view id and starts filled with
        // today's date.
        TextView date = a.findViewById(1022);
        String today = today();
        assertEquals(today, date.getText().toString());
        assertEquals(today, data.getAttributeValue(1022));
        ((ViewGroup) pages(a).getCurrentView().findViewById(R.id.fab_remove)).getChildAt(0).performClick();
        assertEquals("", date.getText().toString());
        assertEquals("", data.getAttributeValue(1022));
        // a removed date stays removed when the screen resumes
        a = pausedAndResumed();
        date = a.findViewById(1022);
        assertEquals("", date.getText().toString());
        assertEquals("", data.getAttributeValue(1022));
        ((ViewGroup) pages(a).getCurrentView().findViewById(R.id.fab_date)).getChildAt(0).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate counts months from zero, so month 0 is shown as 01 by the page's format.
        picker.updateDate(2024, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals("05-01-2024", date.getText().toString());
        assertEquals("05-01-2024", data.getAttributeValue(1022));
        // Two more next calls reach the image page of attribute 1024, which is page 3 below.
        next(a);
        next(a);

        // the gallery's picture is copied into the app and stored for the attribute
        imageButton(1024, 1).performClick();
        host.step();
        // The gallery intent is taken from the front of outside.
        Intent gallery = host.outside.remove(0);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] picture = jpeg(Color.BLUE);
        // Registering the stream lets the app read the picked content's bytes; the stored file
        // equal to them shows the picture was copied into the app.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(host.until(() -> imageButton(1024, 0).getVisibility() == View.GONE, 5000)); // HANDLE_IMAGE_OK came
        File stored = new File(Uri.parse(data.getAttributeValue(1024)).getPath());
        assertTrue(Arrays.equals(picture, Files.readAllBytes(stored.toPath())));
        // Once a picture is set, gallery is hidden and remove is shown.
        assertEquals(View.GONE, imageButton(1024, 1).getVisibility());
        assertEquals(View.VISIBLE, imageButton(1024, 2).getVisibility());

        // the draw screen opens on that file and its "Gem" returns to the page with the same value
        imageButton(1024, 3).performClick();
        // Button 3 opens the draw screen on the stored file.
        ImageDrawActivity draw = host.waitFor(ImageDrawActivity.class, 5000);
        assertEquals(stored.getPath(), draw.getIntent().getData().getPath());
        ViewGroup root = (ViewGroup) ((ViewGroup) draw.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        // The draw screen's result is handed back to the attribute screen by hand, using the draw
        // screen's own request intent and result.
        shadowOf(a).receiveResult(draw.getIntent(), Activity.RESULT_OK, shadowOf(draw).getResultIntent());
        a = host.waitFor(AttributeActivity.class, 5000);
        // The screen comes back on the image page with the same value.
        assertEquals(3, pages(a).getDisplayedChild());
        assertEquals(stored.getPath(), Uri.parse(data.getAttributeValue(1024)).getPath());
        assertEquals(View.VISIBLE, imageButton(1024, 2).getVisibility());
        // the screen paused and resumed around the draw screen keeps the picked date
        assertEquals("05-01-2024", a.<TextView>findViewById(1022).getText().toString());
        assertEquals("05-01-2024", data.getAttributeValue(1022));

        // Remove clears the value and shows camera and gallery again while hiding remove.
        imageButton(1024, 2).performClick();
        assertEquals("", data.getAttributeValue(1024));
        assertEquals(View.VISIBLE, imageButton(1024, 0).getVisibility());
        assertEquals(View.VISIBLE, imageButton(1024, 1).getVisibility());
        assertEquals(View.GONE, imageButton(1024, 2).getVisibility());
    }

    @Test
    public void mapLessSubmitWaitsForALocationAndAFailedUploadIsRetriedFromItsNotification() throws Exception {
        MainActivity main = mainWithoutMap();
        GIS34LocationService gps = locationService();
        // This category's text page is required, so it is filled before next.
        AttributeActivity a = category(newTip(main), "Gadelys");
        pages(a).getCurrentView().<EditText>findViewById(R.id.edit_input).setText("A-17");
        next(a);
        next(a);
        // The first submit has no fix yet, so it must keep the screen open and store nothing.
        answer(DialogInterface.BUTTON_POSITIVE);
        host.step();
        assertFalse(a.isFinishing()); // no location yet: nothing is sent
        assertEquals(app.getString(R.string.no_location_fix), ShadowToast.getTextOfLatestToast());
        assertTrue(data.getRegistrations().isEmpty());

        // A fix arrives, then the server is set to fail, so the next submit is stored locally but
        // its upload fails.
        gps.onLocationChanged(location(56.1, 10.2, 30f));
        server.setFailing(true);
        next(a);
        answer(DialogInterface.BUTTON_POSITIVE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for both the failure notification and the stored registration.
        assertTrue(host.until(() -> !shadowOf(nm).getAllNotifications().isEmpty() && !data.getRegistrations().isEmpty(), 10000));
        Registration r = data.getRegistrations().get(0);
        // Upload -1 marks the failed upload; the 30f accuracy is stored as "30.0".
        assertEquals(-1, r.Upload);
        assertEquals("30.0", r.Accuracy);
        Notification failed = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.tip_upload_failed_notification_content_message, r.getFullDateText()),
                failed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Prøv igen", failed.actions[0].title.toString());
        String uid = data.getSavedUniqueId();
        assertTrue(server.tipsOf(uid).isEmpty());

        server.setFailing(false);
        // After the server recovers, sending the notification's retry action uploads the stored
        // tip, sets Upload to 1 and removes the notification.
        failed.actions[0].actionIntent.send();
        assertTrue(host.until(() -> server.tipsOf(uid).size() == 1 && data.getRegistrations().get(0).Upload == 1, 10000));
        StubServer.Tip tip = server.tipsOf(uid).get(0);
        assertEquals(103, tip.FeatureId);
        assertEquals("30.0", tip.Accuracy);
        assertEquals("A-17", values(tip).get("Mastenr"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void eachImagePageKeepsAndEditsItsOwnPictureAndAPhotoSurvivesTheProcessGoingAway() throws Exception {
        server.setFailing(true); // the bundled categories: "Hul i vejen" has two image pages
        host.launch();
        MainActivity main = host.waitFor(MainActivity.class, 20000);
        data.setIsMapEnabled(false);
        installAppFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        AttributeActivity a = category(newTip(main), "Hul i vejen");
        // Page 1013 gets a camera photo; its file path is kept to compare with the second page.
        byte[] photo = takePhoto(a, 1013);
        File first = new File(Uri.parse(data.getAttributeValue(1013)).getPath());

        // a gallery picture for the second page is a file of its own
        imageButton(1014, 1).performClick();
        host.step();
        Intent gallery = host.outside.remove(0);
        Uri picked = Uri.parse("content://media/external/images/media/8");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(Color.BLUE)));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(host.until(() -> imageButton(1014, 0).getVisibility() == View.GONE, 5000));
        File second = new File(Uri.parse(data.getAttributeValue(1014)).getPath());
        // The second page's picture is a separate file, and the first file still holds the photo.
        assertFalse(first.equals(second));
        assertTrue(Arrays.equals(photo, Files.readAllBytes(first.toPath())));

        // the first page's draw button opens the first page's picture
        imageButton(1013, 3).performClick();
        ImageDrawActivity draw = host.waitFor(ImageDrawActivity.class, 5000);
        assertEquals(first.getPath(), draw.getIntent().getData().getPath());
        // Finishing the draw screen without saving returns to the attribute screen.
        draw.finish();
        a = host.waitFor(AttributeActivity.class, 5000);

        // removing the first picture puts the placeholder on the first page, the second keeps its picture
        host.step();
        // Removing on page 1013 affects only that page.
        imageButton(1013, 2).performClick();
        // Each view's controller text is checked: the placeholder resource on the first, the
        // second file's name on the second.
        String firstShows = a.<SimpleDraweeView>findViewById(1013).getController().toString();
        String secondShows = a.<SimpleDraweeView>findViewById(1014).getController().toString();
        assertTrue(firstShows, firstShows.contains("res:/" + R.drawable.placeholder1));
        assertTrue(secondShows, secondShows.contains(second.getName()));

        // the process goes while the camera is open: the restored screen stores the camera's file
        takePhotoLater(a, 1013);
        // State is saved from the old screen and a new AttributeActivity is built from it, as
        // after the process going away; the camera result is then delivered to the new one.
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(a, state);
        AttributeActivity restored = Robolectric.buildActivity(AttributeActivity.class).setup(state).get();
        Intent camera = host.outside.remove(host.outside.size() - 1);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File written = new File(app.getExternalCacheDir(), "registration/" + output.getLastPathSegment());
        Files.write(written.toPath(), photo);
        shadowOf(restored).receiveResult(camera, Activity.RESULT_OK, null);
        // The restored screen stores the file the camera wrote, found through the saved output
        // Uri.
        assertTrue(host.until(() -> !data.getAttributeValue(1013).isEmpty(), 5000));
        assertEquals(written.getPath(), Uri.parse(data.getAttributeValue(1013)).getPath());
    }

    /** Opens the camera on an image page without answering it yet. */
    private void takePhotoLater(AttributeActivity a, int attributeId) {
        // The capture intent stays in outside for the caller to answer.
        imageButton(attributeId, 0).performClick();
        host.step();
    }
}
