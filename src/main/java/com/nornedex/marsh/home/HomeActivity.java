/*
 * Drives the home screen: a drawer menu, an ad carousel that pages itself forward, a product
 * search field with suggestions, and the start of push, analytics and beacon services. onCreate
 * binds the views, builds the carousel adapter and drawer menu, and wires the search field.
 * onResume then refetches the weekly ads each time the screen returns, fills the carousel (falling
 * back to cached ads on failure), and restarts a five-second timer that advances it while
 * isRunning is true. onStart and onStop keep a static count of started instances, so the beacon
 * monitor is set up only on the first start and sent to the background when the count reaches
 * zero. Search text, whether submitted with Enter or picked from the suggestions, opens the
 * product list with it passed as "searchText".
 */
package com.nornedex.marsh.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.nortafen.m2m.M2MBeaconMonitor;
import com.nortafen.m2m.M2MConfig;
import com.nortafen.m2m.M2MServiceCallback;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.ads.WeeklyAdsActivity;
import com.nornedex.marsh.card.CardActivity;
import com.nornedex.marsh.coupon.CouponActivity;
import com.nornedex.marsh.gcm.GcmManager;
import com.nornedex.marsh.model.Ad;
import com.nornedex.marsh.model.Store;
import com.nornedex.marsh.productlocator.ProductDatabaseHelper;
import com.nornedex.marsh.productlocator.ProductListActivity;
import com.nornedex.marsh.productlocator.ProductLocatorSearchActivity;
import com.nornedex.marsh.signin.RegistrationPartTwoActivity;
import com.nornedex.marsh.signin.SignInOptionsActivity;
import com.nornedex.marsh.utils.Constants;
import com.nornedex.marsh.web.WebActivity;
import com.nornedex.marsh.welcome.WelcomeActivity;
import com.nornedex.marsh.widgets.withmenuapp.MenuContentChild;
import com.nornedex.marsh.widgets.withmenuapp.MenuContentGroup;
import com.nornedex.marsh.widgets.withmenuapp.WithMenuAppActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nornedex.android.sdk.TQ;
import nornedex.android.sdk.TQAnalytics;
import nornedex.android.sdk.push.TQInbox;

/**
 * Its onItemClick resolves a position against mRowItems, so any position it receives must index
 * the list most recently built in onResume.
 */
public class HomeActivity extends WithMenuAppActivity implements AdapterView.OnItemClickListener {

    private final String TAG = HomeActivity.class.getSimpleName();

    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawer;
    private WithMenuAppActivity.MenuOption mOption;

    private MenuOption2 mOption2;
    /**
     * Timer behind the carousel auto-scroll. Each autoScrollCarousel call replaces it, so callers
     * cancel the old one first to keep a single ticking thread, and onDestroy cancels the last
     * one.
     */
    private Timer timer;
    ProgressBar mProgressBar;
    InfinitePager mViewPager;
    /**
     * Ads shown in the carousel, in pager order. Null until the first ad load in onResume
     * finishes, then rebuilt as a new list on each load.
     */
    ArrayList<AdItem> mRowItems;
    private ExpandableListView mMenuView;
    ArrayList<MenuContentGroup> mOptionsList;
    FrameLayout mMenuBar;
    AutoCompleteTextView mSearchView;
    InfiniteAdapter mInfiniteAdapter;
    InfiniteCirclePageIndicator mIndicator;
    ArrayAdapter<String> adapter;

    /**
     * Set true in onResume and false in onPause and onStop. The auto-scroll task reads it on its
     * timer thread and skips ticks while it is false, so the carousel stays still while the screen
     * is hidden.
     */
    private boolean isRunning = false;

