/*
 * Launches the app the way a launcher would and provides the helpers the other tests share. launch
 * resolves this package's MAIN/LAUNCHER activity and builds it through create, start and resume.
 * click taps a preference row by key, and open follows the intent that tap started into the next
 * activity. Because activity classes are loaded by name, the result of launch or open is cast
 * unchecked to whatever type the caller assigns it to. Its own tests check that the launcher opens
 * the settings screen with a daily alarm and that about shows the app name.
 */
package org.belmebex.cachecleaner.ng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does: the activity comes from the manifest's MAIN/LAUNCHER entry. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Opens the launcher activity named by the manifest. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T launch() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Limiting the intent to this package keeps other launcher entries out of the resolution.
		final ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		final Class<T> activity = (Class<T>) Class.forName(info.activityInfo.name);
		// Passing the same intent means the activity sees what a launcher would send.
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Taps the preference with this key in the settings list. */
	static void click(PreferenceActivity activity, String key) {
		final ListView list = activity.getListView();
		final ListAdapter adapter = list.getAdapter();
		// Only the items of the screen's list adapter are searched; if none has the key, an
		// AssertionError names it.
		for (int i = 0; i < adapter.getCount(); i++)
			if (key.equals(((android.preference.Preference) adapter.getItem(i)).getKey())) {
				// The click passes no view, only the position and the adapter's id for that row.
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		throw new AssertionError("no preference " + key);
	}

	/** Taps the preference with this key and opens the activity that it starts. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(PreferenceActivity screen, String key) throws Exception {
		click(screen, key);
		// Takes the intent the tap queued and builds its activity with that same intent, so its
		// extras reach the new screen.
		final Intent started = shadowOf(screen).getNextStartedActivity();
		final Class<T> activity = (Class<T>) Class.forName(started.getComponent().getClassName());
		return Robolectric.buildActivity(activity, started).setup().get();
	}

	@Test
	public void launcherOpensTheSettingsScreen() throws Exception {
		final PreferenceActivity screen = launch();

		assertEquals(PrefsScreen.class, screen.getClass());
		assertNotNull(screen.findPreference("clean_now"));
		// With nothing stored, the frequency summary reads Daily, and launching alone schedules a
		// 24-hour alarm.
		assertEquals("Daily", screen.findPreference("frequency").getSummary());
		final AlarmManager am = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
		assertEquals(24 * 3600000L, shadowOf(am).getNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void aboutOpensItsScreen() throws Exception {
		final PreferenceActivity screen = launch();
		final Activity about = open(screen, "about");

		assertEquals(AboutActivity.class, about.getClass());
		// The second child of the layout's root holds the app name.
		final ViewGroup layout = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(about.getString(R.string.app_name), ((TextView) layout.getChildAt(1)).getText().toString());
	}
}
