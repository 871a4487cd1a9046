/*
 * Drives the app under Robolectric with an AndroidHost and an Elm327 object that answers the app's
 * adapter commands. The tests check connection, set-up, polling, recording, and reading of the VIN
 * and trouble codes. The end-to-end tests go through open(), which writes the preferences before
 * the host starts MainActivity. They then wait with runUntil on static state, such as
 * MainActivity.OBD_STATE, or on screen text. The last five tests instead build a
 * DataHandlerService alone with service(), set its static flags by reflection and push reply
 * strings straight into its dataHandler, so each state change can be asserted after a single
 * reply.
 */
package com.quadetor.quadetor_release_beta;

import static com.quadetor.quadetor_release_beta.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.widget.ListView;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.quadetor.stubs.Elm327;

@RunWith(RobolectricTestRunner.class)
public class ObdTest {

	/**
	 * The address the Elm327 is plugged in under and also the one stored as obd_device, so the
	 * saved adapter and the paired one match.
	 */
	private static final String ADAPTER = "00:1D:A5:68:98:8B";
	private static final String VIN = "1D4GP00R55B123456";
	/**
	 * Created by open() only if a test has not made it first, so a test can seed the database
	 * before the main screen starts and keep using the same host.
	 */
	private AndroidHost host;
	private Elm327 car;
	private MainActivity main;

