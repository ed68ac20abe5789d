/*
 * Lists the host ShoppingListActivity's items grouped under aisle headers. It takes the items from
 * the activity, rebuilds the sorted list with headers whenever the activity pushes new items
 * through the registered listener, and sends each row tap back through itemClicked with the item's
 * id. The field itemList always holds the same list the adapter shows, so click positions index it
 * directly.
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

import com.nornedex.marsh.R;

import java.util.ArrayList;
import java.util.Collections;

public class ShoppingListAisleFragment extends Fragment
{
	ListView aisleList;
	/**
	 * Replaced in updateAdapter by the sorted list with headers, so a position from the ListView
	 * matches an index here.
	 */
	ArrayList<ShoppingListItem> itemList;
	ShoppingListAdapter adapter;
	ShoppingListActivity sList;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.shopping_list_aisle, container, false);
		sList = (ShoppingListActivity) getActivity();
		
		aisleList = (ListView)v.findViewById(R.id.list_by_aisle);
		itemList = sList.getAllItems();
		
		// Starts empty, and updateAdapter fills it with the sorted, header-bearing list.
		adapter = new ShoppingListAdapter(sList, new ArrayList<ShoppingListItem>());
		aisleList.setAdapter(adapter);
		updateAdapter(itemList);
		
		// Update Aisle List when an item on ListView changed
		sList.setUpdateAisleItemListener(new ShoppingListActivity.UpdateAisleItemsListener()
		{
			@Override
			public void updateItems(ArrayList<ShoppingListItem> itemList)
			{
				updateAdapter(itemList);
			}
		});
		
		aisleList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	      {
	    	  @Override
			    public void onItemClick(AdapterView<?> parent, final View view,
			        int position, long id) 
	    	  {
	    		  // A section header is no item, so a tap on it changes nothing.
	    		  if(itemList.get(position).isSectionHeader())
	    		  {
	    			  return;
	    		  }
	    		  LinearLayout editView = (LinearLayout) sList.findViewById(R.id.shopping_edit_view);
					
					// While the edit view is showing, a tap first fires the edit button's click,
					// and only then is the item's edit mode read.
					if(editView.isShown())
					{
						ImageButton editBtn = (ImageButton) sList.findViewById(R.id.shopping_edit_btn);
						editBtn.performClick();
					}
					
					// Edit mode flips the delete mark and normal mode flips the selected mark; in
					// either case the activity is told the item's id.
					if(itemList.get(position).isInEditMode())
					{
						if(itemList.get(position).isToDelete())
						{
							itemList.get(position).setToDelete(false);
							sList.itemClicked(itemList.get(position).getId());
						}
						else
						{
							itemList.get(position).setToDelete(true);
							sList.itemClicked(itemList.get(position).getId());
						}
					}
					else
					{
						if(itemList.get(position).isSelected())
						{
							itemList.get(position).setIsSelected(false);
							sList.itemClicked(itemList.get(position).getId());
						}
						else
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
	 * Rebuilds the list with headers, stores it in itemList and replaces the adapter's contents
	 * with it.
	 */
	public void updateAdapter(ArrayList<ShoppingListItem> items)
	{
		itemList = sortAndAddSectionHeaderToArray(items);
		adapter.clear();
		adapter.addAll(itemList);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Headers are dropped before sorting, so running this again on a list that already has headers
	 * does not add them twice. sortByAisle is set on every item for the sort and cleared as each
	 * item is copied out.
	 */
	private ArrayList<ShoppingListItem> sortAndAddSectionHeaderToArray(ArrayList<ShoppingListItem> itemList)
	{
		ArrayList <ShoppingListItem> tempList = new ArrayList<ShoppingListItem>();
		ArrayList <ShoppingListItem> sortedTempList = new ArrayList<ShoppingListItem>();
		
		for(int i = 0; i < itemList.size(); i++)
		{
			if(!itemList.get(i).isSectionHeader())
			{
				tempList.add(itemList.get(i));
				tempList.get(tempList.size()-1).setToSortByAisle(true);
			}
		}
		
		// Sort ArrayList using an algorithm on Strings(numeric sorting)
		Collections.sort(tempList, new NaturalOrderComparator());
		
		// Compare every item aisle name with the current one to create an Section Header
		String header = "";
		for(int i = 0; i < tempList.size(); i++)
		{
			// A header is added when an item's aisle differs from the one before it. Sorted aisles
			// 3, 3, 12 give header 3, item, item, header 12, item.
			if(!header.equals(tempList.get(i).aisle))
			{
				header = tempList.get(i).aisle;
				// The header's name carries the aisle text shown by ShoppingListAdapter; its aisle
				// field is the literal string "null".
				ShoppingListItem sectionHeader = new ShoppingListItem(header, "null");
				sectionHeader.setIsSectionHeader(true);
				sortedTempList.add(sectionHeader);
			}
			
			tempList.get(i).setToSortByAisle(false);
			sortedTempList.add(tempList.get(i));
		}
		
		return sortedTempList;
	}
}
