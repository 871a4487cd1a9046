/*
 * Drives MainActivity for a validated user with a known adapter and one seeded trip. After taps on
 * its icons, a recreate, a month change and direct calls, the tests read the text, drawables and
 * preferences the screen produces. In tests that use the open helper, it runs first: it commits
 * preferences, builds the AndroidHost, seeds the user and trip, and starts the screen.
 */
package com.quadetor.quadetor_release_beta;

import static com.quadetor.quadetor_release_beta.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.PopupMenu;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private AndroidHost host;
	private MainActivity main;

	/** Opens the main screen of a signed-in user whose adapter is known, with today's trip 1. */
	private void open() {
		AndroidHost.prefs().putBoolean("userHasBeenValidated", true).putString("auth_user", "dana")
				.putString("obd_device", "00:11:22:33:44:55").commit();
		host = new AndroidHost();
		Seed.user("Dana", "2012", "Civic");
		Seed.trip(1, 10, System.currentTimeMillis() - 40000, 0.05, 0.002, 39.74, -104.99, 30);
		main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), null, -1);
		host.run(500);
	}

	@Test
	public void mainScreenGreetsTheUserAndShowsTheCurrentTrip() {
		open();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Before 12 is morning, after 17 is evening, and 12 through 17 is afternoon; so 17:30,
		// which is hour 17, is still afternoon.
		String part = hour < 12 ? "Good Morning" : hour > 17 ? "Good Evening" : "Good Afternoon";
		assertEquals(part + ", Dana", text(main, R.id.name));
		assertEquals("2012 Civic", text(main, R.id.vehicle));
		// This week's 0.5 miles come from the seeded trip; with no earlier trips, last week has 0
		// miles.
		assertEquals("0.5 miles this week (0 miles last week)", text(main, R.id.monthly_miles));
		assertEquals("Type: None", text(main, R.id.trip_type_display));
		// 0.5 miles on 0.02 of fuel gives 25.000 miles per gallon.
		assertEquals("25.000", text(main, R.id.mpg_window));
		assertEquals("0.500", text(main, R.id.milage_window));
		assertEquals("0.020", text(main, R.id.fuel_used_window));
		assertEquals("$0.05", text(main, R.id.cost_window));
	}

	@Test
	public void trendMarkIsRedAboveTenPercentGreenBelowFivePercentAndBlackOtherwise() {
		open();
		AppConfig config = AppConfig.getInstance(main);
		config.milesLastWeek = 70;
		// Last week's 70 miles make 10 a day, so by today 10 * day of week are expected.
		double expected = 10 * Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		assertEquals(R.drawable.triangle_red, trendMark(config, expected * 1.2));
		assertEquals(R.drawable.black_bar, trendMark(config, expected * 1.05));
		assertEquals(R.drawable.triangle_green, trendMark(config, expected * 0.9));
		assertEquals(R.drawable.black_bar, trendMark(config, 4));
	}

	private int trendMark(AppConfig config, double weeklyMiles) {
		config.setWeeklyMiles((float) weeklyMiles);
		// setGreeting is what picks the trend mark, so it is rerun after each change to the weekly
		// miles.
		ReflectionHelpers.callInstanceMethod(main.mainFragment, "setGreeting");
		// Reads the resource id that the background drawable was created from.
		return shadowOf(main.findViewById(R.id.miles_indicator).getBackground()).getCreatedFromResId();
	}

	@Test
	public void metricIconSwitchesLabelsAndFiguresBothWays() {
		open();
		main.findViewById(R.id.icon_metric).performClick();
		host.run(100);
		assertEquals("Metric Units. Please price petrol in liters.", ShadowToast.getTextOfLatestToast());
		assertEquals("L/100km", text(main, R.id.mpg_title));
		assertEquals("km", text(main, R.id.milage_title));
		// 0.5 miles is 0.805 km and 0.02 gallons is 0.076 litres, so 0.0757 / 0.8047 × 100 ≈ 9.409
		// litres per 100 km.
		assertEquals("9.409", text(main, R.id.mpg_window));
		assertEquals("0.805", text(main, R.id.milage_window));
		assertEquals("0.076", text(main, R.id.fuel_used_window));
		assertEquals("0.8 km this week (0 km last week)", text(main, R.id.monthly_miles));

		main.findViewById(R.id.icon_metric).performClick();
		host.run(100);
		assertEquals("Imperial Units. Please price gasoline in gallons.", ShadowToast.getTextOfLatestToast());
		assertEquals("MPG", text(main, R.id.mpg_title));
		assertEquals("0.500", text(main, R.id.milage_window));
	}

	@Test
	public void aNewMonthStartsTheMonthlyMilesFromZero() {
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		// The month key is year × 100 + month, with Calendar's zero-based month plus 1; the third
		// month of year Y gives Y × 100 + 3.
		int month = lastMonth.get(Calendar.YEAR) * 100 + lastMonth.get(Calendar.MONTH) + 1;
		AndroidHost.prefs().putInt("currentMonth", month).putBoolean("Month_Reset", false).putFloat("monthly_miles", 40).commit();
		host = new AndroidHost();
		Seed.trip(1, 10, lastMonth.getTimeInMillis(), 4, 0.1, 39.74, -104.99, 30);
		main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), null, -1);
		host.run(300);
		// A stored month that differs from the current one clears the monthly miles and stores the
		// current month.
		assertEquals(0, AppConfig.getInstance(main).getMonthlyMiles(), 0.001);
		assertEquals(ApplicationMethods.iMonth(), android.preference.PreferenceManager.getDefaultSharedPreferences(main).getInt("currentMonth", 0));
	}

	@Test
	public void switchButtonFlipsBetweenSummaryAndCostPerMile() {
		open();
		main.findViewById(R.id.switch_button).performClick();
		host.run(200);
		assertEquals("Cost Per Mile", text(main, R.id.metricLabel));
		assertTrue(main.findViewById(R.id.metricView).getBackground() instanceof CircleAnimation);
		// The card's other face is swapped out, so views of the face not shown are gone and
		// findViewById returns null.
		assertEquals(null, main.findViewById(R.id.mpg_window));

		main.findViewById(R.id.switch_button).performClick();
		host.run(200);
		assertEquals("25.000", text(main, R.id.mpg_window));
		assertEquals(null, main.findViewById(R.id.metricView));
	}

	@Test
	public void theScreenMadeAgainStillFlipsItsCard() {
		open();
		// recreate returns a new instance; the old main is no longer the screen on top.
		MainActivity again = (MainActivity) host.recreate();
		again.findViewById(R.id.switch_button).performClick();
		host.run(200);
		assertEquals("Cost Per Mile", text(again, R.id.metricLabel));
	}

	@Test
	public void costPerMileCircleShowsNoInfinityAndIsClearBeforeATrip() {
		open();
		main.findViewById(R.id.switch_button).performClick();
		host.run(200);
		main.messageMSF(3, new double[7]);
		host.run(200);
		CircleAnimation circle = (CircleAnimation) main.findViewById(R.id.metricView).getBackground();
		// Only zero figures have been passed, and the last frame's text must still be a plain
		// dollar amount.
		assertEquals("$0.00", ReflectionHelpers.getField(circle.getFrame(circle.getNumberOfFrames() - 1), "mText"));

		int[] alpha = {-1};
		// The Canvas only records the paint of the circle drawn. alpha stays -1 if no circle is
		// drawn, so the test also fails when nothing is drawn.
		new CircleDrawable(.3f, 0, "").draw(new Canvas() {
			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				alpha[0] = paint.getAlpha();
			}
		});
		assertEquals(0, alpha[0]);
	}

	@Test
	public void fuelIconSetsThePriceFromThreeDigits() {
		open();
		main.findViewById(R.id.icon_mark_fuel).performClick();
		host.run(100);
		MarkFuelingEventActivity fuel = (MarkFuelingEventActivity) host.current();
		NumberPicker dollars = fuel.findViewById(R.id.fuelnumberPicker_1);
		NumberPicker tenths = fuel.findViewById(R.id.fuelnumberPicker_2);
		NumberPicker cents = fuel.findViewById(R.id.fuelnumberPicker_3);
		// Each picker holds one digit: dollars, tenths and cents. The defaults 2, 5, 0 read $2.50,
		// and 3, 4, 9 read $3.49.
		assertEquals(2, dollars.getValue());
		assertEquals(5, tenths.getValue());
		assertEquals(0, cents.getValue());

		dollars.setValue(3);
		tenths.setValue(4);
		cents.setValue(9);
		fuel.findViewById(R.id.FuelBottomButton).performClick();
		// The button's label changes at the click itself; the price is checked as saved only after
		// the screen has closed.
		assertEquals("Price Set at: $3.49", text(fuel, R.id.FuelBottomButton));
		host.run(100);
		assertTrue(host.current() == main);
		assertEquals(3.49f, AppConfig.getInstance(main).getFuelPrice(), 0.001);
		assertEquals(3.49f, android.preference.PreferenceManager.getDefaultSharedPreferences(main).getFloat("fuel_price", 0), 0.001);

		// A language with no country has no currency of its own.
		Locale locale = Locale.getDefault();
		// Only checks that the fuel screen still opens under a locale with no country.
		Locale.setDefault(new Locale("en"));
		try {
			main.findViewById(R.id.icon_mark_fuel).performClick();
			host.run(100);
			assertTrue(host.current() instanceof MarkFuelingEventActivity);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void overflowMenuOpensCalendarAndBudgetAndClosesTheApp() {
		open();
		main.findViewById(R.id.icon_overflow_menu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();

		// The same menu object is used for each choice; each screen is closed back to main before
		// the next choice.
		host.choose(menu, "Calendar");
		assertTrue(host.current() instanceof CalendarViewActivity);
		host.current().findViewById(R.id.calendar_close_button).performClick();
		host.run(100);
		host.choose(menu, "Budget");
		assertTrue(host.current() instanceof BudgetViewActivity);
		host.current().findViewById(R.id.budget_close_button).performClick();
		host.run(100);
		assertTrue(host.current() == main);
		host.choose(menu, "Close Quadetor");
		// "Close Quadetor" finishes the main screen itself.
		assertTrue(main.isFinishing());
	}
}
