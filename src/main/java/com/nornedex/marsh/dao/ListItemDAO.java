/*
 * Reads and writes rows of the listitems table, each item tied to a list through listId. Every
 * method opens the database through MasterDAO, runs one statement and closes it again, so the
 * calls need no particular order.
 */
package com.nornedex.marsh.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nornedex.marsh.to.ListItemTO;

import java.util.ArrayList;
import java.util.List;

public class ListItemDAO extends MasterDAO {
	public static final String KEY_AISLE = "aisle";
	public static final String KEY_IS_CHECKED = "isChecked";
	public static final String KEY_NAME = "name";
	public static final String KEY_LIST_ID = "listId";
	public static final String KEY_ROWID = "_id";

	private static final String DATABASE_TABLE = "listitems";

	public ListItemDAO(Context ctx) {
		super(ctx);
	}

	/**
	 * Returns the new row id, or -1 when the insert fails. The Boolean is stored in the integer
	 * isChecked column as 1 or 0.
	 */
	public long createListItem(String aisle, Boolean isChecked, String name, long listId) {
		this.open();
		ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_AISLE, aisle);
        initialValues.put(KEY_IS_CHECKED, isChecked);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_LIST_ID, listId);
        long retorno = mDb.insert(DATABASE_TABLE, null, initialValues);
        this.close();
        return retorno;
    }
	
	/**
	 * True only when at least one row with this id was deleted; an unknown id gives false.
	 */
	public boolean deleteListItem(long rowId) {
		this.open();
        boolean retorno = mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
        this.close();
        return retorno;
    }
	
	/**
	 * Rewrites only the isChecked flag and returns false when no row has this id.
	 */
	public boolean updateChecked(long rowId, Boolean isChecked) {
		this.open();
        ContentValues args = new ContentValues();
        args.put(KEY_IS_CHECKED, isChecked);
        boolean retorno = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
        this.close();
        return retorno;
    }
	
	/**
	 * Builds one item per matching row and returns an empty list when the list has none. The id
	 * goes into the WHERE clause as quoted text, which SQLite converts to a number when comparing
	 * it with the integer listId column.
	 */
	public List<ListItemTO> getListItems(long listId) {
		List<ListItemTO> lstListItemTO = new ArrayList<ListItemTO>();
        String[] COLLUMNS = new String[] {KEY_ROWID, KEY_AISLE, KEY_IS_CHECKED, KEY_NAME, KEY_LIST_ID};
        this.open();
        
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, COLLUMNS, KEY_LIST_ID + "= '" + listId + "'", null, null, null, null, null);
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            
            do {        	
	            ListItemTO toListItem = new ListItemTO();
	            toListItem.setRowId(mCursor.getLong(mCursor.getColumnIndex(KEY_ROWID)));
	            toListItem.setAisle(mCursor.getString(mCursor.getColumnIndex(KEY_AISLE)));
	            // A stored 1 becomes true and any other value becomes false.
	            toListItem.setIsChecked((mCursor.getInt(mCursor.getColumnIndex(KEY_IS_CHECKED)) == 1 ? true : false));
	            toListItem.setName(mCursor.getString(mCursor.getColumnIndex(KEY_NAME)));
	            
	            lstListItemTO.add(toListItem);
            } while (mCursor.moveToNext());
        }
        
        mCursor.close();
        this.close();

        return lstListItemTO;
    }
	
}
