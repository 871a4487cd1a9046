/*
 * Stands in for the device and the system around the app in Robolectric tests. The constructor
 * resets the app's statics and registers the DataHandlerService binder. start() and follow() keep
 * a stack of ActivityControllers: they start what the app launches, tear down what it finishes,
 * and deliver results. run() advances the main looper in step with the wall clock and feeds GPS
 * fixes from the simulated car. Tests build one host first, then start an Activity, and call run
 * or runUntil after each action so that posted work and Activity changes take effect.
 */
package com.quadetor.quadetor_release_beta;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.location.Location;
import android.location.LocationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import com.quadetor.stubs.Elm327;

/**
 * Does Android's part around the app under Robolectric: grants the manifest's permissions, turns
 * Bluetooth on, hands bindService the real DataHandlerService binder, starts the Activities the
 * app asks for (delivering results to the one that asked) and finishes the ones it closes, while
 * the main looper runs.
 */
public class AndroidHost {

	/** The adapter in the car, once plugged in. */
	public Elm327 car;
	/** Where the phone is; it moves with the car. */
	public double latitude = 39.7392, longitude = -104.9903;
	/**
	 * Wall-clock time of the last simulated fix; moveWithTheCar uses the gap since this time both
	 * for the distance travelled and for the two-second spacing.
	 */
	private long lastFix;

