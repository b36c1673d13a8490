/*
 * Shows the current doctor's details from LpgApp, read-only except for the e-mail field. Save
 * first checks the network, then hands the typed address to UpdateTask, which calls the backend on
 * a background thread and applies the result on the UI thread. The doctor field, set once in
 * onCreate, is the object both the task and the screen read and change.
 */
package com.renrabex.lpg.act.doctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.LpgApp;

import app.backup.LoginService;
import app.backup.LpgWorldSqliteDal;
import app.model.Doctor;
import app.util.AppUtils;

/**
 * Shows the logged-in doctor and lets the doctor change the e-mail address.
 */
public class DoctorViewActivity extends Activity implements View.OnClickListener {

	/**
	 * Stays null when LpgApp has no current doctor; then the fields keep their layout text and
	 * Save does nothing.
	 */
	Doctor doctor = null;
	EditText emailEdit;

	/**
	 * Sends the new e-mail to the backend off the UI thread. Only an OK answer changes the doctor,
	 * in the local database (by id) and in LpgApp.
	 */
	private class UpdateTask extends AsyncTask<String, Void, Boolean> {
		String email;

		@Override
		protected Boolean doInBackground(String... params) {
			// The sent address is kept here because onPostExecute must store exactly what the
			// backend accepted, not whatever the edit box holds by then.
			email = params[0];
			return new LoginService().updateDoctorDetails(doctor.getRecordId(), email, false);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				doctor.setEmail(email);
				new LpgWorldSqliteDal().insertDoctor(doctor);
				LpgApp.setCurrentDoctor(doctor);
				Toast.makeText(DoctorViewActivity.this, getString(R.string.doctor_view_saved), Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(DoctorViewActivity.this, getString(R.string.doctor_view_save_failed), Toast.LENGTH_LONG).show();
		}
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	private void showNetworkError() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.alertTitleNetwork));
		alertDialog.setMessage(getString(R.string.alertMsgNetwork));
		// The listener is empty because tapping a dialog button already dismisses it.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnSave:
				// Without a doctor there is no record id to send.
				if (doctor == null)
					break;
				// Offline, nothing is sent and the edit box keeps the typed address so it can be
				// saved again later.
				if (AppUtils.isNetworkConnected(this))
					new UpdateTask().execute(emailEdit.getText().toString());
				else
					showNetworkError();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctor_view);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		emailEdit = (EditText) findViewById(R.id.etEmail);
		findViewById(R.id.btnSave).setOnClickListener(this);

		doctor = LpgApp.getCurrentDoctor();
		if (doctor != null) {
			setText(R.id.tvCompany, doctor.getCompany());
			setText(R.id.tvName, doctor.getName());
			setText(R.id.tvAddress, doctor.getAddress());
			setText(R.id.tvZip, doctor.getZipCode());
			setText(R.id.tvCity, doctor.getCity());
			setText(R.id.tvCountry, doctor.getCountry());
			setText(R.id.tvPhone, doctor.getPhone());
			// The edit box starts with the stored address, so saving unchanged still sends it.
			emailEdit.setText(doctor.getEmail());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home (up) button closes this screen like Back.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
