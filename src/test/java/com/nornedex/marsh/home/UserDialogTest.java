/*
 * Connects a UserDialog to the SDK's shared instance and checks each settings prompt it shows. The
 * first prompt is expected as soon as location is off, and its positive button opens the location
 * settings. Each prompt type has its own message, and after the negative button no later prompt is
 * shown.
 */
package com.nornedex.marsh.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.nornedex.marsh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import nornedex.android.sdk.TQ;

/** A22: the marketing SDK's prompts through UserDialog; "change" opens the settings, "cancel" is remembered. */
@RunWith(RobolectricTestRunner.class)
public class UserDialogTest {

	@Test
	public void theSdkPromptsChangeOpensTheSettingsAndCancelSilencesEveryLaterPrompt() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		UserDialog dialog = new UserDialog();
		// The dialog is passed as the last argument, so the prompts asserted below come from this
		// UserDialog.
		TQ.shared().init("host", "key", "sender", "arcgis", new String[0], dialog);
		LocationManager location = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are switched off before setActivity, so the location prompt,
		// geotrigger_alert_0, is expected at once.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		TQ.shared().setActivity(screen);
		assertEquals(screen.getString(R.string.geotrigger_alert_0), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

		int[] messages = { R.string.geotrigger_alert_1, R.string.geotrigger_alert_2, R.string.geotrigger_alert_3, R.string.geotrigger_alert_4 };
		// Types 1 to 4 pick messages geotrigger_alert_1 to geotrigger_alert_4, hence the index
		// type - 1.
		for (int type = 1; type <= 4; type++) {
			dialog.showSettingsDialog(screen, Settings.ACTION_BLUETOOTH_SETTINGS, type);
			assertEquals(screen.getString(messages[type - 1]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		// Cancel is pressed on the last prompt. The type 0 call afterwards must leave the latest
		// dialog unchanged, which means no new dialog was shown.
		press(AlertDialog.BUTTON_NEGATIVE);
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		dialog.showSettingsDialog(screen, Settings.ACTION_LOCATION_SOURCE_SETTINGS, 0);
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Clicks a button of the newest dialog and runs the main looper so its handler finishes before
	 * the next assertion.
	 */
	private static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
