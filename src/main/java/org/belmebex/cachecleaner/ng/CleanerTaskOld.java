/*
 * Cleans caches in two bulk passes, not one per package. Each pass opens its own root shell and
 * points CACHE_PATH at a wildcard over every package directory. It measures with du, removes the
 * caches, measures again and returns the kB freed. The storage pass runs only when clean_sd is on,
 * and mState tells the dialog which pass is running.
 */
package org.belmebex.cachecleaner.ng;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CleanerTaskOld extends CleanerTask {

	public enum State { INT, EXT };
	
	/**
	 * Starts at INT, is switched on the background thread, and is read on the UI thread whenever
	 * the dialog is rebuilt, so a recreated dialog shows the current pass.
	 */
	private State mState = State.INT;
	
	public CleanerTaskOld(Context context, boolean exitWhenDone) {
		super(context, exitWhenDone);
	}
	
	public CleanerTaskOld(Context context) {
		this(context, false);
	}
	
	
	@Override
	public void showProgressDialog() {
		if(mContext instanceof Activity) {
			mPD = new ProgressDialog(mContext);

			// Sets the way the ProgressDialog will appear - always runs indeterminate
			mPD.setTitle(mContext.getString(R.string.please_wait));
			mPD.setMessage(mContext.getString(mState == State.INT ? R.string.cleaning_cache_int : R.string.cleaning_cache_ext));
			mPD.setCancelable(false);
			// Indeterminate because this subclass never publishes counts; onProgressUpdate here
			// only changes the message.
			mPD.setIndeterminate(true);
			mPD.show();
		}
	}
	
	@Override
	protected long[] doInBackground(Void... params) {
		// Acquire a wake lock
		final PowerManager.WakeLock wl = ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CacheCleaner NG");
		wl.acquire();

		long res[] = new long[2];
		res[0] = clean("/data/data/*");
		mState = State.EXT;
		// The empty values only trigger onProgressUpdate on the UI thread, which swaps the dialog
		// message to the storage pass.
		publishProgress(new Integer[] {});

		// -1 stays when the storage pass is skipped; Notifier shows any value under 4 as an empty
		// amount.
		res[1] = -1;
		if(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("clean_sd", true)) {
			res[1] = clean("/mnt/sdcard/Android/data/*");
		}

		// Release the wake lock
		wl.release();
		
		return res;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		if(mPD == null)
			return;
		
		if(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("clean_sd", true))
			mPD.setMessage(mContext.getString(R.string.cleaning_cache_ext));
	}
	
	private long clean(String path) {
		BufferedWriter pOut = null;
		BufferedReader pIn = null;
		Process process = null;
		final boolean cleanSearchSuggestions = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("search_suggestions", false);
		
		long count = -1, count_new;
		try {
			// Spawn the root shell
			process = Runtime.getRuntime().exec("su");
			pOut = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()), 512);
			pIn = new BufferedReader(new InputStreamReader(process.getInputStream()), 512);

			
			// Set PATH
			pOut.write(CleanerApp.exportPath);
			
			// Set path and get size
			pOut.write("export CACHE_PATH=\"" + path + "\"\n" + CleanerApp.duCmd);

			// Get size
			pOut.write("sync;\n");
			pOut.flush();
			count = Integer.valueOf(pIn.readLine().split("\\s")[0]);
			// A zero total skips removal and keeps 0 as the result.
			if(count != 0) {
				// Remove all and subtract the remaining size
				pOut.write(CleanerApp.rmCacheCmd);
				if(cleanSearchSuggestions) pOut.write(CleanerApp.rmSuggestionsCmd);
				// Get new size
				pOut.write(CleanerApp.duCmd);
				pOut.write("sync;\n");
				pOut.write(CleanerApp.duCmd);
				pOut.write("sync;\n");
				pOut.flush();
				count_new = Integer.valueOf(pIn.readLine().split("\\s")[0]);
				// Example: 5000 before and 120 after gives 4880 freed; if both rm forms fail,
				// rmCacheCmd's -2 is the line read, and the result becomes 0.
				if(count > 0 && count_new == -2) count = 0;
				else count -= count_new;
			}
			
			// Clean download cache
			pOut.write("busybox rm -Rf /cache/download*.apk || rm -R /cache/download*.apk;\n");
			pOut.write("busybox rm -Rf /data/local/download/download*.apk || rm -R /data/local/download/download*.apk;\n");

			// Flush and close the shell
			pOut.write("sync;\n");
			pOut.write("exit;\n");
			pOut.flush();
			pOut.close();
			pIn.close();
			process.waitFor();
		} catch(Exception e) {
			// Any failure returns -1 for this pass and kills its shell; the other pass still runs.
			mError = true;
			e.printStackTrace();
			count = -1;
			if(process != null) process.destroy();
		}

		return count;
	}
}
