/*
 * Serves both as the launcher's shortcut picker target and as the runner of a cleaning pass. For
 * ACTION_CREATE_SHORTCUT it returns a shortcut description as its result and finishes. For
 * ACTION_RUN, sent by the home-screen icon or by Receiver, it starts a cleaner task in the
 * application object, unless one already exists, in which case it reattaches that task to itself.
 */
package org.belmebex.cachecleaner.ng;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;

public class ShortcutHandler extends Activity {
    private CleanerApp mApp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	mApp = (CleanerApp) getApplication();

	if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
	    // Start the shortcut creation process
	    createShortcut();
	    finish();

	} else if (Intent.ACTION_RUN.equals(getIntent().getAction())) {
	    // Start the cleaner task
	    if (mApp.mCleanerTask == null) {
		if (PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("old_method", false))
		    mApp.mCleanerTask = new CleanerTaskOld(this, true);
		else
		    mApp.mCleanerTask = new CleanerTask(this, true);

		mApp.mCleanerTask.execute();

	    } else
		mApp.mCleanerTask.setContext(this);
	}
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Hand the task the application context so the task can outlive this activity without pointing
	// at it.
	if (mApp.mCleanerTask != null)
	    mApp.mCleanerTask.setContext(mApp);
    }

    private void createShortcut() {
	// Create an intent
	final Intent shortcutIntent = new Intent(getApplicationContext(),
		ShortcutHandler.class);
	// Make the intent look like from the launcher
	shortcutIntent.setAction(Intent.ACTION_RUN);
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

	// Tell the launcher to install the shortcut
	setResult(RESULT_OK, launchIntent);
    }
}
