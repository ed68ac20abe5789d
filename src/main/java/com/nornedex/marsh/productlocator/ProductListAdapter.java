/*
 * Binds each ProductListItem to a result row that shows its name, aisle and section, plus a map
 * button and an add-to-list button. The two buttons get tags that encode the row position with
 * different offsets, and ProductListActivity's click handlers decode these tags. The add button's
 * look follows the item's added-to-list flag.
 */
package com.nornedex.marsh.productlocator;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.nornedex.marsh.R;

import java.util.ArrayList;

public class ProductListAdapter extends ArrayAdapter<ProductListItem> {

    Context context;
    String productName;

    public ProductListAdapter(Context context, int resourceId,
            ArrayList<ProductListItem> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductListItem rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused when one is passed in, so every field below is set on each call
        // to overwrite the previous row's values.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.product_locator_list_item, parent, false);
        }

        TextView productName = (TextView)convertView.findViewById(R.id.product_name);
        productName.setText(rowItem.getProductName());

        TextView productAisle = (TextView)convertView.findViewById(R.id.product_aisle);
        productAisle.setText(rowItem.getAisle());

        TextView productSection = (TextView)convertView.findViewById(R.id.product_section);
        productSection.setText(rowItem.getSection());

        View showMap = convertView.findViewById(R.id.btn_show_map);
        // The +1 offset for the map button and the +1000 offset for the add button keep the two
        // tags distinct. ProductListActivity subtracts the same offsets, so both sides must change
        // together.
        showMap.setTag(Integer.valueOf(position+1));

        Button addList = (Button) convertView.findViewById(R.id.btn_addToList);
        addList.setTag(Integer.valueOf(position+1000));
        // Both branches set the background, text and text colour, because a recycled button may
        // still show the other state.
        if (rowItem.isAddedToList()) {
            addList.setBackgroundResource(R.color.dark_gray);
            addList.setTextColor(Color.LTGRAY);
            addList.setText("added to shopping list");
        } else {
            addList.setBackgroundResource(R.color.green);
            addList.setText("add to shopping list");
            addList.setTextColor(Color.WHITE);
        }

        return convertView;
    }
}
