/*
 * Shows three image choices for one evaluation step, either body morphology or face aging, chosen
 * by the type of the ProtocolRecommendation passed in the launching intent (1 = body, 2 = face).
 * onCreate reads the session, labels and wires the view, puts the patient in the action bar title,
 * and re-selects any earlier answer stored under ET3_BODY or ET3_FACE. Tapping a type button
 * stores that choice as a numeric string in the session's answers and then opens the next screen
 * with the session. Help buttons show popup text at screen positions captured when window focus
 * changes.
 */
package com.renrabex.lpg.act.eval;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renrabex.lpg.R;

import app.util.UiHelper;
import app.backup.LpgWorldSqliteDal;
import app.model.Patient;
import app.model.ProtocolRecommendation;

public class EvalType3SelectionActivity extends Activity implements View.OnClickListener
{
	private final String logTag = this.getClass().getSimpleName ();

	/**
	 * Null when the intent lacks the eval extra; the methods here check it before use, and
	 * openNextScreen treats a missing session as type 0.
	 */
	ProtocolRecommendation evalSession;
	private ImageButton typeButton1; 
	private ImageButton typeButton2; 
	private ImageButton typeButton3;

	/**
	 * Set only by setupView for types 1 and 2, so they stay null for any other type.
	 */
	private String popupQ1;
	private String popupQ2;
	private String popupQ3;

	/**
	 * Index 0..2 matches help buttons 1..3; entries stay null until captureButtonLocations first
	 * runs.
	 */
	private Point[] helpButtonPoints = new Point[3]; 


	/**
	 * One two-element array is reused for all three buttons; getLocationOnScreen writes x and y
	 * into it, and each pair is copied into a new Point before the next call overwrites it.
	 */
	private void captureButtonLocations()
	{
		int loc[] = new int[2];

		Button helpButton1;
		
		helpButton1 = (Button) findViewById(R.id.btn_help_type1);
		helpButton1.getLocationOnScreen(loc);
		helpButtonPoints[0] = new Point(loc[0], loc[1]);
		
		
		Button helpButton2 = (Button) findViewById(R.id.btn_help_type2);
		helpButton2.getLocationOnScreen(loc);
		helpButtonPoints[1] = new Point(loc[0], loc[1]);

		Button helpButton3 = (Button) findViewById(R.id.btn_help_type3);
		helpButton3.getLocationOnScreen(loc);
		helpButtonPoints[2] = new Point(loc[0], loc[1]);
	}

