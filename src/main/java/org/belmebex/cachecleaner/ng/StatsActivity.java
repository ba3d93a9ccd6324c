package org.belmebex.cachecleaner.ng;

import android.app.ListActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Default Stats activity.
 * <p>
 * Used to display the recently cleaned cache amount by each application.
 */
public class StatsActivity extends ListActivity implements SimpleCursorAdapter.ViewBinder {
	/** Used to sort entries by name or size */
	private enum SortBy {
		NAME,
		SIZE
	}

	private CleanerApp  mApp    = null; // Application class
	private SQLiteDatabase mDB  = null; // Reference to the database
	private Cursor mCursor      = null; // Database cursor
	private SortBy mSortBy      = SortBy.NAME; // Sorting mode

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Add the left icon
		getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
		// The left icon feature is requested above before super.onCreate and setContentView,
		// because window features must be requested before any content is added.
		super.onCreate(savedInstanceState);

		mApp = (CleanerApp)getApplication();
		setContentView(R.layout.list_view);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Get the sort order
		mSortBy = SortBy.valueOf(PreferenceManager
				.getDefaultSharedPreferences(this)
				.getString("sort_by", SortBy.NAME.name()));

		// Set-up the adapter
		setupListAdapter();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		// The cursor is closed before the database it reads from. Both are reopened by
		// setupListAdapter in onResume.
		super.onStop();

		// Close the database
		stopManagingCursor(mCursor);
		if(mCursor != null)
			mCursor.close();

		if(mDB != null)
			mDB.close();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The sort item shows the order a tap switches to, not the current one: in size order it
		// offers sorting by name.
		if(mSortBy == SortBy.SIZE) {
			menu.findItem(R.id.sort).setIcon(R.drawable.ic_menu_sort_alphabetically);
			menu.findItem(R.id.sort).setTitle(R.string.menu_sort_by_name);
		}
		else {
			menu.findItem(R.id.sort).setIcon(R.drawable.ic_menu_sort_by_size);
			menu.findItem(R.id.sort).setTitle(R.string.menu_sort_by_size);
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean res = false;

		switch(item.getItemId()) {
		case R.id.sort:
			if(mSortBy == SortBy.NAME)
				mSortBy = SortBy.SIZE;
			else
				mSortBy = SortBy.NAME;

			// The enum name is stored so that onResume can read it back with SortBy.valueOf, which
			// throws on any other string.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("sort_by", mSortBy.name()).commit();

			setupListAdapter();
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}


	/*
	 * (non-Javadoc)
	 * @see android.widget.SimpleCursorAdapter.ViewBinder#setViewValue(android.view.View, android.database.Cursor, int)
	 */
	public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {
		boolean res = false;

		// Column indices follow the projection order: 0 is _id, 1 packageName, 2 applicationName,
		// and 3 to 6 are the cleaned sizes.
		switch(columnIndex) {
		case 1: // Icon
			// An uninstalled or unknown package falls back to the app's own icon and is still
			// reported as bound.
			try {
				((ImageView)view).setImageDrawable(
						getPackageManager().getApplicationIcon(cursor.getString(columnIndex)));
			}
			catch(PackageManager.NameNotFoundException e) {
				((ImageView)view).setImageDrawable(getResources().getDrawable(R.drawable.icon));
				e.printStackTrace();
			}
			res = true;
			break;
		case 2: // Name
			((TextView)view).setText(cursor.getString(columnIndex));
			res = true;
			break;
		case 3: // Overall internal
		case 5: // Previous internal
			((TextView)view).setText(String.format(getResources().getString(R.string.notif_int_amt),
					mApp.formatSize(cursor.getLong(columnIndex))));
			res = true;
			break;
		case 4: // Overall external
		case 6: // Previous external
			((TextView)view).setText(String.format(getResources().getString(R.string.notif_ext_amt),
					mApp.formatSize(cursor.getLong(columnIndex))));
			res = true;
			break;
		}

		// Returning false for any other column lets SimpleCursorAdapter do its default binding.
		return res;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.stats, menu);
		return true;
	}

