package com.nornedex.marsh.productlocator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.nornedex.marsh.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The product names the search boxes suggest, in table products(name). The app ships them as the
 * raw resource products (one name a line); the database is filled from it when first opened.
 */
public class ProductDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "products.db";
	private final Context mContext;

	/**
	 * packageName is the app's own; the database lives in the app's databases folder.
	 */
	public ProductDatabaseHelper(Context context, String packageName) {
		super(context, DATABASE_NAME, null, 1);
		mContext = context;
	}

	/**
	 * Creates and fills the database on first use.
	 */
	public void openDataBase() {
		getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table products (_id integer primary key autoincrement, name text)");
		SQLiteStatement insert = db.compileStatement("insert into products (name) values (?)");
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				mContext.getResources().openRawResource(R.raw.products), "UTF-8"))) {
			for (String name; (name = in.readLine()) != null;) {
				if (!name.trim().isEmpty()) {
					insert.bindString(1, name.trim());
					insert.executeInsert();
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("products list unreadable", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
