/*
 * Wraps a WebView running an OpenLayers page in an Android layout with zoom, base-layer toggle,
 * center and crosshair controls, and turns Java calls into javascript: URLs that drive the page. A
 * page is built in two steps: loadHtml splices bundled script resources into the index template,
 * then initMap, loadMapRamboll or loadMapToWebView fill the layer and map placeholders and record
 * the layers in BaseLayers and OverLayers. The map-info loaders reuse a cached JSON description if
 * it is recent, else fetch a new one, and on some failures fall back to the built-in page.
 * Locations arrive through a broadcast receiver, are kept in m_LastLocation and are forwarded to
 * the page once setIsReady(true) has been called. Page loads, script calls and cache clears go
 * through WebViewWrapper so they run on the UI thread, and view toggles requested from other
 * threads go through m_Handler.
 */
package dk.evbefen.openlayers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.squareup.otto.Bus;

import dk.evbefen.gismo.data.FeatureCircle;
import dk.evbefen.gismo.data.FeatureLine;
import dk.evbefen.gismo.data.FeaturePoint;
import dk.evbefen.gismo.data.FeaturePolygon;
import dk.evbefen.gismo.data.GIS34CacheItem;
import dk.evbefen.gismo.data.GIS34DataAccess;
import dk.evbefen.gismo.data.GeometryType;
import dk.evbefen.gismo.data.LayerInfo;
import dk.evbefen.gismo.data.MapInfo;
import dk.evbefen.openlayers.http.GIS34ObjectParser;
import dk.evbefen.openlayers.http.WebAccess;
import dk.evbefen.openlayers.listeners.GIS34MapViewCallbackWrapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class GIS34MapView extends RelativeLayout{
	
	public static String DatabaseLock = "Lock";
	
	// FIELDS
	private long m_MinimumGPSTime = 1000;
	private float m_MinimumGPSDistance = 0;
	/**
	 * Lifetime of a cached map-info entry in milliseconds. 3600000 is one hour, so an entry stored
	 * at 10:00 is reused until 11:00 and fetched again after that.
	 */
	private long m_CacheTime = 3600000;
	private boolean m_DoCache = false;
	
	/**
	 * Set by the first startTracking call and cleared by stopTracking. The center button reads it
	 * to choose between starting tracking and showing or hiding it.
	 */
	private boolean m_IsTracking = false;
	/**
	 * True while tracking stays on but the page has been told to hide the location. showTracking
	 * and showTrackingNoGPSLoad clear it.
	 */
	private boolean m_IsHideTracking = false;
	/**
	 * Set by startFollowMe and cleared by stopFollowMe. While true the center button does nothing,
	 * and each broadcast location is also handed to m_LocationUpdateListener.
	 */
	private boolean m_IsFollowMe = false;
	//Force stopping or starting the seeding
	private boolean m_IsSeeding = false;
	
	private PowerManager m_PowerManager;
	/**
	 * Created anew by each startFollowMe call and released by stopFollowMe if it is still held.
	 */
	private PowerManager.WakeLock m_WakeLock;
	/**
	 * Passed as the centerOnPoint argument of every setLocation call that forwards or replays a
	 * location. The center button forces it to true.
	 */
	private boolean m_SetAsCenter = true;
	/**
	 * Set through setLocationToDbListener. The receiver calls it only for locations that arrive
	 * while follow-me is on.
	 */
	private GIS34LocationUpdateListener m_LocationUpdateListener;
	/**
	 * When set, a press on the center button goes to this listener instead of the built-in
	 * tracking toggle.
	 */
	private GIS34CenterClickListener m_CenterClickListener;
	
	private ProgressBar m_ProgressBar;
	private LinearLayout m_LayoutZoom;
	private LinearLayout m_LayoutTools;
    private ImageButton m_ButtonPlus;
    private ImageButton m_ButtonMinus;
    private ImageButton m_ButtonToggle;
    private ImageButton m_ButtonCenter;
    private ImageView m_ImageCrosshairs;
    
    /**
     * Base layers of the current page in toggle order. loadHtml empties this list and the page
     * builders refill it. toggleBaseLayer and redrawLayer read it.
     */
    public ArrayList<LayerInfo> BaseLayers = new ArrayList<LayerInfo>();
    public ArrayList<LayerInfo> OverLayers = new ArrayList<LayerInfo>();
	/**
	 * Index into BaseLayers of the layer last chosen by toggleBaseLayer. It is reset to 0 with
	 * each new page.
	 */
	public int m_CurrentLayerIndex = 0;
	
	/**
	 * Gate for forwarding broadcast locations to the page. Only setIsReady changes it.
	 */
	private boolean m_IsReady = false;
	
	private RelativeLayout m_Layout;
	private WebView m_actualWebView;
	/**
	 * All script calls and page loads go through this wrapper so that they run on the UI thread,
	 * whatever thread the caller is on.
	 */
	private WebViewWrapper m_WebView;
	private GIS34WebViewClient m_GIS34WebViewClient;
	
	private Context m_Context;
	private GIS34MapCallback m_GIS34MapCallback;
	
	/**
	 * Default bus until setCommunicationBus replaces it. init hands this instance to the WebView
	 * client.
	 */
	private Bus communicationBus = new Bus();
	
	/**
	 * Every constructor ends in init, which inflates the layout and wires up the WebView. All
	 * other methods therefore rely on the views and the wrapper existing.
	 */
	public GIS34MapView(Context context)
    {
        super(context);
        init(context);
    }

    public GIS34MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public GIS34MapView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * Replaces the bus both here and on the WebView client. init has already given the client the
     * default bus, so call this after construction to switch both.
     */
    public void setCommunicationBus(Bus bus){
    	this.communicationBus = bus;
    	this.m_GIS34WebViewClient.setCommunicationBus(bus);
    }
    
    /**
     * newParams is inserted into the script as is, so it must already be a JavaScript object
     * literal such as {LAYERS: 'a'}. layerName is wrapped in single quotes.
     */
    public void mergeNewParamsOnLayer(String layerName, String newParams){
    	m_WebView.loadUrl("javascript:mergeNewParamsOnLayer('" + layerName + "',"+newParams+");");
    }
    
    /**
     * Marks seeding as active and asks the page to seed from minZoom to maxZoom. Both values are
     * passed as bare numbers.
     */
    public void startCaching(int  minZoom, int maxZoom){
    	m_IsSeeding = true;
    	m_WebView.loadUrl("javascript:startSeeding(" + minZoom + "," + maxZoom + ");");
    }
    
    /**
     * Switches caching on in the client at once, and queues a cache clear ahead of the doSeeding
     * script. The two posted tasks run in that order on the UI thread, so the clear finishes
     * before seeding starts.
     */
    public void doCaching(){
    	m_WebView.clearCache(true);
    	m_GIS34WebViewClient.setDoCaching(true);
    	m_WebView.loadUrl("javascript:doSeeding();");
    }
    
    /**
     * Stops seeding on the Java side only: the flag and the client's caching switch are cleared,
     * but no script reaches the page. forceStopCaching also tells the client to stop and runs
     * stopSeeding in the page.
     */
    public void stopCaching(){
    	m_IsSeeding = false;
    	m_GIS34WebViewClient.setDoCaching(false);
    }
    
    public void clearWebView(){
    	m_WebView.clearCache(true);
    }
    
    public void forceStopCaching(){
    	m_IsSeeding = false;
    	m_GIS34WebViewClient.forceStopCaching();
    	m_GIS34WebViewClient.setDoCaching(false);
    	m_WebView.loadUrl("javascript:stopSeeding();");
    }
    
    /**
     * Reflects only the flag set by startCaching and cleared by the stop methods, not the page's
     * own state.
     */
    public boolean isSeeding(){
    	return m_IsSeeding;
    } 
    
    public void setCacheTime(long time){
    	this.m_CacheTime = time;
    }
    
    public void setMinimumGPSTime(long value){
    	this.m_MinimumGPSTime = value;
    }
    
    public void setMinimumGPSDistance(int value){
    	this.m_MinimumGPSDistance = value;
    }
    
    /**
     * The list is handed straight to the WebView client, which decides what to do with it while
     * caching is on.
     */
    public void setCachingUrls(ArrayList<String> baseLayerUrls){
    	m_GIS34WebViewClient.setCachingUrls(baseLayerUrls);
    	
    }
    
    /**
     * Asks the data store whether all tiles are downloaded. A new data access object is created
     * for each call.
     */
    public boolean isSeedingOk(){
    	GIS34DataAccess dataAccess = new GIS34DataAccess(this.getContext());
    	if(dataAccess.isAllTilesDownloaded())
    		return true;
    	
    	return false;
    }
    
    /**
     * Deletes everything in the data store, including the map-info entries that the loadMap
     * variants reuse. The next load must therefore fetch again.
     */
    public void clearMapInfoCache(){
    	GIS34DataAccess dataAccess = new GIS34DataAccess(this.getContext());
    	dataAccess.deleteAllData();
    }
    
    public void clearTileCache(){
    	GIS34DataAccess dataAccess = new GIS34DataAccess(this.getContext());
    	dataAccess.deleteTileData();
    }
	
	public void SetAsCenter(boolean value)
	{
		m_SetAsCenter = value;
	}
	
	/**
	 * The name is wrapped in single quotes and not escaped.
	 */
	public void redrawLayerByName(String name)
	{
    	m_WebView.loadUrl("javascript:redrawLayer('" + name + "');");
	}
	
	/**
	 * Finds the first layer whose WFSTFeatureType matches, searching BaseLayers before OverLayers,
	 * and redraws it by name. For example, if a base layer and an overlay both have type 5, only
	 * the base layer is redrawn. With no match nothing is sent.
	 */
	public void redrawLayer(int FeatureType)
	{
		boolean found = false;
		for(LayerInfo info : BaseLayers) {
			if(info.WFSTFeatureType == FeatureType)
			{
				found = true;
				m_WebView.loadUrl("javascript:redrawLayer('" + info.Name + "');");
				break;
			}
		}
		
		if(!found)
		{
			for(LayerInfo info : OverLayers) {
				if(info.WFSTFeatureType == FeatureType)
				{
					found = true;
					m_WebView.loadUrl("javascript:redrawLayer('" + info.Name + "');");
					break;
				}
			}
		}
	}
	
    public void setIsReady(boolean value){
    	m_IsReady = value;
    }
    
    /**
     * With value false, a listener that returns true consumes every touch before the WebView sees
     * it, so the map cannot be panned or zoomed by touch. With true the listener is removed. Focus
     * and scroll bars follow the same flag.
     */
    public void setTouchInput(boolean value){
    	if(!value){
    		m_actualWebView.setOnTouchListener( new OnTouchListener(){
    			public boolean onTouch(View v, MotionEvent event) {
    	            return true;
    	        }
    		});
    	}else{
    		m_actualWebView.setOnTouchListener(null);
    	}
        
    	m_actualWebView.setFocusable(value);
    	m_actualWebView.setFocusableInTouchMode(value);
    	m_actualWebView.setVerticalScrollBarEnabled(value);
    	m_actualWebView.setHorizontalScrollBarEnabled(value);
    }
	public boolean isReady(){
		return m_IsReady;	
	}
    
    /**
     * Finds the inflated views and turns on JavaScript and DOM storage. It installs the WebView
     * client and the chrome client, exposes this view to page scripts as wrapper and the map
     * callback as callback, and wires the buttons. It must complete before any other method runs.
     */
    @SuppressWarnings("deprecation")
	private void init(Context context){
    	
    	m_Context = context;
    	
    	m_PowerManager = (PowerManager)m_Context.getSystemService(Context.POWER_SERVICE);
    	
		// inflate with attachToRoot true adds the layout under this view and returns this view
		// itself, so m_Layout ends up being the GIS34MapView. The null check only matters on a
		// repeated call.
		if(m_Layout == null )
		{
			LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_Layout = (RelativeLayout) mInflater.inflate(R.layout.gis34mapview, this, true);
		}
		
		m_actualWebView = (WebView)m_Layout.findViewById(R.id.webView);
		m_WebView = new  WebViewWrapper(m_actualWebView);
		m_ProgressBar = (ProgressBar)m_Layout.findViewById(R.id.progressBar_gis34);
		m_LayoutZoom = (LinearLayout)m_Layout.findViewById(R.id.layout_zoom_gis34);
		m_LayoutTools = (LinearLayout)m_Layout.findViewById(R.id.layout_tools_gis34);
		m_ButtonPlus  = (ImageButton)m_Layout.findViewById(R.id.image_button_plus_gis34);
        m_ButtonMinus = (ImageButton)m_Layout.findViewById(R.id.image_button_minus_gis34);
        m_ButtonToggle = (ImageButton)m_Layout.findViewById(R.id.image_button_toggle_gis34);
        m_ButtonCenter = (ImageButton)m_Layout.findViewById(R.id.image_button_center_gis34);
        m_ImageCrosshairs = (ImageView)m_Layout.findViewById(R.id.image_crosshairs_gis34);
		
		//WebviewClient
		m_actualWebView.getSettings().setJavaScriptEnabled(true);
		m_actualWebView.getSettings().setDomStorageEnabled(true);
		
		m_GIS34WebViewClient = new GIS34WebViewClient(this.getContext());
		m_GIS34WebViewClient.setCommunicationBus(this.communicationBus);
		
		m_actualWebView.setWebViewClient(m_GIS34WebViewClient);
		
		// Page console output goes to the debug log. Returning false leaves the default console
		// handling in place.
		m_actualWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
			    Log.d("WEBVIEW", cm.message());
			    return false;
			}
		   
		});
		
		// The callback keeps the click, ready, move, location and seeding listeners that the
		// setters further down register.
		m_GIS34MapCallback = new GIS34MapCallback(this);
		
		//The interface
		m_actualWebView.addJavascriptInterface(this, "wrapper");
		m_actualWebView.addJavascriptInterface(m_GIS34MapCallback, "callback");
		
		//Draw scrollbars inside the content area
		m_actualWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        
        //Set the listener for baselayer toggle
        m_ButtonToggle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleBaseLayer();
			}
		});
        
        // Ignored while follow-me is on. Without a custom listener, the press first forces
        // SetAsCenter(true). Then it starts tracking if tracking is off, shows the location if it
        // is hidden, or hides it if it is shown. Example: tracking on, location shown,
        // m_SetAsCenter false: the press only switches centering on and keeps the location
        // visible.
        m_ButtonCenter.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(!m_IsFollowMe)
				{
					if(m_CenterClickListener != null)
						m_CenterClickListener.click();
					else
					{
						boolean isNewSetting = false;
						if(!m_SetAsCenter)
						{
							SetAsCenter(true);
							isNewSetting = true;
						}
						
						// The bar stays visible until the receiver gets the next location while
						// the view is ready.
						showProgressBar();
						if(!isTracking())
							startTracking();
						else
						{
							if(!isHideTracking())
							{
								// Do nothing if we just ask for sett myself as center
								if(!isNewSetting)
									hideTracking();
							}
							else
								showTracking();
						}
					}
				}
			}
		});
        
        //Zoom in
        this.m_ButtonPlus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Utils.log("Zoom in");
				// The zoom buttons call the OpenLayers map object directly rather than a page
				// helper function.
				m_WebView.loadUrl("javascript:map.zoomIn();");
			}
		});
        
        //Zoom out
        this.m_ButtonMinus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Utils.log("Zoom out");
				m_WebView.loadUrl("javascript:map.zoomOut();");
			}
		});
	}
	
	/**
	 * The cast requires the zoom layout's parameters to be RelativeLayout.LayoutParams. The four
	 * new margins replace the old ones.
	 */
	public void addMarginToZoomLayout(int left, int top, int right, int bottom){
		RelativeLayout.LayoutParams params = (LayoutParams) m_LayoutZoom.getLayoutParams();
		params.setMargins(left, top, right, bottom);
		m_LayoutZoom.setLayoutParams(params);
	}
	
	public void addMarginToToolsLayout(int left, int top, int right, int bottom){
		RelativeLayout.LayoutParams params = (LayoutParams) m_LayoutTools.getLayoutParams();
		params.setMargins(left, top, right, bottom);
		m_LayoutTools.setLayoutParams(params);
		
	} 
	
	/**
	 * Cycles through BaseLayers: with three layers the index goes 0, 1, 2, 0, and the page
	 * switches to the layer named at the new index. An empty list leaves the map as it is. Each
	 * new page resets the index to 0, so the first press shows the second base layer.
	 */
	public void toggleBaseLayer(){
		int baseLayerSize = BaseLayers.size();
		if(baseLayerSize == 0)
			return;
		
		if(m_CurrentLayerIndex < baseLayerSize - 1)
		{
			m_CurrentLayerIndex = m_CurrentLayerIndex + 1;
		}
		else
		{
			m_CurrentLayerIndex = 0;
		}
		
		m_WebView.loadUrl("javascript:setBaseLayer('" + BaseLayers.get(m_CurrentLayerIndex).Name + "');");
	}
    
    /**
     * visible is inserted as the bare literal true or false.
     */
    public void setLayerVisible(String layerName, boolean visible){
		m_WebView.loadUrl("javascript:setVisible('" + layerName + "', " + visible + ");");
	}
    
    /**
     * Joins the numbers with commas and sends them as {"items":[...]}, plus a trailing true
     * argument that the string variant does not pass. Example: values 3 and 7 give
     * {"items":[3,7]}; an empty list gives {"items":[]}.
     */
    public void setFiltersOnLayerInteger(String layerName, String columnName, ArrayList<Integer> values){
    	int index = 0;
    	StringBuilder builder = new StringBuilder();
    	for (Integer value : values) {
			// index counts the items already written, so a comma goes before every item except the
			// first.
			if(index > 0)
				builder.append(",");
			
			builder.append(value);
			
			index = index + 1;
		}
    	
    	m_WebView.loadUrl("javascript:setFiltersOnLayer('" + layerName + "', '" + columnName + "', {\"items\":[" + builder.toString() + "]}, true);");
    }
    
    /**
     * Each value is put in single quotes after doubling backslashes and then escaping single
     * quotes. The order matters: the backslashes added for quotes are not doubled again. Example:
     * it's becomes 'it\'s'.
     */
    public void setFiltersOnLayer(String layerName, String columnName, ArrayList<String> values){
    	int index = 0;
    	StringBuilder builder = new StringBuilder();
    	for (String value : values) {
			if(index > 0)
				builder.append(",");
			
			builder.append("'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'");
			index = index + 1;
		}
    	
    	m_WebView.loadUrl("javascript:setFiltersOnLayer('" + layerName + "', '" + columnName + "', {\"items\":[" + builder.toString() + "]});");
    }
    
    /**
     * value is escaped as in setFiltersOnLayer, and a null value throws NullPointerException at
     * replace. layerName and columnName are quoted but not escaped.
     */
    public void setFilterOnLayer(String layerName, String columnName, String value){
    	m_WebView.loadUrl("javascript:setFilterOnLayer('" + layerName + "', '" + columnName + "', '" + value.replace("\\", "\\\\").replace("'", "\\'") + "');");
    }
    
    public void deleteFilterOnLayer(String layerName){
    	m_WebView.loadUrl("javascript:deleteFilterOnLayer('" + layerName + "');");
    }
    
    /**
     * With a known last location, the page gets the box followed by that location's longitude and
     * latitude. Without one, it falls back to zoomToExtend on the box alone.
     */
    public void zoomToExtendIncludeLastLocation(double minX,
            double minY,
            double maxX,
            double maxY)
    {
    	if(m_LastLocation != null)
    		m_WebView.loadUrl("javascript:zoomToExtendIncludeLastLocation(" + minX + "," + minY + "," + maxX + "," + maxY + "," + m_LastLocation.getLongitude() + "," + m_LastLocation.getLatitude() + ");" );
    	else
    		zoomToExtend(minX, minY, maxX, maxY);
    }
    
    public void zoomToExtend(double minX,
            double minY,
            double maxX,
            double maxY){
    	m_WebView.loadUrl("javascript:zoomToExtend(" + minX + "," + minY + "," + maxX + "," + maxY + ");" );
    }
    
    public void zoomToExtent(){
    	m_WebView.loadUrl("javascript:zoomToExtent();");
    } 
    
    public void initRemoveAndEditMode(){
    	m_WebView.loadUrl("javascript:initEditMode();");
    }
    
    /**
     * editable is inserted as the bare literal true or false.
     */
    public void makeLayersEditable(boolean editable){
    	m_WebView.loadUrl("javascript:makeLayerEditable(" + editable + ");");
    }
    
    
    public void clearCurrentPolygon(){
    	Utils.log("clearCurrentPolygon");
    	m_WebView.loadUrl("javascript:clearCurrentPolygon();");
    }
    
    public void clearCurrentLine(){
    	Utils.log("clearCurrentLine");
    	m_WebView.loadUrl("javascript:clearCurrentLine();");
    }
    
    public void addPointToCurrentLine(double x, double y){
    	Utils.log("adding point to line");
    	m_WebView.loadUrl("javascript:addPointToCurrentLine(" + x +", "+ y + ");");
    }
    
    public void addPointToCurrentPolygon(double x, double y){
    	Utils.log("adding point to polygon");
    	m_WebView.loadUrl("javascript:addPointToCurrentPolygon(" + x +", "+ y + ");");
    }
    
    /**
     * Removes every point first, then queues one addPoint call per feature. Each call is a
     * separate UI-thread task, so they run in list order after the removal. An empty list only
     * clears the points.
     */
    public void drawPoints(ArrayList<FeaturePoint> points){
    	Utils.log("drawPoints()");
    	
    	m_WebView.loadUrl("javascript:removeAllPoints();");
    	
    	for (FeaturePoint point : points) {
    		// Color is quoted. Longitude, Latitude, Upload and Radius are inserted as bare values.
    		m_WebView.loadUrl("javascript:addPoint(" + point.Longitude + ", " + point.Latitude + ", '" + point.Color + "', " + point.Upload  + "," + point.Radius +");");	
		}
    }
    
    /**
     * Clears the circles first, then adds one per item. The fill and stroke colours are quoted,
     * while radius, opacity and width are bare numbers.
     */
    public void drawCircles(ArrayList<FeatureCircle> circles){
    	Utils.log("drawCircles()");
    	
    	m_WebView.loadUrl("javascript:removeAllCircles();");
    	
    	for (FeatureCircle circle : circles) {
    		m_WebView.loadUrl("javascript:addCircle(" + circle.Longitude + ", " + circle.Latitude + ", "+ circle.Radius +",'"+ circle.FillColor +"'," +  circle.FillOpacity + ", '" + circle.StrokeColor + "' ," + circle.StrokeWidth +");");	
		}
    }
    
    public void setMapClickTolerance(float value){
    	m_WebView.loadUrl("javascript:setClickTolerance(" + value+ ");");
    }
    
    public void removeAllPoints(){
    	m_WebView.loadUrl("javascript:removeAllPoints();");
    }
    
    public void removeAllCircles(){
    	m_WebView.loadUrl("javascript:removeAllCircles();");
    }
    
    public void removeAllPolygons(){
    	m_WebView.loadUrl("javascript:removeAllPolygons();");
    }
    
    public void removeAllLines(){
    	m_WebView.loadUrl("javascript:removeAllLines();");
    }
    
    /**
     * Each polygon becomes a JSON array of {x, y} objects, with x taken from Longitude and y from
     * Latitude, followed by the quoted colour and the upload flag. Example: two points give
     * [{"x":10.1,"y":56.2},{"x":10.3,"y":56.4}]. A polygon with no points sends [].
     */
    public void drawPolygons(ArrayList<FeaturePolygon> polys){
    	Utils.log("drawPolygons()");
    	
    	m_WebView.loadUrl("javascript:removeAllPolygons();");
    	
    	for (FeaturePolygon poly : polys) {
    		
    		StringBuilder pointCollectionBuilder = new StringBuilder();
			pointCollectionBuilder.append("[");
			for (FeaturePoint point : poly.Points) {
				// The builder holds only the opening bracket until the first point is written, so
				// a length above 1 means a comma is needed.
				if(pointCollectionBuilder.length() > 1)
					pointCollectionBuilder.append(",");
				
				pointCollectionBuilder.append("{\"x\":" + point.Longitude + ",\"y\":" + point.Latitude + "}");
			}
			
			pointCollectionBuilder.append("]");
    		
			String functionToExecute = "javascript:addPolygon(" + pointCollectionBuilder.toString() + ", '" + poly.Color + "', " + poly.Upload  + ");";
    		
    		m_WebView.loadUrl(functionToExecute);
		}
    }
    
    /**
     * Uses the same point encoding as drawPolygons, one addLine call per line after removing all
     * lines.
     */
    public void drawLines(ArrayList<FeatureLine> lines){
    	Utils.log("drawLines()");
    	
    	m_WebView.loadUrl("javascript:removeAllLines();");
    	
    	for (FeatureLine line : lines) {
    		
    		StringBuilder pointCollectionBuilder = new StringBuilder();
			pointCollectionBuilder.append("[");
			for (FeaturePoint point : line.Points) {
				if(pointCollectionBuilder.length() > 1)
					pointCollectionBuilder.append(",");
				
				pointCollectionBuilder.append("{\"x\":" + point.Longitude + ",\"y\":" + point.Latitude + "}");
			}
			
			pointCollectionBuilder.append("]");
    		
			    		
    		String functionToExecute;
    		
    		// TextUtils.isEmpty is true for both null and "", so a line without a colour is drawn
    		// with #000000.
    		if(TextUtils.isEmpty(line.Color)){
    			functionToExecute = "javascript:addLine(" + pointCollectionBuilder.toString() + ", '#000000', " + line.Upload  + ");";
    		}else{
    			functionToExecute = "javascript:addLine(" + pointCollectionBuilder.toString() + ", '" + line.Color + "', " + line.Upload  + ");";
    		}
    		
    		m_WebView.loadUrl(functionToExecute);
		}
    }
    
    /**
     * Reads a raw resource in 16384-byte chunks and decodes it with the platform default charset.
     * Any failure is logged and yields an empty string, so a missing script becomes an empty
     * substitution in the page.
     */
    private String readRawFile(int id){
    	String res = "";
    	try{
    	   Resources resources = getResources();
		   InputStream inputStream = resources.openRawResource(id);
		
		   ByteArrayOutputStream b = new ByteArrayOutputStream();
		   byte[] buffer = new byte[16384];
		   int n;
		   // read returns -1 at the end of the stream, which ends the loop along with any other
		   // value of 0 or less.
		   while((n = inputStream.read(buffer)) > 0)
			   b.write(buffer, 0, n);
		   inputStream.close();
		   res = new String( b.toByteArray() );
    	}catch(Exception ex){
    		Utils.log(ex.toString());
    	}
    	
    	return res;
    }
    
    /**
     * Replaces each placeholder comment in the index template with the full text of the matching
     * script, so the libraries are inlined rather than loaded from separate files. full selects
     * the full OpenLayers build over the mobile one. The layer lists are cleared here because
     * every page builder calls this first.
     */
    private String loadHtml(boolean full){
    	// A new page: the layers of the page before go
    	BaseLayers.clear();
    	OverLayers.clear();
    	// A new page starts toggleBaseLayer over from the first base layer.
    	m_CurrentLayerIndex = 0;
    	String res = readRawFile(R.raw.index);
    	res = res.replace("<!-- EPSG25832.js -->", readRawFile(R.raw.epsg25832));
    	res = res.replace("<!-- EPSG900913.js -->", readRawFile(R.raw.epsg900913));
    	
    	if(full)
    		res = res.replace("<!-- OpenLayers.all.js -->", readRawFile(R.raw.openlayers_2_13_1));
    	else
    		res = res.replace("<!-- OpenLayers.all.js -->", readRawFile(R.raw.openlayers_mobile));
    		
    	res = res.replace("<!-- OpenStreetMap.js -->", readRawFile(R.raw.open_street_map));
    	res = res.replace("<!-- proj4js-compressed.js -->", readRawFile(R.raw.proj4js_compressed));
    	res = res.replace("<!-- jquery-1.7.2.js -->", readRawFile(R.raw.jquery172));
    	
    	return res;
    }
    
    /**
     * Builds the built-in page with the full library. It is also the fallback when a map-info load
     * fails with a message that starts with 808.
     */
    public void loadMap(){
    	String content = loadHtml(true);
    	initMap(content);
    }
    
    /**
     * Defines an EPSG:25832 map in metres, limited to x from 100000 to 1000000 and y from 6000000
     * to 6500000, with kinetic touch panning and an attribution control. maxResolution 1638.40 is
     * minResolution 0.05 times 2^15.
     */
    private void initMap(String html){
    	
    	StringBuilder mapDefinition = new StringBuilder("var mapOptions = { ");
    	mapDefinition.append("        projection: 'EPSG:25832', ");
    	mapDefinition.append("        units: 'm', ");
    	mapDefinition.append("          maxExtent: new OpenLayers.Bounds(100000,6000000,1000000,6500000), ");
    	mapDefinition.append("\t    minResolution: 0.05, ");
    	mapDefinition.append("\t    maxResolution: 1638.40, ");
    	mapDefinition.append("\t    restrictedExtent: new OpenLayers.Bounds(100000,6000000,1000000,6500000), ");
    	mapDefinition.append("        controls: [new OpenLayers.Control.Attribution(), ");
    	mapDefinition.append("            new OpenLayers.Control.TouchNavigation({ ");
    	mapDefinition.append("\tdragPanOptions: { ");
    	mapDefinition.append("\t\t                     enableKinetic: true ");
    	mapDefinition.append("                } ");
    	mapDefinition.append("            }) ");
    	mapDefinition.append("        ] }; ");
    	mapDefinition.append("  map = new OpenLayers.Map('map', mapOptions); ");
    	
    	// If the template lacks a placeholder, replace changes nothing and the inserted text is
    	// silently dropped.
    	html = html.replace("/* INSERT MAP HERE */", mapDefinition.toString());
    	
    	StringBuilder orto = new StringBuilder();
    	orto.append("  var Layer_1892 = new OpenLayers.Layer.WMS( ");
    	orto.append("\t\t        'Ortofoto (KMS)', ");
    	orto.append("        ['http://a.kortforsyningen.kms.dk/service','http://b.kortforsyningen.kms.dk/service','http://c.kortforsyningen.kms.dk/service','http://d.kortforsyningen.kms.dk/service','http://e.kortforsyningen.kms.dk/service','http://f.kortforsyningen.kms.dk/service','http://g.kortforsyningen.kms.dk/service','http://h.kortforsyningen.kms.dk/service','http://i.kortforsyningen.kms.dk/service','http://j.kortforsyningen.kms.dk/service','http://k.kortforsyningen.kms.dk/service','http://l.kortforsyningen.kms.dk/service','http://m.kortforsyningen.kms.dk/service'] ");
    	orto.append("        , { ");
    	orto.append("            version: '1.1.1', ");
    	orto.append("\t\t            password: 'YOUR_KMS_PASSWORD', ");
    	orto.append("\t\t\t\t\tlogin: 'YOUR_KMS_LOGIN', ");
    	orto.append("            srs: 'EPSG:25832', ");
    	orto.append("            servicename: 'orto_foraar', ");
    	orto.append("            service: 'WMS', ");
    	orto.append("            request: 'GetMap', ");
    	orto.append("            format: 'image/jpeg', ");
    	orto.append("            bgcolor: '0xFFFFFF', ");
    	orto.append("            layers: 'orto_foraar' ");
    	orto.append("        } ");
    	orto.append("        , { ");
    	orto.append("            isBaseLayer: true, ");
    	orto.append("            displayInLayerSwitcher: true, ");
    	orto.append("            buffer: 1, ");
    	orto.append("            displayOutsideMaxExtent: true, ");
    	orto.append("            visibility: true ");
    	orto.append("        } ");
    	orto.append("    ); ");
    	
    	// Added first, so Layer_1892 is BaseLayers index 0, where toggleBaseLayer starts. Its
    	// second boolean argument is true, while Layer_1894 gets false.
    	BaseLayers.add(new LayerInfo("Layer_1892", "Ortofoto (KMS)", -1, orto.toString() , true,true,"'http://a.kortforsyningen.kms.dk/service','http://b.kortforsyningen.kms.dk/service','http://c.kortforsyningen.kms.dk/service','http://d.kortforsyningen.kms.dk/service','http://e.kortforsyningen.kms.dk/service','http://f.kortforsyningen.kms.dk/service','http://g.kortforsyningen.kms.dk/service','http://h.kortforsyningen.kms.dk/service','http://i.kortforsyningen.kms.dk/service','http://j.kortforsyningen.kms.dk/service','http://k.kortforsyningen.kms.dk/service','http://l.kortforsyningen.kms.dk/service','http://m.kortforsyningen.kms.dk/service'"));
    	
    	StringBuilder skaemmkort = new StringBuilder();
    	skaemmkort.append("var Layer_1894 = new OpenLayers.Layer.WMS( ");
    	skaemmkort.append("        'Sk\u00e6rmkort (KMS)', ");
    	skaemmkort.append("        ['http://a.kortforsyningen.kms.dk/service','http://b.kortforsyningen.kms.dk/service','http://c.kortforsyningen.kms.dk/service','http://d.kortforsyningen.kms.dk/service','http://e.kortforsyningen.kms.dk/service','http://f.kortforsyningen.kms.dk/service','http://g.kortforsyningen.kms.dk/service','http://h.kortforsyningen.kms.dk/service','http://i.kortforsyningen.kms.dk/service','http://j.kortforsyningen.kms.dk/service','http://k.kortforsyningen.kms.dk/service','http://l.kortforsyningen.kms.dk/service','http://m.kortforsyningen.kms.dk/service'] ");
    	skaemmkort.append("        , { ");
    	skaemmkort.append("            version: '1.1.1', ");
    	skaemmkort.append("\t\t            password: 'YOUR_KMS_PASSWORD', ");
    	skaemmkort.append("\t\t\t\t\tlogin: 'YOUR_KMS_LOGIN', ");
    	skaemmkort.append("            srs: 'EPSG:25832', ");
    	skaemmkort.append("\t\t            servicename: 'topo_skaermkort', ");
    	skaemmkort.append("            service: 'WMS', ");
    	skaemmkort.append("            request: 'GetMap', ");
    	skaemmkort.append("            format: 'image/jpeg', ");
    	skaemmkort.append("            layers: 'dtk_skaermkort', ");
    	skaemmkort.append("\t\t          tiled: true, ");
    	skaemmkort.append("\t\t            tilesOrigin: '100000,6000000' ");
    	skaemmkort.append("\t\t        } ");
    	skaemmkort.append("        , { ");
    	skaemmkort.append("\t\t            isBaseLayer: true, ");
    	skaemmkort.append("\t\t            displayInLayerSwitcher: true, ");
    	skaemmkort.append("\t\t           buffer: 1, ");
    	skaemmkort.append("            transitionEffect: 'resize', ");
    	skaemmkort.append("\t\t            displayOutsideMaxExtent: true, ");
    	skaemmkort.append("            visibility: true ");
    	skaemmkort.append("\t\t       } ");
    	skaemmkort.append("\t\t    ); ");
    	
    	BaseLayers.add(new LayerInfo("Layer_1894", "Sk\u00e6rmkort (KMS)", -1, skaemmkort.toString() , true,false,"'http://a.kortforsyningen.kms.dk/service','http://b.kortforsyningen.kms.dk/service','http://c.kortforsyningen.kms.dk/service','http://d.kortforsyningen.kms.dk/service','http://e.kortforsyningen.kms.dk/service','http://f.kortforsyningen.kms.dk/service','http://g.kortforsyningen.kms.dk/service','http://h.kortforsyningen.kms.dk/service','http://i.kortforsyningen.kms.dk/service','http://j.kortforsyningen.kms.dk/service','http://k.kortforsyningen.kms.dk/service','http://l.kortforsyningen.kms.dk/service','http://m.kortforsyningen.kms.dk/service'"));
    	
    	//ADD all the layers here
    	html = html.replace("/* INSERT LAYER HERE */", orto.toString() + skaemmkort.toString());
    	
    	//ADD layers to the map 
    	StringBuilder addLayers = new StringBuilder();
    	// Both base layers come before the drawing and tracking layers. Each name here must be a
    	// defined variable when the page runs, or the addLayers statement fails.
    	addLayers.append("map.addLayers([Layer_1892,Layer_1894, lineLayer, pointsLayer, pointsUploadedLayer, polygonLayer, polygonUploadedLayer, circleLayer, drawingPolygonLayer, drawingLineLayer, followMelineLayer, vector]);");
    	
    	html = html.replace("/* INSERT ADD LAYER HERE */", addLayers.toString());
    	
    	// The base URL makes relative references in the page resolve against the app's assets/www
    	// folder.
    	m_WebView.loadDataWithBaseURL("file:///android_asset/www/", html, "text/html", "UTF-8", "");
    }
    
    /**
     * Builds a fixed page like initMap, but with three base layers and four transparent
     * single-tile overlays. Layers are recorded in the lists by display name only.
     */
    public void loadMapRamboll(){
    	
    	String content = loadHtml(true);
    	
    	StringBuilder mapDefinition = new StringBuilder("var mapOptions = { ");
    	mapDefinition.append("        projection: 'EPSG:25832', ");
    	mapDefinition.append("        units: 'm', ");
    	mapDefinition.append("          maxExtent: new OpenLayers.Bounds(100000,6000000,1000000,6500000), ");
    	mapDefinition.append("\t    minResolution: 0.05, ");
    	mapDefinition.append("\t    maxResolution: 1638.40, ");
    	mapDefinition.append("\t    restrictedExtent: new OpenLayers.Bounds(100000,6000000,1000000,6500000), ");
    	mapDefinition.append("        controls: [new OpenLayers.Control.Attribution(), ");
    	mapDefinition.append("            new OpenLayers.Control.TouchNavigation({ ");
    	mapDefinition.append("\tdragPanOptions: { ");
    	mapDefinition.append("\t\t                     enableKinetic: true ");
    	mapDefinition.append("                } ");
    	mapDefinition.append("            }) ");
    	mapDefinition.append("        ] }; ");
    	mapDefinition.append("  map = new OpenLayers.Map('map', mapOptions); ");
    	
    	content = content.replace("/* INSERT MAP HERE */", mapDefinition.toString());
    	
    	StringBuilder skaemmkort = new StringBuilder();
    	skaemmkort.append("var Layer_1894 = new OpenLayers.Layer.WMS( ");
    	skaemmkort.append("        'Sk\u00e6rmkort (KMS)', ");
    	skaemmkort.append("        ['http://a.kortforsyningen.kms.dk/service','http://b.kortforsyningen.kms.dk/service','http://c.kortforsyningen.kms.dk/service','http://d.kortforsyningen.kms.dk/service','http://e.kortforsyningen.kms.dk/service','http://f.kortforsyningen.kms.dk/service','http://g.kortforsyningen.kms.dk/service','http://h.kortforsyningen.kms.dk/service','http://i.kortforsyningen.kms.dk/service','http://j.kortforsyningen.kms.dk/service','http://k.kortforsyningen.kms.dk/service','http://l.kortforsyningen.kms.dk/service','http://m.kortforsyningen.kms.dk/service'] ");
    	skaemmkort.append("        , { ");
    	skaemmkort.append("            version: '1.1.1', ");
    	skaemmkort.append("\t\t            password: 'YOUR_KMS_PASSWORD', ");
    	skaemmkort.append("\t\t\t\t\tlogin: 'YOUR_KMS_LOGIN', ");
    	skaemmkort.append("            srs: 'EPSG:25832', ");
    	skaemmkort.append("\t\t            servicename: 'topo_skaermkort', ");
    	skaemmkort.append("            service: 'WMS', ");
    	skaemmkort.append("            request: 'GetMap', ");
    	skaemmkort.append("            format: 'image/jpeg', ");
    	skaemmkort.append("            layers: 'dtk_skaermkort', ");
    	skaemmkort.append("\t\t          tiled: true, ");
    	skaemmkort.append("\t\t            tilesOrigin: '100000,6000000' ");
    	skaemmkort.append("\t\t        } ");
    	skaemmkort.append("        , { ");
    	skaemmkort.append("\t\t            isBaseLayer: true, ");
    	skaemmkort.append("\t\t            displayInLayerSwitcher: true, ");
    	skaemmkort.append("\t\t           buffer: 1, ");
    	skaemmkort.append("            transitionEffect: 'resize', ");
    	skaemmkort.append("\t\t            displayOutsideMaxExtent: true, ");
    	skaemmkort.append("            visibility: true ");
    	skaemmkort.append("\t\t       } ");
    	skaemmkort.append("\t\t    ); ");
    	
    	// BaseLayers order here sets the toggle order: Layer_1894, then Layer_1892, then Layer_41.
    	BaseLayers.add(new LayerInfo("Sk\u00e6rmkort (KMS)")); 
    	
    	StringBuilder orto = new StringBuilder();
    	orto.append("  var Layer_1892 = new OpenLayers.Layer.WMS( ");
    	orto.append("\t\t        'Ortofoto (KMS)', ");
    	orto.append("        ['http://a.kortforsyningen.kms.dk/service','http://b.kortforsyningen.kms.dk/service','http://c.kortforsyningen.kms.dk/service','http://d.kortforsyningen.kms.dk/service','http://e.kortforsyningen.kms.dk/service','http://f.kortforsyningen.kms.dk/service','http://g.kortforsyningen.kms.dk/service','http://h.kortforsyningen.kms.dk/service','http://i.kortforsyningen.kms.dk/service','http://j.kortforsyningen.kms.dk/service','http://k.kortforsyningen.kms.dk/service','http://l.kortforsyningen.kms.dk/service','http://m.kortforsyningen.kms.dk/service'] ");
    	orto.append("        , { ");
    	orto.append("            version: '1.1.1', ");
    	orto.append("\t\t            password: 'YOUR_KMS_PASSWORD', ");
    	orto.append("\t\t\t\t\tlogin: 'YOUR_KMS_LOGIN', ");
    	orto.append("            srs: 'EPSG:25832', ");
    	orto.append("            servicename: 'orto_foraar', ");
    	orto.append("            service: 'WMS', ");
    	orto.append("            request: 'GetMap', ");
    	orto.append("            format: 'image/jpeg', ");
    	orto.append("            bgcolor: '0xFFFFFF', ");
    	orto.append("            layers: 'orto_foraar' ");
    	orto.append("        } ");
    	orto.append("        , { ");
    	orto.append("            isBaseLayer: true, ");
    	orto.append("            displayInLayerSwitcher: true, ");
    	orto.append("            buffer: 1, ");
    	orto.append("            displayOutsideMaxExtent: true, ");
    	orto.append("            visibility: true ");
    	orto.append("        } ");
    	orto.append("    ); ");
    	
    	BaseLayers.add(new LayerInfo("Ortofoto (KMS)")); 
    	
    	StringBuilder ddoLand = new StringBuilder();
    	ddoLand.append(" var Layer_41 = new OpenLayers.Layer.WMS( ");
    	ddoLand.append("\t\t'DDOland 2010', ");
    	ddoLand.append("        'http://wms.gis-hotel.dk/proxy/wms/WmsProxyHandler.ashx' ");
    	ddoLand.append("        , { ");
    	ddoLand.append("            layers: 'DK-DDOland2010_125mm_UTM32ETRS89', ");
    	ddoLand.append("            format: 'image/jpeg', ");
    	ddoLand.append("            password: 'YOUR_WMS_PROXY_PASSWORD', ");
    	ddoLand.append("            request: 'GetMap', ");
    	ddoLand.append("            service: 'wms', ");
    	ddoLand.append("            srs: 'EPSG:25832', ");
    	ddoLand.append("            username: 'YOUR_WMS_PROXY_USERNAME', ");
    	ddoLand.append("            version: '1.1.1' ");
    	ddoLand.append("        } ");
    	ddoLand.append("        , { ");
    	ddoLand.append("            buffer: 1, ");
    	ddoLand.append("            displayInLayerSwitcher: true, ");
    	ddoLand.append("            isBaseLayer: true, ");
    	ddoLand.append("            displayOutsideMaxExtent: true ");
    	ddoLand.append("        } ");
    	ddoLand.append("    ); ");
    	
    	BaseLayers.add(new LayerInfo("DDOland 2010")); 
    	
    	StringBuilder pumpeStationer = new StringBuilder();
    	pumpeStationer.append(" var Layer_2667 = new OpenLayers.Layer.WMS( ");
    	pumpeStationer.append("        'Pumpestationer og Bassiner', ");
    	pumpeStationer.append("        'http://www.wms-host.example/wms4.ashx' ");
    	pumpeStationer.append("        , { ");
    	pumpeStationer.append("            layers: 'ramboell:bassiner_pumpestationer', ");
    	pumpeStationer.append("            transparent: true, ");
    	pumpeStationer.append("            format: 'image/png', ");
    	pumpeStationer.append("            format_options: 'ANTIALIAS:NONE' ");
    	pumpeStationer.append("        } ");
    	pumpeStationer.append("        , { ");
    	pumpeStationer.append("            isBaseLayer: false, ");
    	pumpeStationer.append("            transitionEffect: 'resize', ");
    	pumpeStationer.append("            ratio: 1, ");
    	pumpeStationer.append("            singleTile: true, ");
    	pumpeStationer.append("            displayOutsideMaxExtent: false, ");
    	pumpeStationer.append("            displayInLayerSwitcher: true, ");
    	pumpeStationer.append("            visibility: true ");
    	pumpeStationer.append("        } ");
    	pumpeStationer.append("    ); ");
    	
    	// Overlays go into OverLayers in the order they are built.
    	OverLayers.add(new LayerInfo("Pumpestationer og Bassiner")); 
    	
    	StringBuilder område1 = new StringBuilder();
    	område1.append("  var Layer_4016 = new OpenLayers.Layer.WMS( ");
    	område1.append(" \t\t'Omr\u00e5deafgr\u00e6nsninger-Del1', ");
    	område1.append("         'http://www.wms-host.example/wms4.ashx' ");
    	område1.append("         , { ");
    	område1.append("             layers: 'ramboell:omraadeafgraensninger_del1', ");
    	område1.append("             format_options: 'ANTIALIAS:NONE', ");
    	område1.append("             format: 'image/png', ");
    	område1.append("             transparent: true ");
    	område1.append("         } ");
    	område1.append("         , { ");
    	område1.append("             visibility: true, ");
    	område1.append("             displayInLayerSwitcher: true, ");
    	område1.append("             displayOutsideMaxExtent: false, ");
    	område1.append("             singleTile: true, ");
    	område1.append("             ratio: 1, ");
    	område1.append("             transitionEffect: 'resize', ");
    	område1.append(" \t\t    legend: 'http://www.wms-host.example/wms4.ashx?REQUEST=GetLegendGraphic&VERSION=1.0.0&FORMAT=image/png&WIDTH=16&HEIGHT=16&LAYER=ramboell:omraadeafgraensninger_del1&TRANSPARENT=true&LEGEND_OPTIONS=forceLabels:off', ");
    	område1.append("             isBaseLayer: false ");
    	område1.append("         } ");
    	område1.append("     ); ");
    	
    	OverLayers.add(new LayerInfo("Omr\u00e5deafgr\u00e6nsninger-Del1")); 
    	
    	StringBuilder område2 = new StringBuilder();
    	område2.append(" var Layer_6457 = new OpenLayers.Layer.WMS( ");
    	område2.append("        'Omr\u00e5deafgr\u00e6nsninger del 2', ");
    	område2.append("        'http://www.wms-host.example/wms4.ashx' ");
    	område2.append("        , { ");
    	område2.append("            layers: 'ramboell:omraadeafgraensning', ");
    	område2.append("            format_options: 'ANTIALIAS:NONE', ");
    	område2.append("            format: 'image/png', ");
    	område2.append("            transparent: true ");
    	område2.append("        } ");
    	område2.append(" , { ");
    	område2.append("            isBaseLayer: false, ");
    	område2.append("            legend: 'http://www.wms-host.example/wms4.ashx?REQUEST=GetLegendGraphic&VERSION=1.0.0&FORMAT=image/png&WIDTH=16&HEIGHT=16&LAYER=ramboell:omraadeafgraensning&TRANSPARENT=true&LEGEND_OPTIONS=forceLabels:off', ");
    	område2.append("            transitionEffect: 'resize', ");
    	område2.append("            ratio: 1, ");
    	område2.append("            singleTile: true, ");
    	område2.append("            displayOutsideMaxExtent: false, ");
    	område2.append("            displayInLayerSwitcher: true, ");
    	område2.append("            visibility: true ");
    	område2.append("        } ");
    	område2.append("    ); ");
    	
    	OverLayers.add(new LayerInfo("Omr\u00e5deafgr\u00e6nsninger del 2")); 
    	
    	StringBuilder boringer = new StringBuilder();
    	boringer.append("     var Layer_4015 = new OpenLayers.Layer.WMS( ");
    	boringer.append("         'Boringer', ");
    	boringer.append("         'http://www.wms-host.example/wms4.ashx' ");
    	boringer.append("         , { ");
    	boringer.append("             layers: 'ramboell:boringer', ");
    	boringer.append("             format_options: 'ANTIALIAS:NONE', ");
    	boringer.append("             format: 'image/png', ");
    	boringer.append("             transparent: true ");
    	boringer.append("         } ");
    	boringer.append("         , { ");
    	boringer.append("             visibility: true, ");
    	boringer.append("             displayInLayerSwitcher: true, ");
    	boringer.append("             displayOutsideMaxExtent: false, ");
    	boringer.append("             singleTile: true, ");
    	boringer.append("             ratio: 1, ");
    	boringer.append("             transitionEffect: 'resize', ");
    	boringer.append("             legend: 'http://www.wms-host.example/wms4.ashx?REQUEST=GetLegendGraphic&VERSION=1.0.0&FORMAT=image/png&WIDTH=16&HEIGHT=16&LAYER=ramboell:boringer&TRANSPARENT=true&LEGEND_OPTIONS=forceLabels:off', ");
    	boringer.append("             isBaseLayer: false ");
    	boringer.append("         } ");
    	boringer.append("     ); ");
    	
    	OverLayers.add(new LayerInfo("Boringer")); 
    	
    	// The layer definitions are concatenated into one script block. Each one declares a var
    	// that the addLayers call below refers to by name.
    	content = content.replace("/* INSERT LAYER HERE */", skaemmkort.toString() + orto.toString() + ddoLand.toString() + pumpeStationer.toString() + område1.toString() + område2.toString() + boringer.toString());
    	
    	StringBuilder addLayers = new StringBuilder();
    	// Layers added later are drawn above earlier ones in OpenLayers, so the drawing and
    	// tracking layers at the end sit on top of the map layers.
    	addLayers.append("map.addLayers([Layer_41,Layer_1892,Layer_1894, Layer_2667, Layer_4016, Layer_6457, Layer_4015 , lineLayer, lineUploadedLayer, pointsLayer, pointsUploadedLayer, polygonLayer,polygonUploadedLayer, circleLayer, drawingPolygonLayer, drawingLineLayer, followMelineLayer, vector]);");
    	
    	content = content.replace("/* INSERT ADD LAYER HERE */", addLayers.toString());
    	
    	m_WebView.loadDataWithBaseURL("file:///android_asset/www/", content, "text/html", "UTF-8", "");
    }
    
    /**
     * Convenience overload with useCache true and all layers.
     */
    public void loadMap(String token, String mapPrefix, int mapId){
    	loadMap(token, mapPrefix, mapId,true);
    }
    
    /**
     * The cache key is featureId_uniqueId_dataDictionaryId. An entry younger than m_CacheTime is
     * used as is. Otherwise the JSON is fetched, the whole store is cleared and the new entry
     * saved. A fetch error falls back to the old entry if there is one, except messages starting
     * with 808, which propagate. Any error that reaches the outer catch loads the built-in page
     * with the mobile library.
     */
    public void loadMapBorgertip(int featureId, String uniqueId, int dataDictionaryId, String baseUrl){
    	try{
    		//First check cache and determine what to do
    		boolean doRenew = true;
    		WebAccess access = new WebAccess(this.m_Context);
    		GIS34DataAccess dataCache = new GIS34DataAccess(this.m_Context);
    		GIS34CacheItem cacheItem = dataCache.getData(featureId + "_" + uniqueId + "_" + dataDictionaryId);
    		if(cacheItem != null)
    		{
    			// Example: an entry stored at 10:00:00.000 with the default one hour expires at
    			// 11:00:00.000. At exactly that millisecond it is still used; one millisecond
    			// later it is renewed.
    			long expiryTime = cacheItem.Time.getTimeInMillis() + this.m_CacheTime;
	    		if(expiryTime >= Calendar.getInstance().getTimeInMillis())
	    		{
	    			doRenew = false;
	    		}
    		}
    		
    		String cacheContent = "";
    		if(doRenew)
    		{
    			Utils.log("Renew mapinfo");
    			try{
    				// The store is cleared only after the fetch succeeds, so a failed fetch keeps
    				// the old entry available for the fallback below.
    				cacheContent = access.getMapInfoBorgertip(featureId,uniqueId,dataDictionaryId, baseUrl);
    				//First remove all old stuff
    				dataCache.deleteAllData();
    				//Then add new stuff
    				dataCache.addOrUpdateData(featureId + "_" + uniqueId + "_" + dataDictionaryId, cacheContent);
    			}catch (Exception e) {
    				// String.valueOf turns a null message into the text null, so startsWith cannot
    				// throw here.
    				if(String.valueOf(e.getMessage()).startsWith("808"))
    				{
    					throw e;
    				}
    				
    				//Retrieve from cache instead
    				if(cacheItem == null)
    					throw e;
    				else{
    					Utils.log("Cache contains information");
    					cacheContent = cacheItem.Json;
    				}
				}
    		}
    		else
    		{
    			Utils.log("Dont renew mapinfo");
    			cacheContent = cacheItem.Json;
    		}
    		
    		// Renamed so that the shared loadMapToWebView path receives GetMapInfoResult.
    		cacheContent = cacheContent.replace("GetMapInfoBorgertipResult", "GetMapInfoResult");
    		
    		loadMapToWebView(cacheContent);
    		
    	}
    	catch (Exception e) {
    		Utils.log(e.toString());
    		String content = loadHtml(false);
        	initMap(content);
		}
    }
    
    /**
     * Uses the same cache logic as loadMapBorgertip, keyed mapPrefix_mapId and fetched with the
     * token. useCache is passed as loadMapToWebView's useGoogle flag, which selects the full
     * library and the Google Maps script. Errors are logged. Only messages starting with 808 lead
     * to the built-in page; other errors leave the WebView as it was.
     */
    public void loadMap(String token, String mapPrefix, int mapId,boolean useCache, boolean onlyBaseLayers){
    	try{
    		//First check cache and determine what to do
    		boolean doRenew = true;
    		WebAccess access = new WebAccess(this.m_Context);
    		GIS34DataAccess dataCache = new GIS34DataAccess(this.m_Context);
    		GIS34CacheItem cacheItem = dataCache.getData(mapPrefix + "_" + mapId);
    		if(cacheItem != null)
    		{
    			long expiryTime = cacheItem.Time.getTimeInMillis() + this.m_CacheTime;
	    		if(expiryTime >= Calendar.getInstance().getTimeInMillis())
	    		{
	    			doRenew = false;
	    		}
    		}
    		
    		String cacheContent = "";
    		if(doRenew)
    		{
    			Utils.log("Renew mapinfo");
    			try{
    				cacheContent = access.getMapInfo(token, mapId);
    				//First remove all old stuff
    				dataCache.deleteAllData();
    				//Then add new stuff
    				dataCache.addOrUpdateData(mapPrefix + "_" + mapId, cacheContent);
    			}catch (Exception e) {
    				if(String.valueOf(e.getMessage()).startsWith("808"))
    				{
    					throw e;
    				}
    				
    				//Retrieve from cache instead
    				if(cacheItem == null)
    					throw e;
    				else{
    					Utils.log("Cache contains information");
    					cacheContent = cacheItem.Json;
    				}
				}
    		}
    		else
    		{
    			Utils.log("Dont renew mapinfo");
    			cacheContent = cacheItem.Json;
    		}
    		
    		loadMapToWebView(cacheContent, useCache, onlyBaseLayers);
    		
    	}
    	catch (Exception e) {
    		Utils.log(e.toString());
    		if(String.valueOf(e.getMessage()).startsWith("808"))
    		{
    			loadMap();
    		}
		}
    }
    
    /**
     * Overload that loads all layers, not only base layers.
     */
    public void loadMap(String token, String mapPrefix, int mapId,boolean useCache){
    	loadMap(token, mapPrefix, mapId,useCache ,false);
    }
    
    /**
     * Keyed license_dataDictionaryId. Unlike the other loaders it saves the new entry without
     * clearing the store first, so entries for other keys stay. Otherwise error handling matches
     * the token variant.
     */
    public void loadMap(String license, int dataDictionaryId, String email){
    	try {
    		//First check cache and determine what to do
    		boolean doRenew = true;
    		WebAccess access = new WebAccess(this.m_Context);
    		GIS34DataAccess dataCache = new GIS34DataAccess(this.m_Context);
    		GIS34CacheItem cacheItem = dataCache.getData(license + "_" + dataDictionaryId);
    		if(cacheItem != null)
    		{
    			long expiryTime = cacheItem.Time.getTimeInMillis() + this.m_CacheTime;
	    		if(expiryTime >= Calendar.getInstance().getTimeInMillis())
	    		{
	    			doRenew = false;
	    		}
    		}
    		
    		String cacheContent = "";
    		if(doRenew)
    		{
    			Utils.log("Renew mapinfo");
    			try{
    				cacheContent = access.getMapInfo(license, dataDictionaryId, email);
    				//Then add new stuff
    				dataCache.addOrUpdateData(license + "_" + dataDictionaryId, cacheContent);
    			}catch (Exception e) {
    				if(String.valueOf(e.getMessage()).startsWith("808"))
    				{
    					throw e;
    				}
    				
    				//Retrieve from cache instead
    				if(cacheItem == null)
    					throw e;
    				else{
    					Utils.log("Cache contains information");
    					cacheContent = cacheItem.Json;
    				}
				}
    		}
    		else
    		{
    			Utils.log("Dont renew mapinfo");
    			cacheContent = cacheItem.Json;
    		}
    		
    		loadMapToWebView(cacheContent);
    		
		} catch (Exception e) {
			Utils.log(e.toString());
			if(String.valueOf(e.getMessage()).startsWith("808"))
    		{
    			loadMap();
    		}
		}

    }
    
    /**
     * Defaults to the full library with the Google script and all layers.
     */
    private void loadMapToWebView(String html) throws Exception{
    	loadMapToWebView(html, true,false);
    }
    
    /**
     * html first holds the JSON response and is then reused for the page text. The method throws
     * if parsing fails or a layer object lacks a key it reads; the page is then left unchanged and
     * the caller's catch decides what happens.
     */
    private void loadMapToWebView(String html, boolean useGoogle, boolean onlyBaseLayers) throws Exception{
    	MapInfo info = GIS34ObjectParser.parseMapInfo(html);

    	//Insert all layers in the /* INSERT LAYER HERE */
		StringBuilder layersBuilder = new StringBuilder();
		JSONArray layersArray = new JSONArray(info.Layers);
		for (int i = 0; i < layersArray.length(); i++) {
			JSONObject layerobj = layersArray.getJSONObject(i);
			
			// A layer whose display name contains google, in any letter case, forces the full
			// library and the Google Maps script tag.
			if(layerobj.getString("DisplayName").toLowerCase().contains("google"))
				useGoogle = true;
			
			// The layer scripts are joined in response order and separated by blank lines.
			layersBuilder.append(layerobj.getString("JavaScript")+"\n\n");
		}
		
		// Called only now, after the first loop, because it clears BaseLayers and OverLayers,
		// which the second loop refills from the same JSON.
		html = loadHtml(useGoogle);
		
		html = html.replace("/* INSERT LAYER HERE */", layersBuilder.toString());
		
		StringBuilder layerControlsBuilder = new StringBuilder();
		JSONArray layersControlsArray = new JSONArray(info.Controls);
		for (int i = 0; i < layersControlsArray.length(); i++) {
			JSONObject layerobj = layersControlsArray.getJSONObject(i);
			
			layerControlsBuilder.append(layerobj.getString("JavaScript")+"\n\n");
		}
		
		// The controls' script fills the map placeholder. The next replace points a map that was
		// created with an empty element id at the element id map.
		html = html.replace("/* INSERT MAP HERE */", layerControlsBuilder.toString());
		
		html = html.replace("OpenLayers.Map('', mapOptions)", "OpenLayers.Map('map', mapOptions)");
		
		//ADD layers to the map 
    	StringBuilder addLayers = new StringBuilder();
    	addLayers.append("map.addLayers([");
    	
    	for (int i = 0; i < layersArray.length(); i++) {
			JSONObject layerobj = layersArray.getJSONObject(i);
			boolean isBaseLayer = layerobj.getBoolean("IsBaseLayer");
			// With onlyBaseLayers true, overlays are neither added to the map nor recorded.
			// Example: base A, overlay B and base C with onlyBaseLayers true give
			// map.addLayers([A,C,editLayer, ...]).
			if(isBaseLayer || (!onlyBaseLayers))
			{
				// The builder ends with [ only before the first name is written, so no leading
				// comma is produced.
				if(!addLayers.toString().endsWith("["))
					addLayers.append(",");
				
	    		addLayers.append(layerobj.getString("Name"));
	    	
	    		if(isBaseLayer)
	    		{
	    			// Only the first base layer gets true as the second boolean argument. Overlays
	    			// take that argument from their Visible field.
	    			if(BaseLayers.size() == 0)
	    				BaseLayers.add(new LayerInfo(layerobj.getString("Name"), layerobj.getString("DisplayName"), layerobj.getInt("WFSServiceFeatureType"), layerobj.getString("JavaScript") , true,true,layerobj.getString("URL")));
	    			else
	    				BaseLayers.add(new LayerInfo(layerobj.getString("Name"), layerobj.getString("DisplayName"), layerobj.getInt("WFSServiceFeatureType"), layerobj.getString("JavaScript") , true,false,layerobj.getString("URL")));
	    		}
	    		else
	    			OverLayers.add(new LayerInfo(layerobj.getString("Name"), layerobj.getString("DisplayName"), layerobj.getInt("WFSServiceFeatureType"), layerobj.getString("JavaScript") , false,layerobj.getBoolean("Visible"),layerobj.getString("URL")));
			}
		}
    	
    	// Adds a separator unless no layer was listed, then closes the array with the fixed
    	// editing, drawing and tracking layers.
    	if(!addLayers.toString().endsWith("["))
			addLayers.append(",");
    	
    	addLayers.append("editLayer, removeLayer, lineLayer, pointsLayer, pointsUploadedLayer, polygonLayer,polygonUploadedLayer, circleLayer, drawingPolygonLayer, drawingLineLayer, followMelineLayer, vector]);\n\n");
    	html = html.replace("/* INSERT ADD LAYER HERE */", addLayers.toString());
    	
    	if(useGoogle){
    		// Replaces the placeholder comment with a script tag that loads version 3 of the
    		// Google Maps JavaScript API.
    		html = html.replace("<!-- USING GOOGLE -->", "<script type=\"text/javascript\" src=\"http://maps.google.com/maps/api/js?v=3&amp;sensor=false\"></script>");
    	}
    	
    	m_WebView.loadDataWithBaseURL("file:///android_asset/www/", html, "text/html", "UTF-8", "");
    }
    
    /**
     * Reads an asset as ISO-8859-1 text in 1024-char chunks. Any failure is logged and returns an
     * empty string, since response is assigned only after the whole file is read.
     */
    private String readFile(String filePath){
    	String response = "";
		try{
			InputStream stream = m_Context.getAssets().open(filePath);
			InputStreamReader reader = new InputStreamReader(stream, "iso-8859-1" );
			
			StringBuilder builder = new StringBuilder();
			char[] buffer = new char[1024];
			int n;
			while((n = reader.read(buffer, 0, buffer.length)) != -1){
				for(int i = 0; i < n; i++){
					builder.append(buffer[i]);
				}
			}
			
			response = builder.toString();
			
			reader.close();
		}catch(Exception ex){
			Utils.log(ex.toString());
		}
		
		return response;
    }
    
    /**
     * GONE removes the button from layout, so the neighbouring controls close the gap.
     */
    public void displayCenter(boolean show){
    	if(show)
    		m_ButtonCenter.setVisibility(View.VISIBLE);
    	else
    		m_ButtonCenter.setVisibility(View.GONE);
    }
    
    public void displayToggler(boolean show){
    	if(show)
    		m_ButtonToggle.setVisibility(View.VISIBLE);
    	else
    		m_ButtonToggle.setVisibility(View.GONE);
    }
    
    public void displayZoom(boolean show){
    	if(show)
    		m_LayoutZoom.setVisibility(View.VISIBLE);
    	else
    		m_LayoutZoom.setVisibility(View.GONE);
    }
    
    /**
     * Page scripts call this on a background thread, so it posts to m_Handler. arg2 keeps the 0
     * that Message.obtain gives it, which hides the bar.
     */
    @JavascriptInterface
    public void removeProgressBar(){
    	Message message = Message.obtain();
    	message.arg1 = 0;
		m_Handler.sendMessage(message);
    }
    
    /**
     * arg1 0 selects the progress bar and arg2 1 shows it. Posting through the handler lets this
     * be called from any thread.
     */
    public void showProgressBar(){
    	Message message = Message.obtain();
    	message.arg1 = 0;
    	message.arg2 = 1;
		m_Handler.sendMessage(message);
    }
    
    public void hideProgressBar(){
    	Message message = Message.obtain();
    	message.arg1 = 0;
    	message.arg2 = 0;
		m_Handler.sendMessage(message);
    }    
    
    public boolean isHideTracking(){
    	return m_IsHideTracking;
    }
    
    public boolean isTracking(){
    	return m_IsTracking;
    }
    
    /**
     * arg1 1 selects the crosshairs image. arg2 1 shows it and 0 hides it.
     */
    public void showCrosshairs(){
    	Message message = Message.obtain();
    	message.arg1 = 1;
    	message.arg2 = 1;
		m_Handler.sendMessage(message);
    }
    
    public void hideCrosshairs(){
    	Message message = Message.obtain();
    	message.arg1 = 1;
    	message.arg2 = 0;
		m_Handler.sendMessage(message);
    }
    
    /**
     * Only the flag and the page change; tracking itself stays on.
     */
    public void hideTracking(){
    	m_IsHideTracking = true;
    	m_WebView.loadUrl("javascript:hideTracking();");
    }
    
    /**
     * Shows the location without replaying m_LastLocation, unlike showTracking.
     */
    public void showTrackingNoGPSLoad(){
    	m_IsHideTracking = false;
    	m_WebView.loadUrl("javascript:showTracking();");
    }
    
    /**
     * Replays the last known location before showing it, so the page has a position at once.
     * Without one, only showTracking is sent.
     */
    public void showTracking(){
    	m_IsHideTracking = false;
    	
    	if(m_LastLocation != null)
    	{
    		setLocation(m_LastLocation.getLongitude(), m_LastLocation.getLatitude(), m_LastLocation.getAccuracy(), m_LastLocation.getSpeed(), m_LastLocation.getTime(), m_LastLocation.getAltitude(), m_SetAsCenter);
    	}
    	
    	m_WebView.loadUrl("javascript:showTracking();");
    }
    
    /**
     * Clearing the flag makes the next startTracking run its full setup again.
     */
    public void stopTracking(){
    	m_IsTracking = false;
    	m_WebView.loadUrl("javascript:stopTracking();");
    }
    
    /**
     * A partial wake lock keeps the CPU running while following. Each call creates and acquires a
     * new lock in m_WakeLock, and stopFollowMe releases whichever lock that field holds.
     */
    public void startFollowMe(){
    	m_WakeLock = m_PowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GISMap");
    	m_WakeLock.acquire();
    	m_IsFollowMe = true;
    	Utils.log("Wake lock aquired");
    	m_WebView.loadUrl("javascript:setFollowMe(true);");
    }
    
    public void stopFollowMe(){
    	m_IsFollowMe = false;
    	
    	// Both checks are needed: the lock is null before the first startFollowMe, and releasing a
    	// lock that is not held throws.
    	if(m_WakeLock != null)
    		if(m_WakeLock.isHeld())
    			m_WakeLock.release();

    	m_WebView.loadUrl("javascript:setFollowMe(false);");
    }
    
    public void clearFollowMeLine(){
    	Utils.log("clearFollowMeLine()");
    	m_WebView.loadUrl("javascript:clearFollowMeLine();");
    }
    
    /**
     * The first call shows the progress bar, hides the crosshairs, sets the flag and replays the
     * last location if there is one. Later calls only show the progress bar. The bar is hidden
     * again by the next broadcast location once the view is ready.
     */
    public void startTracking(){
    	
    	if(!m_IsTracking){
    		showProgressBar();
    		hideCrosshairs();
    		m_IsTracking = true;

    		if(m_LastLocation != null)
    		{
    			setLocation(m_LastLocation.getLongitude(), m_LastLocation.getLatitude(), m_LastLocation.getAccuracy(), m_LastLocation.getSpeed(), m_LastLocation.getTime(), m_LastLocation.getAltitude(), m_SetAsCenter);
    		}
    	}
    	else{
    		showProgressBar();
    	}
    }
    
    /**
     * Null until the first broadcast arrives. The location is stored whether or not the view is
     * ready.
     */
    public Location getLastLocation ()
    {
    	return m_LastLocation;
    }
    
    /**
     * This is the listener the receiver calls during follow-me. setLocationUpdateListener instead
     * registers a listener with the map callback.
     */
    public void setLocationToDbListener(GIS34LocationUpdateListener listener){
    	m_LocationUpdateListener = listener;
    }
    
    public void setCenterClickListener(GIS34CenterClickListener listener){
    	m_CenterClickListener = listener;
    }
    
    public void setTimeSwipe(int days){
    	// days is passed as a bare integer.
    	m_WebView.loadUrl("javascript:setTimeSwipe(" + days + ");");
    }
    
    // ----------------------------------------------------------------------------------
    // Zoom to
    // ----------------------------------------------------------------------------------
    public void zoomTo(int zoomlevel){
    	m_WebView.loadUrl("javascript:setZoomTo(" + zoomlevel + ");");
    }
    
    public void setCenter(double x, double y){
    	m_WebView.loadUrl("javascript:setCenter(" + x + "," + y + ");");
    }
    
    public void setCenter(double x, double y, int zoomlevel){
    	m_WebView.loadUrl("javascript:setCenter(" + x + "," + y + "," + zoomlevel + ");");
    }
    
    /**
     * All values are inserted as Java number text, with centerOnPoint as the final true or false
     * argument.
     */
    public void setLocation(double longitude, double latitude, double accuracy, double speed, long time, double altitude, boolean centerOnPoint)
    {
    	m_WebView.loadUrl("javascript:setLocation(" + longitude + "," + latitude + "," + accuracy + "," + speed + "," + time + "," + altitude + "," + centerOnPoint + ");");
    }
    
    // ----------------------------------------------------------------------------------
    // Gets
    // ----------------------------------------------------------------------------------
    public void getPoints(GeometryType type)
    {
    	// The enum's ordinal is sent, so the number depends on GeometryType's declaration order,
    	// and reordering the enum changes what the page receives.
    	m_WebView.loadUrl("javascript:getPointsBasingOnType(" + type.ordinal() + ");");
    }

    // ----------------------------------------------------------------------------------
    // Sets
    // ----------------------------------------------------------------------------------
    public void setBaseLayer(String structure)
    {
    	// With a wrapper, this sends the layer name. Otherwise it only looks up the WebView again,
    	// and no layer is set.
    	if(m_WebView != null )
    		m_WebView.loadUrl("javascript:setBaseLayer('" + structure + "');");
    	else if(m_Layout != null)
    		m_actualWebView = (WebView)m_Layout.findViewById(R.id.webView);
    }
    
    // ---------------------------------------------------------------------------------
    // Setters Event listeneners
    // ---------------------------------------------------------------------------------
    public void setOnClickListener(GIS34ClickListener listener)
    {
    	// These listeners are kept by the map callback, which page scripts reach as callback.
    	m_GIS34MapCallback.setClickListener(listener);
    }
    
    public void setOnReadyListener(GIS34ReadyListener listener)
    {
    	m_GIS34MapCallback.setReadyListener(listener);
    }
    
    public void setMoveListener(GIS34MoveListener listener)
    {
    	m_GIS34MapCallback.setMoveListener(listener);
    }
    
    public void setLocationUpdateListener(GIS34LocationUpdateListener listener)
    {
    	m_GIS34MapCallback.setLocationUpdateListener(listener);
    }
    
    public void setSeedingListener(GIS34SeedingListener listener)
    {
    	m_GIS34MapCallback.setSeedingListener(listener);
    }
    
    // -----------------------------------------------------------------------------------
    // Communication and interaction
    // -----------------------------------------------------------------------------------
    private Handler m_Handler = new Handler() {
	    // Dispatches on arg1: 0 is the progress bar, 1 the crosshairs, and 3 a Location carried in
	    // obj. For the first two, arg2 equal to 1 shows the view and any other value hides it.
	    // Other arg1 values are ignored. The handler is created with this view, so messages run on
	    // the thread that built it.
	    public void handleMessage(Message msg) {
	    	switch(msg.arg1)
	    	{
	    	case 0: // Progressbar
	    		if(msg.arg2 == 1)
	    			m_ProgressBar.setVisibility(View.VISIBLE);
	    		else
	    			m_ProgressBar.setVisibility(View.GONE);
	    		break;
	    	case 1: // Crosshairs
	    		if(msg.arg2 == 1)
	    			m_ImageCrosshairs.setVisibility(View.VISIBLE);
	    		else
	    			m_ImageCrosshairs.setVisibility(View.GONE);
	    		break;
	    	// A sender must put a Location in obj, or the cast or the getters fail.
	    	case 3: // Location
	    		Location loc = (Location)msg.obj;
	    		setLocation(loc.getLongitude(), loc.getLatitude(), loc.getAccuracy(), loc.getSpeed(), loc.getTime(), loc.getAltitude(), m_SetAsCenter);
	    		break;
	    	}
	    }
	};
	
	private Location m_LastLocation = null;
	/**
	 * Missing extras read as 0, so an intent without coordinates becomes a location at 0,0. The
	 * location is stored first, then handed to the follow-me listener, then sent to the page if
	 * the view is ready.
	 */
	private BroadcastReceiver m_Receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			double longitude = intent.getDoubleExtra("LONGITUDE",0);
			double latitude = intent.getDoubleExtra("LATITUDE",0);
			float accuracy = intent.getFloatExtra("ACCURACY",0);
			float speed = intent.getFloatExtra("SPEED",0);
			long time = intent.getLongExtra("TIME",0);
			double altitude = intent.getDoubleExtra("ALTITUDE",0);
			
			// Rebuilt as a Location so that showTracking and startTracking can replay it later
			// with the same getters.
			Location lastLocation = new Location("gps");
			lastLocation.setAccuracy(accuracy);
			lastLocation.setAltitude(altitude);
			lastLocation.setLatitude(latitude);
			lastLocation.setLongitude(longitude);
			lastLocation.setSpeed(speed);
			lastLocation.setTime(time);
			m_LastLocation = lastLocation;
			
			if(m_IsFollowMe)
			{
				Utils.log("UPDATE");
				if(m_LocationUpdateListener != null)
					m_LocationUpdateListener.locationUpdate(lastLocation);
			}
			
			if(m_IsReady)
			{
				// Hides the bar that startTracking or the center button showed, once a fix
				// arrives.
				if(m_ProgressBar != null && m_ProgressBar.isShown())
					hideProgressBar();
				
				setLocation(longitude, latitude, accuracy, speed, time, altitude, m_SetAsCenter);
			}
		}
		
	};
	
	/**
	 * Registered without a handler, so onReceive runs on the main thread and may touch the views
	 * directly. Pair every call with unRegisterLocationReceiver.
	 */
	public void registerLocationReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("dk.evbefen.openlayers.LOCATION_UPDATE");
		m_Context.registerReceiver(m_Receiver,filter);
	}
	
	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException. It is
	 * caught and logged, so this call can safely be repeated.
	 */
	public void unRegisterLocationReceiver()
	{
		try{
			m_Context.unregisterReceiver(m_Receiver);
		}catch(Exception e)
		{
			Utils.log("Failed unregister receiver");
		}
	}
	
	public void setCallbacks(GIS34MapViewCallbackWrapper callbackWrapper){
		m_GIS34MapCallback.setCallbackWrapper(callbackWrapper);
	}
	
	/**
	 * Each method posts its WebView call with runOnUiThread. The call runs immediately when
	 * already on the UI thread, and otherwise later, in posting order. getContext() must be an
	 * Activity, or the cast throws ClassCastException.
	 */
	class WebViewWrapper{
		
		 WebView webView;
       	 
           public WebViewWrapper(WebView webView) {
               this.webView = webView;
               // Software rendering is set for the whole WebView when the wrapper is created.
               webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
           }
           
           /**
            * url is captured as final so the posted Runnable can use it after this method returns.
            */
           public void loadUrl(final String url)
           {
        	   ((Activity)(getContext())).runOnUiThread(new Runnable(){
                   public void run(){
               	    webView.loadUrl(url);
                   }
               });
           }
           
           public void clearCache(final boolean includeDiskFiles)
           {
        	   ((Activity)(getContext())).runOnUiThread(new Runnable(){
                   public void run(){
               	    webView.clearCache(includeDiskFiles);
                   }
               });
           }
           
           public void loadDataWithBaseURL(final String baseUrl,final String data,final String mimeType,final String encoding,final String historyUrl)
           {
        	   ((Activity)(getContext())).runOnUiThread(new Runnable(){
                   public void run(){
               	    webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
                   }
               });
           }
           
	}
}
