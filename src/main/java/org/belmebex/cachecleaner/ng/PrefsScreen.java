/*
 * Settings screen that drives the cleaner: it loads the preference layout and routes clicks on
 * action entries to the cleaner task, a home-screen shortcut, a donation link or other activities.
 * It reacts to setting changes by refreshing summaries, toggling which entries are enabled and
 * rescheduling the alarm through Receiver.setupAlarm. The running cleaner task lives in the
 * application object, so this activity only lends it a context: it attaches itself in onResume and
 * hands back the application context in onSaveInstanceState. On first launch a shell probe for rm
 * and a root request run behind non-cancelable dialogs, and the first_run flag is cleared only
 * once the welcome dialog is accepted.
 */
package org.belmebex.cachecleaner.ng;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class PrefsScreen extends PreferenceActivity implements
	SharedPreferences.OnSharedPreferenceChangeListener,
	Preference.OnPreferenceClickListener {
    /**
     * Application object that owns the shared cleaner task; it is set in onCreate, and every later
     * callback assumes it is non-null.
     */
    private CleanerApp mApp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// Window features have to be requested before the content is set up, so this call must stay
	// ahead of super.onCreate and addPreferencesFromResource.
	getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	super.onCreate(savedInstanceState);
	mApp = (CleanerApp) getApplication();
	addPreferencesFromResource(R.xml.prefs);
	getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
		R.drawable.icon);
	// All six action entries share this activity as their click listener and onPreferenceClick
	// tells them apart by key, so a key renamed in the XML must be renamed there too; a key
	// missing from the XML makes findPreference return null and this chain throw.
	getPreferenceScreen().findPreference("clean_now")
		.setOnPreferenceClickListener(this);
	getPreferenceScreen().findPreference("shortcut")
		.setOnPreferenceClickListener(this);
	getPreferenceScreen().findPreference("donate")
		.setOnPreferenceClickListener(this);
	getPreferenceScreen().findPreference("packages")
		.setOnPreferenceClickListener(this);
	getPreferenceScreen().findPreference("stats")
		.setOnPreferenceClickListener(this);
	getPreferenceScreen().findPreference("about")
		.setOnPreferenceClickListener(this);

	// With overwrite false an alarm is registered only if none exists yet, so opening the screen
	// keeps a cleaning time that is already scheduled.
	Receiver.setupAlarm(getApplicationContext(), false);

	// first_run defaults to true, so a fresh install goes through the first-run dialogs; only the
	// welcome dialog's Proceed button stores false.
	if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
		"first_run", true))
	    firstRun();
    }

    @Override
    protected void onResume() {
	super.onResume();

	// Reattach a cleaner task started earlier, possibly before a configuration change, so it
	// reports to the visible activity.
	if (mApp.mCleanerTask != null)
	    mApp.mCleanerTask.setContext(this);

	// Update summary that shows current settings
	CharSequence selected = ((ListPreference) getPreferenceScreen()
		.findPreference("frequency")).getEntry();
	getPreferenceScreen().findPreference("frequency").setSummary(selected);
	// Summaries are refreshed on every resume, not only on change, because the change listener is
	// active only between onResume and onPause.
	selected = ((TimePickerPreference) getPreferenceScreen().findPreference(
		"starttime")).getTime();
	getPreferenceScreen().findPreference("starttime").setSummary(selected);

	// Paired with the unregister in onPause, so changes are observed only while the screen is in
	// front.
	getPreferenceScreen().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);

	// The package list and stats apply only to the new method and SD-card cleaning only to the old
	// one; the same branch is repeated in onSharedPreferenceChanged, and both copies must stay in
	// step.
	if (((CheckBoxPreference) getPreferenceScreen().findPreference(
		"old_method")).isChecked()) {
	    getPreferenceScreen().findPreference("packages").setEnabled(false);
	    getPreferenceScreen().findPreference("stats").setEnabled(false);
	    getPreferenceScreen().findPreference("clean_sd").setEnabled(true);
	} else {
	    getPreferenceScreen().findPreference("packages").setEnabled(true);
	    getPreferenceScreen().findPreference("stats").setEnabled(true);
	    getPreferenceScreen().findPreference("clean_sd").setEnabled(false);
	}
    }

    @Override
    protected void onPause() {
	super.onPause();
	getPreferenceScreen().getSharedPreferences()
		.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
	super.onSaveInstanceState(state);
	// Give the task the application context so it no longer refers to this instance, which may be
	// destroyed and recreated; onResume hands it the new instance.
	if (mApp.mCleanerTask != null)
	    mApp.mCleanerTask.setContext(mApp);
    }

    @Override
    public void onSharedPreferenceChanged(
	    SharedPreferences sharedPreferences, String key) {
	// Each branch re-reads the value from the preference widget rather than from
	// sharedPreferences.
	if (key.equals("frequency")) {
	    // Update summary
	    CharSequence selected = ((ListPreference) getPreferenceScreen()
		    .findPreference("frequency")).getEntry();
	    // Both schedule keys end by calling setupAlarm with overwrite true, which cancels the
	    // current alarm and registers one for the new time or interval.
	    getPreferenceScreen().findPreference("frequency").setSummary(
		    selected);
	    // Register an alarm (overwrite if it already exists)
	    Receiver.setupAlarm(mApp, true);

	} else if (key.equals("starttime")) {
	    // Update summary
	    CharSequence selected = ((TimePickerPreference) getPreferenceScreen()
		    .findPreference("starttime")).getTime();
	    getPreferenceScreen().findPreference("starttime").setSummary(
		    selected);
	    // Register an alarm (overwrite if it already exists)
	    Receiver.setupAlarm(mApp, true);

	} else if (key.equals("old_method")) {
	    // Same enablement rule as in onResume, applied as soon as the checkbox flips.
	    if (((CheckBoxPreference) getPreferenceScreen().findPreference(
		    "old_method")).isChecked()) {
		getPreferenceScreen().findPreference("packages").setEnabled(
			false);
		getPreferenceScreen().findPreference("stats").setEnabled(false);
		getPreferenceScreen().findPreference("clean_sd").setEnabled(
			true);
	    } else {
		getPreferenceScreen().findPreference("packages").setEnabled(
			true);
		getPreferenceScreen().findPreference("stats").setEnabled(true);
		getPreferenceScreen().findPreference("clean_sd").setEnabled(
			false);
	    }
	}
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
	boolean retval = true;

	// Each click builds a fresh task chosen by the old_method flag (default false) and replaces
	// whatever task the application held.
	if (preference.getKey().equals("clean_now")) {
	    // Start the cleaner task
	    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
		    "old_method", false))
		mApp.mCleanerTask = new CleanerTaskOld(this);
	    else
		mApp.mCleanerTask = new CleanerTask(this);

	    mApp.mCleanerTask.execute();

	} else if (preference.getKey().equals("shortcut")) {
	    // Create a shortcut to the cleaner
	    createShortcut();

	} else if (preference.getKey().equals("donate")) {
	    // Open the donation page
	    final Intent intent = new Intent(Intent.ACTION_VIEW);
	    // Opens a fixed donation URL in whichever app handles ACTION_VIEW for it.
	    intent.setData(Uri
		    .parse("https://www.paypal.com/cgi-bin/webscr?"
			    + "cmd=_donations&business=YOUR_PAYPAL_ID&lc=GB&item_name=J%2e%20Doe&"
			    + "item_number=CacheCleaner&currency_code=EUR&bn=PP%2dDonationsBF%3abtn_donateCC_LG_global%2egif%3aNonHosted"));
	    startActivity(intent);

	} else if (preference.getKey().equals("packages")) {
	    final Intent intent = new Intent(getApplicationContext(),
		    PackageListActivity.class);
	    startActivity(intent);

	} else if (preference.getKey().equals("stats")) {
	    final Intent intent = new Intent(getApplicationContext(),
		    StatsActivity.class);
	    startActivity(intent);

	} else if (preference.getKey().equals("about")) {
	    final Intent intent = new Intent(getApplicationContext(),
		    AboutActivity.class);
	    startActivity(intent);

	} else {
	    // Unhandled keys return false so the default click handling still applies.
	    retval = false;
	}

	return retval;
    }

    /**
     * Asks the launcher, by broadcast, to add a home-screen icon whose intent targets
     * ShortcutHandler with ACTION_RUN, which ShortcutHandler.onCreate turns into a cleaning run;
     * the toast is shown whether or not any launcher accepts the broadcast.
     */
    private void createShortcut() {
	// Create an intent
	final Intent shortcutIntent = new Intent(getApplicationContext(),
		ShortcutHandler.class);
	// Make the intent look like from the launcher
	shortcutIntent.setAction(Intent.ACTION_RUN);
	// NEW_TASK lets the home screen start it outside the launcher's task; CLEAR_TOP removes
	// anything stacked above an existing instance.
	shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

	// Create an intent for the launcher
	final Intent launchIntent = new Intent();
	launchIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	launchIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
		getString(R.string.clean_now));
	final Parcelable iconResource = Intent.ShortcutIconResource
		.fromContext(this, R.drawable.icon);
	launchIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
		iconResource);

	// Tell the launcher to put the shortcut on the home screen
	launchIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
	sendBroadcast(launchIntent);
	Toast.makeText(this, R.string.shortcut_toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Probes for a working rm through a plain shell: after writing the export path it creates a
     * test file in the app's data directory, removes it and echoes rm's exit status. Only a first
     * output line of exactly 0 gives true; a non-zero status, an exception from exec, or a closed
     * stream (readLine returns null and the comparison throws) all end in the catch and give
     * false.
     */
    private boolean checkRm() {
	Process process = null;
	BufferedWriter pOut = null;
	BufferedReader pIn = null;
	boolean retval = false;

	try {
	    // Check if rm command exists
	    process = Runtime.getRuntime().exec("sh");
	    pOut = new BufferedWriter(new OutputStreamWriter(
		    process.getOutputStream()), 512);
	    pIn = new BufferedReader(new InputStreamReader(
		    process.getInputStream()), 32);
	    pOut.write(CleanerApp.exportPath);
	    pOut.write("echo test > /data/data/org.belmebex.cachecleaner.ng/"
		    + "test-rm\n");
	    pOut.write("rm /data/data/org.belmebex.cachecleaner.ng/"
		    + "test-rm > /dev/null; echo $?;\n");
	    pOut.write("exit;\n");
	    pOut.flush();
	    if (!pIn.readLine().contentEquals("0"))
		throw new Exception();
	    // Waits for the shell to run its exit command before finally destroys the process.
	    process.waitFor();

	    retval = true;

	} catch (Exception e) {
	    // If an exception occurs, it means that the rm command is not
	    // available
	} finally {
	    if (process != null)
		process.destroy();
	}

	return retval;
    }

    /**
     * Non-cancelable welcome dialog: Cancel closes the screen and leaves first_run true, so the
     * whole first-run flow repeats on the next launch; Proceed asks for root and then commits
     * first_run as false.
     */
    private void welcome() {
	new AlertDialog.Builder(this).setIcon(R.drawable.icon)
		.setTitle(getString(R.string.welcome_title))
		.setMessage(getString(R.string.welcome))
		.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
			    public void onClick(
				    DialogInterface dialoginterface, int i) {
				finish();
			    }
			})
		.setPositiveButton(getString(R.string.proceed),
			new DialogInterface.OnClickListener() {
			    public void onClick(
				    DialogInterface dialoginterface, int i) {
				enableRoot();

				// Disable first run
				PreferenceManager
					.getDefaultSharedPreferences(
						PrefsScreen.this)
					.edit()
					.putBoolean("first_run",
						false).commit();
			    }
			}).setCancelable(false).show();
    }

    /**
     * Starts su, has it echo got_root and returns true only if that exact line comes back; a
     * refusal, a missing su binary or an empty stream end in the catch with false. The process is
     * destroyed right afterwards, so no root shell stays open.
     */
    private boolean enableRoot() {
	boolean retval = false;
	Process process = null;
	BufferedWriter pOut = null;
	BufferedReader pIn = null;

	try {
	    process = Runtime.getRuntime().exec("su");
	    pOut = new BufferedWriter(new OutputStreamWriter(
		    process.getOutputStream()), 512);
	    pIn = new BufferedReader(new InputStreamReader(
		    process.getInputStream()), 512);
	    pOut.write("echo got_root;\n");
	    pOut.flush();
	    if (pIn.readLine().compareTo("got_root") != 0)
		throw new Exception();

	    retval = true;

	} catch (Exception e) {
	    // 'retval' is set to false by default
	} finally {
	    if (process != null)
		process.destroy();
	}

	return retval;
    }

    /**
     * When rm fails the probe, a non-cancelable warning offers three choices: Cancel closes the
     * screen, the install button opens an installer's store page and closes the screen, and Ignore
     * goes on to the welcome dialog. The first two leave first_run true. When rm works, the
     * welcome dialog follows directly.
     */
    private void firstRun() {
	// Check if the rm command exists
	if (!checkRm())
	    // Display a warning pop-up
	    new AlertDialog.Builder(this)
		    .setIcon(R.drawable.icon)
		    .setTitle(getString(R.string.warn_busybox_title))
		    .setMessage(getString(R.string.warn_busybox))
		    .setNegativeButton(getString(R.string.cancel),
			    new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialoginterface, int i) {
				    finish();
				}
			    })
		    .setPositiveButton(getString(R.string.install_now),
			    new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialoginterface, int i) {
				    final Intent intent = new Intent(
					    Intent.ACTION_VIEW);
				    intent.setData(Uri
					    .parse("market://details?id="
						    + "com.jrummy.busybox.installer"));
				    startActivity(intent);
				    finish();
				}
			    })
		    .setNeutralButton(getString(R.string.ignore),
			    new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialoginterface, int i) {
				    welcome();
				}
			    }).setCancelable(false).show();
	else
	    welcome();
    }
}
