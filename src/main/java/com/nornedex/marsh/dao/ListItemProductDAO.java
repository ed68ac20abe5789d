/*
 * Stores product details for list items in listitemproducts, keyed by the owning item's listItemId
 * rather than by the row's own id. getProduct reads, createListItemProduct inserts and
 * deleteListItemProduct removes by that item id, and each one opens and closes the database around
 * its single statement.
 */
package com.nornedex.marsh.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.nornedex.marsh.to.ListItemProductTO;

public class ListItemProductDAO extends MasterDAO {
	public static final String KEY_BRAND_NAME = "brandName";
	public static final String KEY_DESC = "desc";
	public static final String KEY_NAME = "name";
	public static final String KEY_UPC = "upc";
	public static final String KEY_LIST_ITEM_ID = "listItemId";
	public static final String KEY_ROWID = "_id";

	private static final String DATABASE_TABLE = "listitemproducts";

	public ListItemProductDAO(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Returns the first row found for the list item, or null when it has none.
	 */
	public ListItemProductTO getProduct(long listItemId) throws SQLException {
        String[] COLLUMNS = new String[] {KEY_ROWID, KEY_BRAND_NAME, KEY_DESC, KEY_NAME, KEY_UPC, KEY_LIST_ITEM_ID};
        ListItemProductTO toListItemProduct = null;
        this.open();
        
        // The distinct query returns identical rows only once.
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, COLLUMNS, KEY_LIST_ITEM_ID + "= '" + listItemId + "'", null, null, null, null, null);
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
        	
        	toListItemProduct = new ListItemProductTO();
        	toListItemProduct.setRowId(mCursor.getInt(mCursor.getColumnIndex(KEY_ROWID)));
        	toListItemProduct.setBrandName(mCursor.getString(mCursor.getColumnIndex(KEY_BRAND_NAME)));
        	toListItemProduct.setDesc(mCursor.getString(mCursor.getColumnIndex(KEY_DESC)));
        	toListItemProduct.setName(mCursor.getString(mCursor.getColumnIndex(KEY_NAME)));
        	toListItemProduct.setUpc(mCursor.getString(mCursor.getColumnIndex(KEY_UPC)));

        }
        
        mCursor.close();
        this.close();

        return toListItemProduct;
    }

	/**
	 * Returns the new row id, or -1 when SQLite rejects the insert. Nothing stops a second product
	 * row for the same list item, and getProduct then returns only one of them.
	 */
	public long createListItemProduct(String brandName, String desc, String name, String upc, long listItemId) {
		this.open();
		ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_BRAND_NAME, brandName);
        initialValues.put(KEY_DESC, desc);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_UPC, upc);
        initialValues.put(KEY_LIST_ITEM_ID, listItemId);
        long retorno = mDb.insert(DATABASE_TABLE, null, initialValues);
        this.close();
        return retorno;
    }
	
	/**
	 * Deletes every product row of the list item, not one row by its own id. Returns true when at
	 * least one row was removed.
	 */
	public boolean deleteListItemProduct(long listItemId) {
		this.open();
        boolean retorno = mDb.delete(DATABASE_TABLE, KEY_LIST_ITEM_ID + "=" + listItemId, null) > 0;
        this.close();
        return retorno;
    }
	
}
