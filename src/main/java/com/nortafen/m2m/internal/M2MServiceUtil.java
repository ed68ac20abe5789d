package com.nortafen.m2m.internal;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nortafen.geofencing.Util;
import com.nortafen.geofencing.locations.LocationFixService;
import com.nortafen.m2m.M2MServiceCallback;
import com.nortafen.m2m.geofence.GeofencingBroadcastReceiver;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.DisplayInterstitialActionHandler;
import com.nortafen.m2m.internal.data.M2MSvcConfig;
import com.nortafen.m2m.internal.network.NetworkTask;
import com.nortafen.m2m.internal.network.PublisherInitNetTask;

import java.io.IOException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;

/**
 * Utility methods for intent signing, device identification, service state and SDK initialisation.
 *
 * @see State
 *
 */
public final class M2MServiceUtil {

	public final static String TAG = "inmarket." +M2MServiceUtil.class.getSimpleName();
	/**
	 * One shared receiver instance lets updateServiceState unregister the very object it
	 * registered earlier.
	 */
	public static final GeofencingBroadcastReceiver geofencing_receiver = new GeofencingBroadcastReceiver();

	private M2MServiceUtil() {
		// not used
	}


	/**
	 * M2M PendingIntent attached with m2m.sign.hmac/m2m.sign.uuid that provide a level of security for secure PendingIntent
	 * @param context
	 * @param intent data that are signed
	 * @return true if algorithm verified that the input data were signed by us.
	 */
	public static boolean validateIntentSignature(Context context, Intent intent) {
		M2MSvcConfig config = M2MSvcConfig.instance(context);
		// Hash of nonce with cmdMap
		String uuid = intent.getStringExtra("m2m.sign.uuid");
		String hmac = intent.getStringExtra("m2m.sign.hmac");

		// Algorithm below must be same in both signIntent and validateIntent
		String ourCopy = hash_hmac("HmacSHA1", uuid, config.getNotificationSecret());
		// The check passes only when the hmac extra equals the hex HMAC-SHA1 of the uuid extra
		// under the notification secret. A missing hmac extra gives false, and a missing uuid is
		// hashed as the text "null".
		return ourCopy.equals(hmac);
	}

	/**
	 * Sign data in intent so that we can verify this in onReceive
	 * @param context
	 * @param intent data to sign
	 */
	public static void addIntentSignature(Context context, Intent intent) {
		M2MSvcConfig config = M2MSvcConfig.instance(context);
		// Hash of nonce with cmdMap
		String uuid = UUID.randomUUID().toString();
		// Each call makes a new random nonce, so every signed intent carries its own uuid/hmac
		// pair. validateIntentSignature recomputes this with this class's hash_hmac, so both must
		// give the same hex output.
		String hmac = Util.hash_hmac("HmacSHA1", uuid, config.getNotificationSecret());

		intent.putExtra("m2m.sign.uuid", uuid);
		intent.putExtra("m2m.sign.hmac", hmac);
	}
	
	/**
	 * Hex-encoded HMAC of the string, or an empty string on failure.
	 */
	public static String hash_hmac(String algo, String string, String secret) {
		 String hex="";
		 try {
		  Mac mac = Mac.getInstance(algo);
		  SecretKeySpec secret_key = new javax.crypto.spec.SecretKeySpec(secret.getBytes(), algo);
		  mac.init(secret_key);

		  // Text bytes use the platform default charset, and a null input is hashed as "null".
		  byte[] digest = mac.doFinal((null==string ? "null" : string).getBytes());

		  // Convert raw bytes to Hex
		  StringBuilder hash = new StringBuilder(digest.length*2);
		  for (byte b : digest) { // for each byte in the hash
			  // b & 0xFF maps the signed byte to 0..255, so -1 gives "ff" rather than "ffffffff".
			  // A single digit gets a leading '0', e.g. 10 gives "0a", so a 20-byte SHA-1 digest
			  // becomes 40 characters.
			  String appendee = Integer.toHexString(b & 0xFF);
		   if (appendee.length() == 1) hash.append('0');
		   hash.append(appendee);
		  }
		  hex = hash.toString(); 

		  return hex;
		 } catch (Exception e) {
		  android.util.Log.v(TAG, "Exception ["+ e.getMessage() +"]", e);
		 }
		 // Any failure, such as an unknown algorithm or a bad key, is logged and returned as an
		 // empty string.
		 return "";

	}
	

