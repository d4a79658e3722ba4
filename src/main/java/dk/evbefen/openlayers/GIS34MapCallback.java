/*
 * Exposes @JavascriptInterface methods that the map's web page calls. Each event goes first to its
 * dedicated listener and then to the optional GIS34MapViewCallbackWrapper, and whichever is null
 * is skipped. Seeding and ready events also act on the GIS34MapView directly. Listeners can be
 * replaced at any time through the setters.
 */
package dk.evbefen.openlayers;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dk.evbefen.gismo.data.PointModel;
import dk.evbefen.openlayers.listeners.GIS34MapViewCallbackWrapper;

import java.util.List;

public class GIS34MapCallback {
    private GIS34ClickListener m_ClickListener;
    private GIS34MoveListener m_MoveListener;
    private GIS34ReadyListener m_ReadyListener;
    private GIS34SeedingListener m_SeedingListener;
    private GIS34LocationUpdateListener m_LocationUpdateListener;

	private GIS34MapView m_MapView;

    /**
     * Receives every event a second time, after the dedicated listener. onPointsReceived delivers
     * only here.
     */
    private GIS34MapViewCallbackWrapper callbackWrapper;

    public GIS34MapCallback(GIS34MapView mapView) {
        m_MapView = mapView;
    }

    public void setClickListener(GIS34ClickListener clickListener) {
        m_ClickListener = clickListener;
    }

    public void setMoveListener(GIS34MoveListener moveListener) {
        m_MoveListener = moveListener;
    }

    public void setReadyListener(GIS34ReadyListener readyListener) {
        m_ReadyListener = readyListener;
    }

    public void setSeedingListener(GIS34SeedingListener seedingListener) {
        m_SeedingListener = seedingListener;
    }

    public void setLocationUpdateListener(GIS34LocationUpdateListener locationUpdateListener) {
        m_LocationUpdateListener = locationUpdateListener;
    }

    public void setCallbackWrapper(GIS34MapViewCallbackWrapper callbackWrapper) {
        this.callbackWrapper = callbackWrapper;
    }

    /**
     * JavaScript calls these methods on the WebView's bridge thread, not the UI thread, so
     * listeners must post any view work to the UI thread.
     */
    @JavascriptInterface
    public void locationUpdate(double longitude, double latitude,
            double accuracy, double speed, long time, double altitude) {
        if (m_LocationUpdateListener != null) {
            m_LocationUpdateListener.locationUpdate(longitude, latitude,
                    accuracy, speed, time, altitude);
        }

        if (callbackWrapper != null) {
            callbackWrapper.locationUpdate(longitude, latitude,
                    accuracy, speed, time, altitude);
        }
    }

    @JavascriptInterface
    public void readyForSeeding() {
    	m_MapView.doCaching();
    }

    @JavascriptInterface
    public void failedToSeed() {
    	// Caching stops before both listeners receive status 1.
    	m_MapView.stopCaching();
        if (m_SeedingListener != null) {
            m_SeedingListener.seedingUpdated(1);
        }
        if (callbackWrapper != null) {
            callbackWrapper.seedingUpdated(1);
        }
    }

    @JavascriptInterface
    public void ready() {
        // The map view is marked ready before the listeners run, so they already see it as ready.
        if(m_MapView!=null){
        	m_MapView.setIsReady(true);
        }
    	if (m_ReadyListener != null) {
            m_ReadyListener.ready();
        }
        if (callbackWrapper != null) {
            callbackWrapper.ready();
        }
    }

    @JavascriptInterface
    public void mapClick(String usage, double x, double y) {
        if (m_ClickListener != null) {
            m_ClickListener.click(usage, x, y);
        }
        if (callbackWrapper != null) {
            callbackWrapper.click(usage, x, y);
        }
    }

    @JavascriptInterface
    public void mapClickBB(String usage, double minx, double miny, double maxx,
            double maxy) {
        if (m_ClickListener != null) {
            m_ClickListener.clickBB(usage, minx, miny, maxx, maxy);
        }
        if (callbackWrapper != null) {
            callbackWrapper.clickBB(usage, minx, miny, maxx, maxy);
        }
    }

    @JavascriptInterface
    public void mapMove(double x, double y) {
        if (m_MoveListener != null) {
            m_MoveListener.move(x, y);
        }
        if (callbackWrapper != null) {
            callbackWrapper.move(x, y);
        }
    }

    @JavascriptInterface
    public void log(String text) {
        // Writes text from the page to the Android verbose log under the tag LE34.
        Log.v("LE34", text);
    }

    @JavascriptInterface
    public void onPointsReceived(String jsonString) {
        if(jsonString == null) return;
        // Nothing is parsed when no wrapper is set to receive the result.
        if(callbackWrapper == null) return;
        // The TypeToken keeps the element type, so Gson builds PointModel objects. For example,
        // [{"x":12.5,"y":55.7}] gives one model with lon 12.5 and lat 55.7.
        List<PointModel> models =
                new Gson().fromJson(jsonString,
                        new TypeToken<List<PointModel>>() {}.getType());

        callbackWrapper.onPointsReceived(models);
    }
}
