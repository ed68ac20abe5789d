/*
 * Posts a local notification built from the action's "message". Any "tapped" follow-up actions are
 * deferred in State beforehand.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.UiUtil;

import org.json.JSONObject;

public class LocalPushActionHandler extends ActionHandler {

    private static String TAG = LocalPushActionHandler.class.getCanonicalName();

    public LocalPushActionHandler(JSONObject config) {
        super(config);
    }

    /**
     * A fixed id, shared by every notification this handler sends.
     */
    private static final int NOTIFICATION_ID = 323000002;

    @Override
    protected void handle(ActionHandlerContext context) {
        String message = this.config.optString("message");
        // Title and body are both derived from the single message string by UiUtil.
        String title = UiUtil.getTitle(message);
        String body = UiUtil.getMessage(message, title);
        Object tapped = this.config.opt("tapped");

        //Schedule tapped events just in case notification gets tapped
        if (tapped != null) {
            try {
                // Registered whether or not the notification is actually posted below.
                State.singleton().addDeferredActionHandlers(Type.factory(tapped));
            } catch (ActionHandlerFactoryException e) {
                Log.e(TAG, "ActionHandlerFactoryException", e);
            }
        }

        try {
            if (message != null) {
                // The notification is sent only while the app is not in the foreground.
                if (!State.singleton().isForeground()) {
                    UiUtil.sendNotification(context.androidContext(), NOTIFICATION_ID, title, body);
                } else {
                    Log.e(TAG, "Not in Foreground");
                }
            } else {
                Log.e(TAG, "Message is null");
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ClassNotFoundException", e);
        }
    }
}
