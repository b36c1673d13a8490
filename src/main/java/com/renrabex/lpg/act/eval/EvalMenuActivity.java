package com.renrabex.lpg.act.eval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.LpgApp;

import app.model.Patient;
import app.model.ProtocolRecommendation;

import java.util.Date;

/**
 * Starts a new body or face evaluation for LpgApp's current patient.
 */
public class EvalMenuActivity extends Activity implements View.OnClickListener {

	/**
	 * Key of the Parcelable ProtocolRecommendation carried from screen to screen of an evaluation.
	 */
	public static final String evalObjectExtra = "_LPG_EVAL_OBJECT";

	Patient patient = null;

	/**
	 * The new evaluation keeps time 0 (unsaved): the review inserts it. Type 1 is body, 2 is face.
	 */
	private void startEvaluation(int type) {
		ProtocolRecommendation evaluation = new ProtocolRecommendation();
		evaluation.setPatientId(patient.getId());
		evaluation.setType(type);
		evaluation.setDate(new Date());
		evaluation.setPatientName(patient.toString());

		Intent intent = new Intent(getApplicationContext(), EvalQuestionsActivity.class);
		intent.putExtra(evalObjectExtra, evaluation);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Without a current patient there is nothing to evaluate.
		if (patient == null)
			return;
		switch (v.getId()) {
			case R.id.btnBody:
				startEvaluation(1);
				break;
			case R.id.btnFace:
				startEvaluation(2);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eval_menu);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		patient = LpgApp.getCurrentPatient();
		if (patient != null)
			getActionBar().setTitle(patient.toString());

		findViewById(R.id.btnBody).setOnClickListener(this);
		findViewById(R.id.btnFace).setOnClickListener(this);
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
