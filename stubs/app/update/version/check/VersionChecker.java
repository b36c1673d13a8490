/*
 * Stand-in for the update service's version check (HomeActivity's weekly check): there is no
 * update service to ask, so it answers that no newer version exists. An automatic check stays
 * silent; a check the user asked for says so in a toast posted through the handler.
 */
package app.update.version.check;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

public class VersionChecker {
	private final Context context;
	private final Handler handler;
	private boolean autoCheck;

	public VersionChecker(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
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
		Log.i("VersionChecker", "version " + version + " is the latest (no update service)");
		if (!autoCheck)
			handler.post(() -> Toast.makeText(context, "No newer version", Toast.LENGTH_SHORT).show());
	}
}