	/**
	 * Should be called when the currently foreground activity for the {@link android.os.Process} changes
	 * @param inContext
	 */
	public static void onForeground(Context inContext) {
		Log.v(TAG, "entering onForeground()");
		final Context context = inContext.getApplicationContext();
		
		State.singleton()
		.setForeground(true);
		
		updateServiceState(context.getApplicationContext());
		final DisplayInterstitialActionHandler handler = State.singleton()
				.getInterstitialActionHandler();
		if (null != handler) {
			Log.v(TAG, "Attempting to launch interstitial page");
			// Cleared before it runs, so the next foreground does not show the same interstitial
			// again.
			State.singleton()
				.setInterstitialActionHandler(null);
			final ActionHandlerContext actionContext = new ActionHandlerContext();
			actionContext.androidContext(context);
			handler.setContext(actionContext).run();
		} else {
			// run the recently received actions
            Log.v(TAG, "No interstitial page, instead executing the deferred actions");
			// Deferred handlers run on an executor thread, not on the caller's thread.
			ExecutorUtil.executeTask(new Runnable() {
				@Override
				public void run() {
					try {
						ExecutorUtil.executeDeferredActionHandlersSynchronous(context);
					} catch (InterruptedException e) {
						Log.e(TAG, "InterruptedException waiting for \"deferred\" ActionHandler objects to execute.", e);
					}
				}
			});
		}
	}

	/**
	 * Returns the advertising id if available; otherwise calculates a UUID from the device id,
	 * sim serial number and mac address.
	 * @param context
	 * @return
	 */
	public static final String determineUuid(Context  context) {
		String ret = getAdvertisingId(context);
		if (ret != null) {
			ret = ret.toLowerCase();
		} else { // Fallback to legacy UUID generation code
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);


			String tmDevice = "", tmSerial = "";
			if (tm != null) {
				// Concatenating with "" turns a null id into the text "null", so hashCode can
				// still be taken.
				tmDevice = "" + tm.getDeviceId();
				tmSerial = "" + tm.getSimSerialNumber();
			}

			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String wmMac = "";
			if (wm != null) {
				wmMac = "" + wm.getConnectionInfo().getMacAddress();
			}
			// Most significant bits come from the MAC text's hash. The least significant bits put
			// the device id hash in the upper 32 bits and OR in the sim serial hash, widened from
			// int to long.
			UUID deviceUuid = new UUID(wmMac.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
			ret = deviceUuid.toString().toLowerCase();
			// Only this fallback path records its id under "ANDROID_DSM". The advertising id path
			// records "ANDROID_ADID".
			State.singleton().setDeviceUuid(State.DEVICEUUID_DSM, ret);
		}
		return ret;
	}

