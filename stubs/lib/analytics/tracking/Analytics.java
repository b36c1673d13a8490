/*
 * Stand-in for the analytics service's client (LpgApp.onCreate): it records nothing and sends
 * nothing, it only logs its start when logging is enabled.
 */
package lib.analytics.tracking;

import android.content.Context;
import android.util.Log;

public class Analytics {
	private static final String TAG = "Analytics";
	private static boolean logEnabled = true;

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void init(Context context, String apiKey) {
		if (logEnabled)
			Log.i(TAG, "analytics stand-in started for " + context.getPackageName() + ", nothing is recorded");
	}
}
