/*
 * Stand-in for the form validator library's field (no registry serves the library): an EditText
 * with its rules. using(editText) makes one, validate(rule) adds a rule and returns the field.
 */
package ua.org.zasadnyy.zvalidations;

import android.widget.EditText;

import ua.org.zasadnyy.zvalidations.validations.Validation;

import java.util.ArrayList;
import java.util.List;

public class Field {
	private final EditText editText;
	private final List<Validation> rules = new ArrayList<>();

	private Field(EditText editText) {
		this.editText = editText;
	}

	public static Field using(EditText editText) {
		return new Field(editText);
	}

	public Field validate(Validation rule) {
		rules.add(rule);
		return this;
	}

	/** Checks the rules in order; the first that fails sets its message as the field's error. */
	boolean isValid() {
		for (Validation rule : rules) {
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
