/*
 * Shows where products matching a search term sit in the user's default store, and lets each
 * result be added to the shopping list or shown on a store map. onCreate first resolves the
 * store's Aisle411 retailer id, then fetches matching products and flattens them into one row per
 * product section in mRowItems, which the adapter displays. ProductListAdapter tags each row's
 * buttons with an encoded position, and the click handlers here decode that tag back to an index
 * into mRowItems. Both click handlers read only from mRowItems, so they depend on the rows filled
 * by the product callback.
 */
package com.nornedex.marsh.productlocator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.model.Aisle411MapItem;
import com.nornedex.marsh.model.MarshList;
import com.nornedex.marsh.model.MarshListItem;
import com.nornedex.marsh.model.MarshListItemSection;
import com.nornedex.marsh.model.Product;
import com.nornedex.marsh.model.Section;
import com.nornedex.marsh.model.Store;
import com.nornedex.marsh.storelocator.StoreMapActivity;
import com.nornedex.marsh.widgets.ApplicationButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nornedex.android.sdk.TQAnalytics;

public class ProductListActivity extends Activity {

    /**
     * Intent extra key for the search term; callers must supply a non-empty string, because
     * onCreate capitalizes its first character.
     */
    public static final String EXTRA_SEARCH_TERM = "searchText";

    /**
     * Backing list shared with mAdapter: ArrayAdapter works on this same list, so mAdapter.clear()
     * empties it, and rows added here appear once notifyDataSetChanged is called.
     */
    ArrayList<ProductListItem> mRowItems;
    ProductListAdapter mAdapter;
    ListView mListView;
    String searchedText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_locator_list);

        // Each opening of the screen logs one page view to TQAnalytics and one screen view to the
        // Google Analytics tracker.
        Map<String, String> t = new HashMap<String, String>();
        t.put("Page name", "Product Locator - Results Screen");
        TQAnalytics.shared().recordEvent("Page Views", t, 1);
        Tracker mTracker = ((MarshApplication) getApplication()).getTracker();
        mTracker.setScreenName("Product Locator - Results Screen");
        mTracker.send(new HitBuilders.AppViewBuilder().build());
        searchedText = getIntent().getExtras().getString(EXTRA_SEARCH_TERM);

        // Upper-cases only the first letter, so "milk bread" becomes "Milk bread"; substring(0, 1)
        // throws on an empty term. This capitalized text, not the raw extra, is the term later
        // sent to getAisle411Products.
        searchedText = searchedText.substring(0, 1).toUpperCase()
                + searchedText.substring(1);

        ApplicationButton mHeader = (ApplicationButton) findViewById(R.id.txt_header);
        mHeader.setText(searchedText);

        TextView storeText = (TextView) findViewById(R.id.txt_store_name);
        storeText.setText(Store.defaultStore(this).getStore() + " "
                + Store.defaultStore(this).getAddress());

        mRowItems = new ArrayList<ProductListItem>();
        mAdapter = new ProductListAdapter(this, R.layout.product_locator_list_item, mRowItems);

        mListView = (ListView) findViewById(R.id.product_list);
        mListView.setAdapter(mAdapter);

        // Two chained asynchronous lookups: the store id is first mapped to a retailer id, and the
        // product search starts only inside that success callback, using the returned id.
        Store.getAisle411RetailerStoreId(Store.defaultStore(this).getStoreId(),
                new Store.RetailerStoreIdListener() {
                    @Override
                    public void onSuccess(String retailerId) {
                        Product.getAisle411Products(searchedText, retailerId, new Product.ProductListener() {
                            @Override
                            public void onSuccess(List<Product> products) {
                                // A non-empty result hides the spinner and rebuilds the rows,
                                // while an empty one hides the spinner and shows the not-found
                                // frame. Neither failure callback touches the views, so after an
                                // error the spinner stays visible.
                                if (products.size() != 0) {
                                    findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                                    mAdapter.clear();
                                    // Flattens products into one row per section: two products
                                    // with 2 and 1 sections give 3 rows. Each row keeps its
                                    // Section so the row buttons can use its aisle and location
                                    // ids later.
                                    for (int i = 0; i < products.size(); i++) {
                                        for (int j = 0; j < products.get(i).getSections().size(); j++) {
                                            ProductListItem item = new ProductListItem();
                                            item.setProductName(products.get(i)
                                                    .getDescription());
                                            item.setAisle(products.get(i).getSections().get(j)
                                                    .getAisle());
                                            item.setSection(products.get(i).getSections().get(j)
                                                    .getSection());
                                            item.setSectionPackage(products.get(i).getSections()
                                                    .get(j));
                                            mRowItems.add(item);
                                        }
                                    }
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
                                    mAdapter.clear();
                                    mAdapter.notifyDataSetChanged();
                                    findViewById(R.id.frm_not_found).setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                error.printStackTrace();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        error.printStackTrace();
                    }
                });
    }

    /**
     * Adds the tapped row as an item on the first stored MarshList, then marks the row so the
     * adapter redraws its button in the added state.
     */
    public void onClickAddItemToList(View v) {
        // The adapter tags add buttons with position + 1000, so a tag of 1003 maps back to row 3.
        int position = (((Integer) v.getTag()).intValue() - 1000);

        MarshList dbList = MarshList.getFirst(this);
        MarshListItem mItem = new MarshListItem();
        mItem.setAisle(mRowItems.get(position).getAisle());
        mItem.setName(mRowItems.get(position).getProductName());

        MarshListItemSection s = new MarshListItemSection();
        s.setAisle(mRowItems.get(position).getSectionPackage().getAisle());
        s.setSection(mRowItems.get(position).getSectionPackage().getSection());
        // Location ids are ints on Section but strings on MarshListItemSection, which is why each
        // id goes through Integer.toString.
        s.setItemLocationId(Integer.toString(mRowItems.get(position).getSectionPackage().getItemLocationId()));
        s.setItemSublocationId(Integer.toString(mRowItems.get(position).getSectionPackage()
                .getItemSubLocationId()));
        s.setMapLocationId(Integer.toString(mRowItems.get(position).getSectionPackage().getMapLocationId()));
        mItem.setSection(s);

        dbList.addItem(mItem, this);

        mRowItems.get(position).setAddedToList(true);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the store map with a single marker for the tapped row's location.
     */
    public void onClickShowMap(View v) {
        // Map buttons are tagged with position + 1, so a tag of 1 maps back to row 0.
        int position = ((Integer) v.getTag()).intValue() - 1;
        final Section s = mRowItems.get(position).getSectionPackage();
        List<Aisle411MapItem> items = new ArrayList<Aisle411MapItem>();
        Aisle411MapItem mapItem = new Aisle411MapItem();
        mapItem.setSublocationId(s.getItemSubLocationId());
        mapItem.setLocationId(s.getItemLocationId());
        mapItem.setMapLocationId(s.getMapLocationId());
        mapItem.setSectionName(mRowItems.get(position).getSection());
        mapItem.setProductName(mRowItems.get(position).getProductName());
        mapItem.setAisle(mRowItems.get(position).getAisle());
        items.add(mapItem);
        Intent i = new Intent(ProductListActivity.this, StoreMapActivity.class);
        // StoreMapActivity reads its store and items from static fields rather than intent extras,
        // so both fields must be assigned before startActivity.
        StoreMapActivity.store = Store.defaultStore(this);
        StoreMapActivity.aisleMapItems = items;
        startActivity(i);
        System.out.println("Open intent time: " + System.currentTimeMillis());
    }

    public void onBackClick(View v) {
        finish();
    }
}
