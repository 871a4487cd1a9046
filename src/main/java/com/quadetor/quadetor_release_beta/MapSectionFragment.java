/*
 * Shows one recorded trip's route on a map, with start and end markers and a two-column info panel
 * of time, cost or efficiency figures, and lets the user step between trips. onViewCreated binds
 * the views, picks a tile source from the device country, draws the current trip with mRouteTrace
 * and fills the time pane. onResume wires the buttons and starts a Timer whose task runs every 4.5
 * s: when updateLocation_flag is set, it hands off to mMessageMAP, which redraws through a
 * Handler. The map, controller, timer, selected_trip and selectionFlag are static, so all
 * instances share them. Every pane reads mTrip, so mTrip is rebuilt each time selected_trip
 * changes.
 */
package com.quadetor.quadetor_release_beta;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;


public class MapSectionFragment extends Fragment {
	
	private static final String TAG = "MAP_FRAGMENT";
	private static final Boolean debug = true;
	
	/**
	 * Chooses the pane that setPane shows: 0 time, 1 cost, 2 efficiency. Being static, the choice
	 * outlives a recreated fragment.
	 */
	private static int selectionFlag = 0;
	/**
	 * Trip number on screen. onCreateView resets it to the current trip, and the navigation
	 * buttons keep it at or below max_trip_count, with the back buttons stopping at 0.
	 */
	public static int selected_trip = MainActivity.mainActivityTripCount;
	public static Handler MAPtxtHandler = new Handler();
	/**
	 * Replaced with the query result on every mRouteTrace call.
	 */
	static ArrayList <GeoPoint> waypoints = new ArrayList<GeoPoint>();
	
	//timers and handlers
    public static Handler MapRouteHandler = new Handler();

	AppConfig mAppConfig;
	static MapView map;
	static IMapController mapController;
	GeoPoint startPoint = new GeoPoint(0, 0);
	View backnav, morenav, forwardnav;
	/**
	 * Created in getLocationTimer from onResume and cancelled in onPause, which dereferences both,
	 * so onResume must have run first.
	 */
	static Timer map_timer;
	static TimerTask map_task;
	
	LinearLayout info_col_left, info_col_right;

	ImageView info_ic_left, info_ic_center, info_ic_right;
	TextView block1_col_left, block2_col_left, block3_col_left, block4_col_left,block5_col_left;
	TextView block1_col_right, block2_col_right, block3_col_right, block4_col_right,block5_col_right, block6_col_right;
	/**
	 * Guards getLocationTimer against scheduling a second timer; onPause clears it so the next
	 * onResume builds a new one.
	 */
	private static boolean updateLocTimerOn = false;
	/**
	 * Set to true elsewhere to ask for a redraw; the timer task sets it back to false, so each
	 * request causes at most one redraw.
	 */
	public static boolean updateLocation_flag = false;
	
	static TextView block6_col_left;

	/**
	 * Upper bound for the forward buttons, recomputed on each press.
	 */
	static int max_trip_count = 0;
	
	String[] tileURL_us = new String[] {"http://otile1.mqcdn.com/tiles/1.0.0/map/", null};
	String[] tileURL_world = new String[] {"http://otile1.mqcdn.com/tiles/1.0.0/map/", null};
	/**
	 * Given a translucent blue 15 px stroke in onViewCreated and applied to every route path drawn
	 * by mRouteTrace.
	 */
	static Paint basePathPaint = new Paint();
	static Paint idlePathPaint = new Paint();
	DatabaseHelper dbHelper;
	Trip mTrip;
	
	ArrayList<OverlayItem> overlayItemArray;
	
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
    	
    	if(debug) Log.e(TAG, "MAP ------ onCreateView()");
        
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	View rootView = inflater.inflate(R.layout.fragment_map_v2, container, false);
    	
    	// Each time the view is recreated, the map returns to the trip MainActivity is currently
    	// on.
    	selected_trip = MainActivity.mainActivityTripCount;
    	
