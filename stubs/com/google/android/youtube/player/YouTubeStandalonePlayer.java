// Stand-in for the YouTube app's player (com.google.android.youtube.player.YouTubeStandalonePlayer): an intent to view the video.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class YouTubeStandalonePlayer {

	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis, boolean autoplay, boolean lightboxMode) {
		// Ignores the key and activity and builds a plain watch-page view intent, not the
		// library's player intent.
		Uri.Builder uri = Uri.parse("https://www.youtube.com/watch").buildUpon().appendQueryParameter("v", videoId);
		if (timeMillis > 0) {
			uri.appendQueryParameter("t", (timeMillis / 1000) + "s");
		}
		return new Intent(Intent.ACTION_VIEW, uri.build())
				.putExtra("autoplay", autoplay)
				.putExtra("lightbox_mode", lightboxMode);
	}
}
