/*
 * Holds one name typed or picked on the add-item screen.
 */
package com.nornedex.marsh.shoppinglist;

public class AddItemCell
{
	private String itemName;
	
	public AddItemCell(String name){
		itemName = name;
	}
	
	public String getName(){
		return itemName;
	}
	
}
