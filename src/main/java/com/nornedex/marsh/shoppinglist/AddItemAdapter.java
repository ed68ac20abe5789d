/*
 * Shows each AddItemCell as a row holding its name and a delete button. The button's tag is set to
 * position plus one, which AddItemActivity.deleteItem reads back and reduces by one.
 */
package com.nornedex.marsh.shoppinglist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nornedex.marsh.R;

public class AddItemAdapter extends ArrayAdapter<AddItemCell>{

	public AddItemAdapter(Context context)
	{
		// Resource 0 is passed because getView inflates its own cell layout.
		super(context, 0);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		AddItemCell item = getItem(position);
		LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.shopping_list_add_item_cell, parent, false);
		}
		
		((TextView)convertView.findViewById(R.id.add_item_name)).setText(item.getName());
		// Written on every bind, because a recycled view still carries the tag of the row it
		// showed before.
		convertView.findViewById(R.id.add_item_delete_btn).setTag(position+1);
		
		return convertView;
	}
}
