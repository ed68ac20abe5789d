/*
 * Shows one stored shopping list in two fragment views, by name and by aisle, and lets the user
 * check, delete, add, share and map items and re-fetch aisles after the default store changes.
 * shoppingListItems is the in-memory copy of dbList's rows. Each change either writes to dbList
 * and reloads through loadDataToShoppingItems, or rebuilds dbList from memory through addAllToDb.
 * The result is then pushed to both registered listeners, so both listeners must be set before any
 * of these handlers run.
 */
package com.nornedex.marsh.shoppinglist;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.model.Aisle411MapItem;
import com.nornedex.marsh.model.MarshList;
import com.nornedex.marsh.model.MarshListItem;
import com.nornedex.marsh.model.MarshListItemProduct;
import com.nornedex.marsh.model.MarshListItemSection;
import com.nornedex.marsh.model.Product;
import com.nornedex.marsh.model.Store;
import com.nornedex.marsh.signin.Animations;
import com.nornedex.marsh.storelocator.StoreMapActivity;
import com.nornedex.marsh.widgets.ApplicationButton;
import com.nornedex.marsh.widgets.withmenuapp.WithMenuAppActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nornedex.android.sdk.TQAnalytics;

public class ShoppingListActivity extends WithMenuAppActivity {
	/**
	 * Request code for AddItemActivity; onActivityResult matches it by the same literal value,
	 * 5693.
	 */
	public static final Integer REQUEST_ADD_ITEMS = 5693;
	/**
	 * Read with a default of true, so a missing key counts as the first load.
	 */
	static final String PREFS_KEY_IS_LOADED_FIRST_TIME = "app_is_loaded_first_time";
	UpdateNameItemsListener mNameListener;
	UpdateAisleItemsListener mAisleListener;
	LinearLayout noItemsView;
	LinearLayout shoppingContent;
	ShoppingListNameFragment mNameFragment;
	ShoppingListAisleFragment mAisleFragment;
	private DrawerLayout mDrawerLayout;
	private RelativeLayout mDrawer;
	/**
	 * Rows carry the dbList row id in getId(), which the click, check and delete handlers use to
	 * find the stored row.
	 */
	ArrayList<ShoppingListItem> shoppingListItems;
	MarshList dbList;
	/**
	 * Names taken from the list when updateAisles starts; its size is the count that marks the
	 * aisle update as complete.
	 */
	ArrayList<String> namesOfItemsInList;
	
	/**
	 * Receives the whole current list after every change; registered through
	 * setUpdateNameItemListener.
	 */
	public interface UpdateNameItemsListener {
		public void updateItems(ArrayList<ShoppingListItem> shoppingListItems);
	}
	/**
	 * Same contract as the name listener, registered through setUpdateAisleItemListener.
	 */
	public interface UpdateAisleItemsListener {
		public void updateItems(ArrayList<ShoppingListItem> shoppingListItems);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_list);
        super.configureMenu(MenuOption.SHOPPING_LIST);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawer = (RelativeLayout) findViewById(R.id.right_drawer);
		
		// Track Screen View
		Map<String, String> seg = new HashMap<String,String>();
	    seg.put("Page name", "Shopping List Screen");
		TQAnalytics.shared().recordEvent("Page Views",seg,1);
		
		// Track Screen View for Google Analytics
		Tracker t = ((MarshApplication) this.getApplication()).getTracker();
	    t.setScreenName("Shopping List Screen");
	    t.send(new HitBuilders.AppViewBuilder().build());
		
		((ApplicationButton)findViewById(R.id.txt_header)).setText("Shopping List");
		
		noItemsView = (LinearLayout)findViewById(R.id.no_items_left_view);
		shoppingContent = (LinearLayout)findViewById(R.id.shopping_list_content);
		
		// Every read and write in this activity goes to this single list.
		dbList = MarshList.getFirst(this);
		
		FragmentManager fragmentManager = getFragmentManager();
        
        mNameFragment = new ShoppingListNameFragment();
        // Both fragments are attached now, and switchFragment only toggles their containers'
        // visibility, so both keep receiving updates while hidden.
        fragmentManager.beginTransaction().replace(R.id.shopping_list_name_fragment_container, mNameFragment).commit();
        
