/*
 * Creates and maintains one SQLite table of purchase records, for either the Amazon or the Google
 * store, chosen by the store name given to the constructor. The constructor picks a matching
 * CREATE and DROP statement pair, and onCreate runs the CREATE on a fresh database. Any change of
 * DATABASE_VERSION, up or down, drops that table and builds it again, so stored rows do not
 * survive a schema change.
 */
package com.telvator.bfglib.bfgpurchase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper for purchase history.
 */
public class DataStoreOpenHelper extends SQLiteOpenHelper
{
	// If you change the database schema, you must increment the database version.
	public static final int DATABASE_VERSION = 5;

	// DDL types
	private static final String BLOB_TYPE = " BLOB";
	private static final String COMMA_SEP = ",";
	private static final String INTEGER_TYPE = " INTEGER";
	private static final String TEXT_TYPE = " TEXT";
	private static final String UNIQUE_KEY = " UNIQUE";

	/**
	 * The Google table uses _id INTEGER PRIMARY KEY, so SQLite assigns row ids itself; the JSON,
	 * signature and receipt columns are BLOBs.
	 */
	private static final String SQL_CREATE_ENTRIES_GOOGLE =
		"CREATE TABLE google_purchases (" +
		"_id" + " INTEGER PRIMARY KEY" +
		COMMA_SEP + "originalJSON" + BLOB_TYPE +
		COMMA_SEP + "signature" + BLOB_TYPE +
		COMMA_SEP + "itemType" + TEXT_TYPE +
		COMMA_SEP + "receipt" + BLOB_TYPE +
		COMMA_SEP + "price" + TEXT_TYPE +
		COMMA_SEP + "priceMicros" + TEXT_TYPE +
		COMMA_SEP + "currencyCode" + TEXT_TYPE +
		COMMA_SEP + "txTime" + TEXT_TYPE +
		COMMA_SEP + "playSessionId" + TEXT_TYPE +
		" )";

	/**
	 * The Amazon table has its own column set, with testTransaction stored as an INTEGER flag.
	 */
	private static final String SQL_CREATE_ENTRIES_AMAZON =
			"CREATE TABLE amazon_purchases (" +
					"_id" + " INTEGER PRIMARY KEY" +
					COMMA_SEP + "itemType" + TEXT_TYPE +
					COMMA_SEP + "itemString" + BLOB_TYPE +
					COMMA_SEP + "sku" + TEXT_TYPE +
					COMMA_SEP + "receiptId" + BLOB_TYPE +
					COMMA_SEP + "price" + TEXT_TYPE +
					COMMA_SEP + "txTime" + TEXT_TYPE +
					COMMA_SEP + "userId" + TEXT_TYPE +
					COMMA_SEP + "testTransaction" + INTEGER_TYPE +
					COMMA_SEP + "currency" + TEXT_TYPE +
					COMMA_SEP + "receipt" + TEXT_TYPE +
					COMMA_SEP + "playSessionId" + TEXT_TYPE +
					" )";

	private static final String SQL_DELETE_ENTRIES_GOOGLE = "DROP TABLE IF EXISTS google_purchases";
	private static final String SQL_DELETE_ENTRIES_AMAZON  = "DROP TABLE IF EXISTS amazon_purchases";

	/**
	 * Both are set once in the constructor, and onCreate and onUpgrade read them, so one helper
	 * only ever creates or drops the table for its own store.
	 */
	private String mDbCreate;
	private String mDbDelete;

	public DataStoreOpenHelper(Context context, String store, String databaseName)
	{
		super(context, databaseName, null, DATABASE_VERSION);

		// The match ignores case, so "amazon", "Amazon" and "AMAZON" all select the Amazon table.
		if (store.equalsIgnoreCase("Amazon")) {
			mDbCreate = SQL_CREATE_ENTRIES_AMAZON;
			mDbDelete = SQL_DELETE_ENTRIES_AMAZON;
		}
		else if (store.equalsIgnoreCase("Google")) {
			mDbCreate = SQL_CREATE_ENTRIES_GOOGLE;
			mDbDelete = SQL_DELETE_ENTRIES_GOOGLE;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(mDbCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Discard the existing table and recreate it
		db.execSQL(mDbDelete);
		// The drop has to come first: the CREATE TABLE statement has no IF NOT EXISTS, so running
		// it while the old table exists would fail.
		onCreate(db);
	}

	/**
	 * Sending a downgrade through onUpgrade rebuilds the table instead of keeping
	 * SQLiteOpenHelper's default, which throws on a version decrease.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		onUpgrade(db, oldVersion, newVersion);
	}
}
