/*
 * Fires a POST at a given pixel URL with no form body. The response is not read, and
 * onResponseSuccess returns null instead of a Result.
 */
package com.nortafen.m2m.internal.network;

import android.content.Context;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionTrackingNetTask
        extends NetworkTask<ImpressionTrackingNetTask.Request, ImpressionTrackingNetTask.Result> {

    private static final String LOG_TAG =
            "m2m." + ImpressionTrackingNetTask.class.getSimpleName();

    public ImpressionTrackingNetTask(Request requestParams) {
        super(requestParams);
    }

    @Override
    protected HttpRequest buildHttpRequest() {
        // The pixel URL is used exactly as given, with no host prefix and no parameters.
        return new HttpPost(requestParams.pixelUrl);
    }

    @Override
    protected ImpressionTrackingNetTask.Result onResponseSuccess(HttpResponse response)
            throws NetworkTask.Exception {
        // Null whatever the response holds, so callers get no Result from this task.
        return null;
    }

    public static class Request extends NetworkTask.Request {

        /**
         * Package-private and set only by the constructor.
         */
        String pixelUrl;

        public Request(Context context, String pixel) {
            super(context);
            this.pixelUrl = pixel;
        }

    }

    public static class Result extends NetworkTask.Result {
        public Result(Context context, JSONObject responseJson) throws JSONException {
            super(context, responseJson);
        }
    }



}
