/*
 * Shows a score screen for the evaluation received in the intent extra and titles the action bar
 * with its patient. Next forwards the same evaluation to EvalReviewActivity, and Compare opens
 * EvalPhotoCompareActivity.
 */
package com.renrabex.lpg.act.eval;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.renrabex.lpg.R;

import app.model.ProtocolRecommendation;
import app.model.Patient;
import app.backup.LpgWorldSqliteDal;

public class EvalScoreActivity extends Activity implements View.OnClickListener {

	ProtocolRecommendation evaluation=null;
	
	/**
	 * Forwards the evaluation, which may be null if the extra was missing.
	 */
	private void goToReview() {
		Intent intent=new Intent(getApplicationContext(), EvalReviewActivity.class);
		intent.putExtra(EvalMenuActivity.evalObjectExtra, evaluation);
		startActivity(intent);
	}
	
	private void showTitle()
	{
		if (evaluation!=null)
		{
			final LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
			final Patient patient = dal.getPatient(evaluation.getPatientId());
			if (patient!=null)
			{
				final StringBuilder title= new StringBuilder();
				title.append(patient.toString());

				ActionBar actionBar = getActionBar();
				actionBar.setTitle( title.toString() );
			}
		}
	}
		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnNext:goToReview();break;
			case R.id.btnCompare:
				// This start carries no evaluation extra.
				startActivity(new Intent(getApplicationContext(), EvalPhotoCompareActivity.class));
				break;
			default:
				break;
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eval_score);
		
		// The nested checks leave evaluation null when the extra is absent; showTitle then leaves
		// the title unchanged.
		if (getIntent()!=null)
			if (getIntent().getExtras()!=null)
				if (getIntent().getExtras().containsKey(EvalMenuActivity.evalObjectExtra))
					this.evaluation=getIntent().getExtras().getParcelable(EvalMenuActivity.evalObjectExtra);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		showTitle();
		
		Button button=(Button)findViewById(R.id.btnNext);
		button.setOnClickListener(this);
		button=(Button)findViewById(R.id.btnCompare);
		button.setOnClickListener(this);
	}
	/**
	 * Up finishes this screen and returns to the previous activity in the back stack.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish(); // go back to the previous Activity
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
