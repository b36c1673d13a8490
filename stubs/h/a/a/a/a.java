/*
 * Stand-in for the form validator library's field (no registry serves the library): an EditText
 * with its rules. b(editText) makes one, c(rule) adds a rule and returns the field.
 */
package h.a.a.a;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class a {
	private final EditText editText;
	private final List<h.a.a.a.e.a> rules = new ArrayList<>();

	private a(EditText editText) {
		this.editText = editText;
	}

	public static a b(EditText editText) {
		return new a(editText);
	}

	public a c(h.a.a.a.e.a rule) {
		rules.add(rule);
		return this;
	}

	/** Checks the rules in order; the first that fails sets its message as the field's error. */
	boolean isValid() {
		for (h.a.a.a.e.a rule : rules) {
			if (!rule.isValid(editText)) {
				editText.setError(rule.getMessage());
				return false;
			}
		}
		return true;
	}

	void requestFocus() {
		editText.requestFocus();
	}
}