        return rootView;
    }
    
    public void onViewCreated(View view, Bundle savedInstanceState) { 
    	super.onViewCreated(view, savedInstanceState);
    	if(debug) Log.e(TAG, "MAP ------ onViewCreated()");
    	
    	// Must run first: it assigns map, which every step below uses.
    	setupViews();
    	dbHelper = DatabaseHelper.getInstance(getActivity().getBaseContext());
    	mAppConfig = AppConfig.getInstance(getActivity().getBaseContext());
    	max_trip_count = mAppConfig.getTripCount();
		max_trip_count = dbHelper.dbTripCount(ApplicationMethods.iMonth());
		// Only this last value remains; the two calls above still run, but their results are
		// overwritten.
		max_trip_count = MainActivity.mainActivityTripCount;
		
		// Two-letter country of the current configuration; "US" selects tileURL_us, anything else
		// tileURL_world.
		String locale = getActivity().getApplicationContext().getResources().getConfiguration().locale.getCountry();
		
		if(debug) Log.e("MAP", "+++++++++++++++++++++++++++++++++++++++++++TESTING LOCALE STRING. THIS IS A LOCALE STRING: " + locale );
		
		if(locale.equalsIgnoreCase("US")) {
			// Tiles for zoom levels 3 to 18, 256 px square, fetched as .png from the base URL in
			// the array.
			ITileSource tileSource_us_osm_or_mq = new XYTileSource("QuadetorColorado", null, 3, 18, 256, ".png", tileURL_us);
			map.setTileSource(tileSource_us_osm_or_mq);
		} else {
			ITileSource tileSource_world_osm_or_mq = new XYTileSource("QuadetorColorado", null, 3, 18, 256, ".png", tileURL_world);
			map.setTileSource(tileSource_world_osm_or_mq);
		}
		// Zoom buttons are hidden; zooming is done by pinch gestures instead.
		map.setBuiltInZoomControls(false);
		map.setMultiTouchControls(true);		

	    mapController = map.getController();
	    mapController.setZoom(16);
	    
	    // An alpha of 120 out of 255 makes the path about 47% opaque, so streets stay visible
	    // under it.
	    basePathPaint.setColor(Color.argb(120, 50, 50, 200));;
	    basePathPaint.setStyle(Paint.Style.STROKE);
	    basePathPaint.setStrokeWidth(15);
		
	    startPoint = dbHelper.mLastPosition(selected_trip);
		mRouteTrace(selected_trip);
		
		// mTrip must exist before any pane is filled. The time pane is always shown first,
		// whatever selectionFlag holds, until setPane next runs.
		mTrip = new Trip(selected_trip, getActivity().getBaseContext());
		setTimePane();
    }
    
    /**
     * Uses getView(), which is only set after onCreateView returns, so this runs from
     * onViewCreated.
     */
    private void setupViews(){
  
    	info_col_left = (LinearLayout) getView().findViewById(R.id.info_col_left);
    	info_col_right = (LinearLayout) getView().findViewById(R.id.info_col_right);
		backnav = getView().findViewById(R.id.backnav);
		morenav = getView().findViewById(R.id.morenav);
		forwardnav = getView().findViewById(R.id.forwardnav);
		
		info_ic_left = (ImageView) getView().findViewById(R.id.info_ic_left);
		info_ic_center = (ImageView) getView().findViewById(R.id.info_ic_center);
		info_ic_right = (ImageView) getView().findViewById(R.id.info_ic_right);
		
		block1_col_left = (TextView) getView().findViewById(R.id.block1_col_left);
		block2_col_left = (TextView) getView().findViewById(R.id.block2_col_left);
		block3_col_left = (TextView) getView().findViewById(R.id.block3_col_left);
		block4_col_left = (TextView) getView().findViewById(R.id.block4_col_left);
		block5_col_left = (TextView) getView().findViewById(R.id.block5_col_left);
		block6_col_left = (TextView) getView().findViewById(R.id.block6_col_left);

		block1_col_right = (TextView) getView().findViewById(R.id.block1_col_right);
		block2_col_right = (TextView) getView().findViewById(R.id.block2_col_right);
		block3_col_right = (TextView) getView().findViewById(R.id.block3_col_right);
		block4_col_right = (TextView) getView().findViewById(R.id.block4_col_right);
		block5_col_right = (TextView) getView().findViewById(R.id.block5_col_right);
		block6_col_right = (TextView) getView().findViewById(R.id.block6_col_right);
			
		map = (MapView) getView().findViewById(R.id.mapview);

		
		// adjust display dimensions for the screen size
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Splits the screen width into 24 units, so each icon gets 8 units, a third of the width.
		// For example, 1080 px gives wratio 45, icons 360 px wide and columns 540 px wide. Because
		// of integer division, a 1082 px screen also gives 45 and leaves 2 px spare.
		int wratio = (size.x / 24);
		
		info_ic_left.getLayoutParams().width = 8 * wratio;
		info_ic_center.getLayoutParams().width = 8 * wratio;
		info_ic_right.getLayoutParams().width = 8 * wratio;
		
		info_col_left.getLayoutParams().width = size.x / 2;
		info_col_right.getLayoutParams().width = size.x / 2;

		setIcons();
		// Only the center and right icons get a background here; setPane sets all three once the
		// user navigates or taps an icon.
		info_ic_center.setBackgroundColor(Color.WHITE);
		info_ic_right.setBackgroundColor(Color.WHITE);
    }
    
    /**
     * The order left, center, right (time, cost, efficiency) matches selectionFlag values 0, 1 and
     * 2 in setPane.
     */
    private void setIcons(){
    	
    	Context context = getActivity().getBaseContext();
    	
    	Drawable drawableL = context.getResources().getDrawable(R.drawable.ic_time_75px);
    	Drawable drawableC = context.getResources().getDrawable(R.drawable.ic_cost_75px);
    	Drawable drawableR = context.getResources().getDrawable(R.drawable.ic_efficiency_75px);
    	
    	info_ic_right.setImageDrawable(drawableR);
    	info_ic_center.setImageDrawable(drawableC);
    	info_ic_left.setImageDrawable(drawableL);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // A cancelled Timer cannot schedule again, so onPause clears updateLocTimerOn to make
        // onResume create a fresh Timer. purge drops the cancelled task from its queue.
        map_task.cancel();
        map_timer.cancel();
        map_timer.purge();
    	updateLocTimerOn = false;
        
        if (debug) Log.e(TAG, "MAP ------ onPause()");
    }
    
	/**
	 * Adds the markers on top of the overlays already on the map, so callers clear first;
	 * mRouteTrace clears, adds the path, then calls this. Each marker gets its own
	 * ItemizedIconOverlay because the overlay's drawable is the one its items are drawn with.
	 */
	protected void setEndMarkers(GeoPoint start, GeoPoint end)
	{
		Context context = getActivity().getBaseContext();
		ArrayList<OverlayItem> start_token = new ArrayList<OverlayItem>();
		ArrayList<OverlayItem> end_token = new ArrayList<OverlayItem>();
			
		OverlayItem start_marker = new OverlayItem("markerTitle", "markerDescription", start);
		OverlayItem end_marker = new OverlayItem("markerTitle", "markerDescription", end);	
				
		start_marker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		end_marker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
				
		start_token.add(start_marker);
		end_token.add(end_marker);
		
		Drawable drawableEndMarker = context.getResources().getDrawable(R.drawable.token_blue_b);
		Drawable drawableStartMarker = context.getResources().getDrawable(R.drawable.token_blue_a);
		
		// Once MainActivity.OBD_STATE is above STATE_INITIALIZED, the end marker is drawn as a
		// small circle instead of the lettered token.
		if(MainActivity.OBD_STATE > MainActivity.STATE_INITIALIZED){
			drawableEndMarker = context.getResources().getDrawable(R.drawable.circle_blue_15px);
		}

		final DefaultResourceProxyImpl resProxyImp = new DefaultResourceProxyImpl(context);
				
		ItemizedIconOverlay<OverlayItem> startMarkerOverlay = new ItemizedIconOverlay<OverlayItem>(start_token , drawableStartMarker , null, resProxyImp);
		ItemizedIconOverlay<OverlayItem> endMarkerOverlay = new ItemizedIconOverlay<OverlayItem>(end_token , drawableEndMarker , null, resProxyImp);				
		
		map.getOverlays().add(startMarkerOverlay);
		map.getOverlays().add(endMarkerOverlay);
	}
    
    @Override
    public void onResume() {
        super.onResume();
        if (debug) Log.e(TAG, "MAP ------ onResume()");
        // setupButtons runs on every resume; setting a listener again replaces the previous one,
        // so no handler is doubled.
        max_trip_count = mAppConfig.getTripCount();
        setupButtons();
        if(!updateLocTimerOn) getLocationTimer();
    }
    
    /**
     * Clears the map and redraws it for the given trip. If mRouteTrace finds no waypoints, the map
     * stays empty, without markers. The center then moves to the trip's average position,
     * replacing the end-point centering done in mRouteTrace. The result is always true.
     */
    private boolean setTrip(int trip){
    	
		map.getOverlays().clear();
		
    	mRouteTrace(trip);
    	
    	startPoint = dbHelper.mStartPosition(trip);
		GeoPoint centerPoint = dbHelper.mAveragePosition(trip);

    	mapController.setCenter(centerPoint);
    	
    	Log.e("MAP",centerPoint.getLatitude() + " " + centerPoint.getLongitude());
	    
	    return true;
    }
    
    /**
     * Each navigation handler follows the same order: change selected_trip, redraw with setTrip,
     * rebuild mTrip, then refill the pane from it.
     */
    private void setupButtons() {
    	
    	backnav.setOnLongClickListener(new View.OnLongClickListener(){
    		public boolean onLongClick(View v) {
    			    
    			selected_trip = selected_trip - 10;
    			// Steps back 10 and stops at 0; for example, from trip 7 this gives -3, clamped to
    			// 0.
    			if(selected_trip <= 0) selected_trip = 0;
			    
			    setTrip(selected_trip);
			    
			    mTrip = new Trip(selected_trip, getActivity().getBaseContext());
	
			    setPane();

				return true;
			}
    	});
    	
    	backnav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			    
			    selected_trip--;
			    if(selected_trip <= 0) selected_trip = 0;
			    
			    setTrip(selected_trip);
			    
			    mTrip = new Trip(selected_trip, getActivity().getBaseContext());
	
			    setPane();
			}
		});
    	
    	forwardnav.setOnLongClickListener(new View.OnLongClickListener(){
    		public boolean onLongClick(View v) {
    			    
    			max_trip_count = MainActivity.mainActivityTripCount;
    			// The upper bound is the larger of MainActivity's trip count and the database
    			// count for today's date.
    			int temp_tc = dbHelper.dbTripCount(Integer.parseInt(ApplicationMethods.iDate()));
    			if(temp_tc > max_trip_count) max_trip_count = temp_tc;
    			
         	    selected_trip = selected_trip + 10;
			    // For example, from trip 5 with max_trip_count 12, the jump to 15 is clamped to
			    // 12.
			    if(selected_trip > max_trip_count) selected_trip = max_trip_count;
			    if(selected_trip <= 0) selected_trip = 0;
			    
			    setTrip(selected_trip);
			    
			    mTrip = new Trip(selected_trip, getActivity().getBaseContext());
	
			    setPane();

			    return true;
		    }
    	});
    	
    	info_ic_left.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Each icon stores its pane number and redraws at once; setPane also moves the
				// gray highlight onto the tapped icon.
				selectionFlag = 0;
				setPane();				
			}
    	});
    	
    	info_ic_center.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectionFlag = 1;
				setPane();				
			}
    	});
    	
    	info_ic_right.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectionFlag = 2;
				setPane();				
			}
    	});
    	
    	forwardnav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				max_trip_count = MainActivity.mainActivityTripCount;
				int temp_tc = dbHelper.dbTripCount(Integer.parseInt(ApplicationMethods.iDate()));
				if(temp_tc > max_trip_count) max_trip_count = temp_tc;
				  
		    	selected_trip = selected_trip + 1;
			    if(selected_trip > max_trip_count) selected_trip = max_trip_count;
			    
			    setTrip(selected_trip);
			    
			    mTrip = new Trip(selected_trip, getActivity().getBaseContext());
			    setPane();
			    
			}
		});
    	
    	morenav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), TagTripActivity.class );
				// The extra lets TagTripActivity tell that it was opened from the map.
				intent.putExtra("launched_from_map", true);
				startActivity(intent);
			}
		});
    	
    }
    
    /**
     * Highlights the chosen icon in opaque gray and the others in white. Any flag other than 0, 1
     * or 2 fills the time pane and leaves the highlights unchanged.
     */
    private void setPane(){
    	
    	switch(selectionFlag){
    	
    	case 0:
    		setTimePane();
    		info_ic_left.setBackgroundColor(0xFF999999);
    		info_ic_center.setBackgroundColor(Color.WHITE);
    		info_ic_right.setBackgroundColor(Color.WHITE);
    		break;
    		
    	case 1:
    		setCostPane();
    		info_ic_left.setBackgroundColor(Color.WHITE);
    		info_ic_center.setBackgroundColor(0xFF999999);
    		info_ic_right.setBackgroundColor(Color.WHITE);
    		break;
    	case 2:
    		setEfficencyPane();
    		info_ic_left.setBackgroundColor(Color.WHITE);
    		info_ic_center.setBackgroundColor(Color.WHITE);
    		info_ic_right.setBackgroundColor(0xFF999999);
    		break;
    		
    	default:
    		setTimePane();
    		break;
    	
    	}
    }
    
    private void setEfficencyPane(){
    	
    	//Format to human readable time
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);	
		//Number format to get 1 decimal
		//Currency format
		NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.getDefault());
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(1);
		String mpg_c = mAppConfig.getMpgCity();
		// Fuel price, labelled per gallon or per liter in the cost pane, used for the idling cost
		// below.
		float cost = (float) mTrip.getFuelCost();
    	

		block1_col_left.setText(nf.format(mTrip.getMPG()));
		block2_col_left.setText("Trip MPG");
		block3_col_left.setText(mpg_c);
		block4_col_left.setText("Sticker MPG");
		try {
			Date date = null;
			if( mTrip.getDate() != null ){
				// If getDate returns null, date stays null and sdf.format throws; the catch then
				// shows "N/A", as it does for a string that fails to parse.
				date = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US).parse(mTrip.getDate());
			}
			block5_col_left.setText(sdf.format(date));
		}catch(Exception e) {
			block5_col_left.setText("N/A");
		}
		block6_col_left.setText("Type: " + mTrip.getType());
		
		block1_col_right.setText( nf.format(mTrip.getIdleTime()/60.0) + " mins" );
		block2_col_right.setText("Idle Time");
		// Idle seconds become minutes, times cost/2/60, the price of half a unit of fuel per hour
		// of idling. For example, 600 s at a price of 3.00 gives 10 × 0.025 = 0.25.
		block3_col_right.setText( cf.format( (mTrip.getIdleTime()/60.0) * (cost/2.0f/60.0f) ) );
		block4_col_right.setText("Cost of Idling");
		block5_col_right.setText(nf.format(mTrip.getMiles() ) + " Miles Travelled" );
		// The elevation is shown in feet here via 3.28084; the metric branch prints the raw value
		// with "m", so the raw value is in meters.
		block6_col_right.setText(nf.format(mTrip.getRawElevationChange()* 3.28084) + "ft Elevation Change" );
		
		if(mAppConfig.isMetric()) {
			//MPG to L/100km
			Double kml = mTrip.getMPG() * 0.425143707;	
			if( kml > 0 ){
				kml = 100/kml;
			}
	    	
			block1_col_left.setText(nf.format(kml));
			block2_col_left.setText("Trip L/100km");
			kml = Double.valueOf(mpg_c) * 0.425143707;
			if( kml > 0 ){
				kml = 100/kml;
			}
			block3_col_left.setText(nf.format(kml));
			block4_col_left.setText("Sticker L/100km");
			block5_col_right.setText(nf.format(mTrip.getMiles() * 1.60934) + " km Travelled" );
			block6_col_right.setText(nf.format(mTrip.getRawElevationChange() ) + "m Elevation Change" );
		}
    }
    
    private void setCostPane(){
    	
    	//Format to human readable time
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);	
		//Number format to get 1 decimal
		//Currency format
		NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.getDefault());
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(1);

		// In imperial mode, both right-hand cost blocks show the same value, trip cost divided by
		// miles.
		block1_col_left.setText(cf.format(mTrip.getTripCost()));
		block2_col_left.setText("Trip Cost");
		block3_col_left.setText(cf.format((float) mTrip.getFuelCost()) + " /gal");
		block4_col_left.setText("Fuel Cost");
		try {
			Date date = null;
			if( mTrip.getDate() != null ){
				date = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US).parse(mTrip.getDate());
			}
			block5_col_left.setText(sdf.format(date));
		}catch(Exception e) {
			block5_col_left.setText("N/A");
		}
		block6_col_left.setText("Type: " + mTrip.getType());
		block1_col_right.setText(cf.format(mTrip.getTripCost() / mTrip.getMiles()));
		block2_col_right.setText("Cost Per Mile");
		block3_col_right.setText(cf.format(mTrip.getTripCost() / mTrip.getMiles()));
		block4_col_right.setText("Best Cost Per Mile");
		block5_col_right.setText( nf.format(mTrip.getMiles() ) + " Miles Travelled" );
		block6_col_right.setText( nf.format(mTrip.getRawElevationChange()* 3.28084) + "ft Elevation Change" );
		
		if(mAppConfig.isMetric()) {
			// Converts gallons used to liters and multiplies by the per-liter price. For example,
			// 2 gal × 3.78541 × 1.50 = 11.36 over 20 mi (32.19 km) gives 0.35 per km.
			double costConverted = mTrip.getFuelUsed() * 3.78541 * mTrip.getFuelCost();
			block1_col_left.setText(cf.format(mTrip.getTripCost()));
			block3_col_left.setText(cf.format((float) mTrip.getFuelCost()) + " /liter");
			block1_col_right.setText(cf.format(costConverted / (mTrip.getMiles() * 1.60934)));
			block2_col_right.setText("Cost Per Km");
			block3_col_right.setText(cf.format(costConverted / (mTrip.getMiles() * 1.60934)));
			block4_col_right.setText("Best Cost Per Km");
			block5_col_right.setText(nf.format(mTrip.getMiles() * 1.60934) + " km Travelled" );
			block6_col_right.setText(nf.format(mTrip.getRawElevationChange() ) + "m Elevation Change" );
		}
    }
    
    /**
     * Start and end times are shown as the Trip returns them; only the record date is parsed and
     * reformatted.
     */
    private void setTimePane(){
    	
    	//Format to human readable time
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);	
		//Number format to get 1 decimal
		NumberFormat nf = NumberFormat.getInstance();
		NumberFormat mf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(1);
		nf.setMaximumFractionDigits(1);
		mf.setMaximumFractionDigits(0);
		    	
		block1_col_left.setText(mTrip.getStartTime());
		block2_col_left.setText("Start Time");
		// getDuration is in seconds: 1530 s shows as "25.5 mins".
		block3_col_left.setText( nf.format(mTrip.getDuration()/60.0) + " mins" );
		block4_col_left.setText("Total Trip Time");
		try {
			Date date = null;
			if( mTrip.getDate() != null ){
				date = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US).parse(mTrip.getDate());
			}
			block5_col_left.setText(sdf.format(date));
		}catch(Exception e) {
			block5_col_left.setText("N/A");
		}
		block6_col_left.setText("Type: " + mTrip.getType());
			
		block1_col_right.setText(mTrip.getEndTime());
		block2_col_right.setText("End Time");
		// getAverageTime is in milliseconds, hence the division by 1000 and then by 60.
		block3_col_right.setText(nf.format(mTrip.getAverageTime()/1000.0/60.0) + " mins");
		block4_col_right.setText("Avg Time");
		block5_col_right.setText( nf.format(mTrip.getMiles() ) + " Miles Travelled" );
		block6_col_right.setText( nf.format(mTrip.getRawElevationChange()* 3.28084) + "ft Elevation Change" );
			
		if(mAppConfig.isMetric()) {
			block5_col_right.setText( nf.format(mTrip.getMiles() * 1.60934) + " km Travelled" );
			block6_col_right.setText( nf.format(mTrip.getRawElevationChange() ) + "m Elevation Change" );
		}
    }
    
    //-----------------------------------------------------------------//	
    public void mMessageMAP(){
        // Posts the work to MapRouteHandler instead of running it on the Timer's background
        // thread, and checks its condition when the Runnable runs, not when it is posted.
        MapRouteHandler.post(new Runnable() {
            public void run() {
            	// Redraws only happen when OBD_STATE is above 1 and the current trip is the one
            	// selected.
            	if (MainActivity.OBD_STATE > MainActivity.STATE_CONNECTED && selected_trip == MainActivity.mainActivityTripCount){ 
            		mRouteTrace(MainActivity.mainActivityTripCount);
            		setPane();
            	}
            }
        });
    }
    //-----------------------------------------------------------------//
    public void mRouteTrace(int trip) {
		
		// Draws the trip's waypoints as one path, then the start and end markers. If
		// queryWaypoints returns null, the map is left as it was.
		GeoPoint start = dbHelper.mStartPosition(trip);
		GeoPoint end = dbHelper.mLastPosition(trip);
		
		waypoints = dbHelper.queryWaypoints(trip,1);
		if(waypoints != null){
		    // The black color given here is replaced by basePathPaint below.
		    PathOverlay routePath1 = new PathOverlay(Color.parseColor("#ff000000"), map.getContext());

		    for(int i = 0; i < waypoints.size(); i++){
		    	routePath1.addPoint(waypoints.get(i));
		    }
		    
		    routePath1.setPaint(basePathPaint);
		    
		    // Clearing before adding stops repeated timer redraws from piling up paths and
		    // markers; the markers are added after the path so they draw above it.
		    map.getOverlays().clear();
		    map.getOverlays().add(routePath1);
		    map.invalidate();
		    
		    setEndMarkers(start,end);
		    // Centering on the last position keeps the newest point in view during live updates.
		    mapController.setCenter(end);
			
		}
    }
    
    /**
     * The task only reads and clears updateLocation_flag on the Timer thread and leaves all map
     * work to mMessageMAP. It first runs after 10 ms and then every 4500 ms at a fixed rate.
     */
    private void getLocationTimer(){
       	
    	if(!updateLocTimerOn){
    		updateLocTimerOn = true;
			map_timer = new Timer();

			map_task = new TimerTask() {
				@Override
				public void run() {

	    			if(updateLocation_flag){
	    				updateLocation_flag = false;
	    				mMessageMAP();	
	    			}
				}};

				// scheduling the timer instance (time in milliseconds)
				map_timer.scheduleAtFixedRate(map_task,10,4500);
    	}
    	
    }
    
}
