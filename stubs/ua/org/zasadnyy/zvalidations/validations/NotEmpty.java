/*
 * Stand-in for the form validator library's required-field rule (no registry serves the library):
 * the field's text must not be empty or blank; the message is the app's error_field_required.
 */
package ua.org.zasadnyy.zvalidations.validations;

import android.content.Context;
import android.widget.EditText;

import com.renrabex.lpg.R;

public class NotEmpty implements Validation {
	private final String message;

	private NotEmpty(String message) {
		this.message = message;
	}

	public static NotEmpty build(Context context) {
		return new NotEmpty(context.getString(R.string.error_field_required));
	}

	@Override
	public boolean isValid(EditText field) {
		return field.getText().toString().trim().length() > 0;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
