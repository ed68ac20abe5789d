/*
 * Stores and clears the signed-in user's profile in the app's default SharedPreferences and routes
 * Jump sign-in results to a listener set by the owning activity. The owner must call
 * setSignInResultListener before any result arrives, and setProvider before sign-in so onSuccess
 * can record the login type and social provider. onSuccess reads the Jump signed-in record into
 * saveLoginDataLocal, then notifies the listener. onFailure either starts Jump's merge-flow UI,
 * opens RegistrationActivity for two-step registration, or passes the error on. logoutAttributes
 * undoes what saveLoginDataLocal wrote and closes any active Facebook session.
 */
package com.nornedex.marsh.signin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.Session;
import com.janrain.android.Jump;
import com.janrain.android.capture.CaptureRecord;

import org.json.JSONException;

public class MySignInResultHandler implements Jump.SignInResultHandler, Jump.SignInCodeHandler {

	/**
	 * Callback the owning screen implements; onSuccess and the final branch of onFailure call it
	 * without a null check.
	 */
	public interface MySignInResultHandlerListener {
		public void onError(Jump.SignInResultHandler.SignInError error);
		public void onSignInSuccess(CaptureRecord user);
	}
	/**
	 * Context for preferences and for starting activities; onFailure also finishes this activity
	 * in the two-step case.
	 */
	Activity mActivity;
	/**
	 * Login type and social provider that onSuccess stores; both stay at their defaults (0 and
	 * null) unless setProvider is called.
	 */
	int mProvider;
	String mSocialProvider;
	
	private MySignInResultHandlerListener signInResultListener;

	public static final String PREFS_KEY_LOGIN_USERNAME = "login_username";
	public static final String PREFS_KEY_LOGIN_EMAIL = "login_email";
	public static final String PREFS_KEY_LOGIN_TYPE = "login_type";
	public static final String PREFS_KEY_LOGGED = "logged";
	public static final String PREFS_KEY_SOCIAL_PROVIDER = "social_provider";
	public static final String PREFS_KEY_IS_REGISTERED = "is_registered";
	public static final String PREFS_KEY_COUPONS_TOKEN = "coupons_access_token";
	public static final String PREFS_KEY_ALT_ID = "alt_id";
	public static final String PREFS_KEY_FIC_ID = "fic_id";
	public static final String PREFS_KEY_FIRST_NAME = "first_name";
	public static final String PREFS_KEY_LAST_NAME = "last_name";
	public static final String PREFS_KEY_USER_CHANGED = "user_changed";
	public static final String PREFS_KEY_FIRST_COUPON = "first_coupon_clipped";
	
