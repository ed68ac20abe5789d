/*
 * Shows the coupon list screen: it fetches every coupon from the server, wraps each one in a
 * CouponListItem, filters the list by the selected categories, sorts it and copies it into the
 * list adapter. For a logged-in user it then fetches the clipped coupons as a second request.
 * Clipping from a row or from the enlarged detail card swaps the clip icon for a spinner while a
 * clip request runs, then swaps it back. Filter and sort choices return from FilterCouponActivity
 * and SortCouponActivity through onActivityResult; a new filter reruns filterList, sortCoupons and
 * updateList, while a new sort reruns only the last two. Shared preferences carry the login state,
 * the access token, a user_changed flag that triggers a reload on resume and a one-time clip
 * notice flag, and couponIsShown gates the row clip buttons, the drawer toggle and the back key
 * while the detail card is open.
 */
package com.nornedex.marsh.coupon;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.home.HomeActivity;
import com.nornedex.marsh.model.Coupon;
import com.nornedex.marsh.signin.Animations;
import com.nornedex.marsh.signin.RegistrationPartTwoActivity;
import com.nornedex.marsh.signin.SignInOptionsActivity;
import com.nornedex.marsh.widgets.withmenuapp.WithMenuAppActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import nornedex.android.sdk.TQAnalytics;
import nornedex.android.sdk.push.TQInbox;

/**
 * The public methods that take a single View, such as onFilterClick, are not registered as
 * listeners anywhere in this class.
 */
public class CouponActivity extends WithMenuAppActivity {

	/**
	 * Sort orders for the filtered list. RECOMMENDED keeps the server order, and onSortClick and
	 * onActivityResult map the others to and from the codes 11 to 15 exchanged with
	 * SortCouponActivity; 10 or any other code means RECOMMENDED.
	 */
	public enum SortBy {
		RECOMMENDED, EXPIRING_SOON, EXPIRING_LATEST, HIGHEST_VALUE, BRAND_AZ, BRAND_ZA
	};
	
	/**
	 * Request codes for startActivityForResult. onActivityResult tells the filter and sort results
	 * apart by them, and it checks each one together with the matching result code from the child
	 * activity.
	 */
	public static final Integer REQUEST_SELECTED_FILTERS_IDX = 1512;
    public static final Integer REQUEST_SELECTED_SORT_BY = 1914;
	CouponFragment mCoupon;
	/**
	 * The coupon chosen by the last row tap or row clip button. clipCoupon,
	 * updateCouponInformation and the detail card all act on it, so it must be set before any of
	 * them runs.
	 */
	CouponListItem selectedCoupon;
	SharedPreferences mPrefs;
	
	// coupon list
	ArrayList<CouponListItem> allCoupons;
    /**
     * allCoupons holds every coupon in the order of the last successful load. filteredCoupons is
     * the subset matching mSelectedFilters in the chosen sort order, and row positions index into
     * it. clippedCoupons stays null until the first successful clipped load.
     */
    ArrayList<CouponListItem> filteredCoupons;
    ArrayList<CouponListItem> clippedCoupons;

	// selected views
	View selectedCell;
	
	// list view
	ListView mListView;
	/**
	 * Built over filteredCoupons in onCreate. updateList refills it, because filterList replaces
	 * that field with a new list object.
	 */
	CouponListAdapter mCouponAdapter;
	
	// Filters
    ArrayList<String> mSelectedFilters;
    /**
     * Kept across reloads, so a fresh load is sorted the same way as before.
     */
    SortBy sortCouponsBy = SortBy.RECOMMENDED;
    
    // drawer
	private DrawerLayout mDrawerLayout;
	/**
	 * The right-side drawer that onActionsButtonClick opens and closes.
	 */
	private RelativeLayout mDrawer;
	
    // progress
	ProgressBar mProgressBar;
	/**
	 * True from the moment showHideCoupon starts opening the detail card until its closing fade
	 * ends, so it stays true while the card fades out.
	 */
	boolean couponIsShown = false;
	/**
	 * Set by the first successful load; onResume reloads only after it is true.
	 */
	boolean couponsLoaded = false;
	/**
	 * Stops getClippedCoupons from fetching again. onResume clears it when the user has changed.
	 */
	boolean clippedCouponsLoaded = false;