	private static final String getAdvertisingId(final Context context) {
		String ret = null;

		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
			 ret = null;
		} else {
			// run the Google Play services check in a background thread and wait for it
			synchronized (M2MServiceUtil.class) {
				try {
					ExecutorUtil.executeTask(new Runnable() {
						@Override
						public void run() {
							synchronized (M2MServiceUtil.class) {
								try {
									AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
									State.singleton().setDeviceUuid(State.DEVICEUUID_ADID, adInfo.getId());
									State.singleton().setLimitAdTrackingPref(adInfo.isLimitAdTrackingEnabled());
								} catch (IOException e) {
								} catch (GooglePlayServicesRepairableException e) {
								} catch (GooglePlayServicesNotAvailableException e) {
								} finally {
									M2MServiceUtil.class.notify();
								}
							}
						}
					});
					// Blocks the calling thread until the task notifies. An interrupt ends the
					// wait early, and whatever id State holds is returned.
					M2MServiceUtil.class.wait();
				} catch (InterruptedException e) {
				}
			}
			// When the lookup failed, this is whatever State held before, possibly null, so
			// determineUuid may fall back.
			ret = State.singleton().getDeviceUuid();
		}
		return ret;
	}
	
	/**
	 * Starts/stops IBeacon monitoring and geofencing depending on whether the app is in the
	 * background or foreground
	 * 
	 * @param context
	 */
	public static final void updateServiceState(final Context context) {		
		final M2MSvcConfig config = M2MSvcConfig.instance(context);
		final IBeaconUtil ibu = new IBeaconUtil(context);

		if (State.singleton().isForeground()) {
			// Only a TRUE result starts or stops the beacon service; otherwise it is left as it
			// is.
			if (ibu.verifyBluetooth() == Boolean.TRUE) {
				if( config.monitorInForeground() ) {
					startIBeaconService(context.getApplicationContext());
				} else {
					stopIBeaconService(context.getApplicationContext());
				}
			}
			
			try {
				// Unregistering first means repeated calls leave at most one registration.
				// IllegalArgumentException is expected when it was not registered.
				context.unregisterReceiver(geofencing_receiver);
			} catch (IllegalArgumentException iae) {
				//Because it was already not registered
			}
			
			if(config.isOptedInForGeofencing()){
				LocationFixService.startService(context.getApplicationContext());
				context.registerReceiver(geofencing_receiver, new IntentFilter("LOCATION_NOTIFY_ACTION_NEW"));
			} else {
				LocationFixService.stopService();
			}
		} else {
			if(ibu.verifyBluetooth() == Boolean.TRUE){
				if( config.monitorInBackground() ) {
					startIBeaconService(context.getApplicationContext());
				} else {
					stopIBeaconService(context.getApplicationContext());
				}
			}
			
			try {
				context.unregisterReceiver(geofencing_receiver);
			} catch (IllegalArgumentException iae) {
				//Because it was already not registered
			}
			
			if(config.isOptedInForGeofencing()){
				LocationFixService.startService(context.getApplicationContext());
				context.registerReceiver(geofencing_receiver, new IntentFilter("LOCATION_NOTIFY_ACTION_NEW"));
			} else {
				LocationFixService.stopService();
			}
		}
		
		
	}

	public final static void startIBeaconService(final Context context) {
		// Start and stop check the current state, so repeated calls do not start or stop the
		// service twice.
		if( !isServiceStarted(context.getApplicationContext()) ) {
			IBeaconConsumerService.startService(context.getApplicationContext());
		}
	}

	public final static void stopIBeaconService(final Context context) {
		if( isServiceStarted(context.getApplicationContext()) ) {
			IBeaconConsumerService.stopService(context.getApplicationContext());
		}
	}
	
	public final static boolean isServiceStarted(final Context context) {
		final IBeaconConsumerService.State state = IBeaconConsumerService.getState();
		Log.d("inmarket." +IBeaconConsumerService.class.getSimpleName(), "Current State is "+state);
		return state.isStarted();
	}

	/** 
	 * Ensures that any callback is executed asynchronously.
	 * 
	 * @param context
	 * @param callback
	 */
	public final static void callBack_onM2MServiceConfig(final Context context, final M2MServiceCallback callback, final int err, final String mesg) {
		// A null callback queues nothing.
		if (null != callback) {
			// invoke the callback on the executor
			ExecutorUtil.executeTask(new Runnable() {
				@Override
				public void run() {
					try {
						M2MSvcConfig config = M2MSvcConfig.instance(context);
						// Exceptions from the callback are logged and do not reach the executor.
						callback.onM2MServiceConfig(config, err, mesg);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			});
		}
	}
	
	public final static void initialise(final Context context, final boolean forceInitFlag, final M2MServiceCallback pubUpdateResult) {
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// initialise still queues _initialise after these checks fail. The callback can therefore
		// fire more than once: -50 or -3 first, then the init outcome.
		if(code != ConnectionResult.SUCCESS){
			Log.w(TAG, "inMarket Mobile-to-Mortar unable to start any geofencing services because Google Play Services "
					+ "is not available.  Reason: \"" + GooglePlayServicesUtil.getErrorString(code) + "\"");
			callBack_onM2MServiceConfig(context, pubUpdateResult, M2MServiceCallback.ERR_GOOGLEPLAYSERVICES, GooglePlayServicesUtil.getErrorString(code));
		}
		
		final IBeaconUtil ibu = new IBeaconUtil(context);
		if( ibu.verifyBluetooth() != Boolean.TRUE ){
			String msg = "inMarket Mobile-to-Mortar unable to start any iBeacon monitoring services because BluetoothLE is unavailable";
			Log.e(TAG, msg);
			callBack_onM2MServiceConfig(context, pubUpdateResult, M2MServiceCallback.ERR_BLEUNAVAILABLE, msg);
		}
		
		ExecutorUtil.executeTask(new Runnable() {
			@Override
			public void run() {
				try {
					_initialise(context, forceInitFlag, pubUpdateResult);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Initialise the SDK when the application initially starts or when the configuration settings have changed.
	 * The SDK does not initialise on every app start unless the init interval has expired.
	 *
	 * @param context
	 * @param       forceInitFlag true if the initialisation should always be performed. false if initialisation should be
	 *                            skipped (on app start)
	 * @param pubUpdateResult Optional parameter used for reporting errors and success within a job thread
	 */

	public final static void _initialise(final Context context, final boolean forceInitFlag,
			final M2MServiceCallback pubUpdateResult) {

		final M2MSvcConfig config = M2MSvcConfig.instance(context);
		
		boolean doInit = forceInitFlag;

		if (!doInit) {
			// With the interval not expired, the callback gets 1 "SUCCESS", no request is sent and
			// only the service state is refreshed.
			if (State.isInitIntervalExpired(context)) {
				doInit = true;
			} else {
				if(null != pubUpdateResult){
					callBack_onM2MServiceConfig(context, pubUpdateResult, M2MServiceCallback.SUCCESS, "SUCCESS");
				}
			}
		}
		if (doInit) {
			final PublisherInitNetTask.Request params = new PublisherInitNetTask.Request(context.getApplicationContext());
			params.publisherId = config.getPublisherId();
			params.publisherUserId = config.getPublisherUserId();
			params.enablePushMessage = config.isOptedInForPush();
			params.demoModeOn = config.isDemoModeOn();
			params.geofencingEnabled = config.isOptedInForGeofencing();

			PublisherInitNetTask task = new PublisherInitNetTask(params);
			task.addListener(new NetworkTask.Listener<PublisherInitNetTask.Request, PublisherInitNetTask.Result>() {
				@Override
				public void onSuccess(HttpResponse resp, PublisherInitNetTask.Request params, PublisherInitNetTask.Result result) {
					super.onSuccess(resp, params, result);
					M2MSvcConfig config = result.config;
					// With no config and a status of zero or above, neither state is recorded and
					// no callback is made.
					if (config != null) {
						config.onInitSuccess(params.context);
						postInit(context);
						// notify caller of success
						callBack_onM2MServiceConfig(context, pubUpdateResult, result.status.result, "SUCCESS");
					}
					// request failed validation tests and did not contain a config object
					else if (result.status.result < 0) {
						// record failure and notify caller of error
						M2MSvcConfig cfg = M2MSvcConfig.instance(params.context);
						cfg.onInitFailed(context);
						callBack_onM2MServiceConfig(context, pubUpdateResult, result.status.result, result.error.message);
					}
				}
				
				@Override
				public void onError(HttpResponse response, PublisherInitNetTask.Request request) {
					super.onError(response, request);
					// The failure is recorded against State's context, and the callback reports
					// -2.
					M2MSvcConfig config = M2MSvcConfig.instance(State.singleton()
							.getContext());
					// record failure
					config.onInitFailed(State.singleton().getContext());
					// notify caller
					callBack_onM2MServiceConfig(context, pubUpdateResult, M2MServiceCallback.ERR_GENERICHTTP, "ERR_GENERICHTTP");
				}

				@Override
				public void onException(NetworkTask.Exception ex, PublisherInitNetTask.Request request) {
					super.onException(ex, request);
					M2MSvcConfig config = M2MSvcConfig.instance(State.singleton().getContext());
					// record failure
					config.onInitFailed(State.singleton().getContext());
					// notify caller
					callBack_onM2MServiceConfig(context, pubUpdateResult, M2MServiceCallback.ERR_GENERICHTTP, ex.getMessage());
				}
				
			});
			
			ExecutorUtil.executeTask(task);
		} else {
			Log.d(M2MServiceUtil.class.getCanonicalName(), "No init, init time interval not expired");
			updateServiceState(context.getApplicationContext());
		}
	}

	/**
	 * Updates the service state and triggers fetching locations
	 *
	 * @param context
	 */
	private static void postInit(Context context) {
		updateServiceState(context.getApplicationContext());
		// Locations are fetched only once a recent geofence is known and a non-empty instance id
		// exists.
		if(null != State.singleton().getGeofence_most_recent()
				&& null != M2MSvcConfig.instance(context).getInstanceId()
				&& !M2MSvcConfig.instance(context).getInstanceId().isEmpty()) {
			GeofencingBroadcastReceiver.initiateLocationsFetch(context, State.singleton().getGeofence_most_recent());
		}
	}
}
