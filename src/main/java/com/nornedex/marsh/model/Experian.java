/*
 * Checks an email address with a remote validation service and reports the result to a listener,
 * showing an alert dialog when the address is not verified. The address and a timeout are posted
 * as a JSON body, and the reply's "Certainty" value selects one branch. "verified" calls
 * onSuccessVerified. "unknown" and "undeliverable" show an OK dialog. "illegitimate" offers the
 * first suggested correction with Replace and Cancel buttons. "disposable" and "unreachable" show
 * a dismiss dialog. Any other value calls no listener method.
 */
package com.nornedex.marsh.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.aisle411.mapsdk.Log;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nornedex.marsh.R;
import com.nornedex.marsh.utils.ApplicationHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Experian {

    /**
     * One method per outcome. onSuccessReplace reports the suggested correction and whether the
     * user picked Replace.
     */
    public interface ExperianListener {
        public void onSuccessVerified(String status, boolean valid);
        public void onSuccessUnknown(String status, boolean alerted);
        public void onSuccessReplace(String status, boolean alerted, String correction, boolean replace);
        public void onFailure(Throwable error);
    }

    public static void validateWithExperian(String email, final Context ctx, final ExperianListener listener) {

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("Email", email);
            jsonParams.put("Timeout", "5");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // If the body cannot be encoded, the request is not sent and the listener is never
            // called.
            StringEntity entity = new StringEntity(jsonParams.toString());
            ApplicationHttpClient.postExperianValidation(entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String content) {
                    try {
                        JSONObject jsonObj = new JSONObject(content);
                        // A reply without "Certainty" throws here and is reported through
                        // onFailure.
                        String status = jsonObj.getString("Certainty");

                        /*****************
                        /* Status: verified
                         *****************/
                        if(status.equals("verified")){
                            listener.onSuccessVerified(status, true);
                        }

                        /*****************
                         * Status: unknown/undeliverable
                         *****************/
                        if(status.equals("unknown") || status.equals("undeliverable")){
                            // Not cancelable, so only the OK button closes it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setMessage(R.string.email_unknown)
                                    .setTitle(R.string.email_unknown_title)
                                    .setCancelable(false)
                            .setPositiveButton(R.string.general_alert_ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                            AlertDialog alert = builder.create();
                            alert.show();
                            // Called, with alerted true, as soon as the dialog is shown rather
                            // than after the user presses OK.
                            listener.onSuccessUnknown(status, true);
                        }

                        /*****************
                         * Status: disposable/unreachable/illegitimate
                         *****************/
                        if(status.equals("disposable") || status.equals("unreachable") || status.equals("illegitimate")){
                            if(status.equals("illegitimate")){
                                // Get correction suggestion
                                JSONArray jArrCorrections = jsonObj.getJSONArray("Corrections");
                                // An empty or missing Corrections array throws here, so onFailure
                                // runs and no dialog appears.
                                final String firstCorrection = jArrCorrections.getString(0);

                                Resources res = ctx.getResources();

                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                // The suggestion is appended directly after the resource message
                                // text.
                                builder.setMessage(res.getString(R.string.email_illegitimate_with_suggestion) + firstCorrection)
                                        .setTitle(R.string.email_illegitimate_title)
                                        .setCancelable(false)
                                        .setNegativeButton(R.string.general_alert_cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Cancel reports replace false and Replace reports
                                                // true, both with alerted false. The dialog cannot
                                                // be cancelled otherwise, so exactly one of the two
                                                // runs.
                                                listener.onSuccessReplace(status, false, firstCorrection, false);
                                                dialog.cancel();
                                            }
                                        })
                                        .setPositiveButton(R.string.replace_button, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                listener.onSuccessReplace(status, false, firstCorrection, true);
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                // Disposable and unreachable addresses get a dismiss-only dialog.
                                // onSuccessUnknown is called with alerted false right after it is
                                // shown.
                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                builder.setMessage(R.string.email_illegitimate)
                                        .setTitle(R.string.sorry_button)
                                        .setCancelable(false)
                                .setPositiveButton(R.string.general_alert_dismiss, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                                listener.onSuccessUnknown(status, false);
                            }
                        }
                    } catch (JSONException e) {
                        // Also covers a reply that is not valid JSON.
                        listener.onFailure(e);
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // Network errors are logged and passed to the listener unchanged.
                    Log.a("%s", "error");
                    listener.onFailure(error);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
