/*
 * Covers the settings screen's effects other than cleaning: shortcut intents, the repeating alarm
 * set from frequency and starttime, and the boot receiver. It also covers the first-run dialogs,
 * the donation link and the time picker. Dialogs are taken from ShadowAlertDialog's latest dialog
 * and answered with press, which drains the main looper so button handlers finish before the
 * assertions. Alarms are read from the AlarmManager shadow, and trigger milliseconds are turned
 * into a Calendar with at. setUp leaves first_run unset, so only tests that go through settled
 * skip the first-run dialogs.
 */
package org.belmebex.cachecleaner.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/** Shortcuts, the schedule, the first run, donate and the start time picker. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * One hour in milliseconds, used to compare alarm intervals.
	 */
	private static final long HOUR = 3600000L;
	private final CleanerApp app = (CleanerApp) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	@Before
	public void setUp() throws Exception {
		Device.reset(true);
	}

	/** The settings screen after the first run. */
	private PreferenceActivity settled() throws Exception {
		prefs.edit().putBoolean("first_run", false).commit();
		return StartTest.launch();
	}

	/** A shortcut named Clean now, with the app's icon, that starts ShortcutHandler with ACTION_RUN. */
	private void assertCleanNowShortcut(Intent shortcut) {
		// The launchable intent is nested inside the shortcut as its EXTRA_SHORTCUT_INTENT.
		final Intent run = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(ShortcutHandler.class.getName(), run.getComponent().getClassName());
		assertEquals(Intent.ACTION_RUN, run.getAction());
		assertEquals(app.getString(R.string.clean_now), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		final Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The icon is compared by resource name, since that is the form the shortcut extra
		// carries.
		assertEquals(app.getResources().getResourceName(R.drawable.icon), icon.resourceName);
	}

	private ShadowAlarmManager.ScheduledAlarm alarm() {
		// Peeks without removing, so alarm can be called more than once for the same alarm.
		return shadowOf(am).peekNextScheduledAlarm();
	}

	private static Calendar at(long millis) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		return calendar;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		// Button handlers may post work; idling runs it so the next assertion sees the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Searches depth-first and returns the first match in pre-order, or null if the tree has
		// none.
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				final T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void shortcutPreferenceBroadcastsTheShortcut() throws Exception {
		StartTest.click(settled(), "shortcut");

		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the most recent broadcast is checked as the shortcut install.
		final Intent install = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertCleanNowShortcut(install);
		assertEquals(app.getString(R.string.shortcut_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launcherPickerGetsTheShortcutBack() throws Exception {
		final Intent pick = new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(app.getPackageName());
		// The shortcut picker intent, limited to this package, must resolve to ShortcutHandler.
		assertEquals(ShortcutHandler.class.getName(),
				app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);

		final ShortcutHandler handler = Robolectric.buildActivity(ShortcutHandler.class, pick).setup().get();

		assertEquals(Activity.RESULT_OK, shadowOf(handler).getResultCode());
		assertCleanNowShortcut(shadowOf(handler).getResultIntent());
		assertTrue(handler.isFinishing());
	}

	@Test
	public void frequencyChangesRescheduleTheAlarm() throws Exception {
		final PreferenceActivity screen = settled();

		((ListPreference) screen.findPreference("frequency")).setValue("6");
		final Calendar now = Calendar.getInstance();
		// Setting frequency reschedules at once, without restarting the screen.
		final Calendar first = at(alarm().getTriggerAtMs());
		assertEquals(6 * HOUR, alarm().getIntervalMs());
		// The first trigger lies after now and at most 12 hours ahead.
		assertTrue(first.after(now) && first.getTimeInMillis() <= now.getTimeInMillis() + 12 * HOUR);
		// Calendar.HOUR is the 12-hour field, so 5 matches either 5:00 or 17:00.
		assertEquals(5, first.get(Calendar.HOUR));
		assertEquals(0, first.get(Calendar.MINUTE));

		((ListPreference) screen.findPreference("frequency")).setValue("0");
		// A frequency of 0 cancels the alarm outright.
		assertNull(alarm());
	}

	@Test
	public void alarmStartsACleaningRun() throws Exception {
		settled();

		// Sending the alarm's PendingIntent and then idling starts a run through ShortcutHandler
		// with ACTION_RUN, the same path a shortcut takes.
		alarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		final Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ShortcutHandler.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_RUN, started.getAction());
	}

	@Test
	public void bootReschedulesOnlyWithRunAtBoot() {
		// No settings screen is launched in this test, so any alarm can only come from the boot
		// broadcast.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alarm());

		// With run_at_boot set, boot schedules a daily alarm.
		prefs.edit().putBoolean("run_at_boot", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(24 * HOUR, alarm().getIntervalMs());
	}

	@Test
	public void firstRunWithRmWelcomes() throws Exception {
		// This folder under ROOT is the only setup that differs from the next test, which gets the
		// warning dialog instead of the welcome.
		new File(Device.ROOT, "data/data/" + app.getPackageName()).mkdirs();

		final PreferenceActivity cancelled = StartTest.launch();
		assertEquals(app.getString(R.string.welcome_title), shadowOf(dialog()).getTitle().toString());
		// Declining the welcome closes the screen and leaves first_run unset, so the welcome
		// returns on the next launch.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(cancelled.isFinishing());
		assertTrue(prefs.getBoolean("first_run", true));

		// Accepting stores first_run as false.
		StartTest.launch();
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(prefs.getBoolean("first_run", true));
	}

	@Test
	public void firstRunWithoutRmWarnsAboutBusybox() throws Exception {
		final PreferenceActivity installing = StartTest.launch();
		assertEquals(app.getString(R.string.warn_busybox_title), shadowOf(dialog()).getTitle().toString());
		// The positive button opens a store page and closes the screen.
		press(DialogInterface.BUTTON_POSITIVE);
		final Intent market = shadowOf(installing).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.jrummy.busybox.installer", market.getDataString());
		assertTrue(installing.isFinishing());

		StartTest.launch();
		// The neutral button moves on to the welcome dialog.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(app.getString(R.string.welcome_title), shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void donateOpensTheDonationPage() throws Exception {
		final PreferenceActivity screen = settled();
		StartTest.click(screen, "donate");

		final Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// Only the host of the link is checked.
		assertEquals("www.paypal.com", page.getData().getHost());
	}

	@Test
	public void startTimePickerSavesTheTimeAndShowsIt() throws Exception {
		PreferenceActivity screen = settled();
		StartTest.click(screen, "starttime");
		// The TimePicker is found by type, by walking the dialog's decor view.
		final TimePicker picker = find(dialog().getWindow().getDecorView(), TimePicker.class);
		picker.setCurrentHour(19);
		picker.setCurrentMinute(5);
		press(DialogInterface.BUTTON_POSITIVE);

		// The stored value is in 24-hour form, 19:05 here.
		assertEquals("19:05", prefs.getString("starttime", null));
		// The summary follows the system clock format: the default 12-hour format gives 7:05 PM,
		// and after TIME_12_24 is set to 24 a new launch shows 19:05.
		assertEquals("7:05 PM", screen.findPreference("starttime").getSummary());
		// The alarm moves to the new start hour at once.
		assertEquals(19, at(alarm().getTriggerAtMs()).get(Calendar.HOUR_OF_DAY));

		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
		screen = StartTest.launch();
		assertEquals("19:05", screen.findPreference("starttime").getSummary());
	}
}
