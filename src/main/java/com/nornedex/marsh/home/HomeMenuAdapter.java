package com.nornedex.marsh.home;

import android.content.Context;

import com.nornedex.marsh.R;
import com.nornedex.marsh.widgets.withmenuapp.MenuContentGroup;
import com.nornedex.marsh.widgets.withmenuapp.WithMenuAppExpandListAdapter;

import java.util.ArrayList;

/**
 * The home screen's menu: the side menu's rows, drawn large and dark on the light screen.
 */
public class HomeMenuAdapter extends WithMenuAppExpandListAdapter {

    public HomeMenuAdapter(Context context, ArrayList<MenuContentGroup> groups) {
        super(context, groups, R.layout.home_menu_item);
    }
}