    @Override
    protected void onResume() {
        super.onResume();

        // Lets an auto-scroll timer that is already running resume paging.
        isRunning = true;

        // Reports a screen view on every resume, not only when the activity is first created.
        Tracker t = ((MarshApplication) getApplication()).getTracker();
        t.setScreenName("Home Screen");
        t.send(new HitBuilders.AppViewBuilder().build());

        // Closes a drawer left open when the user navigated away, so returning lands on the plain
        // home screen.
        if (mDrawerLayout.isDrawerOpen(mDrawer)) {
            mDrawerLayout.closeDrawer(mDrawer);
        }

        // Refetches the weekly ads on every resume. Both callbacks rebuild mRowItems, hand it to
        // the circular adapter, and reset the pager and the timer.
        Ad.getWeeklyAds(this, new Ad.AdsListener() {
            @Override
            public void onSuccess(List<Ad> adsList) {
                // A fresh list replaces the old one instead of being appended to, so repeated
                // resumes do not duplicate ads.
                mRowItems = new ArrayList<>();
                /**Convert Ad Array*/
                for (Ad ad : adsList) {
                    AdItem item = new AdItem();
                    item.setTitle(ad.getHeadline());
                    item.setDesc(ad.getTagline());
                    item.setImageURL(ad.getImage());
                    item.setVideoURL(ad.getVideoEmbed());
                    item.setLink(ad.getLink());
                    item.setSaleText(ad.getSaleText());

                    mRowItems.add(item);
                }
                // The adapter must hold the new list before setCarousel notifies it of the change.
                mInfiniteAdapter.getCircularPagerAdapter().updateAds(mRowItems);
                setCarousel();

                mProgressBar.setVisibility(View.INVISIBLE);

                // Cancelling first keeps a single auto-scroll timer. Without it, each resume would
                // add another thread paging the carousel, and the paging rate would multiply.
                if (timer != null) timer.cancel();
                autoScrollCarousel();
                mIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Throwable error) {
                // Falls back to the ads from Ad.currentAds only when that list is non-empty.
                // Otherwise the carousel, progress bar and timer are left as they were.
                if (Ad.currentAds(HomeActivity.this).size() > 0) {
                    mRowItems = new ArrayList<>();

                    /**Convert Ad Array*/
                    for (Ad ad : Ad.currentAds(HomeActivity.this)) {
                        AdItem item = new AdItem();
                        item.setTitle(ad.getHeadline());
                        item.setDesc(ad.getTagline());
                        item.setImageURL(ad.getImage());
                        item.setVideoURL(ad.getVideoEmbed());
                        item.setLink(ad.getLink());

                        mRowItems.add(item);
                    }
                    mInfiniteAdapter.getCircularPagerAdapter().updateAds(mRowItems);
                    setCarousel();

                    mProgressBar.setVisibility(View.INVISIBLE);

                    if (timer != null) timer.cancel();
                    autoScrollCarousel();
                    // Looks the indicator up again and rebinds it to the pager before showing it.
                    mIndicator = (InfiniteCirclePageIndicator)findViewById(R.id.home_carousel_page_indicator);
                    mIndicator.setVisibility(View.VISIBLE);
                    mIndicator.setSnap(true);
                    mIndicator.setViewPager(mViewPager);
                }
            }
        });

        // Update store information in Analytics custom data.
        Store store    = Store.defaultStore(this);

        // Store fields go into the custom data only when a default store is set. The empty ignore
        // list is passed along as is.
        if (store != null) {
            Map<String, Object> meta = new HashMap<>();
            meta.put("storeid", store.getStoreId());
            meta.put("storename", store.getStore());
            meta.put("storecity", store.getCity());
            meta.put("storestate", store.getState());

            ArrayList<String> ignore = new ArrayList<>();
            TQAnalytics.shared().addCustomData(meta, ignore);
        }

    }

