/*
 * Starts whatever activity the manifest names as launcher, under Robolectric with native graphics,
 * then prints the visible texts of its screen and renders the decor view into a PNG. The launcher
 * class is read from the package manager's launch intent, so nothing here depends on which
 * activity it is.
 */
package com.renrabex.lpg;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher would (not part of the test suite): mvn -o -q test -Dtest=AppStart
 * -Dsurefire.failIfNoSpecifiedTests=false. Prints the texts of the first screen and writes
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication(); // created from the manifest, onCreate run
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Class.forName turns the launch intent's component name into the class buildActivity
		// needs; asSubclass throws ClassCastException if that class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start, post-create and resume; visible() also makes the window
		// visible, which the drawing below relies on.
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().visible().get();
		System.out.println("Started " + app.getClass().getSimpleName() + ", launcher " + launcher.getSimpleName());
		View root = screen.getWindow().getDecorView();
		print(root);
		// createBitmap throws if the decor view's width or height is zero.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The relative path resolves against the working directory, so the target directory must
		// already exist or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/start-screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	/**
	 * Depth-first walk over the view tree. A view that is not VISIBLE prunes its whole subtree.
	 * Spinner is tested before ViewGroup, so a spinner prints only its selected item and its child
	 * views are not printed a second time.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof Spinner) System.out.println("[" + ((Spinner) view).getSelectedItem() + " v]");
		else if (view instanceof TextView) System.out.println(((TextView) view).getText());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
