/*
 * Owns the SQLite database behind the list DAOs. It defines the schema of lists, listitems,
 * listitemproducts and listitemsections, and opens the file through a SQLiteOpenHelper that
 * creates the tables the first time the file is opened. Subclasses call open() before they touch
 * mDb and close() afterwards, and open() builds a fresh helper on each call.
 */
package com.nornedex.marsh.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 
 * DAO de banco de dados
 */
public class MasterDAO {
    private static final String TAG      = "MarshDbAdapter";

    private DatabaseHelper      mDbHelper;
    /**
     * Valid only between open() and close(); subclasses run their queries on it directly.
     */
    public SQLiteDatabase       mDb;

    private static final String DATABASE_NAME       = "data";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file and calls
     * onUpgrade when this one is higher.
     */
    private static final int    DATABASE_VERSION    = 1;


    /**
     * Create sql statement
     */
    private static void createDatabase(SQLiteDatabase db) {
		// Items point to their list through listId, and products and sections point to their item
		// through listItemId. These are plain integer columns, so SQLite does not enforce the
		// links.
		final String TABLE_LISTS 				= "create table lists (_id integer primary key autoincrement, name text);";
		final String TABLE_LIST_ITEMS 			= "create table listitems (_id integer primary key autoincrement, aisle text, isChecked integer, name text, listId integer);";
		final String TABLE_LIST_ITEMS_PRODUCT 	= "create table listitemproducts (_id integer primary key autoincrement, brandName text, desc text, name text, productId text, upc text, listItemId integer);";
		final String TABLE_LIST_ITEMS_SECTION 	= "create table listitemsections (_id integer primary key autoincrement, aisle text, itemLocationId text, itemSublocationId text, mapLocationId text, section text, listItemId integer);";

		db.execSQL(TABLE_LISTS);
		db.execSQL(TABLE_LIST_ITEMS);
		db.execSQL(TABLE_LIST_ITEMS_PRODUCT);
		db.execSQL(TABLE_LIST_ITEMS_SECTION);			
	}

	/**
	 * DROP TABLE IF EXISTS lets this run even on a database where some of the tables are missing.
	 */
	private static void clearDatabase(SQLiteDatabase db) {
		String stringSqlDrop = "DROP TABLE IF EXISTS " + "lists";
		db.execSQL(stringSqlDrop);
		stringSqlDrop = "DROP TABLE IF EXISTS " + "listitems";
		db.execSQL(stringSqlDrop);
		stringSqlDrop = "DROP TABLE IF EXISTS " + "listitemproducts";
		db.execSQL(stringSqlDrop);
		stringSqlDrop = "DROP TABLE IF EXISTS " + "listitemsections";
		db.execSQL(stringSqlDrop);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
		    super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		    createDatabase(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			boolean success = true;
	        //If new version is greater than old version, add/edit tables as necessary
			if( newVersion > oldVersion ) {
				// Changes become permanent only if setTransactionSuccessful runs before
				// endTransaction; otherwise endTransaction rolls them back.
				db.beginTransaction();
				for ( int versionBeingUpgraded = oldVersion; versionBeingUpgraded < newVersion && success; versionBeingUpgraded++ ) {
					if ( !success ) {
						Log.d(TAG,  "Error updating database, reverting changes!" );
						break;
					}
				}
				if( success ) {
					Log.d( TAG, "Database updated successfully!" );
					db.setTransactionSuccessful();
				}
				db.endTransaction();
			} else {
				//Destroy database and recreate, fresh dataset
				clearDatabase(db);
				// Drops all four tables and recreates them empty, which discards every stored list
				// and item.
				onCreate(db);
			}
		}

    }

    private final Context mCtx;

    public MasterDAO(Context ctx) {
        this.mCtx = ctx;
    }

    public MasterDAO open() throws SQLException {
        // Each call makes a new helper, and close() closes that helper together with the database
        // it opened.
        this.mDbHelper = new DatabaseHelper(this.mCtx);
        this.mDb = this.mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        this.mDbHelper.close();
    }

}
