/*
 * Holds the label text of one child row in the menu list.
 */
package com.nornedex.marsh.widgets.withmenuapp;

public class MenuContentChild {
	private String text;
	public String getText() {
		return text;
	}
	
	public MenuContentChild(final String text) {
		this.text = text;
	}
}
