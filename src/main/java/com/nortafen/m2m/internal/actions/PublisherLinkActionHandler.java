/*
 * Opens the publisher link held in State, after its placeholders are filled. The link is resolved
 * to an intent and started on the main thread in a new, cleared task.
 */
package com.nortafen.m2m.internal.actions;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.data.M2mConstants;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class PublisherLinkActionHandler extends ActionHandler {

    private static String TAG = PublisherLinkActionHandler.class.getCanonicalName();

    public PublisherLinkActionHandler(JSONObject config) {
        super(config);
    }

    @Override
    @SuppressLint("InlinedApi")
    protected void handle(final ActionHandlerContext context) {
        // A null link stays null after replaceFields, so nothing is launched.
        final String url = context.replaceFields(State.singleton().getPublisherLink());

        if (url != null) {
            // Runs through the executor, then posts to the main looper, so startActivity happens
            // on the main thread.
            ExecutorUtil.executeTask(new Runnable() {

                @Override
                public void run() {
                    final Context androidContext = context.androidContext();
                    final Handler h = new Handler(Looper.getMainLooper());
                    h.post(new Runnable() {

                        @Override
                        public void run() {
                            Intent intent = null;
                            try {
                                try {
                                    // Accepts "intent:" URIs as well as ordinary ones. After a
                                    // syntax error the intent stays null, and a plain ACTION_VIEW
                                    // intent is built instead.
                                    intent = Intent.parseUri(url, 0);
                                } catch (URISyntaxException e) {
                                    Log.w(TAG, "Unable to parse url " + url, e);
                                }
                                if (intent == null) {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                }

                                // NEW_TASK lets a non-Activity context start the activity. From
                                // Honeycomb on, CLEAR_TASK also clears the task before the
                                // activity starts.
                                if (M2mConstants.GTE_HONEYCOMB) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                } else {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                // The parsed intent is started as it is, plus the flags above,
                                // with no browsable restriction.
                                androidContext.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Log.w(TAG,
                                        "PublisherLinkActionHandler::handle() - Unable to find activity for publisher link "
                                                + url, e);
                            }
                        }
                    });
                }
            });
        }
    }
}
