/*
 * Checks where the launcher Activity leads: to the login screen with the database created for a
 * new user, out to a browser for a password reset, and straight on to MainActivity for a user
 * already validated.
 */
package com.quadetor.quadetor_release_beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherOpensTheLoginScreenAndSetsUpTheDatabase() {
		AndroidHost host = new AndroidHost();
		host.launch();
		host.run(300);

		assertTrue(host.current() instanceof UserAuthorizationActivity);
		assertEquals("Login", ((TextView) host.current().findViewById(R.id.loginBtn)).getText().toString());
		DatabaseHelper db = DatabaseHelper.getInstance(host.current());
		assertTrue(db.checkTableExists("quadetor_data"));
		assertTrue(db.checkTableExists("quadetor_calendar_data"));
		assertTrue(db.checkTableExists("quadetor_user_info"));
		// A fresh database holds no trips, and its first timestamp reads 0.
		assertEquals(0, db.getFirstTimestamp());
		// The trips and places are the app's own, out of other apps' reach.
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("quadetor_tank.db").exists());
	}

	@Test
	public void forgotMyPasswordOpensTheResetPageInABrowser() {
		AndroidHost host = new AndroidHost();
		host.launch().findViewById(R.id.forgotBtn).performClick();
		host.run(100);

		// The browser intent names no component of this app, so the host records it in outside and
		// does not start it.
		assertEquals(android.content.Intent.ACTION_VIEW, host.outside.get(0).getAction());
		assertEquals("http://tank.fuelmeter.example/accounts/password/reset/", host.outside.get(0).getDataString());
	}

	@Test
	public void aValidatedUserGoesStraightOnToTheMainScreen() {
		// Committed before the host is built and the launcher starts, so the launcher reads the
		// flag when it is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("userHasBeenValidated", true).commit();
		AndroidHost host = new AndroidHost();
		UserAuthorizationActivity login = (UserAuthorizationActivity) host.launch();
		host.run(300);

		// The login screen finished itself, and the host's follow() has destroyed it.
		assertTrue(login.isDestroyed());
		assertTrue(MainActivity.getInstance() != null && !MainActivity.getInstance().isFinishing());
	}
}
