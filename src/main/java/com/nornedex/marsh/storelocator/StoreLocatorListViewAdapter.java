/*
 * Binds each Store to a store_list_cell row, showing its name, address, "city, state" text and
 * distance. The distance block is visible only when the search type set through setSearchStoreType
 * is LAT_LNG, and any other value, including null, hides it. The type is read each time a row is
 * bound, so a change applies to rows drawn afterwards.
 */
package com.nornedex.marsh.storelocator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornedex.marsh.R;
import com.nornedex.marsh.model.Store;

import java.util.List;

public class StoreLocatorListViewAdapter extends ArrayAdapter<Store> {

	Context context;
	Store.SearchStoreType searchStoreType;

    public void setSearchStoreType(Store.SearchStoreType searchStoreType){this.searchStoreType = searchStoreType;}

	public StoreLocatorListViewAdapter(Context context, int resourceId,
			List<Store> items) {
		super(context, resourceId, items);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Store rowItem = getItem(position);

		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A recycled row is reused as is. Every field and the distance block's visibility are set
		// below on each call, so values from the previous store do not remain.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.store_list_cell, parent, false);
		}

        if(searchStoreType == Store.SearchStoreType.LAT_LNG)
            ((RelativeLayout)convertView.findViewById(R.id.miles_container)).setVisibility(View.VISIBLE);
        else
            ((RelativeLayout)convertView.findViewById(R.id.miles_container)).setVisibility(View.GONE);

        ((TextView)convertView.findViewById(R.id.miles_to_store)).setText(String.valueOf(rowItem.getDistance()));
		((TextView)convertView.findViewById(R.id.store_name)).setText(rowItem.getStore());
		((TextView)convertView.findViewById(R.id.store_adress)).setText(rowItem.getAddress());

        // City and state are joined as, for example, "Springfield, IL".
        String address2 = String.format("%s, %s", rowItem.getCity(), rowItem.getState());
		((TextView)convertView.findViewById(R.id.store_city)).setText(address2);


	    return convertView;
	}
}
