/*
 * Stand-in for the form validator library's rule type (no registry serves the library): a check
 * of one field's text with the message shown when it fails.
 */
package h.a.a.a.e;

import android.widget.EditText;

public interface a {

	boolean isValid(EditText field);

	String getMessage();
}
