/*
 * Stores aisle, section and location-id strings for list items in listitemsections, with each row
 * tied to an item through listItemId. Reads, inserts and deletes all go by that item id, and each
 * call opens and closes the database around a single statement. A section can therefore be
 * replaced by deleting it and then creating a new one.
 */
package com.nornedex.marsh.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.nornedex.marsh.to.ListItemSectionTO;

public class ListItemSectionDAO extends MasterDAO {
	public static final String KEY_AISLE = "aisle";
	public static final String KEY_ITEM_LOCATION_ID = "itemLocationId";
	public static final String KEY_ITEM_SUBLOCATION_ID = "itemSublocationId";
	public static final String KEY_MAP_LOCATION_ID = "mapLocationId";
	public static final String KEY_SECTION = "section";
	public static final String KEY_LIST_ITEM_ID = "listItemId";
	public static final String KEY_ROWID = "_id";

	private static final String DATABASE_TABLE = "listitemsections";

	public ListItemSectionDAO(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Returns the first row found for this list item, or null when it has none; every value is
	 * read back as a string.
	 */
	public ListItemSectionTO getSection(long listItemId) throws SQLException {
        String[] COLLUMNS = new String[] {KEY_ROWID,  KEY_AISLE, KEY_ITEM_LOCATION_ID, KEY_ITEM_SUBLOCATION_ID, KEY_MAP_LOCATION_ID, KEY_SECTION, KEY_LIST_ITEM_ID};
        ListItemSectionTO toListItemSection = null;
        this.open();
        
        // The item id goes into the WHERE clause as a quoted literal, which SQLite turns into a
        // number when comparing it with the integer listItemId column.
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, COLLUMNS, KEY_LIST_ITEM_ID + "= '" + listItemId + "'", null, null, null, null, null);
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
        	
        	toListItemSection = new ListItemSectionTO();
        	toListItemSection.setRowId(mCursor.getInt(mCursor.getColumnIndex(KEY_ROWID)));
        	toListItemSection.setAisle(mCursor.getString(mCursor.getColumnIndex(KEY_AISLE)));
        	toListItemSection.setItemLocationId(mCursor.getString(mCursor.getColumnIndex(KEY_ITEM_LOCATION_ID)));
        	toListItemSection.setItemSublocationId(mCursor.getString(mCursor.getColumnIndex(KEY_ITEM_SUBLOCATION_ID)));
        	toListItemSection.setMapLocationId(mCursor.getString(mCursor.getColumnIndex(KEY_MAP_LOCATION_ID)));
        	toListItemSection.setSection(mCursor.getString(mCursor.getColumnIndex(KEY_SECTION)));

        }
        
        mCursor.close();
        this.close();

        return toListItemSection;
    }

	/**
	 * Every location value is kept as text, and null arguments are stored as SQL NULL. Returns the
	 * new row id or -1 on failure. An item may end up with several rows, and getSection returns
	 * only one of them.
	 */
	public long createListItemSection(String aisle, 
									  String itemLocationId, 
									  String itemSublocationId,
									  String mapLocationId,
									  String section,
									  long listItemId) {
		this.open();
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_AISLE, aisle);
		initialValues.put(KEY_ITEM_LOCATION_ID, itemLocationId);
		initialValues.put(KEY_ITEM_SUBLOCATION_ID, itemSublocationId);
		initialValues.put(KEY_MAP_LOCATION_ID, mapLocationId);
		initialValues.put(KEY_SECTION, section);
        initialValues.put(KEY_LIST_ITEM_ID, listItemId);
        long retorno = mDb.insert(DATABASE_TABLE, null, initialValues);
        this.close();
        return retorno;
    }
	
	/**
	 * Removes all section rows of the list item and reports whether any existed.
	 */
	public boolean deleteListItemSection(long listItemId) {
		this.open();
        boolean retorno = mDb.delete(DATABASE_TABLE, KEY_LIST_ITEM_ID + "=" + listItemId, null) > 0;
        this.close();
        return retorno;
    }
	
}
