/*
 * Posts a notification whose title and body come from the publisher templates in State, with
 * placeholders filled. Any "tapped" follow-up actions are deferred first.
 */
package com.nortafen.m2m.internal.actions;

import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.UiUtil;

import org.json.JSONObject;

public class PublisherPushActionHandler extends ActionHandler {

    private static String TAG = PublisherPushActionHandler.class.getCanonicalName();

    public PublisherPushActionHandler(JSONObject config) {
        super(config);
    }

    private static final int NOTIFICATION_ID = 323000001;

    @Override
    protected void handle(ActionHandlerContext context) {
        String title;
        String msg;

        // Both strings come from State, not from this action's JSON.
        title = context.replaceFields(State.singleton().getPublisherNotifyTitle());
        msg = context.replaceFields(State.singleton().getPublisherNotify());

        Object tapped = this.config.opt("tapped");

        //Schedule tapped events just in case notification gets tapped
        if (tapped != null) {
            try {
                // Registered even when no notification ends up being sent.
                State.singleton().addDeferredActionHandlers(Type.factory(tapped));
            } catch (ActionHandlerFactoryException e) {
                Log.e(TAG, "ClassNotFoundException", e);
            }
        }

        try {
            // Skipped in the foreground or when the title is null. A null body is sent as an empty
            // string.
            if (!State.singleton().isForeground() && title != null) {
                UiUtil.sendNotification(context.androidContext(), NOTIFICATION_ID, title, msg != null ? msg : "");
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "ActionHandlerFactoryException", e);
        }
    }
}
