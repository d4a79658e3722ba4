/*
 * Serves map tiles to a WebView from a local tile store and, during a caching session, fills that
 * store in the background. shouldInterceptRequest looks each URL up with GIS34DataAccess; a hit is
 * returned as a PNG response, and a miss returns null so the WebView fetches the tile itself. On a
 * miss whose URL matches a configured substring while caching is on, a separate thread downloads
 * the tile, draws a red border on it, stores it and broadcasts a progress count. setDoCaching
 * starts a session by resetting the counter and clearing the stop flag. forceStopCaching turns off
 * all interception, including cache reads.
 */
package dk.evbefen.openlayers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.squareup.otto.Bus;

import dk.evbefen.gismo.data.GIS34DataAccess;
import dk.evbefen.openlayers.events.MapLoadedEvent;
import dk.evbefen.openlayers.http.WebAccess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class GIS34WebViewClient extends WebViewClient {

	/**
	 * Must be set through setCommunicationBus before a page finishes loading, because
	 * onPageFinished posts to it without a null check.
	 */
	private Bus communicationBus;
	private boolean m_DoCaching = false;
	private Context m_Context;
	/**
	 * Counts tiles downloaded or found in the cache during the current caching session. It is
	 * incremented from the request thread and from download threads under a lock on this instance.
	 */
	private int m_TileNumber = 0;
    /**
     * Substring filters; with an empty list, no URL matches and nothing is downloaded.
     */
    private ArrayList<String> m_Urls = new ArrayList<String>();
	private boolean m_ForceStopCaching = false;

    public GIS34WebViewClient(Context context) {
        m_Context = context;
    }

    public void setDoCaching(boolean doCaching) {
        m_DoCaching = doCaching;
        m_TileNumber = 0;
        if (doCaching) {
            m_ForceStopCaching = false;
        }
    }

    public void forceStopCaching() {
        m_ForceStopCaching = true;
    }

    public void setCachingUrls(ArrayList<String> urls) {
        m_Urls = urls;
    }

    public void setCommunicationBus(Bus comBus) {
        communicationBus = comBus;
    }

    /**
     * Returns true as soon as any filter occurs anywhere in the URL. For example, the filter
     * "tile" matches every URL containing "tile".
     */
    private boolean shouldCacheUrl(String url) {
        // Filter for cached tiles
        boolean foundMatch = false;
        for (String filter : m_Urls) {
            if (url.indexOf(filter) > -1) {
                foundMatch = true;
                break;
            }
        }
        return foundMatch;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
        // While stopped, every request goes straight to the network and no stored tiles are used.
        if (!m_ForceStopCaching) {
            GIS34DataAccess dataAccess = new GIS34DataAccess(m_Context);
            byte[] data = dataAccess.getTile(url);
            if (data == null) {
                // Not in cache: download it in the background when caching is on
                if (m_DoCaching) {
                    if (shouldCacheUrl(url)) {
                        // Each matching miss starts its own thread, so the WebView's request is
                        // not blocked while the download runs.
                        new Thread() {
                            public void run() {
                                WebAccess webAccess = new WebAccess(m_Context);
                                GIS34DataAccess dataAccess = new GIS34DataAccess(m_Context);
                                try {
                                    // Inserts place holder to avoid multiple requests for same data
                                    byte[] placeHolder = new byte[0];
                                    dataAccess.insertTile(url, "image/png", placeHolder);

                                    byte[] data = webAccess.downloadData(url);

                                    // If the bytes cannot be decoded, decodeByteArray returns null
                                    // and copy throws; the catch below then removes the
                                    // placeholder.
                                    Bitmap imgBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    // A mutable copy is needed because a Canvas can only draw into
                                    // a mutable bitmap.
                                    Bitmap workBitmap = imgBitmap.copy(Bitmap.Config.ARGB_8888, true);

                                    Canvas canvas = new Canvas(workBitmap);
                                    Rect tileRect = new Rect(0,0,workBitmap.getWidth(),workBitmap.getHeight());
                                    Paint linePaint = new Paint();
                                    linePaint.setStyle(Paint.Style.STROKE);
                                    linePaint.setStrokeWidth(4);
                                    linePaint.setColor(Color.RED);

                                    // The 4-pixel stroke is centred on the tile's edge, so about
                                    // half of it falls inside the bitmap.
                                    canvas.drawRect(tileRect, linePaint);

                                    canvas.save();


                                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                                    workBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

                                    data = outputStream.toByteArray();

                                    workBitmap.recycle();

                                    Utils.log("Tile downloaded");

                                    // Inserts final data
                                    dataAccess.updateTile(url, data);

                                    // Locks the outer instance, the same monitor used for the
                                    // cache-hit increment, so the two counting paths cannot lose
                                    // updates.
                                    synchronized (GIS34WebViewClient.this) { m_TileNumber++; }

                                    if (!m_ForceStopCaching) {
                                        Intent intent = new Intent("dk.le34.gismo.SEEDING_INFO");
                                        intent.putExtra("INFO", "Gemmer kort " + m_TileNumber);
                                        m_Context.sendBroadcast(intent);
                                    }

                                } catch (Exception ex) {
                                    // Removes the place holder, so the tile is downloaded again next time
                                    dataAccess.deleteTile(url);
                                    Utils.log("Fejl i download af "+url);
                                }
                            }
                        }.start();
                    }

                }

                // Null makes the WebView load the tile over the network as usual, separately from
                // any background download.
                return null;
            }

            // Cache hits also count toward the progress number while caching, so tiles that are
            // already stored still advance it.
            if (m_DoCaching) {
                if (shouldCacheUrl(url)) {
                    synchronized (this) { m_TileNumber++; }
                    if (!m_ForceStopCaching) {
                        Intent intent = new Intent("dk.le34.gismo.SEEDING_INFO");
                        intent.putExtra("INFO", "Gemmer kort " + m_TileNumber);
                        m_Context.sendBroadcast(intent);
                    }
                }
            }

            Utils.log("Reading from cache ");
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            // The response is always labelled image/png with an empty encoding, whatever type the
            // tile was stored with.
            WebResourceResponse resourceResponse = new WebResourceResponse("image/png", "", inputStream);
            return resourceResponse;
        }
        return null;
    }

	@Override
	public void onPageFinished(WebView view, String url) {
		// Register for now only MapLoaded
		communicationBus.post(new MapLoadedEvent());
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
	}
}