	/**
	 * Prepares the entry ListView adapter.
	 */
	private void setupListAdapter() {
		// CursorAdapter requires an _id column, so it stays in the projection even though it is
		// never displayed.
		String[] projection = new String[] {
				"_id",
				"packageName",
				"applicationName",
				"cleanedInt",
				"cleanedExt",
				"cleanedPrevInt",
				"cleanedPrevExt"
		};

		// The from and to arrays are parallel: column from[i] is shown in view to[i], so both must
		// change together.
		String[] from = new String[] {
				"packageName",
				"applicationName",
				"cleanedInt",
				"cleanedExt",
				"cleanedPrevInt",
				"cleanedPrevExt"
		};

		int[] to = new int[] {
				R.id.icon,
				R.id.name,
				R.id.overall_int,
				R.id.overall_ext,
				R.id.previous_int,
				R.id.previous_ext
		};

		// Prepare sorting parameters
		String sort;
		// Fast scroll is only enabled in name order, because sections are built from first letters
		// and only map to contiguous rows when sorted by name.
		if(mSortBy == SortBy.NAME) {
			sort = "LOWER(applicationName) ASC";
			getListView().setFastScrollEnabled(true);
		}
		else {
			// Rows are sorted by total cleaned size, largest first. Ties are broken by
			// case-insensitive name.
			sort = "cleanedInt+cleanedExt DESC, LOWER(applicationName) ASC";
			getListView().setFastScrollEnabled(false);
		}

		// Close the database
		stopManagingCursor(mCursor);
		if(mCursor != null)
			mCursor.close();

		// Any previous cursor and database are closed first, so repeated calls leave only one open
		// pair.
		if(mDB != null)
			mDB.close();

		// Get a reference to the database
		mDB = new PackagesDBOpenHelper(this, null).getReadableDatabase();
		// Only installed packages with some cleaned internal or external cache are listed.
		mCursor = mDB.query(
				"packages",
				projection,
				"isInstalled > 0 AND (cleanedInt > 0 OR cleanedExt > 0)",
				null, null, null, sort);
		startManagingCursor(mCursor);

		// Set-up the adapter
		StatsAdapter adapter = new StatsAdapter(this, R.layout.stats_row, mCursor, from, to);
		// All columns are routed through setViewValue so that sizes are formatted and icons are
		// loaded from the package name.
		adapter.setViewBinder(this);
		setListAdapter(adapter);
	}

	/**
	 * Cursor adapter used to display the application statistics with a section index.
	 */
	private class StatsAdapter extends SimpleCursorAdapter implements SectionIndexer {
		/**
		 * Row backgrounds alternate between these colours. For example, position 3 gives 3 % 2 =
		 * 1, the grey entry.
		 */
		private final int[] mColors           = new int[] { Color.BLACK, 0xFF404040 };
		private final String[] mSections;
		private final HashMap<String, Integer> mAlphaIndexer;

		/**
		 * Creates a new StatsAdapter.
		 *
		 * @param context The current context.
		 * @param layout The resource ID for a layout file containing a TextView to use when instantiating views.
		 * @param cursor The Cursor object that will be used to fetch the data to be bound to the View objects.
		 * @param from A list of column names representing the data to bind to the UI.
		 * @param to The views that should display column in the "from" parameter.
		 */
		public StatsAdapter(final Context context, final int layout, final Cursor cursor, final String[] from, final int[] to) {
			super(context, layout, cursor, from, to);

			// An empty cursor leaves the sections and the index null, so getSections returns null.
			if(cursor.getCount() > 0) {
				mAlphaIndexer = new HashMap<String, Integer>();

				// Index the first letter of each application name
				int columnIndex = cursor.getColumnIndex("applicationName");
				if(columnIndex >= 0) {
					// Names are walked from last to first so that each put overwrites later rows.
					// Each letter then keeps its first position, e.g. "apps" at 0 and "Avast" at 4
					// give A mapped to 0.
					cursor.moveToLast();

					do {
						final String name = cursor.getString(columnIndex);

						// Empty names get no section.
						if(name.length() >= 1) {
							final String ch = name.substring(0, 1).toUpperCase();
							mAlphaIndexer.put(ch, cursor.getPosition());
						}
					}
					while(cursor.moveToPrevious());
				}

				// Store the section array
				ArrayList<String> sections = new ArrayList<String>(mAlphaIndexer.keySet());
				// Sections are in natural string order of the upper-case letters.
				Collections.sort(sections);

				mSections = new String[sections.size()];
				sections.toArray(mSections);
			}
			else {
				mAlphaIndexer = null;
				mSections = null;
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.SectionIndexer#getPositionForSection(int)
		 */
		public int getPositionForSection(int section) {
			// Maps the section index to its letter, then to the first row starting with it.
			return mAlphaIndexer.get(mSections[section]);
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.SectionIndexer#getSectionForPosition(int)
		 */
		public int getSectionForPosition(int position) {
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.SectionIndexer#getSections()
		 */
		public Object[] getSections() {
			return mSections;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.CursorAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			int colorPos = position % mColors.length;
			view.setBackgroundColor(mColors[colorPos]);
			return view;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.CursorAdapter#areAllItemsEnabled()
		 */
		@Override
		public boolean areAllItemsEnabled() {
			// Rows are display-only, so no entry responds to clicks.
			return false;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.CursorAdapter#isEnabled(int)
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}
}
