package app.model;

/**
 * Raised when the login service answers with an error message instead of doctor details.
 */
public class DataException extends Exception {

	public DataException(String message) {
		super(message);
	}
}
