package com.renrabex.lpg.act.eval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.renrabex.lpg.R;

import app.backup.LpgWorldSqliteDal;
import app.model.Patient;
import app.model.ProtocolRecommendation;
import app.util.UiHelper;

/**
 * The nine photo slots of an evaluation: the standard views first (0-3 for body, 0-2 for face),
 * then five extras. Two entry modes: with evalObjectExtra for a result (from the priorities; Back
 * returns the evaluation under evalIdExtra), or with evalIdExtra = the id of a saved evaluation
 * (from the evaluations list; each new photo is saved at once).
 */
public class EvalPhotoActivity extends Activity implements View.OnClickListener {

	/**
	 * A long (evaluation id) when starting, the Parcelable evaluation in the returned result.
	 */
	public static final String evalIdExtra = "_LPG_EVAL_ID";
	/**
	 * Request code of the callers that start this screen for a result.
	 */
	public static final int photoRequestCode = 5738;
	/**
	 * Key of the photo file path read by EvalPhotoDisplayActivity.
	 */
	public static final String photoFilePathExtra = "_LPG_PHOTO_FILE_PATH";

	private static final int captureCode = 5739;
	private static final int[] slotIds = { R.id.imgPhoto1, R.id.imgPhoto2, R.id.imgPhoto3, R.id.imgPhoto4,
			R.id.imgPhoto5, R.id.imgPhoto6, R.id.imgPhoto7, R.id.imgPhoto8, R.id.imgPhoto9 };

	ProtocolRecommendation evaluation = null;
	/**
	 * True when the evaluation was loaded by id, so it is already in the database.
	 */
	boolean savedMode = false;

	private String getPhotoPath(int slot) {
		switch (slot) {
			case 0: return evaluation.getPhoto1();
			case 1: return evaluation.getPhoto2();
			case 2: return evaluation.getPhoto3();
			case 3: return evaluation.getPhoto4();
			case 4: return evaluation.getPhotoExtra1();
			case 5: return evaluation.getPhotoExtra2();
			case 6: return evaluation.getPhotoExtra3();
			case 7: return evaluation.getPhotoExtra4();
			default: return evaluation.getPhotoExtra5();
		}
	}

	private void setPhotoPath(int slot, String path) {
		switch (slot) {
			case 0: evaluation.setPhoto1(path); break;
			case 1: evaluation.setPhoto2(path); break;
			case 2: evaluation.setPhoto3(path); break;
			case 3: evaluation.setPhoto4(path); break;
			case 4: evaluation.setPhotoExtra1(path); break;
			case 5: evaluation.setPhotoExtra2(path); break;
			case 6: evaluation.setPhotoExtra3(path); break;
			case 7: evaluation.setPhotoExtra4(path); break;
			default: evaluation.setPhotoExtra5(path); break;
		}
	}

	private void showPhotos() {
		for (int slot = 0; slot < slotIds.length; slot++) {
			ImageView imageView = (ImageView) findViewById(slotIds[slot]);
			String path = getPhotoPath(slot);
			if (path != null && path.length() > 0) {
				UiHelper.loadRotatedImage(path, imageView, 200, 200);
			} else {
				imageView.setImageDrawable(null);
				imageView.setTag(null);
			}
		}
	}

	/**
	 * The standard slots pass their index (0 front, 1 right, 2 left, 3 front), which selects the
	 * overlay and requires the device to be level; the extras pass slot + 10, which needs neither.
	 */
	private void openCapture(int slot) {
		Intent intent = new Intent(this, EvalPhotoCaptureActivity.class);
		intent.putExtra(EvalMenuActivity.evalObjectExtra, evaluation);
		intent.putExtra("_IMAGE_TYPE_INDEX", slot < 4 ? slot : slot + 10);
		startActivityForResult(intent, captureCode);
	}

	private void returnEvaluation() {
		Intent intent = new Intent();
		intent.putExtra(evalIdExtra, evaluation);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == captureCode && resultCode == RESULT_OK && data != null) {
			String path = data.getStringExtra("_CAPTURED_IMAGE_PATH");
			int index = data.getIntExtra("_IMAGE_TYPE_INDEX", 99);
			// A quit returns "" and 99: nothing to store.
			if (path != null && path.length() > 0 && index != 99) {
				setPhotoPath(index >= 10 ? index - 10 : index, path);
				if (savedMode)
					new LpgWorldSqliteDal().saveEvaluation(evaluation);
				showPhotos();
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (evaluation == null)
			return;
		switch (v.getId()) {
			case R.id.btnNext:
				Intent intent = new Intent(getApplicationContext(), EvalScoreActivity.class);
				intent.putExtra(EvalMenuActivity.evalObjectExtra, evaluation);
				startActivity(intent);
				break;
			default:
				for (int slot = 0; slot < slotIds.length; slot++)
					if (slotIds[slot] == v.getId())
						openCapture(slot);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eval_photo);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey(EvalMenuActivity.evalObjectExtra)) {
			evaluation = extras.getParcelable(EvalMenuActivity.evalObjectExtra);
		} else if (extras != null && extras.containsKey(evalIdExtra)) {
			evaluation = new LpgWorldSqliteDal().getEvaluation(extras.getLong(evalIdExtra));
			savedMode = true;
		}

		for (int id : slotIds)
			findViewById(id).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);

		if (evaluation != null) {
			Patient patient = new LpgWorldSqliteDal().getPatient(evaluation.getPatientId());
			if (patient != null)
				getActionBar().setTitle(patient.toString());
			// A face evaluation has three standard views, so the fourth slot is hidden.
			if (evaluation.getType() == 2)
				findViewById(R.id.layoutPhoto4).setVisibility(View.GONE);
			showPhotos();
		}
	}

	@Override
	public void onBackPressed() {
		if (evaluation != null)
			returnEvaluation();
		else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
