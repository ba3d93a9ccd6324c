/*
 * Checks the list screens reached from settings: the package list that the lister task fills, and
 * the statistics list filled after a clean. It also checks how old_method enables and disables
 * those screens. setUp installs zulu with 40 kB internal and 20 kB external cache, and alpha with
 * 8 kB internal, so size order and name order differ. Rows are read through rows and names, which
 * force the ListView to lay out its children. Every check of a choice goes back to the packages
 * table through Device.column. Each list opened by packages waits on app.mListerTask before it is
 * read.
 */
package org.belmebex.cachecleaner.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The package list, the statistics and the method switch, opened from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	private final CleanerApp app = (CleanerApp) RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Device.reset(true);
		// Skips the first-run dialog so that launch shows the settings list.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("first_run", false).commit();
		Device.install("com.example.zulu");
		Device.install("com.example.alpha");
		Device.file("data/data/com.example.zulu/cache/a", 40);
		Device.file("mnt/sdcard/Android/data/com.example.zulu/cache/b", 20);
		Device.file("data/data/com.example.alpha/cache/c", 8);
	}

	private PackageListActivity packages() throws Exception {
		final PackageListActivity list = StartTest.open(StartTest.launch(), "packages");
		Device.finish(app.mListerTask);
		return list;
	}

	/** The rows the list shows, laid out. */
	private static List<View> rows(ListActivity activity) {
		final ListView list = activity.getListView();
		// A ListView has no children until it is laid out; populateItems creates them, so
		// getChildCount gives the row count.
		shadowOf(list).populateItems();
		final List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<String> names(ListActivity activity) {
		final List<String> names = new ArrayList<>();
		for (View row : rows(activity))
			names.add(text(row, R.id.name));
		return names;
	}

	@Test
	public void packageListShowsMeasuredSizesAndKeepsTheChecks() throws Exception {
		final PackageListActivity list = packages();

		// Rows are found by label rather than by position, since the order depends on sort_by.
		final View zulu = rows(list).get(names(list).indexOf("zulu"));
		final long sizeInt = Device.column("com.example.zulu", "sizeInt");
		final long sizeExt = Device.column("com.example.zulu", "sizeExt");
		assertTrue(sizeInt >= 40 && sizeExt >= 20);
		// The checkbox labels reuse the notification lines, with the measured size passed through
		// formatSize.
		assertEquals(app.getString(R.string.notif_int_amt, app.formatSize(sizeInt)), text(zulu, R.id.check_int));
		assertEquals(app.getString(R.string.notif_ext_amt, app.formatSize(sizeExt)), text(zulu, R.id.check_ext));
		assertTrue(((CheckBox) zulu.findViewById(R.id.check_int)).isChecked());

		// Unchecking writes to the table at once, while cleanExt stays 1, so each checkbox maps to
		// its own column.
		zulu.findViewById(R.id.check_int).performClick();
		assertEquals(0, Device.column("com.example.zulu", "cleanInt"));
		assertEquals(1, Device.column("com.example.zulu", "cleanExt"));

		// check_none_ext clears cleanExt for every package, alpha included, but leaves cleanInt
		// alone; the row is fetched again to see the redrawn box.
		shadowOf(list).clickMenuItem(R.id.check_none_ext);
		assertEquals(0, Device.column("com.example.alpha", "cleanExt"));
		assertEquals(1, Device.column("com.example.alpha", "cleanInt"));
		assertFalse(((CheckBox) rows(list).get(names(list).indexOf("alpha")).findViewById(R.id.check_ext)).isChecked());
	}

	@Test
	public void packageListSortsAndRefreshes() throws Exception {
		final PackageListActivity list = packages();
		// The default order is by name ignoring case; a case-sensitive sort would put Cache
		// Cleaner NG before alpha.
		assertEquals(List.of("alpha", "Cache Cleaner NG", "zulu"), names(list));

		// sort switches to size order and stores SIZE in sort_by, so zulu's 60 kB or more now
		// leads alpha's 8 kB.
		shadowOf(list).clickMenuItem(R.id.sort);
		assertEquals(List.of("zulu", "alpha", "Cache Cleaner NG"), names(list));
		assertEquals("SIZE", PreferenceManager.getDefaultSharedPreferences(app).getString("sort_by", null));

		// Adding 100 kB gives alpha at least 108 kB, so once refresh reruns the lister, alpha
		// overtakes zulu.
		Device.file("data/data/com.example.alpha/cache/d", 100);
		shadowOf(list).clickMenuItem(R.id.refresh);
		Device.finish(app.mListerTask);
		assertEquals(List.of("alpha", "zulu", "Cache Cleaner NG"), names(list));
	}

	@Test
	public void listingThatEndsAfterARotationOrInTheBackgroundIsShown() throws Exception {
		// The screen is built directly rather than from settings, so app.mListerTask is the task
		// this screen started.
		final ActivityController<PackageListActivity> screen = Robolectric.buildActivity(PackageListActivity.class).setup();
		final PackageListActivity.ListerTask rotated = app.mListerTask;
		// The task is captured before recreate and must still deliver to the new instance; the
		// click below proves this by writing cleanInt.
		screen.recreate();
		Device.finish(rotated);
		rows(screen.get()).get(names(screen.get()).indexOf("zulu")).findViewById(R.id.check_int).performClick();
		assertEquals(0, Device.column("com.example.zulu", "cleanInt"));

		shadowOf(screen.get()).clickMenuItem(R.id.refresh);
		final PackageListActivity.ListerTask background = app.mListerTask;
		// The refresh task ends while the screen is stopped, yet the list must still hold all
		// three packages once the screen returns.
		screen.pause().saveInstanceState(new Bundle()).stop();
		Device.finish(background);
		screen.restart().start().resume();
		assertEquals(3, screen.get().getListView().getCount());
	}

	@Test
	public void statsShowTheCleanedAmountsInEitherOrder() throws Exception {
		final PreferenceActivity screen = StartTest.launch();
		StartTest.click(screen, "clean_now");
		Device.finish(app.mCleanerTask);
		// The app's own package, which appears in the package list, is absent from this list.
		final ListActivity stats = StartTest.open(screen, "stats");

		assertEquals(List.of("alpha", "zulu"), names(stats));
		final View zulu = rows(stats).get(1);
		final String freedInt = app.getString(R.string.notif_int_amt,
				app.formatSize(Device.column("com.example.zulu", "cleanedInt")));
		assertEquals(freedInt, text(zulu, R.id.overall_int));
		// After a single clean, the overall and previous amounts are equal.
		assertEquals(freedInt, text(zulu, R.id.previous_int));
		assertEquals(app.getString(R.string.notif_ext_amt,
				app.formatSize(Device.column("com.example.zulu", "cleanedExt"))), text(zulu, R.id.overall_ext));

		// Size order puts zulu, which freed more, first; the choice is shared with the package
		// list through sort_by.
		shadowOf(stats).clickMenuItem(R.id.sort);
		assertEquals(List.of("zulu", "alpha"), names(stats));
		assertEquals("SIZE", PreferenceManager.getDefaultSharedPreferences(app).getString("sort_by", null));
	}

	@Test
	public void oldMethodSwitchesPackagesAndStatsForCleanSd() throws Exception {
		PreferenceActivity screen = StartTest.launch();
		// By default packages and stats are enabled and clean_sd is not; old_method flips all
		// three.
		assertTrue(screen.findPreference("packages").isEnabled() && screen.findPreference("stats").isEnabled());
		assertFalse(screen.findPreference("clean_sd").isEnabled());

		StartTest.click(screen, "old_method");
		assertFalse(screen.findPreference("packages").isEnabled() || screen.findPreference("stats").isEnabled());
		assertTrue(screen.findPreference("clean_sd").isEnabled());

		// A fresh launch restores the same state from the stored preference.
		screen = StartTest.launch();
		assertFalse(screen.findPreference("packages").isEnabled() || screen.findPreference("stats").isEnabled());
		assertTrue(screen.findPreference("clean_sd").isEnabled());

		StartTest.click(screen, "old_method");
		assertTrue(screen.findPreference("packages").isEnabled() && screen.findPreference("stats").isEnabled());
		assertFalse(screen.findPreference("clean_sd").isEnabled());
	}
}
