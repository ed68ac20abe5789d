// Stand-in for the sign-in library (com.janrain.android.Jump): signs in and registers through the in-process service of capture.Capture and keeps the signed-in record.
package com.janrain.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.janrain.android.capture.Capture;
import com.janrain.android.capture.CaptureApiError;
import com.janrain.android.capture.CaptureRecord;

import org.json.JSONObject;

/**
 * Turns every sign-in, registration and merge into one Capture call, whose result reaches the
 * handler on the main thread. A success also sets the signed-in user in memory only; it reaches
 * disk only through saveToDisk. Cancelling a dialog reports AUTHENTICATION_CANCELED.
 */
public class Jump {

	public enum TraditionalSignInType { EMAIL }

	public interface SignInResultHandler {
		void onSuccess();

		void onFailure(SignInError error);

		class SignInError {
			public enum FailureReason { CAPTURE_API_ERROR, AUTHENTICATION_CANCELED }

			public final FailureReason reason;
			public final CaptureApiError captureApiError;

			SignInError(FailureReason reason, CaptureApiError captureApiError) {
				this.reason = reason;
				this.captureApiError = captureApiError;
			}
		}
	}

	public interface SignInCodeHandler {
		void onCode(String code);
	}

	private interface ServiceCall {
		CaptureRecord run() throws CaptureApiError;
	}

	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static JumpConfig config;
	private static CaptureRecord signedInUser;

	public static void init(Context context, JumpConfig jumpConfig) {
		config = jumpConfig;
		Capture.init(context);
		loadFromDisk(context);
	}

	public static CaptureRecord getSignedInUser() {
		return signedInUser;
	}

	public static void signOutCaptureUser(Context context) {
		signedInUser = null;
	}

	public static void saveToDisk(Context context) {
		if (signedInUser == null) {
			CaptureRecord.deleteFromDisk(context);
		} else {
			signedInUser.saveToDisk(context);
		}
	}

	public static void loadFromDisk(Context context) {
		signedInUser = CaptureRecord.loadFromDisk(context);
	}

	public static void performTraditionalSignIn(final String signInName, final String password, SignInResultHandler handler, final String mergeToken) {
		answer(handler, () -> Capture.signIn(signInName, password, mergeToken));
	}

	public static void registerNewUser(final JSONObject newUser, final String socialRegistrationToken, SignInResultHandler handler) {
		answer(handler, () -> Capture.register(newUser, socialRegistrationToken));
	}

	/** Stands for the provider's sign-in page: asks for the provider account's name and e-mail. */
	public static void showSignInDialog(Activity activity, final String provider, final SignInResultHandler handler) {
		final EditText name = field(activity, "Name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		final EditText email = field(activity, "E-mail", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		form.addView(name);
		form.addView(email);
		ask(activity, "Sign in with " + provider, form, handler, () -> {
			String[] names = name.getText().toString().trim().split("\\s+", 2);
			return Capture.socialSignIn(provider, email.getText().toString().trim(), names[0], names.length > 1 ? names[1] : "");
		});
	}

	/** Asks for the password of the account that has the social sign-in's e-mail, and links the two on success. */
	public static void startDefaultMergeFlowUi(Activity activity, SignInResultHandler.SignInError error, final SignInResultHandler handler) {
		final String email = error.captureApiError.raw_response.optString("existing_email");
		final String mergeToken = error.captureApiError.raw_response.optString("merge_token");
		final EditText password = field(activity, "Password", InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ask(activity, "Sign in as " + email + " to link the accounts", password, handler,
				() -> Capture.signIn(email, password.getText().toString(), mergeToken));
	}

	private static EditText field(Context context, String hint, int variation) {
		EditText field = new EditText(context);
		field.setHint(hint);
		field.setInputType(InputType.TYPE_CLASS_TEXT | variation);
		return field;
	}

	private static void ask(Activity activity, String title, android.view.View form, final SignInResultHandler handler, final ServiceCall call) {
		new AlertDialog.Builder(activity).setTitle(title).setView(form)
				.setPositiveButton("Sign in", (dialog, which) -> answer(handler, call))
				.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
				.setOnCancelListener(dialog -> handler.onFailure(
						new SignInResultHandler.SignInError(SignInResultHandler.SignInError.FailureReason.AUTHENTICATION_CANCELED, null)))
				.show();
	}

	/** Runs the service call and answers on the main thread, as after a round trip: the record becomes the signed-in user. */
	private static void answer(final SignInResultHandler handler, ServiceCall call) {
		CaptureRecord record = null;
		CaptureApiError error = null;
		try {
			// Runs on the caller's thread, so from a dialog button it blocks the main thread,
			// which a real network request could not. Unchecked exceptions from Capture reach the
			// caller, not the handler.
			record = call.run();
		} catch (CaptureApiError e) {
			error = e;
		}
		final CaptureRecord signedIn = record;
		final CaptureApiError failure = error;
		MAIN.post(() -> {
			if (failure == null) {
				signedInUser = signedIn;
				handler.onSuccess();
			} else {
				handler.onFailure(new SignInResultHandler.SignInError(SignInResultHandler.SignInError.FailureReason.CAPTURE_API_ERROR, failure));
			}
		});
	}
}
