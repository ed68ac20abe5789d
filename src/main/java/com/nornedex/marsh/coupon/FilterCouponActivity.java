/*
 * Shows a checkable list of coupon categories with a count for each, built from the static coupon
 * list the caller fills, and returns the chosen category names. onCreate gathers the distinct
 * categories, sorts them and puts an "All Coupons" row holding the total ahead of them. Each row
 * is a [name, count] pair of strings that the adapter renders as "name (count)". Earlier choices
 * arrive in the intent and are checked again by name. The click listener keeps "All Coupons"
 * exclusive of the specific categories and fades the reset button to match, and OK sends the
 * checked names back under a fixed result code.
 */
package com.nornedex.marsh.coupon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nornedex.marsh.AppActivity;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.signin.Animations;
import com.nornedex.marsh.widgets.ApplicationTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nornedex.android.sdk.TQAnalytics;

public class FilterCouponActivity extends AppActivity {

	/**
	 * Used with setResult in place of a standard result code, so the caller must match this value
	 * to read the chosen names.
	 */
	public static final Integer RESULT_SELECTED_INDEXES = 6245;
	public static final String EXTRA_SELECTED_FILTERS = "selected_filters";

	/**
	 * Each row holds the display name at element 0 and the count as text at element 1. Row 0 is
	 * "All Coupons" whenever any category exists.
	 */
	ArrayList<ArrayList<String>> mCouponsWithCategories;
	FilterCouponAdapter mAdapter;
	private ListView mListView;
	/**
	 * Static handoff that the caller fills before launch. It is read in onCreate and nulled when
	 * the screen finishes, so it must be set again before every launch; a screen recreated after a
	 * rotation keeps it.
	 */
	static ArrayList<CouponListItem> mAllCoupons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupon_filter);

		Map<String, String> seg = new HashMap<String, String>();
		seg.put("Page name", "Filter Coupons Screen");

		TQAnalytics.shared().recordEvent("Page Views", seg, 1);

		Tracker t = ((MarshApplication)getApplication()).getTracker();
		t.setScreenName("Filter Coupons Screen");
		t.send(new HitBuilders.AppViewBuilder().build());
		mListView = (ListView) findViewById(R.id.list_view);

		mCouponsWithCategories = new ArrayList<ArrayList<String>>();

		// Create categories (All Coupons should come in first)
		ArrayList<String> allCategories = new ArrayList<String>();
		// The contains check keeps each category once, so coupons that share a category don't add
		// extra rows.
		for (int i = 0; i < mAllCoupons.size(); i++) {
			if (!allCategories.contains(mAllCoupons.get(i).getCategory()))
				allCategories.add(mAllCoupons.get(i).getCategory());
		}
		// Uses String's natural order, so upper-case names sort before lower-case ones.
		Collections.sort(allCategories);

		// "All Coupons" is added inside this loop at i == 0, so with no coupons there are no
		// categories and the list stays empty.
		for (int i = 0; i < allCategories.size(); i++) {
			if (i == 0) {
				ArrayList<String> tempList = new ArrayList<String>();
				tempList.add("All Coupons");
				tempList.add(Integer.toString(mAllCoupons.size()));
				mCouponsWithCategories.add(tempList);
			}
			// Each category gets a full scan of the coupons. For example, categories A and B over
			// coupons A, B, A give the rows All Coupons (3), A (2) and B (1).
			int counter = 0;
			for (int j = 0; j < mAllCoupons.size(); j++) {
				if (allCategories.get(i).equals(mAllCoupons.get(j).getCategory()))
					counter++;
			}
			ArrayList<String> tempList = new ArrayList<String>();
			tempList.add(allCategories.get(i));
			tempList.add(Integer.toString(counter));
			mCouponsWithCategories.add(tempList);
		}

		mAdapter = new FilterCouponAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, mCouponsWithCategories);
		mListView.setAdapter(mAdapter);
		// Runs on the list's message queue 10 ms after posting, once onCreate has returned, and
		// scrolls the list to its first row.
		mListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.smoothScrollToPosition(0);
			}
		}, 10);

		// Matching is exact on the display name, so earlier choices come back even if the row
		// positions have shifted. Names that match no row are ignored.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_SELECTED_FILTERS)) {
			ArrayList<String> selectedFilters = getIntent().getExtras().getStringArrayList(EXTRA_SELECTED_FILTERS);
			for (String selectedName : selectedFilters) {
				for (int i = 0; i < mCouponsWithCategories.size(); i++) {
					if (mCouponsWithCategories.get(i).get(0).equals(selectedName))
						mListView.setItemChecked(i, true);
				}
			}
		}

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
				// Tapping All Coupons clears every row, checks only that row and hides reset.
				if(mCouponsWithCategories.get(position).get(0).equals("All Coupons")) {
					for(int i = 0; i < mAdapter.getCount(); i++) {
						mListView.setItemChecked(i, false);
					}
					mListView.setItemChecked(position, true);
					Animations.fadeOut(findViewById(R.id.reset_btn));
				} else {
					// Picking a category unchecks All Coupons and shows reset, because the two
					// kinds of choice are exclusive.
					if(mListView.isItemChecked(0)) {
						mListView.setItemChecked(0, false);
						Animations.fadeIn(findViewById(R.id.reset_btn));
					}
					if(mListView.isItemChecked(position)) {
						mListView.setItemChecked(position, true);
					} else {
						mListView.setItemChecked(position, false);
					}
					// Counts the checked category rows from index 1. If the last one was just
					// unchecked, All Coupons is checked again, so a tap never leaves the list with
					// nothing checked.
					int counter = 0;
					for(int i = 1; i < mAdapter.getCount(); i++) {
						if(mListView.isItemChecked(i)) counter++;
					}
					if(counter == 0) { 
						mListView.setItemChecked(0, true);
						Animations.fadeOut(findViewById(R.id.reset_btn));
					}
				}
			}
		});
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if (isFinishing())
			mAllCoupons = null;
	}

	public void onCancelClick(View v) { finish(); }

	/**
	 * Restores the default state of every row cleared, only All Coupons checked and reset hidden.
	 * This relies on row 0 being All Coupons.
	 */
	public void onResetClick(View v){
		for(int i = 0; i < mAdapter.getCount(); i++) {
			mListView.setItemChecked(i, false);
		}
		mListView.setItemChecked(0, true);
		Animations.fadeOut(findViewById(R.id.reset_btn));
	}
	public void onOkClick(View v) {
		// Positions missing from the array read as false. The names are returned in row order, not
		// in the order they were tapped.
		SparseBooleanArray arrChecked = mListView.getCheckedItemPositions();
		ArrayList<String> selectedNames = new ArrayList<String>();
		for(int i = 0; i < mCouponsWithCategories.size(); i++) {
			if(arrChecked.get(i)) selectedNames.add(mCouponsWithCategories.get(i).get(0));
		}
		Intent i = new Intent();		
		i.putExtra(EXTRA_SELECTED_FILTERS, selectedNames);
		setResult(RESULT_SELECTED_INDEXES, i);
		finish();
	}

	/********************************
	 * ADAPTERS
	 ********************************/
	private class FilterCouponAdapter extends ArrayAdapter<ArrayList<String>> {
		public FilterCouponAdapter(Context context, int resource, int textViewResourceId, ArrayList<ArrayList<String>> items) {
			super(context, resource, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused when the list supplies one, and inflation happens only
			// when it doesn't. Both texts are set every time, so a reused row never shows stale
			// values.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.coupon_filter_item, parent, false);
			}
			String option = getItem(position).get(0);
			ApplicationTextView optionTxt = (ApplicationTextView) convertView.findViewById(R.id.text);
			optionTxt.setText(option);
			
			String amount = getItem(position).get(1);
			ApplicationTextView amountTxt = (ApplicationTextView) convertView.findViewById(R.id.amount);
			amountTxt.setText("(" + amount + ")");

			return convertView;
		}
	}
}
