/*
 * Models one row of the shopping list, either an item or an aisle section header, with flags for
 * edit mode, delete mark, selection and sort order. Name and aisle are fixed at construction, and
 * product and section details stay null unless they are set. compareTo orders items by name, or by
 * aisle and then name while sortByAisle is set.
 */
package com.nornedex.marsh.shoppinglist;

import com.nornedex.marsh.model.MarshListItemProduct;
import com.nornedex.marsh.model.MarshListItemSection;

public class ShoppingListItem implements Comparable<ShoppingListItem>
{
	public final String name;
	public final String aisle;
	private boolean isSectionHeader;
	/**
	 * Stays 0 until setId is called.
	 */
	private long id;
	private boolean onEditMode, deleteItem;
	private boolean isSelected, sortByAisle;
	private MarshListItemProduct mProduct;
	private MarshListItemSection mSection;
	
	public ShoppingListItem(String title, String aisle)
	{
		this.name = title;
		this.aisle = aisle;
		onEditMode = false; 
		deleteItem = false;
		isSelected = false;
		sortByAisle = false;
	}
	
	public void setId(long id)
	{
		this.id = id;
	}
	
	public boolean isSelected()
	{
		return isSelected;
	}
	
	public void setIsSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
	}
	
	public void setIsSectionHeader(boolean isSectionHeader)
	{
		this.isSectionHeader = isSectionHeader;
	}
	
	public boolean isSectionHeader()
	{
		return isSectionHeader;
	}
	
	public long getId()
	{
		return id;
	}
	
	public void setInEditMode(boolean inEditMode)
	{
		onEditMode = inEditMode;
	}
	
	public boolean isInEditMode()
	{
		return onEditMode;
	}
	
	public void setToDelete(boolean delete)
	{
		deleteItem = delete;
	}
	
	public boolean isToDelete()
	{
		return deleteItem;
	}
	
	public void setToSortByAisle(boolean sortByAisle)
	{
		this.sortByAisle = sortByAisle;
	}
	
	public void setListItemProduct(MarshListItemProduct product)
	{
		mProduct = product;
	}
	
	public MarshListItemProduct getListItemProduct()
	{
		return mProduct;
	}
	
	public void setListItemSection(MarshListItemSection section)
	{
		mSection = section;
	}
	
	public MarshListItemSection getListItemSection()
	{
		return mSection;
	}
	
	@Override
	public int compareTo(ShoppingListItem otherItem)
	{
		int cmp = 0;
		// Both comparisons use String.compareTo, which compares character by character, so aisle
		// "12" sorts before aisle "3".
		if(sortByAisle)
		{
			// Compare by Aisle and Product
			cmp = aisle.compareTo(otherItem.aisle);
			if(cmp == 0)
			{
				cmp = name.compareTo(otherItem.name);
			}
		}else
		{			
			// Just compare Product
			cmp = name.compareTo(otherItem.name);
		}
		
		return cmp;
	}
}
