/*
 * Shows a settings prompt whose text is chosen by a numeric type, and whose positive button opens
 * the activity for a given intent action. Before showing, a flag in the private "tq1" preferences
 * file is read. The first check creates it as false. Only the negative button sets it to true, and
 * after that no prompt of any type is shown again.
 */
package com.nornedex.marsh.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nornedex.marsh.R;

import nornedex.android.sdk.common.TQUserDialog;

public class UserDialog implements TQUserDialog {

    @Override
    public void showSettingsDialog(Context context, String action, int dialogType) {
        // Copied to final locals so the anonymous button listeners can capture them.
        final Context fContext = context;
        final String fAction = action;

        // The positive button, or closing the dialog any other way, leaves the flag false, so the
        // prompt appears again on the next call.
        if (!didUserDismissedAnyDialog(fContext)) {
            String alert = null;
            // Types 0 to 4 each pick their own message. Any other type leaves alert null, and that
            // null is still passed to the builder.
            switch (dialogType) {
                case 0:
                    alert = context.getString(R.string.geotrigger_alert_0);
                    break;
                case 1:
                    alert = context.getString(R.string.geotrigger_alert_1);
                    break;
                case 2:
                    alert = context.getString(R.string.geotrigger_alert_2);
                    break;
                case 3:
                    alert = context.getString(R.string.geotrigger_alert_3);
                    break;
                case 4:
                    alert = context.getString(R.string.geotrigger_alert_4);
                    break;
                default:
                    break;
            }


            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(alert);


            dialogBuilder.setPositiveButton(
                    context.getString(R.string.geotrigger_alerts_change),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            fContext.startActivity(new Intent(fAction));
                        }
                    }
            );

            dialogBuilder.setNegativeButton(
                    context.getString(R.string.geotrigger_alerts_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            SharedPreferences settings = fContext.getSharedPreferences("tq1", Context.MODE_PRIVATE);
                            settings.edit().putBoolean("user_dismissed_tq1_dialog", true).apply();
                        }
                    }
            );

            dialogBuilder.show();
        }
    }



    private boolean didUserDismissedAnyDialog(Context context){
        // When the key is missing, false is stored first so later calls find it, and false is
        // returned.
        boolean answer = false;

        SharedPreferences settings = context.getSharedPreferences("tq1", Context.MODE_PRIVATE);
        if (settings.contains("user_dismissed_tq1_dialog")){
            // We know the user status
            answer = settings.getBoolean("user_dismissed_tq1_dialog", true);
        } else {
            // Create new on start
            settings.edit().putBoolean("user_dismissed_tq1_dialog", false).apply();
        }

        return answer;
    }
}