	/**
	 * Screen positions are only valid once the window has been laid out, so they are captured here
	 * on each focus change rather than in onCreate.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		captureButtonLocations();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eval_type3selection);

		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		

		// try to get passed eval type
		if (getIntent () != null && getIntent ().getExtras () != null)
			if (getIntent ().getExtras ().containsKey (EvalMenuActivity.evalObjectExtra))
				evalSession = getIntent ().getExtras ().getParcelable(EvalMenuActivity.evalObjectExtra);

		// update underlying layout
		Log.i(logTag, "3BUTTON type=" + (evalSession != null ? evalSession.getType() : 0));

		// Must run before restoreSelection, because selectType uses the typeButton fields that
		// setupView assigns.
		setupView();

		updateActionBarTitle();
		
		if (evalSession != null)
		{
			if (evalSession.getType() == 1) // = body
			{
				// Holds the value written by selectType, e.g. "2"; restoring it calls selectType
				// again, which writes the same value back.
				String answer = evalSession.getAnswers().getAnswer("ET3_BODY");
				restoreSelection(answer);
			}
			
			if (evalSession.getType() == 2) // = face
			{
				String answer = evalSession.getAnswers().getAnswer("ET3_FACE");
				restoreSelection(answer);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The Up button just closes this screen and returns to the previous one on the back stack.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * perform connectivity for the displayed screen.
	 * 
	 */
	private void setupView() 
	{
		Log.i(logTag, "3TYPE setupView");

		// help buttons
		findViewById(R.id.btn_help_type1).setOnClickListener (this);
		findViewById(R.id.btn_help_type2).setOnClickListener (this);
		findViewById(R.id.btn_help_type3).setOnClickListener (this);


		//
		TextView tv_title = (TextView) findViewById(R.id.tv_type_title); 
		
		TextView tv_type1 = (TextView) findViewById(R.id.tv_type1);
		TextView tv_type2 = (TextView) findViewById(R.id.tv_type2);
		TextView tv_type3 = (TextView) findViewById(R.id.tv_type3);
		
		//
		// handle type selection
		//

		// the type buttons
		typeButton1 = (ImageButton) findViewById(R.id.btnType1);
		typeButton1.setOnClickListener (this);
		typeButton2 = (ImageButton) findViewById(R.id.btnType2);
		typeButton2.setOnClickListener (this);
		typeButton3 = (ImageButton) findViewById(R.id.btnType3);
		typeButton3.setOnClickListener (this);
		
		//
		typeButton1.setImageResource (0);
		typeButton2.setImageResource (0);
		typeButton3.setImageResource (0);

		if (evalSession != null && evalSession.getType() == 2) // = 2 = Morpho-face = veillissement visage
		{
			Log.i(logTag, "3TYPE FACE AGING Veillisement visage");
			
			tv_title.setText(R.string.face_aging_title);
			
			tv_type1.setText(R.string.face_aging_q1);
			tv_type2.setText(R.string.face_aging_q2);
			tv_type3.setText(R.string.face_aging_q3);
			
			// The patient is looked up by the session's id; if none is found, the buttons keep
			// their layout backgrounds.
			LpgWorldSqliteDal db = new LpgWorldSqliteDal ();
			Patient patient = null;
			if (evalSession != null)
				patient = db.getPatient (evalSession.getPatientId());

			//
			if (patient != null)
			{
				// Gender 0 selects the man drawables; any other value selects the woman drawables.
				if (patient.getGender () == 0) // male
				{
					typeButton1.setBackgroundResource (R.drawable.btn_eval_aging1man);
					typeButton2.setBackgroundResource (R.drawable.btn_eval_aging2man);
					typeButton3.setBackgroundResource (R.drawable.btn_eval_aging3man);
				}
				else 
				{
					typeButton1.setBackgroundResource (R.drawable.btn_eval_aging1woman);
					typeButton2.setBackgroundResource (R.drawable.btn_eval_aging2woman);
					typeButton3.setBackgroundResource (R.drawable.btn_eval_aging3woman);
				}
			}

			popupQ1 = getString(R.string.face_aging_q1_popup);
			popupQ2 = getString(R.string.face_aging_q2_popup);
			popupQ3 = getString(R.string.face_aging_q3_popup);

		} else if (evalSession != null && evalSession.getType() == 1) // = 1 = Morpho-corp = Morphologie corps
		{
			Log.i(logTag, "3TYPE BODY MORPHO");
			
			tv_title.setText(R.string.body_morpho_title);

			tv_type1.setText(R.string.body_morpho_q1);
			tv_type2.setText(R.string.body_morpho_q2);
			tv_type3.setText(R.string.body_morpho_q3);

			LpgWorldSqliteDal db = new LpgWorldSqliteDal ();
			Patient patient = null;
			if (evalSession != null)
				patient = db.getPatient (evalSession.getPatientId());

			//
			if (patient != null)
			{
				if (patient.getGender () == 0) // male
				{
					typeButton1.setBackgroundResource (R.drawable.btn_eval_morpho1man);
					typeButton2.setBackgroundResource (R.drawable.btn_eval_morpho2man);
					typeButton3.setBackgroundResource (R.drawable.btn_eval_morpho3man);
				}
				else { // female
					typeButton1.setBackgroundResource (R.drawable.btn_eval_morpho1woman);
					typeButton2.setBackgroundResource (R.drawable.btn_eval_morpho2woman);
					typeButton3.setBackgroundResource (R.drawable.btn_eval_morpho3woman);
				}
			}

			popupQ1 = getString(R.string.body_morpho_q1_popup);
			popupQ2 = getString(R.string.body_morpho_q2_popup);
			popupQ3 = getString(R.string.body_morpho_q3_popup);
		}
		else 
		{
			Log.i(logTag, "Unknown type");
		}
	}
	
	
	/**
	 * A null or non-numeric answer leaves no button selected; for example, "3" parses to 3 and
	 * selects the third button.
	 */
	private void restoreSelection(String answer)
	{
		if (answer != null)
		{
			try
			{
				int typeNumber = Integer.parseInt(answer);
				
				selectType(typeNumber);
			}			
			catch (NumberFormatException e)
			{
				e.printStackTrace ();
			}
		}
	}
	
	
	/**
	 * Clears all three buttons, then selects the one matching typeNumber. A number outside 1..3
	 * selects none but is still stored as the answer for the session's type.
	 */
	public void selectType(int typeNumber) {
		typeButton1.setSelected (false);
		typeButton2.setSelected (false);
		typeButton3.setSelected (false);

		if (typeNumber == 1)
			typeButton1.setSelected (true);
		if (typeNumber == 2)
			typeButton2.setSelected (true);
		if (typeNumber == 3)
			typeButton3.setSelected (true);

		if (evalSession != null)
		{
			if (evalSession.getType() == 1) // = body
			{
				evalSession.getAnswers ().putString ("ET3_BODY", Integer.toString(typeNumber));
				Log.i(logTag, "ET3_BODY=" + Integer.toString(typeNumber));
			}

			if (evalSession.getType() == 2) // = face
			{
				evalSession.getAnswers ().putString ("ET3_FACE", Integer.toString(typeNumber));
				Log.i(logTag, "ET3_FACE=" + Integer.toString(typeNumber));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A type button records the choice and advances at once; a help button only shows its
		// popup.
		switch (v.getId())
		{
			case R.id.btnType1 :
				selectType (1);
				openNextScreen ();
				break;

			case R.id.btnType2 :
				selectType (2);
				openNextScreen ();
				break;

			case R.id.btnType3 :
				selectType (3);
				openNextScreen ();
				break;

			case R.id.btn_help_type1:
				UiHelper.showPopup (this, helpButtonPoints[0], popupQ1);
				break;

			case R.id.btn_help_type2:
				UiHelper.showPopup (this, helpButtonPoints[1], popupQ2);
				break;

			case R.id.btn_help_type3:
				UiHelper.showPopup (this, helpButtonPoints[2], popupQ3);
				break;

			// Advances without recording a new choice, so the session keeps whatever answer it
			// already holds.
			case R.id.btnNext:
				openNextScreen ();
				break;
			default:
				break;
		}
	}

	private void openNextScreen() 
	{
		Intent next = null;
		// With no session, type is 0 and falls into the unknown branch below.
		final int type = evalSession != null ? evalSession.getType() : 0;
		if (type == 1)
		{
			next = new Intent (this.getApplicationContext (), EvalBodyZoningActivity.class);
		}
		else if (type == 2)
		{
			next = new Intent (this.getApplicationContext (), EvalFaceQuestionsActivity.class);
		}
		else
		{
			Log.i (logTag, "ERROR : Unknow type, cannot move to next screen");
			// An unknown type closes this screen instead of advancing.
			finish ();
		}
		
		if (next != null)
		{
			// The session is sent with the answer selectType just stored, so the next screen
			// receives the current choice.
			next.putExtra (EvalMenuActivity.evalObjectExtra, evalSession);
			startActivity (next);
		}
	}

	/**
	 * Uses the patient's toString as the action bar title; the title is left unchanged when there
	 * is no session or no matching patient.
	 */
	private void updateActionBarTitle()
	{
		if (evalSession != null)
		{
			LpgWorldSqliteDal dal = new LpgWorldSqliteDal ();
			Patient patient = dal.getPatient (evalSession.getPatientId());
			if (patient != null)
			{
				String title = patient.toString();
				getActionBar ().setTitle (title);
			}
		}
	}
}
