package com.nornedex.marsh.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.nornedex.marsh.home.HomeActivity;
import com.nornedex.marsh.web.WebActivity;

import nornedex.android.sdk.push.TQInbox;
import nornedex.android.sdk.push.TQInboxMessage;

/**
 * Shows the campaign message of the push in the "pid" extra, as the inbox keeps it: a link opens
 * its page, HTML is shown as it is.
 */
public class CampaignContentActivity extends WebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TQInbox.addPushToConnectionQueue(getIntent());

		new TQInbox(this).retrieveCustomContent(getIntent().getStringExtra("pid"), new TQInbox.TQInboxCustomContentCallback() {
			@Override
			public void onSuccess(TQInboxMessage message) {
				if (message.getType() == TQInboxMessage.MessageType.LINK) {
					mWebView.loadUrl(message.getContent().trim());
				} else {
					mWebView.loadDataWithBaseURL(null, message.getContent(), "text/html", "UTF-8", null);
				}
			}

			@Override
			public void onError() {
				// The inbox no longer has the message: the push's own text is all there is.
				String text = TextUtils.htmlEncode(String.valueOf(getIntent().getStringExtra("text")));
				mWebView.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Opened from a push, back goes to the home screen, as on the other screens a push opens.
		if (getIntent().getBooleanExtra("fromPush", false)) {
			Intent intent = new Intent(this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			super.onBackPressed();
		}
	}
}
