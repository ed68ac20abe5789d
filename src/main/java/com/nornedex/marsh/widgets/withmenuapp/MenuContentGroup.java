/*
 * Holds one top-level menu row: its label, a drawable resource id for the icon, and its child
 * rows; the items list given to the constructor or setItems is stored as given, not copied.
 */
package com.nornedex.marsh.widgets.withmenuapp;

import java.util.ArrayList;

public class MenuContentGroup {
	private String text;
	private int icon;
	private ArrayList<MenuContentChild> items = new ArrayList<MenuContentChild>();
	
	public MenuContentGroup (final String text, final int icon, ArrayList<MenuContentChild> items) {
		this.text = text;
		this.icon = icon;
		this.items = items;
	}
	
	public String getText() {
		return text;
	}
	
	public int getIcon() {
		return icon;
	}

	public ArrayList<MenuContentChild> getItems() {
		return items;
	}

	public void setItems(ArrayList<MenuContentChild> items) {
		this.items = items;
	}
}
