/*
 * Base for screens with a side menu: a subclass sets a layout holding the menu list and header
 * views, then calls configureMenu with its own MenuOption, and supplies onActionsButtonClick,
 * which the menu calls when the drawer should close. A tapped group starts the matching screen, or
 * just closes the drawer if it is the current screen. Sign-in state is the "logged" flag in
 * default SharedPreferences, read by the header refresh on each resume and by the card entry.
 */
package com.nornedex.marsh.widgets.withmenuapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.janrain.android.Jump;
import com.nornedex.marsh.AppActivity;
import com.nornedex.marsh.R;
import com.nornedex.marsh.ads.WeeklyAdsActivity;
import com.nornedex.marsh.card.CardActivity;
import com.nornedex.marsh.coupon.CouponActivity;
import com.nornedex.marsh.home.HomeActivity;
import com.nornedex.marsh.model.Store;
import com.nornedex.marsh.productlocator.ProductLocatorSearchActivity;
import com.nornedex.marsh.shoppinglist.ShoppingListActivity;
import com.nornedex.marsh.signin.MySignInResultHandler;
import com.nornedex.marsh.signin.RegistrationPartTwoActivity;
import com.nornedex.marsh.signin.SignInOptionsActivity;
import com.nornedex.marsh.storelocator.StoreDetailsActivity;
import com.nornedex.marsh.storelocator.StoreLocatorActivity;
import com.nornedex.marsh.web.WebActivity;
import com.nornedex.marsh.widgets.ApplicationTextView;

import java.util.ArrayList;

public abstract class WithMenuAppActivity extends AppActivity {
	
	/**
	 * Declaration order must match the group order built in configureMenu, because a tapped group
	 * position indexes values(); SETTINGS, the ninth value, has no group, so taps never map to it.
	 */
	public enum MenuOption {
		HOME,
		MY_FRESH_IDEA_CARD,
		SHOPPING_LIST,
		WEEKLY_ADS,
		DIGITAL_COUPONS,
		FIND_ITEM,
		STORE_LOCATOR,
		CONTACT_MARSH,
		SETTINGS
	}
	
	/**
	 * Indexed by child position alone, whichever group the child belongs to.
	 */
	public enum MenuOption2 {
		MY_BEST_PRICE,
		FUEL_SAVER,
		MARSH_REWARDS,
		MARSH_CLUB
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here keeps the header's store and sign-in text current after coming back from
		// another screen.
		updateActionView();
		System.out.println("On Resume!!");
	}
	
	private ExpandableListView mListView;
	
	/**
	 * The screen this activity represents; compared on each tap so its own row only closes the
	 * drawer.
	 */
	private MenuOption mOption;
	private MenuOption2 mOption2;
	
	ArrayList<MenuContentGroup> mOptionsList;
	
