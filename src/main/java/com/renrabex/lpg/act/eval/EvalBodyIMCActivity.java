package com.renrabex.lpg.act.eval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renrabex.lpg.R;

import app.backup.LpgWorldSqliteDal;
import app.model.AnswerMap;
import app.model.DoctorRecord;
import app.model.Patient;
import app.model.ProtocolRecommendation;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Body measurements of a body evaluation (IMC = body-mass index): height (cm), weight (kg), the
 * BMI computed from them, waist, hips and thighs, stored as the answers EV_BIMC_01..06. Lists the
 * patient's earlier measurements and goes on to the type selection.
 */
public class EvalBodyIMCActivity extends Activity implements View.OnClickListener {

	ProtocolRecommendation evaluation = null;
	EditText heightEdit;
	EditText weightEdit;
	EditText waistEdit;
	EditText hipsEdit;
	EditText thighsEdit;
	TextView bmiText;

	/**
	 * weight / (height in metres)^2 with one decimal, e.g. 165 cm and 60 kg give "22.0"; "" while
	 * either value is missing or not positive.
	 */
	private String computeBmi() {
		try {
			double height = Double.parseDouble(heightEdit.getText().toString()) / 100.0;
			double weight = Double.parseDouble(weightEdit.getText().toString());
			if (height > 0 && weight > 0)
				return String.format(Locale.US, "%.1f", weight / (height * height));
		} catch (NumberFormatException e) {
			// blank or partial input: no BMI yet
		}
		return "";
	}

	/**
	 * All six keys are always written ("" when blank): getEvaluationSummaries reads every one.
	 */
	private void saveAnswers() {
		AnswerMap answers = evaluation.getAnswers();
		answers.putString("EV_BIMC_01", heightEdit.getText().toString());
		answers.putString("EV_BIMC_02", weightEdit.getText().toString());
		answers.putString("EV_BIMC_03", computeBmi());
		answers.putString("EV_BIMC_04", waistEdit.getText().toString());
		answers.putString("EV_BIMC_05", hipsEdit.getText().toString());
		answers.putString("EV_BIMC_06", thighsEdit.getText().toString());
	}

	private void restoreAnswer(EditText edit, String key) {
		String value = evaluation.getAnswers().getAnswer(key);
		if (value != null)
			edit.setText(value);
	}

	/**
	 * The saved body evaluations of the patient, newest first.
	 */
	private void showHistory() {
		StringBuilder history = new StringBuilder();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy", Locale.FRENCH);
		try {
			for (DoctorRecord summary : new LpgWorldSqliteDal().getEvaluationSummaries(evaluation.getPatientId())) {
				history.append(getString(R.string.imc_history_row, df.format(summary.getTimestamp()), summary.getHeight(), summary.getWeight(),
						summary.getBmi(), summary.getWaist(), summary.getHips(), summary.getThighs())).append('\n');
			}
		} catch (Exception e) {
			// an evaluation stored without a date
			Log.e("showHistory", "" + e.getMessage());
		}
		((TextView) findViewById(R.id.tvHistory)).setText(history.toString());
	}

	private void goToNext() {
		saveAnswers();
		Intent intent = new Intent(getApplicationContext(), EvalType3SelectionActivity.class);
		intent.putExtra(EvalMenuActivity.evalObjectExtra, evaluation);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnNext:
				if (evaluation != null)
					goToNext();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eval_body_imc);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(EvalMenuActivity.evalObjectExtra))
			evaluation = getIntent().getExtras().getParcelable(EvalMenuActivity.evalObjectExtra);

		heightEdit = (EditText) findViewById(R.id.etHeight);
		weightEdit = (EditText) findViewById(R.id.etWeight);
		waistEdit = (EditText) findViewById(R.id.etWaist);
		hipsEdit = (EditText) findViewById(R.id.etHips);
		thighsEdit = (EditText) findViewById(R.id.etThighs);
		bmiText = (TextView) findViewById(R.id.tvBmi);
		findViewById(R.id.btnNext).setOnClickListener(this);

		// The BMI follows the height and weight as they are typed.
		TextWatcher bmiWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				bmiText.setText(computeBmi());
			}
		};
		heightEdit.addTextChangedListener(bmiWatcher);
		weightEdit.addTextChangedListener(bmiWatcher);

		if (evaluation != null) {
			Patient patient = new LpgWorldSqliteDal().getPatient(evaluation.getPatientId());
			if (patient != null)
				getActionBar().setTitle(patient.toString());
			restoreAnswer(heightEdit, "EV_BIMC_01");
			restoreAnswer(weightEdit, "EV_BIMC_02");
			restoreAnswer(waistEdit, "EV_BIMC_04");
			restoreAnswer(hipsEdit, "EV_BIMC_05");
			restoreAnswer(thighsEdit, "EV_BIMC_06");
			showHistory();
		}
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
