/*
 * Shows one flyer in a FlyerView, loads the flyer's items over HTTP and turns each item into a
 * tappable region. It also shows a detail overlay for the tapped item, with a button that adds the
 * item to the first saved shopping list. onResume reads the flyer id from the intent, passes it to
 * the view and fetches the items on a background task; onPostExecute builds a MyTapAnnotation from
 * each item's box. A single tap stores the annotation in tappedItem, fills the detail views from
 * its JSON and animates the overlay in; itemIsShown records whether the overlay is showing, so
 * back and later calls hide it. onAddToListClick reads the name from tappedItem, so it depends on
 * a tap having happened first.
 */
package com.nornedex.marsh.ads;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.coupon.JellyBounceInterpolator;
import com.nornedex.marsh.model.MarshList;
import com.nornedex.marsh.model.MarshListItem;
import com.nornedex.marsh.model.MarshListItemProduct;
import com.nornedex.marsh.model.MarshListItemSection;
import com.nornedex.marsh.model.Product;
import com.nornedex.marsh.model.Section;
import com.nornedex.marsh.model.Store;
import com.nornedex.marsh.shoppinglist.ShoppingListItem;
import com.zenreto.flyerkit.FlyerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nornedex.android.sdk.TQAnalytics;

public class FlyerActivity extends Activity {
    private FlyerItemFragment mFlyerItemFragment;
    private FlyerView mFlyerView;
    /**
     * Items from the last successful fetch, in server order; null until a non-empty array arrives,
     * and replaced by each later one.
     */
    private JSONArray mFlyerItems;

    /**
     * Seeded with the first five items on load, then toggled by single taps. org.json objects do
     * not override equals, so membership is by identity; toggling works because each annotation
     * holds the same instance stored in mFlyerItems.
     */
    private final Set<JSONObject> mClippings = new HashSet();
    private static final String TAG = "FlyerActivity";

