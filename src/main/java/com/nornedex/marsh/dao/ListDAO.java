/*
 * Keeps the app's single shopping list as row 1 of the lists table, and creates that row on first
 * request. getList looks up the row and, when it is missing, closes the connection, inserts an
 * empty-named row through createList and calls itself again to read the new row back.
 */
package com.nornedex.marsh.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.nornedex.marsh.to.ListTO;

public class ListDAO extends MasterDAO {
	public static final String KEY_NAME = "name";
	public static final String KEY_ROWID = "_id";

	private static final String DATABASE_TABLE = "lists";

	public ListDAO(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Inserts a list with an empty name and returns its new row id, or -1 when the insert fails.
	 */
	private long createList() {
		this.open();
		ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, "");
        long retorno = mDb.insert(DATABASE_TABLE, null, initialValues);
        this.close();
        return retorno;
    }
	
	public ListTO getList() throws SQLException {
        String[] COLLUMNS = new String[] {KEY_ROWID};
        ListTO toList = null;
        this.open();
        
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, COLLUMNS, KEY_ROWID + "= '1'", null, null, null, null, null);
        if (mCursor != null && mCursor.getCount() > 0) {
        	mCursor.moveToFirst();
        	
        	toList = new ListTO();
        	toList.setRowId(mCursor.getInt(mCursor.getColumnIndex("_id")));

        }
        
        mCursor.close();
        this.close();
        
        // Runs only after close(), because createList opens and closes its own connection.
        if(toList == null) {
        	this.createList();
        	toList = getList();
        }

        return toList;
    }
	
}
