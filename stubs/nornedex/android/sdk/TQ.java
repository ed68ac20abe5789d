// Stand-in for the marketing SDK's entry point (nornedex.android.sdk.TQ): keeps its settings and asks through the app's dialog.
package nornedex.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import nornedex.android.sdk.common.TQUserDialog;

public class TQ {

	/** Dialog type handed to TQUserDialog when the device's location services are off. */
	public static final int DIALOG_LOCATION_OFF = 0;

	private static final TQ instance = new TQ();

	private String host;
	private String appKey;
	private String senderId;
	private String arcgisClientId;
	private String[] tags;
	private TQUserDialog userDialog;
	private Activity activity;
	private boolean asked;

	public static TQ shared() {
		return instance;
	}

	public void init(String host, String appKey, String senderId, String arcgisClientId, String[] tags, TQUserDialog userDialog) {
		this.host = host;
		this.appKey = appKey;
		this.senderId = senderId;
		this.arcgisClientId = arcgisClientId;
		this.tags = tags;
		this.userDialog = userDialog;
		asked = false;
	}

	/** The screen in front; geotriggers need location, so once after each init the app is asked to prompt when it is off. */
	public void setActivity(Activity activity) {
		this.activity = activity;
		if (userDialog == null || asked) {
			return;
		}
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			asked = true;
			userDialog.showSettingsDialog(activity, Settings.ACTION_LOCATION_SOURCE_SETTINGS, DIALOG_LOCATION_OFF);
		}
	}

	/** Asks Play services (com.google.android.gms.common, a stand-in of its own) whether it is installed and current. */
	public boolean isGooglePlayServicesAvailable(Context context) {
		try {
			Object code = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil")
					.getMethod("isGooglePlayServicesAvailable", Context.class).invoke(null, context);
			return Integer.valueOf(0).equals(code);
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}
}
