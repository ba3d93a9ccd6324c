/*
 * Drives cleaning end to end. Each test writes files under the device folder with Device and
 * starts a run from the settings screen, a shortcut intent or the old-method preference. It then
 * checks the files, the packages table columns and the notification or toast. Every run taps a
 * preference and then waits on app.mCleanerTask, because assertions made before that wait would
 * see the task still running. setUp resets the folder as rooted and marks the first run done, so
 * launching shows the settings list. Amounts are read back from the notification by shown, which
 * rebuilds a line's format with a digit-capturing group.
 */
package org.belmebex.cachecleaner.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Cleaning on the stand-in device: Clean now, the old method, the root error and the shortcut run. */
@RunWith(RobolectricTestRunner.class)
public class CleanTest {
	/**
	 * The application must be a CleanerApp, because the tests read its mCleanerTask and
	 * mListerTask fields and call its formatSize.
	 */
	private final CleanerApp app = (CleanerApp) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() throws Exception {
		Device.reset(true);
		// Marks the first run done so that launching lands on the settings list rather than on a
		// first-run dialog.
		prefs.edit().putBoolean("first_run", false).commit();
	}

	private void cleanNow() throws Exception {
		// Taps clean_now on a fresh settings screen, then blocks until the cleaner task ends and
		// its posted results have run.
		StartTest.click(StartTest.launch(), "clean_now");
		Device.finish(app.mCleanerTask);
	}

	private String notification() {
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads notification id 0, so every result and error check relies on the app posting under
		// that id; the ticker text carries the amounts.
		return shadowOf(nm).getNotification(0).tickerText.toString();
	}

	/** The kB amount that the result notification shows in its line of this kind. */
	private long shown(int line) {
		final String text = notification();
		// Formats the line with a capturing pattern where the amount would go, for example (\d+)
		// followed by the kB string, so find picks out the number wherever the line sits in the
		// ticker.
		final Matcher matcher = Pattern.compile(app.getString(line, "(\\d+) " + app.getString(R.string.kB)))
				.matcher(text);
		// The full ticker text is the failure message, so a missing line shows what was actually
		// posted.
		assertTrue(text, matcher.find());
		return Long.parseLong(matcher.group(1));
	}

	@Test
	public void cleanNowCleansEachPackageAsItsRulesSay() throws Exception {
		Device.install("com.example.cached");
		Device.install("com.example.kept");
		// kept will not have its internal cache cleaned but may have its external one, so its 12
		// kB internal file must survive.
		Device.rules("com.example.kept", false, true);
		final File cachedInt = Device.file("data/data/com.example.cached/cache/a", 40);
		final File cachedExt = Device.file("mnt/sdcard/Android/data/com.example.cached/cache/b", 20);
		final File keptInt = Device.file("data/data/com.example.kept/cache/c", 12);
		// The apk under cache and the tombstone belong to no package, yet the run removes them
		// too.
		final File apk = Device.file("cache/download1.apk", 4);
		final File tombstone = Device.file("data/tombstones/tombstone_00", 4);

		cleanNow();

		assertFalse(cachedInt.exists() || cachedExt.exists() || apk.exists() || tombstone.exists());
		assertTrue(keptInt.exists());
		final long freedInt = Device.column("com.example.cached", "cleanedPrevInt");
		final long freedExt = Device.column("com.example.cached", "cleanedPrevExt");
		// These are lower bounds rather than equalities: the freed amounts are at least the sizes
		// written, 40 and 20 kB.
		assertTrue(freedInt >= 40 && freedExt >= 20);
		// After a single run, the running total equals the last run's amount.
		assertEquals(freedInt, Device.column("com.example.cached", "cleanedInt"));
		assertEquals(0, Device.column("com.example.cached", "sizeInt"));
		assertTrue(Device.column("com.example.kept", "sizeInt") >= 12);
		// Nothing was cleaned from kept's internal cache, so both of its counters stay 0.
		assertEquals(0, Device.column("com.example.kept", "cleanedPrevInt"));
		assertEquals(0, Device.column("com.example.kept", "cleanedInt"));
		// The notification shows the same kB amounts that the table recorded.
		assertEquals(freedInt, shown(R.string.notif_int_amt));
		assertEquals(freedExt, shown(R.string.notif_ext_amt));
	}

