/*
 * Shows the default store's circular flyers in a list. onCreate builds the screen, records a page
 * view with both analytics services, binds an adapter to an empty flyer list and starts one HTTP
 * request. The response handler parses a JSON array, appends the circular-type entries to that
 * same list and notifies the adapter, so the list fills in place; the progress bar fades out on
 * success and on failure. Tapping a row opens FlyerActivity with that row's numeric id, and the
 * action button toggles the right-hand drawer.
 */
package com.nornedex.marsh.ads;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.home.HomeActivity;
import com.nornedex.marsh.model.Store;
import com.nornedex.marsh.signin.Animations;
import com.nornedex.marsh.utils.ApplicationHttpClient;
import com.nornedex.marsh.widgets.withmenuapp.WithMenuAppActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nornedex.android.sdk.TQAnalytics;
import nornedex.android.sdk.push.TQInbox;

public class WeeklyAdsActivity extends WithMenuAppActivity {

	private DrawerLayout mDrawerLayout;
	private RelativeLayout mDrawer;
    private ProgressBar mProgressBar;
    ListView mListView;
    WeeklyAdsItemAdapter mAdsAdapter;
    /**
     * Backing list shared with mAdsAdapter: the response handler appends to it, and click
     * positions index straight into it.
     */
    ArrayList<WeeklyAdFlyerListItem> mFlyers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weekly_ads);
        super.configureMenu(MenuOption.WEEKLY_ADS);
		
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        mDrawer = (RelativeLayout)findViewById(R.id.right_drawer);
        
        // Set up action bar text.
        TextView titleTv = (TextView)findViewById(R.id.txt_header);
        titleTv.setText("Weekly Ads");
        
        // Google and TQ analytics.
        Map<String, String>segmentProps = new HashMap<String, String>();
        segmentProps.put("Page name", "Weekly Ads Screen");
        TQAnalytics.shared().recordEvent("Page Views", segmentProps, 1);

        Tracker t = ((MarshApplication) getApplication()).getTracker();
        t.setScreenName("Weekly Ads Screen");
        t.send(new HitBuilders.AppViewBuilder().build());
        
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mListView = (ListView)findViewById(R.id.listView);
        
        mFlyers = new ArrayList<WeeklyAdFlyerListItem>();
        mAdsAdapter = new WeeklyAdsItemAdapter(this, mFlyers);
        mListView.setAdapter(mAdsAdapter);
        
        loadFlyersOnCreate();
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent flyerActivity = new Intent(WeeklyAdsActivity.this, FlyerActivity.class);
                // Position i matches mFlyers because the adapter shows that list in order; the id
                // string must be numeric or parseInt throws NumberFormatException.
                flyerActivity.putExtra("flyerId", Integer.parseInt(mFlyers.get(i).getId()));
                startActivity(flyerActivity);
            }
        });

		// Passes the launching intent to TQInbox's connection queue.
		TQInbox.addPushToConnectionQueue(getIntent());
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	/**
	 * Requests the merchant's publications for the default store; the query carries the locale,
	 * the access token and the store's code.
	 */
	private void loadFlyersOnCreate() {
	    Store defaultStore = Store.defaultStore(this);
	    String mercStoreId = defaultStore.getStoreId();
	    String merchIden = "examplemerchant";
	    String merchLang = "en";
	    String merchCountry = "US";
	    String merchToken = "YOUR_ACCESS_TOKEN";
	    String requestString = "https://www.flyertown.ca/flyerkit/publications/" + merchIden;
	    
	    RequestParams params = new RequestParams();
	    // Language and country are joined with a hyphen, here giving "en-US".
	    params.add("locale", merchLang + "-" + merchCountry);
	    params.add("access_token", merchToken);
	    params.add("store_code", mercStoreId);

		
		ApplicationHttpClient.getFromExternal(requestString, params, new AsyncHttpResponseHandler() {
			@Override
	        public void onSuccess(String content) {
	            System.out.println("SUCCESS! " + content);	
	            // Creates the json object which will manage the information received
	            try {
					JSONArray jsonArray = new JSONArray(content);
					ArrayList<WeeklyAdFlyerListItem> flyers = new ArrayList<WeeklyAdFlyerListItem>();
					for (int i = 0; i < jsonArray.length(); i++) {
					    JSONObject jsonObj = jsonArray.getJSONObject(i);
					    String flyerType = jsonObj.getString("flyer_type");
					    // Only entries whose flyer_type is "circular" are kept and other types are
					    // skipped; a missing key throws JSONException, which ends the loop.
					    if (flyerType.equals("circular")) {
						    WeeklyAdFlyerListItem flyer = new WeeklyAdFlyerListItem();
						    flyer.setId(jsonObj.getString("id"));
						    flyer.setName(jsonObj.getString("name"));
						    flyer.setImgUrl(jsonObj.getString("thumbnail_image_url"));
						    // Only the first ten characters, the yyyy-MM-dd part of the timestamp,
						    // are kept for the validity range, while the availability range below
						    // is parsed with its full time and offset.
						    String validFrom = (jsonObj.getString("valid_from")).substring(0,10);
						    String validTo = (jsonObj.getString("valid_to")).substring(0,10);
						    flyer.setValidFrom(parseSimpleDate(validFrom));
						    flyer.setValidTo(parseSimpleDate(validTo));
						    flyer.setAvailableFrom(parseDate(jsonObj.getString("available_from")));
						    flyer.setAvailableTo(parseDate(jsonObj.getString("available_to")));
						    // Items go straight into mFlyers, the adapter's own list, so the
						    // notifyDataSetChanged call below is what makes them appear.
						    mFlyers.add(flyer);
					    }
					}
					
					mAdsAdapter.notifyDataSetChanged();
					Animations.fadeOut(mProgressBar);
				} catch (JSONException e) {
					e.printStackTrace();
					// The flyers appended before the bad entry are shown.
					mAdsAdapter.notifyDataSetChanged();
					Animations.fadeOut(mProgressBar);
				}
	        }	
			@Override
			public void onFailure(Throwable error) {
				System.out.println("FAILURE! " + error);
				// The list stays empty; the spinner is hidden and a toast reports the failure.
				Animations.fadeOut(mProgressBar);
				Toast.makeText(WeeklyAdsActivity.this, "Failed to load the weekly ads", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Parses a plain yyyy-MM-dd date, and if that fails retries the string as a full timestamp
	 * through parseDate, so the result is null when neither format matches.
	 */
	public Date parseSimpleDate(String string){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date simpleDate;
		try {
			simpleDate = formatter.parse(string);
		} catch (ParseException e) {
			simpleDate = parseDate(string);
		}
		return simpleDate;
		
	}
	
	public Date parseDate(String dateString){
		// Expects a timestamp with a 'T' separator and a numeric zone offset such as "-0500"; on a
		// mismatch the stack trace is printed and null is returned.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
		Date formattedDate = null;
		try {
			formattedDate = formatter.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formattedDate;		
	}
	
	@Override
	public void onActionsButtonClick(View v) {
        // One button both opens and closes the right drawer, depending on whether it is open now.
        if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
            mDrawerLayout.openDrawer(mDrawer);
        } else {
            mDrawerLayout.closeDrawer(mDrawer);
        }
	}
	
	/**
	 * Row adapter over the flyer list; each row shows the flyer name, its validity range and a
	 * thumbnail.
	 */
	public class WeeklyAdsItemAdapter extends ArrayAdapter<WeeklyAdFlyerListItem> {
        LayoutInflater inflater;

		public WeeklyAdsItemAdapter(Context context, ArrayList<WeeklyAdFlyerListItem> flyers) {
			super(context, 0, flyers);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, so there is no recycled-view state to
			// reset.
			View v = inflater.inflate(R.layout.weekly_ads_item, parent, false);
            WeeklyAdFlyerListItem item = getItem(position);
            TextView header = (TextView)v.findViewById(R.id.weekly_ad_header);
            header.setText(item.getName());
            TextView subHeader = (TextView)v.findViewById(R.id.weekly_ad_subtitle);
            SimpleDateFormat start = new SimpleDateFormat("MMM dd");
            SimpleDateFormat finish = new SimpleDateFormat("MMM dd, yyyy");
            // The start date shows a month abbreviation and a two-digit day; the end date adds ",
            // yyyy", so only the end carries the year.
            String subheaderStr = start.format(item.getValidFrom()) + " - " + finish.format(item.getValidTo());
            subHeader.setText(subheaderStr);
            ImageView flyerImg = (ImageView)v.findViewById(R.id.weekly_ad_thumbnail);
            ImageLoader.getInstance().displayImage(item.getImgUrl(), flyerImg, null, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View v, Bitmap bitmap) {
                    // Fades the loaded thumbnail from transparent to opaque over 300 ms; the other
                    // loading callbacks do nothing.
                    ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);
                    fadeInAnimation.setDuration(300);
                    fadeInAnimation.start();
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });

			return v;
		}
		
	}

    @Override
    public void onBackPressed() {
        Bundle extras = getIntent().getExtras();
        // When the intent carries fromPush=true, back starts HomeActivity with CLEAR_TOP and
        // NEW_TASK instead of the default finish.
        if (extras != null && extras.containsKey("fromPush") && extras.getBoolean("fromPush") == true) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }
}
