/*
 * Shows a map of trips read from quadetor_trip_list, with a text row per trip. onCreate builds
 * TripListManager so the table exists, configures an osmdroid MapView with an XY tile source at
 * zoom 13, styles the shared path paint and resets the rows to "None". It then calls
 * setFrequentTrips, which reads endpoint pairs through getEndpointGeo. For each trip whose ends
 * differ, mRouteTrace draws a line and setEndMarkers adds circle and info markers, and a row shows
 * place labels or raw coordinates. Tapping an info marker opens LocationAlertDialog for the point
 * rounded to three decimals; the close button and back key both leave with a fade.
 */
package com.quadetor.quadetor_release_beta;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

/**
 * Shows up to five trips from quadetor_trip_list. Each one is drawn as a straight line with end
 * markers and listed by its place labels.
 */
public class TripsSummaryActivity extends Activity {

	/**
	 * Static, so it points at the MapView of the most recently created instance.
	 */
	static MapView map;
	static IMapController mapController;

	TripListManager tripsManager;
	DatabaseHelper DBhelper;
	
	TextView
		listitem1,
		listitem2, 
		listitem3, 
		listitem4, 
		listitem5;
	TextView trips_close_button;
	
	/**
	 * Static and shared by every path overlay; each onCreate sets its color, style and width
	 * again.
	 */
	static Paint basePathPaint = new Paint();
	String [] tile_url = {"http://tiles.example/osm/"};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trips_summary_layout);
		
		// Building TripListManager first ensures quadetor_trip_list exists before setFrequentTrips
		// reads it.
		tripsManager = new TripListManager (this);
		DBhelper = DatabaseHelper.getInstance(this);
		Log.e("Summary", "activated");
		map = (MapView) findViewById(R.id.mapview);
 
		// Arguments are the source name, no resource id, zoom range 3 to 18, 256-pixel tiles, the
		// ".png" extension and the base URLs from tile_url.
		ITileSource tileSource = new XYTileSource("QuadetorColorado", null, 3, 18, 256, 
				".png", tile_url); 
		map.setTileSource(tileSource);
		map.setMultiTouchControls(true); 
		
		mapController = map.getController();
		mapController.setZoom(13);
        GeoPoint point = new GeoPoint(39.7600, -105.0150);
        mapController.setCenter(point);
            
		// Alpha 120 of 255 leaves the blue line a little under half opaque.
		basePathPaint.setColor(Color.argb(120, 50, 50, 200));//Smoked
		basePathPaint.setStyle(Paint.Style.STROKE);
		basePathPaint.setStrokeWidth(15);
		
		listitem1 = (TextView) findViewById(R.id.listitem1);
		listitem2 = (TextView) findViewById(R.id.listitem2);
		listitem3 = (TextView) findViewById(R.id.listitem3);
		listitem4 = (TextView) findViewById(R.id.listitem4);
		listitem5 = (TextView) findViewById(R.id.listitem5);
		
		trips_close_button = (TextView) findViewById(R.id.trips_close_button);
		
		// Rows keep "None" when fewer than five trips get listed.
		listitem1.setText("None");
		listitem2.setText("None");
		listitem3.setText("None");
		listitem4.setText("None");
		listitem5.setText("None");
		
		setFrequentTrips();
	}
	
	public void onResume(){
		super.onResume();
		
		// The listener is set in onResume, so each resume replaces it with a new one.
		trips_close_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				MainActivity mActivity = MainActivity.getInstance();
				// If MainActivity.getInstance() returns an instance, this screen just finishes;
				// otherwise MainActivity is started first so the user has somewhere to return to.
				if (mActivity != null){
					transitionOut();
				} else {
					Intent serverIntent = new Intent(getBaseContext(), MainActivity.class);				
					startActivity(serverIntent);
					overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
					finish();
				}
			}
		}); 		
	}
	
	/**
	 * x walks the endpoint list while j counts trips actually listed and picks their row.
	 */
	protected void setFrequentTrips () {
		ArrayList<Pair<Pair<Double, Double>, Pair<Double, Double>>> endPoints = 
				DBhelper.getEndpointGeo("quadetor_trip_list");
		
		int x = 0;
		int j = 0; // number of trips listed so far
		int count = 0;
		
		if (endPoints != null){
			 count = endPoints.size();
		}
		// With zero or one endpoint pair nothing is drawn or listed; the cap of five matches the
		// five rows.
		if (count >= 2) {

			if (count > 5) {
				count = 5;
			} 
			
			for (x=0; x < count; x++) { // get indivisual point from list
				Pair<Pair<Double, Double>, Pair<Double, Double>> aPair = endPoints.get(x); // get pair from list
				Pair<Double, Double> startPair = aPair.first;
				Pair<Double, Double> endPair = aPair.second;

				/*
				 * Draw the route on the map
				 */
				GeoPoint start_point = new GeoPoint(startPair.first, startPair.second);
				GeoPoint end_point = new GeoPoint(endPair.first, endPair.second);
				// A trip whose ends are equal is skipped, and the limit grows by one while entries
				// remain. With 7 pairs and one skipped, count goes from 5 to 6, so five trips are
				// still listed.
				if (start_point.equals(end_point)){
					//No route. Invalid trip. Get the next trip; Make up for Skipped Trips
					count += (count < endPoints.size())  ? 1 : 0; 
					continue;
				}
				mRouteTrace(start_point, end_point);
				
				String startLabel = DBhelper.getPlaceLabel(startPair.first, startPair.second);
				String endLabel = DBhelper.getPlaceLabel(endPair.first, endPair.second);
				// Without a stored label the row shows the coordinates, separated by two spaces.
				startLabel = (startLabel != null) ? startLabel : startPair.first + "  " + startPair.second; 
				endLabel = (endLabel != null) ? endLabel : endPair.first + "  " + endPair.second;
				
				switch (j) {
				case 0: 
					listitem1.setText(startLabel + " to " + endLabel);
					// Only the first listed trip recenters the map, on its start point.
					mapController.setCenter(start_point);
					break;
				case 1:
					listitem2.setText(startLabel + " to " + endLabel);
					break;
				case 2: 
					listitem3.setText(startLabel + " to " + endLabel);
					break;
				case 3:
					listitem4.setText(startLabel + " to " + endLabel);
					break;
				case 4: 
					listitem5.setText(startLabel + " to " + endLabel);
					break;
				}	
				j++;
			}
		}
	}
	
	/**
	 * Draws a straight two-point line; setPaint swaps in basePathPaint, so the 15-pixel smoked
	 * blue stroke is what shows.
	 */
	public void mRouteTrace (GeoPoint start, GeoPoint end) {
		
		PathOverlay path = new PathOverlay(Color.parseColor("#ff000000"), map.getContext());
		
		path.addPoint(start);
		path.addPoint(end);
		path.setPaint(basePathPaint);	
		
		map.getOverlays().add(path);
		map.invalidate();
		setEndMarkers(start, end);
	}
	
	/**
	 * Each call adds three more overlays to the map: a tappable info overlay holding both end
	 * items and one circle overlay per end. Nothing here removes earlier ones, so they accumulate
	 * across trips.
	 */
	protected void setEndMarkers (GeoPoint start, GeoPoint end) {
		Context context = this.getApplication().getApplicationContext();
		ArrayList<OverlayItem> start_token = new ArrayList<OverlayItem>();
		ArrayList<OverlayItem> end_token = new ArrayList<OverlayItem>();
		
		OverlayItem start_marker = new OverlayItem("markerTitle", "markerDescription", start); 
		OverlayItem end_marker = new OverlayItem("markerTitle", "markerDescription", end); 
		
		start_marker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		end_marker.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		
		start_token.add(start_marker);
		end_token.add(end_marker);
		
		Drawable drawableEndMarker = context.getResources().getDrawable(R.drawable.circle_blue_22px);
		Drawable drawableStartMarker = context.getResources().getDrawable(R.drawable.circle_blue_22px);
		
		DefaultResourceProxyImpl resProxyImp = new DefaultResourceProxyImpl(context);   
		  
		ItemizedIconOverlay<OverlayItem> startMarkerOverlay = 
				new ItemizedIconOverlay<OverlayItem>(start_token, drawableStartMarker, null, resProxyImp); 
		ItemizedIconOverlay<OverlayItem> endMarkerOverlay = 
				new ItemizedIconOverlay<OverlayItem>(end_token, drawableEndMarker, null, resProxyImp); 
		
		ArrayList<OverlayItem> overlayItemArray = new ArrayList<OverlayItem>();
	    // The snippet carries the point as "lat long" text.
	    final OverlayItem sItem = 
	    		new OverlayItem("Here", 
	    				start.getLatitude() + " " + start.getLongitude(), start);
	    final OverlayItem eItem = 
	    		new OverlayItem("Here", 
	    				end.getLatitude() + " " + end.getLongitude(), end);
	    
	    Drawable icon = getResources().getDrawable(R.drawable.icon_info);
	    // Bounds from (-w/2, -h) to (w/2, 0) put the icon's bottom center on the point; a 32 by 40
	    // icon gets (-16, -40, 16, 0).
	    icon.setBounds(0 - icon.getIntrinsicWidth()/2, 
	    		0 - icon.getIntrinsicHeight(), icon.getIntrinsicWidth()/2, 0); 
	    
	    sItem.setMarker(icon);
	    eItem.setMarker(icon);
	    		    
	    overlayItemArray.add(sItem);  
	    overlayItemArray.add(eItem);  
	    
        mItemizedOverlay overlay = new mItemizedOverlay(this,overlayItemArray); 
	    
	    map.getOverlays().add(overlay); 
		map.getOverlays().add(startMarkerOverlay); 
		map.getOverlays().add(endMarkerOverlay);
	}
	
	/**
	 * Both listener callbacks return false; taps are handled by overriding onSingleTapUpHelper
	 * instead.
	 */
	private class mItemizedOverlay extends ItemizedIconOverlay<OverlayItem> {
	    protected Context mContext;
	 
	    public mItemizedOverlay(Context context, List<OverlayItem> aList) {
	        super(context,aList, new OnItemGestureListener<OverlayItem>() {
	            @Override
	            public boolean onItemLongPress(final int index, final OverlayItem item) {
	                return false;
	            }
	 
	            @Override
	            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {  
	             return false;   
	            }
	        });
	        mContext = context;
	    }
	 
	    @Override
	    protected boolean onSingleTapUpHelper(int index, OverlayItem item, MapView mapView) {

			  // US symbols force '.' as the decimal separator so new Double can parse the text.
			  // HALF_EVEN rounding keeps three decimals, e.g. 39.76049 becomes "39.76", which is
			  // then parsed back to 39.76.
			  DecimalFormat df = new DecimalFormat("###.###", new DecimalFormatSymbols(Locale.US));
			  GeoPoint point = new GeoPoint(item.getPoint());
			  final double latitude = new Double(df.format(point.getLatitude()));
			  final double longitude = new Double(df.format(point.getLongitude()));
			  
			  String label = DBhelper.getPlaceLabel(latitude, longitude);
			  // A null label and the literal text "null" both show as "Set Label".
			  label = 
					  (label != null) ? 
							  ((label.equals("null")) ? "Set Label" : label) : "Set Label";
			  
			  LocationAlertDialog lad= new LocationAlertDialog(
					  mContext, 
					  label, 
					  latitude, 
					  longitude); 
	          // ColorDrawable(0) is fully transparent, so only the dialog's own layout is drawn.
	          lad.getWindow().setBackgroundDrawable(new ColorDrawable(0));
	          lad.show();
	            
	        // Returning true marks the tap as consumed.
	        return true;
	    } 
	}
	
	private void transitionOut() {
		finish();
		// Called right after finish so the fade applies to this exit.
		overridePendingTransition(R.anim.slide_no_move, R.anim.fade_in);
	}
	
	/**
	 * Back uses the same exit animation as the close button.
	 */
	public void onBackPressed(){
		transitionOut();
	}
}
