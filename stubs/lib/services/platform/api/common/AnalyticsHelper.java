/*
 * Stand-in for the platform services' error helper (LpgApp, when the platform set-up fails): it
 * logs the error code instead of showing the platform's error notification.
 */
package lib.services.platform.api.common;

import android.content.Context;
import android.util.Log;

public class AnalyticsHelper {
	private static final AnalyticsHelper INSTANCE = new AnalyticsHelper();

	public static AnalyticsHelper getInstance() {
		return INSTANCE;
	}

	public void showError(Context context, int errorCode) {
		Log.w("AnalyticsHelper", "platform services error " + errorCode + " in " + context.getPackageName());
	}
}