    /**
     * Last single-tapped annotation; null until the first tap, and read by updateSelectedItem and
     * onAddToListClick.
     */
    private MyTapAnnotation tappedItem;
    /**
     * True from the moment the overlay starts showing until its fade-out finishes; showHideItem
     * and onBackPressed branch on it.
     */
    private boolean itemIsShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.weekly_ads_flyer);

	// Records the flyer page view with both analytics services before the view is wired up.
	Map<String, String> seg = new HashMap<String, String>();
	seg.put("Page name", "Weekly Ads - Flyer Screen");

	TQAnalytics.shared().recordEvent("Page Views", seg, 1);

	Tracker t = ((MarshApplication) getApplication()).getTracker();
	t.setScreenName("Weekly Ads - Flyer Screen");
	t.send(new HitBuilders.AppViewBuilder().build());

	mFlyerItemFragment = new FlyerItemFragment();

	mFlyerView = (FlyerView) findViewById(R.id.flyer_view);
	// Only MyTapAnnotation instances carry flyer JSON, so each handler ignores null or other
	// annotations.
	mFlyerView.setFlyerViewListener(new FlyerView.FlyerViewListener() {
	    @Override
	    public void onSingleTap(FlyerView flyerView, FlyerView.TapAnnotation annotation, int x, int y) {
		Log.e(TAG, "Single Tapped " + annotation + " at ("+x+","+y+")");

		if (annotation != null && annotation instanceof MyTapAnnotation) {
		    MyTapAnnotation tapAnnotation = (MyTapAnnotation) annotation;

		    // Must be set before updateSelectedItem, which reads the name, price text and image
		    // from it.
		    tappedItem = tapAnnotation;
		    final JSONObject flyerItem = tapAnnotation.getFlyerItem();

		    System.out.println(flyerItem);

		    Map<String, String> seg = new HashMap<String, String>();
		    seg.put("Page name", "Weekly Ads - Details Screen");
		    TQAnalytics.shared().recordEvent("Page Views", seg, 1);

		    Tracker t = ((MarshApplication) getApplication())
			    .getTracker();
		    t.setScreenName("Weekly Ads - Details Screen");
		    t.send(new HitBuilders.AppViewBuilder().build());

		    // Fill the detail views first, then animate; showHideItem shows or hides depending on
		    // itemIsShown.
		    updateSelectedItem();
		    showHideItem();

		    // Each tap flips the item's membership, so tapping a seeded item removes it and
		    // tapping it again adds it back.
		    if (mClippings.contains(flyerItem)) {
			mClippings.remove(flyerItem);
		    } else {
			mClippings.add(flyerItem);
		    }
		}
	    }

	    @Override
	    public void onDoubleTap(FlyerView flyerView, FlyerView.TapAnnotation annotation, int x, int y) {
		Log.e(TAG, "Double Tapped " + annotation + " at ("+x+","+y+")");

		if (annotation != null && annotation instanceof MyTapAnnotation) {
		    RectF visibleContent = mFlyerView.getVisibleRect();

		    // A visible height that differs from the full content height means the flyer is zoomed
		    // in; the tolerance absorbs float rounding.
		    if (Math.abs(visibleContent.height() - mFlyerView.getContentSize().y) > 0.001f) {
			// zoom out so the whole flyer height fits, centered on the current view
			float xScale = mFlyerView.getHeight() / mFlyerView.getContentSize().y;
			float visibleWidth = mFlyerView.getWidth() / xScale;
			float visibleHeight = mFlyerView.getContentSize().y;

			mFlyerView.zoomToRect(new RectF(visibleContent.left + visibleContent.width()/2 - visibleWidth/2,
						    visibleContent.top + visibleContent.height()/2 - visibleHeight/2,
						    visibleContent.left + visibleContent.width()/2 + visibleWidth/2,
						    visibleContent.top + visibleContent.height()/2 + visibleHeight/2), true);

		    } else {
			// Already fully zoomed out, so zoom to a 700 by 700 content box centered on the tap; a
			// tap at (500, 800) yields (150, 450, 850, 1150).
			mFlyerView.zoomToRect(new RectF(x-350, y-350, x+350, y+350), true);
		    }
		}
	    }

	    @Override
	    public void onLongPress(FlyerView flyerView, FlyerView.TapAnnotation annotation,
		    int x, int y) {
		if (annotation != null && annotation instanceof MyTapAnnotation) {
		    Log.e(TAG, "Long Press " + ((MyTapAnnotation) annotation).getFlyerItem());
		}
	    }

	    @Override
	    public void onScroll(FlyerView flyerView) {
	    }

	    @Override
	    public void onFlyerLoading(FlyerView flyerView) {
		Log.e(TAG, "Flyer Loading");
	    }

	    @Override
	    public void onFlyerLoaded(FlyerView flyerView) {
		Log.e(TAG, "Flyer Loaded");
	    }

	    @Override
	    public void onFlyerLoadError(FlyerView flyerView, Exception e) {
		Log.e(TAG, "Flyer Load Error " + e);
	    }
	});
    }

    @Override
    protected void onResume() {
	super.onResume();

	// 0 is both the default for a missing extra and the value that skips loading, so an intent
	// without flyerId leaves the view empty.
	final int flyerId = getIntent().getIntExtra("flyerId", 0);

	if (flyerId != 0) {
	    // onResume runs on every return to the activity, so the flyer id is set and the items
	    // fetched again each time.
	    mFlyerView.setFlyerId(flyerId, "", "YOUR_FLYERKIT_ACCESS_TOKEN");

	    new AsyncTask<Void, Void, JSONArray>() {

		@Override
		protected JSONArray doInBackground(Void... params) {
		    // Runs off the main thread because fetchFlyerItems blocks on network I/O.
		    return fetchFlyerItems(flyerId, "YOUR_FLYERKIT_ACCESS_TOKEN");
		}

		@Override
		protected void onPostExecute(JSONArray jsonItems) {
		    // A null result (failed fetch) or an empty array leaves the previous items,
		    // annotations and clippings untouched.
		    if (jsonItems != null && jsonItems.length() != 0) {
			mFlyerItems = jsonItems;

			List<FlyerView.TapAnnotation> tapAnnotations = new ArrayList();

			for (int i = 0, n = mFlyerItems.length(); i < n; i++) {
			    try {
				JSONObject item = mFlyerItems.getJSONObject(i);

				// Each item needs numeric left, top, width and height in content coordinates. If
				// one is missing or not a number, that item gets no tap region and the others
				// still load. Example: left 10, top 20, width 100 and height 50 give the rect (10,
				// 20, 110, 70).
				float left = (float) item.getDouble("left");
				float top = (float) item.getDouble("top");
				float width = (float) item.getDouble("width");
				float height = (float) item.getDouble("height");

				RectF rect = new RectF(left, top, left + width, top
					+ height);

				FlyerView.TapAnnotation annotation = new MyTapAnnotation(rect, item);
				tapAnnotations.add(annotation);

			    } catch (JSONException e) {
			    }
			}

			// Replaces the view's tap regions with the ones built here.
			mFlyerView.setTapAnnotations(tapAnnotations);

			// starting the clippings with first five.
			for (int i = 0, n = mFlyerItems.length(); i < n && i < 5; i++) {
			    // The loop stops at five or at the array length, whichever is smaller, so a
			    // three-item flyer seeds all three.
			    try {
				JSONObject item = mFlyerItems.getJSONObject(i);
				mClippings.add(item);
			    } catch (JSONException e) {
			    }
			}
		    }
		}
	    }.execute();
	}
    }

    /**
     * Pairs a content-space rectangle, which FlyerView uses for hit testing, with the JSON item it
     * came from, so tap handlers can get the item back.
     */
    private class MyTapAnnotation implements FlyerView.TapAnnotation {
	private final RectF mRect;
	private final JSONObject mObject;

	public MyTapAnnotation(RectF rect, JSONObject object) {
	    mRect = rect;
	    mObject = object;
	}

	@Override
	public RectF getTapRect() {
	    return mRect;
	}

	public JSONObject getFlyerItem() {
	    return mObject;
	}
    }

    /**
     * Sends a GET for the flyer's product list with the access token as a query parameter and
     * parses the whole body as a JSON array. Returns null on any response other than 200, on I/O
     * errors and on a body that is not a JSON array, so callers must handle null. It blocks, so it
     * must not run on the main thread.
     */
    private JSONArray fetchFlyerItems(int flyerId, String accessToken) {
	JSONArray array = null;
	HttpURLConnection connection = null;

	Uri.Builder uriBuilder = Uri.parse(
		"https://www.flyertown.com/flyerkit/publication/" + flyerId
			+ "/products").buildUpon();

	uriBuilder.appendQueryParameter("access_token", accessToken);

	Uri uri = uriBuilder.build();

	if (uri != null) {
	    try {
		URL url = new URL(uri.toString());

		connection = (HttpURLConnection) url.openConnection();
		connection.setDoInput(true);
		connection.setUseCaches(false);
		// Asks for JSON; the body must be a top-level array, or parsing fails and null is
		// returned.
		connection.setRequestProperty("Accept", "application/json");

		int rc = connection.getResponseCode();

		// Only a 200 response reads the body; every other code falls out of the switch with array
		// still null.
		switch (rc) {
		case HttpURLConnection.HTTP_OK:
		    BufferedReader in = new BufferedReader(
			    new InputStreamReader(connection.getInputStream()));

		    StringBuilder out = new StringBuilder();

		    char[] cbuf = new char[4 * 1024];
		    int n;
		    // Reads in 4 KB chunks until read returns -1 at end of stream; each pass appends only
		    // the n characters actually read.
		    while (-1 != (n = in.read(cbuf))) {
			out.append(new String(cbuf, 0, n));
		    }

		    array = new JSONArray(out.toString());

		    break;
		}
	    } catch (IOException e) {
	    } catch (JSONException e) {
	    } finally {
		// Runs on success and on every failure path, so the connection is always released.
		if (connection != null) connection.disconnect();
	    }
	}

	return array;
    }

    /**
     * Takes the pressed add button as v and reads the tapped item's name, throwing JSONException
     * if it is absent. It then chains two asynchronous lookups: the retailer store id for the
     * default store, then the products matching the name at that store. Both outcomes of the
     * product lookup add an item to the first saved list; a failed store lookup adds nothing.
     */
    public void onAddToListClick(final View v) throws JSONException {
	final String itemName = tappedItem.getFlyerItem().getString("name");

	final Button addBtn = (Button)v;

	// The button stays unclickable while the lookups run, so repeated taps cannot add the item
	// twice.
	addBtn.setText("Getting Aisle Info...");

	v.setClickable(false);

	Store.getAisle411RetailerStoreId(Store.defaultStore(this).getStoreId(), new Store.RetailerStoreIdListener() {
	    @Override
	    public void onSuccess(String retailerStoreId) {
		Product.getAisle411Products(itemName, retailerStoreId, new Product.ProductListener() {
		    @Override
		    public void onSuccess(List<Product> products) {
			MarshList dbList = MarshList.getFirst(FlyerActivity.this);

			String itemAisle;

			// Takes the aisle of the first section of the first matching product. No products or
			// no sections give "-1", which later steps treat as no aisle info.
			if(products.size() > 0 && products.get(0).getSections().size() > 0){
			    itemAisle = products.get(0).getSections().get(0).getAisle();
			}else{
			    itemAisle = "-1";
			}

			ShoppingListItem item = new ShoppingListItem(itemName, itemAisle);

			// Product and section details are copied only when an aisle was found, so
			// products.get(0) and its first section exist here. The product id must parse as an
			// int, or parseInt throws.
			if(!item.aisle.equals("-1")){
			    Product product = products.get(0);
			    MarshListItemProduct p = new MarshListItemProduct();
			    p.setId(Integer.parseInt(product.getProductId()));
			    p.setBrandName(product.getName());
			    p.setDesc(product.getDescription());
			    p.setName(product.getName());

			    Section section = product.getSections().get(0);
			    MarshListItemSection s = new MarshListItemSection();
			    s.setItemLocationId(Integer.toString(section.getItemLocationId()));
			    s.setItemSublocationId(Integer.toString(section.getItemSubLocationId()));
			    s.setMapLocationId(Integer.toString(section.getMapLocationId()));
			    s.setAisle(section.getAisle());
			    s.setSection(section.getSection());

			    item.setListItemProduct(p);
			    item.setListItemSection(s);
			}

			// The saved item always gets a name, aisle and checked state; product and section are
			// attached only when there is a real aisle.
			MarshListItem mItem = new MarshListItem();
			mItem.setAisle(item.aisle);
			mItem.setName(item.name);
			mItem.setChecked(item.isSelected());

			if(!item.aisle.equals("-1")){
			    mItem.setProduct(item.getListItemProduct());
			    mItem.setSection(item.getListItemSection());
			}

			dbList.addItem(mItem, FlyerActivity.this);

			// The button stays unclickable after a successful add, matching the already-added
			// state that updateSelectedItem sets.
			addBtn.setText("added to shopping list");
			addBtn.setBackgroundResource(R.drawable.rounded_corners_gray_bg);
		    }

		    @Override
		    public void onFailure(Throwable error) {

			Toast.makeText(FlyerActivity.this,"Failed to get AisleInformation",Toast.LENGTH_SHORT).show();

			// The product lookup failed, so the item is still added by name alone, with aisle
			// "-1".
			MarshListItem mItem = new MarshListItem();
			mItem.setAisle("-1");
			mItem.setName(itemName);
			mItem.setChecked(false);

			MarshList dbList = MarshList.getFirst(FlyerActivity.this);

			dbList.addItem(mItem, FlyerActivity.this);

			v.setClickable(true);

			addBtn.setText("added to shopping list");
			addBtn.setBackgroundResource(R.drawable.rounded_corners_gray_bg);
		    }
		});

	    }

	    @Override
	    public void onFailure(Throwable error) {
		// The store lookup failed: nothing is added, and the button is re-enabled so the user can
		// retry.
		AlertDialog.Builder builder = new AlertDialog.Builder(
			FlyerActivity.this);
		builder.setTitle("Something went wrong");
		builder.setMessage("Something went wrong. Please try again!");
		builder.setNeutralButton("OK!", null);
		final AlertDialog dialog = builder.create();
		dialog.show();

		v.setClickable(true);

		addBtn.setText("add To shopping list");
		addBtn.setBackgroundResource(R.drawable.rounded_corners_gray_bg);

	    }
	});
    }

    /**
     * Resets the add button to its clickable default, then marks it as added if any item in the
     * first saved list has exactly the tapped item's name (case-sensitive). It then fills the
     * title, price line and image. A missing name, price or image key throws JSONException, which
     * is caught at the end and skips the remaining updates.
     */
    public void updateSelectedItem() {
	Button addToList = (Button) findViewById(R.id.add_to_list_btn);
	TextView title = (TextView) findViewById(R.id.flyer_title);
	TextView value = (TextView) findViewById(R.id.flyer_value);
	ImageView flyerImg = (ImageView) findViewById(R.id.flyer_item_img);
	// Clears the previous item's image so it does not show while the new one loads.
	flyerImg.setImageDrawable(null);

	MarshList dbList = MarshList.getFirst(this);
	ArrayList<MarshListItem> items = (ArrayList<MarshListItem>) dbList.getItems(this);

	addToList.setClickable(true);
	addToList.setText("add to shopping list");
	addToList.setBackgroundResource(R.drawable.rounded_corners_bg);

	try {

	    if (items != null) {
		for (MarshListItem item : items) {
		    if (item.getName().equals(
			    tappedItem.getFlyerItem().getString("name"))) {
			addToList.setClickable(false);
			addToList.setText("added to shopping list");
			addToList
				.setBackgroundResource(R.drawable.rounded_corners_gray_bg);
		    }
		}

	    }

	    title.setText(tappedItem.getFlyerItem().getString("name"));
	    value.setText("");

	    // getString throws when a key is absent, so all three price keys must be present on the
	    // item.
	    String prePrice = tappedItem.getFlyerItem().getString("pre_price_text");
	    String price = tappedItem.getFlyerItem().getString("price_text");
	    String postPrice = tappedItem.getFlyerItem().getString("post_price_text");


	    // A JSON null comes back from getString as the text "null". That text, "<null>" and an
	    // empty price count as missing. Missing pre and post text become empty; a missing price switches to
	    // the no-price format.
	    if((prePrice == null) || prePrice.toString().equals("null") || prePrice.toString().equals("<null>")){
		prePrice = "";
	    }

	    if((postPrice == null) || postPrice.toString().equals("null") || postPrice.toString().equals("<null>")){
		postPrice = "";
	    }

	    if((price == null) || price.toString().equals("null") || price.toString().equals("<null>") || price.isEmpty()){
		price = null;
	    }

	    if(price == null){
		// Without a price the line holds only the pre and post text, e.g. "Buy one get one" and ""
		// give "Buy one get one ".
		value.setText(String.format("%s %s", prePrice, postPrice));
	    }else{
		// A numeric price prints with two decimals, e.g. "Save", "3.5" and "lb" give "Save $3.50
		// lb".
		try {
		    value.setText(String.format("%s $%.2f %s", prePrice, Float.parseFloat(price), postPrice));
		} catch (NumberFormatException e) {
		    // A price that is not a plain number, such as "2/$5", is shown as the flyer gives it.
		    value.setText(String.format("%s %s %s", prePrice, price, postPrice));
		}
	    }


	    ImageLoader.getInstance().displayImage(
		    tappedItem.getFlyerItem().getString("large_image_url"),
		    flyerImg, null, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}

			@Override
			public void onLoadingComplete(String imageUri, final View view,
				Bitmap loadedImage) {
			    // Fades the image in over 300 ms once the loader finishes.
			    ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
			    fadeIn.setDuration(300);
			    fadeIn.start();
			}
		    });

	    ImageLoader.getInstance().displayImage(
		    tappedItem.getFlyerItem().getString("large_image_url"),
		    flyerImg);

	} catch (JSONException e) {
	    System.out.println(e);
	}

    }

    @Override
    public void onBackPressed() {
	// Back first closes an open item overlay and finishes the activity only when no overlay is
	// shown.
	if (itemIsShown) {
	    showHideItem();
	} else {
	    finish();
	}
    }

    /**
     * Toggles the item overlay. Showing makes it visible, fades it to full opacity and the
     * background to 0.6, and scales it from 0.4 to full size with a bounce over 600 ms. Hiding
     * fades both out over 300 ms.
     */
    public void showHideItem() {

	final View flyerV = findViewById(R.id.flyer_item_view);
	final ImageView view = (ImageView) findViewById(R.id.flyer_item_img);
	final View bkgView = findViewById(R.id.bkgView);
	final ViewGroup bottomViews = (ViewGroup) findViewById(R.id.flyer_bottom_views);

	/* animation code */
	final ObjectAnimator fadeItemIn = ObjectAnimator.ofFloat(flyerV, "alpha",
		0f, 1f);
	final ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(flyerV, "scaleX",
		0.4f, 1f);
	final ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(flyerV, "scaleY",
		0.4f, 1f);

	final ObjectAnimator fadeBkgIn = ObjectAnimator.ofFloat(bkgView, "alpha",
		0f, 0.6f);

	final ObjectAnimator fadeItemOut = ObjectAnimator.ofFloat(flyerV, "alpha",
		1f, 0f);

	final ObjectAnimator fadeBkgOut = ObjectAnimator.ofFloat(bkgView, "alpha",
		0.6f, 0f);

	if (!itemIsShown) {
	    // Made visible and clickable before the animations start, so taps on the dimmed background
	    // are consumed while the overlay is shown.
	    flyerV.setVisibility(flyerV.VISIBLE);
	    bkgView.setClickable(true);

	    AnimatorSet fadeSet = new AnimatorSet();
	    fadeSet.play(fadeItemIn);
	    fadeSet.start();

	    fadeBkgIn.start();

	    AnimatorSet set = new AnimatorSet();
	    // Add child animations to the AnimatorSet
	    set.play(scaleOutX).with(scaleOutY);
	    set.setInterpolator(new JellyBounceInterpolator());
	    set.setDuration(600);

	    set.addListener(new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animator) {

		    // When the scale animation starts, each bottom child starts transparent. Text views
		    // fade in after 300 ms; other views fade in after 400 ms while scaling up from half
		    // size with a bounce over 700 ms.
		    for (int i = 0; i < bottomViews.getChildCount(); i++) {

			bottomViews.getChildAt(i).setAlpha(0);
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(
				bottomViews.getChildAt(i), "alpha", 0f, 1f);
			fadeIn.setDuration(300);

			if (bottomViews.getChildAt(i) instanceof TextView) {
			    fadeIn.setStartDelay(300);
			} else {
			    // Puts the pivot at the measured right edge, so the view grows leftward from its
			    // right side.
			    bottomViews
				    .getChildAt(i)
				    .setPivotX(bottomViews.getChildAt(i).getMeasuredWidth());
			    ObjectAnimator scaleX = ObjectAnimator.ofFloat(
				    bottomViews.getChildAt(i), "scaleX", 0.5f,
				    1f);
			    ObjectAnimator scaleY = ObjectAnimator.ofFloat(
				    bottomViews.getChildAt(i), "scaleY", 0.5f,
				    1f);
			    fadeIn.setStartDelay(400);

			    AnimatorSet scaleOut = new AnimatorSet();
			    scaleOut.play(scaleX).with(scaleY);
			    scaleOut.setDuration(700);
			    scaleOut.setStartDelay(400);
			    scaleOut.setInterpolator(new JellyBounceInterpolator());
			    scaleOut.start();
			}

			fadeIn.start();

		    }

		}

		@Override
		public void onAnimationRepeat(Animator animator) {
		}

		@Override
		public void onAnimationEnd(Animator animator) {
		}

		@Override
		public void onAnimationCancel(Animator animator) {
		}
	    });
	    set.start();

	    // Set as soon as showing starts; the hide branch clears it only when its fade-out ends.
	    itemIsShown = true;
	} else {

	    // The background stops catching taps as soon as hiding begins.
	    bkgView.setClickable(false);

	    AnimatorSet set = new AnimatorSet();
	    set.play(fadeItemOut).with(fadeBkgOut);
	    set.setDuration(300);
	    set.addListener(new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
		    // Ends invisible rather than gone, so the overlay keeps its layout space.
		    flyerV.setVisibility(1);
		    flyerV.setVisibility(flyerV.INVISIBLE);
		    itemIsShown = false;
		}
	    });
	    set.start();
	}
    }

}
