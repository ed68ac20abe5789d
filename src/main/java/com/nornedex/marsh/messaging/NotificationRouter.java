/*
 * Turns incoming push data bundles into system notifications that open a screen chosen from the
 * data. All members are static and share one Context, so setContext must run before any routing. A
 * push carrying both "pid" and "text" is first recorded in the SDK inbox, and its custom content
 * is fetched asynchronously; on success that content adds a routing key to the bundle. On both
 * paths, mapNotification picks the target activity and callNotificationIntent wraps it with its
 * parent back stack. sendNotification then posts it.
 */
package com.nornedex.marsh.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.nornedex.marsh.R;
import com.nornedex.marsh.ads.WeeklyAdsActivity;
import com.nornedex.marsh.coupon.CouponActivity;
import com.nornedex.marsh.home.HomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

import nornedex.android.sdk.push.TQInbox;
import nornedex.android.sdk.push.TQInboxMessage;

public class NotificationRouter {

	private static final String TAG = NotificationRouter.class.getSimpleName();
	/**
	 * Shared by every method and null until setContext is called.
	 */
	private static Context mContext;
	
	public static void setContext(Context context){
		mContext = context;
	}
	
	private static void markAsRead(String pId){
		TQInbox inbox = new TQInbox(mContext);
		inbox.markAsRead(pId);
	}
	
	public static void routePushNotification(Bundle extras){
		// Both keys are needed for the inbox path. Otherwise the bundle is mapped directly from
		// its own keys.
		if (extras.getString("pid")!=null && extras.getString("text")!=null){			
			formNotification(extras);			
		} else {
			Intent intent = mapNotification(extras);
			callNotificationIntent(intent);
		}
	}
	
	private static Intent mapNotification(Bundle extras){
		Bundle intentArgs = new Bundle();
		
		Intent intent;
		String html = extras.getString("html");
		String link = extras.getString("link");
		String weeklyAds = extras.getString("weekly_ads");
		String couponId = extras.getString("coupon_id");
		
		// Keys are checked in a fixed priority: weekly_ads, then coupon_id, then html, then link,
		// and otherwise the home screen. Only presence counts, so an empty value still selects its
		// route.
		if(weeklyAds != null){
			intent = new Intent(mContext, WeeklyAdsActivity.class);
		} else if( couponId != null) { 
			// An empty coupon id still opens the coupon screen, but without a coupon_id argument.
			if(!couponId.equals("")){
				intentArgs.putString("coupon_id", couponId);	
			}
			
			intent = new Intent(mContext, CouponActivity.class);
		} else if ( html != null ) {
			intentArgs.putString("pid", extras.getString("pid"));
			intent = new Intent(mContext, CampaignContentActivity.class);
		} else if ( link != null ) {
			intentArgs.putString("pid", extras.getString("pid"));
			intent = new Intent(mContext, CampaignContentActivity.class);
		} else {
			intent = new Intent(mContext, HomeActivity.class);
		}
		
		intent.putExtra("fromPush", true);
		intent.setAction("actionstring"+System.currentTimeMillis()); //unique action so each notification keeps its own intent
		
		String title = extras.getString("title");
		// A missing title falls back to the app name, while the text may stay null.
		if(title == null) {
			title = mContext.getString(R.string.app_name);
		}
		
		String message = extras.getString("text");
	
		intentArgs.putString("title", title);
		intentArgs.putString("text", message);
		intent.putExtras(intentArgs);
		
		return intent;
	}
	
	private static void callNotificationIntent(Intent intent){
		
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("text");
		
		TaskStackBuilder stackBuilder  = TaskStackBuilder.create(mContext);
		
		// Adds the Intent together with its parent back stack
		stackBuilder.addNextIntentWithParentStack(intent);
		
		// Request code 0 with FLAG_CANCEL_CURRENT cancels any matching pending intent before the
		// new one is created.
		PendingIntent contentIntent = stackBuilder.getPendingIntent( 0, PendingIntent.FLAG_CANCEL_CURRENT );
		sendNotification(0, title, message, contentIntent);
	}

	private static void sendNotification(int id, String title, String msg, PendingIntent contentIntent) {
		
		NotificationManager mNotificationManager =
				(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(title)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setContentText(msg);
		
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setAutoCancel(true);
		
		// The only caller passes id 0, so each new notification replaces the previous one if it is
		// still shown.
		mNotificationManager.notify(id, mBuilder.build());
	}
	
	private static Bundle addContentToExtras(TQInboxMessage message, Bundle extras){
		
		try {

			// LINK and HTML add empty marker values, which mapNotification treats as present. TAG
			// content is parsed as JSON and copies weekly_ads, or else coupon_id. PUSH adds a key
			// that mapNotification never reads, so it leads to the home screen.
			switch(message.getType()) {
				case LINK:
					extras.putString("link", "");
					break;
				case HTML:
					extras.putString("html", "");
					break;
				case TAG:
					JSONObject tag = new JSONObject(message.getContent());
					if(tag.has("weekly_ads")) {
						extras.putString("weekly_ads", tag.getString("weekly_ads"));
					} else if(tag.has("coupon_id")) {
						extras.putString("coupon_id", tag.getString("coupon_id"));
					}
					break;
				case PUSH:
					extras.putString("push", "");
					break;
				default:
					break;
			}

		} catch (JSONException e) {
			// Unparseable tag content adds no routing key, so the push opens the home screen.
			e.printStackTrace();
		}
	
		// The same bundle that was passed in is changed and returned.
		return extras;
		
	}
	
	private static void formNotification(final Bundle extras){

		final String pushId = extras.getString("pid");
		final String alert = extras.getString("text");
		long timeMilli = System.currentTimeMillis();
		
		TQInbox inbox = new TQInbox(mContext);
		// The alert is stored with the current time in milliseconds, as text, before the custom
		// content is requested.
		inbox.addAlert(pushId, alert, String.valueOf(timeMilli) );
    
        inbox.retrieveCustomContent(pushId, new TQInbox.TQInboxCustomContentCallback() {
                    
                    @Override
                    public void onSuccess(TQInboxMessage message) {
                        // Message custom content stored in database
                    	Log.i(TAG, "Message stored in database");
                    	markAsRead(pushId);
                    	Bundle mExtras = addContentToExtras(message, extras);	
						Intent intent = mapNotification(mExtras);
						// Sets pid on every route, including those where mapNotification did not
						// copy it into the arguments.
						intent.putExtra("pid",mExtras.getString("pid"));
						callNotificationIntent(intent);						
                    }
                    
                    // On error only a log line is written: no notification is posted and
                    // markAsRead is not called.
                    @Override
                    public void onError() {
                        // Could not retrieve and store custom content in database
                    	Log.i(TAG, "Error requesting custom content");
                    }
        });
	}
	
}
