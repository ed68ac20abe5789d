package com.nortafen.m2m;

import android.content.Context;

import com.nortafen.geofencing.locations.LocationFixService;
import com.nortafen.m2m.internal.M2MServiceUtil;
import com.nortafen.m2m.internal.M2MWebViewActivity;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.UiUtil;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.M2mConstants;

import java.util.HashMap;

/**
 * The main public class for accessing the M2M.<br>
 * It allows for Managing the Service as well as setting various other opt-in and service configuration options.
 * <p>
 * The typical usage is: setContext, then call startService only once and then call updateService every time you need to update the service with changes
 * to optin, advertising information or user information.
 *
 */
public final class M2MBeaconMonitor {

    /** logging tag. */
    private static String TAG = "inmarket." + M2MBeaconMonitor.class.getSimpleName();

    /**
     * Prevent instance creation.
     */
    private M2MBeaconMonitor() {
        // prevent
    }

    /**
     * Sets the Context and also sets the log levels for logging for the m2m lib.
     * @param context
     */
    public static void setContext(Context context) {
        M2mConstants.setLogLevels();
        State.singleton().setContext(context.getApplicationContext());
    }

    /**
     * Stores the publisher id and kicks off the iBeacon monitoring service.
     * 
     * @param publisherId a unique key for your application.
     * @param callback to notify the caller once when the service is successfully initiated and refreshed. Can be null.
     * @return always true.
     */
    public static boolean startService(String publisherId, M2MServiceCallback callback) {
        Context context = getContext();
        final M2MSvcConfig cfg = M2MSvcConfig.instance(context);
        cfg.setPublisherId(publisherId);
        cfg.commit(getContext());

        /*
         * patching resource values into classes that cannot read them themselves.
         */
        M2MWebViewActivity.slideUpId = R.anim.slide_up;
        M2MWebViewActivity.slideDownId = R.anim.slide_down;
        M2MWebViewActivity.close8Id = R.drawable.close_8;
        UiUtil.soundResId = R.raw.two;

        //fire up the service
        M2MServiceUtil.initialise(context, false, callback);
        return true;
    }

    /**
     * Call this api after any updates to the properties in the service, to the publisher, advertiser, optin etc.
     * It is meant to be called after startService() was called.
     * 
     * @param callback to notify the caller once when the service is successfully initiated and refreshed. Can be null.
     */
    public static void updateService(M2MServiceCallback callback) {
        Context context = getContext();
        M2MServiceUtil.initialise(context, true, callback);
    }

    /**
     * Overrides the publisher title used as the Notification title.
     * @param publisherNotifyTitle
     */
    public static void setPublisherTitle(String publisherNotifyTitle) {
        State.singleton().setPublisherNotifyTitle(publisherNotifyTitle);
    }

    /**
     * Overrides the publisher message used as the Notification message. 
     * @param publisherNotify
     */
    public static void setPublisherMessage(String publisherNotify) {
        State.singleton().setPublisherNotify(publisherNotify);
    }

    /**
     * Set the publisher-notifyUrl to be shown when a publisher-notify is rendered.
     * @param publisherNotifyUrl
     */
    public static void setPublisherUrl(String publisherNotifyUrl) {
        State.singleton().setPublisherLink(publisherNotifyUrl);
    }

    /**
     * Sets the table of tag keywords.
     * @param keywords
     */
    public static void setTagKeywords(HashMap<String, String> keywords) {
        State.singleton().setM2mKeywords(keywords);
    }

    /**
     * Returns the table of tag keywords.
     * 
     * @return the current table of tag keywords.
     */
    public static HashMap<String, String> getTagKeywords() {
        return State.singleton().getM2mKeywords();
    }

    /**
     * Sets the end user id, typically the login name or equivalent uniquely identifiable id.
     * @param publisherUserId
     */
    public static void setPublisherUserId(String publisherUserId) {
        final M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());

        m2mConfig.setPublisherUserId(publisherUserId);

        //commit these changes to persistence.
        m2mConfig.commit(getContext());
    }

    /**
     * The android drawable value for the icon to use when posting notifications to the android notification manager.
     * @param drawableId
     */
    public static void setNotificationDrawableId(int drawableId) {
        final M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());

        m2mConfig.setNotificationDrawableId(drawableId);

        //commit these changes to persistence.
        m2mConfig.commit(getContext());
    }

    /**
     * To be called from publisher activity onResume().<br>
     * Tells the service that the app is in the foreground.
     */
    public static void onForeground() {
        M2MServiceUtil.onForeground(getContext());
    }

    /**
     * To be called from publisher activity onPause().<br>
     * Sets the state of the app to be backgrounded and updates the service state.
     */
    public static void onBackground() {
        final Context context = getContext();
        State.singleton().setForeground(false);
        M2MServiceUtil.updateServiceState(context.getApplicationContext());
    }

    /**
     * Sets the opt-in for enabling GPS geofencing services.
     * 
     * If set to true, the method starts the geofencing service in the background 
     * on this device; else, if set to false, this method stops the geofencing service
     * 
     * @param optInForLocation the true or false value to set.
     */
    public static void setOptInForGeofencing(boolean optInForLocation) {
        final Context context = getContext();
        final M2MSvcConfig config = M2MSvcConfig.instance(context);

        config.setOptInForGeofencing(optInForLocation);

        //commit these changes to persistence.
        config.commit(getContext());

        if(optInForLocation) {
            LocationFixService.startService(context);
        }
        else {
            LocationFixService.stopService();
        }
    }

    /**
     * Sets the opt-in preference for push notifications.
     * 
     * @param optIn the true or false value to set.
     */
    public static void setOptInForPush(boolean optIn) {
        final M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());

        m2mConfig.setOptInForPush(optIn);

        //commit these changes to persistence.
        m2mConfig.commit(getContext());
    }

    /**
     * Sets the demo mode flag in the environment.
     * 
     * @param demoModeOn the true or false value to set.
     */
    public static void setDemoMode(boolean demoModeOn) {
        final M2MSvcConfig m2mConfig = M2MSvcConfig.instance(getContext());
        m2mConfig.setDemoModeOn(demoModeOn);
        //commit these changes to persistence.
        m2mConfig.commit(getContext());
    }

    /**
     * Returns the configuration object, so that publisher can do his\her own settings changes.
     * 
     * @return M2MConfig
     */
    public static M2MConfig getConfig() {
        return M2MSvcConfig.instance(getContext());
    }

    /**
     * Returns the application context stored by setContext(),
     * else throws a RuntimeException.
     * 
     * @return the Context
     */
    private static Context getContext() {
        final Context context = State.singleton().getContext();
        if (context == null) {
            throw new RuntimeException("M2MBeaconMonitor.setContext() must be called first.");
        }
        return context; // app context
    }

}
