// Stand-in for the marketing SDK's prompt hook (nornedex.android.sdk.common.TQUserDialog), implemented by the app.
package nornedex.android.sdk.common;

import android.content.Context;

public interface TQUserDialog {
	void showSettingsDialog(Context context, String action, int dialogType);
}
