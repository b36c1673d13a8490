/*
 * Walks the user through a series of rating steps. Each step shows a set of face images chosen by
 * the patient's gender, and a seek bar picks one of them. Gender 0 has seven steps and gender 1
 * has eight; gender defaults to 1 when no patient is found. Each step's seek bar position, from 0
 * to 100, is saved under EFVS_ plus the step number when moving forward or back, and is restored
 * when that step is shown again. Next after the last step opens the priority screen with the
 * evaluation, while Back on the first step closes this screen.
 */
package com.renrabex.lpg.act.eval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrabex.lpg.R;

import app.util.GridDrawable;
import app.backup.LpgWorldSqliteDal;
import app.model.AnswerMap;
import app.model.Patient;
import app.model.ProtocolRecommendation;

public class EvalFaceVisualSliderActivity extends Activity implements
		SeekBar.OnSeekBarChangeListener {

	private final String tag = getClass().getSimpleName();
	private ImageView imageView;
	SeekBar seekBar;
	/**
	 * Drawables for the current step, replaced by showStep. updateImage and onStopTrackingTouch
	 * both index into it and use its length.
	 */
	int[] imageIds;
	/**
	 * 0 or 1; picks the image set and the step count in showStep.
	 */
	int gender;
	/**
	 * Step shown now, counted from 1. maxStep is the last step for the current gender and is set
	 * only inside showStep.
	 */
	int currentStep;
	int maxStep;
	ProtocolRecommendation evalData;
	Button nextButton;

	/**
	 * Passes evalData on only when present; the priority screen opens even without it.
	 */
	private void openPriorityScreen() {

		Intent intent = new Intent(getApplicationContext(),
				EvalPriorityActivity.class);
		if (evalData != null) {
			intent.putExtra(EvalMenuActivity.evalObjectExtra, evalData);
		}
		startActivity(intent);

	}

	/**
	 * Saves the current step's slider position before moving, so showStep finds the value when the
	 * step is revisited. At maxStep the flow leaves for the priority screen instead of advancing.
	 */
	private void saveAndAdvance() {
		if (evalData != null) {

			AnswerMap answers = evalData.getAnswers();
			answers.putInt("EFVS_" + Integer.toString(currentStep),
					seekBar.getProgress());

		}

		if (currentStep < maxStep) {
			currentStep++;
			showStep(currentStep);
		} else {

			// Action a faire quand l'utilisateur a complete les X periodes.
			// -------------------------------------------------------------//
			openPriorityScreen();
		}
	}

	/**
	 * Same save as saveAndAdvance, then steps back. From step 1 this closes the screen, so
	 * hardware Back walks through the steps before leaving.
	 */
	private void saveAndGoBack() {
		if (evalData != null) {

			AnswerMap answers = evalData.getAnswers();
			answers.putInt("EFVS_" + Integer.toString(currentStep),
					seekBar.getProgress());

		}

		if (currentStep > 1) {
			currentStep--;
			showStep(currentStep);
		} else {
			// Fermer l'écran si l'utilisateur est à la première période.
			finish();
		}
	}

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
	 * Loads the nine images and the title for the given step, resets the slider, then applies any
	 * saved position for that step. A step outside the gender's range sets imageIds to null and
	 * shows a placeholder title. A gender other than 0 or 1 enters neither block, so imageIds and
	 * maxStep keep their previous values.
	 */
	private void showStep(int step) {
		TextView textView = (TextView) findViewById(R.id.tv_type_title);

		if (gender == 0) {

			if (step == 1) {
				imageIds = new int[] { R.drawable.eval_visual_man_front_1,
						R.drawable.eval_visual_man_front_2,
						R.drawable.eval_visual_man_front_3,
						R.drawable.eval_visual_man_front_4,
						R.drawable.eval_visual_man_front_5,
						R.drawable.eval_visual_man_front_6,
						R.drawable.eval_visual_man_front_7,
						R.drawable.eval_visual_man_front_8,
						R.drawable.eval_visual_man_front_9 };
				textView.setText(R.string.face_slider1_title);
			} else if (step == 2) {
				imageIds = new int[] { R.drawable.eval_visual_man_yeux_1,
						R.drawable.eval_visual_man_yeux_2,
						R.drawable.eval_visual_man_yeux_3,
						R.drawable.eval_visual_man_yeux_4,
						R.drawable.eval_visual_man_yeux_5,
						R.drawable.eval_visual_man_yeux_6,
						R.drawable.eval_visual_man_yeux_7,
						R.drawable.eval_visual_man_yeux_8,
						R.drawable.eval_visual_man_yeux_9 };
				textView.setText(R.string.face_slider2_title);
			} else if (step == 3) {
				imageIds = new int[] { R.drawable.eval_visual_man_peribuccale_1,
						R.drawable.eval_visual_man_peribuccale_2,
						R.drawable.eval_visual_man_peribuccale_3,
						R.drawable.eval_visual_man_peribuccale_4,
						R.drawable.eval_visual_man_peribuccale_5,
						R.drawable.eval_visual_man_peribuccale_6,
						R.drawable.eval_visual_man_peribuccale_7,
						R.drawable.eval_visual_man_peribuccale_8,
						R.drawable.eval_visual_man_peribuccale_9 };
				textView.setText(R.string.face_slider3_title);
			} else if (step == 4) {
				imageIds = new int[] { R.drawable.eval_visual_man_ovale_1,
						R.drawable.eval_visual_man_ovale_2,
						R.drawable.eval_visual_man_ovale_3,
						R.drawable.eval_visual_man_ovale_4,
						R.drawable.eval_visual_man_ovale_5,
						R.drawable.eval_visual_man_ovale_6,
						R.drawable.eval_visual_man_ovale_7,
						R.drawable.eval_visual_man_ovale_8,
						R.drawable.eval_visual_man_ovale_9 };
				textView.setText(R.string.face_slider4_title);
			} else if (step == 5) {
				imageIds = new int[] { R.drawable.eval_visual_man_menton_1,
						R.drawable.eval_visual_man_menton_2,
						R.drawable.eval_visual_man_menton_3,
						R.drawable.eval_visual_man_menton_4,
						R.drawable.eval_visual_man_menton_5,
						R.drawable.eval_visual_man_menton_6,
						R.drawable.eval_visual_man_menton_7,
						R.drawable.eval_visual_man_menton_8,
						R.drawable.eval_visual_man_menton_9 };
				textView.setText(R.string.face_slider5_title);
			} else if (step == 6) {
				imageIds = new int[] { R.drawable.eval_visual_man_cou_1,
						R.drawable.eval_visual_man_cou_2,
						R.drawable.eval_visual_man_cou_3,
						R.drawable.eval_visual_man_cou_4,
						R.drawable.eval_visual_man_cou_5,
						R.drawable.eval_visual_man_cou_6,
						R.drawable.eval_visual_man_cou_7,
						R.drawable.eval_visual_man_cou_8,
						R.drawable.eval_visual_man_cou_9 };
				textView.setText(R.string.face_slider6_title);
			} else if (step == 7) {
				imageIds = new int[] { R.drawable.eval_visual_man_main_1,
						R.drawable.eval_visual_man_main_2,
						R.drawable.eval_visual_man_main_3,
						R.drawable.eval_visual_man_main_4,
						R.drawable.eval_visual_man_main_5,
						R.drawable.eval_visual_man_main_6,
						R.drawable.eval_visual_man_main_7,
						R.drawable.eval_visual_man_main_8,
						R.drawable.eval_visual_man_main_9 };
				textView.setText(R.string.face_slider7_title);
			} else {
				Log.i(tag, "Step unknown");
				imageIds = null;
				textView.setText("No Title");
			}
			// Set on every call for this gender, so saveAndAdvance knows where the sequence ends.
			maxStep = 7;

		}

		if (gender == 1) {

			if (step == 1) {
				imageIds = new int[] { R.drawable.eval_visual_woman_frontale_1,
						R.drawable.eval_visual_woman_frontale_2,
						R.drawable.eval_visual_woman_frontale_3,
						R.drawable.eval_visual_woman_frontale_4,
						R.drawable.eval_visual_woman_frontale_5,
						R.drawable.eval_visual_woman_frontale_6,
						R.drawable.eval_visual_woman_frontale_7,
						R.drawable.eval_visual_woman_frontale_8,
						R.drawable.eval_visual_woman_frontale_9 };
				textView.setText(R.string.face_slider1_title);
			} else if (step == 2) {
				imageIds = new int[] { R.drawable.eval_visual_woman_eyes_1,
						R.drawable.eval_visual_woman_eyes_2,
						R.drawable.eval_visual_woman_eyes_3,
						R.drawable.eval_visual_woman_eyes_4,
						R.drawable.eval_visual_woman_eyes_5,
						R.drawable.eval_visual_woman_eyes_6,
						R.drawable.eval_visual_woman_eyes_7,
						R.drawable.eval_visual_woman_eyes_8,
						R.drawable.eval_visual_woman_eyes_9 };
				textView.setText(R.string.face_slider2_title);
			} else if (step == 3) {
				imageIds = new int[] {
						R.drawable.eval_visual_woman_peri_buccale_01,
						R.drawable.eval_visual_woman_peri_buccale_02,
						R.drawable.eval_visual_woman_peri_buccale_03,
						R.drawable.eval_visual_woman_peri_buccale_04,
						R.drawable.eval_visual_woman_peri_buccale_05,
						R.drawable.eval_visual_woman_peri_buccale_06,
						R.drawable.eval_visual_woman_peri_buccale_07,
						R.drawable.eval_visual_woman_peri_buccale_08,
						R.drawable.eval_visual_woman_peri_buccale_09 };
				textView.setText(R.string.face_slider3_title);
			} else if (step == 4) {
				imageIds = new int[] { R.drawable.eval_visual_woman_ovale_1,
						R.drawable.eval_visual_woman_ovale_2,
						R.drawable.eval_visual_woman_ovale_3,
						R.drawable.eval_visual_woman_ovale_4,
						R.drawable.eval_visual_woman_ovale_5,
						R.drawable.eval_visual_woman_ovale_6,
						R.drawable.eval_visual_woman_ovale_7,
						R.drawable.eval_visual_woman_ovale_8,
						R.drawable.eval_visual_woman_ovale_9 };
				textView.setText(R.string.face_slider4_title);
			} else if (step == 5) {
				imageIds = new int[] { R.drawable.eval_visual_woman_menton_1,
						R.drawable.eval_visual_woman_menton_2,
						R.drawable.eval_visual_woman_menton_3,
						R.drawable.eval_visual_woman_menton_4,
						R.drawable.eval_visual_woman_menton_5,
						R.drawable.eval_visual_woman_menton_6,
						R.drawable.eval_visual_woman_menton_7,
						R.drawable.eval_visual_woman_menton_8,
						R.drawable.eval_visual_woman_menton_9 };
				textView.setText(R.string.face_slider5_title);
			} else if (step == 6) {
				imageIds = new int[] { R.drawable.eval_visual_woman_cou_1,
						R.drawable.eval_visual_woman_cou_2,
						R.drawable.eval_visual_woman_cou_3,
						R.drawable.eval_visual_woman_cou_4,
						R.drawable.eval_visual_woman_cou_5,
						R.drawable.eval_visual_woman_cou_6,
						R.drawable.eval_visual_woman_cou_7,
						R.drawable.eval_visual_woman_cou_8,
						R.drawable.eval_visual_woman_cou_9 };
				textView.setText(R.string.face_slider6_title);
			} else if (step == 7) {
				imageIds = new int[] { R.drawable.eval_visual_woman_main_1,
						R.drawable.eval_visual_woman_main_2,
						R.drawable.eval_visual_woman_main_3,
						R.drawable.eval_visual_woman_main_4,
						R.drawable.eval_visual_woman_main_5,
						R.drawable.eval_visual_woman_main_6,
						R.drawable.eval_visual_woman_main_7,
						R.drawable.eval_visual_woman_main_8,
						R.drawable.eval_visual_woman_main_9 };
				textView.setText(R.string.face_slider7_title);
			} else if (step == 8) {
				// Only gender 1 has step 8. It repeats some of its five images so the array keeps
				// nine entries like every other step, which keeps the slider arithmetic identical.
				imageIds = new int[] { R.drawable.eval_visual_woman_buste_1,
						R.drawable.eval_visual_woman_buste_1,
						R.drawable.eval_visual_woman_buste_2,
						R.drawable.eval_visual_woman_buste_2,
						R.drawable.eval_visual_woman_buste_3,
						R.drawable.eval_visual_woman_buste_4,
						R.drawable.eval_visual_woman_buste_4,
						R.drawable.eval_visual_woman_buste_5,
						R.drawable.eval_visual_woman_buste_5 };
				textView.setText(R.string.face_slider8_title);
			} else {
				Log.i(tag, "Step unknown");
				imageIds = null;
				textView.setText("No Title");
			}
			maxStep = 8;

		}

		if (imageIds != null) {
			// Number of grid segments drawn on the bar. With nine images this is 9 / 2 + 1 = 5,
			// matching the five snap positions 0, 25, 50, 75 and 100 produced by
			// onStopTrackingTouch.
			int progressCount = imageIds.length / 2 + 1;
			seekBar.setMax(100);
			seekBar.setProgress(0);
			// Called directly rather than through the change listener, so the step's first image
			// is shown right away.
			updateImage(0);

			GridDrawable drawable = new GridDrawable(progressCount);

			seekBar.setProgressDrawable(drawable);
			seekBar.invalidate();
		}

		// A saved value replaces the reset to 0 above, and setProgress then updates the image
		// through onProgressChanged. A value that does not parse is printed, and the slider stays
		// at 0.
		if (evalData != null) {
			AnswerMap answers = evalData.getAnswers();
			String answer = answers.getAnswer("EFVS_" + Integer.toString(step));
			if (answer != null) {
				try {
					int value = Integer.parseInt(answer);
					seekBar.setProgress(value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Maps progress 0 to 100 linearly onto the image array, rounding to the nearest index. With
	 * nine images, progress 37 gives round(8 * 37 / 100) = round(2.96) = 3, and the snapped
	 * position 25 gives image 2. The five snapped positions therefore show images 0, 2, 4, 6 and
	 * 8.
	 */
	private void updateImage(int progress) {
		int index = Math.round((imageIds.length - 1) * progress / 100f);
		imageView.setBackgroundResource(imageIds[index]);
	}

	/**
	 * Hardware Back saves and steps back instead of closing at once.
	 */
	@Override
	public void onBackPressed() {
		saveAndGoBack();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eval_face_visualslider);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		imageView = (ImageView) findViewById(R.id.imgVisual);

		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(this);

		nextButton = (Button) findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveAndAdvance();
			}
		});

		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey(
						EvalMenuActivity.evalObjectExtra)) {

			evalData = getIntent().getExtras().getParcelable(
					EvalMenuActivity.evalObjectExtra);

		}

		// The sequence starts at step 1, and gender stays 1 unless the patient record supplies
		// one. Gender must be set before showStep, which picks the images and maxStep from it.
		currentStep = 1;
		gender = 1;
		LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
		if (evalData != null) {
			Patient patient = dal.getPatient(evalData.getPatientId());
			if (patient != null) {
				gender = patient.getGender();
			}
		}

		showStep(currentStep);

		// Uses its own patient lookup, separate from the one above, to set the action bar title.
		updateTitle();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow closes without saving the current step, unlike Back.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Updates the image live while the thumb moves, and also when showStep sets the progress.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		updateImage(seekBar.getProgress());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		// Rounds to the nearest multiple of 200 / (length - 1). With nine images, progress 37
		// gives round(8 * 37 / 200) = round(1.48) = 1, then 1 * 200 / 8 = 25. The bar therefore
		// rests on 0, 25, 50, 75 or 100.
		int progress = seekbar.getProgress();
		// Snap the progress to the nearest of the half-resolution positions
		int halfProgressValue = Math.round(Math.round((imageIds.length - 1)
				* progress / 200.0F)
				* 200.0F / (imageIds.length - 1));

		seekbar.setProgress(halfProgressValue);
	}

}
