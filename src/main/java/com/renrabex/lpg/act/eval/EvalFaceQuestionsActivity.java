/*
 * Shows four face questions for the evaluation passed in the launching Intent: three are answered
 * with checkboxes and one with a radio group. getAnswer turns each question's widgets into one
 * int, either a bitmask of the checked boxes or the 1-based position of the selected radio button,
 * with 0 meaning unanswered. Every checkbox click and radio change rechecks
 * areAllQuestionsAnswered, so Next is enabled only when all four answers are non-zero. On create,
 * answers already stored under the EQS_FACE keys are put back into the widgets. On Next they are
 * written back and the same evaluation object is passed to the face zoning screen.
 */
package com.renrabex.lpg.act.eval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renrabex.lpg.R;

import app.backup.LpgWorldSqliteDal;
import app.model.AnswerMap;
import app.model.Patient;
import app.model.ProtocolRecommendation;

public class EvalFaceQuestionsActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private final String tag = getClass().getSimpleName();
	/**
	 * Group for question 1. getAnswer reads it and restoreAnswers passes it on, so it must be
	 * assigned in onCreate before either of them runs.
	 */
	RadioGroup radioGroup;
	Button nextButton;
	/**
	 * Evaluation read from the Intent extras. It stays null when the extra is absent, and then
	 * nothing is restored, saved or opened.
	 */
	ProtocolRecommendation evalData = null;

	/**
	 * Returns the current answer for questions 0 to 3 from the widgets, or -1 for any other
	 * number. Checkbox questions add a distinct power of two for each checked box, so the sum
	 * records exactly which boxes are set. For question 0, boxes a and c checked give 1 + 4 = 5;
	 * the range is 0 to 31, or 0 to 7 for question 2.
	 */
	private int getAnswer(int question) {
		if (question == 0) {
			CheckBox cb1 = (CheckBox) findViewById(R.id.check_face_q0a);
			CheckBox cb2 = (CheckBox) findViewById(R.id.check_face_q0b);
			CheckBox cb3 = (CheckBox) findViewById(R.id.check_face_q0c);
			CheckBox cb4 = (CheckBox) findViewById(R.id.check_face_q0d);
			CheckBox cb5 = (CheckBox) findViewById(R.id.check_face_q0e);

			int result = 0;
			if (cb1.isChecked()) {
				result = result + 1;
			}
			if (cb2.isChecked()) {
				result = result + 2;
			}
			if (cb3.isChecked()) {
				result = result + 4;
			}
			if (cb4.isChecked()) {
				result = result + 8;
			}
			if (cb5.isChecked()) {
				result = result + 16;
			}
			return result;

		} else if (question == 1) {
			int result = 0;
			// Buttons a to e map to 1 to 5. No selection falls to the default and yields 0, the
			// same unanswered value a checkbox question gives when nothing is ticked.
			switch (radioGroup.getCheckedRadioButtonId()) {
			case R.id.radio_face_q1a:
				result = 1;
				break;

			case R.id.radio_face_q1b:
				result = 2;
				break;

			case R.id.radio_face_q1c:
				result = 3;
				break;

			case R.id.radio_face_q1d:
				result = 4;
				break;

			case R.id.radio_face_q1e:
				result = 5;
				break;

			default:
				result = 0;
				break;
			}

			return result;
		} else if (question == 2) {
			CheckBox cb1 = (CheckBox) findViewById(R.id.check_face_q2a);
			CheckBox cb2 = (CheckBox) findViewById(R.id.check_face_q2b);
			CheckBox cb3 = (CheckBox) findViewById(R.id.check_face_q2c);

			int result = 0;
			if (cb1.isChecked()) {
				result = result + 1;
			}
			if (cb2.isChecked()) {
				result = result + 2;
			}
			if (cb3.isChecked()) {
				result = result + 4;
			}

			return result;
		} else if (question == 3) {
			CheckBox cb1 = (CheckBox) findViewById(R.id.check_face_q3a);
			CheckBox cb2 = (CheckBox) findViewById(R.id.check_face_q3b);
			CheckBox cb3 = (CheckBox) findViewById(R.id.check_face_q3c);
			CheckBox cb4 = (CheckBox) findViewById(R.id.check_face_q3d);
			CheckBox cb5 = (CheckBox) findViewById(R.id.check_face_q3e);

			int result = 0;
			if (cb1.isChecked()) {
				result = result + 1;
			}
			if (cb2.isChecked()) {
				result = result + 2;
			}
			if (cb3.isChecked()) {
				result = result + 4;
			}
			if (cb4.isChecked()) {
				result = result + 8;
			}
			if (cb5.isChecked()) {
				result = result + 16;
			}
			return result;
		} else {
			Log.i(tag, "Error : Question:" + question + " non valide");
			return -1;
		}
	}

	/**
	 * Writes all four answers into the evaluation's answer map under fixed keys. restoreAnswers
	 * reads the same keys back, so the two must change together. evalData must be non-null here.
	 */
	private void saveAnswers() {
		AnswerMap answers = evalData.getAnswers();
		answers.putInt("EQS_FACE0", getAnswer(0));
		answers.putInt("EQS_FACE1", getAnswer(1));
		answers.putInt("EQS_FACE2", getAnswer(2));
		answers.putInt("EQS_FACE3", getAnswer(3));
	}

	/**
	 * True only when every question has a positive answer: at least one box ticked on questions 0,
	 * 2 and 3, and a radio button chosen on question 1. Each answer is recomputed from the widgets
	 * on every call, so the result follows the current screen state.
	 */
	private boolean areAllQuestionsAnswered() {
		boolean result = false;
		Log.i(tag, "0:" + getAnswer(0));
		Log.i(tag, "1:" + getAnswer(1));
		Log.i(tag, "2:" + getAnswer(2));
		Log.i(tag, "3:" + getAnswer(3));
		if (getAnswer(0) > 0 && getAnswer(1) > 0 && getAnswer(2) > 0
				&& getAnswer(3) > 0) {
			result = true;
		}
		Log.i(tag, "isAllQuestionsAnswered=" + result);
		return result;
	}

	/**
	 * Saves into evalData before putting it in the Intent, so the zoning screen receives this
	 * screen's answers. Without an evaluation, the button does nothing.
	 */
	private void openNextScreen() {
		if (evalData != null) {
			Intent intent = new Intent(getApplicationContext(),
					EvalFaceZoningActivity.class);
			if (evalData != null) {
				saveAnswers();
			}
			intent.putExtra(EvalMenuActivity.evalObjectExtra, evalData);
			startActivity(intent);
		}
	}

	/**
	 * Looks up the patient by the evaluation's patient id and uses its string form as the action
	 * bar title. The title is left unchanged if the evaluation or the patient is missing.
	 */
	private void updateTitle() {
		if (evalData != null) {
			LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
			Patient patient = dal.getPatient(evalData.getPatientId());
			if (patient != null) {
				String title = patient.toString();
				getActionBar().setTitle(title);
			}
		}
	}

	/**
	 * Decodes a stored bitmask back onto the boxes of question 0, 2 or 3, using the same bit per
	 * box as getAnswer; for example, 5 ticks boxes a and c and clears the rest. Question 1 and
	 * other numbers are ignored, and a null value leaves the boxes untouched.
	 */
	private void restoreCheckBoxAnswers(int question, String stringValue) {
		if (stringValue != null) {
			int value = 0;
			try {
				value = Integer.parseInt(stringValue);
			} catch (NumberFormatException e) {
				value = -1;
				e.printStackTrace();
			} catch (Exception e) {
				value = -1;
				Log.e(tag, e.getLocalizedMessage());
			}

			if (question == 0) {
				CheckBox cb1 = (CheckBox) findViewById(R.id.check_face_q0a);
				CheckBox cb2 = (CheckBox) findViewById(R.id.check_face_q0b);
				CheckBox cb3 = (CheckBox) findViewById(R.id.check_face_q0c);
				CheckBox cb4 = (CheckBox) findViewById(R.id.check_face_q0d);
				CheckBox cb5 = (CheckBox) findViewById(R.id.check_face_q0e);
				cb1.setChecked((value & 1) !=0);
				cb2.setChecked((value & 2) !=0);
				cb3.setChecked((value & 4) !=0);
				cb4.setChecked((value & 8) !=0);
				cb5.setChecked((value & 16) !=0);
			} else if (question == 2) {
				CheckBox cb1 = (CheckBox) findViewById(R.id.check_face_q2a);
				CheckBox cb2 = (CheckBox) findViewById(R.id.check_face_q2b);
				CheckBox cb3 = (CheckBox) findViewById(R.id.check_face_q2c);
				cb1.setChecked((value & 1) !=0);
				cb2.setChecked((value & 2) !=0);
				cb3.setChecked((value & 4) !=0);
			} else if (question == 3) {
				CheckBox cb1 = (CheckBox) findViewById(R.id.check_face_q3a);
				CheckBox cb2 = (CheckBox) findViewById(R.id.check_face_q3b);
				CheckBox cb3 = (CheckBox) findViewById(R.id.check_face_q3c);
				CheckBox cb4 = (CheckBox) findViewById(R.id.check_face_q3d);
				CheckBox cb5 = (CheckBox) findViewById(R.id.check_face_q3e);
				cb1.setChecked((value & 1) !=0);
				cb2.setChecked((value & 2) !=0);
				cb3.setChecked((value & 4) !=0);
				cb4.setChecked((value & 8) !=0);
				cb5.setChecked((value & 16) !=0);
			}
		}
	}

	/**
	 * Stored values 1 to 5 select children 0 to 4 of the group. This relies on the radio buttons
	 * being the group's direct children in a-to-e order. A value with no matching child, such as 0
	 * for nothing selected, leaves the group unchanged.
	 */
	private void restoreRadioAnswer(RadioGroup radioGroup, String stringIndex) {
		
		if (stringIndex != null) {
			int index;
			try {
				index = Integer.parseInt(stringIndex);
				// La question 1 est la seule réponse radio. 
				// L'index entrepose dans answers est donc base sur la question 1.
				RadioButton radioButton = (RadioButton) radioGroup.getChildAt(index-1);
				if (radioButton != null) {
					radioButton.setChecked(true);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(tag, e.getLocalizedMessage());
			} 
		}
	}
	
	/**
	 * Each key read here must match the one written by saveAnswers for the same question.
	 */
	private void restoreAnswers() {
		if (evalData != null) {
			AnswerMap answers = evalData.getAnswers();
			
			restoreCheckBoxAnswers(0, answers.getAnswer("EQS_FACE0"));
			restoreRadioAnswer(radioGroup, answers.getAnswer("EQS_FACE1"));
			restoreCheckBoxAnswers(2, answers.getAnswer("EQS_FACE2"));
			restoreCheckBoxAnswers(3, answers.getAnswer("EQS_FACE3"));
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		nextButton.setEnabled(areAllQuestionsAnswered());
	}

	/**
	 * Clicks on all thirteen checkboxes share one case that refreshes the Next button; the Next
	 * button itself moves on to the zoning screen.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnNext:
			openNextScreen();
			break;

		case R.id.check_face_q0a:
		case R.id.check_face_q0b:
		case R.id.check_face_q0c:
		case R.id.check_face_q0d:
		case R.id.check_face_q0e:
		case R.id.check_face_q2a:
		case R.id.check_face_q2b:
		case R.id.check_face_q2c:
		case R.id.check_face_q3a:
		case R.id.check_face_q3b:
		case R.id.check_face_q3c:
		case R.id.check_face_q3d:
		case R.id.check_face_q3e:
			nextButton.setEnabled(areAllQuestionsAnswered());
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eval_face_questions);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The evaluation is optional; title, restore and navigation are skipped when it is absent.
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey(
						EvalMenuActivity.evalObjectExtra)) {

			evalData = getIntent().getExtras().getParcelable(
					EvalMenuActivity.evalObjectExtra);

		}

		// Listeners and nextButton are set up before restoreAnswers runs. A restored radio
		// selection fires onCheckedChanged, which uses nextButton.
		radioGroup = (RadioGroup) findViewById(R.id.rg_face_q1);
		radioGroup.setOnCheckedChangeListener(this);
		findViewById(R.id.check_face_q0a).setOnClickListener(this);
		findViewById(R.id.check_face_q0b).setOnClickListener(this);
		findViewById(R.id.check_face_q0c).setOnClickListener(this);
		findViewById(R.id.check_face_q0d).setOnClickListener(this);
		findViewById(R.id.check_face_q0e).setOnClickListener(this);
		findViewById(R.id.check_face_q2a).setOnClickListener(this);
		findViewById(R.id.check_face_q2b).setOnClickListener(this);
		findViewById(R.id.check_face_q2c).setOnClickListener(this);
		findViewById(R.id.check_face_q3a).setOnClickListener(this);
		findViewById(R.id.check_face_q3b).setOnClickListener(this);
		findViewById(R.id.check_face_q3c).setOnClickListener(this);
		findViewById(R.id.check_face_q3d).setOnClickListener(this);
		findViewById(R.id.check_face_q3e).setOnClickListener(this);

		nextButton = (Button) findViewById(R.id.btnNext);
		nextButton.setOnClickListener(this);

		updateTitle();

		if (evalData != null) {
			restoreAnswers();
		}
		// Checkbox states set by restoreAnswers do not go through onClick, so the Next button is
		// evaluated once more here after restoring.
		nextButton.setEnabled(areAllQuestionsAnswered());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate closes the screen without saving the current answers.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
