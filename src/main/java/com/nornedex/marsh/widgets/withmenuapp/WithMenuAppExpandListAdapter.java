/*
 * Feeds an expandable list from a list of MenuContentGroup, each holding its MenuContentChild
 * items. Groups and children are drawn into the same row layout, so a recycled row of either kind
 * can be refilled as the other. The groups list is kept by reference, not copied, and every count
 * and item is read from it on each call.
 */
package com.nornedex.marsh.widgets.withmenuapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornedex.marsh.R;

import java.util.ArrayList;

/**
 * Rows of the side menu: a group is its icon and text, a child its text.
 */
public class WithMenuAppExpandListAdapter extends BaseExpandableListAdapter {
	
	private final LayoutInflater inflater;
	private final ArrayList<MenuContentGroup> groups;
	/**
	 * Layout inflated for every row; it must contain the menu_icon ImageView and the menu_text
	 * TextView that row fills.
	 */
	private final int rowLayout;
	
	public WithMenuAppExpandListAdapter(Context context, ArrayList<MenuContentGroup> groups) {
		this(context, groups, R.layout.menu_drawer_item);
	}
	
	/**
	 * Subclasses can pass their own row layout, as long as it has the same two view ids.
	 */
	protected WithMenuAppExpandListAdapter(Context context, ArrayList<MenuContentGroup> groups, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.groups = groups;
		this.rowLayout = rowLayout;
	}
	
	@Override
	public int getGroupCount() {
		return groups.size();
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getItems().size();
	}
	
	@Override
	public MenuContentGroup getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}
	
	@Override
	public MenuContentChild getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getItems().get(childPosition);
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Only the position within the group, so children of different groups share ids;
		// hasStableIds stays false.
		return childPosition;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		MenuContentGroup group = getGroup(groupPosition);
		return row(convertView, parent, group.getIcon(), group.getText());
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// A resource id of 0 clears the icon, so a recycled group row does not keep its picture
		// when it shows a child.
		return row(convertView, parent, 0, getChild(groupPosition, childPosition).getText());
	}
	
	private View row(View convertView, ViewGroup parent, int icon, String text) {
		View v = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		((ImageView) v.findViewById(R.id.menu_icon)).setImageResource(icon);
		((TextView) v.findViewById(R.id.menu_text)).setText(text);
		return v;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
