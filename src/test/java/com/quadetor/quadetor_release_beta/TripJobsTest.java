/*
 * Robolectric tests of trip summaries, trip tagging, stepping through trips on the map and the
 * trips summary screen. Each test makes a new AndroidHost and seeds trips with Seed.trip. open()
 * then starts MainActivity on that host, and the test drives its views and reads tables through
 * column(). tag() and page() act on the activity that open() stored in main, so open() must come
 * first. Several checks read or set static fields of MainActivity and MapSectionFragment, which
 * the app's code and the test share.
 */
package com.quadetor.quadetor_release_beta;

import static com.quadetor.quadetor_release_beta.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {

	private static final long HOUR = 3600000L;
	private final long now = System.currentTimeMillis();
	private AndroidHost host;
	private MainActivity main;

	private void open() {
		// Both preferences are committed before start, so they are in place when MainActivity is
		// created.
		AndroidHost.prefs().putBoolean("userHasBeenValidated", true).putString("obd_device", "00:11:22:33:44:55").commit();
		// Tests set host before seeding, so this keeps that host and makes one only when none
		// exists.
		if (host == null) host = new AndroidHost();
		main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), null, -1);
		host.run(500);
	}

	/** Opens the tag list from the given icon of the main screen and taps the given trip type. */
	private void tag(int opener, int type) {
		main.findViewById(opener).performClick();
		host.run(100);
		// The type is tapped on whatever activity the host reports as current after the opener's
		// click, not on main.
		host.current().findViewById(type).performClick();
		host.run(100);
	}

	/** Swipes the main screen to its given page. */
	private void page(int position) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(position, false);
		host.run(500);
	}

	private static List<Double> column(String sql) {
		// Reads through the app's own DatabaseHelper instance, so the test sees exactly the rows
		// the app wrote.
		SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
		List<Double> values = new ArrayList<Double>();
		// Each row's first column becomes one double, in cursor order; a query with no rows gives
		// an empty list.
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) values.add(cursor.getDouble(0));
		cursor.close();
		return values;
	}

	@Test
	public void lastFinishedTripIsSummarizedWithAllItsRowsAndItsEndsBecomePlaces() {
		host = new AndroidHost();
		Seed.trip(1, 5, now - 2 * HOUR, 0.05, 0.002, 39.70, -105.00, 30);
		Seed.trip(2, 10, now - HOUR, 0.05, 0.002, 39.74, -104.99, 0);
		open();

		// Only trip 2, the later of the two seeded, gets a summary row.
		assertEquals(List.of(2.0), column("SELECT trip_number FROM quadetor_trip_list"));
		// Each UNION ALL arm gives one value from the single summary row, so the five values come
		// in the order miles, fuel used, cost, duration, idle; roundAll strips floating-point
		// noise first.
		assertEquals(List.of(0.5, 0.02, 0.05, 36000.0, 40.0),
				roundAll(column("SELECT miles FROM quadetor_trip_list UNION ALL SELECT fuel_used FROM quadetor_trip_list"
						+ " UNION ALL SELECT cost FROM quadetor_trip_list UNION ALL SELECT duration FROM quadetor_trip_list"
						+ " UNION ALL SELECT idle FROM quadetor_trip_list")));
		// Each place's latitude comes before its longitude: place 1 is one end of trip 2 and place
		// 2 the other.
		assertEquals(List.of(39.74, -104.99, 39.749, -104.981),
				column("SELECT latitude FROM quadetor_locations WHERE id = 1 UNION ALL SELECT longitude FROM quadetor_locations WHERE id = 1"
						+ " UNION ALL SELECT latitude FROM quadetor_locations WHERE id = 2 UNION ALL SELECT longitude FROM quadetor_locations WHERE id = 2"));

		// A point one 0.001 step from a place is that place.
		assertEquals(new Pair<Double, Double>(39.74, -104.99), new PlacesManager(main).checkTripEndPoints(new Pair<Double, Double>(39.739, -104.99)));
		// Snapping a point onto an existing place adds no location row, so the count stays at the
		// two ends.
		assertEquals(List.of(2.0), column("SELECT count(*) FROM quadetor_locations"));
	}

	/**
	 * Rounds to three decimals by scaling, for example 0.0199996 × 1000 = 19.9996, which rounds to
	 * 20 and becomes 0.02.
	 */
	private static List<Double> roundAll(List<Double> values) {
		List<Double> rounded = new ArrayList<Double>();
		for (double v : values) rounded.add(Math.round(v * 1000) / 1000.0);
		return rounded;
	}

	@Test
	public void tagFromTheMapWritesEveryRowOfTheSelectedTripAndShowsIt() {
		host = new AndroidHost();
		Seed.trip(1, 6, now - 60000, 0.05, 0.002, 39.74, -104.99, 30);
		open();
		tag(R.id.morenav, R.id.tag_four);

		// Choosing a type returns straight to the main screen rather than leaving the tag list
		// open.
		assertTrue(host.current() == main);
		// All six rows of trip 1 get type 4 and have their update flag set to 1.
		assertEquals(List.of(4.0, 4.0, 4.0, 4.0, 4.0, 4.0), column("SELECT trip_type FROM quadetor_data"));
		assertEquals(List.of(1.0, 1.0, 1.0, 1.0, 1.0, 1.0), column("SELECT tt_has_updated FROM quadetor_data"));
		assertEquals("Type: Errand", text(main, R.id.block6_col_left));
	}

	@Test
	public void tagFromTheMainScreenIsShownAndWrittenOnceConnected() {
		host = new AndroidHost();
		Seed.trip(1, 3, now - 60000, 0.05, 0.002, 39.74, -104.99, 30);
		open();
		// With OBD_STATE at its starting value, the chosen type is shown and held in the static
		// field but is not yet written.
		tag(R.id.icon_new_label, R.id.tag_two);
		assertEquals("Type: Leisure", text(main, R.id.trip_type_display));
		assertEquals(2, MainActivity.mainActivityTripType);
		// Moving to page 3 and back to page 1 checks that the shown type survives the page being
		// rebuilt.
		page(3);
		page(1);
		assertEquals("Type: Leisure", text(main, R.id.trip_type_display));
		// The three data rows still hold type 0, so nothing was written before the connection.
		assertEquals(List.of(0.0, 0.0, 0.0), column("SELECT trip_type FROM quadetor_data"));

		// Setting the static state makes the next tag go straight to every row of the trip.
		MainActivity.OBD_STATE = 2;
		tag(R.id.icon_new_label, R.id.tag_three);
		assertEquals("Type: Reimbursable", text(main, R.id.trip_type_display));
		assertEquals(List.of(3.0, 3.0, 3.0), column("SELECT trip_type FROM quadetor_data"));
	}

	@Test
	public void failedTagWriteOpensTheWarningScreen() {
		host = new AndroidHost();
		Seed.trip(1, 3, now - 60000, 0.05, 0.002, 39.74, -104.99, 30);
		open();
		// With the table gone the write fails, and the app reports it on a RaiseWarningActivity.
		DatabaseHelper.getInstance(main).dropTable("quadetor_data");
		tag(R.id.morenav, R.id.tag_one);

		assertTrue(host.current() instanceof RaiseWarningActivity);
		assertEquals("Unknown Error", text(host.current(), R.id.warningDialog));
	}

	@Test
	public void mapDrawsTheSelectedTripAndStepsThroughTrips() {
		host = new AndroidHost();
		for (int trip = 1; trip <= 12; trip++) {
			// Trip n starts 13 − n hours ago, so trip 12 is the newest at one hour ago, and its
			// latitude seed is 39.70 + n × 0.01.
			Seed.trip(trip, 3, now - (13 - trip) * HOUR, 0.1 * trip, 0.01, 39.70 + trip * 0.01, -105.0, 30);
		}
		open();
		// At start the map selects the newest trip.
		assertEquals(12, MapSectionFragment.selected_trip);
		MapView map = main.findViewById(R.id.mapview);
		// One route line and two icon overlays are drawn for the selected trip.
		assertEquals(1, count(map, PathOverlay.class));
		assertEquals(2, count(map, ItemizedIconOverlay.class));
		assertEquals("Start Time", text(main, R.id.block2_col_left));
		assertEquals("0.1 mins", text(main, R.id.block3_col_left));
		assertEquals("3.6 Miles Travelled", text(main, R.id.block5_col_right));

		// A single back click steps one trip earlier, from 12 to 11.
		main.findViewById(R.id.backnav).performClick();
		assertEquals(11, MapSectionFragment.selected_trip);
		assertEquals("3.3 Miles Travelled", text(main, R.id.block5_col_right));
		// While recording, new positions leave an older trip's route on the map.
		MainActivity.OBD_STATE = 2;
		MapSectionFragment.updateLocation_flag = true;
		host.run(5000);
		MainActivity.OBD_STATE = 0;
		// The start marker still sits on trip 11: 39.70 + 11 × 0.01 = 39.81, although new
		// positions were taken while recording.
		assertEquals(39.81, startMarker(map), 1e-6);
		View back = main.findViewById(R.id.backnav);
		// Holding the press past the long-press timeout jumps ten trips back, from 11 to 1.
		back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		host.run(ViewConfiguration.getLongPressTimeout() + 300);
		back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		host.run(100);
		assertEquals(1, MapSectionFragment.selected_trip);
		// A further long press from 1 stops at 0 instead of going below it.
		main.findViewById(R.id.backnav).performLongClick();
		assertEquals(0, MapSectionFragment.selected_trip);
		// A long press forward steps ten, from 0 to 10, and from 10 it stops at the last trip, 12.
		main.findViewById(R.id.forwardnav).performLongClick();
		assertEquals(10, MapSectionFragment.selected_trip);
		main.findViewById(R.id.forwardnav).performLongClick();
		assertEquals(12, MapSectionFragment.selected_trip);
		// A single forward click on the last trip leaves it selected.
		main.findViewById(R.id.forwardnav).performClick();
		assertEquals(12, MapSectionFragment.selected_trip);

		// The centre and right info icons switch the same blocks to the cost view and then to the
		// MPG view.
		main.findViewById(R.id.info_ic_center).performClick();
		assertEquals("Trip Cost", text(main, R.id.block2_col_left));
		assertEquals("$0.02", text(main, R.id.block1_col_right));
		main.findViewById(R.id.info_ic_right).performClick();
		assertEquals("Trip MPG", text(main, R.id.block2_col_left));
		assertEquals("120.0", text(main, R.id.block1_col_left));

		// A trip without position fixes centres on the default place.
		Seed.trip(13, 1, now, 0.1, 0.01, 0, 0, 30);
		// Trip 13 is seeded after the app is running, and its average position is read directly
		// from DatabaseHelper rather than through the map.
		assertEquals(39.74, DatabaseHelper.getInstance(main).mAveragePosition(13).getLatitude(), 1e-6);
	}

	private static double startMarker(MapView map) {
		for (Overlay overlay : map.getOverlays()) {
			// Uses the first ItemizedIconOverlay in overlay order and item 0 of it.
			if (overlay instanceof ItemizedIconOverlay) return ((ItemizedIconOverlay<?>) overlay).getItem(0).getPoint().getLatitude();
		}
		throw new AssertionError("no marker");
	}

	private static int count(MapView map, Class<?> type) {
		int n = 0;
		for (Overlay overlay : map.getOverlays()) {
			// isInstance also counts subclasses of the given type.
			if (type.isInstance(overlay)) n++;
		}
		return n;
	}

	@Test
	public void tripsSummaryListsFrequentTripsAndRenamesAPlace() throws Exception {
		host = new AndroidHost();
		// Trips 1 and 2 end at the same place; trips 3 and 4 each end somewhere new.
		double[][] ends = {{39.70, -105.00}, {39.70, -105.00}, {39.80, -105.10}, {39.90, -105.20}};
		for (int trip = 1; trip <= ends.length; trip++) {
			Seed.trip(trip, 5, now - (5 - trip) * HOUR, 0.1, 0.01, ends[trip - 1][0], ends[trip - 1][1], 30);
		}
		// Trips 1 through 4 are summarized explicitly before the app starts.
		new TripListManager(RuntimeEnvironment.getApplication()).mSummarizeTrips(new Pair<Integer, Integer>(1, 4));
		open();
		page(3);
		main.findViewById(R.id.Trip_Summary).performClick();
		host.run(100);
		Activity summary = host.current();
		// A place without a label is shown by its coordinates.
		assertEquals("39.7  -105.0 to 39.704  -104.996", text(summary, R.id.listitem1));
		assertEquals("None", text(summary, R.id.listitem4));

		MapView map = summary.findViewById(R.id.mapview);
		Overlay tappable = null;
		for (Overlay overlay : map.getOverlays()) {
			// Matching is by simple class name, so if no class has that name, tappable stays null
			// and the reflection below throws a NullPointerException.
			if (tappable == null && overlay.getClass().getSimpleName().equals("mItemizedOverlay")) tappable = overlay;
		}
		// The private tap helper is called directly through reflection instead of sending a touch
		// at screen coordinates.
		Method tap = tappable.getClass().getDeclaredMethod("onSingleTapUpHelper", int.class, OverlayItem.class, MapView.class);
		tap.setAccessible(true);
		// On a phone that writes decimals with a comma.
		java.util.Locale locale = java.util.Locale.getDefault();
		// A German locale writes decimals with a comma; the finally block restores the previous
		// default so later code is not affected.
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try {
			tap.invoke(tappable, 0, ((ItemizedIconOverlay<?>) tappable).getItem(0), map);
		} finally {
			java.util.Locale.setDefault(locale);
		}
		LocationAlertDialog dialog = (LocationAlertDialog) ShadowDialog.getLatestDialog();
		// A place with no name yet offers "Set Label".
		assertEquals("Set Label", ((android.widget.TextView) dialog.findViewById(R.id.locationLabel)).getText().toString());
		dialog.findViewById(R.id.locationLabel).performClick();
		EditText edit = dialog.findViewById(R.id.locationLabelEdit);
		edit.setText("Home");
		// Enter submits the typed label.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

		summary.finish();
		host.run(100);
		// Reopening the summary makes it read the places again, so the new label "Home" replaces
		// the coordinates.
		main.findViewById(R.id.Trip_Summary).performClick();
		host.run(100);
		summary = host.current();
		assertEquals("Home to 39.704  -104.996", text(summary, R.id.listitem1));

		// Sorting the ends drops the later repeats of a place and keeps the rest.
		ArrayList<Pair<Pair<Double, Double>, Integer>> list = new ArrayList<Pair<Pair<Double, Double>, Integer>>();
		for (int trip = 1; trip <= ends.length; trip++) list.add(new Pair<Pair<Double, Double>, Integer>(new Pair<Double, Double>(ends[trip - 1][0], ends[trip - 1][1]), trip));
		// The list is sorted in place; trip 2 repeats trip 1's place and is dropped, which leaves
		// trips 1, 3 and 4.
		TripListManager.mSortSummarizedTrips(list);
		assertEquals(List.of(1, 3, 4), List.of(list.get(0).second, list.get(1).second, list.get(2).second));
		assertEquals(3, list.size());
	}
}