	/** Starts the main screen with the stand-in adapter paired, and with it known when asked. */
	private void open(boolean adapterKnown, boolean hasMaf) {
		// Preferences go in before the host starts MainActivity, which reads them when it is
		// created; without obd_device the app opens the device list instead of connecting.
		AndroidHost.prefs().putBoolean("userHasBeenValidated", true).commit();
		if (adapterKnown) AndroidHost.prefs().putString("obd_device", ADAPTER).putBoolean("obd_secure", true).commit();
		if (host == null) host = new AndroidHost();
		// plugIn returns the same Elm327, so tests can start the engine and read car.received, the
		// commands the app sent, in order.
		car = host.plugIn(new Elm327(ADAPTER, VIN, Arrays.asList("P0133"), hasMaf));
		main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), null, -1);
		// Lets the start and the first connection attempt run before the caller asserts anything.
		host.run(300);
	}

	private boolean runUntilRunning() {
		// Polls the static state for up to 20 s; 4 is the value these tests treat as running, the
		// same value OBDSTATE reaches after a speed reply in the service tests.
		return host.runUntil(20000, () -> MainActivity.OBD_STATE == 4);
	}

	@Test
	public void drivingRecordsRowsWithPositionAndShowsTheRunningTrip() {
		// Calendar rows are up to date and give 14 miles last week.
		AndroidHost.prefs().putBoolean("userHasBeenValidated", true).commit();
		host = new AndroidHost();
		DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		db.createCalendarDataTable();
		// Going back as many days as Calendar's DAY_OF_WEEK number (Sunday is 1) always lands on
		// the Saturday before this week's Sunday; on a Wednesday (4) it is four days back, so
		// those 14 miles fall in last week.
		int dayOfWeek = java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK);
		db.writeCalendarData(Seed.date(dayOfWeek), new double[] {14, 0.5, 0, 1.25, 1});
		db.writeCalendarData(Seed.date(1), new double[5]);
		open(true, true);
		assertTrue(host.runUntil(3000, () -> "Connected".equals(text(main, R.id.ViewHeader))));
		car.startEngine();
		assertTrue(runUntilRunning());
		// getEndingId reaching 3 means several samples were written before the rows are read.
		assertTrue(host.runUntil(30000, () -> db.getEndingId() >= 3));

		// The first three commands must be the reset and the two set-up strings, in this order,
		// before any PID request.
		assertEquals(Arrays.asList("atz", "ats1", "atsp0"), car.received.subList(0, 3));
		Cursor rows = db.getReadableDatabase().rawQuery(
				"SELECT trip_number, kmph, rpm, calc_fuel_used, calc_fuel_cost, miles, latitude FROM quadetor_data", null);
		rows.moveToFirst();
		int trip = rows.getInt(0);
		// moveToPosition(-1) rewinds so the loop checks the first row too; every row must belong
		// to the first row's trip and carry speed, rpm of at least 750, fuel, cost, miles and the
		// host's latitude within 0.01.
		for (rows.moveToPosition(-1); rows.moveToNext();) {
			assertEquals(trip, rows.getInt(0));
			assertTrue(rows.getDouble(1) > 0 && rows.getInt(2) >= 750);
			assertTrue(rows.getDouble(3) > 0 && rows.getDouble(4) > 0 && rows.getDouble(5) > 0);
			assertEquals(host.latitude, rows.getDouble(6), 0.01);
		}
		rows.close();
		assertTrue(text(main, R.id.TimerHeader).startsWith("Ε0 θ o4 Δ"));
		assertTrue(main.findViewById(R.id.metricView).getBackground() instanceof CircleAnimation);
		assertTrue(Pattern.matches("[0-9.]+ miles this week \\(14 miles last week\\)", text(main, R.id.monthly_miles)));
		assertTrue(AppConfig.getInstance(main).getWeeklyMiles() > 0 && AppConfig.getInstance(main).getMonthlyMiles() > 0);

		// switch_button turns the metric view to the trip figures; after 5 s the timer must still
		// be under two minutes and the mileage and MPG fields must parse as positive numbers.
		main.findViewById(R.id.switch_button).performClick();
		host.run(5000);
		assertTrue(Pattern.matches("00:00:[0-5][0-9]|00:01:[0-9]+", text(main, R.id.trip_timer)));
		assertTrue(Double.parseDouble(text(main, R.id.milage_window)) > 0);
		assertTrue(Double.parseDouble(text(main, R.id.mpg_window)) > 0);
		assertTrue(text(main, R.id.cost_window).startsWith("$"));

		// Switching units and then the view again makes the circle's last frame show a cost per
		// distance; the expected text is the fuel price over the moving-average MPG times the
		// test's factor, in the default currency format, read from the frame's private mText.
		main.findViewById(R.id.icon_metric).performClick();
		main.findViewById(R.id.switch_button).performClick();
		host.run(4000);
		CircleAnimation circle = (CircleAnimation) main.findViewById(R.id.metricView).getBackground();
		double perKm = AppConfig.getInstance(main).getFuelPrice() / (MainActivity.getMovingAvgMPG() * 0.425143707);
		assertEquals(java.text.NumberFormat.getCurrencyInstance().format(perKm),
				ReflectionHelpers.getField(circle.getFrame(circle.getNumberOfFrames() - 1), "mText"));
	}

	@Test
	public void pickingTheAdapterFromTheListConnectsToIt() {
		open(false, true);
		// No obd_device was stored, so the screen in front after start is the device list.
		Activity picker = host.current();
		assertTrue(picker instanceof DeviceListActivity);
		ListView paired = picker.findViewById(R.id.paired_devices);
		// Each paired row is the adapter's name and address joined by a newline.
		assertEquals("OBDII\n" + ADAPTER, paired.getAdapter().getItem(0));

		picker.findViewById(R.id.button_scan).performClick();
		assertEquals("Scanning for devices...", picker.getTitle().toString());
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(other).setName("Headset");
		// ACTION_FOUND adds the device to the new-devices list, and ACTION_DISCOVERY_FINISHED puts
		// the title back from the scanning text.
		picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		picker.sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		host.run(100);
		assertEquals("Headset\n00:11:22:33:44:55", ((ListView) picker.findViewById(R.id.new_devices)).getAdapter().getItem(0));
		assertEquals("Select an OBD device", picker.getTitle().toString());

		// Picking the paired row must return to the same MainActivity instance, connect, save the
		// address as the last one used and start set-up with atz.
		shadowOf(paired).performItemClick(0);
		host.run(2000);
		assertTrue(host.current() == main);
		assertEquals("Connected", text(main, R.id.ViewHeader));
		assertEquals(ADAPTER, AppConfig.getInstance(main).getLastConnectedOBDAddress());
		assertTrue(host.runUntil(3000, () -> car.received.contains("atz")));
	}

	@Test
	public void resetOfTheAdapterInPreferencesOpensTheListWhenItIsOutOfReach() {
		AndroidHost.prefs().putBoolean("userHasBeenValidated", true).putString("obd_device", ADAPTER)
				.putBoolean("obd_secure", true).commit();
		host = new AndroidHost();
		car = host.plugIn(new Elm327(ADAPTER, VIN, Arrays.asList("P0133"), true));
		// With the adapter unpowered the saved address cannot connect, so the header stays Not
		// Connected.
		car.powered = false;
		main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), null, -1);
		host.run(500);
		assertEquals("Not Connected", text(main, R.id.ViewHeader));

		// Reset opens the device list and marks OBDinfo; powering the adapter before the pick lets
		// the chosen row connect.
		main.findViewById(R.id.OBDreset).performClick();
		assertTrue(host.runUntil(3000, () -> host.current() instanceof DeviceListActivity));
		assertEquals("ATTEMPTING RESET", text(main, R.id.OBDinfo));
		car.powered = true;
		shadowOf((ListView) host.current().findViewById(R.id.paired_devices)).performItemClick(0);
		assertTrue(host.runUntil(3000, () -> "Connected".equals(text(main, R.id.ViewHeader))));
	}

	@Test
	public void vinAndCodesAreReadWhileTheEngineRuns() {
		open(true, true);
		// Before the engine runs, both buttons only show a prompt to start the vehicle.
		main.findViewById(R.id.get_VIN_button).performClick();
		assertEquals("Please Start Vehicle to Retrieve VIN...", text(main, R.id.VINnumber));
		main.findViewById(R.id.get_DTC_button).performClick();
		assertEquals("Please Start Vehicle to Retrieve DTC Codes...", text(main, R.id.DTCcodes));

		car.startEngine();
		assertTrue(runUntilRunning());
		main.findViewById(R.id.get_VIN_button).performClick();
		main.findViewById(R.id.get_DTC_button).performClick();
		// The VIN field shows the waiting text straight after the click; the codes are awaited
		// because both answers come through the polling adapter.
		assertEquals("Please Wait... Getting VIN #", text(main, R.id.VINnumber));
		assertTrue(host.runUntil(30000, () -> text(main, R.id.DTCcodes).startsWith("DTC Codes:")));
		assertEquals("VIN: " + VIN, text(main, R.id.VINnumber));
		assertEquals(VIN, AppConfig.getInstance(main).getVehicleVIN());
		assertEquals("DTC Codes: 01", text(main, R.id.DTCcodes));
		// Each request went out once, with no bare return that repeats it.
		synchronized (car.received) {
			// A count of exactly one for each request string shows that neither request was sent
			// twice.
			assertEquals(1, java.util.Collections.frequency(car.received, "0902"));
			assertEquals(1, java.util.Collections.frequency(car.received, "07"));
		}
	}

	@Test
	public void aLostLinkOrAStoppedEngineLeavesRunningAndRecordingGoesOnOnceBack() {
		open(true, true);
		car.startEngine();
		assertTrue(runUntilRunning());
		// The link drops just after a sample, while the polling loop waits after its last PID.
		DatabaseHelper db = DatabaseHelper.getInstance(main);
		assertTrue(host.runUntil(20000, () -> db.getEndingId() >= 2));
		// Waiting for two rows first places the drop just after a sample; the app must then show
		// the toast, the Not Connected header and state 0.
		car.dropLink();
		assertTrue(host.runUntil(3000, () -> "Disconnected".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("Not Connected", text(main, R.id.ViewHeader));
		assertEquals(0, MainActivity.OBD_STATE);

		// Clearing the log makes the atz check below prove a fresh set-up after the alarm
		// reconnects.
		car.received.clear();
		host.fireAlarm(2);
		assertTrue(host.runUntil(3000, () -> "Connected".equals(text(main, R.id.ViewHeader))));
		assertTrue(host.runUntil(3000, () -> car.received.contains("atz")));
		assertTrue(runUntilRunning());

		// Stopping the engine must take the state below 4; restarting must bring it back and add
		// rows past the count taken while stopped.
		car.stopEngine();
		assertTrue(host.runUntil(20000, () -> MainActivity.OBD_STATE < 4));
		int rows = db.getEndingId();
		car.startEngine();
		assertTrue(runUntilRunning());
		assertTrue(host.runUntil(20000, () -> db.getEndingId() > rows));
	}

	/**
	 * A DataHandlerService on its own, after set-up, fed the adapter's replies one by one. It has
	 * two clients, as after the main screen was made again.
	 */
	private DataHandlerService service() {
		host = new AndroidHost();
		// Two Messengers are added to the static client list before the service is created, so
		// messages the service sends to its clients go to both.
		for (int client = 0; client < 2; client++) DataHandlerService.mClients.add(new Messenger(new Handler(Looper.getMainLooper())));
		DataHandlerService service = Robolectric.buildService(DataHandlerService.class).create().get();
		// These fields are assigned directly, so the service handles replies without a bound
		// activity or a live Bluetooth link.
		service.mAppConfig = AppConfig.getInstance(RuntimeEnvironment.getApplication());
		service.dbHelper = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		DataHandlerService.mChatService = new BluetoothDataService(service, new Handler(Looper.getMainLooper()));
		return service;
	}

	/**
	 * Posts the text as MESSAGE_READ, with its byte length in arg1, to the service's private
	 * dataHandler, then idles the main looper so the message is handled before the next assertion.
	 */
	private static void reply(DataHandlerService service, String text) {
		Handler handler = ReflectionHelpers.getField(service, "dataHandler");
		byte[] bytes = text.getBytes();
		handler.obtainMessage(DataHandlerService.MESSAGE_READ, bytes.length, -1, bytes).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setUpEndsAtTheSecondPromptAfterTheCommandsAreQueuedThenTheEngineTestDecides() {
		DataHandlerService service = service();
		// The reset reply, ending in a prompt, gives state 1; with setup_polled set, the next
		// prompt ends set-up at state 2.
		reply(service, "atz\r\rELM327 v1.5\r\r>");
		assertEquals(1, DataHandlerService.OBDSTATE);
		ReflectionHelpers.setStaticField(DataHandlerService.class, "setup_polled", true);
		reply(service, "ats1\rOK\r\r>");
		assertEquals(2, DataHandlerService.OBDSTATE);

		// NO DATA for the speed request keeps state 2 with polling off; a real speed reply, 41 0D
		// with one data byte, moves it to 4 and turns polling on.
		reply(service, "010D\rNO DATA\r\r>");
		assertEquals(2, DataHandlerService.OBDSTATE);
		assertFalse(DataHandlerService.poll_on);
		reply(service, "010D\r41 0D 32 \r\r>");
		assertEquals(4, DataHandlerService.OBDSTATE);
		assertTrue(DataHandlerService.poll_on);
	}

	@Test
	public void withoutAMafTheManifoldPressureIsPolledAfterFourFaults() {
		DataHandlerService service = service();
		ReflectionHelpers.setStaticField(DataHandlerService.class, "setup_flag", true);
		ReflectionHelpers.setStaticField(DataHandlerService.class, "running_flag", true);
		ReflectionHelpers.setStaticField(DataHandlerService.class, "maf_fault_flag", 0);
		DataHandlerService.pid_msg = "10";
		// Four NO DATA replies to PID 10 leave the MAF untested; the fifth marks it tested and not
		// detected.
		for (int fault = 1; fault <= 4; fault++) {
			reply(service, "NO DATA\r\r>");
			assertFalse(DataHandlerService.MAF_TESTED);
		}
		reply(service, "NO DATA\r\r>");
		assertTrue(DataHandlerService.MAF_TESTED);
		assertFalse(DataHandlerService.MAF_DETECTED);
		// With no MAF detected, a reply to 0F moves the next PID to 0B.
		DataHandlerService.pid_msg = "0F";
		reply(service, "41 0F 41 \r\r>");
		assertEquals("0B", DataHandlerService.pid_msg);

		// After the flags are cleared, a proper 41 10 reply marks a MAF, and the same 0F reply
		// then leads to 10 instead.
		DataHandlerService.MAF_TESTED = false;
		ReflectionHelpers.setStaticField(DataHandlerService.class, "maf_fault_flag", 0);
		DataHandlerService.pid_msg = "10";
		reply(service, "41 10 01 F4 \r\r>");
		assertTrue(DataHandlerService.MAF_DETECTED);
		DataHandlerService.pid_msg = "0F";
		reply(service, "41 0F 41 \r\r>");
		assertEquals("10", DataHandlerService.pid_msg);
	}

	@Test
	public void threeSpeedFaultsInARowCountAsTheEngineStopping() {
		DataHandlerService service = service();
		ReflectionHelpers.setStaticField(DataHandlerService.class, "setup_flag", true);
		ReflectionHelpers.setStaticField(DataHandlerService.class, "running_flag", true);
		ReflectionHelpers.setStaticField(DataHandlerService.class, "scan_fault_flag", 0);
		DataHandlerService.OBDSTATE = 4;
		DataHandlerService.pid_msg = "0D";
		// Faults 1 to 3 keep state 4 even though the second is ERROR rather than NO DATA, so both
		// strings count and the count carries across them.
		for (int fault = 1; fault <= 3; fault++) {
			reply(service, fault == 2 ? "ERROR\r\r>" : "NO DATA\r\r>");
			assertEquals(4, DataHandlerService.OBDSTATE);
		}
		// The fourth fault in a row drops the state to 2 and clears running_flag.
		reply(service, "NO DATA\r\r>");
		assertEquals(2, DataHandlerService.OBDSTATE);
		assertFalse(ReflectionHelpers.<Boolean>getStaticField(DataHandlerService.class, "running_flag"));
	}

	@Test
	public void aSampleIsWrittenThreeSecondsAfterTheLastAndALongGapCountsAsEightSeconds() {
		DataHandlerService service = service();
		DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		// The sample has a speed of 100 and a MAF; with timestampZero 2 s back, calculate writes
		// no row (getEndingId stays -1), and at 3 s back it writes the first.
		service.dataPoint.setSpdInt(100);
		DataHandlerService.MAF_DETECTED = true;
		service.timestampZero = System.currentTimeMillis() - 2000;
		service.calculate();
		assertEquals(-1, (int) db.getEndingId());
		service.timestampZero -= 1000;
		service.calculate();
		assertEquals(1, (int) db.getEndingId());

		double before = service.dataPoint.getMilageSum();
		// A 250 s gap counts as only 8 s: 100 × 0.621371 / 3600 × 8 ≈ 0.13808 miles, and the
		// running sum grows by the same amount.
		service.timestampZero = System.currentTimeMillis() - 250000;
		service.calculate();
		double eightSeconds = 100 * 0.621371 / 3600 * 8;
		assertEquals(eightSeconds, service.dataPoint.getMilage(), 1e-9);
		assertEquals(before + eightSeconds, service.dataPoint.getMilageSum(), 1e-9);
		assertEquals(0.5, new ApplicationMethods().o2volts(100), 1e-9);
	}

	@Test
	public void aNewTripStartsOnlyAfterAGapOfOverFiveMinutes() {
		DataHandlerService service = service();
		AppConfig.getInstance(RuntimeEnvironment.getApplication()).setTripCount(7);
		// A gap of exactly 300000 ms, five minutes, keeps trip 7; one millisecond more makes it 8.
		service.Increment_TripCount(300000L);
		assertEquals(7, AppConfig.getInstance(RuntimeEnvironment.getApplication()).getTripCount());
		service.Increment_TripCount(300001L);
		assertEquals(8, AppConfig.getInstance(RuntimeEnvironment.getApplication()).getTripCount());
	}
}
