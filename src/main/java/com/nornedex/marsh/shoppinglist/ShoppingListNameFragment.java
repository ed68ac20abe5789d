/*
 * Shows the shopping list items ordered for display: unselected items first, then a "Completed"
 * header followed by the selected items, each group sorted by the items' natural order.
 * onCreateView builds the list from the activity's items. It also registers a listener so the
 * activity can push new item lists through updateAdapter later. itemList holds the same ordered
 * list, headers included, that the adapter shows, so a tapped position maps straight to its item.
 * A tap toggles an item's delete flag in edit mode, or its selected flag otherwise, and reports
 * the item's id to the activity.
 */
package com.nornedex.marsh.shoppinglist;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.nornedex.marsh.R;

import java.util.ArrayList;
import java.util.Collections;

public class ShoppingListNameFragment extends Fragment {

	ShoppingListAdapter adapter;
	ListView nameList;
	ArrayList<ShoppingListItem> itemList;
	ShoppingListActivity sList;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.shopping_list_name, container, false);
		
		sList = (ShoppingListActivity)getActivity();
		nameList = (ListView) v.findViewById(R.id.list_by_name);
		itemList = sList.getAllItems();
												
		// The adapter starts empty and is filled by updateAdapter, which also replaces itemList
		// with the ordered copy.
		adapter = new ShoppingListAdapter(getActivity(), new ArrayList<ShoppingListItem>());
		nameList.setAdapter(adapter);
		updateAdapter(itemList);
		
		sList.setUpdateNameItemListener(new ShoppingListActivity.UpdateNameItemsListener() {
			
			@Override
			public void updateItems(ArrayList<ShoppingListItem> itemList) {
				updateAdapter(itemList);
			}
		});
		
		nameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A section header is no item, so a tap on it changes nothing.
				if (itemList.get(position).isSectionHeader()) {
					return;
				}
				// While the edit view is open, a tap on an item first fires a tap on the edit
				// button.
				LinearLayout editView = (LinearLayout) sList.findViewById(R.id.shopping_edit_view);
				if (editView.isShown()) {
					ImageButton editBtn = (ImageButton) sList.findViewById(R.id.shopping_edit_btn);
					editBtn.performClick();
				}
				// Either way, the flag is flipped on the shared item object before the activity
				// gets the id through itemClicked.
				if (itemList.get(position).isInEditMode())
				{
					if(itemList.get(position).isToDelete())
					{
						itemList.get(position).setToDelete(false);
						sList.itemClicked(itemList.get(position).getId());
					}else
					{
						itemList.get(position).setToDelete(true);
						sList.itemClicked(itemList.get(position).getId());
					}
				} else
				{
					if(itemList.get(position).isSelected())
					{
						itemList.get(position).setIsSelected(false);
						sList.itemClicked(itemList.get(position).getId());
					}else
					{
						itemList.get(position).setIsSelected(true);
						sList.itemClicked(itemList.get(position).getId());
	
					}
				}
				}
			});
		
		return v;
	}
	
	
	/**
	 * Rebuilds the display list and swaps it into the adapter; the list passed in loses header
	 * entries as a side effect.
	 */
	private void updateAdapter(ArrayList<ShoppingListItem> items)
	{
		itemList = sortAndAddSectionHeaderToArray(items);
		adapter.clear();
		adapter.addAll(itemList);
		adapter.notifyDataSetChanged();
	}	
	
	private ArrayList<ShoppingListItem> sortAndAddSectionHeaderToArray(ArrayList<ShoppingListItem> itemList)
	{
		ArrayList<ShoppingListItem> toGoList = new ArrayList<ShoppingListItem>();
		ArrayList<ShoppingListItem> doneList = new ArrayList<ShoppingListItem>();
		ArrayList<ShoppingListItem> tempList = new ArrayList<ShoppingListItem>();
		int i; 
		for (i = 0; i < itemList.size(); i++)
		{
			if (itemList.get(i).isSectionHeader()) {
				itemList.remove(i);
			}
		}
		for (i = 0; i < itemList.size(); i++)
		{
			if (itemList.get(i).isSelected()) {
				doneList.add(itemList.get(i));
			} else {
				toGoList.add(itemList.get(i));
			}
		}

		// The header is added only when at least one item is selected, and it goes just before the
		// first selected item.
		ShoppingListItem completedHeader = new ShoppingListItem("Completed", "null");
		completedHeader.setIsSectionHeader(true);
		
		//Sort
		Collections.sort(toGoList);
		Collections.sort(doneList);
		
		for (i = 0; i < toGoList.size(); i++)
		{
			tempList.add(toGoList.get(i));
		}
		
		for (i = 0; i < doneList.size(); i++) {
			if(i==0)
			{
				tempList.add(completedHeader);
			}
			tempList.add(doneList.get(i));
		}
		
		// True only when every remaining item is selected and there is at least one; e.g. three
		// selected items give 3 == 3 and 3 != 0, so the toast shows unless the first of them is in
		// edit mode.
		if(doneList.size()==itemList.size() && doneList.size()!=toGoList.size())
		{
			if (doneList.get(0).isInEditMode()) {}
			else
				Toast.makeText(getActivity(), "No Items left",Toast.LENGTH_SHORT).show();
		}
		
		return tempList;
	}
}
