/*
 * Builds and inspects the device folder the app works on. ROOT comes from the CACHECLEANER_DEVICE
 * environment variable, and files are written beneath it. Packages are registered in Robolectric's
 * package manager, and the app's packages table is read and written through PackagesDBOpenHelper.
 * reset must run first in each test, since files left by an earlier test would otherwise remain.
 * finish is how tests wait for the app's AsyncTasks: it pairs the background result with a drain
 * of the main looper.
 */
package org.belmebex.cachecleaner.ng;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** The stand-in device of stubs/: its folder, its installed packages, and the app's table. */
final class Device {
	/**
	 * Read once at class load; new File throws NullPointerException if the variable is unset, so
	 * every test needs it set.
	 */
	static final File ROOT = new File(System.getenv("CACHECLEANER_DEVICE"));

	/** Empties the device folder; a rooted one holds system/xbin/su. */
	static void reset(boolean rooted) throws IOException {
		// Deletes ROOT itself too; file recreates it through mkdirs.
		delete(ROOT);
		if (rooted)
			file("system/xbin/su", 0);
	}

	private static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, so recursion stops there and
		// the delete below removes it.
		final File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	/** Writes a file of this many kB of random bytes at this device path. */
	static File file(String path, int kb) throws IOException {
		final File file = new File(ROOT, path);
		// Creates any missing parent folders, including ROOT after a reset.
		file.getParentFile().mkdirs();
		final byte[] bytes = new byte[kb * 1024];
		// Seeding with kb makes the contents repeat for a given size: 40 gives 40960 bytes, the
		// same ones every time.
		new Random(kb).nextBytes(bytes);
		// Overwrites any file already at the path, which is how tests resize a cache file.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}

	/** Installs a package in Robolectric's package manager. */
	static void install(String packageName) {
		final PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// The label is the text after the last dot, so com.example.zulu shows as zulu. A name with
		// no dot is kept whole, because lastIndexOf gives -1.
		info.applicationInfo.nonLocalizedLabel = packageName.substring(packageName.lastIndexOf('.') + 1);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Sets a package's cleaning rules in the packages table. */
	static void rules(String packageName, boolean cleanInt, boolean cleanExt) {
		final ContentValues values = new ContentValues();
		values.put("packageName", packageName);
		// Booleans are stored as 1 or 0, which column reads back as numbers.
		values.put("cleanInt", cleanInt);
		values.put("cleanExt", cleanExt);
		// The cleaned totals are reset to 0 along with the rules.
		values.put("cleanedInt", 0);
		values.put("cleanedExt", 0);
		final SQLiteDatabase db = new PackagesDBOpenHelper(RuntimeEnvironment.getApplication(), null).getWritableDatabase();
		// On a constraint conflict the existing row is replaced instead of the insert failing.
		db.insertWithOnConflict("packages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	/** A package's numeric column from the packages table. */
	static long column(String packageName, String column) {
		final SQLiteDatabase db = new PackagesDBOpenHelper(RuntimeEnvironment.getApplication(), null).getReadableDatabase();
		// Only the first matching row is read, and the cursor closes before the database does.
		try (Cursor cursor = db.query("packages", new String[] { column }, "packageName=?", new String[] { packageName }, null, null, null)) {
			if (!cursor.moveToFirst())
				throw new AssertionError("no row for " + packageName);
			return cursor.getLong(0);
		} finally {
			db.close();
		}
	}

	/** Waits for a task's background work, then runs what it posted to the main thread; a null task has already ended. */
	static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		if (task != null)
			task.get(60, TimeUnit.SECONDS);
		// Running the main looper's queue delivers onPostExecute and anything else the task
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
