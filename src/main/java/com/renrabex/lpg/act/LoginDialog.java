/*
 * A login dialog that cannot be cancelled by touching outside it. It validates the username and
 * password, then runs LoginTask in the background. The task checks the local database and, only
 * when the user is unknown there, fetches the doctor from the remote service and stores it. It
 * then authenticates against the local record. The chosen country is saved before each attempt
 * because LpgApp.isFrance decides whether lookups use the doctor id or the e-mail and which store
 * and authenticate calls run. On success the doctor is set globally, username, country and
 * language are persisted, the ResultListener gets RESULT_OK and the dialog closes; failures become
 * field errors.
 */
package com.renrabex.lpg.act;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrabex.lpg.R;

import app.util.AppUtils;
import app.util.CountryNames;
import app.backup.LoginService;
import app.backup.PrefsStore;
import app.backup.LpgWorldSqliteDal;
import app.model.DataException;
import app.model.Doctor;
import app.model.DoctorLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class LoginDialog extends Dialog implements View.OnClickListener, TextView.OnEditorActionListener {
    private final String logTag = this.getClass().getSimpleName();
 
	/**
	 * Non-null while a login is running; onClick returns early in that case, so at most one task
	 * runs at a time.
	 */
	private LoginTask loginTask = null;
	EditText usernameField;
	EditText passwordField;
	Spinner countrySpinner;
	TextView statusView;
	Context context;
	/**
	 * Gets RESULT_OK after a successful login or RESULT_CANCELED on back; when null, results are
	 * simply not reported.
	 */
	ResultListener listener;



	public interface ResultListener {
		void onResult(int result);
	}

	public LoginDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
		setContentView(R.layout.home_login_dialog_lpgworld);
		setTitle(R.string.welcome);

		// Blocks dismissal by outside touch; the back key still goes through onBackPressed below,
		// which reports a cancel.
		setCancelable(false);

		usernameField = (EditText) findViewById(R.id.loginUsernameEditText);
		passwordField = (EditText) findViewById(R.id.loginPasswordEditText);
		passwordField.setOnEditorActionListener(this);
		countrySpinner = (Spinner) findViewById(R.id.spinnerCountry);
		statusView = (TextView) findViewById(R.id.loginStatus);
		statusView.setVisibility(View.GONE);

		// pre-populate username with last one (remember me)
		PrefsStore prefsStore = new PrefsStore(); 
		// Prefills the username saved by onPostExecute and moves focus to the password field, so a
		// returning user only types the password.
		String lastUsedUsername = prefsStore.getString("_ConnectLogin");
		if (lastUsedUsername.length() > 0) {
			usernameField.setText(lastUsedUsername);
			passwordField.requestFocus();
		}

		findViewById(R.id.loginBtn).setOnClickListener(this);

		View createAccountView = findViewById(R.id.createAccountBtn);
		// The create-account button is optional in the layout, so the listener is attached only
		// when it exists.
		if (createAccountView != null) {
			createAccountView.setOnClickListener(this);
		}
		
		
		populateCountries();
	}
	
	/**
	 * Builds a list of non-empty country names from CountryNames.NAMES with duplicates skipped,
	 * sorts it ignoring case, and preselects the saved country, else the device locale's display
	 * country; if neither is in the list, the spinner keeps its first entry.
	 */
	private void populateCountries() {
		ArrayList<String> countryList = new ArrayList<String>();
		for (String country : CountryNames.NAMES) {
			if (country.length() > 0 && 
					!countryList.contains(country)) {
				countryList.add(country);
			}
		}
		Collections.sort(countryList, String.CASE_INSENSITIVE_ORDER);
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(), 
                android.R.layout.simple_spinner_item,
				countryList);
		countrySpinner.setAdapter(spinnerAdapter);
		
		PrefsStore prefsStore = new PrefsStore();
		String country = prefsStore.getString("_Gallery_TabIndex");
		if (country == null || country.length() == 0) {
			country = Locale.getDefault().getDisplayCountry();
		}
		// Matching is exact, so a device display name spelled differently from the CountryNames
		// entry leaves the default selection.
		if (countryList.contains(country)) {
			countrySpinner.setSelection(countryList.indexOf(country));
		}
	}

	/**
	 * Checks the password first and the username second, so when both fail the username field is
	 * the one focused. A password needs at least 4 characters: "abc" gets the invalid-password
	 * error, "abcd" passes.
	 */
	private boolean validateInput() {

		// Reset errors.
		usernameField.setError(null);
		passwordField.setError(null);

		// Store values at the time of the login attempt.
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(password)) {
			passwordField.setError(LpgApp.getAppContext().getString(R.string.error_field_required));
			focusView = passwordField;
			cancel = true;
		} else if (password.length() < 4) {
			passwordField.setError(LpgApp.getAppContext().getString(R.string.error_invalid_password));
			focusView = passwordField;
			cancel = true;
		}

		// Check for a valid ID.
		if (TextUtils.isEmpty(username)) {
			usernameField.setError(LpgApp.getAppContext().getString(R.string.error_field_required));
			focusView = usernameField;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
			return false;
		}

		return true;

	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}
	
	
	/**
	 * Reports RESULT_CANCELED before closing, so the caller learns that no login happened.
	 */
	@Override 
    public void onBackPressed() {
		if (listener != null) {
			listener.onResult(Activity.RESULT_CANCELED);
		}  
		dismiss();
    }
	

	public void onClick(View v) {
		
		if (v.getId() == R.id.createAccountBtn) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the contact page in an external browser through the hosting Activity.
			intent.setData(Uri.parse("http://examplecompany.example/contact/"));
			((Activity) context).startActivity(intent);	
		} else if (v.getId() == R.id.loginBtn) {
			
			// The country is saved and applied before the running-task guard and validation, so
			// even a click that starts no login changes what isFrance returns.
			String country = countrySpinner.getSelectedItem().toString();
			PrefsStore prefsStore = new PrefsStore();
			prefsStore.putString("_Gallery_TabIndex", country);
			LpgApp.setCountry(country);
			
			if (loginTask != null) return;
			if (validateInput()) {
				loginTask = new LoginTask();
				loginTask.execute((Void) null);
			}

		}
	}

	/**
	 * Runs the lookup, optional remote fetch and local authentication off the UI thread, and
	 * returns one of the result codes below; onPostExecute maps each code to dismissal or a field
	 * error.
	 */
	public class LoginTask extends AsyncTask<Void, Void, Integer> {

		 // Result codes
		final int RESULT_SUCCESS = 0;
		final int RESULT_NO_NETWORK = -1;
		final int RESULT_INCORRECT_USERNAME = -2;
		final int RESULT_INCORRECT_PASSWORD = -3;
		final int RESULT_ERROR = -4;

		String errorMessage = null;
		Doctor doctor = null;

		@Override
		protected Integer doInBackground(Void... params) {

			// The field text is read when the task starts, so edits made during the attempt are
			// not used.
			String username = usernameField.getText().toString();
			String password = passwordField.getText().toString();

			// Check if the user is already registered locally
			boolean authenticatedLocally = true;
			LpgWorldSqliteDal dataLayer = new LpgWorldSqliteDal();
			// France identifies doctors by id, other countries by e-mail; a local match skips the
			// network entirely.
			if (LpgApp.isFrance()) 
				authenticatedLocally = dataLayer.doctorIdExists(username);
			else 
				authenticatedLocally = dataLayer.doctorEmailExists(username);
			
			if (!authenticatedLocally) {
				// Authenticate on the remote server

				if (!AppUtils.isNetworkConnected(LpgApp.getAppContext())) return RESULT_NO_NETWORK;
				try {
					DoctorLink doctorLink;
						doctorLink = new LoginService().readDoctorDetails(username, password, false);
					// A missing link or doctor is reported as a wrong username, not as a server
					// error.
					if (doctorLink == null || doctorLink.getDoctor() == null) 
						return RESULT_INCORRECT_USERNAME;
					
					String title = doctorLink.getDoctor().getAccess();
					doctor = doctorLink.getDoctor();

					// Store doctor in the local database
					if (LpgApp.isFrance()) {
						// France inserts a new local record while other countries update an
						// existing one, each with the credentials and access title returned by the
						// server.
						dataLayer.insertDoctorWithCredentials(doctorLink.getDoctor(), doctorLink.getPassword(), title);
					} else {
						dataLayer.updateDoctorWithCredentials(doctorLink.getDoctor(), doctorLink.getPassword(), title);
					}
					
					} catch (DataException e) {
						// The exception message is shown later under the password field via
						// RESULT_ERROR.
						errorMessage = e.getMessage();
						return RESULT_ERROR;
					}
			}

			// the password is checked locally; in France the access too
			if (LpgApp.isFrance()) {
				boolean authenticated = dataLayer
						.authenticateDoctor(username, password);
				if (authenticated)
					return RESULT_SUCCESS;
				else
					return RESULT_INCORRECT_PASSWORD;
			} else {
				return dataLayer.doctorEmailPasswordMatches(username, password) ? RESULT_SUCCESS : RESULT_INCORRECT_PASSWORD;
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {
			// Cleared first so the user can retry whatever the result.
			loginTask = null;


			if (result.intValue() == RESULT_SUCCESS) {

				// if doctor is null, then reload it from local database
				if (doctor == null) {
					LpgWorldSqliteDal dataLayer = new LpgWorldSqliteDal();
					doctor = dataLayer.getDoctor(usernameField.getText()
							.toString());
				}
				LpgApp.setCurrentDoctor(doctor);
				Log.i(logTag, "**** SET LpgApp tCurrentDoctor() id:" + doctor.getRecordId());

				if (listener != null) {
					listener.onResult(Activity.RESULT_OK);
				}
				// These values prefill the next login dialog, feed populateCountries, and set
				// InfoActivity's language choice.
				PrefsStore prefsStore = new PrefsStore();
				prefsStore.putString("_ConnectLogin", usernameField.getText().toString());
				prefsStore.putString("_Gallery_TabIndex", LpgApp.getCountry());
				prefsStore.putString("_Gallery_SubCatIndex", LpgApp.getLanguage());
				
				dismiss();
			} else {

				// RESULT_NO_NETWORK and RESULT_ERROR attach their message to the password field,
				// RESULT_INCORRECT_USERNAME to the username field.
				switch (result.intValue()) {
				case RESULT_NO_NETWORK:
					passwordField.setError(LpgApp.getAppContext().getString(R.string.error_network_not_available));
					passwordField.requestFocus();
					break;
				case RESULT_INCORRECT_USERNAME:
					usernameField.setError(LpgApp.getAppContext().getString(R.string.error_incorrect_username));
					usernameField.requestFocus();
					break;
				case RESULT_INCORRECT_PASSWORD:
					passwordField.setError(LpgApp.getAppContext().getString(R.string.error_incorrect_password));
					passwordField.requestFocus();
					break;
				case RESULT_ERROR:
					passwordField.setError(errorMessage);
					passwordField.requestFocus();
					break;
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Clearing the guard on cancel lets a new login attempt start.
			loginTask = null;
		}
	}



	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Done on the password keyboard takes the same path as the login button, including saving
		// the country and the running-task guard.
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			// act as if the login button was pressed
			onClick(findViewById(R.id.loginBtn));
			return true;
		}
		return false;
	}



}
