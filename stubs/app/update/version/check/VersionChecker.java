/*
 * Stand-in for the update service's version check (HomeActivity's weekly check): there is no
 * update service to ask, so it answers in the log that no newer version exists. HomeActivity
 * only runs automatic checks, which show nothing.
 */
package app.update.version.check;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

public class VersionChecker {
	private final Context context;
	private boolean autoCheck;

	public VersionChecker(Context context, Handler handler) {
		this.context = context;
	}

	public void setAutoCheck(boolean autoCheck) {
		this.autoCheck = autoCheck;
	}

	public void startCheck() {
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "?";
		}
		Log.i("VersionChecker", (autoCheck ? "automatic" : "manual") + " check: version " + version
				+ " is the latest (no update service)");
	}
}
