package com.nornedex.marsh;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.janrain.android.Jump;
import com.janrain.android.JumpConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nornedex.marsh.utils.Constants;

import java.util.UUID;

import nornedex.android.sdk.common.TQLifecycleListener;

public class MarshApplication extends Application {
	
	private static MarshApplication instance;
	private Tracker tracker;

	private ActivityLifecycleCallbacks mListener = null;
	private boolean mBound = false;
	//Manages current activity in background tasks
	protected ServiceConnection mServerConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be the LocalBinder of TQLifecycleListener, or this cast throws
			// ClassCastException.
			TQLifecycleListener.LocalBinder mLocalBinder = (TQLifecycleListener.LocalBinder)service;
			mBound = true;
			mListener = mLocalBinder.getInstance();
			// Callbacks are registered only once the asynchronous bind completes, so activities
			// created before that are not reported.
			registerActivityLifecycleCallbacks(mListener);
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBound = false;
			mListener = null;
		}
	};
	
	public MarshApplication() {
		// getInstance returns null, and getContext throws, until the framework constructs this
		// object.
		instance = this;
	}
	
	/**
	 * Synchronized so that concurrent first calls still create only one tracker.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(Constants.GOOGLE_ANALYTICS_TRACKER_ID);
		}
		return tracker;
	}
	
	public static MarshApplication getInstance() {
        return instance;
    }

	// Builds a device identifier from the telephony ids, the Android id and a UUID derived from them
	public String getUID() {
		TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Concatenating with "" turns a null id into the text "null", so the hashCode calls below
		// never throw.
		String tmDevice = "" + tm.getDeviceId();
		String tmSerial = "" + tm.getSimSerialNumber();
		String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// The high 64 bits come from the Android id hash. The low 64 bits are the device hash
		// shifted up, ORed with the serial hash's 32 bits. For example, device hash 1 and serial
		// hash 2 give 0x0000000100000002.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
		String deviceId = deviceUuid.toString();
		return tmDevice + "-" + tmSerial + "-" + androidId + "-" + deviceId;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Intent intent = new Intent(getApplicationContext(), TQLifecycleListener.class);
		// BIND_AUTO_CREATE starts the lifecycle service if it is not running. The connection
		// callbacks above arrive later.
		bindService(intent, mServerConn, Context.BIND_AUTO_CREATE);
		
		// Create global configuration and initialize ImageLoader with this configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.build();
		// Initialised once at startup so that later ImageLoader calls find a configuration.
		ImageLoader.getInstance().init(config);
		
		configureJump();
	}
	
	public static Context getContext(){
		// Relies on instance already being set by the constructor.
		return instance.getApplicationContext();
	}
	
	private void configureJump() {
		JumpConfig config = new JumpConfig();
		config.engageAppId = Constants.JANRAIN_ENGAGE_APP_ID;
		config.captureDomain = Constants.JANRAIN_CAPTURE_DOMAIN;
		config.captureClientId = Constants.JANRAIN_CAPTURE_CLIENT_ID;

		// optional fields
		config.captureLocale = "en-US";

		// only required if you AND user can use a traditional signin
		config.captureTraditionalSignInFormName = "userInformationForm";
		config.traditionalSignInType = Jump.TraditionalSignInType.EMAIL;

		// only required if you AND user can use a traditional signin AND
		// you build a completely Native flow
		config.captureAppId = Constants.JANRAIN_CAPTURE_APP_ID;
		config.captureFlowName = "standard";
		config.captureFlowVersion = Constants.JANRAIN_CAPTURE_FLOW_VERSION;

		// only required if you AND allow user registration from native
		// signin
		config.captureSocialRegistrationFormName = "socialRegistrationForm";

		// only required if you AND allow user registration (social or
		// traditional) from native signin AND you make use of custom
		// widget embedding in native traditional registration
		config.captureTraditionalRegistrationFormName = "registrationForm";

		// only required if you AND allow user profile edit from native
		// settings
		config.captureEditUserProfileFormName = "editProfileForm";

		// only required if you AND allow user registration (traditional
		// only) AND you are using a scheme that does not provide
		// verification
		config.captureEnableThinRegistration = Constants.JANRAIN_CAPTURE_ENABLE_THIN_REGISTRATION;

		// only required if you AND use traditional signin AND offer a
		// way for users to retrieve lost passwords
		config.captureForgotPasswordFormName = "forgotPasswordForm";

		config.captureResendEmailVerificationFormName = "resendVerificationForm";

		Jump.init(this, config);
	}

}