	@Test
	public void manyPackagesAreCleanedAndListedAcrossShellRestarts() throws Exception {
		// Worked numbers: external files go to i = 0, 15, ..., 105, which is eight files of 4 kB,
		// so at least 32 kB. Internal files go to app0, app10, ..., app110, which is twelve of 4
		// kB, so at least 48 kB.
		for (int i = 0; i < 120; i++) {
			Device.install("com.example.app" + i);
			if (i % 15 == 0)
				Device.file("mnt/sdcard/Android/data/com.example.app" + i + "/cache/b", 4);
		}
		final File[] cached = new File[12];
		for (int i = 0; i < 12; i++)
			cached[i] = Device.file("data/data/com.example.app" + i * 10 + "/cache/a", 4);

		cleanNow();

		for (File file : cached)
			assertFalse(file.exists());
		// app110 is the last package given a file, so checking it shows that the run reached the
		// far end of the list.
		assertTrue(Device.column("com.example.app110", "cleanedPrevInt") >= 4);
		assertTrue(shown(R.string.notif_int_amt) >= 48 && shown(R.string.notif_ext_amt) >= 32);

		// Fresh 8 kB files after the clean let the lister's measurement be told apart from the old
		// 4 kB sizes.
		for (int i = 0; i < 12; i++)
			Device.file("data/data/com.example.app" + i * 10 + "/cache/a", 8);
		final PackageListActivity list = StartTest.open(StartTest.launch(), "packages");
		Device.finish(app.mListerTask);

		// 121 is the 120 installed packages plus the app itself, which ListsTest shows appearing
		// in this list.
		assertEquals(121, list.getListView().getCount());
		for (int i = 0; i < 12; i++)
			assertTrue(Device.column("com.example.app" + i * 10, "sizeInt") >= 8);
	}

	@Test
	public void cleanNowWithNotificationsOffShowsAToast() throws Exception {
		// With notifications turned off, the result goes to a toast instead.
		prefs.edit().putBoolean("notification", false).commit();
		Device.install("com.example.cached");
		Device.file("data/data/com.example.cached/cache/a", 40);

		cleanNow();

		final long freedInt = Device.column("com.example.cached", "cleanedPrevInt");
		// The toast begins with the internal line, formatted by the app's own formatSize, followed
		// by a space before whatever comes next.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
				app.getString(R.string.notif_int_amt, app.formatSize(freedInt)) + " "));
	}

	@Test
	public void oldMethodCleansTheSdCardOnlyWithCleanSd() throws Exception {
		// No package is installed here, yet the old method still removes both files.
		prefs.edit().putBoolean("old_method", true).commit();
		final File internal = Device.file("data/data/com.example.cached/cache/a", 40);
		File external = Device.file("mnt/sdcard/Android/data/com.example.cached/cache/b", 20);

		cleanNow();

		assertFalse(internal.exists() || external.exists());
		// clean_sd was never set, yet the SD file went, so its default leaves SD cleaning on.
		assertTrue(shown(R.string.notif_int_amt) >= 40 && shown(R.string.notif_ext_amt) >= 20);

		prefs.edit().putBoolean("clean_sd", false).commit();
		external = Device.file("mnt/sdcard/Android/data/com.example.cached/cache/b", 20);

		cleanNow();

		// With clean_sd off, the old method leaves the SD cache alone.
		assertTrue(external.exists());
	}

	@Test
	public void cleaningAndListingWithoutRootPostTheRootError() throws Exception {
		// With no su in the device folder, every path below must report root_error.
		Device.reset(false);
		Device.install("com.example.cached");
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		cleanNow();
		assertEquals(app.getString(R.string.root_error), notification());

		// Clearing between steps makes each check read a notification posted by that step rather
		// than by the previous one.
		nm.cancelAll();
		StartTest.open(StartTest.launch(), "packages");
		Device.finish(app.mListerTask);
		assertEquals(app.getString(R.string.root_error), notification());

		nm.cancelAll();
		prefs.edit().putBoolean("old_method", true).commit();
		cleanNow();
		assertEquals(app.getString(R.string.root_error), notification());
	}

	@Test
	public void shortcutRunCleansThenCloses() throws Exception {
		Device.install("com.example.cached");
		final File cache = Device.file("data/data/com.example.cached/cache/a", 40);
		final File tombstone = Device.file("data/tombstones/tombstone_00", 4);

		final ShortcutHandler handler = Robolectric.buildActivity(ShortcutHandler.class,
				new Intent(Intent.ACTION_RUN)).setup().get();
		Device.finish(app.mCleanerTask);

		assertFalse(cache.exists() || tombstone.exists());
		// The handler finishes itself, so no screen stays open after a shortcut run.
		assertTrue(handler.isFinishing());
	}
}
