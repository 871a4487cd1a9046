/*
 * Checks login, sign-up, vehicle selection, uploads, row cleanup and CSV export against a
 * TankServer started fresh before each test. The asserts read the server's users, points, uploads
 * and outbox. Most tests start the app through an AndroidHost. They begin either from the
 * launcher, via logIn or openSignUp, or straight at MainActivity via mainWithRows after seeding
 * preferences and rows. Background work is set off with fireAlarm and awaited with runUntil. Local
 * effects are read from AppConfig and from SQL on quadetor_data through column.
 */
package com.quadetor.quadetor_release_beta;

import static com.quadetor.quadetor_release_beta.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quadetor.stubs.TankServer;

@RunWith(RobolectricTestRunner.class)
public class TankTest {

	private TankServer tank;
	private AndroidHost host;
	/**
	 * The Robolectric application, whose AppConfig and DatabaseHelper instances the tests inspect.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startTheServer() throws Exception {
		tank = TankServer.start();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void offline() {
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * Launches from the launcher, fills in both fields and clicks login; it returns the login
	 * activity because later steps may put another one in front.
	 */
	private Activity logIn(String user, String password) {
		host = new AndroidHost();
		Activity login = host.launch();
		type(login, R.id.UserName, user);
		type(login, R.id.Password, password);
		login.findViewById(R.id.loginBtn).performClick();
		return login;
	}

	@Test
	public void loggingInFetchesTheUserVehicleAndMaxTripThenSetsUpTheAdapter() throws Exception {
		// The server user has one point of trip 7, which login must copy into the trip count.
		tank.addUser("dana", "pw", "dana@mail.example", 201).points.add(new JSONObject().put("trip_no", "7"));
		Activity login = logIn("dana", "pw");
		assertTrue(host.runUntil(10000, () -> host.current() instanceof SetupOBDActivity));
		assertEquals("User Validated", text(login, R.id.loginBtn));
		AppConfig config = AppConfig.getInstance(app);
		assertEquals("2012 Civic", config.getVehicle());
		assertEquals(1.8f, config.getDisplacement(), 0.001);
		assertEquals("28", config.getMpgCity());
		assertEquals(7, config.getTripCount());
		assertEquals("dana", config.getAuthUser());
		assertTrue(config.getUserHasBeenValidated());
		// getUserInfoFromDB gives year, model, driveline and user name, in that order.
		assertEquals(Arrays.asList("2012", "Civic", "front-wheel drive", "dana"),
				Arrays.asList(DatabaseHelper.getInstance(app).getUserInfoFromDB()));

		// Going through both set-up buttons must leave a live, unfinished MainActivity.
		host.current().findViewById(R.id.OBDSetupButton).performClick();
		host.run(200);
		host.current().findViewById(R.id.FinishSetupButton).performClick();
		host.run(500);
		assertTrue(MainActivity.getInstance() != null && !MainActivity.getInstance().isFinishing());
	}

	@Test
	public void aWrongPasswordFailsAndAsksToTryAgain() {
		tank.addUser("dana", "pw", "dana@mail.example", 201);
		Activity login = logIn("dana", "nope");
		// The button shows the failure text and then Try Again; the password is cleared and the
		// user stays unvalidated on the same screen.
		assertTrue(host.runUntil(10000, () -> "User Validation Failed".equals(text(login, R.id.loginBtn))));
		assertTrue(host.runUntil(3000, () -> "Try Again".equals(text(login, R.id.loginBtn))));
		assertEquals("", text(login, R.id.Password));
		assertTrue(host.current() == login);
		assertFalse(AppConfig.getInstance(app).getUserHasBeenValidated());
	}

	@Test
	public void aFailedBackgroundLoginShowsTheWarningOnTheNextResume() {
		tank.addUser("dana", "new password", "dana@mail.example", 201);
		// The stored password differs from the server's, so the background login at start fails.
		AndroidHost.prefs().putBoolean("userHasBeenValidated", true).putString("auth_user", "dana")
				.putString("auth_passw", "old password").putString("obd_device", "00:11:22:33:44:55").commit();
		host = new AndroidHost();
		host.launch();
		// The login fails in the background; MainActivity shows the warning when it next resumes,
		// which is at once if the failure came first.
		assertTrue(host.runUntil(10000, () -> AppConfig.getInstance(app).getLoginHasFailed()
				|| host.current() instanceof RaiseWarningActivity));
		MainActivity main = MainActivity.getInstance();
		// If MainActivity is still in front, opening export and coming back makes it resume, and
		// it shows the warning then.
		if (host.current() == main) {
			main.findViewById(R.id.icon_export).performClick();
			host.run(100);
			host.current().onBackPressed();
			host.run(200);
		}
		assertTrue(host.current() instanceof RaiseWarningActivity);
		assertEquals("There was an error sending data to the Tankwise server.", text(host.current(), R.id.warningDialog));
		// Showing the warning clears the failure flag.
		assertFalse(AppConfig.getInstance(app).getLoginHasFailed());
	}

