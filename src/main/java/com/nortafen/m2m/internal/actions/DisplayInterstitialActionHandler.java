/*
 * Shows an interstitial web page if the action has not expired, and fires its tracking pixels when
 * it does. The "dismissed" follow-up actions are deferred in State while the page is shown. Once
 * the action has expired, they run immediately instead.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.M2MWebViewActivity;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.network.ImpressionTrackingNetTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayInterstitialActionHandler extends ActionHandler {
    private static String TAG = DisplayInterstitialActionHandler.class.getSimpleName();

    public DisplayInterstitialActionHandler(JSONObject config) {
        super(config);
    }

    @Override
    protected void handle(final ActionHandlerContext context) {
        // May be a JSONObject or a JSONArray, since Type.factory accepts either.
        Object dismissed = this.config.opt("dismissed");
        String url = this.config.optString("url");
        long timeStamp = this.config.optLong("timestamp");
        long expiration = this.config.optLong("expiration");

        // Seconds, matching "timestamp" and "expiration". Missing values default to 0, which makes
        // the action count as expired.
        long now = System.currentTimeMillis() / 1000;

        List<String> trackingPixels = new ArrayList<String>();
        if(this.config.has("tracking_pixels")){
            try {
                // A JSONException stops collection but keeps the pixels gathered so far.
                JSONArray pixels = this.config.getJSONArray("tracking_pixels");
                for(int i = 0; i < pixels.length(); i++){
                    trackingPixels.add(pixels.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With timestamp 1000 and expiration 300, the action is valid while now is below 1300.
        if(timeStamp + expiration > now){ //VALID
            if (dismissed != null) {
                try {
                    // Deferred handlers are stored in State rather than run now, to be executed
                    // later.
                    State.singleton().addDeferredActionHandlers(Type.factory(dismissed));
                } catch (ActionHandlerFactoryException e) {
                    Log.e(TAG, "ActionHandlerFactoryException", e);
                }
            }

            M2MWebViewActivity.launch(context.androidContext(), url);

            if(trackingPixels.size() > 0){
                for(String pixel : trackingPixels){
                    ImpressionTrackingNetTask.Request req =
                            new ImpressionTrackingNetTask.Request(context.androidContext(), pixel);
                    ImpressionTrackingNetTask task = new ImpressionTrackingNetTask(req);
                    // Each pixel gets its own network task, submitted with a delay argument of 0.
                    ExecutorUtil.executeTask(task, 0);
                }
            }
        } else {  //EXPIRED
            if(dismissed != null) {
                try {
                    // Blocks this handler until the dismissed handlers finish. An interruption is
                    // only logged.
                    ExecutorUtil.executeActionHandlersSynchronous(context, Type.factory(dismissed));
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException waiting \"dismissed\" ActionHandler objects to finish", e);
                } catch (ActionHandlerFactoryException e) {
                    Log.e(TAG, "ActionHandlerFactoryException", e);
                }
            }
        }
    }
}
