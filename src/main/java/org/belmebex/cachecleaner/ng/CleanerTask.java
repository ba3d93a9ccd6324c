package org.belmebex.cachecleaner.ng;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * For each installed package, runs du and rm in a root shell over its cache in /data and on the sd
 * card, records per-package figures in the packages table, and returns the freed totals {internal,
 * external}.
 */
public class CleanerTask extends AsyncTask<Void, Integer, long[]> {
	
	protected ProgressDialog mPD = null;
	protected Context mContext;
	protected boolean mError = false;
	protected final boolean mExitWhenDone;
	
	public CleanerTask(Context context, boolean exitWhenDone) {
		mContext = context;
		mExitWhenDone = exitWhenDone;
	}
	
	public CleanerTask(Context context) {
		this(context, false);
	}
	
	
	public void setContext(Context context) {
		mContext = context;
		if(mPD != null) {
			mPD.dismiss();
			showProgressDialog();
		}
	}
	
	public void showProgressDialog() {
		if(mContext instanceof Activity) {
			mPD = new ProgressDialog(mContext);

			// Sets the way the ProgressDialog will appear
			mPD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mPD.setTitle(mContext.getString(R.string.please_wait));
			mPD.setMessage(mContext.getString(R.string.cleaning_cache));
			mPD.setCancelable(false);
			mPD.show();
		}
	}
	
	@Override
	protected void onPreExecute() {
		// Show the progress dialog
		showProgressDialog();
		
		// The notification is used only when no dialog could be shown, meaning the context is not
		// an Activity.
		if(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("notification", true) && mPD == null)
			Notifier.starting(mContext);
	}
	
	@Override
	protected long[] doInBackground(Void... params) {
		long cleanedTotalInt = 0, cleanedTotalExt = 0, cleanedInt, cleanedExt, sizeInt, sizeExt;
		final boolean cleanSearchSuggestions = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("search_suggestions", false);

		// Acquire a wake lock
		final PowerManager.WakeLock wl = ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CacheCleaner NG");
		// The partial wake lock covers the whole loop. It is released after the catch, so an
		// exception caught there does not leave it held.
		wl.acquire();
				
		SQLiteDatabase db = null;
		Process process = null;
		try {
			// Get the installed packages
			PackageManager pm = mContext.getPackageManager();
			List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			
			// Open database connection
			db = new PackagesDBOpenHelper(mContext, null).getWritableDatabase();
			
			// Rule columns read for each package
			final String[] columns = { "cleanInt", "cleanExt" };
			// Every row is marked uninstalled first. Each package the loop visits sets the flag
			// back, so rows left at 0 belong to packages no longer installed.
			db.execSQL(String.format("UPDATE %s SET isInstalled = 0", "packages"));

			// Spawn the root shell
			process = Runtime.getRuntime().exec("su");
			BufferedWriter pOut = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()), 512);
			BufferedReader pIn = new BufferedReader(new InputStreamReader(process.getInputStream()), 512);
			String packageName, applicationName;
			
			// Set PATH
			pOut.write(CleanerApp.exportPath);
			
			// Kill Android Browser
			pOut.write("busybox killall com.android.browser;\n");
			
			// Start loop
			pOut.write("sync;\n");
			pOut.flush();
			final int packageCount = packages.size();
			for(int i = 0; i < packageCount; i++) {
				// Respawn shell if needed
				if(process == null) {
					// Reopen the shell
					process = Runtime.getRuntime().exec("su");
					pOut = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()), 512);
					pIn = new BufferedReader(new InputStreamReader(process.getInputStream()), 512);

