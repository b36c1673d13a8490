/*
 * Stand-in for the form validator library's required-field rule (no registry serves the library):
 * the field's text must not be empty or blank; the message is the app's error_field_required.
 */
package h.a.a.a.e;

import android.content.Context;
import android.widget.EditText;

import com.renrabex.lpg.R;

public class b_2 implements a {
	private final String message;

	private b_2(String message) {
		this.message = message;
	}

	public static b_2 c(Context context) {
		return new b_2(context.getString(R.string.error_field_required));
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
