/*
 * Lets the user build a batch of item names and returns each one to the caller with its aisle and
 * product details. Names come from typing, from the Enter key or from a product-name dropdown fed
 * by a local product database, and they collect in an AddItemAdapter. Pressing Done first resolves
 * the default store's retailer id. It then starts one product lookup per name. Each reply is
 * appended to the shared items list, and once that list is as long as the adapter,
 * finishActivityAndSendArray packs everything as a JSON string into the result intent and closes
 * the screen.
 */
package com.nornedex.marsh.shoppinglist;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.model.MarshListItemProduct;
import com.nornedex.marsh.model.MarshListItemSection;
import com.nornedex.marsh.model.Product;
import com.nornedex.marsh.model.Store;
import com.nornedex.marsh.productlocator.ProductDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nornedex.android.sdk.TQAnalytics;

public class AddItemActivity extends Activity
{
	/**
	 * Intent extra key under which the result JSON array is stored as a string.
	 */
	public static final String ADDED_ITEMS = "added_items";
	/**
	 * Result code handed to setResult together with the ADDED_ITEMS extra.
	 */
	public static final Integer RESULT_ADDED_ITEMS = 2309;
	
	AddItemAdapter adapter;
	Button btnAdd, btnDone;
	ListView list;
	AutoCompleteTextView mSearchView;
	ArrayAdapter<String> searchBarAdapter;
	/**
	 * Filled by the per-name lookup callbacks in the order their replies arrive, not in adapter
	 * order.
	 */
	ArrayList<ShoppingListItem> items;
	/**
	 * Set only when items holds one entry per adapter row; it gates finishActivityAndSendArray.
	 */
	boolean isDone = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopping_list_add_item);
		
		/* Page view analytics */
		HashMap<String, String> seg = new HashMap<String, String>();
        seg.put("Page name", "Shopping List - Add Item Screen");
        TQAnalytics.shared().recordEvent("Page Views", seg, 1);
		
        /* GOOGLE analytics */
        Tracker t = ((MarshApplication) getApplication()).getTracker();
        t.setScreenName("Shopping List - Add Item Screen");
        t.send(new HitBuilders.AppViewBuilder().build());
        
		list = (ListView)findViewById(R.id.add_item_list);
		mSearchView = (AutoCompleteTextView)findViewById(R.id.add_item_search_view);
		
		items = new ArrayList<ShoppingListItem>();
		adapter = new AddItemAdapter(this);
		list.setAdapter(adapter);
		btnDone = (Button) findViewById(R.id.add_item_done_btn);
		btnAdd = (Button) findViewById(R.id.add_item_add_btn);

		// Must run after btnAdd and btnDone are assigned, because it attaches a listener to btnAdd
		// directly.
		initializeSearchBar();
	}
	
	
	
	/**
	 * Styles the search field and wires every way of adding a name: the Add button, the Enter key
	 * and a dropdown pick. It also wires the clear icon and the Add/Done button swap.
	 */
	private void initializeSearchBar()
	{
		mSearchView.setBackgroundColor(Color.WHITE);
		mSearchView.setImeActionLabel("Add", KeyEvent.KEYCODE_ENTER);
		mSearchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
		// Runs while the field is still empty, so the query pattern is "%%" and the dropdown is
		// seeded with every product name; the dropdown filter then narrows the list as the user
		// types.
		searchBarAdapter = new ArrayAdapter<String>(this,	android.R.layout.simple_dropdown_item_1line, getSuggestions());
		mSearchView.setAdapter(searchBarAdapter);
		mSearchView.setHint("Search for an item");
		
		// Create x button
		final Drawable x = getResources().getDrawable(R.drawable.ico_close);
		final Drawable search = getResources().getDrawable(R.drawable.ic_search);
		// The clear icon is drawn 10 pixels smaller in each dimension than its intrinsic size; the
		// search icon keeps its full size.
		x.setBounds(0, 0 , x.getIntrinsicWidth()-10, x.getIntrinsicHeight()-10);
		search.setBounds(0, 0 , search.getIntrinsicWidth(), search.getIntrinsicHeight());
		
		// Positioning x and search buttons
		mSearchView.setCompoundDrawables(search, null, null, null);
		
		// Add item Button Listener
		btnAdd.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The text watcher only shows this button while the field has text, so the name is
				// taken as typed.
				AddItemCell item = new AddItemCell(mSearchView.getText().toString());
				adapter.add(item);
				adapter.notifyDataSetChanged();
				mSearchView.setText("");
				mSearchView.requestFocus();
			}
		});	
		
		// Erase text
		mSearchView.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					// The hit area is the rightmost intrinsic-width strip inside the padding. With
					// width 600, right padding 10 and an icon 48 wide, any tap with x above 542
					// clears the field.
					if(event.getX() > mSearchView.getWidth() - mSearchView.getPaddingRight()
							- x.getIntrinsicWidth())
					{
						mSearchView.setText("");
					}
				}
				// Returning false lets the field handle the touch as usual, for example to place
				// the cursor.
				return false;
			}
		});
		
		// Listener to put x and search buttons
		mSearchView.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable arg0)
			{
				// Empty text shows Done and hides Add; any text does the reverse, so only one of
				// the two buttons is ever visible.
				if(mSearchView.getText().toString().equals(""))
				{
					mSearchView.setCompoundDrawables(search, null, null, null);
					btnDone.setVisibility(View.VISIBLE);
					btnAdd.setVisibility(View.INVISIBLE);
				}else
				{
					mSearchView.setCompoundDrawables(search,null, x, null);
					btnDone.setVisibility(View.INVISIBLE);
					btnAdd.setVisibility(View.VISIBLE);
				}
			}
			
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			
			public void onTextChanged(CharSequence s, int start,int before, int count) {}
		});
		
		// Add item from soft keyboard
		mSearchView.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Matching only ACTION_UP adds the name once per key press, not once for the down
				// event and again for the up event.
				if((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))
				{
					if(!mSearchView.getText().toString().equals(""))
					{
						AddItemCell item = new AddItemCell(mSearchView.getText().toString());
						adapter.add(item);
						adapter.notifyDataSetChanged();
						mSearchView.setText("");
						mSearchView.requestFocus();
					}
				}
				// Not consuming the key leaves Enter to the field's default handling.
				return false;
			}
		});
		
		// Add item from suggestion choice
		mSearchView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
			{
				// The name is the chosen dropdown string, not the partial text that was typed.
				AddItemCell item = new AddItemCell((String)parent.getItemAtPosition(pos));
				adapter.add(item);
				adapter.notifyDataSetChanged();
				mSearchView.setText("");
				mSearchView.requestFocus();
			}
		});
	}
	
	
	/**
	 * Returns every product name containing the field's current text, using the helper's database.
	 */
	private ArrayList<String> getSuggestions()
	{
		ProductDatabaseHelper dbHelper = new ProductDatabaseHelper(getBaseContext(), getApplicationContext().getPackageName());
		dbHelper.openDataBase();
		
		ArrayList<String> productList = new ArrayList<String>();
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The text is bound as a parameter and wrapped in % so it matches anywhere in the name.
		Cursor c = db.rawQuery("SELECT name FROM products where name like ?", new String[] {"%" + mSearchView.getText().toString() + "%"});
		while(c.moveToNext())
		{
			productList.add(c.getString(0));
		}
		// The cursor and the helper are both closed before returning, so none of their state
		// leaves this method.
		c.close();
		dbHelper.close();
		return productList;
	}
	
	/**
	 * Done handler: swaps the Done button for a progress bar, then runs the store-id and product
	 * lookups that end in finishActivityAndSendArray.
	 */
	public void onAddItemClick(View v)
	{
		final Button doneBtn = (Button) findViewById(R.id.add_item_done_btn);
		final ProgressBar pBar = (ProgressBar) findViewById(R.id.progressBar);
		pBar.setVisibility(View.VISIBLE);
		doneBtn.setVisibility(View.INVISIBLE);
		
		if(adapter.getCount() == 0)
		{
			finish();
		}else
		{	
			Toast toast = Toast.makeText(this, "Getting aisles information, please wait", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		
		// Two stages: the default store's id is mapped to a retailer store id, and every product
		// lookup needs that id.
		Store.getAisle411RetailerStoreId(Store.defaultStore(this).getStoreId(), new Store.RetailerStoreIdListener()
		{
			@Override
			public void onSuccess(String retailerStoreId)
			{
				
				// One asynchronous request per name, all started in a single pass over the
				// adapter.
				for(int i = 0; i < adapter.getCount(); i++)
				{
					final String itemName = adapter.getItem(i).getName();
					
					Product.getAisle411Products(itemName, retailerStoreId, new Product.ProductListener()
					{
						@Override
						public void onSuccess(List<Product> products)
						{
							ShoppingListItem shopingItem;
							
							// Only the first matching product and its first section are used.
							if(products.size() != 0)
							{
								final String itemAisle = products.get(0).getSections().get(0).getAisle();
								shopingItem = new ShoppingListItem(itemName, itemAisle);
								MarshListItemProduct product = new MarshListItemProduct();
								MarshListItemSection section = new MarshListItemSection();
								
								// The product id arrives as a string and is stored as an int.
								product.setId(Integer.parseInt(products.get(0).getProductId()));
								product.setBrandName(products.get(0).getName());
								product.setDesc(products.get(0).getDescription());
								product.setName(products.get(0).getName());
								
								section.setItemLocationId(Integer.toString(products.get(0).getSections().get(0).getItemLocationId()));
								section.setItemSublocationId(Integer.toString(products.get(0).getSections().get(0).getItemSubLocationId()));
								section.setMapLocationId(Integer.toString(products.get(0).getSections().get(0).getMapLocationId()));
								section.setAisle(products.get(0).getSections().get(0).getAisle() );
								section.setSection(products.get(0).getSections().get(0).getSection());
								
								shopingItem.setListItemProduct(product);
								shopingItem.setListItemSection(section);
							}else
							{
								// An aisle of "-1" marks a name with no product; no product or
								// section is attached, and the JSON step leaves out those fields.
								shopingItem = new ShoppingListItem(itemName, "-1");
							}
							
							items.add(shopingItem);
							
							// Each reply, success or failure, adds exactly one entry. With three
							// names, the third reply makes the sizes equal and sets isDone.
							if(items.size() == adapter.getCount())
							{
								isDone = true;
							}
							
							// Called after every reply; it does nothing until isDone is set.
							finishActivityAndSendArray();
						}
	
						@Override
						public void onFailure(Throwable error)
						{
							error.printStackTrace();
							System.out.println("Didnt get it");
							// A failed lookup counts as a name with no matching product.
							onSuccess(new ArrayList<Product>());
						}
					});
				}
			}
			
			@Override
			public void onFailure(Throwable error)
			{
				error.printStackTrace();
				// Done comes back so the user can try again.
				Toast.makeText(AddItemActivity.this, "Failed to connect to store server", Toast.LENGTH_LONG).show();
				pBar.setVisibility(View.INVISIBLE);
				doneBtn.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Turns items into a JSON array of objects. Each object always holds itemName and itemAisle,
	 * plus product and section fields when the aisle is not "-1". The array's string form is
	 * returned through setResult before finish.
	 */
	public void finishActivityAndSendArray()
	{
		if(isDone)
		{
			JSONArray jArray = new JSONArray();
			for(int i = 0; i < items.size(); i++)
			{
				JSONObject json = new JSONObject();
				try
				{
					json.put("itemName", items.get(i).name);
					json.put("itemAisle", items.get(i).aisle);
					// Items with aisle "-1" have no product or section, so their getters are not
					// called.
					if(!items.get(i).aisle.equals("-1"))
					{
						json.put("productId", items.get(i).getListItemProduct().getId());
						json.put("productBrandName", items.get(i).getListItemProduct().getBrandName());
						json.put("productDesc", items.get(i).getListItemProduct().getDesc());
						json.put("productName", items.get(i).getListItemProduct().getName());
						json.put("sectionLocationId", items.get(i).getListItemSection().getItemLocationId());
						json.put("sectionSublocationId", items.get(i).getListItemSection().getItemSublocationId());
						json.put("sectionMapLocationId", items.get(i).getListItemSection().getMapLocationId());
						json.put("sectionAisle", items.get(i).getListItemSection().getAisle());
						json.put("sectionSection", items.get(i).getListItemSection().getSection());
						
					}
					// The put sits inside the try, so an entry that throws JSONException is left
					// out of the array.
					jArray.put(json);
				}catch(JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			Intent i = new Intent();
			i.putExtra(ADDED_ITEMS, jArray.toString());
			setResult(RESULT_ADDED_ITEMS, i);
			finish();
		}
	}
	
	public void onBackClick(View v)
	{
		finish();
	}
	
	// Delete a shopping list item; the button tag holds position + 1
	public void deleteItem(View v)
	{
		int position = (Integer) (((ImageButton)v).getTag()) -1;
		// ArrayAdapter.remove refreshes the list, and getView then writes new tags, so the rows
		// below the removed one shift up by one position.
		adapter.remove(adapter.getItem(position));
	}
}