    /**
     * Starts a timer that first fires after five seconds and then every five seconds. Each tick
     * hops to the UI thread, because the pager may only be touched there.
     */
    protected void autoScrollCarousel(){
        this.timer = new Timer();

        class UpdateTimeTask extends TimerTask {
            public void run() {
                // Ticks still arrive while the screen is paused. They do nothing until isRunning
                // is true again.
                if(!isRunning) return;

                HomeActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        int position = mViewPager.getRealCurrentItem();
                        // Keeps the real index in a bounded range. With 4 ads, positions 200 to 202
                        // step forward by one; from 203 (the last ad) or outside that range the
                        // carousel is reset and jumps to 200. With no ads the jump goes to 0.
                        if(position >= mRowItems.size() * 50 && position < (mRowItems.size() * 51 - 1)) {
                            mViewPager.setRealCurrentItem(position + 1, true);
                        } else {
                            // Reruns setCarousel, which notifies the adapter and reapplies the
                            // height, and then animates to index size times 50.
                            HomeActivity.this.setCarousel();
                            mViewPager.setRealCurrentItem((mRowItems.size() * 50), true);
                        }

                    }
                });

            }
        }

        timer.schedule(new UpdateTimeTask(), 5000 , 5000);
    }

    /**
     * Creates and attaches the adapter only if there isn't one yet, notifies it of data changes,
     * and then sizes the pager's height from the screen width.
     */
    protected void setCarousel() {
        if(this.mInfiniteAdapter == null){
            this.mInfiniteAdapter = new InfiniteAdapter(new CircularPagerAdapter(getSupportFragmentManager()));
            this.mViewPager.setAdapter(mInfiniteAdapter);
        }

        mInfiniteAdapter.notifyDataSetChanged();

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // The height is 0.79375 of the display width. A screen 1080 pixels wide gives 857.25,
        // which the int cast below truncates to 857.
        float newCarouselHeight = outMetrics.widthPixels * .79375f;

        FrameLayout.LayoutParams params;
        // The cast holds only while the pager's parent is a FrameLayout. Any other parent layout
        // would throw a ClassCastException here.
        params = (FrameLayout.LayoutParams) mViewPager.getLayoutParams();
        params.height = (int) newCarouselHeight;
        mViewPager.setLayoutParams(params);
    }

    /**
     * Builds four drawer groups, each with an empty child list, and binds click handlers that map
     * list positions to enum constants by ordinal.
     */
    protected void configureHomeMenu() {

        this.mMenuView = (ExpandableListView) findViewById(R.id.menu_list);

        this.mOptionsList = new ArrayList<>();

        // The add order must match the first four MenuOption1 constants, because group clicks
        // index MenuOption1.values() by position.
        this.mOptionsList.add(new MenuContentGroup(getString(R.string.my_fresh_idea_card), R.drawable.ic_card, new ArrayList<>()));
        this.mOptionsList.add(new MenuContentGroup(getString(R.string.shoping_list), R.drawable.ic_shopping_list, new ArrayList<>()));
        this.mOptionsList.add(new MenuContentGroup(getString(R.string.weekly_ads), R.drawable.ic_ads, new ArrayList<>()));
        this.mOptionsList.add(new MenuContentGroup(getString(R.string.digital_coupons), R.drawable.ic_coupons, new ArrayList<>()));

        HomeMenuAdapter adapter = new HomeMenuAdapter(this, mOptionsList);

        this.mMenuView.setAdapter(adapter);

        this.mMenuView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Position 2, for example, resolves to WEEKLY_ADS. Reordering the groups or the
                // enum without changing the other changes which screen opens.
                switch(MenuOption1.values()[groupPosition]) {
                    case MY_FRESH_IDEA_CARD:
                        // The card screen needs a signed-in user. Otherwise a dialog offers to
                        // sign in, and its cancel button just dismisses it.
                        if (userSignedIn()) {
                            Intent i = new Intent(HomeActivity.this, CardActivity.class);
                            // CLEAR_TOP reuses an instance of the target already in the task,
                            // closing the activities above it, instead of stacking another copy.
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                        else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);

                            builder.setTitle(R.string.sign_in_required);
                            builder.setMessage(R.string.fic_sign_in_required);
                            builder.setNeutralButton(R.string.general_alert_cancel, null);
                            builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int btnPosition) {
                                    promptUserToSignIn();
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                        break;

                    case SHOPPING_LIST:
                        onShoppingListClick(null);
                        break;

                    case WEEKLY_ADS:
                        Intent i = new Intent(HomeActivity.this, WeeklyAdsActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        break;

                    case DIGITAL_COUPONS:
                        Intent i2 = new Intent(HomeActivity.this, CouponActivity.class);
                        i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i2);
                        break;

                    case FIND_ITEM:
                        Intent i3 = new Intent(HomeActivity.this, ProductLocatorSearchActivity.class);
                        i3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i3);
                        break;

                    case STORE_LOCATOR:
                        onChangeStoreClick(null);
                        break;

                    case CONTACT_MARSH:
                        onPhoneClick();
                        break;

                    case GEONOTIFICATIONS:
                        break;

                    default:
                        break;
                }

                // Returning true consumes the click, so the empty groups never expand.
                return true;
            }
        });

        this.mMenuView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                MenuContentChild child = mOptionsList.get(groupPosition).getItems().get(childPosition);

                // Children map to MenuOption2 by their position within the group, so the same
                // index in any group picks the same constant.
                switch(MenuOption2.values()[childPosition]) {
                    case MY_BEST_PRICE:
                        if(mOption2 != MenuOption2.MY_BEST_PRICE) {
                        }
                        break;

                    case FUEL_SAVER:
                        if(mOption2 != MenuOption2.FUEL_SAVER){
                        }
                        break;

                    case MARSH_REWARDS:
                        if(mOption2 != MenuOption2.MARSH_REWARDS) {
                        }
                        break;

                    case MARSH_CLUB:
                        if(mOption2 != MenuOption2.MARSH_CLUB){
                        }
                        break;

                    default:
                        break;
                }

                // True marks the child click as handled.
                return true;
            }
        });
    }

    /**
     * Reads the "logged" flag from the default shared preferences. A missing key counts as not
     * signed in.
     */
    private boolean userSignedIn() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean userIsLogged = defaultPrefs.getBoolean("logged", false);
        return userIsLogged;
    }

    /**
     * Users flagged "is_registered" go to the second registration step. Everyone else, including
     * users with no flag stored, goes to the sign-in options.
     */
    private void promptUserToSignIn() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isRegistred = defaultPrefs.getBoolean("is_registered", false);
        Intent intent;
        if (isRegistred){
            intent = new Intent(this, RegistrationPartTwoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            intent = new Intent(this, SignInOptionsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Swaps the menu bar for the search field and focuses it first, so the keyboard request has a
     * focused target. SHOW_IMPLICIT lets the system decline to show the keyboard.
     */
    public void onSearchClick(View v) {
        this.mMenuBar.setVisibility(View.INVISIBLE);
        this.mSearchView.setVisibility(View.VISIBLE);
        this.mSearchView.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Toggles the right-hand drawer from the actions button.
     */
    @Override
    public void onActionsButtonClick(View view) {
        if (!mDrawerLayout.isDrawerOpen(mDrawer))
            mDrawerLayout.openDrawer(mDrawer);
        else
            mDrawerLayout.closeDrawer(mDrawer);
    }

    /**
     * Order matters here. Views are looked up only after setContentView, the pager gets its
     * adapter before the indicator is bound to it, and mSearchView is assigned before
     * initializeSearchBar, whose suggestion query reads its text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.mDrawer = (RelativeLayout) findViewById(R.id.right_drawer);
        this.mViewPager = (InfinitePager) findViewById(R.id.carousel);

        this.mInfiniteAdapter = new InfiniteAdapter(new CircularPagerAdapter(getSupportFragmentManager()));
        this.mViewPager.setAdapter(mInfiniteAdapter);

        this.mIndicator = (InfiniteCirclePageIndicator) findViewById(R.id.home_carousel_page_indicator);
        this.mIndicator.setSnap(true);
        this.mIndicator.setViewPager(mViewPager);

        this.mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Sets up the shared menu from the parent class with HOME, then the home screen's own
        // drawer groups.
        super.configureMenu(MenuOption.HOME);

        this.configureHomeMenu();

        // Initialization comes before setActivity and before the isGooglePlayServicesAvailable
        // call below, which use the same shared instance.
        TQ.shared().init(
                Constants.SA_APP_HOST,
                Constants.SA_APP_KEY,
                Constants.GCM_SENDER_ID,
                Constants.ARCGIS_CLIENT_ID,
                Constants.ARCGIS_DEFAULT_TAGS,
                new UserDialog());

        TQ.shared().setActivity(this);

        Store defStore = Store.defaultStore(this);
        // Without a default store the welcome screen opens on top. This activity is not finished,
        // so the user comes back here afterwards.
        if (defStore == null) {
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
        }
        
        mSearchView = (AutoCompleteTextView) findViewById(R.id.store_search_view);
        // Suggestions appear after one typed character.
        mSearchView.setThreshold(1);
        initializeSearchBar();
		// Picking a suggestion hides the keyboard and searches with the field's text, which the
		// dropdown has just set to the chosen entry.
		mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(mSearchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                Intent intent = new Intent(HomeActivity.this, ProductListActivity.class);
                intent.putExtra("searchText", mSearchView.getText().toString());
                startActivity(intent);
            }
		});
        // Looked up after initializeSearchBar. The listeners set up there read mMenuBar only when
        // a touch arrives, and by then it is set.
        mMenuBar = (FrameLayout) findViewById(R.id.store_menu);
        // Only the home action button gets the touch handler that closes the search field.
        setupUI((ImageButton) findViewById(R.id.home_action_btn));
        
        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (TQ.shared().isGooglePlayServicesAvailable(this)) {
            GcmManager gcmManager = new GcmManager(this);
            gcmManager.registerIfNeeded();
        } else {
            // Without Play Services only this line is logged and push registration is skipped.
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
        
		// Add any push that initialized the app into the connection queue
        TQInbox.addPushToConnectionQueue(getIntent());
    }

    /*********************************************************************
     * BeaconMonitor SDK setup.
     ********************************************************************/

    private static final String TAG_BEACON = "iM.M2M.Sample.BaseActivity";

    /**
     * The first start, while the static count is zero, configures and starts the beacon monitor
     * and moves it to the foreground. Later starts only increase the count.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (activityCount == 0) {

            M2MBeaconMonitor.setContext(this);

            // Set the notification image.
            M2MBeaconMonitor.setNotificationDrawableId(R.drawable.ic_launcher);

            M2MBeaconMonitor.setDemoMode(false);

            // The callback logs the status message and clears the publisher title and message once
            // the service reports its configuration.
            M2MBeaconMonitor.startService("M2M_APP_UUID_PLACEHOLDER", new M2MServiceCallback() {
                @Override
                public void onM2MServiceConfig(M2MConfig config, int statusCode, String statusMessage) {
                    Log.v("success: %s", statusMessage);

                    M2MBeaconMonitor.setPublisherTitle(null);
                    M2MBeaconMonitor.setPublisherMessage(null);
                }
            });

            M2MBeaconMonitor.onForeground();
        }
        // Incremented after the check, so the setup above runs only when the count goes from 0 to
        // 1.
        activityCount++;
        Log.v(TAG_BEACON, "onStart() Activity Count: " + activityCount);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops carousel ticks while the screen is hidden, as onPause also does.
        isRunning = false;

        activityCount--;
        Log.v(TAG_BEACON, "onStop() Activity Count: " + activityCount);

        // When the last started instance stops, the count is back at zero and the monitor is told
        // the app is in the background. The next onStart then runs the full setup again.
        if (activityCount == 0) {
            M2MBeaconMonitor.onBackground();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the carousel timer's thread, which would otherwise tick on and hold this screen.
        if (timer != null) timer.cancel();
    }

    /**
     * Counts how many of these activities are started.
     */
    private static int activityCount = 0;

    /**
     * A video takes priority. A non-empty video URL opens the YouTube standalone player using the
     * google_api_key string, at time 0, with autoplay on and lightbox off. Only otherwise does a
     * non-empty link open in WebActivity under "url". If both are empty, nothing happens.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        if(!mRowItems.get(position).getVideoURL().equals("")){

            Intent intent = YouTubeStandalonePlayer.createVideoIntent(
                    this, this.getResources().getString(R.string.google_api_key), getYoutubeVideoId(mRowItems.get(position).getVideoURL()), 0, true, false);
            startActivity(intent);

        }else if(!mRowItems.get(position).getLink().equals("")){

            Intent intent = new Intent(HomeActivity.this, WebActivity.class);
            intent.putExtra("url", mRowItems.get(position).getLink());
            startActivity(intent);

        }
    }


    public static String getYoutubeVideoId(String youtubeUrl) {
        String video_id = "";
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.startsWith("http")) {

            String expression = "^.*((youtu.be" + "\\/)" + "|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(youtubeUrl);
            if (matcher.matches()) {
                // Group 7 is the run of characters after the matched prefix and the optional ?, v
                // and =, ending before #, & or ?.
                String groupIndex1 = matcher.group(7);
                if (groupIndex1 != null && groupIndex1.length() == 11) video_id = groupIndex1;
            }
        }
        return video_id;
    }

    /**
     * Styles the field, loads the suggestions once, and installs the touch handler for the close
     * icon and the key handler for Enter.
     */
    private void initializeSearchBar() {
        mSearchView.setBackgroundColor(Color.WHITE);
        mSearchView.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        mSearchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
        // Suggestions are fetched once here, while the field is still empty. Narrowing them to
        // what the user types is left to the ArrayAdapter's own filter.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, getSuggestions());
        mSearchView.setAdapter(adapter);
        mSearchView.setHint(Html.fromHtml("<small>Search by product name...</small>"));

        final Drawable x = getResources().getDrawable(R.drawable.ico_close);
        Drawable search = getResources().getDrawable(R.drawable.ic_search);
        // The close icon is drawn 8 pixels smaller in each dimension, so a 48 by 48 icon gets 40
        // by 40 bounds.
        x.setBounds(0, 0, x.getIntrinsicWidth() - 8, x.getIntrinsicHeight() - 8);
        search.setBounds(0, 0, search.getIntrinsicWidth(), search.getIntrinsicHeight());
        // This call replaces the drawables set by setCompoundDrawablesWithIntrinsicBounds above
        // and adds the close icon on the right.
        mSearchView.setCompoundDrawables(search, null, x, null);

        mSearchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tap on the close icon clears the text, or hides the search bar when already empty.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The hit area uses the full intrinsic width, not the shrunk bounds. With a
                    // width of 1000, right padding of 16 and a 48-pixel icon, taps at x above 936
                    // count.
                    if (event.getX() > mSearchView.getWidth() - mSearchView.getPaddingRight() - x.getIntrinsicWidth()) {
                        if (mSearchView.getText().toString().equals("")) {
                            mMenuBar.setVisibility(View.VISIBLE);
                            mSearchView.setVisibility(View.INVISIBLE);

                            InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            in.hideSoftInputFromWindow(mSearchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        else {
                            mSearchView.setText("");
                        }
                    }
                }
                // Returning false lets the field still handle the touch, so focus and cursor
                // placement keep working.
                return false;
            }
        });

        mSearchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int actionId, KeyEvent event) {
                // Acts only on the release of Enter with non-empty text, so a key press opens the
                // search once, not on both down and up.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && !mSearchView.getText().toString().equals("")) {
                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(mSearchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    Intent intent = new Intent(HomeActivity.this, ProductListActivity.class);
                    intent.putExtra("searchText", mSearchView.getText().toString());
                    startActivity(intent);
                }
                // False leaves the key event unconsumed, so default handling still runs.
                return false;
            }
        });
    }

    /**
     * Opens the product database and reads every name containing the field's text, passed as a
     * bound LIKE parameter with % on both sides. It closes the cursor before the helper. With
     * empty text the pattern is "%%", which matches every non-null name.
     */
    private ArrayList<String> getSuggestions() {
        ProductDatabaseHelper dbHelper = new ProductDatabaseHelper(getBaseContext(), getApplicationContext().getPackageName());
        dbHelper.openDataBase();
        ArrayList<String> productList = new ArrayList<>();
        Cursor c = dbHelper.getReadableDatabase().rawQuery("SELECT name FROM products where name like ?", new String[] { "%" + mSearchView.getText().toString() + "%" });
        while(c.moveToNext()) {
            productList.add(c.getString(0));
        }
        c.close();
        dbHelper.close();
        return productList;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the carousel auto-scroll; onResume sets it back.
        isRunning = false;
    }

    /**
     * A view that isn't a SearchView gets a touch listener that restores the menu bar and hides
     * both the search field and the keyboard.
     */
    public void setupUI(View view) {
        //Set up touch listener for non-keyboard views to hide keyboard.
        if (!(view instanceof SearchView)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    mMenuBar.setVisibility(View.VISIBLE);
                    mSearchView.setVisibility(View.INVISIBLE);

                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(mSearchView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // False keeps the touch unconsumed, so the view still receives its usual
                    // click.
                    return false;
                }
            });
        }
    }

    /**
     * Ordinals match child positions in the drawer's child-click handler, so reordering the
     * constants changes which option a child selects.
     */
    public enum MenuOption2 {
        MY_BEST_PRICE,
        FUEL_SAVER,
        MARSH_REWARDS,
        MARSH_CLUB
    }

    /**
     * Ordinals match group positions in configureHomeMenu. The first four follow the order in
     * which the groups are added there.
     */
    public enum MenuOption1{
        MY_FRESH_IDEA_CARD,
        SHOPPING_LIST,
        WEEKLY_ADS,
        DIGITAL_COUPONS,
        FIND_ITEM,
        STORE_LOCATOR,
        CONTACT_MARSH,
        GEONOTIFICATIONS
    }
}