	/** Opens sign-up from the login screen; the vehicle selector opens over it at once. */
	private Activity openSignUp() {
		host = new AndroidHost();
		host.launch().findViewById(R.id.createUserBtn).performClick();
		host.run(300);
		return host.current();
	}

	private void pick(Activity selector, String row) {
		ListView list = selector.findViewById(R.id.makeList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are Pairs whose second value is the shown text; a missing row throws an
			// AssertionError that names it.
			if (((android.util.Pair<?, ?>) list.getAdapter().getItem(i)).second.equals(row)) {
				shadowOf(list).performItemClick(i);
				// The 600 ms run lets the selector load the next level.
				host.run(600);
				return;
			}
		}
		throw new AssertionError(row + " not listed");
	}

	private static List<String> rows(Activity selector) {
		ListView list = selector.findViewById(R.id.makeList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((String) ((android.util.Pair<?, ?>) list.getAdapter().getItem(i)).second);
		return rows;
	}

	@Test
	public void vehicleSelectorStepsThroughMakesYearsAndModelsAndHandsBackTheModel() {
		Activity selector = openSignUp();
		assertTrue(selector instanceof VehicleSelectorActivity);
		// The makes load first as three rows; picking one then lists its years with 2015 first.
		assertTrue(host.runUntil(5000, () -> rows(selector).size() == 3));
		assertEquals(Arrays.asList("Ford", "Honda", "Toyota"), rows(selector));
		pick(selector, "Honda");
		assertEquals("2015", rows(selector).get(0));
		pick(selector, "2015");
		// A year with no models puts the message in titleBox, and back returns to the year list.
		assertTrue(host.runUntil(5000, () -> text(selector, R.id.titleBox).startsWith("There are no")));
		assertEquals("There are no Honda vehicles in the database for model year 2015", text(selector, R.id.titleBox));

		selector.onBackPressed();
		host.run(100);
		assertEquals("2015", rows(selector).get(0));
		pick(selector, "2012");
		assertTrue(host.runUntil(5000, () -> rows(selector).size() == 1));
		// A model row shows the name and the engine on two lines.
		assertEquals("Civic Automatic\n4 cylinders 1.8 liter", rows(selector).get(0));
		pick(selector, "Civic Automatic\n4 cylinders 1.8 liter");
		assertTrue(host.runUntil(5000, () -> text(selector, R.id.titleBox).contains("Model: Civic")));
		assertTrue(text(selector, R.id.titleBox).contains("Driveline: front-wheel drive"));

		selector.findViewById(R.id.selectBtn).performClick();
		host.run(300);
		assertTrue(host.current() instanceof UserRegistrationActivity);
		// selectBtn returns to registration with vehicle_pk set to the chosen model's key, 201.
		assertEquals(201, (int) UserRegistrationActivity.vehicle_pk);
	}

	@Test
	public void signingUpPostsTheFormAndOpensTheLoginScreen() {
		// vehicle_pk is set beforehand because backing out of the selector skips picking a model.
		UserRegistrationActivity.vehicle_pk = 301;
		Activity selector = openSignUp();
		selector.onBackPressed();
		host.run(100);
		Activity signUp = host.current();
		type(signUp, R.id.regUserName, "erin");
		type(signUp, R.id.regPassword, "secret");
		type(signUp, R.id.regEmailAdd, "erin@mail.example");
		signUp.findViewById(R.id.regLoginBtn).performClick();
		// regSpacer shows the progress text at once, before the server answers.
		assertEquals("Creating User", text(signUp, R.id.regSpacer));
		assertTrue(host.runUntil(10000, () -> host.current() instanceof UserAuthorizationActivity));

		// The server stored the form as sent, and the app moved to the login screen with
		// isFirstLaunch set and the user name saved.
		TankServer.User erin = tank.users.get("erin");
		assertEquals("secret", erin.password);
		assertEquals("erin@mail.example", erin.email);
		assertEquals(301, erin.vehicle);
		assertEquals("erin", AppConfig.getInstance(app).getAuthUser());
		assertTrue(host.current().getIntent().getBooleanExtra("isFirstLaunch", false));
	}

	@Test
	public void signUpRefusesATakenNameEmptyFieldsABadEmailAndNoConnection() {
		tank.addUser("erin", "x", "erin@mail.example", 101);
		UserRegistrationActivity.vehicle_pk = 301;
		Activity selector = openSignUp();
		selector.onBackPressed();
		host.run(100);
		Activity signUp = host.current();

		// The checks run name, password, email, in that order, each shown in regSpacer; only with
		// all three valid is the server asked, and it refuses the taken name and leaves its
		// password unchanged.
		signUp.findViewById(R.id.regLoginBtn).performClick();
		assertEquals("Please Enter a User Name", text(signUp, R.id.regSpacer));
		type(signUp, R.id.regUserName, "erin");
		signUp.findViewById(R.id.regLoginBtn).performClick();
		assertEquals("Please Enter a Password", text(signUp, R.id.regSpacer));
		type(signUp, R.id.regPassword, "secret");
		type(signUp, R.id.regEmailAdd, "erin at mail");
		signUp.findViewById(R.id.regLoginBtn).performClick();
		assertEquals("Invalid Email Address", text(signUp, R.id.regSpacer));
		type(signUp, R.id.regEmailAdd, "erin@mail.example");
		signUp.findViewById(R.id.regLoginBtn).performClick();
		assertTrue(host.runUntil(10000, () -> "User Name Already Exists".equals(text(signUp, R.id.regSpacer))));
		assertEquals("x", tank.users.get("erin").password);

		// When offline, the click shows its message on the button itself, not in regSpacer.
		offline();
		signUp.findViewById(R.id.regLoginBtn).performClick();
		assertEquals("No Internet Connection", text(signUp, R.id.regLoginBtn));
	}

	/** A signed-in user's main screen, with 20 rows of trip 3 waiting to go up. */
	private MainActivity mainWithRows(String password) {
		tank.addUser("dana", "pw", "dana@mail.example", 201);
		AndroidHost.prefs().putBoolean("userHasBeenValidated", true).putString("auth_user", "dana")
				.putString("auth_passw", password).putString("obd_device", "00:11:22:33:44:55").commit();
		host = new AndroidHost();
		// Twenty rows of trip 3 begin two minutes ago, so all lie in the past, and date_loaded 0
		// leaves them waiting to upload.
		Seed.trip(3, 20, System.currentTimeMillis() - 120000, 0.05, 0.002, 39.74, -104.99, 30);
		MainActivity main = (MainActivity) host.start(new Intent(app, MainActivity.class), null, -1);
		host.run(300);
		return main;
	}

	/**
	 * Returns the first column of every result row as text.
	 */
	private static List<String> column(String sql) {
		Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null);
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) values.add(cursor.getString(0));
		cursor.close();
		return values;
	}

	@Test
	public void hourlyAlarmUploadsRowsInFifteensAndChangedTripTypes() throws Exception {
		mainWithRows("pw");
		// Alarm 7 sends the 20 rows in batches of 15 and 5 and stamps each with today's iDate.
		host.fireAlarm(7);
		List<JSONObject> points = tank.users.get("dana").points;
		assertTrue(host.runUntil(10000, () -> points.size() == 20));
		assertEquals(Arrays.asList(15, 5), tank.uploads);
		assertEquals(Arrays.asList(ApplicationMethods.iDate()), column("SELECT DISTINCT date_loaded FROM quadetor_data"));

		// After the trip type changes, the next alarm sends it without uploading any rows again,
		// and tt_has_updated returns to 0.
		DatabaseHelper.getInstance(app).updateTripType(3, 2);
		host.fireAlarm(7);
		assertTrue(host.runUntil(10000, () -> column("SELECT DISTINCT tt_has_updated FROM quadetor_data").equals(Arrays.asList("0"))));
		assertEquals(Arrays.asList(15, 5), tank.uploads);
		for (JSONObject point : points) {
			assertEquals("3", point.getString("trip_no"));
			assertEquals("2", point.getString("trip_type"));
		}
	}

	@Test
	public void theJanitorDeletesUploadedRowsOverAMonthOldOnceThereAreOverAHundred() {
		mainWithRows("pw");
		// Forty days before now, in milliseconds.
		long old = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
		Seed.trip(1, 100, old, 0.05, 0.002, 39.74, -104.99, 30);
		android.database.sqlite.SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
		// Trip 1's 100 old rows are marked as uploaded; with these and the 20 new ones, all 120
		// rows remain after the alarm.
		db.execSQL("UPDATE quadetor_data SET date_loaded = ? WHERE trip_number = ?", new Object[] {20261101, 1});
		host.fireAlarm(7);
		assertTrue(host.runUntil(10000, () -> tank.users.get("dana").points.size() == 20));
		host.run(500);
		assertEquals(Arrays.asList("120"), column("SELECT count(*) FROM quadetor_data"));

		// One more old uploaded row makes the next alarm delete every old row, leaving the 20 new
		// ones.
		Seed.trip(2, 1, old, 0.05, 0.002, 39.74, -104.99, 30);
		DatabaseHelper.getInstance(app).getWritableDatabase()
				.execSQL("UPDATE quadetor_data SET date_loaded = ? WHERE trip_number = ?", new Object[] {20261101, 2});
		host.fireAlarm(7);
		assertTrue(host.runUntil(10000, () -> column("SELECT count(*) FROM quadetor_data").equals(Arrays.asList("20"))));
	}

	@Test
	public void uploadButtonOfTheLoginResetSendsTheRowsToo() {
		MainActivity main = mainWithRows("pw");
		// The login reset screen's upload button shows Uploading Data, sends all 20 rows and
		// returns to the main screen.
		main.findViewById(R.id.Login_Reset).performClick();
		host.run(200);
		Activity upload = host.current();
		upload.findViewById(R.id.uploadBtn).performClick();
		assertEquals("Uploading Data", text(upload, R.id.uploadBtn));
		assertTrue(host.runUntil(10000, () -> tank.users.get("dana").points.size() == 20));
		assertTrue(host.runUntil(5000, () -> host.current() == main));
	}

	@Test
	public void refusedUploadsLeaveRowsUnsentAndTripTypesTryTwice() {
		// With the wrong password the server refuses everything: no batches arrive, date_loaded
		// stays 0 and tt_has_updated ends at 3.
		mainWithRows("wrong");
		DatabaseHelper.getInstance(app).updateTripType(3, 2);
		host.fireAlarm(7);
		assertTrue(host.runUntil(10000, () -> column("SELECT DISTINCT tt_has_updated FROM quadetor_data").equals(Arrays.asList("3"))));
		assertEquals(Arrays.asList("0"), column("SELECT DISTINCT date_loaded FROM quadetor_data"));
		assertTrue(tank.uploads.isEmpty());

		// A refused batch stays unsent when the next one goes through.
		DataUploadTask upload = new DataUploadTask(app);
		// sendData(15) fails under the wrong password; after the right one is set, sendData(5)
		// succeeds and marks only 5 rows, so 15 stay at 0.
		assertFalse(upload.sendData(15));
		AppConfig.getInstance(app).setAuthPass("pw");
		assertTrue(upload.sendData(5));
		assertEquals(Arrays.asList("15"), column("SELECT count(*) FROM quadetor_data WHERE date_loaded = 0"));
	}

	@Test
	public void exportIconMailsTheCsvOrWarnsWhenRefusedOrOffline() throws Exception {
		MainActivity main = mainWithRows("pw");
		// The server has one point of trip 1, which the mailed CSV must carry.
		tank.users.get("dana").points.add(new JSONObject().put("trip_no", "1").put("miles", "0.5"));
		File mail = new File(tank.outbox, "dana@mail.example.csv");
		// Deleting any earlier file lets exists() show that this export wrote it.
		mail.delete();
		main.findViewById(R.id.icon_export).performClick();
		host.run(100);
		host.current().findViewById(R.id.email_button).performClick();
		assertTrue(host.runUntil(5000, mail::exists));
		// The first data line's second field is 1, the trip number of that point.
		assertEquals("1", Files.readAllLines(mail.toPath()).get(1).split(",")[1]);
		assertTrue(host.current() == main);

		// A wrong password makes the server refuse, which shows the email warning; OK closes it.
		AppConfig.getInstance(app).setAuthPass("wrong");
		main.findViewById(R.id.icon_export).performClick();
		host.run(100);
		host.current().findViewById(R.id.email_button).performClick();
		assertTrue(host.runUntil(5000, () -> host.current() instanceof RaiseWarningActivity));
		assertEquals("Something bad happened and the email didn't work", text(host.current(), R.id.warningDialog));
		host.current().findViewById(R.id.ok_button).performClick();
		host.run(100);

		// When offline, the warning shows the no-internet text instead.
		offline();
		main.findViewById(R.id.icon_export).performClick();
		host.run(100);
		host.current().findViewById(R.id.email_button).performClick();
		host.run(100);
		assertEquals("You're not connected to the internet", text(host.current(), R.id.warningDialog));
	}
}
