package com.renrabex.lpg.act.eval;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renrabex.lpg.R;

import app.model.Patient;
import app.model.ProtocolRecommendation;
import app.backup.LpgWorldSqliteDal;

import java.util.List;

/**
 * Lists evaluations for one patient, or all evaluations when no patient id is passed. Each row
 * offers compare, review, edit and remove actions.
 */
public class EvalListActivity extends ListActivity {

	/**
	 * Key used to pass and retrieve the patient id from where to list the
	 * evaluations
	 */
	public static String PATIENT_ID_KEY = "_LPG_EVALLIST_PATIENTID_KEY";

	/**
	 * The patient id for the list to display. if -1 then list all evaluations
	 * (use for menu calling the activity)
	 */
	private long patientId = -1l;

	/**
	 * Populates the evaluation list
	 */
	private void populateList() {

		ListView listView = getListView();

		// Fetch the evaluations based off the patient id set
		List<ProtocolRecommendation> evals = fetchEvals();

		listView.setAdapter(new ArrayAdapter<ProtocolRecommendation>(this,
				R.layout.eval_listrow, evals) {

			@Override
			public View getView(final int position, final View convertView,
					final ViewGroup parent) {
				// Rows are recycled. Listeners are rebound on every call so each button acts on
				// the evaluation currently shown in that row.
				View rowView = convertView;

				if (rowView == null) {
					rowView = View.inflate(getContext(), R.layout.eval_listrow,
							null);
				}

				final ProtocolRecommendation evaluation = getItem(position);

				TextView tvDesc = (TextView) rowView.findViewById(R.id.tvDesc);
				tvDesc.setText(evaluation.toString());

				// Bind the compare button
				Button btnCompare = (Button) rowView
						.findViewById(R.id.btnCompare);
				btnCompare.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						// Open the compare activity given an evaluation id as
						// extra
						if (evaluation != null) {
							Intent intent = new Intent(EvalListActivity.this,
									EvalPhotoCompareActivity.class);
							// The evaluation is identified by getId(), passed as the "_EVAL_ID"
							// extra.
							intent.putExtra("_EVAL_ID", evaluation.getId());
							startActivity(intent);
						}
					}
				});

				// Bind the view button
				Button btnView = (Button) rowView.findViewById(R.id.btnReview);
				btnView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						// Open the view activity given an evaluation id as
						// extra
						// For review, get the evaluation rehydrated so it
						// contains its contraindications etc.
						if (evaluation != null) {
							// Review reloads the evaluation from the database instead of passing
							// the list item. If the reload returns nothing, the button does
							// nothing.
							LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
							ProtocolRecommendation rehydratedEval = dal
									.getEvaluation(evaluation.getId());
							if (rehydratedEval != null) {
								Intent intent = new Intent(
										EvalListActivity.this,
										EvalReviewActivity.class);
								intent.putExtra(
										EvalMenuActivity.evalObjectExtra,
										rehydratedEval);
								startActivity(intent);
							}
						}
					}
				});

				// Bind the edit button
				Button btnEdit = (Button) rowView.findViewById(R.id.btnEdit);
				btnEdit.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						// Open the face photo activity given an evaluation
						if (evaluation != null) {
							Intent intent = new Intent(EvalListActivity.this,
									EvalPhotoActivity.class);
							intent.putExtra(EvalPhotoActivity.evalIdExtra,
									evaluation.getId());
							startActivity(intent);
						}
					}
				});

				// Bind the remove button
				Button btnRemove = (Button) rowView.findViewById(R.id.btnRemove);
				btnRemove.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						// Ask for confirmation before removing the evaluation
						if (evaluation != null) {
							confirmDelete(evaluation);
						}
					}
				});

				return rowView;
			}
		});

	}

	/**
	 * Fetch evaluations depending on patient id
	 * 
	 * @return A list of evaluations
	 */
	private List<ProtocolRecommendation> fetchEvals() {
		LpgWorldSqliteDal dal = new LpgWorldSqliteDal();

		// Any negative id means no patient was given, and null asks for every evaluation.
		if (patientId < 0) {
			// Get All
			return dal.getEvaluations(null);
		} else {
			return dal.getEvaluations(patientId);
		}
	}

	/**
	 * Confirms the deletion of an evaluation
	 * 
	 * @param eval
	 *            The evaluation to delete upon confirmation
	 */
	private void confirmDelete(final ProtocolRecommendation eval) {

		AlertDialog dialog = new AlertDialog.Builder(EvalListActivity.this)
				.create();
		dialog.setTitle(getString(R.string.alertTitleConfirm));
		dialog.setMessage(getString(R.string.alertMsgAreYouSure));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list is rebuilt only when the delete reports success. An exception
						// is printed, and the list stays as it was.
						try {
							LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
							boolean success = dal.deleteEvaluation(eval);
							if (success) {
								// Replaces the adapter, so the removed row disappears.
								populateList();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do Nothing
					}
				});

		dialog.show();

	}

	/**
	 * Loads the patient title and displays it on the actionbar
	 */
	private void loadPatientTitle() {
		LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
		// With no patient passed, -1 is looked up. The title is changed only if a patient is
		// found.
		Patient patient = dal.getPatient(patientId);
		if (patient == null) {
			return;
		}

		String title = patient.toString();
		getActionBar().setTitle(title);
	}

	// Overrides

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eval_list);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey(PATIENT_ID_KEY)) {
				this.patientId = bundle.getLong(PATIENT_ID_KEY);
			}
		}

		// Populate the list view
		populateList();

		// Apply patient name on actionbar title
		loadPatientTitle();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the action bar's Up/Home button
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
