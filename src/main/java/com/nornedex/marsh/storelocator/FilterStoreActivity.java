/*
 * Shows a checkable list of ten fixed store amenities and returns the chosen ones to the caller.
 * Names passed in EXTRA_SELECTED_NAMES are pre-checked by their position in mOptions. OK sends the
 * checked names back under the same extra, with RESULT_SELECTED_INDEXES as the result code. The
 * adapter, the list positions and the loop in onOkClick all index the same mOptions list, so its
 * order ties each position to a name. Each open also logs a page view to both analytics services.
 */
package com.nornedex.marsh.storelocator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nornedex.marsh.AppActivity;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.widgets.ApplicationTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nornedex.android.sdk.TQAnalytics;

public class FilterStoreActivity extends AppActivity {
	
	public static final String EXTRA_SELECTED_NAMES = "selected_names";
	/**
	 * Passed to setResult as the result code in place of RESULT_OK, so callers must compare
	 * against this value.
	 */
	public static final Integer RESULT_SELECTED_INDEXES = 0x1A3B;
	
	private ListView mListView;
	
	FilterStoreAdapter mAdapter;
	
	List<String> mOptions;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filter_store);

		Map<String, String> seg = new HashMap<String, String>();
		seg.put("Page name", "Store Locator - Filter Screen");		
		TQAnalytics.shared().recordEvent("Page Views", seg, 1);

		// Set Google Analytics
		MarshApplication application = (MarshApplication) getApplication();
		Tracker t = application.getTracker();
		t.setScreenName("Store Locator - Filter Screen");
		t.send(new HitBuilders.AppViewBuilder().build());

		mListView = (ListView) findViewById(R.id.list_view);

		
		// These names must match the strings callers pass in EXTRA_SELECTED_NAMES exactly, since
		// indexOf compares with equals.
		mOptions = new ArrayList<String>();
		mOptions.add("Banking");
		mOptions.add("Coinstar");
		mOptions.add("Fish Market");
		mOptions.add("Floral");
		mOptions.add("Liquor");
		mOptions.add("Pharmacy");
		mOptions.add("Prime Cut");
		mOptions.add("Redbox");
		mOptions.add("Western Union");
		mOptions.add("WiFi");
		
		mAdapter = new FilterStoreAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, mOptions);
		mListView.setAdapter(mAdapter);
		
		// Scroll back to the top shortly after the list is set up
		mListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.smoothScrollToPosition(0);
			}
		}, 10);
		
		
		if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey(EXTRA_SELECTED_NAMES)) {
			for(String selectedName: getIntent().getExtras().getStringArray(EXTRA_SELECTED_NAMES)) {
				int selectedIndex = mOptions.indexOf(selectedName);
				mListView.setSelection(selectedIndex);
				mListView.setItemChecked(selectedIndex, true);
			}

			
		}
		
		
	}
	
    public void onCancelClick(View v) { 
    	finish();
    }
    
    public void onResetClick(View v) { 
    	for(int i=0; i<(mAdapter.getCount()); i++) {
    		mListView.setItemChecked(i, false);
    	}
    }
    
    public void onOkClick(View v) {
    	
		// Positions come from the list's checked state, so only rows still checked after Reset or
		// user taps are returned. For example, checked positions 1 and 5 give Coinstar and
		// Pharmacy.
		SparseBooleanArray arrChecked = mListView.getCheckedItemPositions();
		List<String> selectedNames = new ArrayList<String>();
		for(int i=0; i<mOptions.size(); i++) {
			if(arrChecked.get(i)) {
				selectedNames.add(mOptions.get(i));
			}
		}
		
    	Intent i = new Intent();
    	i.putExtra(EXTRA_SELECTED_NAMES, selectedNames.toArray(new String[selectedNames.size()]));
    	setResult(RESULT_SELECTED_INDEXES, i);
    	finish();
    }
    

    
    /**
     * Inflates filter_store_item in place of the row layout given to the constructor, and reuses
     * convertView when the list supplies one.
     */
    private class FilterStoreAdapter extends ArrayAdapter<String> {
    	public FilterStoreAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
    		super(context, resource, textViewResourceId, objects);
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		if(convertView==null)
    			convertView = getLayoutInflater().inflate(R.layout.filter_store_item, parent, false);
    		
    		String option = getItem(position);
    		((ApplicationTextView) convertView.findViewById(R.id.text)).setText(option);
    		
    		return convertView;
    	}
    }
}