					// Reload PATH
					pOut.write(CleanerApp.exportPath);
				}
				
				// Cache and cookie size in /data
				cleanedInt = 0;

				// Cache and cookie size in /mnt/sdcard/Android/data
				cleanedExt = 0;

				// Read package info
				packageName = packages.get(i).packageName;
				applicationName = (String)pm.getApplicationLabel(packages.get(i).applicationInfo);
				
				// Check rules
				Cursor cursor = db.query("packages", columns, "packageName=?", new String[] { packageName }, null, null, null);
				boolean cleanInt = true, cleanExt = true;
				// A package with no row yet is cleaned in both locations.
				if(cursor.moveToFirst()) {
					cleanInt = cursor.getInt(cursor.getColumnIndex("cleanInt")) != 0;
					cleanExt = cursor.getInt(cursor.getColumnIndex("cleanExt")) != 0;
				}
				cursor.close();
				
				// Process /data
				pOut.write("export CACHE_PATH=\"/data/data/" + packageName + "\"\n" + CleanerApp.duCmd);
				pOut.write("sync;\n");
				pOut.flush();
				// Each du is followed by exactly one blocking readLine, so requests and replies
				// stay paired line by line. A null or non-numeric line gives -1.
				try { sizeInt = Long.valueOf(pIn.readLine().split("\\s")[0]); }
				catch(Exception e) { sizeInt = -1; e.printStackTrace(); }
				
				// Clean /data if needed
				if(cleanInt) {
					cleanedInt = sizeInt;
					pOut.write(CleanerApp.rmCacheCmd);
					if(cleanSearchSuggestions) pOut.write(CleanerApp.rmSuggestionsCmd);
					pOut.write(CleanerApp.duCmd);
					pOut.write("sync;\n");
					pOut.flush();
					// Freed amount is the size before minus the size after, e.g. 800 before and
					// 120 after gives 680. On a read failure both become -1.
					try { cleanedInt -= (sizeInt = Long.valueOf(pIn.readLine().split("\\s")[0])); }
					catch(Exception e) { cleanedInt = sizeInt = -1; e.printStackTrace(); }
				}
				
				// Process /mnt/sdcard/Android/data
				pOut.write("export CACHE_PATH=\"/mnt/sdcard/Android/data/" + packageName + "\"\n" + CleanerApp.duCmd);
				pOut.write("sync;\n");
				pOut.flush();
				try { sizeExt = Long.valueOf(pIn.readLine().split("\\s")[0]); }
				catch(Exception e) { sizeExt = -1; e.printStackTrace(); }
				
				// Clean /mnt/sdcard/Android/data if needed
				if(cleanExt) {
					cleanedExt = sizeExt;
					pOut.write(CleanerApp.rmCacheCmd);
					pOut.write(CleanerApp.duCmd);
					pOut.write("sync;\n");
					pOut.flush();
					try { cleanedExt -= (sizeExt = Long.valueOf(pIn.readLine().split("\\s")[0])); }
					catch(Exception e) { cleanedExt = sizeExt = -1; e.printStackTrace(); }
				}
				
				// Restart the shell periodically, but not after the last package: the closing lines
				// below still need it
				if((i - 1) % 50 == 0 && i < packageCount - 1) {
					// Exit the shell session
					pOut.write("exit;\n");
					pOut.flush();
					pOut.close();
					pIn.close();
					process.waitFor();
					
					// Clear the reference
					process = null;
				}
				
				// Add DB row if it doesn't exist
				ContentValues cv = new ContentValues();
				cv.put("packageName", packageName);
				cv.put("applicationName", applicationName);
				cv.put("isInstalled", true);
				cv.put("sizeInt", sizeInt);
				cv.put("sizeExt", sizeExt);
				cv.put("cleanedPrevInt", cleanedInt);
				cv.put("cleanedPrevExt", cleanedExt);
				// Update first, and insert only when no row matched. A new row starts with both
				// cleaning rules on and zero running totals.
				if(db.update("packages", cv, "packageName=?", new String[] { packageName }) == 0) {
					cv.put("cleanInt", true);
					cv.put("cleanExt", true);
					cv.put("cleanedInt", 0);
					cv.put("cleanedExt", 0);
					db.insert("packages", null, cv);
				}
				
				// Update DB entries
				db.execSQL(String.format("UPDATE %s SET cleanedInt = cleanedInt + %d, cleanedExt = cleanedExt + %d WHERE packageName = \"%s\"", "packages", cleanedInt, cleanedExt, packageName));
				
				// Increment totals
				cleanedTotalInt += cleanedInt;
				cleanedTotalExt += cleanedExt;
				
				// Update progress
				publishProgress(packageCount, i + 1);
			}
			
			// Clean download cache, logs and tombstones
			pOut.write("busybox rm -f /cache/download*.apk || rm /cache/download*.apk;\n");
			pOut.write("busybox rm -f /data/local/download/download*.apk || rm /data/local/download/download*.apk;\n");
			pOut.write("busybox rm -f /data/btips/btips_log.txt* || rm /data/btips/btips_log.txt*;\n");
			pOut.write("busybox rm -f /data/tombstones/* || rm /data/tombstones/*;\n");
			pOut.write("sync;\n");
			pOut.flush();
			
			// Flush and close the shell (if needed); a shell that refused root ends with an error status
			if(process != null) {
				pOut.write("exit;\n");
				pOut.flush();
				pOut.close();
				pIn.close();
				if(process.waitFor() != 0) mError = true;
			}

			// Close DB connection
			if(db.isOpen()) db.close();
		} catch(Exception e) {
			// Exceptions stop the loop and are reported as the root error, as a failed su is.
			mError = true;
			e.printStackTrace();
			if(process != null) process.destroy();
			if(db != null && db.isOpen()) db.close();
		}
		
		// Release the wake lock
		wl.release();
		
		// Return the amount of cleaned cache
		return new long[] { cleanedTotalInt, cleanedTotalExt };
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if(mPD != null) {
			// values[0] is the package count and values[1] the number of packages done.
			mPD.setMax(values[0]);
			mPD.setProgress(values[1]);
		}
	}
	
	@Override
	protected void onPostExecute(long[] res) {
		// Dismiss the progress dialog
		if(mPD != null)
			mPD.dismiss();

		// Show the notification
		if(!mError)
			Notifier.completed(mContext, res[0], res[1]);
		else
			Notifier.rootError(mContext);
		
		// Clear the reference
		if(mContext != null)
			((CleanerApp)mContext.getApplicationContext()).mCleanerTask = null;
		
		// Exit if needed
		if(mExitWhenDone && mContext instanceof Activity)
			((Activity)mContext).finish();
	}
}