	/**
	 * Must run after setContentView, since it looks up the list view; each call installs a fresh
	 * adapter and listeners over the same group list, which is built only once.
	 */
	protected void configureMenu(MenuOption selectedIndex) {
		mListView = (ExpandableListView)findViewById(R.id.actions_list_view);
		
		mOption = selectedIndex;
		
		if (mOptionsList == null) {
			mOptionsList = new ArrayList<MenuContentGroup>();
			mOptionsList.add(new MenuContentGroup(getString(R.string.home), R.drawable.ic_home_white, new ArrayList<MenuContentChild>()));
			mOptionsList.add(new MenuContentGroup(getString(R.string.my_fresh_idea_card), R.drawable.ic_card_white, new ArrayList<MenuContentChild>()));
			mOptionsList.add(new MenuContentGroup(getString(R.string.shoping_list), R.drawable.ic_shopping_list_white, new ArrayList<MenuContentChild>()));
			mOptionsList.add(new MenuContentGroup(getString(R.string.weekly_ads), R.drawable.ic_ads_white, new ArrayList<MenuContentChild>()));
			mOptionsList.add(new MenuContentGroup(getString(R.string.digital_coupons), R.drawable.ic_coupons_white, new ArrayList<MenuContentChild>()));
			mOptionsList.add(new MenuContentGroup(getString(R.string.find_item), R.drawable.ic_search_white, new ArrayList<MenuContentChild>()));
			mOptionsList.add(new MenuContentGroup(getString(R.string.store_locator), R.drawable.ic_pin_white, new ArrayList<MenuContentChild>()));
			mOptionsList.add(new MenuContentGroup(getString(R.string.contact_marsh), R.drawable.ic_contact_marsh_white, new ArrayList<MenuContentChild>()));
		}

		WithMenuAppExpandListAdapter adapter = new WithMenuAppExpandListAdapter(this, mOptionsList);
		mListView.setAdapter(adapter);
	
		// Every group has an empty child list, so none expands and the flat row position equals
		// the group ordinal; e.g. STORE_LOCATOR, ordinal 6, highlights the seventh row.
		mListView.setSelection(selectedIndex.ordinal());
		mListView.setItemChecked(selectedIndex.ordinal(), true);
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				
				boolean closeDrawer = false;
				// For example, groupPosition 2 becomes SHOPPING_LIST; with eight groups only HOME
				// through CONTACT_MARSH can come out.
				MenuOption option = MenuOption.values()[groupPosition];
				switch (option) {
					case HOME:
					{
						if (mOption != MenuOption.HOME) {
							Intent i = new Intent(WithMenuAppActivity.this, HomeActivity.class);
							// With CLEAR_TOP, if HomeActivity is already in the task the
							// activities above it are removed rather than the stack growing.
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
						else {
							closeDrawer = true;
						}
					}
					break;
					case MY_FRESH_IDEA_CARD:
					{
						if (mOption != MenuOption.MY_FRESH_IDEA_CARD) {
							// The card screen needs the "logged" flag; otherwise a dialog offers
							// sign-in, and closeDrawer is set in both branches.
							if (userSignedIn()) {
								Intent i = new Intent(WithMenuAppActivity.this, CardActivity.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(WithMenuAppActivity.this);
					    		builder.setTitle(R.string.sign_in_required);
					    		builder.setMessage(R.string.fic_sign_in_required);
					    		builder.setNeutralButton(R.string.general_alert_cancel, null);
					    		builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int btnPosition) {
										promptUserToSignIn();
									}

								});
					    		builder.create().show();
							}
							closeDrawer = true;
						}
						else {
							closeDrawer = true;
						}
					}
					break;
					case SHOPPING_LIST:
					{
						if (mOption != MenuOption.SHOPPING_LIST) {
							onShoppingListClick(null);
						}
						else {
							closeDrawer = true;
						}
					}
					break;
					case WEEKLY_ADS:
					{
						if (mOption != MenuOption.WEEKLY_ADS) {
							Intent i = new Intent(WithMenuAppActivity.this, WeeklyAdsActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
						else {
							closeDrawer = true;
						}
					}
					break;
					case DIGITAL_COUPONS:
					{
						if (mOption != MenuOption.DIGITAL_COUPONS) {
							Intent i = new Intent(WithMenuAppActivity.this, CouponActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
						else {
							closeDrawer = true;
						}
					}
					break;
					case FIND_ITEM:
					{
						if (mOption != MenuOption.FIND_ITEM) {
							Intent i = new Intent(WithMenuAppActivity.this, ProductLocatorSearchActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
						else {
							closeDrawer = true;
						}
					}
					break;
					case STORE_LOCATOR:
					{
						if (mOption != MenuOption.STORE_LOCATOR) {
							onChangeStoreClick(null);
						}
						else {
							closeDrawer = true;
						}
					}
					break;
					case CONTACT_MARSH:
					{
						if (mOption != MenuOption.CONTACT_MARSH) {
							// This case never sets closeDrawer, so the drawer stays open either
							// way.
							onPhoneClick();
						}
					}
					break;
					default:
					break;
				}
				
				// v here is the tapped row, not the actions button.
				if(closeDrawer)
					onActionsButtonClick(v);
				
				// Keeps the current screen's row highlighted whatever was tapped; returning true
				// consumes the click, so the list does not expand or collapse the group itself.
				mListView.setSelection(selectedIndex.ordinal());
				mListView.setItemChecked(selectedIndex.ordinal(), true);
				return true;
			}
		});

		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				MenuContentChild child = mOptionsList.get(groupPosition).getItems().get(childPosition);
				
				// childPosition picks the MenuOption2 value directly, e.g. child 1 is FUEL_SAVER.
				MenuOption2 option = MenuOption2.values()[childPosition];
				switch (option) {
					case MY_BEST_PRICE:
					{
						if (mOption2 != MenuOption2.MY_BEST_PRICE) {
							
						}
					}
					break;
					case FUEL_SAVER:
					{
						if (mOption2 != MenuOption2.FUEL_SAVER) {
							
						}
					}
					break;
					case MARSH_REWARDS:
					{
						if (mOption2 != MenuOption2.MARSH_REWARDS) {
							
						}
					}
					break;
					case MARSH_CLUB:
					{
						if (mOption2 != MenuOption2.MARSH_CLUB) {
							
						}
					}
					break;
					default:
					break;
				}
				return true;
			}
		});
	}
	
	/**
	 * && binds tighter than ||, so this is true for any class other than StoreDetailsActivity and
	 * StoreLocatorActivity, and for StoreLocatorActivity only when a default store is saved;
	 * StoreDetailsActivity always gets false.
	 */
	private Boolean isAllowedActivityToOpen() {
		return (!(getClass().equals(StoreDetailsActivity.class))  &&
				!(getClass().equals(StoreLocatorActivity.class)) ||
				(
					((getClass().equals(StoreLocatorActivity.class)) && (Store.defaultStore(this) != null))
				));
	}

	/**
	 * v is not read, so the menu passes null.
	 */
	public void onShoppingListClick(View v) {
		Intent i = new Intent(this, ShoppingListActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	/**
	 * Called by the menu when a tap should close the drawer.
	 */
	public abstract void onActionsButtonClick(View v);
	
	/**
	 * Signed out: go straight to the sign-in flow. Signed in: confirm, then sign out through Jump,
	 * save that to disk, run logoutAttributes, and call onResume directly so updateActionView
	 * redraws the header from the preferences as they now stand.
	 */
	public void signInActionsClicked(View v) {
		if (!userSignedIn()) {
			promptUserToSignIn();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.sign_out_title);
	    	builder.setMessage(R.string.sign_out);
	    	builder.setNeutralButton(R.string.general_alert_cancel, null);
	    	builder.setPositiveButton(R.string.general_alert_yes, new DialogInterface.OnClickListener() {
				
	    		@Override
				public void onClick(DialogInterface dialog, int btnPosition) {
					Jump.signOutCaptureUser(WithMenuAppActivity.this);
					Jump.saveToDisk(WithMenuAppActivity.this);
					MySignInResultHandler mHandler = new MySignInResultHandler(WithMenuAppActivity.this);
					mHandler.logoutAttributes();
					
					WithMenuAppActivity.this.onResume();
				}
			});
	    	builder.create().show();
		}
	}
	
	/**
	 * Needs the header views in the current layout. With no default store saved the store line
	 * keeps its old text; the user name falls back to "Name" when login_username is missing.
	 */
	public void updateActionView(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Store store = Store.defaultStore(this);
		
		ApplicationTextView nameTxt	= (ApplicationTextView)this.findViewById(R.id.login_logout);
		ApplicationTextView userTxt = (ApplicationTextView)this.findViewById(R.id.user_name);
		ApplicationTextView storeTxt = (ApplicationTextView)this.findViewById(R.id.menu_store_name);
		ImageView logout_icon = (ImageView) findViewById(R.id.logout_icon);
		ImageView login_icon = (ImageView) findViewById(R.id.login_icon);
		if (store != null)
			storeTxt.setText(store.getAddress() + " " + store.getCity());
		
		if (prefs.getBoolean("logged", false)) {
			nameTxt.setText(getString(R.string.sign_out_title));
			logout_icon.setVisibility(View.VISIBLE);
			login_icon.setVisibility(View.GONE);
			userTxt.setText(prefs.getString("login_username", "Name"));
		}
		else {
			nameTxt.setText(getString(R.string.sign_in_login));
			logout_icon.setVisibility(View.GONE);
			login_icon.setVisibility(View.VISIBLE);
			userTxt.setText(getString(R.string.unknown_user));
		}
	}
	
	/**
	 * Same "logged" flag updateActionView reads; false when the key is absent.
	 */
	private boolean userSignedIn() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("logged", false);
	}
	
	/**
	 * Users with is_registered set go to RegistrationPartTwoActivity, all others to
	 * SignInOptionsActivity, both with CLEAR_TOP like the menu targets.
	 */
	private void promptUserToSignIn() {
		boolean userIsRegistered = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_registered", false);
    	if (userIsRegistered) {
    	Intent intent = new Intent(this, RegistrationPartTwoActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    	} else {
    	Intent intent = new Intent(this, SignInOptionsActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
    	}
	}
	
	public void onChangeStoreClick(View v) {
		Intent i = new Intent(this, StoreLocatorActivity.class);
		// flowType must be set before the start because StoreLocatorActivity reads it; this
		// activity is not finished, so Back returns here.
		StoreLocatorActivity.flowType = StoreLocatorActivity.FlowType.DETAILS; 
		startActivity(i);
	}
	
	public void onPhoneClick() {
		// Opens the contact page in WebActivity through the "url" extra rather than placing a
		// call.
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", "http://www.grocer.example/contact-us/");
		startActivity(intent);
	}
	
}
