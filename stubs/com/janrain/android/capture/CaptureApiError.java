// Stand-in for the sign-in service's error (com.janrain.android.capture.CaptureApiError): the error code and the service's answer.
package com.janrain.android.capture;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureApiError extends Exception {

	public static final String MERGE_FLOW = "email_address_in_use";
	public static final String TWO_STEP_REGISTRATION = "social_registration_required";

	public final String error;
	public final String error_description;
	public final JSONObject raw_response;

	CaptureApiError(String error, String description, JSONObject details) {
		super(error + ": " + description);
		this.error = error;
		this.error_description = description;
		raw_response = details == null ? new JSONObject() : details;
		try {
			raw_response.put("stat", "error").put("error", error).put("error_description", description);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A social sign-in whose e-mail already has an account: that account's password links the two. */
	public boolean isMergeFlowError() {
		return MERGE_FLOW.equals(error);
	}

	/** A social sign-in without an account: registering with the social registration token creates one. */
	public boolean isTwoStepRegFlowError() {
		return TWO_STEP_REGISTRATION.equals(error);
	}

	public JSONObject getPreregistrationRecord() {
		return raw_response.optJSONObject("prereg_fields");
	}

	public String getSocialRegistrationToken() {
		return raw_response.optString("registration_token", null);
	}
}
