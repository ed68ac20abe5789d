/*
 * Offers a fixed list of six sort choices, checks one of them from the intent, and returns the
 * choice as an integer. Values passed to and from the caller are the row position plus 10, so
 * "Recommended" is 10 and "Brand (Z-A)" is 15. onCreate subtracts 10 to check the incoming choice
 * and onOkClick adds it back.
 */
package com.nornedex.marsh.coupon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nornedex.marsh.AppActivity;
import com.nornedex.marsh.R;
import com.nornedex.marsh.widgets.ApplicationTextView;

import java.util.ArrayList;
import java.util.List;

public class SortCouponActivity extends AppActivity {
	
	/**
	 * Result code the caller must match before reading EXTRA_SELECTED_SORT.
	 */
	public static final Integer RESULT_SELECTED_SORT = 1355;
	public static final String EXTRA_SELECTED_SORT = "selected_sort";
	
	ArrayList<String> mOptions;
	ListView mListView;
	SortOptionAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.coupon_sort);

		mListView = (ListView) findViewById(R.id.list_view);

		// The order of this list sets the numeric sort values, so inserting or moving an entry
		// changes what each number means to the caller.
		mOptions = new ArrayList<String>();
        mOptions.add("Recommended");
        mOptions.add("Expiring Soonest");
        mOptions.add("Expiring Latest");
        mOptions.add("Highest Value");
        mOptions.add("Brand (A-Z)");
        mOptions.add("Brand (Z-A)");

		mAdapter = new SortOptionAdapter(this, android.R.layout.simple_list_item_1, android.R.id.text1, mOptions);
		mListView.setAdapter(mAdapter);
		
		// Sort values are list positions offset by 10
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(EXTRA_SELECTED_SORT)) {
			int sortBy = getIntent().getExtras().getInt(EXTRA_SELECTED_SORT);
			// Expects a value from 10 to 15, so that the position falls within the six rows.
			mListView.setItemChecked(sortBy - 10, true);
		}
	}
	
	public void onCancelClick(View v) { finish(); }
	
	public void onOkClick(View v) {
		int checked = 0;
		SparseBooleanArray arrChecked = mListView.getCheckedItemPositions();
		ArrayList<String> selectedIndexes = new ArrayList<String>();
		// Keeps the last checked position. With nothing checked it stays 0, so OK returns 10,
		// meaning Recommended.
		for(int i = 0; i < mOptions.size(); i++) {
			if(arrChecked.get(i)) checked = i;
		}
		checked = checked + 10;
		Intent i = new Intent();		
		i.putExtra(EXTRA_SELECTED_SORT, checked);
		setResult(RESULT_SELECTED_SORT, i);
		finish();
	}
	
	/********************************
	 * ADAPTERS
	 ********************************/
	private class SortOptionAdapter extends ArrayAdapter<String> {
		public SortOptionAdapter(Context context, int resource, int textViewResourceId, List<String> objects) { 
			super(context, resource, textViewResourceId, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when the list has no recycled view to reuse. The label is set on
			// every call.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.coupon_sort_item, parent, false);
			}

			String option = getItem(position);
			ApplicationTextView optionTxt = (ApplicationTextView) convertView.findViewById(R.id.text);
			optionTxt.setText(option);
			
			return convertView;
		}
	}
}
