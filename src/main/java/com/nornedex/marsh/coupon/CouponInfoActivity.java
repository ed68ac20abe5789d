/*
 * Shows a static coupon information screen and, on create, records one page view with both the
 * app's event analytics and its Google Analytics tracker. The back button finishes the screen, and
 * the policy button opens the coupon policy page in WebActivity.
 */
package com.nornedex.marsh.coupon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nornedex.marsh.MarshApplication;
import com.nornedex.marsh.R;
import com.nornedex.marsh.web.WebActivity;

import java.util.HashMap;
import java.util.Map;

import nornedex.android.sdk.TQAnalytics;

public class CouponInfoActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupons_info);
        TextView titleBar = (TextView) findViewById(R.id.txt_header);
        titleBar.setText("Coupons Info");
        
        Map<String, String> segment = new HashMap<String, String>();
        segment.put("Page name", "Coupons Info Screen");
        TQAnalytics.shared().recordEvent("Page Views", segment, 1);
        
        // The screen name is set before sending, so the app-view hit carries it.
        Tracker t = ((MarshApplication) getApplication()).getTracker();
        t.setScreenName("Coupons Info Screen");
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    public void onBackClick(View v) {
        finish();
    }
    
    public void onPolicyClick(View v) {
        // Open web page for policy
        Intent intent = new Intent(this, WebActivity.class);
        // The page address goes to WebActivity under the "url" extra key.
        intent.putExtra("url", "http://www.grocer.example/save/coupon-policy/");
        startActivity(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.coupon_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The settings item is consumed with no action; other items go to the default handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
