package com.nortafen.m2m.internal;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.data.M2mConstants;

public class UiUtil {

    /**
     * Resource id used to build the notification sound URI.
     */
    public static int soundResId;
    private static final int MAX_TITLE_CHARS = 30;

    private UiUtil() {

    }

    @SuppressLint("InlinedApi")
    public static void sendNotification(Context mcontext, int id, String title, String message)
            throws ClassNotFoundException {
        Context ctx = mcontext.getApplicationContext();

        int appIconId = M2MSvcConfig.instance(ctx).getNotificationDrawableId();
        M2MSvcConfig.instance(mcontext);
        String packageName = ctx.getPackageName();

        Intent resultIntent;
        PendingIntent resultPendingIntent;

        // setPackage limits resolution to this app's own copy of M2MWebViewActivity.
        resultIntent = new Intent(ctx, M2MWebViewActivity.class);
        // Explicitly set M2MWebViewActivity class to current package to resolve any conflict in
        // intent resolution for com.nortafen.m2m.internal.M2MWebViewActivity
        resultIntent.setPackage(packageName);

        resultIntent.setAction(M2mConstants.ACTION_DISPLAY_INTERSTITIAL);
        // FLAG_ACTIVITY_NO_HISTORY:
        //          The activity is not kept in the history stack once the user leaves it.
        // FLAG_ACTIVITY_NEW_TASK:
        //          When using this flag, the activity will be put on its own fresh task.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);

        resultIntent.putExtra("id", id);
        resultIntent.putExtra("m2m_entry", true);
        resultIntent.putExtra("message", message);
        resultIntent.putExtra("title", title);
        M2MServiceUtil.addIntentSignature(mcontext, resultIntent);

        // The request code is the notification id, so each id gets its own PendingIntent. A new
        // notification under the same id updates its extras.
        resultPendingIntent = PendingIntent.getActivity(ctx, id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setContentTitle(title)
                        .setContentIntent(resultPendingIntent)
                        .setSmallIcon(appIconId)
                        .setContentText(message); // Set the intent that will fire when the user taps
        // the notification

        // expandable big text style
        NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();
        bts.bigText(message);
        mBuilder.setStyle(bts);

        // The sound, defaults and flags below are set on the built Notification, after build(), so
        // they override what the builder produced.
        Notification n = mBuilder.build();

        // Lets set the custom notification sound if one is set
        if (soundResId != 0) {
            n.sound = Uri.parse("android.resource://" + packageName + "/" + soundResId);
        }

        // default vibration and lights, and the default sound when no custom one is set
        n.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS
                | (soundResId == 0 ? Notification.DEFAULT_SOUND : 0);

        // auto dismiss
        n.flags = Notification.FLAG_AUTO_CANCEL;

        // The flags are assigned, not OR-ed, so any flags the builder set are replaced by
        // FLAG_AUTO_CANCEL alone.
        NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // id allows you to update the notification later on.
        mNotificationManager.notify(id, n);

    }

    /**
     * trims the input string to the text up to and including the first appearance of any of ".,!"
     * if the text before that delimiter is longer than 30 chars, the input is trimmed to 30 chars and then
     * trimmed back to the text before the last space.
     *
     * @param message -- the input text
     * @return
     */
    public static String getTitle(String message) {
        // notification title has to be short and intelligible - crop at first delimiter
        String resultTitle = "";

        if (message != null) {
            if (message.length() <= MAX_TITLE_CHARS) {
                resultTitle = message;
            } else {
                // Example: "Save 20% today, on all items in store now" (41 chars) gives
                // result[0]="Save 20% today". That is 14 chars, so the title becomes "Save 20%
                // today," with the comma included.
                String[] result = message.split("[,!.]");

                if (result[0].length() <= MAX_TITLE_CHARS) {
                    if (message.length() > result[0].length())
                        // include the delimiter in the title
                        resultTitle = message.substring(0, result[0].length() + 1);
                } else {
                    // we lost a word, so crop back to the space just before max chars
                    String mt = message.substring(0, MAX_TITLE_CHARS);
                    // find last space within max chars and crop there
                    int brk = mt.lastIndexOf(" ");
                    // Example: "Fresh produce deals available this weekend only" has no delimiter.
                    // Cropping to 30 chars ends in a space at index 29, which gives "Fresh produce
                    // deals available".
                    if (brk == -1) {
                        // no break was found, crop at max chars
                        resultTitle = mt;
                    } else {
                        mt = mt.substring(0, brk);
                        resultTitle = mt;
                    }
                }
            }
        }

        return resultTitle;
    }

    /**
     * Given a title string, derive the message by removing the starting substring of title
     *
     * @param message
     * @param title
     * @return
     */
    public static String getMessage(String message, String title) {
        // Example: title "Save 20% today," (15 chars) leaves " on all items in store now", keeping
        // its leading space. The title's text is not compared, only its length is used.
        String resultBody = "";

        if (message != null && title.length() <= message.length()) {
            resultBody = message.substring(title.length(), message.length());
        }

        return resultBody;
    }
}
