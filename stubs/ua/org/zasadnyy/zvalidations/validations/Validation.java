/*
 * Stand-in for the form validator library's rule type (no registry serves the library): a check
 * of one field's text with the message shown when it fails.
 */
package ua.org.zasadnyy.zvalidations.validations;

import android.widget.EditText;

public interface Validation {

	boolean isValid(EditText field);

	String getMessage();
}