	/** Intents for other apps (browser, settings), which nothing here runs. */
	public final List<Intent> outside = new ArrayList<Intent>();
	/**
	 * The back stack, with the top last. Each entry keeps its requester and request code so that a
	 * result can be delivered when the entry finishes.
	 */
	private final List<Entry> stack = new ArrayList<Entry>();
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * One started Activity: its controller, the Activity that asked for it, the request code (-1
	 * for a plain start) and the intent.
	 */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Activity requester;
		int requestCode;
		Intent intent;
	}

	/** Starts the app's singletons and statics from a clean state, as a new process would. */
	public AndroidHost() {
		// Each test leaves the app's open database to the garbage collector, as the end of its
		// process would; the leak reports would hide the output.
		dalvik.system.CloseGuard.setEnabled(false);
		// The app's background tasks and timers of an earlier test end with it, as with its process.
		java.util.concurrent.CountDownLatch idle = new java.util.concurrent.CountDownLatch(1);
		// The latch opens only after every task queued earlier on the serial executor has run, so
		// an earlier test's tasks finish before the statics are reset. The wait is capped at
		// thirty seconds.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
		try {
			idle.await(30, java.util.concurrent.TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// Timer threads left over from an earlier test are stopped, so their tasks cannot run
		// against the freshly reset statics.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().equals("java.util.TimerThread") && thread.getName().startsWith("Timer-")) {
				thread.stop();
			}
		}
		// These fields are static and would otherwise carry values over from an earlier test;
		// resetting them gives each test first-launch values.
		ReflectionHelpers.setStaticField(AppConfig.class, "mConfig", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "mInstance", null);
		MainActivity.OBD_STATE = 0;
		MainActivity.mainActivityTripCount = 0;
		MainActivity.mainActivityTripType = 0;
		MainActivity.mService = null;
		MainActivity.connectTimerOn = false;
		MainSectionFragment.mShowingBack = false;
		ReflectionHelpers.setStaticField(MapSectionFragment.class, "updateLocTimerOn", false);
		MapSectionFragment.updateLocation_flag = false;
		DataHandlerService.mClients.clear();
		DataHandlerService.mChatService = null;
		DataHandlerService.OBDSTATE = 0;
		for (String flag : new String[] {"setup_flag", "running_flag", "setup_polled", "trip_timerOn", "timer_running"}) {
			ReflectionHelpers.setStaticField(DataHandlerService.class, flag, false);
		}
		ReflectionHelpers.setStaticField(DataHandlerService.class, "echo_on", true);
		DataHandlerService.poll_on = false;
		DataHandlerService.pid_msg = "0D";
		DataHandlerService.MAF_DETECTED = null;
		DataHandlerService.MAF_TESTED = false;
		DataHandlerService.lat = DataHandlerService.lng = DataHandlerService.alt = 0;
		DataHandlerService.old_lat = 0;
		Elm327.unplugAll();
		ShadowAlarmManager.setAutoSchedule(true);

		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		DataHandlerService service = Robolectric.buildService(DataHandlerService.class).create().get();
		Intent bind = new Intent(app, DataHandlerService.class);
		// Binding to DataHandlerService yields the binder of the one instance created just above,
		// so the app and the test work with the same service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataHandlerService.class),
				service.onBind(bind));
	}

	/** The app's stored settings, as AppConfig reads them when it starts. */
	public static android.content.SharedPreferences.Editor prefs() {
		// Returns an editor. Callers commit it before constructing the host, so the values are in
		// place when the app starts.
		return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	public static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the item of the popup menu with the given title. */
	public void choose(android.widget.PopupMenu menu, String title) {
		for (int i = 0; i < menu.getMenu().size(); i++) {
			if (menu.getMenu().getItem(i).getTitle().equals(title)) {
				// Every item with a matching title is clicked; run(200) then lets the app act on
				// the click.
				shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
			}
		}
		run(200);
	}

	/** Plugs the adapter into the car and pairs it with the phone. */
	public Elm327 plugIn(Elm327 adapter) {
		// lastFix restarts here, so the first fix comes two seconds after the adapter is plugged
		// in.
		car = adapter.plugIn();
		lastFix = System.currentTimeMillis();
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(adapter.address);
		shadowOf(device).setName(adapter.name);
		// The bonded set is replaced by this one device, so the app sees only this adapter as
		// paired.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(device)));
		return adapter;
	}

	/** Fires the app's repeating alarm that carries the given "Code", as when it comes due. */
	public void fireAlarm(int code) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Alarms without a "Code" extra read as -1 and so never match a code of zero or more.
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("Code", -1) == code) {
				alarms.fireAlarm(alarm);
				run(100);
				return;
			}
		}
		// Throws when no scheduled alarm carries the code, so a test cannot fire an alarm that was
		// never set.
		throw new IllegalStateException("no alarm with code " + code);
	}

	/** Starts the manifest's launcher Activity as the launcher does. */
	public Activity launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
	}

	public Activity start(Intent intent, Activity requester, int requestCode) {
		Entry top = top();
		// The old top is paused before the new Activity is created, following the platform's
		// order.
		if (top != null) top.controller.pause();
		Entry entry = new Entry();
		entry.intent = intent;
		entry.requester = requester;
		entry.requestCode = requestCode;
		Class<? extends Activity> cls;
		try {
			// Only Activities of this app are started, found by their component's class name.
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		entry.controller = Robolectric.buildActivity(cls, intent);
		// The entry goes on the stack before setup, so an Activity that finishes itself or starts
		// another during onCreate is already tracked when follow() runs.
		stack.add(entry);
		entry.controller.setup();
		return entry.controller.get();
	}

	/** Makes the Activity on top again from its saved state, as after the screen turns. */
	public Activity recreate() {
		// recreate replaces the Activity instance, so callers must use the one this method
		// returns.
		top().controller.recreate();
		run(300);
		return current();
	}

	/** The Activity on top, or null when the app has closed them all. */
	public Activity current() {
		Entry top = top();
		return top == null ? null : top.controller.get();
	}

	private Entry top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Lets the app run for the given time, with the main looper turning as on a device. */
	public void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		long last = System.currentTimeMillis();
		// Each pass advances the looper by exactly the real time since the previous pass, so
		// delayed messages fire in step with threads that use the wall clock. For example, passes
		// at 0, 12 and 23 ms idle the looper for 12 ms and then 11 ms.
		do {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			moveWithTheCar(now);
			follow();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		} while (System.currentTimeMillis() < end);
		// A final idle runs whatever is due now, and follow() applies the Activity changes that
		// this causes.
		shadowOf(Looper.getMainLooper()).idle();
		follow();
	}

	/** While the car drives, GPS fixes follow it north, one every two seconds. */
	private void moveWithTheCar(long now) {
		// No fix is sent before a car is plugged in, nor within two seconds of the last fix.
		if (car == null || now - lastFix < 2000) return;
		// Only latitude changes. At a speed of 60 over two seconds, it grows by 60 × 2000 /
		// 3600000 / 111 ≈ 0.0003 degrees.
		latitude += car.speed() * (now - lastFix) / 3600000.0 / 111.0;
		lastFix = now;
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAltitude(1600);
		fix.setAccuracy(5);
		fix.setTime(now);
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** Runs until the condition holds or the time is up; returns whether it held. */
	public boolean runUntil(long millis, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked after every 50 ms slice. When millis is zero or less, it is
		// never checked and false is returned.
		while (System.currentTimeMillis() < end) {
			run(50);
			if (condition.getAsBoolean()) return true;
		}
		return false;
	}

	private void follow() {
		boolean changed = true;
		// Repeats until a pass changes nothing, because starting or finishing one Activity can
		// make others start or finish.
		while (changed) {
			changed = false;
			org.robolectric.shadows.ShadowActivity.IntentForResult started;
			while ((started = nextStarted()) != null) {
				// Intents with no component, or for another package, are collected in outside and
				// not started.
				if (started.intent.getComponent() == null
						|| !started.intent.getComponent().getPackageName().equals(app.getPackageName())) {
					outside.add(started.intent);
					continue;
				}
				Entry asker = null;
				// The requester is the topmost Activity that is not finishing.
				for (int i = stack.size() - 1; i >= 0 && asker == null; i--) {
					if (!stack.get(i).controller.get().isFinishing()) asker = stack.get(i);
				}
				start(started.intent, asker == null ? null : asker.controller.get(), started.requestCode);
				changed = true;
			}
			// Walks from the top down, so removing entry i does not shift the entries still to be
			// visited.
			for (int i = stack.size() - 1; i >= 0; i--) {
				Entry entry = stack.get(i);
				Activity activity = entry.controller.get();
				if (!activity.isFinishing()) continue;
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				entry.controller.pause().stop().destroy();
				// A result is delivered only for a real request (requestCode of zero or more) and
				// only to a requester that is still alive.
				if (entry.requester != null && entry.requestCode >= 0 && !entry.requester.isFinishing()) {
					shadowOf(entry.requester).callOnActivityResult(entry.requestCode,
							shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				}
				// The Activity beneath resumes only when the removed entry was the top.
				if (wasTop && top() != null) top().controller.resume();
				changed = true;
			}
		}
	}

	private org.robolectric.shadows.ShadowActivity.IntentForResult nextStarted() {
		// Called through reflection; returns null once no started Activities are left, which ends
		// the loop in follow().
		return ReflectionHelpers.callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
				"getNextStartedActivityForResult");
	}
}
