/*
 * Keeps the user's saved favourites in a single SQLite table. open must run before any other call,
 * since it creates the helper and the writable database the other methods use; close releases
 * them. Rows come back sorted by title.
 */
package com.alvinor.parisiti.demo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Favorites table: a title, the type spinner position and the value typed.
 */
public class DbAdapter {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_TYPE = "type";
	public static final String KEY_VALUE = "value";

	private static final String DATABASE_NAME = "parisiti";
	private static final String DATABASE_TABLE = "favorites";
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE + " (" + KEY_ROWID
			+ " integer primary key autoincrement, " + KEY_TITLE + " text not null, " + KEY_TYPE
			+ " integer not null, " + KEY_VALUE + " text not null);";

	private final Context context;
	/**
	 * Both are set by open and are null before it.
	 */
	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(final Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// Runs only when the database file does not exist yet, creating it at version 1.
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		}
	}

	public DbAdapter(final Context context) {
		this.context = context;
	}

	public DbAdapter open() {
		dbHelper = new DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public long createFavorite(final String title, final int type, final String value) {
		final ContentValues values = new ContentValues();
		values.put(KEY_TITLE, title);
		values.put(KEY_TYPE, type);
		values.put(KEY_VALUE, value);
		// Returns the new row id, or -1 when the insert fails, for example on a null title, since
		// every column is declared not null.
		return db.insert(DATABASE_TABLE, null, values);
	}

	public boolean deleteFavorite(final long rowId) {
		// True only when a row with that id existed and was removed.
		return db.delete(DATABASE_TABLE, KEY_ROWID + " = ?", new String[] { String.valueOf(rowId) }) > 0;
	}

	public Cursor fetchAllFavorites() {
		return db.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE, KEY_TYPE, KEY_VALUE }, null, null, null,
				null, KEY_TITLE);
	}
}
