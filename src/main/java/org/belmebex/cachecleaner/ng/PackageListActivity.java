/*
 * Shows installed packages with their internal and external cache sizes from a SQLite table, and
 * lets the user tick which caches to clean. On resume it hands a running ListerTask to this
 * activity, reads the table if the app marks the list fresh, or else starts a new ListerTask. That
 * task measures each package through a root shell, rewrites the table, then calls query and
 * setupListAdapter on the attached activity. The activity and task share mApp.mListerTask and
 * mApp.mListIsFresh. query must run before setupListAdapter, because the adapter is built on
 * mCursor.
 */
package org.belmebex.cachecleaner.ng;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PackageListActivity
	extends ListActivity
	implements SimpleCursorAdapter.ViewBinder
{
	private CleanerApp mApp = null;
	private SQLiteDatabase mDB = null;
	private Cursor mCursor = null;
	private PackageListAdapter mAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

		super.onCreate(savedInstanceState);

		mApp = (CleanerApp)getApplication();

		setContentView(R.layout.list_view);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Read on each resume, so the order chosen with the sort menu item persists across
		// launches.
		mSortBy = SortBy.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("sort_by", SortBy.NAME.name()));

		// A listing started by an earlier instance of this activity is handed to this one rather
		// than being started again.
		if(mApp.mListerTask != null)
			mApp.mListerTask.setContext(this);

		else if(mApp.mListIsFresh)
		{
			query(this);
			setupListAdapter(this);
		}

		else
			refreshDB();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Detaching means onPostExecute skips the re-query until a new instance attaches in
		// onResume.
		if(mApp.mListerTask != null)
			mApp.mListerTask.setContext(null);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Cursor and database are closed here and reopened by query, so every path that shows the
		// list calls query again.
		stopManagingCursor(mCursor);
		if(mCursor != null)
			mCursor.close();

		if(mDB != null)
			mDB.close();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu item always offers the order not currently in use.
		if(mSortBy == SortBy.SIZE)
		{
			menu.findItem(R.id.sort).setIcon(R.drawable.ic_menu_sort_alphabetically);
			menu.findItem(R.id.sort).setTitle(R.string.menu_sort_by_name);
		}
		else
		{
			menu.findItem(R.id.sort).setIcon(R.drawable.ic_menu_sort_by_size);
			menu.findItem(R.id.sort).setTitle(R.string.menu_sort_by_size);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
	    int id = item.getItemId();

	    switch(id)
	    {
			case R.id.refresh:
				refreshDB();
		    break;

			case R.id.sort:
				if(mSortBy == SortBy.NAME)
					mSortBy = SortBy.SIZE;
				else
					mSortBy = SortBy.NAME;

				PreferenceManager.getDefaultSharedPreferences(this).edit().putString("sort_by", mSortBy.name()).commit();
				query(this);
				setupListAdapter(this);
		    break;

			case R.id.check_all:
			case R.id.check_none:
			case R.id.check_all_int:
			case R.id.check_none_int:
			case R.id.check_all_ext:
			case R.id.check_none_ext:
				ContentValues values = new ContentValues();

				// check_all sets both flags, the _int items only cleanInt and the _ext items only
				// cleanExt; e.g. check_none_ext puts just cleanExt=false and leaves each row's
				// cleanInt as it was.
				if(id == R.id.check_all || id == R.id.check_all_int)
					values.put("cleanInt", true);

				else
					if(id == R.id.check_none || id == R.id.check_none_int)
						values.put("cleanInt", false);

				if(id == R.id.check_all || id == R.id.check_all_ext)
					values.put("cleanExt", true);

				else
					if(id == R.id.check_none || id == R.id.check_none_ext)
						values.put("cleanExt", false);

				if(mDB == null)
					mDB = new PackagesDBOpenHelper(this, null).getReadableDatabase();

				// A null where clause updates every row, including rows whose package is not
				// installed.
				if(mDB != null)
					mDB.update("packages", values, null, null);

				// Re-querying rebinds the checkboxes to the flags just written.
				query(this);
				setupListAdapter(this);
			break;

			default:
				result = super.onOptionsItemSelected(item);
    }

		return result;
	}

	@Override
	public boolean setViewValue(final View view, Cursor cursor, int columnIndex)
	{
		boolean result = true;
		// Read once per bind and captured by the click listeners below, so each checkbox updates
		// only its own row.
		final String packageName = cursor.getString(cursor.getColumnIndex("packageName"));

		// columnIndex is the cursor column from query: 1 packageName, 2 applicationName, 3
		// sizeInt, 4 sizeExt, 5 cleanInt, 6 cleanExt.
		switch(columnIndex)
		{
			// Icon
			case 1:
				// The icon is looked up by package name; a package the PackageManager no longer
				// knows gets the app's own icon.
				try
				{
					((ImageView)view).setImageDrawable(getPackageManager().getApplicationIcon(cursor.getString(columnIndex)));
				}
				catch(PackageManager.NameNotFoundException e)
				{
					((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.icon));
					e.printStackTrace();
				}
				break;

			// Name
			case 2:
				((TextView)view).setText(cursor.getString(columnIndex));
			break;

			// Internal size
			case 3:
				((CheckBox)view).setText(String.format(getResources().getString(R.string.notif_int_amt), mApp.formatSize(cursor.getLong(columnIndex))));
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ContentValues values = new ContentValues();

						// Stores the box's new state for this package, then requery refreshes the
						// cursor so recycled rows rebind to stored values.
						values.put("cleanInt", ((CheckBox)view).isChecked());

						if(mDB == null)
							mDB = new PackagesDBOpenHelper(PackageListActivity.this, null).getReadableDatabase();

						if(mDB != null)
							mDB.update("packages", values, "packageName=?", new String[] { packageName });

						mCursor.requery();
					}
				});
			break;

			// External size
			case 4:
				((CheckBox)view).setText(String.format(getResources().getString(R.string.notif_ext_amt), mApp.formatSize(cursor.getLong(columnIndex))));
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						ContentValues values = new ContentValues();

						values.put("cleanExt", ((CheckBox)view).isChecked());

						if(mDB == null)
							mDB = new PackagesDBOpenHelper(PackageListActivity.this, null).getReadableDatabase();

						if(mDB != null)
							mDB.update("packages", values, "packageName=?", new String[] { packageName });

						mCursor.requery();
					}
				});
			break;

			// Checkboxes initialisation
			case 5:
			case 6:
				((CheckBox)view).setChecked(cursor.getInt(columnIndex) != 0);
			break;

			default:
				// Returning false lets SimpleCursorAdapter bind the view itself.
				result = false;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.packagelist, menu);
		return true;
	}

	private void query(PackageListActivity context)
	{
		String[] columns = new String[] { BaseColumns._ID, "packageName", "applicationName", "sizeInt", "sizeExt", "cleanInt", "cleanExt" };
		String orderBy;

		if(mSortBy == SortBy.NAME)
		{
			orderBy = "LOWER(applicationName) ASC";
			// Fast scroll is enabled only here because the adapter's letter sections match row
			// positions only in name order.
			getListView().setFastScrollEnabled(true);
		}

		else
		{
			// Sizes are summed, so a package with 300+200 ranks above one with 400+0, and ties
			// fall back to name order.
			orderBy = "sizeInt+sizeExt DESC, LOWER(applicationName) ASC";
			getListView().setFastScrollEnabled(false);
		}

		// The previous cursor and database are released before new ones are opened on each
		// re-query.
		stopManagingCursor(mCursor);
		if(mCursor != null)
			mCursor.close();

		if(mDB != null)
			mDB.close();

		mDB = new PackagesDBOpenHelper(context, null).getReadableDatabase();
		// Rows left at isInstalled 0 by the last listing are hidden.
		mCursor = mDB.query("packages", columns, "isInstalled > 0", null, null, null, orderBy);
		startManagingCursor(mCursor);
	}

	private void setupListAdapter(PackageListActivity context)
	{
		String[] from = new String[] { "packageName", "applicationName", "sizeInt", "sizeExt", "cleanInt", "cleanExt" };
		// The to array runs parallel to from, one view id per column name.
		mAdapter = new PackageListAdapter(context, R.layout.packagelist_row, mCursor, from, new int[] { R.id.icon, R.id.name, R.id.check_int, R.id.check_ext, R.id.check_int, R.id.check_ext });
		mAdapter.setViewBinder(context);
		context.setListAdapter(mAdapter);
	}

	private void refreshDB()
	{
		// Stored on the application so a later instance of the activity can find and reattach the
		// running task.
		mApp.mListerTask = new ListerTask(this);
		mApp.mListerTask.execute();
	}

	/*
	 * ListerTask class
	 */
	public class ListerTask
		extends AsyncTask<Void, Integer, Void>
	{
		private PackageListActivity mContext;
		private ProgressDialog mPD = null;
		private boolean mError = false;

		public ListerTask(PackageListActivity context)
		{
			super();
			mContext = context;
		}

		public void setContext(PackageListActivity context)
		{
			// The dialog built on the old activity is replaced by one on the new activity; with
			// null, showProgressDialog shows nothing while detached.
			mContext = context;

			if(mPD != null)
			{
				mPD.dismiss();
				showProgressDialog();
			}
		}

		public void showProgressDialog()
		{
			if(mContext instanceof Activity)
			{
				mPD = new ProgressDialog(mContext);
				mPD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mPD.setTitle(getString(R.string.please_wait));
				mPD.setMessage(getString(R.string.listing_apps));
				mPD.setCancelable(false);
				mPD.show();
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			Process process = null;
			SQLiteDatabase db = null;

			try
			{
				PackageManager pm = getPackageManager();
				List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
				BufferedWriter pOut = null;
				BufferedReader pIn = null;
				long sizeInt, sizeExt;
				ContentValues values;
				String packageName, applicationName;
				PackagesDBOpenHelper dbHelper = new PackagesDBOpenHelper(mApp, null);
				db = dbHelper.getWritableDatabase();
				int packageCount = packages.size();

				// Every row is first marked not installed; each listed package sets it back below,
				// so rows still at 0 afterwards belong to packages no longer present.
				db.execSQL(String.format("UPDATE %s SET isInstalled = 0", PackagesDBOpenHelper.DATABASE_NAME));

				for(int i = 0; i < packageCount; i++)
				{
					// Open the shell interface
					if(process == null)
					{
						process = Runtime.getRuntime().exec("su");
						pOut = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()), 512);
						pIn = new BufferedReader(new InputStreamReader(process.getInputStream()), 512);
						pOut.write(CleanerApp.exportPath);
					}

					// Compute the package's size
					packageName = packages.get(i).packageName;
					applicationName = (String)pm.getApplicationLabel(packages.get(i).applicationInfo);
					// For each of the two paths, CACHE_PATH is exported, duCmd is run and one
					// output line is read; its first whitespace-separated token is the size, e.g.
					// a line starting "1234 " gives 1234.
					pOut.write("export CACHE_PATH=\"/data/data/" + packageName + "\"\n");
					pOut.write(CleanerApp.duCmd);
					pOut.write("sync;\n");
					pOut.flush();

					try
					{
						sizeInt = Long.valueOf(pIn.readLine().split("\\s")[0]);
					}
					catch(Exception e)
					{
						// -1 marks a size that could not be read, such as when readLine returns
						// null or the token is not a number.
						sizeInt = -1;
						e.printStackTrace();
					}

					pOut.write("export CACHE_PATH=\"/mnt/sdcard/Android/data/" + packageName + "\"\n");
					pOut.write(CleanerApp.duCmd);
					pOut.write("sync;\n");
					pOut.flush();

					try
					{
						sizeExt = Long.valueOf(pIn.readLine().split("\\s")[0]);
					}
					catch(Exception e)
					{
						sizeExt = -1;
						e.printStackTrace();
					}

					// Refresh the shell interface every 50 iterations
					if((i-1) % 50 == 0)
					{
						pOut.write("exit;\n");
						pOut.flush();
						pOut.close();
						pIn.close();
						// A shell that refused root ends with an error status
						if(process.waitFor() != 0)
							mError = true;
						process = null;
					}

					// Update the database's content
					values = new ContentValues();
					values.put("packageName", packageName);
					values.put("applicationName", applicationName);
					values.put("isInstalled", true);
					values.put("sizeInt", sizeInt);
					values.put("sizeExt", sizeExt);

					// An update touching no rows means the package is new, so it is inserted with
					// both clean flags on and its cleaned counters at zero.
					if(db.update(PackagesDBOpenHelper.DATABASE_NAME, values, "packageName=?", new String[] { packageName }) == 0)
					{
						values.put("cleanInt", true);
						values.put("cleanExt", true);
						values.put("cleanedInt", 0);
						values.put("cleanedExt", 0);
						values.put("cleanedPrevInt", 0);
						values.put("cleanedPrevExt", 0);
						db.insert(PackagesDBOpenHelper.DATABASE_NAME, null, values);
					}

					// Progress maximum is the package count; progress is the number of packages
					// done.
					publishProgress(packageCount, i+1);
				}

				// Closes the shell still open after the last package, unless the loop closed it on
				// that final iteration.
				if(process != null)
				{
					pOut.write("exit;\n");
					pOut.flush();
					pOut.close();
					pIn.close();
					if(process.waitFor() != 0)
						mError = true;
				}

				if(db.isOpen())
					db.close();
			}

			catch(Exception e)
			{
				// Any failure marks an error, kills the shell and closes the database; rows
				// already written stay as they are.
				mError = true;
				e.printStackTrace();

				if(process != null)
					process.destroy();

				if(db != null && db.isOpen())
					db.close();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);

			if(mPD != null)
			{
				mPD.setMax(values[0]);
				mPD.setProgress(values[1]);
			}
		}

		@Override
		protected void onPostExecute(Void res)
		{
			// A failed listing is reported and listed again on the next resume.
			mApp.mListIsFresh = !mError;

			if(mError)
				Notifier.rootError(mApp);

			// With no attached activity the list is not re-queried here; onResume queries it when
			// mListIsFresh is true.
			if(mContext != null)
			{
				mContext.query(mContext);
				mContext.setupListAdapter(mContext);
			}

			if(mPD != null)
				mPD.dismiss();

			// Cleared last so a later onResume sees no running task.
			mApp.mListerTask = null;
		}
	}

	/*
	 * PackageListAdapter class
	 */
	private class PackageListAdapter
		extends SimpleCursorAdapter
		implements SectionIndexer
	{
		private final HashMap<String, Integer> mAlphaIndexer;
		private final String[] mSections;
		private final int[] mColors = new int[]
		{
			Color.BLACK,
			0xff404040
		};

		public PackageListAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);

    	// An empty cursor leaves both fields null, so getSections returns null.
    	if(c.getCount() > 0)
			{
				mAlphaIndexer = new HashMap<String, Integer>();

				int colIndex = c.getColumnIndex("applicationName");
				String name, ch;

				if(colIndex >= 0)
				{
					// Walking from the last row to the first leaves each initial mapped to its
					// lowest position; e.g. "Alpha" at 0 and "Atlas" at 1 give A → 0.
					c.moveToLast();

					while(!c.isBeforeFirst())
					{
						name = c.getString(colIndex);

						if(name.length() >= 1)
						{
							ch = name.substring(0, 1).toUpperCase();
							mAlphaIndexer.put(ch, c.getPosition());
						}

						c.moveToPrevious();
					}
				}

	    	// getPositionForSection indexes into this sorted array of initials.
	    	ArrayList<String> sectionList = new ArrayList<String>(mAlphaIndexer.keySet());
				Collections.sort(sectionList);
				mSections = new String[sectionList.size()];
				sectionList.toArray(mSections);
			}

	    else
	    {
    		mAlphaIndexer = null;
    		mSections = null;
	    }
		}

		@Override
		public int getPositionForSection(int section)
		{
			return mAlphaIndexer.get(mSections[section]);
		}

		@Override
		public int getSectionForPosition(int position)
		{
			return 0;
		}

		@Override
		public Object[] getSections()
		{
			return mSections;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			// Rows alternate backgrounds: even positions black, odd positions dark grey.
			int colorPos = position % mColors.length;

			view.setBackgroundColor(mColors[colorPos]);
			return view;
		}
	}

	// Types of sorting
	private enum SortBy
	{
		NAME,
		SIZE
	}

	/**
	 * Stays NAME until onResume reads the saved preference.
	 */
	private SortBy mSortBy = SortBy.NAME;
}
