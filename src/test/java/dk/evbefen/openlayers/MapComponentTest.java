/*
 * Robolectric tests that drive GIS34MapView inside a started activity and check what it loads into
 * its WebView. They check the HTML page it builds and the javascript: calls it issues for buttons,
 * fixes, drawing, filters and seeding. They also check what it stores through GIS34DataAccess and
 * how often the base class's server is hit. Each test starts from the map built in openMap, and
 * every map built by newMap appends its callback events to the one shared events list. The load
 * helper runs the map load on a worker thread and polls until the page data arrives.
 */
package dk.evbefen.openlayers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import dk.evbefen.borgertip.AppTestCase;
import dk.evbefen.gismo.data.FeatureCircle;
import dk.evbefen.gismo.data.FeatureLine;
import dk.evbefen.gismo.data.FeaturePoint;
import dk.evbefen.gismo.data.FeaturePolygon;
import dk.evbefen.gismo.data.GIS34DataAccess;
import dk.evbefen.gismo.data.GeometryType;
import dk.evbefen.gismo.data.LayerInfo;
import dk.evbefen.gismo.data.PointModel;
import dk.evbefen.openlayers.listeners.GIS34MapViewCallbackWrapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class MapComponentTest extends AppTestCase {
    /**
     * Service address handed to loadMapBorgertip; the tips themselves are posted by submitTip to
     * the address written there.
     */
    private static final String TIP_SERVICE = "https://mobile.tipservice.example/TipServiceV2/TipService.svc/";
    /**
     * Device id passed to loadMapBorgertip; with map id 101 and 1 it forms the cache key
     * "101_device-1_1" checked in the tests.
     */
    private static final String UID = "device-1";

    /**
     * Reassigned by every newMap call, so raw(), fix() and the seeding broadcasts use the activity
     * of the most recently built map.
     */
    private Activity activity;
    private GIS34MapView map;
    /**
     * WebView of the most recently built map; js() and page() read through it.
     */
    private WebView web;
    /**
     * Shared by every map a test builds and by the listeners the tests add, so list assertions
     * depend on the order in which callbacks fire.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Filled only by the location-to-db listener in the follow-me test.
     */
    private final List<Location> fixes = new ArrayList<>();

    /**
     * Runs before each test, so every test starts with a freshly built, not yet loaded map.
     */
    @Before
    public void openMap() {
        map = newMap();
    }

    /**
     * Sets the view as the activity's content so its findViewById lookups resolve, and points
     * activity and web at the new map.
     */
    private GIS34MapView newMap() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GIS34MapView view = new GIS34MapView(activity);
        activity.setContentView(view);
        web = view.findViewById(R.id.webView);
        // Each callback becomes a short string so tests can compare whole sequences; clickBB keeps
        // only the usage and drops the four numbers.
        view.setCallbacks(new GIS34MapViewCallbackWrapper() {
            @Override
            public void ready() {
                events.add("ready");
            }

            @Override
            public void move(double lon, double lat) {
                events.add("move " + lon + " " + lat);
            }

            @Override
            public void click(String usage, double lon, double lat) {
                events.add("click " + usage + " " + lon + " " + lat);
            }

            @Override
            public void clickBB(String usage, double a, double b, double c, double d) {
                events.add("clickBB " + usage);
            }

            @Override
            public void locationUpdate(double lon, double lat, double acc, double speed, long time, double alt) {
                events.add("fix " + lon + " " + lat + " " + acc);
            }

            @Override
            public void seedingUpdated(int number) {
                events.add("seeding " + number);
            }

            @Override
            public void onPointsReceived(List<PointModel> points) {
                // One entry per received point, in list order.
                for (PointModel p : points) {
                    events.add("point " + p.getLon() + " " + p.getLat());
                }
            }
        });
        return view;
    }

    /**
     * Returns the last URL loaded into the WebView, so each javascript: call the map issues
     * replaces the previous one; it is null while nothing has been loaded.
     */
    private String js() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Returns the object the map registered as the page's "callback" interface; calling its
     * methods stands in for the page calling back into Java.
     */
    private GIS34MapCallback page() {
        return (GIS34MapCallback) shadowOf(web).getJavascriptInterface("callback");
    }

    /** Loads the map as LocationActivity does (on a worker thread) and returns the page. */
    private String load(GIS34MapView view) {
        // Reads the given view's own WebView, so a map other than the current one can be loaded
        // and checked.
        WebView w = view.findViewById(R.id.webView);
        // The load runs off the main thread, and host.until polls for up to 20000 ms until
        // loadDataWithBaseURL has been called.
        new Thread(() -> view.loadMapBorgertip(101, UID, 1, TIP_SERVICE)).start();
        assertTrue(host.until(() -> shadowOf(w).getLastLoadDataWithBaseURL() != null, 20000));
        // The page must be loaded against the app's bundled www assets folder.
        assertEquals("file:///android_asset/www/", shadowOf(w).getLastLoadDataWithBaseURL().baseUrl);
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Posts one tip as JSON and requires HTTP 200; submitTip("device-1", 101, 12.5, 55.7) sends
     * {"unique_id":"device-1","tip":{"DataDictionaryId":1,"FeatureId":101,"X":12.5,"Y":55.7}}.
     */
    private static void submitTip(String uid, int fid, double x, double y) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://api.citizen-tips.example/TipServiceV2/TipService.svc/json/SubmitTip").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"unique_id\":\"" + uid + "\",\"tip\":{\"DataDictionaryId\":1,\"FeatureId\":" + fid
                + ",\"X\":" + x + ",\"Y\":" + y + "}}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Reads a whole raw resource as text in the platform charset, so tests can check that the page
     * inlines it verbatim.
     */
    private String raw(int id) throws Exception {
        try (InputStream in = activity.getResources().openRawResource(id)) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * Collects each layer's Name field in list order.
     */
    private static List<String> names(List<LayerInfo> layers) {
        List<String> names = new ArrayList<>();
        for (LayerInfo l : layers) {
            names.add(l.Name);
        }
        return names;
    }

    /**
     * Broadcasts a LOCATION_UPDATE with fixed speed 1.5, time 1000 and altitude 20.0, which become
     * the last numbers of the expected setLocation calls. It then idles the main looper so a
     * registered receiver has run before the next assertion.
     */
    private void fix(double lon, double lat, float accuracy) {
        Intent fix = new Intent("dk.evbefen.openlayers.LOCATION_UPDATE");
        fix.putExtra("LONGITUDE", lon).putExtra("LATITUDE", lat).putExtra("ACCURACY", accuracy)
                .putExtra("SPEED", 1.5f).putExtra("TIME", 1000L).putExtra("ALTITUDE", 20.0);
        activity.sendBroadcast(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Page built from GetMapInfo with this device's tips and inlined scripts; reply cached in gis34.db and reused. */
    @Test
    public void mapIsBuiltFromGetMapInfoAndItsReplyIsCachedInGis34Db() throws Exception {
        // Three tips are submitted, but only the one for this device with feature id 101 is
        // expected to appear as a point.
        submitTip(UID, 101, 12.5, 55.7);
        submitTip(UID, 102, 10.1, 56.1);
        submitTip("other-device", 101, 9.9, 57.0);
        String html = load(map);
        // Exactly one GetMapInfo request was needed to build the first page.
        assertEquals(1, server.calls("GetMapInfo"));
        assertTrue(html.contains("var Layer_Grundkort = new OpenLayers.Layer.WMS('Grundkort', 'http://tiles.service.example/wms'"));
        assertTrue(html.contains("var Layer_MineTip = new OpenLayers.Layer.Vector('Mine tip'"));
        assertTrue(html.contains("new OpenLayers.Geometry.Point(12.5, 55.7)"));
        assertFalse(html.contains("Point(10.1") || html.contains("Point(9.9"));
        assertTrue(html.contains("map = new OpenLayers.Map('map', mapOptions);"));
        assertTrue(html.contains("map.addLayers([Layer_Grundkort,Layer_Luftfoto,Layer_Vejnet,Layer_MineTip,editLayer, removeLayer,"));
        // No insertion markers or script placeholder comments may survive in the built page.
        assertFalse(html.contains("/* INSERT") || html.contains("<!-- OpenLayers.all.js -->")
                || html.contains("<!-- jquery-1.7.2.js -->"));
        assertTrue(html.contains(raw(R.raw.openlayers_2_13_1)));
        assertTrue(html.contains(raw(R.raw.proj4js_compressed)) && html.contains(raw(R.raw.jquery172)));
        assertEquals(Arrays.asList("Grundkort", "Luftfoto"), names(map.BaseLayers));
        assertEquals(Arrays.asList("Kommunale veje", "Mine tip"), names(map.OverLayers));
        // The raw service reply is stored under map id, device id and the final 1 joined by
        // underscores.
        GIS34DataAccess cache = new GIS34DataAccess(activity);
        assertTrue(cache.getData("101_device-1_1").Json.contains("\"GetMapInfoBorgertipResult\""));

        // A second fresh map builds the identical page without another GetMapInfo request, so it
        // is served from the cache.
        assertEquals(html, load(newMap()));
        assertEquals(1, server.calls("GetMapInfo"));

        // A negative cache time makes the cached reply count as expired. With the service failing,
        // the stale reply is still used, and once the service is back a renewed map fetches again,
        // giving two requests in all.
        GIS34MapView stale = newMap();
        stale.setCacheTime(-60000);
        server.setFailing(true);
        assertEquals(html, load(stale));
        server.setFailing(false);
        GIS34MapView renewed = newMap();
        renewed.setCacheTime(-60000);
        assertEquals(html, load(renewed));
        assertEquals(2, server.calls("GetMapInfo"));
    }

    /** With only base layers asked for, the map gets the base layers and no empty entry, whatever comes first. */
    @Test
    public void onlyBaseLayersAreAddedWithoutAnEmptyEntry() {
        // A non-base road layer; info ends with this layer and a comma so each test case can
        // append its remaining layers.
        String road = "{\"Name\":\"Layer_Vej\",\"DisplayName\":\"Vej\",\"JavaScript\":\"\",\"IsBaseLayer\":false,"
                + "\"Visible\":true,\"WFSServiceFeatureType\":-1,\"URL\":\"\"}";
        String info = "{\"GetMapInfoResult\":{\"StatusKode\":0,\"Controls\":[],\"Layers\":[" + road + ",";
        GIS34DataAccess cache = new GIS34DataAccess(activity);
        // Key "kort_7" matches loadMap("token", "kort", 7, ...). Replacing "Vej" with "Grund" and
        // "false" with "true" appends a visible base layer named Layer_Grund after the road layer.
        cache.addOrUpdateData("kort_7", info + road.replace("Vej", "Grund").replace("false", "true") + "]}}");
        // Stripping the trailing comma leaves only the road layer for map 8, so it has no base
        // layer at all.
        cache.addOrUpdateData("kort_8", info.replaceFirst(",$", "") + "]}}");
        map.loadMap("token", "kort", 7, true, true);
        // The road layer is not added even though it comes first; only the base layer precedes
        // editLayer.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("map.addLayers([Layer_Grund,editLayer, removeLayer,"));
        assertEquals(Arrays.asList("Grund"), names(map.BaseLayers));
        GIS34MapView roadsOnly = newMap();
        roadsOnly.loadMap("token", "kort", 8, true, true);
        // With no base layer the list goes straight to editLayer, with no empty or dangling entry
        // before it.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("map.addLayers([editLayer, removeLayer,"));
        // Both maps come from the prefilled cache, so the service is never asked.
        assertEquals(0, server.calls("GetMapInfo"));
    }

    /** Service down and nothing cached: the built-in fallback map with the mobile OpenLayers build. */
    @Test
    public void serviceDownWithoutCacheGivesTheFallbackMap() throws Exception {
        // The service fails and nothing is cached, so the built-in fallback layers and the mobile
        // OpenLayers build must be used.
        server.setFailing(true);
        String html = load(map);
        assertTrue(html.contains("var Layer_1892 = new OpenLayers.Layer.WMS("));
        assertTrue(html.contains("map.addLayers([Layer_1892,Layer_1894, lineLayer,"));
        assertTrue(html.contains("map = new OpenLayers.Map('map', mapOptions);"));
        assertTrue(html.contains(raw(R.raw.openlayers_mobile)));
        assertFalse(html.contains("Layer_Grundkort"));
        assertEquals(Arrays.asList("Ortofoto (KMS)", "Skærmkort (KMS)"), names(map.BaseLayers));
        // A failed fetch stores nothing under the cache key.
        assertNull(new GIS34DataAccess(activity).getData("101_device-1_1"));
    }

    /** Progress bar, base layer toggle (none before a map is loaded), zoom buttons and the centre button's tracking cycle. */
    @Test
    public void toggleZoomAndCentreButtonsDriveThePage() {
        // Before any map is loaded the toggle issues no JavaScript at all.
        map.findViewById(R.id.image_button_toggle_gis34).performClick();
        assertNull(js());
        load(map);
        ((GIS34MapView) shadowOf(web).getJavascriptInterface("wrapper")).removeProgressBar();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, map.findViewById(R.id.progressBar_gis34).getVisibility());

        // Each click alternates between the two base layers, starting with the second one.
        map.findViewById(R.id.image_button_toggle_gis34).performClick();
        assertEquals("javascript:setBaseLayer('Luftfoto');", js());
        map.findViewById(R.id.image_button_toggle_gis34).performClick();
        assertEquals("javascript:setBaseLayer('Grundkort');", js());
        map.findViewById(R.id.image_button_plus_gis34).performClick();
        assertEquals("javascript:map.zoomIn();", js());
        map.findViewById(R.id.image_button_minus_gis34).performClick();
        assertEquals("javascript:map.zoomOut();", js());

        View centre = map.findViewById(R.id.image_button_center_gis34);
        // First centre click: tracking starts, the progress bar shows and the crosshairs hide.
        centre.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.isTracking());
        assertEquals(View.VISIBLE, map.findViewById(R.id.progressBar_gis34).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.image_crosshairs_gis34).getVisibility());
        // Further clicks flip between hiding and showing the tracking on the page.
        centre.performClick();
        assertEquals("javascript:hideTracking();", js());
        assertTrue(map.isHideTracking());
        centre.performClick();
        assertEquals("javascript:showTracking();", js());
        assertFalse(map.isHideTracking());

        // Once a centre listener is set, the click goes only to it and issues no new JavaScript.
        map.setCenterClickListener(() -> events.add("centre"));
        centre.performClick();
        assertEquals(Arrays.asList("centre"), events);
        assertEquals("javascript:showTracking();", js());
    }

    /** Fixes only reach the page after ready(); page callbacks reach listeners; unregistered fixes are ignored. */
    @Test
    public void locationUpdatesReachThePageOnceItIsReady() {
        map.setOnReadyListener(() -> events.add("ready listener"));
        map.setMoveListener((lon, lat) -> events.add("move listener"));
        map.registerLocationReceiver();
        // Before ready the fix is kept as the last location but is not sent to the page.
        fix(12.5, 55.7, 8f);
        assertEquals(12.5, map.getLastLocation().getLongitude(), 0);
        assertNull(js());

        // The onReady listener fires before the callbacks' ready, as the expected event order
        // shows.
        page().ready();
        assertTrue(map.isReady());
        assertEquals(Arrays.asList("ready listener", "ready"), events);
        fix(12.6, 55.8, 9f);
        // After ready each fix is sent as lon, lat, accuracy, speed, time, altitude and a centre
        // flag, and the progress bar is hidden.
        assertEquals("javascript:setLocation(12.6,55.8,9.0,1.5,1000,20.0,true);", js());
        assertEquals(View.GONE, map.findViewById(R.id.progressBar_gis34).getVisibility());
        // Turning centring off flips only the final setLocation argument to false.
        map.SetAsCenter(false);
        fix(12.7, 55.9, 3f);
        assertEquals("javascript:setLocation(12.7,55.9,3.0,1.5,1000,20.0,false);", js());

        // Page callbacks reach the callbacks object; mapMove reaches both the move listener and
        // the callbacks.
        page().locationUpdate(12.7, 55.9, 3.0, 1.5, 1000, 20.0);
        page().mapMove(12.4, 55.6);
        assertTrue(events.containsAll(Arrays.asList("fix 12.7 55.9 3.0", "move listener", "move 12.4 55.6")));

        // After stopTracking, a centre click restarts tracking and resends the last fix with
        // centring on.
        map.stopTracking();
        assertEquals("javascript:stopTracking();", js());
        map.findViewById(R.id.image_button_center_gis34).performClick();
        assertTrue(map.isTracking());
        assertEquals("javascript:setLocation(12.7,55.9,3.0,1.5,1000,20.0,true);", js());

        // Once unregistered, fixes no longer update the last location, which stays at longitude
        // 12.7.
        map.unRegisterLocationReceiver();
        fix(13.0, 56.0, 5f);
        assertEquals(12.7, map.getLastLocation().getLongitude(), 0);
    }

    /** Follow-me holds a wake lock and hands fixes to the location-to-db listener only while on. */
    @Test
    public void followMeHoldsAWakeLockAndHandsFixesToTheListener() {
        map.setLocationToDbListener(new GIS34LocationUpdateListener() {
            @Override
            public void locationUpdate(Location loc) {
                fixes.add(loc);
            }

            @Override
            public void locationUpdate(double lon, double lat, double acc, double speed, long time, double alt) {
            }
        });
        map.registerLocationReceiver();
        // Without follow-me, fixes are not handed to the location-to-db listener.
        fix(12.0, 55.0, 4f);
        assertTrue(fixes.isEmpty());

        map.startFollowMe();
        assertEquals("javascript:setFollowMe(true);", js());
        // Follow-me must take a wake lock, checked through the latest lock the shadow recorded.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        fix(12.1, 55.1, 4f);
        assertEquals(1, fixes.size());
        assertEquals(55.1, fixes.get(0).getLatitude(), 0);
        // During follow-me a centre click does not start tracking.
        map.findViewById(R.id.image_button_center_gis34).performClick();
        assertFalse(map.isTracking());

        map.stopFollowMe();
        assertEquals("javascript:setFollowMe(false);", js());
        assertFalse(lock.isHeld());
        // After stopFollowMe the lock is released and fixes are no longer handed on, so the count
        // stays 1.
        fix(12.2, 55.2, 4f);
        assertEquals(1, fixes.size());
        map.clearFollowMeLine();
        assertEquals("javascript:clearFollowMeLine();", js());
    }

    /** Points, lines, polygons and circles drawn on the page; points and clicks read back through the callback. */
    @Test
    public void drawnFeaturesAndPointsReadBackFromThePage() {
        FeaturePoint p = new FeaturePoint();
        p.Longitude = 12.5;
        p.Latitude = 55.7;
        p.Color = "#00ff00";
        p.Upload = 1;
        map.drawPoints(new ArrayList<>(Arrays.asList(p)));
        // Each point becomes one addPoint call carrying its coordinates, colour and Upload value.
        assertEquals("javascript:addPoint(12.5, 55.7, '#00ff00', 1,5);", js());
        // An empty list clears all points instead of adding any.
        map.drawPoints(new ArrayList<>());
        assertEquals("javascript:removeAllPoints();", js());

        FeatureLine line = new FeatureLine();
        line.Points.add(p);
        line.Points.add(p);
        map.drawLines(new ArrayList<>(Arrays.asList(line)));
        // The line has no colour set, so it is drawn with '#000000'; its points are sent as a JSON
        // list of x/y objects.
        assertEquals("javascript:addLine([{\"x\":12.5,\"y\":55.7},{\"x\":12.5,\"y\":55.7}], '#000000', 0);", js());

        FeaturePolygon poly = new FeaturePolygon();
        poly.Points.add(p);
        poly.Color = "#0000ff";
        map.drawPolygons(new ArrayList<>(Arrays.asList(poly)));
        assertEquals("javascript:addPolygon([{\"x\":12.5,\"y\":55.7}], '#0000ff', 0);", js());

        FeatureCircle circle = new FeatureCircle();
        circle.Longitude = 12.5;
        circle.Latitude = 55.7;
        circle.Radius = 30;
        circle.FillColor = "#ff0000";
        circle.FillOpacity = 0.5;
        circle.StrokeColor = "#000000";
        circle.StrokeWidth = 2;
        map.drawCircles(new ArrayList<>(Arrays.asList(circle)));
        assertEquals("javascript:addCircle(12.5, 55.7, 30,'#ff0000',0.5, '#000000' ,2);", js());

        map.addPointToCurrentPolygon(12.5, 55.7);
        assertEquals("javascript:addPointToCurrentPolygon(12.5, 55.7);", js());
        // GeometryType.POLYGON is passed to the page as 2.
        map.getPoints(GeometryType.POLYGON);
        assertEquals("javascript:getPointsBasingOnType(2);", js());
        // The JSON array is parsed into PointModels and the callback gets one entry per point; the
        // null reply adds no entries.
        page().onPointsReceived("[{\"x\":12.5,\"y\":55.7},{\"x\":12.6,\"y\":55.8}]");
        page().onPointsReceived(null);
        page().mapClick("edit", 12.5, 55.7);
        assertEquals(Arrays.asList("point 12.5 55.7", "point 12.6 55.8", "click edit 12.5 55.7"), events);
    }

    /** Filter and visibility calls name the layer and quote (or not) the values. */
    @Test
    public void filtersAndLayerCallsNameTheLayerAndValues() {
        // Single string values are quoted.
        map.setFilterOnLayer("Mine tip", "status", "Udført");
        assertEquals("javascript:setFilterOnLayer('Mine tip', 'status', 'Udført');", js());
        // A list of string values is sent as an items array with each value quoted.
        map.setFiltersOnLayer("Mine tip", "status", new ArrayList<>(Arrays.asList("Tildelt", "Afvist")));
        assertEquals("javascript:setFiltersOnLayer('Mine tip', 'status', {\"items\":['Tildelt','Afvist']});", js());
        // Integer values go unquoted, and the call gets an extra true argument.
        map.setFiltersOnLayerInteger("Mine tip", "tipId", new ArrayList<>(Arrays.asList(1001, 1002)));
        assertEquals("javascript:setFiltersOnLayer('Mine tip', 'tipId', {\"items\":[1001,1002]}, true);", js());
        map.deleteFilterOnLayer("Mine tip");
        assertEquals("javascript:deleteFilterOnLayer('Mine tip');", js());
        map.setLayerVisible("Kommunale veje", false);
        assertEquals("javascript:setVisible('Kommunale veje', false);", js());
    }

    /** Seeding stores listed tiles as the PNG they are served as; they are then served from the cache until caching stops. */
    @Test
    public void seedingStoresTilesThatAreThenServedFromTheCache() throws Exception {
        GIS34DataAccess dataAccess = new GIS34DataAccess(activity);
        GIS34WebViewClient client = (GIS34WebViewClient) shadowOf(web).getWebViewClient();
        // The tile's host is in the caching list set below; the other URL's host is not.
        String tile = "http://tiles.service.example/wms?LAYERS=grundkort&SRS=EPSG%3A25832"
                + "&BBOX=700000,6170000,700409.6,6170409.6&WIDTH=256&HEIGHT=256";
        String other = "http://feeds.service.example/images/logo.png";
        map.setCachingUrls(new ArrayList<>(Arrays.asList("tiles.service.example")));
        // startCaching asks the page to seed zoom levels 10 to 12 and marks the map as seeding
        // until the page reports back.
        map.startCaching(10, 12);
        assertEquals("javascript:startSeeding(10,12);", js());
        assertTrue(map.isSeeding());
        // The page signalling readiness makes the map tell it to start seeding.
        page().readyForSeeding();
        assertEquals("javascript:doSeeding();", js());

        // While seeding, the request is still answered by the WebView itself (null); the tile is
        // fetched and stored in the background, which host.until waits for.
        assertNull(client.shouldInterceptRequest(web, tile));
        assertNull(client.shouldInterceptRequest(web, other));
        assertTrue(host.until(() -> map.isSeedingOk() && dataAccess.getTile(tile) != null
                && dataAccess.getTile(tile).length > 0, 20000));
        // The tile was downloaded once, and the stored bytes begin with the PNG signature.
        assertEquals(1, server.calls("tile"));
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(dataAccess.getTile(tile), 4));
        // A URL outside the caching list is never stored.
        assertNull(dataAccess.getTile(other));
        // Storing a tile broadcasts a SEEDING_INFO intent whose INFO text carries the count of
        // stored tiles, here 1.
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                "dk.le34.gismo.SEEDING_INFO".equals(i.getAction()) && "Gemmer kort 1".equals(i.getStringExtra("INFO"))));

        // A seeding failure from the page ends seeding and reports the number of stored tiles, 1,
        // to the callbacks.
        page().failedToSeed();
        assertFalse(map.isSeeding());
        assertEquals(Arrays.asList("seeding 1"), events);
        // Once seeding has ended, the stored tile is served from the cache with the same bytes and
        // no new download.
        WebResourceResponse cached = client.shouldInterceptRequest(web, tile);
        assertNotNull(cached);
        assertArrayEquals(dataAccess.getTile(tile), cached.getData().readAllBytes());
        assertEquals(1, server.calls("tile"));

        // forceStopCaching stops serving from the cache, and clearTileCache deletes the stored
        // tile.
        map.forceStopCaching();
        assertEquals("javascript:stopSeeding();", js());
        assertNull(client.shouldInterceptRequest(web, tile));
        map.clearTileCache();
        assertNull(dataAccess.getTile(tile));
    }

    /** A tile whose download fails leaves no empty tile behind: it is fetched again next time. */
    @Test
    public void aFailedTileDownloadLeavesNoTile() {
        GIS34DataAccess dataAccess = new GIS34DataAccess(activity);
        GIS34WebViewClient client = (GIS34WebViewClient) shadowOf(web).getWebViewClient();
        // The service answers this URL with status 400, so its download fails.
        String refused = "http://timeline.service.example/timeline"; // no screen_name: answered 400
        map.setCachingUrls(new ArrayList<>(Arrays.asList("timeline.service.example")));
        // doCaching starts caching directly, without a zoom range or page handshake.
        map.doCaching();
        assertNull(client.shouldInterceptRequest(web, refused));
        // The one failed download leaves no tile stored, not even an empty one.
        assertTrue(host.until(() -> server.calls("timeline") == 1 && dataAccess.getTile(refused) == null, 20000));
        // A failed download does not clear the seeding-ok flag.
        assertTrue(map.isSeedingOk());
        // With no tile stored, the next request downloads again, giving two calls.
        assertNull(client.shouldInterceptRequest(web, refused));
        assertTrue(host.until(() -> server.calls("timeline") == 2 && dataAccess.getTile(refused) == null, 20000));
    }
}
