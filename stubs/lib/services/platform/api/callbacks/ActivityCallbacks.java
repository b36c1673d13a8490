/*
 * Stand-in for the platform services' set-up callback (LpgApp.setupActivityCallbacks): there is
 * nothing to install on this host, so register reports ready at once.
 */
package lib.services.platform.api.callbacks;

import android.content.Context;
import android.content.Intent;

public class ActivityCallbacks {

	public interface ActivityCallbackListener {
		void onError(int errorCode, Intent intent);

		void onReady();
	}

	public static void register(Context context, ActivityCallbackListener listener) {
		listener.onReady();
	}
}
