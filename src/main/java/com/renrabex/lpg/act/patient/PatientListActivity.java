package com.renrabex.lpg.act.patient;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.LpgApp;
import com.renrabex.lpg.act.eval.EvalListActivity;
import com.renrabex.lpg.act.eval.EvalMenuActivity;
import com.renrabex.lpg.act.visit.VisitEditActivity;
import com.renrabex.lpg.act.visit.VisitListActivity;

import app.backup.LpgWorldSqliteDal;
import app.model.Patient;

/**
 * The patient hub: the patients matching the search text, a new-patient button, and for a tapped
 * patient the choice of view, edit, visits, new visit, evaluations, new evaluation and delete.
 * Started from Home and by PatientEditActivity after a save (launchMode singleTask, so no second
 * list is stacked).
 */
public class PatientListActivity extends ListActivity implements View.OnClickListener {

	EditText searchEdit;

	/**
	 * Rebuilds the list from the database with the current search text (empty text lists all).
	 */
	private void loadPatients() {
		LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
		setListAdapter(new ArrayAdapter<Patient>(this, android.R.layout.simple_list_item_1,
				dal.searchPatients(searchEdit.getText().toString())));
	}

	private void openPatientEdit(long patientId, String mode) {
		Intent intent = new Intent(this, PatientEditActivity.class);
		// A new patient is opened without a key.
		if (patientId >= 0)
			intent.putExtra(PatientEditActivity.EXTRA_PATIENT_KEY, patientId);
		intent.putExtra(PatientEditActivity.EXTRA_PATIENT_MODE, mode);
		startActivityForResult(intent, PatientEditActivity.REQUEST_CODE);
	}

	private void confirmDelete(final Patient patient) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getString(R.string.alertTitleConfirm));
		dialog.setMessage(getString(R.string.alertMsgAreYouSure));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (new LpgWorldSqliteDal().deletePatient(patient.getId()))
					loadPatients();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * The item order is the order of the patient_list_actions array. The full patient is made current
	 * before the visit and evaluation screens, which read it from LpgApp.
	 */
	private void onPatientAction(Patient patient, int which) {
		long id = patient.getId();
		Intent intent = null;
		if (which >= 2 && which <= 5)
			LpgApp.setCurrentPatient(new LpgWorldSqliteDal().getPatient(id));
		switch (which) {
			case 0:
				openPatientEdit(id, "view");
				break;
			case 1:
				openPatientEdit(id, "edit");
				break;
			case 2:
				intent = new Intent(this, VisitListActivity.class);
				intent.putExtra(VisitListActivity.patientIdKey, id);
				startActivity(intent);
				break;
			case 3:
				// Without a visit id the editor creates a new visit.
				intent = new Intent(this, VisitEditActivity.class);
				intent.putExtra(VisitEditActivity.patientIdKey, id);
				startActivityForResult(intent, VisitEditActivity.editRequestCode);
				break;
			case 4:
				intent = new Intent(this, EvalListActivity.class);
				intent.putExtra(EvalListActivity.PATIENT_ID_KEY, id);
				startActivity(intent);
				break;
			case 5:
				startActivity(new Intent(this, EvalMenuActivity.class));
				break;
			case 6:
				confirmDelete(patient);
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnNewPatient:
				openPatientEdit(-1, "edit");
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.patient_list);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		findViewById(R.id.btnNewPatient).setOnClickListener(this);
		searchEdit = (EditText) findViewById(R.id.etSearch);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				loadPatients();
			}
		});

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
				final Patient patient = (Patient) adapterView.getAdapter().getItem(position);
				new AlertDialog.Builder(PatientListActivity.this)
						.setTitle(patient.toString())
						.setItems(R.array.patient_list_actions, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onPatientAction(patient, which);
							}
						})
						.show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up patients saved or deleted on other screens.
		loadPatients();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