	/**
	 * Id of the coupon named by a push. onCreate sets it from the extras and the first successful
	 * load clears it, so only that load moves the coupon to the top and opens it.
	 */
	private String mCouponId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.coupon);
			
   	  	super.configureMenu(MenuOption.DIGITAL_COUPONS);
   	  	
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer = (RelativeLayout) findViewById(R.id.right_drawer);
        
        // analytics
  	  	Map<String,String> seg = new HashMap<String, String>();
		// The same screen view is reported twice: once as a Page Views event through TQAnalytics
		// with a count of 1, and once through the application's Google Analytics tracker.
		seg.put("Page name", "Coupons Screen");
		TQAnalytics.shared().recordEvent("Page Views", seg, 1);

		Tracker t = ((MarshApplication) getApplication()).getTracker();
        t.setScreenName("Coupons Screen");
        t.send(new HitBuilders.AppViewBuilder().build());

  	  	TextView header = (TextView) findViewById(R.id.txt_header);
        header.setText("Coupons");
        
        // progress bar
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Hidden at start. getCouponsOnLoad fades it in while its request is open and fades it out
        // on both outcomes.
        mProgressBar.setVisibility(View.GONE);
        
        // preferences setup
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
        // Setup coupons & UI
        mCoupon = new CouponFragment();
        // filteredCoupons must exist before the adapter below is built over it. The filter list
        // starts with the All Coupons entry, which filterList treats as no filter at all.
        filteredCoupons = new ArrayList<CouponListItem>();
        mSelectedFilters = new ArrayList<String>();
	    mSelectedFilters.add("All Coupons");
	    // mListView and mCouponAdapter are assigned only after this call, while the load's success
	    // callback uses both of them through updateList and performItemClick.
	    getCouponsOnLoad();
        
        // setup of the list view
        mListView = (ListView) findViewById(R.id.listView);
		mCouponAdapter = new CouponListAdapter(this, filteredCoupons);
		mListView.setAdapter(mCouponAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Keeps the row's first child as selectedCell. showHideCoupon measures and fades
				// it, and clipCoupon updates the clip icon inside it while the card is open.
				selectedCell = ((ViewGroup) v).getChildAt(0);
				
				// position indexes filteredCoupons, which matches the adapter contents as long as
				// updateList has run after the last filter or sort.
				selectedCoupon = filteredCoupons.get(position);
				updateCouponInformation();
		        showHideCoupon();
			}	
		});
		// Starts with every touch passing through to the list.
		enableUserInteractionOnListView(true);

        // check if we are coming from push
        Bundle extras = getIntent().getExtras();
        // A push launch carries fromPush set to true plus the coupon id. The id is kept for
        // getCouponsOnLoad, which moves that coupon first and opens it.
        if( extras != null ) {
            if (extras.containsKey("fromPush") && extras.getBoolean("fromPush")) {
            	mCouponId = extras.getString("coupon_id");
            }
        }

        // The launch intent is handed to TQInbox whether or not it came from a push.
        TQInbox.addPushToConnectionQueue(getIntent());
	}
	
	/**
	 * The load from onCreate is not repeated here. A reload happens only after a load has
	 * succeeded and user_changed has been set to true, which nothing in this class does.
	 */
	public void onResume() {
		super.onResume();
		
		// reload only when the user has changed since the coupons were loaded
        if (couponsLoaded && mPrefs.getBoolean("user_changed", false)) {
            // The clipped coupons are the previous user's, so they are fetched again too.
            clippedCouponsLoaded = false;
            getCouponsOnLoad();

            // Cleared at once rather than in a callback, so whether or not this reload succeeds,
            // the next resume reloads only if the flag is set again.
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("user_changed", false);
            editor.commit();
        }
		
	}
	
	/**
	 * Loads the coupons from server
	 */
    private void getCouponsOnLoad() {
        // Fetches every coupon and rebuilds the list on success; on failure it offers a dialog
        // that calls this method again. When the user is not logged in, the request goes out with
        // an empty token. When logged in, it uses the stored coupons token, which is null if none
        // was saved.
        Animations.fadeIn(mProgressBar);

        // Make request to server
        String token = "";
        if (mPrefs.getBoolean("logged", false))
        	token = mPrefs.getString("coupons_access_token", null);

        System.out.println("Loading coupons!");
        Coupon.getCoupons(token, this, new Coupon.CouponListener() {
            @Override
            public void onSuccess(List<Coupon> couponsList) {
            	// move the coupon opened from push to the top of the list
            	if (mCouponId != null && !couponsList.isEmpty())	{
					// Swaps the pushed coupon with the first one, so every other coupon keeps its
					// place. The loop does not stop at a match, so with duplicate ids the last one
					// wins, and with no match the list is left as it is. Example: ids A, B, C with
					// C pushed gives C, B, A.
					Coupon firstCoupon = couponsList.get(0);
					int indexCoupon = -1;
					for (int i = 0; i < couponsList.size(); i++)	{
						if (couponsList.get(i).getId().equals(mCouponId)) {
							indexCoupon = i;
						}
					}

					if (indexCoupon >= 0) {
						couponsList.set(0, couponsList.get(indexCoupon));
						couponsList.set(indexCoupon, firstCoupon);
					}
            	}

                // set coupons
                allCoupons = new ArrayList<CouponListItem>();
                // Every coupon from this request starts unclipped; only a successful clipCoupon
                // marks one of these items. Expiry dates go through formatDate and are null when
                // the text does not parse.
                for (int i = 0; i < couponsList.size(); i++) {
                	CouponListItem coupon = new CouponListItem();
                	coupon.setId(couponsList.get(i).getId());
                	coupon.setSaveAmount(couponsList.get(i).getValue());
        			coupon.setBrand(couponsList.get(i).getBrand());
        			coupon.setCategory(couponsList.get(i).getCategory());
        			coupon.setImgURL(couponsList.get(i).getImage());
        			coupon.setSummary(couponsList.get(i).getSummary());
        			coupon.setCode(couponsList.get(i).getCode());
        			coupon.setOfferType(couponsList.get(i).getOfferType());
                    coupon.setDescription(couponsList.get(i).getDescription());
        			coupon.setClipped(false);
        			coupon.setExpiryDate(formatDate(couponsList.get(i).getExpireDate()));
                    allCoupons.add(coupon);
                }
                
                // update UI
                couponsLoaded = true;
                filterList();
                sortCoupons();
                updateList();
                Animations.fadeOut(mProgressBar);
                System.out.println("Coupons loaded!");
                
                // save the changes
                SharedPreferences.Editor editor = mPrefs.edit();
               	// Cleared on success as well, because this method also runs from onCreate, where
               	// the clearing in onResume does not apply.
               	editor.putBoolean("user_changed", false);
               	editor.commit();
               	
               	// now its time to load the user's clipped coupons
               	getClippedCoupons();
               	
               	// Simulates a tap on row 0 so the pushed coupon opens in the detail view, when the
               	// swap above has put that coupon first. It opens on the first load only.
               	if (mCouponId != null && !filteredCoupons.isEmpty() && filteredCoupons.get(0).getId().equals(mCouponId))	{
	               	// getViewByPosition supplies the row view even when row 0 is scrolled off. The
	               	// click goes through the listener set in onCreate, which sets selectedCell and
	               	// selectedCoupon and opens the card.
	               	mListView.performItemClick(
	                		getViewByPosition(0, mListView),
	                		0,
	                		0L);
               	}
               	mCouponId = null;
            }
            
            @Override
            public void onFailure(Throwable error) {
            	System.out.println("Failed to load coupons!"); 
                Animations.fadeOut(mProgressBar);
            	// Both buttons dismiss the dialog. Try Again restarts the whole load, spinner
            	// included, and a failure leaves user_changed as it was.
            	AlertDialog.Builder builder = new AlertDialog.Builder(CouponActivity.this);
                builder.setTitle("Failed");
                builder.setMessage("Failed to load coupons from server. ");
            	builder.setNegativeButton("Cancel", null);
                builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	getCouponsOnLoad();
                    }
                });
                
                // display dialog
                AlertDialog dlg = builder.create();
                dlg.show();
            }
        });
    }

    /**
     * Fetches the logged-in user's clipped coupons once. The clipped button is unclickable while
     * the request is open and is restored at full opacity on either outcome, so
     * onClippedCouponsClick can try again after a failure. When the user is not logged in or the
     * list is already loaded, it does nothing.
     */
    private void getClippedCoupons() {
    	if (mPrefs.getBoolean("logged", false) && !clippedCouponsLoaded) {
    		System.out.println("Loading clipped coupons!");
            findViewById(R.id.clipped_btn).setClickable(false);
            
            Coupon.getClippedCoupons(mPrefs.getString("coupons_access_token", null), this, new Coupon.CouponListener() {
                @Override
                public void onSuccess(List<Coupon> couponsList) {
                	// success! retrieve all the coupons
                	clippedCoupons = new ArrayList<CouponListItem>();
                    for (int i = 0; i < couponsList.size(); i++) {
                    	CouponListItem coupon = new CouponListItem();
                    	coupon.setId(couponsList.get(i).getId());
                    	coupon.setSaveAmount(couponsList.get(i).getValue());
            			coupon.setBrand(couponsList.get(i).getBrand());
            			coupon.setCategory(couponsList.get(i).getCategory());
            			coupon.setDescription(couponsList.get(i).getDescription());
            			coupon.setImgURL(couponsList.get(i).getImage());
            			coupon.setSummary(couponsList.get(i).getSummary());
            			coupon.setCode(couponsList.get(i).getCode());
            			coupon.setOfferType(couponsList.get(i).getOfferType());
            			coupon.setClipped(true);
            			coupon.setExpiryDate(formatDate(couponsList.get(i).getExpireDate()));
                        clippedCoupons.add(coupon);
                    }
                    
                    clippedCouponsLoaded = true;
                    Button clipped = (Button) findViewById(R.id.clipped_btn);
                    clipped.setAlpha(1f);
                    clipped.setClickable(true);

					System.out.println("Loaded clipped coupons!");
                }
                
                @Override
                public void onFailure(Throwable error) {
                	System.out.println("Failed to load coupons!");
                	// set up dialog builder
        			AlertDialog.Builder builder = new AlertDialog.Builder(CouponActivity.this);
        			builder.setTitle("Failed to load coupons");
        			builder.setMessage("Failed to load your clipped coupons from server. To try again click on clipped icons on top");
        			builder.setNeutralButton("OK!", null);
        			builder.create().show();

        			Button clipped = (Button) findViewById(R.id.clipped_btn);
		            clipped.setAlpha(1f);
		            clipped.setClickable(true);
                }
            });
        }
    }
    
    /*
     * Clipping coupon logic
     */
    private void clipCoupon() {
		// Sends the clip request for selectedCoupon with the stored token; callers have already
		// swapped the clip icon for a spinner. The success path picks the card or the list row by
		// couponIsShown, so selectedCell must match: the row's first child while the card is open,
		// or the tapped clip button in the list.
		String token = mPrefs.getString("coupons_access_token", null);
        Coupon.setCouponClipped(token, selectedCoupon.getId(), this, new Coupon.CouponListener() {
            @Override
            public void onSuccess(List<Coupon> couponsList) {
            	// Marks the shared item, so the list row and the card both read it as clipped from
            	// now on. It is added to clippedCoupons only once that list exists.
            	selectedCoupon.setClipped(true);
            	// Before the clipped list has loaded, that load brings this coupon with it.
            	if (clippedCoupons != null) {
            		clippedCoupons.add(selectedCoupon);
            	}
            	
            	if (couponIsShown) {
            		ProgressBar pBarInsideCoupon = (ProgressBar) findViewById(R.id.progress_coupon);
                    ImageView clipImg = (ImageView) findViewById(R.id.coupon_clip_status);
                    clipImg.setImageResource(R.drawable.coupons_clipped_round);
                    Animations.swap(pBarInsideCoupon, clipImg);

                    TextView clipText = (TextView) findViewById(R.id.coupon_clip_text);
                    clipText.setText("Coupon Clipped");
                    
                    // Also updates the row behind the card, so the row shows clipped when the card
                    // closes. Here selectedCell is the row's first child, set by the item click.
                    clipImg = (ImageView) selectedCell.findViewById(R.id.coupon_list_clip);
        			clipImg.setImageResource(R.drawable.coupons_clipped_round);
            	}
            	else {
            		// From the list, selectedCell is the tapped clip button, and its parent holds
            		// both the spinner and the clip icon.
            		ProgressBar pBarInsideCoupon = (ProgressBar) ((ViewGroup) selectedCell.getParent()).findViewById(R.id.progress_inside_coupon);
                    ImageView clipImg = (ImageView) ((ViewGroup) selectedCell.getParent()).findViewById(R.id.coupon_list_clip);
                    clipImg.setImageResource(R.drawable.coupons_clipped_round);
                    Animations.swap(pBarInsideCoupon, clipImg);
            	}
            	
            	// Undoes the lock that clipCouponOnListClicked sets before the request.
            	enableUserInteractionOnListView(true);
            	
            	// display light popup to warn users about coupon
            	if (!mPrefs.getBoolean("first_coupon_clipped", false)) {
            		// set up dialog builder
                	AlertDialog.Builder alert = new AlertDialog.Builder(CouponActivity.this);
                	alert.setTitle("For Your Information");
            		alert.setMessage("The clipped coupon is ready for use in about 20 minutes");
            		alert.setPositiveButton("OK!", null);
            		alert.create().show();
            		
            		// save to alert only once
                    SharedPreferences.Editor editor = mPrefs.edit();
	            	editor.putBoolean("first_coupon_clipped", true);
	            	editor.commit();
            	}
            }
            
            @Override
            public void onFailure(Throwable error) {
            	// On failure the icon is restored through selectedCell's parent, whichever path
            	// started the clip, and the item stays unclipped.
            	ProgressBar pBarInsideCoupon = (ProgressBar) ((ViewGroup) selectedCell.getParent()).findViewById(R.id.progress_inside_coupon);
                ImageView clipImg = (ImageView) ((ViewGroup) selectedCell.getParent()).findViewById(R.id.coupon_list_clip);
                Animations.swap(pBarInsideCoupon, clipImg);
                
                enableUserInteractionOnListView(true);
                
                // set up dialog builder
            	AlertDialog.Builder builder = new AlertDialog.Builder(CouponActivity.this);
            	builder.setTitle("Failed to clip coupon");
            	builder.setMessage("Something went wrong. Try again!");
            	builder.setNeutralButton("OK!", null);
                builder.create().show();
            }
        });
    }
	
	/*
     * Filtering / Sorting logic
     */
	public void filterList() {
		// Rebuilds filteredCoupons as a new list from allCoupons and updates the header count. All
		// Coupons in mSelectedFilters means no filtering; otherwise a coupon is kept when its
		// category equals one of the selected strings exactly. Example: with two of five coupons
		// in a selected category, the header reads 2 RESULTS FOUND. The result is in allCoupons
		// order.
		filteredCoupons = new ArrayList<CouponListItem>();
		
		if (mSelectedFilters.contains("All Coupons")) {
			filteredCoupons = new ArrayList<CouponListItem>(allCoupons);
			((TextView) findViewById(R.id.coupon_header)).setText(filteredCoupons.size() + " COUPONS AVAILABLE");
		}
		else {
			for (int i = 0; i < allCoupons.size(); i++) {
				if (mSelectedFilters.contains(allCoupons.get(i).getCategory())) 
					filteredCoupons.add(allCoupons.get(i));
			}
			
			((TextView) findViewById(R.id.coupon_header)).setText(filteredCoupons.size() + " RESULTS FOUND");
		}
	}
	
	public void sortCoupons() {
		// Sorts filteredCoupons in place with the matching CouponListItem comparator. RECOMMENDED
		// has no comparator, so it calls filterList instead, which rebuilds the list in allCoupons
		// order and so undoes any earlier sort. Either way updateList must follow.
		switch (sortCouponsBy) {
        	case EXPIRING_SOON:
        		Collections.sort(filteredCoupons, new CouponListItem.OrderByExpSoon());
        		break;
	
	        case EXPIRING_LATEST:
	        	Collections.sort(filteredCoupons, new CouponListItem.OrderByExpLatest());
	        	break;
		        		
	        case HIGHEST_VALUE:
	        	Collections.sort(filteredCoupons, new CouponListItem.OrderByValue());
	        	break;
	        	
	        case BRAND_AZ:
	            Collections.sort(filteredCoupons, new CouponListItem.OrderByBrandAZ());
	           	break;
	        	 
	        case BRAND_ZA:
	        	Collections.sort(filteredCoupons, new CouponListItem.OrderByBrandZA());
	           	break;
	           	
	        default:
	        	System.out.println("filtering list");
	        	filterList();
	        	break;
		        		
	    }
	}
	
	public void updateList() {
		// Empties the adapter and refills it from the current filteredCoupons, since filterList
		// may have replaced that field with a new list.
		mCouponAdapter.clear();
		mCouponAdapter.addAll(filteredCoupons);
		
		mCouponAdapter.notifyDataSetChanged();
    }
    
	
	/*  -------------------------------------------------------------
     * 							DRAWER ACTION
     */
    @Override
    public void onActionsButtonClick(View view) {
    	// Toggles the right drawer: it opens it when closed and closes it otherwise.
    	if (!mDrawerLayout.isDrawerOpen(mDrawer))
    		mDrawerLayout.openDrawer(mDrawer);
    	else
    		mDrawerLayout.closeDrawer(mDrawer);
    }
    
    /**
     * Clips a row's coupon from its clip button. When the user is logged out it asks them to log
     * in; when the card is open or the coupon is already clipped it does nothing. The button's tag
     * minus 255 gives its row in filteredCoupons, for example a tag of 258 is row 3. The list is
     * locked and the icon is swapped for the spinner before clipCoupon runs, and selectedCell
     * becomes the button itself.
     */
    public void clipCouponOnListClicked(View v) {
    	if (mPrefs.getBoolean("logged", false)) {
    		if (!couponIsShown) {
    			int position = ((Integer)((Button) v).getTag()) - 255;
    			ProgressBar pBarInsideCoupon = (ProgressBar) ((ViewGroup) v.getParent()).findViewById(R.id.progress_inside_coupon);
    			ImageView clipImg = (ImageView) ((ViewGroup) v.getParent()).findViewById(R.id.coupon_list_clip);
    			selectedCoupon = filteredCoupons.get(position);
    			
    			if (!selectedCoupon.getClipped()) {
    				enableUserInteractionOnListView(false);
    				selectedCell = v;
    				Animations.swap(clipImg, pBarInsideCoupon);
    				clipCoupon();
    			}
    		}
    	} else
    		prompUserToLogin();
    }
    
    /**
     * Clips the coupon shown in the detail card; when the user is logged out it asks them to log
     * in instead. Unlike the list path, it neither locks the list nor changes selectedCell, which
     * keeps the row first child set by the item click.
     */
    public void clipCouponOnCouponClicked(View v) {
    	if (mPrefs.getBoolean("logged", false)) {
	    	ProgressBar pBarCoupon = (ProgressBar) findViewById(R.id.progress_coupon);
			ImageView clipImg = (ImageView) findViewById(R.id.coupon_clip_status);
			
			if (!selectedCoupon.getClipped()) {
				Animations.swap(clipImg, pBarCoupon);
				clipCoupon();
			}
    	} else
    		prompUserToLogin();
    }

    /**
     * Ignored while the card is open. Otherwise it fades the sort and filter panel in when it is
     * INVISIBLE and out in any other state.
     */
    public void onDrawerClick(View v) {
        if (!couponIsShown) {
            View drawer = findViewById(R.id.sort_filter_drawer);
            if (drawer.getVisibility() == View.INVISIBLE)
                Animations.fadeIn(drawer);
            else
                Animations.fadeOut(drawer);
        }
    }

    /**
     * Passes allCoupons through a static field of FilterCouponActivity and the current selection
     * as an extra. The new selection returns in onActivityResult under
     * REQUEST_SELECTED_FILTERS_IDX.
     */
    public void onFilterClick(View v) {
        View drawer = findViewById(R.id.sort_filter_drawer);
        Animations.fadeOut(drawer);

        // send information / GET the coupons filters
        Intent i=new Intent(this, FilterCouponActivity.class);
        FilterCouponActivity.mAllCoupons = allCoupons;
        i.putExtra(FilterCouponActivity.EXTRA_SELECTED_FILTERS, mSelectedFilters);
        startActivityForResult(i, REQUEST_SELECTED_FILTERS_IDX);
    }
    
    /**
     * Encodes the current order as 10 to 15 for SortCouponActivity, and onActivityResult decodes
     * the returned code with the same table. Example: BRAND_AZ is sent as 14, and a returned 14
     * sets BRAND_AZ again.
     */
    public void onSortClick(View v) {
    	View drawer = findViewById(R.id.sort_filter_drawer);
        Animations.fadeOut(drawer);
        
        int sortCoupons = 10;	// recommended
        switch (sortCouponsBy) {
        	case EXPIRING_SOON:
        		sortCoupons = 11;
        		break;
        		
		    case EXPIRING_LATEST:
		    	sortCoupons = 12;
		    	break;
		        		
		    case HIGHEST_VALUE:
		    	sortCoupons = 13;
		    	break;
		    	
		    case BRAND_AZ:
		    	sortCoupons = 14;
		    	break;
		    	 
		    case BRAND_ZA:
		    	sortCoupons = 15;
		    	break;
		    	
		    default:
		    	break;
		        		
        }
        
        Intent i=new Intent(this, SortCouponActivity.class);
        i.putExtra(SortCouponActivity.EXTRA_SELECTED_SORT, sortCoupons);
        startActivityForResult(i, REQUEST_SELECTED_SORT_BY);
    }
    
    /**
     * When logged in with the clipped list loaded, it opens ClippedCouponsActivity and passes the
     * list through a static field. When the list is not yet loaded, it dims and disables the
     * button and starts the fetch, whose callbacks restore the button.
     */
    public void onClippedCouponsClick(View v) {
    	if (mPrefs.getBoolean("logged", false)) {
	    	if (clippedCouponsLoaded) {
	            Intent i = new Intent(this, ClippedCouponsActivity.class);
	            ClippedCouponsActivity.mClippedCoupons = clippedCoupons;
	            startActivity(i);
	    	}
	    	else {
	    		Button clipped = (Button) findViewById(R.id.clipped_btn);
	            clipped.setAlpha(0.5f);
	            clipped.setClickable(false);
	    		getClippedCoupons();
	    	}
    	}
    	else
    		prompUserToLogin();
    }
    
    public void onInfoClick(View v) {
        Intent i = new Intent(this, CouponInfoActivity.class);
        startActivity(i);
    }

    /*
     * ------------------------------------------------------------- 
     * 						ACTIVITY BACK LOGIC
     * -------------------------------------------------------------
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Both branches require the child's own result code, so any other result code leaves the
        // filters and sort unchanged.
        if (requestCode == REQUEST_SELECTED_FILTERS_IDX && resultCode == FilterCouponActivity.RESULT_SELECTED_INDEXES) {
            mSelectedFilters.clear();
            mSelectedFilters = data.getExtras().getStringArrayList(FilterCouponActivity.EXTRA_SELECTED_FILTERS);

            // A new filter needs all three steps, because filterList rebuilds the list unsorted.
            filterList();
            sortCoupons();
            updateList();
        }
        else if (requestCode == REQUEST_SELECTED_SORT_BY && resultCode == SortCouponActivity.RESULT_SELECTED_SORT) {
        	// Any code outside 11 to 15, including 10, falls back to RECOMMENDED.
        	int result = data.getExtras().getInt(SortCouponActivity.EXTRA_SELECTED_SORT);
        	switch (result) {
	            case 11:
	        		sortCouponsBy = SortBy.EXPIRING_SOON;
	                break;
	                
	            case 12:
	                sortCouponsBy = SortBy.EXPIRING_LATEST;
	                break;
	                
	            case 13:
	                sortCouponsBy = SortBy.HIGHEST_VALUE;
	                break;
	                
	            case 14:
	                sortCouponsBy = SortBy.BRAND_AZ;
	                break;
	                
	            case 15:
	                sortCouponsBy = SortBy.BRAND_ZA;
	                break;
	                
	            default:
	                sortCouponsBy = SortBy.RECOMMENDED;
	                break;
            }

            // A sort change skips filterList here, though RECOMMENDED calls it from inside
            // sortCoupons.
            sortCoupons();
            updateList();
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back first closes the detail card. Otherwise, after a push launch it starts HomeActivity
        // with CLEAR_TOP and NEW_TASK instead of the default back handling; in every other case it
        // uses the default handling.
        if (couponIsShown) {
            showHideCoupon();
        } 
        else {
		    Bundle extras = getIntent().getExtras();
		    if (extras != null && extras.containsKey("fromPush") && extras.getBoolean("fromPush")) {
		    	Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                		Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
		    }
		    else {
		    	super.onBackPressed();
		    }
        }
    }
    
    /*
     * ------------------------------------------------------------- 
     * 							LISTVIEW USER INTERACTION
     *  -------------------------------------------------------------
     */
    public void enableUserInteractionOnListView(final boolean activate) {
    	// Replaces the list's touch listener on each call. With activate true every event passes
    	// to the list. With false only ACTION_DOWN passes and every later event of the gesture is
    	// consumed, so the list can neither scroll nor finish a row tap. Any event that passes
    	// also fades out the sort and filter panel if it is visible.
    	mListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (activate || event.getAction() == MotionEvent.ACTION_DOWN) { 
					View drawer = findViewById(R.id.sort_filter_drawer);
			        if (drawer.getVisibility() == View.VISIBLE)
			            Animations.fadeOut(drawer);
			        	
					return false;
				}
				
				return true;
			}
		});
    }
    
    /*
     * ------------------------------------------------------------- 
     * 				POP UP ALERT FOR COUPON CLIPPING
     *  -------------------------------------------------------------
     */
    public void prompUserToLogin() {
    	// set up dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Sign In opens RegistrationPartTwoActivity when is_registered is set and
		// SignInOptionsActivity otherwise, both with CLEAR_TOP. Cancel only dismisses the dialog.
		builder.setTitle("Login required to clip the coupon.");
		builder.setMessage("When you log in we get your Fresh Idea Card # for clipping the coupons");
		builder.setNeutralButton("Cancel", null);
		builder.setPositiveButton("Sign In", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int btnPosition) {
				if (PreferenceManager.getDefaultSharedPreferences(CouponActivity.this).getBoolean("is_registered", false)) {
        			Intent intent = new Intent(CouponActivity.this, RegistrationPartTwoActivity.class);
        			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
				}
				else {
					Intent intent = new Intent(CouponActivity.this, SignInOptionsActivity.class);
                	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
				}
			}
		});
		
		// display dialog
		AlertDialog dlg = builder.create();
		dlg.show();
    }

    /*
     * ------------------------------------------------------------- 
     * 				UTILITIES
     *  -------------------------------------------------------------
     */
    public String formatDate(String date) {
    	// Parses a timestamp of the form yyyy-MM-ddTHH:mm:ss followed by a numeric zone offset
    	// such as +0000, and prints only the date as MM/dd/yyyy in Los Angeles time. The day can
    	// therefore differ from the input: 03:00 at +0000 falls on the previous day there. Text
    	// that does not parse gives null after the stack trace is printed.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
    	SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd/yyyy");
    	outputFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		String output = null;
		try {
			Date d = formatter.parse(date); 
			output = outputFormat.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return output;
    }
    
    /**
     * Fills the detail card from selectedCoupon. The headline comes from the summary when the code
     * passes the contains check below, which also shows the exclusive badge, and for unknown offer
     * types; AmountOff and PercentOff build it from the saved amount. The image is reset to a
     * placeholder before loading, and the clip image, text and spinner are reset for this coupon.
     */
    public void updateCouponInformation() {
    	TextView saveAmount = (TextView) findViewById(R.id.coupon_save_amount);
        TextView brand = (TextView) findViewById(R.id.coupon_brand);
        TextView category = (TextView) findViewById(R.id.coupon_category);
        TextView expiryDate = (TextView) findViewById(R.id.coupon_expiring);
        TextView description = (TextView) findViewById(R.id.coupon_desc);
        ImageView couponImg = (ImageView) findViewById(R.id.coupon_img);
        TextView exclusive = (TextView) findViewById(R.id.marsh_exclusive);

        exclusive.setVisibility(View.GONE);
        couponImg.setImageResource(R.drawable.ic_menu);
        if (selectedCoupon.getCode().contains("MARSH")) {
            exclusive.setVisibility(View.VISIBLE);
            saveAmount.setText(selectedCoupon.getSummary());
        } 
        else if (selectedCoupon.getOfferType().equals("AmountOff")) {	
        	// amounts below a dollar are shown in cents
        	if (Float.valueOf(selectedCoupon.getSaveAmount()) < 1.0f)
        		saveAmount.setText("Save " + ((int)(100 * Float.valueOf(selectedCoupon.getSaveAmount()))) + Character.toString((char)162));
        	else
        		saveAmount.setText("Save $" + selectedCoupon.getSaveAmount());
        }
        else if (selectedCoupon.getOfferType().equals("PercentOff")) {
        	// Read as the list reads it: the percent follows "0.", so "0.25" is 25% off.
        	saveAmount.setText(Integer.valueOf(selectedCoupon.getSaveAmount().substring(2)) + "% OFF");
        }
        else 
            saveAmount.setText(selectedCoupon.getSummary());
        	

        brand.setText(selectedCoupon.getBrand());
        category.setText(selectedCoupon.getCategory());
        expiryDate.setText("Expiring " + selectedCoupon.getExpiryDate());
        description.setText(selectedCoupon.getSummary() + " " + selectedCoupon.getDescription());

        ImageLoader.getInstance().displayImage(selectedCoupon.getImgURL(), couponImg);

        ImageView clippedImg = (ImageView) findViewById(R.id.coupon_clip_status);
        TextView clipText = (TextView) findViewById(R.id.coupon_clip_text);

        clippedImg.setVisibility(View.VISIBLE);
        if (selectedCoupon.getClipped()) {
            clippedImg.setImageResource(R.drawable.coupons_clipped_round);
            clipText.setText("Coupon Clipped");
        }
        else {
            clippedImg.setImageResource(R.drawable.coupons_scissor_round);
            clipText.setText("Clip Coupon");
        }
        findViewById(R.id.progress_coupon).setVisibility(View.INVISIBLE);
    }
    
    /**
     * Get view by list item position
     */
    public View getViewByPosition(int pos, ListView listView) {
    	// Visible rows are the list's children, so a visible position maps to child index pos
    	// minus the first visible position. With row 4 first and 6 children, rows 4 to 9 are
    	// visible and row 6 is child 2. Rows outside that range get a fresh view from the adapter,
    	// built with no recycled view.
    	final int firstListItemPosition = listView.getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

	    if (pos < firstListItemPosition || pos > lastListItemPosition)
	        return listView.getAdapter().getView(pos, null, listView);
	    else {
	        final int childIndex = pos - firstListItemPosition;
	        return listView.getChildAt(childIndex);
	    }
	}
    
    /*
     * ------------------------------------------------------------- 
     * 					COUPON ITEM SHOW/HIDE
     *  -------------------------------------------------------------
     */
	public void showHideCoupon() {
        // Toggles the detail card by couponIsShown. Opening scales the card down to the selected
        // row's size and moves it to the row's height on screen, cross-fades row and card, and
        // dims the background to 0.6. After 220 ms it springs the card back to full size and place
        // with JellyBounceInterpolator. Closing fades the card, its content and the background out
        // and restores the row over 300 ms.
        final View couponV = findViewById(R.id.couponView);
        final View couponContent = findViewById(R.id.couponContent);
        View bkgView = findViewById(R.id.bkgView);

        final ObjectAnimator fadeCouponIn = ObjectAnimator.ofFloat(couponV, "alpha", 0f, 1f);
        final ObjectAnimator fadeCellOut = ObjectAnimator.ofFloat(selectedCell, "alpha", 1f, 0f);
        fadeCouponIn.setDuration(200);
        fadeCellOut.setDuration(250);

        final ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(couponV, "scaleX", 1f);
        final ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(couponV, "scaleY", 1f);
        final ObjectAnimator translateOutY = ObjectAnimator.ofFloat(couponV, "translationY", 0);
        final ObjectAnimator fadeCouponContentIn = ObjectAnimator.ofFloat(couponContent, "alpha", 0f, 1f);
        final ObjectAnimator fadeBkgIn = ObjectAnimator.ofFloat(bkgView, "alpha", 0f, 0.6f);
        fadeBkgIn.setDuration(600);
        scaleOutY.setDuration(700);
        scaleOutX.setDuration(600);
        translateOutY.setDuration(700);
        fadeCouponContentIn.setDuration(300);

        final ObjectAnimator fadeCellIn = ObjectAnimator.ofFloat(selectedCell, "alpha", 0f, 1f);
        final ObjectAnimator fadeCouponOut = ObjectAnimator.ofFloat(couponV, "alpha", 1f, 0f);
        final ObjectAnimator fadeCouponContentOut = ObjectAnimator.ofFloat(couponContent, "alpha", 1f, 0f);
        final ObjectAnimator fadeBkgOut = ObjectAnimator.ofFloat(bkgView, "alpha", 0.6f, 0f);

        if (!couponIsShown) {
        	enableUserInteractionOnListView(false);
        	
        	couponV.setVisibility(View.VISIBLE);
            // The sizes come from the card's last layout, so the card must have been laid out
            // once. A row 100 px high against a card 500 px high gives scaleY 0.2.
            float couponWidth = couponV.getWidth();
            float couponHeight = couponV.getHeight();
            float scaleX = selectedCell.getWidth() / couponWidth;
            float scaleY = selectedCell.getHeight() / couponHeight;
            couponV.setScaleX(scaleX);
            couponV.setScaleY(scaleY);

            // Calculate translation of cell origin onto coupons onClick
            int[] couponLocations = new int[2];
            int[] cellLocations = new int[2];
            selectedCell.getLocationOnScreen(cellLocations);
            couponV.getLocationOnScreen(couponLocations);
            // Only the vertical gap between the two views' screen positions is applied; the card
            // is not moved sideways.
            float translationY = cellLocations[1] - couponLocations[1];
            couponV.setTranslationY(translationY);
            couponContent.setAlpha(0f);
        
            AnimatorSet fadeSet = new AnimatorSet();
            fadeSet.play(fadeCellOut).with(fadeCouponIn);
            fadeSet.start();
            fadeBkgIn.start();

            AnimatorSet set = new AnimatorSet();
            set.play(scaleOutX).with(scaleOutY).with(translateOutY);
            set.setInterpolator(new JellyBounceInterpolator());
            set.setStartDelay(220);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The content starts fading in 500 ms after the spring begins, while the 600
                    // to 700 ms scale and move are still running.
                    fadeCouponContentIn.setStartDelay(500);
                    fadeCouponContentIn.start();
                }

                @Override
                public void onAnimationEnd(Animator animator) {}
                @Override
                public void onAnimationCancel(Animator animator) {}
                @Override
                public void onAnimationRepeat(Animator animator) {}
            });
            set.start();
            // Set while the opening animation is still running, so clip button taps and drawer
            // toggles are ignored from this point on.
            couponIsShown =  true;
        } 
        else {
        	// Touch on the list is enabled at once, while couponIsShown stays true until the fade
        	// ends.
        	enableUserInteractionOnListView(true);
            AnimatorSet set = new AnimatorSet();
            set.play(fadeCouponOut).with(fadeCellIn).with(fadeCouponContentOut).with(fadeBkgOut);
            set.setDuration(300);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {}
                @Override
                public void onAnimationEnd(Animator animator) {
                	couponV.setVisibility(1);
                	// The card ends INVISIBLE after the fade, and couponIsShown turns false only
                	// at this point.
                	couponV.setVisibility(View.INVISIBLE);
                    couponIsShown =  false;
                }
                @Override
                public void onAnimationCancel(Animator animator) {}
                @Override
                public void onAnimationRepeat(Animator animator) {}
            });
            set.start();
        }
    }
}
