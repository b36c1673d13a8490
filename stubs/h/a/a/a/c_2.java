/*
 * Stand-in for the form validator library's form (no registry serves the library): a(field) adds a
 * field, b() checks them all, marks each bad one with its error and focuses the first. A form
 * without fields is valid.
 */
package h.a.a.a;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
	private final Activity activity;
	private final List<a> fields = new ArrayList<>();

	public c_2(Activity activity) {
		this.activity = activity;
	}

	public void a(a field) {
		fields.add(field);
	}

	public boolean b() {
		a firstBad = null;
		for (a field : fields) {
			if (!field.isValid() && firstBad == null)
				firstBad = field;
		}
		if (firstBad == null)
			return true;
		firstBad.requestFocus();
		Log.i("Form", activity.getLocalClassName() + ": a field is not valid");
		return false;
	}
}