	/**
	 * The username parameter is not stored; the display name is built from firstName and lastName
	 * instead, e.g. "Ana" and "Ruiz" give "Ana Ruiz". ficId must not be null because its length is
	 * read.
	 */
	public void saveLoginDataLocal(String username, String email, int type, String provider, String ficId, String firstName,
				String lastName){
		//save local data
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREFS_KEY_LOGIN_USERNAME, firstName + " " + lastName);
		editor.putString(PREFS_KEY_LOGIN_EMAIL, email);
		editor.putInt(PREFS_KEY_LOGIN_TYPE, type);
		editor.putString(PREFS_KEY_SOCIAL_PROVIDER, provider);
		editor.putString(PREFS_KEY_FIRST_NAME, firstName);
		editor.putString(PREFS_KEY_LAST_NAME, lastName);
		editor.putBoolean(PREFS_KEY_IS_REGISTERED, true);
		editor.putBoolean(PREFS_KEY_LOGGED, false);
		editor.putBoolean(PREFS_KEY_USER_CHANGED, true);
		editor.putBoolean(PREFS_KEY_FIRST_COUPON, false);
		//save fic id, with valid verification digit
		if(ficId.length()==12)
		{
			editor.putString(PREFS_KEY_FIC_ID, ficId);
		}
		else if(ficId.length()==11)
		{
			//compute the verification digit (weights 3,1,3,...) and append it
			int rt1 = Character.getNumericValue(ficId.charAt(0)) * 3;
			int rt2 = Character.getNumericValue(ficId.charAt(1)) * 1;
			int rt3 = Character.getNumericValue(ficId.charAt(2)) * 3;
			int rt4 = Character.getNumericValue(ficId.charAt(3)) * 1;
			int rt5 = Character.getNumericValue(ficId.charAt(4)) * 3;
			int rt6 = Character.getNumericValue(ficId.charAt(5)) * 1;
			int rt7 = Character.getNumericValue(ficId.charAt(6)) * 3;
			int rt8 = Character.getNumericValue(ficId.charAt(7)) * 1;
			int rt9 = Character.getNumericValue(ficId.charAt(8)) * 3;
			int rt10 = Character.getNumericValue(ficId.charAt(9)) * 1;
			int rt11 = Character.getNumericValue(ficId.charAt(10)) * 3;
			int sumRt = rt1 + rt2 + rt3 + rt4 + rt5 + rt6 + rt7 + rt8 + rt9 + rt10 + rt11;
			// Example: "12345678901" gives 3+2+9+4+15+6+21+8+27+0+3 = 98, remainder 8, digit 10-8
			// = 2, stored as "123456789012".
			int resto = sumRt % 10;
			int digitoVerificador = 10 - resto;			
			int verificationDigit = 0;
			// A remainder of 0 would give 10, which is not one digit, so it maps to 0.
			if(digitoVerificador==10)
			{
				verificationDigit=0;	
			}
			else
			{
				verificationDigit=digitoVerificador;
			}
			String completeFic = ficId.concat(Integer.toString(verificationDigit));
			editor.putString(PREFS_KEY_FIC_ID, completeFic);
		}
		// commit writes synchronously, so the values are readable as soon as this returns.
		editor.commit();
	}
	
	public void logoutAttributes(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		SharedPreferences.Editor editor = prefs.edit();
		// Writing null through the editor removes the string keys, so later reads fall back to
		// their defaults.
		editor.putString(PREFS_KEY_LOGIN_USERNAME, null);
		editor.putString(PREFS_KEY_LOGIN_EMAIL, null);
		editor.putInt(PREFS_KEY_LOGIN_TYPE, -1);
		editor.putString(PREFS_KEY_SOCIAL_PROVIDER, null);
		editor.putString(PREFS_KEY_FIC_ID, null);
		editor.putString(PREFS_KEY_FIRST_NAME, null);
		editor.putString(PREFS_KEY_LAST_NAME, null);
		editor.putBoolean(PREFS_KEY_IS_REGISTERED, false);
		editor.putBoolean(PREFS_KEY_LOGGED, false);
		editor.putString(PREFS_KEY_COUPONS_TOKEN, null);
		editor.putBoolean(PREFS_KEY_USER_CHANGED, true);
		editor.putBoolean(PREFS_KEY_FIRST_COUPON, false);
		// These two flags are only reset here; no shown code sets them.
		editor.putBoolean("got_fic", false);
		editor.putBoolean("got_altID", false);
		editor.commit();
		
		//facebook session
		Session session = Session.getActiveSession();
		if(session!=null){
			session.closeAndClearTokenInformation();
		}
		// Clearing the active session as well ensures a later Facebook login starts a fresh
		// session.
		Session.setActiveSession(null);
	}

	MySignInResultHandlerListener getSignInResultListener() {
		return signInResultListener;
	}

	void setSignInResultListener(MySignInResultHandlerListener signInResultListener) {
		this.signInResultListener = signInResultListener;
	}

	public MySignInResultHandler(Activity act) {
		mActivity = act;
	}
	
	public void setProvider(int provider, String socialProvider) {
		mProvider = provider;
		mSocialProvider = socialProvider;
	}
	
	public int getProvider() {
		return mProvider;
	}
	
	public Activity getActivity() {
		return mActivity;
	}
	
	public void onCode(String code) {
	}

	public void onSuccess() {
		CaptureRecord userRecord = Jump.getSignedInUser();
		try {
			// If any of these fields is missing, getString throws and nothing is saved, but the
			// listener below is still told of success.
			saveLoginDataLocal(userRecord.getString("displayName"), userRecord.getString("email"), mProvider, mSocialProvider, userRecord.getString("freshIdeasCardNumber"), userRecord.getString("givenName"), userRecord.getString("familyName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		signInResultListener.onSignInSuccess(Jump.getSignedInUser());
	}
	
	public void onFailure(Jump.SignInResultHandler.SignInError error) {
		if(error.reason == Jump.SignInResultHandler.SignInError.FailureReason.CAPTURE_API_ERROR && error.captureApiError.isMergeFlowError()) {
			// Passing this as the handler routes the merge flow's result back into onSuccess or
			// onFailure.
			Jump.startDefaultMergeFlowUi(mActivity, error, this);
		} else if(error.reason == Jump.SignInResultHandler.SignInError.FailureReason.CAPTURE_API_ERROR && error.captureApiError.isTwoStepRegFlowError()) {
			System.out.println(error.captureApiError.getPreregistrationRecord().toString());
			// A signed-in record may not exist yet in this case; only then are its fields saved,
			// with type 0 and no provider.
			CaptureRecord userRecord = Jump.getSignedInUser();
			if(userRecord != null){
				try {
					saveLoginDataLocal(userRecord.getString("displayName"), userRecord.getString("email"), 0 , null, userRecord.getString("freshIdeasCardNumber"), userRecord.getString("givenName"), userRecord.getString("familyName"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The pre-registration record and social token let RegistrationActivity prefill its
			// fields and register straight away.
			Intent i = new Intent(mActivity, RegistrationActivity.class);
			i.putExtra("preregistrationRecord", error.captureApiError.getPreregistrationRecord().toString());
			i.putExtra("socialRegistrationToken", error.captureApiError.getSocialRegistrationToken());
            // CLEAR_TOP together with finish removes the current screen so back does not return to
            // the failed sign-in.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mActivity.startActivity(i);
            mActivity.finish();
		}
		else
		{
			signInResultListener.onError(error);	
		}
		
	}
}