        mAisleFragment = new ShoppingListAisleFragment();
        fragmentManager.beginTransaction().replace(R.id.shopping_list_aisle_fragment_container, mAisleFragment).commit();
        
        // onNameClick ignores its argument, so a null focus is fine here; the name view is shown
        // first.
        onNameClick(getCurrentFocus());
		shoppingListItems = new ArrayList<ShoppingListItem>();
        loadDataToShoppingItems();
        // An empty stored list shows the placeholder and skips the store-change prompt entirely.
        if( shoppingListItems.size() == 0 ) {
        	listWithoutItems();
        }
        else {
            listWithItems();
        	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            System.out.println("Store Changed: " + prefs.getBoolean("default_store_changed", false));
            System.out.println("Loaded the first time: " + prefs.getBoolean(PREFS_KEY_IS_LOADED_FIRST_TIME, true));
            // Prompts only if the store-changed flag is set and this is not the first load with
            // items; on that first load the prompt is skipped and the flag is cleared below.
            if( prefs.getBoolean("default_store_changed", false) && !prefs.getBoolean(PREFS_KEY_IS_LOADED_FIRST_TIME, true) ) {
            	System.out.println("Store changed");
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle("Default Store Changed");
            	builder.setMessage("Do you want to update the aisles for the items?");
            	builder.setPositiveButton("OK", new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int btnPosition) {
						updateAisles();
		            	SharedPreferences.Editor editor = prefs.edit();
		            	editor.putBoolean("default_store_changed", false);
						editor.commit();
					}
				});
            	builder.setNegativeButton("No, Thanks", new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = prefs.edit();
			        	editor.putBoolean("default_store_changed", false);
						editor.commit();
					}
				});
            	// Later writes the flag back to true, so the prompt appears again on the next
            	// visit.
            	builder.setNeutralButton("Later", new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = prefs.edit();
			        	editor.putBoolean("default_store_changed", true);
						editor.commit();
					}
				});
            	builder.create();
    			builder.show();
            }
        	// show() does not wait for an answer, so both flags are written before any button is
        	// pressed; the buttons' own writes then override default_store_changed.
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putBoolean(PREFS_KEY_IS_LOADED_FIRST_TIME, false);
        	editor.putBoolean("default_store_changed", false);
			editor.commit();
        }
	}
	
	private void updateAisles() {
		// The stored rows are replaced by addAllToDb only after every lookup has answered or Cancel
		// is pressed. addAllToDb sets no checked state, so rebuilt rows lose it.
		final ProgressDialog progressDialog = new ProgressDialog(this);
    	progressDialog.setTitle("Updating Aisles");
    	progressDialog.setMessage("Please wait...");
    	// Back cannot close it; only the Cancel button or the last lookup result dismisses it.
    	progressDialog.setCancelable(false);
    	progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Pads the results with aisle "-1" for each name that has no result yet. Results
            	// come in response order, so the names still missing are found by name, not index.
            	ArrayList<String> namesLeft = new ArrayList<String>(namesOfItemsInList);
            	for ( int i = 0; i < shoppingListItems.size(); i++ ) {
            		// remove takes out one match per result, so duplicate names are handled: with
            		// names [milk, milk] and one milk result, one milk is padded.
            		namesLeft.remove(shoppingListItems.get(i).name);
            	}
            	for ( int i = 0; i < namesLeft.size(); i++ ) {
            		ShoppingListItem item = new ShoppingListItem(namesLeft.get(i), "-1");
					shoppingListItems.add(item);
            	}
            	addAllToDb();
		        mNameListener.updateItems(shoppingListItems);
		        mAisleListener.updateItems(shoppingListItems);
            	progressDialog.dismiss();
            }
        });
    	progressDialog.show();
    	final AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	// The current names are captured before the list is cleared. Results are then appended in
    	// the order they arrive.
    	namesOfItemsInList = new ArrayList<String>();
    	for (int i = 0; i < shoppingListItems.size(); i++) {
			namesOfItemsInList.add(shoppingListItems.get(i).name);
		}
    	shoppingListItems.clear();
    	// Resolves the default store's retailer id first, then starts one product lookup per
    	// captured name, all sharing the same list and counter.
    	Store.getAisle411RetailerStoreId(Store.defaultStore(this).getStoreId(), new Store.RetailerStoreIdListener() {
			
			@Override
			public void onSuccess(final String retailerStoreId) {
				for (int i = 0; i < namesOfItemsInList.size(); i++) {
					final String itemName = namesOfItemsInList.get(i);
					Product.getAisle411Products(itemName, retailerStoreId, new Product.ProductListener() {
						
						@Override
						public void onSuccess(List<Product> products) {
							// After Cancel the list is already saved, so a late answer is dropped.
							if( !progressDialog.isShowing() ) {
								return;
							}
							ShoppingListItem shoppingItem;
							// Only the first product and its first section are used; an empty
							// result keeps the item with aisle "-1".
							if( products.size() != 0 ) {
								String itemAisle = products.get(0).getSections().get(0).getAisle();
								shoppingItem = new ShoppingListItem(itemName, itemAisle);
								MarshListItemProduct p = new MarshListItemProduct();
								MarshListItemSection s = new MarshListItemSection();
								// The product id string must parse as an int, or parseInt throws
								// inside this callback.
								p.setId(Integer.parseInt(products.get(0).getProductId()));
								p.setBrandName(products.get(0).getName());
								p.setDesc(products.get(0).getDescription());
								p.setName(products.get(0).getName());
								s.setItemLocationId(Integer.toString(products.get(0).getSections().get(0).getItemLocationId()));
								s.setItemSublocationId(Integer.toString(products.get(0).getSections().get(0).getItemSubLocationId()));
								s.setMapLocationId(Integer.toString(products.get(0).getSections().get(0).getMapLocationId()));
								s.setAisle(products.get(0).getSections().get(0).getAisle());
								s.setSection(products.get(0).getSections().get(0).getSection());
								shoppingItem.setListItemProduct(p);
								shoppingItem.setListItemSection(s);
							}else {
								shoppingItem = new ShoppingListItem(itemName, "-1");
							}
							shoppingListItems.add(shoppingItem);
							// With 5 names and 3 answers so far, the message reads "Items done:
							// 3/5".
							progressDialog.setMessage("Please wait...\nItems done: " + shoppingListItems.size() + "/" + namesOfItemsInList.size());
							// The answer that brings the count to the number of names saves the
							// list and refreshes both views, whichever lookup it came from.
							if( shoppingListItems.size() == namesOfItemsInList.size() ) {
								addAllToDb();
								mNameListener.updateItems(shoppingListItems);
						        mAisleListener.updateItems(shoppingListItems);
				            	progressDialog.dismiss();
							}
						}
						
						@Override
						public void onFailure(Throwable error) {
							error.printStackTrace();
							System.out.println("Didnt get " + itemName);
							if( !progressDialog.isShowing() ) {
								return;
							}
							// The one builder is reused, so each failed name shows its own dialog
							// with that name in the title.
							alert.setTitle("Couldn't get the aisle of: " + itemName);
							alert.setNegativeButton("OK",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									
								}
							});
							alert.create();
							alert.show();
							// The item is counted with aisle "-1", as a name with no product, so the
							// update still completes.
							shoppingListItems.add(new ShoppingListItem(itemName, "-1"));
							if( shoppingListItems.size() == namesOfItemsInList.size() ) {
								addAllToDb();
						        mNameListener.updateItems(shoppingListItems);
						        mAisleListener.updateItems(shoppingListItems);
				            	progressDialog.dismiss();
							}
						}
					});
				}
			}
			
			@Override
			public void onFailure(Throwable error) {
				error.printStackTrace();
				System.out.println("Failed to connect to store");
				// Nothing has been saved yet, so reloading from dbList restores the list emptied
				// before the store lookup.
				loadDataToShoppingItems();
            	progressDialog.dismiss();
            	alert.setTitle("Failed to connect to store server");
				alert.setNegativeButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
					}
				});
				alert.create();
				alert.show();
			}
		});
	}
	
	/**
	 * Deletes every stored row and re-adds the in-memory items in list order. Rows with aisle "-1"
	 * are stored without product or section data.
	 */
	public void addAllToDb() {
		dbList.removeAllItems(this);
		for (int i = 0; i < shoppingListItems.size(); i++) {
			MarshListItem mItem = new MarshListItem();
			mItem.setAisle(shoppingListItems.get(i).aisle);
			mItem.setName(shoppingListItems.get(i).name);
			if( !shoppingListItems.get(i).aisle.equals("-1") ) {
				mItem.setProduct(shoppingListItems.get(i).getListItemProduct());
				mItem.setSection(shoppingListItems.get(i).getListItemSection());
			}
			dbList.addItem(mItem, this);
			// The new row id, which itemClicked, trashClicked and the check handlers match on.
			shoppingListItems.get(i).setId(mItem.getId());
		}
	}
	
	/**
	 * Unlike addAllToDb, this keeps the checked state. It does not copy the new row id back, so
	 * callers reload afterwards.
	 */
	public void saveItemToList(ShoppingListItem item) {
		MarshListItem mItem = new MarshListItem();
		mItem.setAisle(item.aisle);
		mItem.setName(item.name);
		mItem.setChecked(item.isSelected());
		if( !item.aisle.equals("-1") ) {
			mItem.setProduct(item.getListItemProduct());
			mItem.setSection(item.getListItemSection());
		}
		dbList.addItem(mItem, this);
	}
	
	/**
	 * Indexes mItems with shoppingListItems' count, so both must hold the same rows in the same
	 * order, as they do after loadDataToShoppingItems. Only the first row with a matching id is
	 * updated.
	 */
	public void changeItemStatus(long itemId, boolean isChecked) {
		ArrayList<MarshListItem> mItems = (ArrayList<MarshListItem>) dbList.getItems(this);
		for (int i = 0; i < shoppingListItems.size(); i++) {
			if( mItems.get(i).getId() == itemId ) {
				mItems.get(i).setCheckedPersist(isChecked, this);
				break;
			}
		}
	}
	
	/**
	 * Takes the already loaded rows, so uncheckAllClicked reads dbList once instead of once per
	 * item.
	 */
	public void changeItemStatusOfAllToUncheck(long itemId, ArrayList<MarshListItem> mItems) {
		for (int i = 0; i < shoppingListItems.size(); i++) {
			if( mItems.get(i).getId() == itemId ) {
				mItems.get(i).setCheckedPersist(false, this);
				break;
			}
		}
	}
	/**
	 * Rebuilds the in-memory list from dbList with row ids and checked state. Product and section
	 * are attached only when the aisle is not "-1".
	 */
	public void loadDataToShoppingItems() {
		shoppingListItems.clear();
		ArrayList<MarshListItem> mItems = (ArrayList<MarshListItem>) dbList.getItems(this);
		for (int i = 0; i < mItems.size(); i++) {
			String itemName = mItems.get(i).getName();
			String itemAisle = mItems.get(i).getAisle();
			boolean isChecked = mItems.get(i).isChecked();
			long itemId = mItems.get(i).getId();
			ShoppingListItem sItem = new ShoppingListItem(itemName, itemAisle);
			sItem.setId(itemId);
			sItem.setIsSelected(isChecked);
			if( !itemAisle.equals("-1") ) {
				MarshListItemSection s = mItems.get(i).getSection();
				MarshListItemProduct p = mItems.get(i).getProduct();
				sItem.setListItemProduct(p);
				sItem.setListItemSection(s);
			}
			shoppingListItems.add(sItem);
		}
	}
	
	@Override
	public void onActionsButtonClick( View view )
	{
		// Toggles the right-hand drawer.
		if( !mDrawerLayout.isDrawerOpen(mDrawer) )
			mDrawerLayout.openDrawer(mDrawer);
		else
			mDrawerLayout.closeDrawer(mDrawer);
	}
	public void onNameClick(View v) {
		findViewById(R.id.name_highlighted).setVisibility(View.VISIBLE);
		findViewById(R.id.aisle_highlighted).setVisibility(View.INVISIBLE);
		switchFragment(0);
	}
	public void onAisleClick(View v) {
		findViewById(R.id.name_highlighted).setVisibility(View.INVISIBLE);
		findViewById(R.id.aisle_highlighted).setVisibility(View.VISIBLE);
		switchFragment(1);
	}
	/**
	 * 0 shows the name view and 1 the aisle view; any other value changes nothing.
	 */
	public void switchFragment(int switchTo) {
		switch (switchTo) {
		case 0:
			((FrameLayout)findViewById(R.id.shopping_list_name_fragment_container)).setVisibility(View.VISIBLE);
			((FrameLayout)findViewById(R.id.shopping_list_aisle_fragment_container)).setVisibility(View.GONE);
			break;
		case 1:
			((FrameLayout)findViewById(R.id.shopping_list_name_fragment_container)).setVisibility(View.GONE);
			((FrameLayout)findViewById(R.id.shopping_list_aisle_fragment_container)).setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Returns the shared list itself, so changes made by a caller affect this activity's state.
	 */
	public ArrayList<ShoppingListItem> getAllItems() {
		return shoppingListItems;
	}
	
	/**
	 * Finds the item by row id. In edit mode its delete flag is set to the value it already holds.
	 * Otherwise its current selected state is written to dbList through changeItemStatus. Both
	 * views are refreshed even when no id matches.
	 */
	public void itemClicked(long id) {
		for (int i = 0; i < shoppingListItems.size(); i++) {
			if( shoppingListItems.get(i).getId() == id ) {
				ShoppingListItem item = shoppingListItems.get(i);
				if( item.isInEditMode() ) {
					if( item.isToDelete() ) {
						shoppingListItems.get(i).setToDelete(true);
					}
					else {
						shoppingListItems.get(i).setToDelete(false);
					}
				}
				else {
					if( !item.isSelected() ) {
						shoppingListItems.get(i).setIsSelected(false);
						changeItemStatus(id, false);
					}
					else {
						shoppingListItems.get(i).setIsSelected(true);
						changeItemStatus(id, true);
					}
				}
				break;
			}
		}
		mNameListener.updateItems(shoppingListItems);
        mAisleListener.updateItems(shoppingListItems);
	}
	
	/**
	 * Marks every item as in edit mode and swaps the delete button for the trash button.
	 */
	public void penClicked(View v) {
		((ImageButton)findViewById(R.id.shopping_trash_btn)).setVisibility(View.VISIBLE);
    	((ImageButton)findViewById(R.id.shopping_delete_btn)).setVisibility(View.INVISIBLE);
    	for (int i = 0; i < shoppingListItems.size(); i++) {
    		shoppingListItems.get(i).setInEditMode(true);
		}
    	mNameListener.updateItems(shoppingListItems);
        mAisleListener.updateItems(shoppingListItems);
	}
	
	public void trashClicked(View v) {
		((ImageButton)findViewById(R.id.shopping_trash_btn)).setVisibility(View.INVISIBLE);
    	((ImageButton)findViewById(R.id.shopping_delete_btn)).setVisibility(View.VISIBLE);
    	
    	// Removes from dbList each item flagged for deletion, matching by row id only.
    	for (int i = 0; i < shoppingListItems.size(); i++) {
    		if( shoppingListItems.get(i).isToDelete() ) {
    			MarshListItem mItem = new MarshListItem();
    			System.out.println(shoppingListItems.get(i).name);
        		mItem.setId(shoppingListItems.get(i).getId());
        		dbList.removeItem(mItem, this);
    		}
    	}
    	// Reloading from dbList drops the deleted rows and gives fresh item objects. The
    	// placeholder is shown if the list ends up empty.
    	loadDataToShoppingItems();
    	mNameListener.updateItems(shoppingListItems);
        mAisleListener.updateItems(shoppingListItems);
        if( shoppingListItems.size() == 0 ) {
        	listWithoutItems();
        }
	}
	
	/**
	 * Maps only items that have an aisle and are not checked. The stored section ids must parse as
	 * ints.
	 */
	public void mapAllClicked(View v) {
		List<Aisle411MapItem> items = new ArrayList<Aisle411MapItem>();
		for (int i = 0; i < shoppingListItems.size(); i++) {
			if( !shoppingListItems.get(i).aisle.equals("-1") && !shoppingListItems.get(i).isSelected() ) {
				MarshListItemSection s = shoppingListItems.get(i).getListItemSection();
				Aisle411MapItem mapItem = new Aisle411MapItem();
				mapItem.setSublocationId(Integer.parseInt(s.getItemSublocationId()));
				mapItem.setLocationId(Integer.parseInt(s.getItemLocationId()));
				mapItem.setMapLocationId(Integer.parseInt(s.getMapLocationId()));
				mapItem.setSectionName(s.getSection());
				mapItem.setAisle(shoppingListItems.get(i).aisle);
				mapItem.setProductName(shoppingListItems.get(i).name);
				items.add(mapItem);
			}
		}
		
		Intent i = new Intent(this,StoreMapActivity.class);
		// The store and items reach StoreMapActivity through its static fields, which must be set
		// before startActivity.
		StoreMapActivity.store = Store.defaultStore(this);
		StoreMapActivity.aisleMapItems = items;
		startActivity(i);
		
		ImageButton editBtn = (ImageButton)findViewById(R.id.shopping_edit_btn);
    	// Clicking the edit button runs that button's click handler after the map is launched.
    	editBtn.performClick();
	}
	
	public void uncheckAllClicked(View v) {
		ArrayList<MarshListItem> mItems = (ArrayList<MarshListItem>) dbList.getItems(this);
		// Stores every item as unchecked, then reloads so the in-memory checked flags match
		// dbList.
		for (int i = 0; i < shoppingListItems.size(); i++) {
			changeItemStatusOfAllToUncheck(shoppingListItems.get(i).getId(), mItems);
		}
		
		loadDataToShoppingItems();
		
		mNameListener.updateItems(shoppingListItems);
        mAisleListener.updateItems(shoppingListItems);
        
        ImageButton editBtn = (ImageButton)findViewById(R.id.shopping_edit_btn);
    	editBtn.performClick();
	}
	
	public void deleteAllClicked(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Delete All");
    	builder.setMessage("Are you sure you want to delete the list?");
    	builder.setPositiveButton("OK", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes every stored row, then reloads the now empty list and shows the
				// placeholder.
				dbList.removeAllItems(ShoppingListActivity.this);
				loadDataToShoppingItems();
				mNameListener.updateItems(shoppingListItems);
			    mAisleListener.updateItems(shoppingListItems);
			    listWithoutItems();
			    ImageButton editBtn = (ImageButton)findViewById(R.id.shopping_edit_btn);
	        	editBtn.performClick();
			}
		});
    	builder.setNegativeButton("Cancel", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
    	builder.create();
		builder.show();
	}
	
	/**
	 * Fades the edit panel out when it is shown, and in otherwise.
	 */
	public void editClicked(View v) {
		LinearLayout editView = (LinearLayout)findViewById(R.id.shopping_edit_view);
		if( editView.isShown() ) {
			Animations.fadeOut(editView);
		}
		else {
			Animations.fadeIn(editView);
		}
	}
	
	public void addItemClicked(View v) {
		Intent i = new Intent(this,AddItemActivity.class);
		startActivityForResult(i, REQUEST_ADD_ITEMS);
	}
	
	public void shareListClicked(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Share List");
    	builder.setMessage("How do you want to share the shopping list?");
    	// Built once from the default store and used by every share option.
    	final String storeName = Store.defaultStore(this).getStore() + " " + Store.defaultStore(this).getAddress();
    	final ImageButton editBtn = (ImageButton)findViewById(R.id.shopping_edit_btn);
    	builder.setPositiveButton("SMS", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int btnPosition) {
				String listString = "\n\nShopping List \n";
				for (int i = 0; i < shoppingListItems.size(); i++) {
					// Each item becomes a line like "Milk aisle: 5"; items without an aisle print
					// as "aisle: -1".
					listString += shoppingListItems.get(i).name + " aisle: " + shoppingListItems.get(i).aisle + "\n";
				}
				String finalString = storeName + listString;
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.putExtra("sms_body", finalString);
				i.setType("vnd.android-dir/mms-sms");
				startActivity(i);
				editBtn.performClick();
			}
		});
    	builder.setNeutralButton("E-mail", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int btnPosition) {
				String listString = "Shopping List \n";
				for (int i = 0; i < shoppingListItems.size(); i++) {
					listString += shoppingListItems.get(i).name + " aisle: " + shoppingListItems.get(i).aisle + "\n";
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				// The mailto data and the message/rfc822 type narrow the chooser to apps that
				// handle e-mail.
				i.setData(Uri.parse("mailto:"));
				i.putExtra(Intent.EXTRA_SUBJECT, "Shopping List - " + storeName);
				i.putExtra(Intent.EXTRA_TEXT, listString);
				i.setType("message/rfc822");
				startActivity(Intent.createChooser(i, "Email"));
				editBtn.performClick();
			}
		});
    	builder.setNegativeButton("Cancel", new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int btnPosition) {
				// Cancel also clicks the edit button, as the other two options do.
				editBtn.performClick();
			}
		});
    	builder.create();
		builder.show();
	}
	public void setUpdateNameItemListener(UpdateNameItemsListener eventListener) {
		mNameListener = eventListener;
	}
	public void setUpdateAisleItemListener(UpdateAisleItemsListener eventListener) {
		mAisleListener = eventListener;
	}
	
	/**
	 * Shows the placeholder and dims the delete and edit buttons to 30% opacity, making them
	 * unclickable.
	 */
	public void listWithoutItems() {
		noItemsView.setVisibility(View.VISIBLE);
    	shoppingContent.setVisibility(View.GONE);
    	ImageButton pen = (ImageButton)findViewById(R.id.shopping_delete_btn);
    	ImageButton edit = (ImageButton)findViewById(R.id.shopping_edit_btn);
    	pen.setAlpha(0.3f);
    	pen.setClickable(false);
    	edit.setAlpha(0.3f);
    	edit.setClickable(false);
	}
	
	/**
	 * Restores full opacity and clickability to both buttons and shows the list content.
	 */
	public void listWithItems() {
		noItemsView.setVisibility(View.GONE);
        shoppingContent.setVisibility(View.VISIBLE);
        ImageButton pen = (ImageButton)findViewById(R.id.shopping_delete_btn);
        ImageButton edit = (ImageButton)findViewById(R.id.shopping_edit_btn);
        pen.setAlpha(1.0f);
    	pen.setClickable(true);
    	edit.setAlpha(1.0f);
    	edit.setClickable(true);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data); 
	    switch(requestCode) { 
	    // Same value as REQUEST_ADD_ITEMS. Any other result code leaves the list untouched.
	    case 5693:
	        if (resultCode == AddItemActivity.RESULT_ADDED_ITEMS) {
	            addItemsToList(data.getExtras().getString(AddItemActivity.ADDED_ITEMS));
	            mNameListener.updateItems(shoppingListItems);
	            mAisleListener.updateItems(shoppingListItems);
	            if( shoppingListItems.size() > 0 ) {
	            	listWithItems();
	            }
	            
	        }
	        break;
	    } 
	}
	
	/**
	 * Expects a JSON array of objects with itemName and itemAisle. The product and section keys
	 * are read only when the aisle is not "-1".
	 */
	public void addItemsToList(String jString) {
		try {
			JSONArray jArray = new JSONArray(jString);
			for( int i = 0; i < jArray.length(); i++ ) {
				String itemName;
				String itemAisle;
				JSONObject jObj = jArray.getJSONObject(i);
				itemName = jObj.getString("itemName");
				itemAisle = jObj.getString("itemAisle");
				ShoppingListItem item = new ShoppingListItem(itemName, itemAisle);
				if( !item.aisle.equals("-1") ) {
					MarshListItemProduct p = new MarshListItemProduct();
					p.setId(jObj.getInt("productId"));
					p.setBrandName(jObj.getString("productBrandName"));
					p.setDesc(jObj.getString("productDesc"));
					p.setName(jObj.getString("productName"));
					MarshListItemSection s = new MarshListItemSection();
					s.setItemLocationId(jObj.getString("sectionLocationId"));
					s.setItemSublocationId(jObj.getString("sectionSublocationId"));
					s.setMapLocationId(jObj.getString("sectionMapLocationId"));
					s.setAisle(jObj.getString("sectionAisle"));
					s.setSection(jObj.getString("sectionSection"));
					item.setListItemProduct(p);
					item.setListItemSection(s);
				}
				// Each item is saved, and then the list is reloaded from dbList so the in-memory
				// rows carry their new ids.
				saveItemToList(item);
				loadDataToShoppingItems();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
