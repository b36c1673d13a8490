/*
 * Stand-in for the form validator library's form (no registry serves the library): addField(field) adds a
 * field, isValid() checks them all, marks each bad one with its error and focuses the first. A form
 * without fields is valid.
 */
package ua.org.zasadnyy.zvalidations;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Form {
	private final Activity activity;
	private final List<Field> fields = new ArrayList<>();

	public Form(Activity activity) {
		this.activity = activity;
	}

	public void addField(Field field) {
		fields.add(field);
	}

	public boolean isValid() {
		Field firstBad = null;
		for (Field field : fields) {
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
