/*
 * Search screen for the product locator: an autocomplete box suggests product names from the local
 * product database and passes the chosen or typed term to ProductListActivity. Suggestions are
 * loaded once during onCreate, and the adapter filters them as the user types. A search starts
 * from a suggestion tap, the Enter key or toProductList. The screen also clears its text on
 * resume, toggles a side drawer, and hides the keyboard when the two action buttons are touched.
 */
package com.nornedex.marsh.productlocator;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.widgets.withmenuapp.WithMenuAppActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nornedex.android.sdk.TQAnalytics;

public class ProductLocatorSearchActivity extends WithMenuAppActivity {

    private AutoCompleteTextView mSearchView;
    ArrayAdapter<String> adapter;
    private DrawerLayout mDrawerLayout;
    private RelativeLayout mDrawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.product_locator);
        super.configureMenu(MenuOption.FIND_ITEM);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer = (RelativeLayout) findViewById(R.id.right_drawer);
        Map<String, String> t = new HashMap<String, String>();
        t.put("Page name", "Product Locator Screen");
        TQAnalytics.shared().recordEvent("Page Views", t, 1);
        Tracker mTracker = ((MarshApplication) getApplication()).getTracker();
        mTracker.setScreenName("Product Locator Screen");
        mTracker.send(new HitBuilders.AppViewBuilder().build());
        mSearchView = (AutoCompleteTextView) findViewById(R.id.product_search_view);
        // Suggestions appear after a single typed character.
        mSearchView.setThreshold(1);
        initializeSearchBar();
        mSearchView.requestFocus();

        // Tapping a suggestion searches at once with the box's text, which AutoCompleteTextView
        // has already replaced with the chosen suggestion.
        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager in = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(mSearchView.getApplicationWindowToken(),
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
                Intent intent = new Intent(ProductLocatorSearchActivity.this,
                        ProductListActivity.class);
                intent.putExtra(ProductListActivity.EXTRA_SEARCH_TERM, mSearchView.getText().toString());
                startActivity(intent);
            }
        });

        // Touching the home button or the second action button hides the keyboard before the
        // button handles the touch.
        setupUI((ImageButton)findViewById(R.id.home_action_btn));
        setupUI((ImageButton) findViewById(R.id.click2));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the old term, so coming back from the results shows an empty box, then toggles
        // the soft keyboard, which opens it if it is hidden.
        mSearchView.setText("");
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    private void initializeSearchBar() {
        mSearchView.setBackgroundColor(Color.WHITE);
        mSearchView.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
        mSearchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
        // getSuggestions builds its LIKE pattern from the box's current text. With no text in the
        // box the pattern is "%%", which matches every non-null name, and the ArrayAdapter's
        // filter then narrows the list as text is typed.
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, getSuggestions());
        mSearchView.setAdapter(adapter);
        mSearchView.setHint("Search by product name...");
        // setCompoundDrawables uses the bounds already set on each drawable, so the two setBounds
        // calls must come first. The search icon goes at the left and the close icon at the right.
        final Drawable x = getResources().getDrawable(R.drawable.ico_close);
        final Drawable search = getResources().getDrawable(R.drawable.ic_search);
        x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
        search.setBounds(0, 0, search.getIntrinsicWidth(), search.getIntrinsicHeight());
        mSearchView
                .setCompoundDrawables(search, null, x, null);
        mSearchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap on the close icon at the right edge clears the text
                if (event.getAction() == MotionEvent.ACTION_UP) {
                   // Hit test for the close icon: with a width of 600, right padding of 16 and an
                   // icon width of 48, a release past x = 536 clears the text. Returning false
                   // still lets the view handle the touch normally.
                   if(event.getX() > mSearchView.getWidth() - mSearchView.getPaddingRight() - x
                                .getIntrinsicWidth())
                   {
                       mSearchView.setText("");
                   }
                }
                return false;
            }
        });
        mSearchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int actionId, KeyEvent event) {
                // Requires a non-null event, Enter on release and non-empty text.
                // MotionEvent.ACTION_UP has the same value as KeyEvent.ACTION_UP, so one search
                // starts per key press, and returning false passes the event on.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == MotionEvent.ACTION_UP
                        && !mSearchView.getText().toString().equals("")) {
                    InputMethodManager in = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(mSearchView.getApplicationWindowToken(),
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                    Intent intent = new Intent(ProductLocatorSearchActivity.this,
                            ProductListActivity.class);
                    intent.putExtra(ProductListActivity.EXTRA_SEARCH_TERM, mSearchView.getText().toString());
                    startActivity(intent);
                }
                return false;
            }
        });
    }
    @Override
    public void onActionsButtonClick(View view) {
        // Opens the right drawer if it is closed, otherwise closes it.
        if (!mDrawerLayout.isDrawerOpen(mDrawer)) {
            mDrawerLayout.openDrawer(mDrawer);
        } else
            mDrawerLayout.closeDrawer(mDrawer);
    }

    /**
     * Any view that is not a SearchView gets a touch listener that hides the keyboard and returns
     * false, so the view's own click handling still runs.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views
        // to hide keyboard.
        if (!(view instanceof SearchView)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager in = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(mSearchView.getApplicationWindowToken(),
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                    return false;
                }
            });
        }
    }

    private ArrayList<String> getSuggestions() {
        ProductDatabaseHelper dbHelper = new ProductDatabaseHelper(getBaseContext(), getApplicationContext().getPackageName());
        dbHelper.openDataBase();

        ArrayList products = new ArrayList<String>();
        // The text is passed as a bound argument wrapped in % wildcards, so the query matches
        // names that contain it anywhere.
        Cursor c = dbHelper.getReadableDatabase().rawQuery(
                "SELECT name FROM products where name like ?",
                new String[] { "%" + mSearchView.getText().toString() + "%" });

        while (c.moveToNext()) {
            products.add(c.getString(0));
        }

        // The cursor and the helper are both closed before returning, and the list already holds
        // the strings read from the rows.
        c.close();
        dbHelper.close();
        return products;
    }

    public void toProductList(View v) {
        // Unlike a suggestion tap, this path does nothing when the box is empty, so
        // ProductListActivity never receives an empty term from it.
        if (!mSearchView.getText().toString().equals("")) {
            Intent intent = new Intent(this,
                    ProductListActivity.class);
            intent.putExtra(ProductListActivity.EXTRA_SEARCH_TERM, mSearchView.getText().toString());
            startActivity(intent);
        }
    }
}
