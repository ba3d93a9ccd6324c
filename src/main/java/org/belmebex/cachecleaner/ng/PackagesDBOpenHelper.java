/*
 * Creates and versions the single packages table that holds each package's name, label, installed
 * flag, clean flags, sizes and cleaned counters. The table shares its name with DATABASE_NAME,
 * which callers also use as the table name.
 */
package org.belmebex.cachecleaner.ng;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class PackagesDBOpenHelper
	extends SQLiteOpenHelper
{
	public static final String DATABASE_NAME = "packages";
	public static final int DATABASE_VERSION = 2;

	public PackagesDBOpenHelper(Context context, SQLiteDatabase.CursorFactory factory)
	{
		super(context, DATABASE_NAME, factory, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + DATABASE_NAME + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 

			+ "packageName VARCHAR(255) UNIQUE,"
			+ "applicationName VARCHAR(255),"
			+ "isInstalled BOOLEAN,"
			+ "cleanInt BOOLEAN,"
			+ "cleanExt BOOLEAN,"
			+ "sizeInt INTEGER,"
			+ "sizeExt INTEGER,"
			+ "cleanedInt INTEGER,"
			+ "cleanedExt INTEGER,"
			+ "cleanedPrevInt INTEGER,"
			+ "cleanedPrevExt INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change discards every row, including the user's clean choices; the next
		// listing inserts the packages again.
		db.execSQL("DROP TABLE IF EXISTS " + DATABASE_NAME);
		onCreate(db);
	}
}
