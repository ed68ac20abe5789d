/*
 * Runs a store search screen that shows one result set in two fragments, a list and a map, plus a
 * search field with name suggestions and a side drawer. Each fragment reports through
 * StoreLocatorFragmentListener when its views are ready, and that report starts reloadData().
 * reloadData() gets a coordinate from the device location (LAT_LNG) or by geocoding the typed text
 * (ADDRESS), then asks Store.getStores for stores with the current filter options and hands the
 * result to both fragments. The Enter key in the search field and the filter screen's result
 * change the search type and options, and each change ends in a new reloadData(). The static
 * flowType is read here but not assigned; its value decides whether back and the drawer are
 * blocked and what a tap on a list row does.
 */
package com.nornedex.marsh.storelocator;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.model.Store;
import com.nornedex.marsh.utils.Geocoder;
import com.nornedex.marsh.utils.MyLocation;
import com.nornedex.marsh.widgets.withmenuapp.WithMenuAppActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nornedex.android.sdk.TQAnalytics;

public class StoreLocatorActivity extends WithMenuAppActivity {
    StoreLocatorListFragment mListFragment;
    StoreLocatorMapFragment mMapFragment;

    /**
     * Filter option names. They are sent to FilterStoreActivity, replaced as a whole by its
     * result, and passed to every Store.getStores request.
     */
    List<String> mOptions;
    /**
     * Request code passed to startActivityForResult in onFilterClick and matched in
     * onActivityResult, so both must keep using this constant.
     */
    public static final Integer REQUEST_SELECTED_INDEXES = 7381;
    /**
     * Static, so StoreLocatorListFragment reads the same value when a row is tapped. A null value
     * fails every WELCOME check here, so back works and the drawer stays unlocked.
     */
    public static FlowType flowType;
    public enum FlowType {WELCOME, DETAILS, CHANGE_STORE}

    //drawer
    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawer;

    AutoCompleteTextView mSearchView;
    /**
     * Decides both how reloadData() gets its coordinate and whether list rows show a distance;
     * only the Enter key handler changes it after onCreate.
     */
    Store.SearchStoreType mSearchStoreType;
    FrameLayout menuBar, searchBar;

    /**
     * A new adapter replaces this one on every suggestion result, rather than the old one being
     * refilled.
     */
    ArrayAdapter<String> searchAdapter;

