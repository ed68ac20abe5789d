/*
 * Renders ShoppingListItem rows in two layouts, section headers and items. Header text comes from
 * the item's name. Item rows show either an edit checkbox or the aisle, depending on edit mode,
 * and selected items are drawn struck through in gray with a check icon.
 */
package com.nornedex.marsh.shoppinglist;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornedex.marsh.R;

import java.util.ArrayList;

public class ShoppingListAdapter extends ArrayAdapter<ShoppingListItem>
{
	private LayoutInflater inflater;

	public ShoppingListAdapter(Context context, ArrayList<ShoppingListItem> items)
	{
		super(context, 0, items);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		ShoppingListItem item = getItem(position);
		if(item != null)
		{
			if(item.isSectionHeader())
			{
				v = inflater.inflate(R.layout.shopping_list_section_header, null);
				v.setClickable(false);
				TextView sectionTitle = (TextView)v.findViewById(R.id.shopping_section_header);
				
				// "Completed" is shown as is, "-1" becomes a not-available label, and any other
				// name is shown as an aisle number.
				if(item.name.equals("Completed"))
				{
					sectionTitle.setText(item.name);
				}
				else if(item.name.equals("-1"))
				{
					sectionTitle.setText("Aisle not available");
				}
				else
				{
					sectionTitle.setText("Aisle: " + item.name);
				}
			}
			
			else
			{
				v = inflater.inflate(R.layout.shopping_list_item, null);
				TextView title = (TextView) v.findViewById(R.id.shopping_list_item_name);
				TextView aisle = (TextView) v.findViewById(R.id.shopping_list_aisle);
				ImageView icon = (ImageView) v.findViewById(R.id.list_item_entry_drawable);
				ImageView checkBox = (ImageView) v.findViewById(R.id.shopping_list_checkbox);
				title.setText(item.name);					
				icon.setImageResource(R.drawable.ico_shopping_list_item);
			
				// When EDIT button pressed toggle CHECKBOX and AISLE
				if(item.isInEditMode())
				{
					checkBox.setVisibility(View.VISIBLE);
					aisle.setVisibility(View.INVISIBLE);
					
					if(item.isToDelete())
					{
						checkBox.setImageResource(R.drawable.ic_filter_store_cell_selected);
					}
					else
					{
						checkBox.setImageResource(R.drawable.ic_filter_store_cell_normal);
					}
				}
				else
				{
					checkBox.setVisibility(View.INVISIBLE);
					aisle.setVisibility(View.VISIBLE);
					
					// "-1" is the aisle given to names that had no matching product.
					if(item.aisle.equals("-1"))
					{
						aisle.setText("Aisle: N/A");
					}
					else
					{
						aisle.setText("Aisle: " + item.aisle);
					}
				}
				
				if (item.isSelected()) 
				{
				    int gray = getContext().getResources().getColor(R.color.gray);
				    // The strike flag is OR-ed into the existing paint flags, so other flags on
				    // the text are kept.
				    title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				    title.setTextColor(gray);
				    aisle.setPaintFlags(aisle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				    aisle.setTextColor(gray);
				    icon.setImageResource(R.drawable.ico_shopping_list_check);
				}
			}
		}
		
		return v;
	}
}
