/*
 * Robolectric tests run the map screen and the address search against the StubServer. They steer
 * the map page through its javascript callback object and check the scripts the activity loads
 * back into the web view. A WebView shadow records every loaded URL in a static list that is
 * cleared before each test. openMap grants location permission, starts LocationActivity, checks
 * the page, dismisses the position help and keeps the callback. sendConfirmed walks through the
 * submit and finish dialogs and returns the stored registration, which the tests then compare with
 * what the server received.
 */
package dk.evbefen.borgertip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import dk.evbefen.borgertip.activity.LocationActivity;
import dk.evbefen.borgertip.activity.MainActivity;
import dk.evbefen.borgertip.activity.SearchAddressActivity;
import dk.evbefen.borgertip.object.AttributeInfo;
import dk.evbefen.borgertip.object.Registration;
import dk.evbefen.openlayers.GIS34LocationService;
import dk.evbefen.openlayers.GIS34MapCallback;
import dk.evbefen.stubserver.StubServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs ScriptLog for every test in the class, so each web view records all the URLs it loads.
 */
@Config(shadows = LocationJobTest.ScriptLog.class)
public class LocationJobTest extends AppTestCase {

    /** Keeps every javascript: URL the map loads; Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class ScriptLog extends ShadowWebView {
        /**
         * Static because the shadow instance belongs to the web view; startApp clears it, since
         * otherwise it would carry over between tests.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Records the URL before delegating, so the shadow's normal last-loaded state is still
            // kept.
            calls.add(url);
            super.loadUrl(url);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private DataAccess da;
    private LocationActivity map;
    private GIS34MapCallback page;

    @Before
    public void startApp() {
        ScriptLog.calls.clear();
        host.launch();
        // Waits for the main screen so the launch has finished before the tests read and write
        // through DataAccess.
        host.waitFor(MainActivity.class, 20000);
        da = new DataAccess();
    }

    @After
    public void forgetSubmit() {
        // The flag is static and the first test sets it by submitting, so it is cleared after each
        // test.
        GlobalState.HasJustSubmitted = false;
    }

    private void chooseCategory(boolean answer) {
        // Picks the first feature of the selected data dictionary; with answer true a value is
        // stored for its first attribute, and the send tests need this because sending with no
        // values is refused.
        da.setSelectedFeature(da.getFeatures(da.getSelectedDataDictionary()).get(0).FeatureId);
        if (answer) {
            AttributeInfo a = da.getSelectedFeature().Attributes.get(0);
            da.addAttributeValue(a.AttributeId, a.AttributeNameMapped, "", "Hul i asfalten");
        }
    }

    /** Opens the map as AttributeActivity does, checks the page and closes the position help. */
    private void openMap() {
        // Permission is granted before the start so the activity can begin location updates and
        // the GIS34LocationService exists.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.start(new Intent(app, LocationActivity.class));
        map = host.waitFor(LocationActivity.class, 5000);
        WebView web = map.findViewById(R.id.webView);
        // Waits up to 15 s for the map HTML, which must name both layers and must have been built
        // from exactly one GetMapInfo call.
        assertTrue(host.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 15000));
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Layer_Grundkort") && html.contains("Layer_MineTip"));
        assertEquals(1, server.calls("GetMapInfo"));
        // The position help dialog opens first and must be closed before the page is driven.
        assertEquals(map.getString(R.string.position_title), shadowOf(dialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        // The object registered as "callback" lets the test act as the page: report ready, echo
        // locations and move the map.
        page = (GIS34MapCallback) shadowOf(web).getJavascriptInterface("callback");
    }

    private View send() {
        return ((FrameLayout) map.findViewById(R.id.fab_send)).getChildAt(0);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(int button) {
        dialog().getButton(button).performClick();
        // A step after each dialog click lets the click handlers run.
        host.step();
    }

    private int locationIcon() {
        Toolbar bar = map.findViewById(R.id.app_bar);
        // Reads which drawable resource the location menu icon was created from, which tells
        // tracking on from tracking off.
        return shadowOf(bar.getMenu().findItem(R.id.action_location).getIcon()).getCreatedFromResId();
    }

    private String lastScript() {
        return ScriptLog.calls.get(ScriptLog.calls.size() - 1);
    }

    private Registration sendConfirmed() {
        // Send opens a confirmation dialog titled submit_title; after it is confirmed, the finish
        // dialog is polled for up to 10 s because it appears only after the work behind it
        // completes.
        send().performClick();
        host.step();
        assertEquals(map.getString(R.string.submit_title), shadowOf(dialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        String sent = map.getString(R.string.finish_title);
        assertTrue(host.until(() -> sent.equals(shadowOf(dialog()).getTitle()), 10000));
        return da.getRegistrations().get(0);
    }

    private ListView typeAddress(SearchAddressActivity search, String text, String firstRow) {
        ((EditText) search.findViewById(R.id.edit_adresse)).setText(text);
        ListView list = search.findViewById(R.id.list_address);
        // The list counts as ready once its first row equals the expected text; rows are compared
        // through the adapter items' toString.
        assertTrue(host.until(() -> list.getAdapter().getCount() > 0
                && list.getAdapter().getItem(0).toString().equals(firstRow), 10000));
        return list;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /** Map from GetMapInfo, ready(), a GPS fix, a position picked by hand, then send: stored and uploaded there. */
    @Test
    public void readyMapThenPickByHandThenSendStoresAndUploadsThatPosition() {
        chooseCategory(true);
        openMap();
        // Send stays hidden until the page reports ready.
        assertEquals(View.GONE, send().getVisibility());
        GIS34LocationService gps = host.service(GIS34LocationService.class);
        assertNotNull(gps);

        page.ready();
        host.step();
        // After ready, the activity zooms the map to level 12, shows send and sets the location
        // icon to tracking on.
        assertEquals("javascript:setZoomTo(12);", lastScript());
        assertEquals(View.VISIBLE, send().getVisibility());
        assertEquals(R.drawable.ic_location_on_white_24dp, locationIcon());

        Location fix = new Location("fused");
        fix.setLongitude(12.5683);
        fix.setLatitude(55.6761);
        fix.setAccuracy(8f);
        fix.setTime(1700000000000L);
        // A location from the service is passed to the page as setLocation with longitude,
        // latitude, accuracy, 0.0, time, 0.0 and true; only this prefix is checked.
        gps.onLocationChanged(fix);
        host.step();
        assertTrue(lastScript(), lastScript().startsWith("javascript:setLocation(12.5683,55.6761,8.0,0.0,1700000000000,0.0,true)"));
        Intent bind = new Intent(app, GIS34LocationService.class).addCategory("dk.evbefen.oplenlayers.START_LISTENING");
        // Binding with the START_LISTENING category returns a binder whose last location is the
        // one just delivered.
        assertEquals(fix, ((GIS34LocationService.GIS34LocationServiceBinder) gps.onBind(bind)).getLastLocation());

        // The page echoes the location, then a map move hides tracking, shows the crosshairs and
        // switches the icon to off.
        page.locationUpdate(12.5683, 55.6761, 8.0, 0.0, 1700000000000L, 0.0);
        page.mapMove(12.5701, 55.6759);
        host.step();
        assertTrue(ScriptLog.calls.contains("javascript:hideTracking();"));
        assertEquals(View.VISIBLE, map.findViewById(R.id.image_crosshairs_gis34).getVisibility());
        assertEquals(R.drawable.ic_location_off_white_24dp, locationIcon());

        // The stored position is the moved map centre 12.5701, 55.6759, not the GPS reading
        // 12.5683, 55.6761, and its accuracy is "Klik på kort"; the GPS service has stopped
        // itself.
        Registration r = sendConfirmed();
        assertEquals(12.5701, r.Longitude, 1e-9);
        assertEquals(55.6759, r.Latitude, 1e-9);
        assertEquals("Klik på kort", r.Accuracy);
        assertEquals("Hul i asfalten", r.Attributes.get(0).Value);
        assertTrue(shadowOf(gps).isStoppedBySelf());
        // Confirming the finish dialog closes the map and sets the static submit flag.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(map.isFinishing());
        assertTrue(GlobalState.HasJustSubmitted);

        String uid = da.getSavedUniqueId();
        // The upload runs in the background, so the server is polled for a tip under the device
        // id; X and Y must match the registration's longitude and latitude.
        assertTrue(host.until(() -> !server.tipsOf(uid).isEmpty(), 15000));
        StubServer.Tip tip = server.tipsOf(uid).get(0);
        assertEquals(12.5701, tip.X, 1e-9);
        assertEquals(55.6759, tip.Y, 1e-9);
        assertEquals("Klik på kort", tip.Accuracy);
        assertEquals(r.FeatureId, tip.FeatureId);
    }

    /** Address search: street, then its house numbers, then no. 10 centres the map and is sent as "Adresse". */
    @Test
    public void addressSearchStreetThenHouseNumberCentresTheMapOnIt() {
        chooseCategory(true);
        openMap();
        page.ready();
        host.step();
        ((Toolbar) map.findViewById(R.id.app_bar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        SearchAddressActivity search = host.waitFor(SearchAddressActivity.class, 5000);
        // Typing a street lists the street row first, followed by house rows, all from one search
        // call.
        ListView list = typeAddress(search, "Vesterbrogade", "Vesterbrogade, 1620 København V");
        assertTrue(rows(list).contains("Vesterbrogade 10, 1620 København V"));
        assertEquals(1, server.calls("search"));

        // Tapping the street row puts its text in the edit box and calls SearchHouseNumbers once,
        // which gives four rows and no further search call.
        list.performItemClick(null, 0, 0);
        assertEquals("Vesterbrogade, 1620 København V",
                ((EditText) search.findViewById(R.id.edit_adresse)).getText().toString());
        assertTrue(host.until(() -> server.calls("SearchHouseNumbers") == 1 && list.getAdapter().getCount() == 4, 10000));
        assertEquals(1, server.calls("search"));

        // The index of no. 10 is looked up rather than assumed.
        int no10 = rows(list).indexOf("Vesterbrogade 10, 1620 København V");
        list.performItemClick(null, no10, 0);
        assertTrue(search.isFinishing());
        // receiveResult passes the search's recorded result code and intent to the map screen.
        shadowOf(map).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        host.waitFor(LocationActivity.class, 5000);
        // The address centres the map at 12.5622, 55.6737, and the crosshairs and the off icon
        // show that the position was set by hand.
        assertTrue(ScriptLog.calls.contains("javascript:setCenter(12.5622,55.6737);"));
        assertEquals(View.VISIBLE, map.findViewById(R.id.image_crosshairs_gis34).getVisibility());
        assertEquals(R.drawable.ic_location_off_white_24dp, locationIcon());
        // back from the search, the position is followed again
        Location fix = new Location("fused");
        fix.setLongitude(12.57);
        fix.setLatitude(55.67);
        // A new location is still passed to the page, yet the sent registration keeps the address
        // position and the accuracy "Adresse".
        host.service(GIS34LocationService.class).onLocationChanged(fix);
        host.step();
        assertTrue(lastScript(), lastScript().startsWith("javascript:setLocation(12.57,55.67,"));

        Registration r = sendConfirmed();
        assertEquals(12.5622, r.Longitude, 1e-9);
        assertEquals(55.6737, r.Latitude, 1e-9);
        assertEquals("Adresse", r.Accuracy);
    }

    /** The Swedish build asks the searchsv address service only. */
    @Test
    @Config(qualifiers = "sv")
    public void swedishBuildSearchesTheSvAddressService() {
        host.start(new Intent(app, SearchAddressActivity.class));
        SearchAddressActivity search = host.waitFor(SearchAddressActivity.class, 5000);
        ListView list = typeAddress(search, "Søndergade", "Søndergade, 8000 Aarhus C");
        assertTrue(rows(list).contains("Søndergade 5, 8000 Aarhus C"));
        // With the sv qualifier, only searchsv is called.
        assertEquals(1, server.calls("searchsv"));
        assertEquals(0, server.calls("search"));
    }

    /** Send with no position yet, or with a position but no attribute values: error dialog, nothing stored. */
    @Test
    public void sendWithoutPositionOrWithoutValuesShowsErrorDialogAndSendsNothing() {
        chooseCategory(true);
        openMap();
        page.ready();
        host.step();
        // The page is ready but no position exists yet, so send shows the error dialog.
        send().performClick();
        host.step();
        assertEquals(map.getString(R.string.error_title_0), shadowOf(dialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);

        // The values are removed and a position is set by a map move; send is refused again, this
        // time for lack of values.
        da.deleteAttributeValues();
        page.mapMove(12.5701, 55.6759);
        host.step();
        send().performClick();
        host.step();
        assertEquals(map.getString(R.string.error_title_0), shadowOf(dialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        // Neither attempt stored a registration or closed the map.
        assertTrue(da.getRegistrations().isEmpty());
        assertFalse(map.isFinishing());
    }

    /** A too short query shows the hint row (tapping it does nothing); no match shows the no-address row. */
    @Test
    public void tooShortQueryShowsTheHintAndNoMatchShowsTheNoAddressRow() {
        host.start(new Intent(app, SearchAddressActivity.class));
        SearchAddressActivity search = host.waitFor(SearchAddressActivity.class, 5000);
        // A single letter yields only the hint row, and tapping it neither picks an address nor
        // finishes the screen.
        ListView list = typeAddress(search, "V", "Indtast en adresse (Eksempelvej 1, 1234 Eksempelby)...");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        host.step();
        assertFalse(search.isFinishing());
        // By this point exactly one search call has been made.
        assertEquals(1, server.calls("search"));

        // A query with no match shows the single no-address row, and no result is set.
        typeAddress(search, "Xyzvej", "Fandt ingen adresser...");
        assertEquals(1, list.getAdapter().getCount());
        assertNull(shadowOf(search).getResultIntent());
    }
}
