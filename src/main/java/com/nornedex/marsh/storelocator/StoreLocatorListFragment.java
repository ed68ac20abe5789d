/*
 * Shows the store results as a list and, on a row tap, performs the action chosen by
 * StoreLocatorActivity.flowType. Its views and adapter are built in onActivityCreated, which then
 * calls the listener the activity set. During a reload the activity calls updateSearchType and
 * prepareToReload first, then updateStores once results arrive; all three use the adapter or
 * views, so onActivityCreated must already have run. updateStores posts its work with
 * runOnUiThread, so it can be called from a callback on another thread.
 */
package com.nornedex.marsh.storelocator;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nornedex.marsh.R;
import com.nornedex.marsh.model.Store;
import com.nornedex.marsh.welcome.WelcomeCompletedActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nornedex.android.sdk.TQAnalytics;

public class StoreLocatorListFragment extends Fragment {
    ListView mListView;
    ProgressBar mProgressBar;

    StoreLocatorListViewAdapter mAdapter;
    List<Store> rowItems;

    /**
     * Set in onAttach and used by updateStores to post to the UI thread. The cast fails if the
     * host is a different activity.
     */
    protected StoreLocatorActivity mActivity;
    
    /**
     * Must be set before onActivityCreated runs, because it is invoked there unconditionally.
     */
    StoreLocatorActivity.StoreLocatorFragmentListener storeLocatorFragmentListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (StoreLocatorActivity)activity;
    }
    
    public void setStoreLocatorFragmentListener(StoreLocatorActivity.StoreLocatorFragmentListener storeLocatorFragmentListener){
        this.storeLocatorFragmentListener = storeLocatorFragmentListener;
    }

    /**
     * The adapter reads the new type the next time it draws rows. The header shows the nearby
     * string resource for location search, or for example "Stores near Carmel" for text search.
     */
    public void updateSearchType(Store.SearchStoreType searchStoreType, String text){
        mAdapter.setSearchStoreType(searchStoreType);

        if (searchStoreType == Store.SearchStoreType.LAT_LNG)
            ((TextView) getView().findViewById(R.id.txt_nearby)).setText(R.string.stores_nearby);
        else
            ((TextView) getView().findViewById(R.id.txt_nearby)).setText(String.format("Stores near %s", text));
    }

    /**
     * The spinner shown here is hidden again only by updateStores.
     */
    public void prepareToReload(){
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * An empty list only hides the spinner, leaving the rows prepareToReload already cleared; a
     * non-empty list clears the adapter and refills it in order.
     */
    public void updateStores(final List<Store> stores){

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);

                if (stores.size() != 0) {
                    mAdapter.clear();
                    rowItems = stores;

                    for (Store store : stores) {
                       mAdapter.add(store);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.store_locator_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView = (ListView) getView().findViewById(R.id.store_list);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        // This list backs the adapter.
        rowItems = new ArrayList<Store>();
        mAdapter = new StoreLocatorListViewAdapter(getActivity().getApplicationContext(), R.layout.store_list_cell, rowItems);
        // Matches the activity's initial location search, so rows show distance until a text
        // search changes the type.
        mAdapter.setSearchStoreType(Store.SearchStoreType.LAT_LNG);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(StoreLocatorActivity.flowType == StoreLocatorActivity.FlowType.WELCOME) {
                    // Go To Welcome Completed
                    Intent i = new Intent(getActivity(), WelcomeCompletedActivity.class);
                    // The chosen store is handed over through a static field on the target
                    // activity, set before startActivity.
                    WelcomeCompletedActivity.storeSelected = mAdapter.getItem(position);
                    startActivity(i);
                    getActivity().finish();
                }
                else if(StoreLocatorActivity.flowType == StoreLocatorActivity.FlowType.DETAILS) {
                    // Go to Store Details
                    Intent i = new Intent(getActivity(), StoreDetailsActivity.class);
                    StoreDetailsActivity.store = mAdapter.getItem(position);
                    startActivity(i);
                }
                else if(StoreLocatorActivity.flowType == StoreLocatorActivity.FlowType.CHANGE_STORE) {
                    // Make this store the default store
                    mAdapter.getItem(position).saveAsDefault(getActivity());

                    // The default is read back after saving, so the analytics data reflects the
                    // stored value. A null result skips the analytics update.
                    getActivity().finish();

                    Store store = Store.defaultStore(getActivity());

                    if(store != null) {
                        Map<String,Object> meta = new HashMap<String, Object>();

                        meta.put("storeid", store.getStoreId());
                        meta.put("storename", store.getStore());
                        meta.put("storecity", store.getCity());
                        meta.put("storestate", store.getState());

                        // An empty ignore list is passed with the store metadata.
                        ArrayList<String> ignore = new ArrayList<String>();

                        TQAnalytics.shared().addCustomData(meta, ignore);
                    }

                    Toast.makeText(getActivity(), "Favorite Store Changed", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Called last, because the activity's reloadData() immediately uses this fragment's
        // adapter and views.
        storeLocatorFragmentListener.onFragmentLoaded();
    }
}
