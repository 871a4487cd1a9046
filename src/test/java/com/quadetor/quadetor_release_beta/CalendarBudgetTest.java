/*
 * Checks the Calendar and Budget screens opened from the main screen's overflow menu, using trips
 * that Seed writes straight into the database. Each test commits the preferences of a validated
 * user with a known adapter before building the AndroidHost. It then opens MainActivity through
 * the host, picks a menu item, and reads the views of whichever Activity ends up on top.
 */
package com.quadetor.quadetor_release_beta;

import static com.quadetor.quadetor_release_beta.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class CalendarBudgetTest {

	/**
	 * Read once per test instance. Calendar.SUNDAY is 1, so the value runs from 1 on Sunday to 7
	 * on Saturday, and it is used to work out grid slots.
	 */
	private final int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	private AndroidHost host;
	private MainActivity main;

	private void openMain() {
		// Must run before any other step of a test: the preferences are committed before the host
		// exists and the app starts.
		AndroidHost.prefs().putBoolean("userHasBeenValidated", true).putString("obd_device", "00:11:22:33:44:55").commit();
		host = new AndroidHost();
	}

	private Activity openFromMenu(String title) {
		// Each call starts a new MainActivity on top of the host's stack.
		main = (MainActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), null, -1);
		host.run(300);
		main.findViewById(R.id.icon_overflow_menu).performClick();
		host.choose(ShadowPopupMenu.getLatestPopupMenu(), title);
		return host.current();
	}

	/** Noon of the day the given number of days back. */
	private static long noon(int daysBack) {
		Calendar day = Calendar.getInstance();
		// Only the hour is fixed; minutes and seconds stay those of the current time.
		day.add(Calendar.DATE, -daysBack);
		day.set(Calendar.HOUR_OF_DAY, 12);
		return day.getTimeInMillis();
	}

	private static View cell(Activity calendar, String name, int slot) {
		// Cell ids are numbered from 1, so slot 23 of "box" is the view with id box24.
		return calendar.findViewById(calendar.getResources().getIdentifier(name + (slot + 1), "id", calendar.getPackageName()));
	}

	private static String box(Activity calendar, int slot) {
		return ((TextView) cell(calendar, "box", slot)).getText().toString();
	}

	@Test
	public void calendarShowsFourWeeksOfDailyRowsWithTodayInItsSlotAndTheSums() {
		openMain();
		// Calendar rows are written up to the day before the first day shown, which has trip 1,
		// the largest day (in most months it is in the month before); trip 2 was last Saturday,
		// trip 3 is today's.
		DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		db.createCalendarDataTable();
		db.writeCalendarData(Seed.date(dayOfWeek + 21), new double[] {0, 0, 0, 0, 0});
		Seed.trip(1, 7, noon(dayOfWeek + 20), 0.1, 0.004, 39.74, -104.99, 30);
		Seed.trip(2, 5, noon(dayOfWeek), 0.1, 0.004, 39.74, -104.99, 30);
		Seed.trip(3, 4, System.currentTimeMillis() - 30000, 0.1, 0.004, 39.74, -104.99, 30);

		Activity calendar = openFromMenu("Calendar");
		// The first opening brings the calendar rows up to the date Seed.date(1) gives; the screen
		// is then reopened so the grid is drawn from those rows.
		assertTrue(host.runUntil(10000, () -> db.getCalendarStartingDate(0) == Seed.date(1)));
		calendar.finish();
		calendar = openFromMenu("Calendar");
		// Slot 0 is dayOfWeek + 20 days back, where trip 1 lies, so today is slot dayOfWeek + 20.
		// On a Tuesday (3) today is slot 23, last Saturday (trip 2) is slot 20, and this Sunday is
		// slot 21.
		int today = dayOfWeek + 20;
		assertEquals("$0.04", box(calendar, today));
		assertEquals("$0.05", box(calendar, today - dayOfWeek));
		assertEquals("$0.00", box(calendar, today - dayOfWeek + 1));
		assertEquals("$0.07", box(calendar, 0));
		// Today's box is faded in proportion to the largest day: 0.04 / 0.07 ≈ 0.57.
		assertEquals(4 / 7f, cell(calendar, "box", today).getAlpha(), 0.01);
		assertEquals("3", text(calendar, R.id.SelectorTrips));
		// The totals cover the three trips: 0.07 + 0.05 + 0.04 = 0.16 dollars, and 0.7 + 0.5 + 0.4
		// = 1.6 miles.
		assertEquals("$0.16", text(calendar, R.id.SelectorGasCost));
		assertEquals("1.6", text(calendar, R.id.SelectorMiles));
		assertEquals("0.06", text(calendar, R.id.SelectorFuelUsed));

		// Day numbers are the real days, and today's box lies whole inside the grid.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DATE)),
				((TextView) cell(calendar, "numlabel", today)).getText().toString());
		assertTrue(cell(calendar, "box", today).getBottom() <= calendar.findViewById(R.id.calendarRL1).getHeight());
		CalendarMonthFragment grid = ((CalendarViewActivity) calendar).cmf;
		// The expected labels put the 1st in slot 9 and the 15th in slot 23, fourteen slots apart.
		// The month before ends on the 30th in slot 8, so slot 0, eight days earlier, is the 22nd.
		grid.today.set(2026, Calendar.DECEMBER, 15);
		grid.add_date_labels();
		List<String> days = new ArrayList<String>();
		for (int slot : new int[] {0, 8, 9, 23}) days.add(((TextView) cell(calendar, "numlabel", slot)).getText().toString());
		assertEquals(List.of("22", "30", "1", "15"), days);

		// Tapping the miles selector switches the boxes from cost to miles per day.
		calendar.findViewById(R.id.SelectorMiles).performClick();
		assertEquals("0.4", box(calendar, today));
		assertEquals("0.5", box(calendar, today - dayOfWeek));

		// Last week's miles come from the calendar rows that the task wrote.
		new CalendarSummaryTask(calendar).execute();
		// runUntil keeps the looper turning while the task completes.
		assertTrue(host.runUntil(5000, () -> AppConfig.getInstance(main).getMilesLastWeek() > 0));
		// Only trip 2, last Saturday, lies in last week; trip 1 is more than a week older than
		// that.
		assertEquals(0.5, AppConfig.getInstance(main).getMilesLastWeek(), 0.001);
	}

	@Test
	public void budgetShowsTheMonthsSpendingAndSavesTheNewBudgetOnClose() {
		openMain();
		Seed.trip(1, 10, System.currentTimeMillis() - 60000, 0.1, 0.4, 39.74, -104.99, 30);
		Activity budget = openFromMenu("Budget");
		String month = new SimpleDateFormat("MMMM").format(System.currentTimeMillis());
		assertEquals(month + " Budget", text(budget, R.id.BudgetAmountLabel));
		// The $150 budget less this trip's $10 spending leaves $140.
		assertEquals("$150.00", text(budget, R.id.BudgetAmount));
		assertEquals("$140.00", text(budget, R.id.UnUsedAmount));

		budget.findViewById(R.id.budget_icon_settings).performClick();
		host.run(100);
		Activity settings = host.current();
		SeekBar bar = settings.findViewById(R.id.mBudgetSetBar);
		// The budget is 25 per step of the bar, with a floor of 25: step 6 gives $150, step 8
		// gives $200, and step 0 gives $25.
		assertEquals(6, bar.getProgress());
		bar.setProgress(8);
		assertEquals("Budget: $200.00", text(settings, R.id.mBudgetSetBarLabel));
		settings.findViewById(R.id.mBudgetSetCloseButton).performClick();
		host.run(100);
		assertTrue(host.current() == budget);
		assertEquals("$200.00", text(budget, R.id.BudgetAmount));
		assertEquals("$190.00", text(budget, R.id.UnUsedAmount));
		// The new budget is shown at once but saved only when the budget screen closes.
		assertEquals(150, AppConfig.getInstance(budget).getMonthlyBudget());

		budget.findViewById(R.id.budget_close_button).performClick();
		host.run(100);
		assertEquals(200, AppConfig.getInstance(budget).getMonthlyBudget());
		assertEquals(200, android.preference.PreferenceManager.getDefaultSharedPreferences(budget).getInt("mMonthlyBudget", 0));
	}

	@Test
	public void budgetAFifthOverFillsTheGlassToTheTop() {
		openMain();
		// On the tests' 720-pixel screen, $181.50 of a $150 budget fills the glass exactly.
		Seed.trip(1, 1, System.currentTimeMillis() - 60000, 0.1, 72.6, 39.74, -104.99, 30);
		Activity budget = openFromMenu("Budget");
		assertTrue(host.current() == budget);
		// $181.50 is 150 × 1.21, and the unused amount is 150 − 181.50.
		assertEquals("-$31.50", text(budget, R.id.UnUsedAmount));
	}

	@Test
	public void budgetNeverGoesBelowTwentyFiveAndBackLeavesItUnsaved() {
		openMain();
		Activity budget = openFromMenu("Budget");
		budget.findViewById(R.id.budget_icon_settings).performClick();
		host.run(100);
		((SeekBar) host.current().findViewById(R.id.mBudgetSetBar)).setProgress(0);
		host.current().findViewById(R.id.mBudgetSetCloseButton).performClick();
		host.run(100);
		assertEquals("$25.00", text(budget, R.id.BudgetAmount));

		// Back closes without saving, so the stored budget stays 150 even though $25 was shown.
		budget.onBackPressed();
		host.run(100);
		assertTrue(host.current() == main);
		assertEquals(150, AppConfig.getInstance(budget).getMonthlyBudget());
	}
}