    //user location
    private LatLng userLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_locator);

        super.configureMenu(MenuOption.STORE_LOCATOR);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer = (RelativeLayout) findViewById(R.id.right_drawer);

        //report TQ Analytics
        Map<String, String> seg = new HashMap<String, String>();
        // One page-view event is recorded each time the activity is created, before any fragment
        // switch event.
        seg.put("Page name", "Store Locator Screen");
        TQAnalytics.shared().recordEvent("Page Views", seg, 1);
        
        // Get tracker.
        Tracker t = ((MarshApplication) this.getApplication()).getTracker();

        // Set screen name.
        t.setScreenName("Store Locator Screen");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        // Location search is the default, so the first load after the fragments report ready uses
        // the device location branch.
        mSearchStoreType = Store.SearchStoreType.LAT_LNG;

        mOptions = new ArrayList<String>();
        FragmentManager fragmentManager = getFragmentManager();

        // list
        mListFragment = new StoreLocatorListFragment();
        // commit() only schedules the transaction, so the fragments reach onActivityCreated after
        // onCreate returns. That is why the listeners set further down are still in place when the
        // list fragment invokes its listener.
        fragmentManager.beginTransaction().replace(R.id.store_list_fragment_container, mListFragment).commit();

        //map
        mMapFragment = new StoreLocatorMapFragment();
        fragmentManager.beginTransaction().replace(R.id.store_map_fragment_container, mMapFragment).commit();

        //// SearchBar
        mSearchView = (AutoCompleteTextView) findViewById(R.id.store_search_view);

        mSearchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Runs on every edit, including the setText("") done by the close icon, so each
                // keystroke sends a name lookup. A failure leaves the last suggestions in place.
                Store.getNames(s.toString(), new Store.StoreNamesListener() {
                    @Override
                    public void onSuccess(final List<String> names) {
                        // The names are copied into an array so the dropdown gets a fixed snapshot
                        // of this result.
                        searchAdapter = new ArrayAdapter<String>(StoreLocatorActivity.this, android.R.layout.simple_dropdown_item_1line, names.toArray(new String[names.size()]));
                        mSearchView.setAdapter(searchAdapter);
                        searchAdapter.notifyDataSetChanged();

                    }

                    @Override
                    public void onFailure(Throwable error) {

                    }
                });
            }
        });
        // Must follow findViewById above, because it configures mSearchView and its icons.
        initializeSearchBar();

        /////////////////
        menuBar = (FrameLayout) findViewById(R.id.store_menu);
        // Starts in list mode and records the switch-to-table event. onListClick ignores its
        // argument, so a null focus view is fine.
        onListClick(getCurrentFocus());
        // Tapping the home button also hides the keyboard; see setupUI.
        setupUI((ImageButton) findViewById(R.id.home_action_btn));

        //listeners
        mListFragment.setStoreLocatorFragmentListener(new StoreLocatorFragmentListener() {
            @Override
            public void onFragmentLoaded() {
                // Each fragment that reports loaded starts its own reload, so startup can run
                // reloadData() more than once.
                reloadData();
            }
        });

        mMapFragment.setStoreLocatorFragmentListener(new StoreLocatorFragmentListener() {
            @Override
            public void onFragmentLoaded() {
                reloadData();
            }
        });

        // In the welcome flow the home button is hidden, the drawer cannot be opened, and
        // onBackPressed ignores back.
        if(flowType == FlowType.WELCOME){
            //change menu
            ((ImageButton)findViewById(R.id.home_action_btn)).setVisibility(View.GONE);

            //disable drawer action
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Hides the no-stores banner, updates the list header, clears the list and shows its spinner.
     * It then gets a coordinate and passes it to reloadData(LatLng). A null geocoding result
     * empties the list instead.
     */
    private void reloadData(){
        ((RelativeLayout)findViewById(R.id.no_stores)).setVisibility(View.GONE);

        mListFragment.updateSearchType(mSearchStoreType, mSearchView.getText().toString());

        // The spinner stays up until updateStores runs. The geocode-failure branch below calls
        // updateStores with an empty list so the spinner is hidden.
        mListFragment.prepareToReload();

        if (mSearchStoreType == Store.SearchStoreType.LAT_LNG) {
            MyLocation myLocation = new MyLocation();
            myLocation.getLocation(StoreLocatorActivity.this, new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    // userLocation is set only here, so address searches leave the last device fix
                    // in place.
                    userLocation = new LatLng(location.getLatitude(), location.getLongitude());

                    reloadData(userLocation);
                }
            });
        } else {
            // The typed text gets a country suffix before geocoding; for example "46202" becomes
            // "46202, USA".
            Geocoder.getLatLng(String.format("%s, USA", mSearchView.getText().toString()), new Geocoder.GeocoderListener() {
                @Override
                public void onResult(LatLng result) {
                    if(result != null) {
                        reloadData(result);
                    } else {
                        //alert no stores found
                        ((RelativeLayout) findViewById(R.id.no_stores)).setVisibility(View.VISIBLE);
                        // Only the list is emptied here; the map keeps whatever stores it last
                        // received.
                        mListFragment.updateStores(new ArrayList<Store>());
                    }

                }
            });
        }
    }


    /**
     * If the device is offline, no request is sent: the banner is shown and the list is emptied.
     * If it is online, the same store list goes to both fragments, and an empty result also opens
     * a dialog.
     */
    private void reloadData(LatLng latLng){
        if(isOnline()) {
            System.out.println("request stores");
            // The builder is created before the request so the success callback can fill in and
            // show it.
            final AlertDialog.Builder alert = new AlertDialog.Builder(StoreLocatorActivity.this);

            Store.getStores(mSearchStoreType, latLng, mOptions, new Store.StoresListener() {
                @Override
                public void onSuccess(List<Store> storesList) {
                    System.out.println("success");
                    mListFragment.updateStores(storesList);
                    mMapFragment.updateStores(storesList);
                    if (storesList.size() == 0) {
                        //alert no stores found
                        ((RelativeLayout) findViewById(R.id.no_stores)).setVisibility(View.VISIBLE);
                        alert.setTitle("No Stores Found");
                        // The wording depends on the text: "46202" parses as an integer and gives
                        // "near zip: 46202", while "Carmel" gives "near: Carmel". A location
                        // search has empty text, so it takes the second form.
                        if (StoreLocatorActivity.isInteger(mSearchView.getText().toString()))
                            alert.setMessage("Sorry, no stores were found near zip: " + mSearchView.getText().toString());
                        else
                            alert.setMessage("Sorry, no stores were found near: " + mSearchView.getText().toString());
                        alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // AlertDialog buttons dismiss the dialog themselves, so the
                                // handler has nothing to do.
                                return;
                            }
                        });
                        alert.create();
                        alert.show();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    //alert no stores found
                    ((RelativeLayout) findViewById(R.id.no_stores)).setVisibility(View.VISIBLE);
                    // A failed request is shown as "no stores". Only the list is cleared.
                    mListFragment.updateStores(new ArrayList<Store>());
                }
            });
        }
        else{
            //alert no stores found
            ((RelativeLayout) findViewById(R.id.no_stores)).setVisibility(View.VISIBLE);
            mListFragment.updateStores(new ArrayList<Store>());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other result codes, such as a cancelled filter screen, leave mOptions and the shown
        // stores unchanged.
        if (requestCode == REQUEST_SELECTED_INDEXES && resultCode == FilterStoreActivity.RESULT_SELECTED_INDEXES) {
            Bundle bundle = data.getExtras();

            //set the result of your dialog activity
            String[] selectedOptions = bundle.getStringArray(FilterStoreActivity.EXTRA_SELECTED_NAMES);
            // The previous selection is replaced, not merged, so removing every option in the
            // filter screen clears the filter.
            mOptions.clear();
            for (String selectedOption : selectedOptions) {
                mOptions.add(selectedOption);
            }

            // Reloads with the current search type and the new options.
            reloadData();
        }
    }

    @Override
    public void onActionsButtonClick(View view) {
        // Toggles the right-hand drawer. In the welcome flow it is locked closed, so openDrawer
        // has no visible effect there.
        if(!mDrawerLayout.isDrawerOpen(mDrawer)) {
            mDrawerLayout.openDrawer(mDrawer);
        }
        else {
            mDrawerLayout.closeDrawer(mDrawer);
        }
    }

    public void onFilterClick(View v) {
        Intent i = new Intent(this, FilterStoreActivity.class);
        // Sends the current selection under the same extra key that onActivityResult reads the new
        // selection from.
        i.putExtra(FilterStoreActivity.EXTRA_SELECTED_NAMES, mOptions.toArray(new String[mOptions.size()]));
        startActivityForResult(i, REQUEST_SELECTED_INDEXES);
    }

    public void onSearchClick(View v) {
        // Hides the menu bar and shows the search field in its place. The close icon (on empty
        // text) and the Enter key swap them back.
        menuBar.setVisibility(View.INVISIBLE);
        mSearchView.setVisibility(View.VISIBLE);
        mSearchView.requestFocus();
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onBackPressed(){
        // In the welcome flow back presses are ignored.
        if(flowType != FlowType.WELCOME)
            super.onBackPressed();
    }


    public void onListClick(View v) {
        findViewById(R.id.list_highlighted).setVisibility(View.VISIBLE);
        findViewById(R.id.map_highlighted).setVisibility(View.INVISIBLE);
        switchFragment(0);
    }

    public void onMapClick(View v) {
        findViewById(R.id.list_highlighted).setVisibility(View.INVISIBLE);
        findViewById(R.id.map_highlighted).setVisibility(View.VISIBLE);
        switchFragment(1);
    }


/**
 * 0 shows the list container and 1 shows the map container. Any other value leaves both containers
 * as they are and still records a page view with empty segmentation.
 */
public void switchFragment(int switchTo) {
            //report TQ Analytics
            Map<String, String> seg = new HashMap<String, String>();
            switch (switchTo) {
                case 0:
                    seg.put("Page name", "Store Locator Screen - Change to Table View");
                    ((FrameLayout)findViewById(R.id.store_list_fragment_container)).setVisibility(View.VISIBLE);
                    ((FrameLayout)findViewById(R.id.store_map_fragment_container)).setVisibility(View.GONE);
                    break;
                case 1:
                    seg.put("Page name", "Store Locator Screen - Change to Map View");
                    ((FrameLayout)findViewById(R.id.store_list_fragment_container)).setVisibility(View.GONE);
                    ((FrameLayout)findViewById(R.id.store_map_fragment_container)).setVisibility(View.VISIBLE);
                    break;
            }
            TQAnalytics.shared().recordEvent("Page Views", seg, 1);
        }

    /**
     * Null until the first device location fix in reloadData().
     */
    public LatLng getUserLocation(){
        return userLocation;
    }

	/**
	 * Sets up the search field's look, its empty suggestion adapter, the close-icon hit test and
	 * the Enter key search.
	 */
	private void initializeSearchBar(){
        mSearchView.setBackgroundColor(Color.WHITE);
        mSearchView.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);

        mSearchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);

        searchAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, new String[0]);
        mSearchView.setAdapter(searchAdapter);

        mSearchView.setHint("Search by zip code or city...");

        // final because the touch listener below uses its width for the hit test.
        final Drawable closeIcon = getResources().getDrawable(R.drawable.ico_close);
        Drawable searchIcon = getResources().getDrawable(R.drawable.ic_search);

        // setCompoundDrawables, unlike the WithIntrinsicBounds variant, needs bounds already set
        // on each drawable, so both are sized to their intrinsic dimensions here.
        closeIcon.setBounds(0, 0, closeIcon.getIntrinsicWidth(), closeIcon.getIntrinsicHeight());
        searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());

        mSearchView.setCompoundDrawables(searchIcon, null, closeIcon, null);

        // Tapping the close icon clears the text, or hides the search field when it is already empty
        mSearchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as a tap on the close icon when it lands right of width
                    // minus right padding minus icon width. For example, with width 600, padding
                    // 16 and icon 48, any x above 536 counts.
                    if(event.getX() > mSearchView.getWidth() - mSearchView.getPaddingRight() - closeIcon.getIntrinsicWidth()){
                        if(mSearchView.getText().toString().equals("")){
                            menuBar.setVisibility(View.VISIBLE);
                            mSearchView.setVisibility(View.INVISIBLE);
                            InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            in.hideSoftInputFromWindow(mSearchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        else
                            mSearchView.setText("");
                    }
                }
                // Returning false lets the field still handle the touch normally, for cursor
                // placement and focus.
                return false;
            }
        });

        mSearchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int actionId, KeyEvent event) {
                // Acts only on the Enter release, so one press runs one search. Non-empty text
                // switches to address search; empty text returns to location search.
                if (event!=null&&(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_UP) {
                    InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(mSearchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    if(!mSearchView.getText().toString().equals(""))
                        mSearchStoreType = Store.SearchStoreType.ADDRESS;
                    else
                        mSearchStoreType = Store.SearchStoreType.LAT_LNG;

                    menuBar.setVisibility(View.VISIBLE);
                    mSearchView.setVisibility(View.INVISIBLE);

                    reloadData();
                }
                // Returning false passes the key on to the field's default handling.
                return false;
            }
        });
	}

    /**
     * True for text that Integer.parseInt accepts, such as "46202" or "-5". False for "",
     * "46202-1234" or values beyond int range such as "99999999999".
     */
    public static boolean isInteger(String s) {
        boolean result = false;
        try {
            Integer.parseInt(s);
            result = true;
        } catch(NumberFormatException e) {
        }
        return result;
    }

    /**
     * Attaches a listener that hides the keyboard on any touch. A SearchView is skipped; the
     * search field here is an AutoCompleteTextView, not a SearchView.
     */
    public void setupUI(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof SearchView)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(mSearchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Returning false lets the touched view still get its own click.
                    return false;
                }
            });
        }
    }


    /**
     * Called by a fragment once its views and adapter exist; the activity starts reloadData() in
     * response.
     */
    public interface StoreLocatorFragmentListener{
        void onFragmentLoaded();
    }
}
