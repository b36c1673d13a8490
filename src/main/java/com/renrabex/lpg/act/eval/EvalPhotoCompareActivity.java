/*
 * Compares one photo slot of two evaluations of the same patient side by side. One evaluation is
 * loaded by the "_EVAL_ID" extra, and the reference is the patient's latest evaluation of the same
 * type. photoIndex, 0 to 8, selects the slot for both, and getPhotoPath and setPhotoPath map it to
 * the nine photo fields. Prev and next step the compared evaluation through same-type evaluations
 * by id. Tapping an image opens it full screen, and the remove buttons, after confirmation, delete
 * the file and clear both the field and the database slot.
 */
package com.renrabex.lpg.act.eval;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrabex.lpg.R;

import app.util.UiHelper;
import app.model.ProtocolRecommendation;
import app.model.Patient;
import app.backup.LpgWorldSqliteDal;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class EvalPhotoCompareActivity extends Activity implements View.OnClickListener {
	/**
	 * Stays -1 unless the extra is present.
	 */
	private long evalId = -1;
	/**
	 * Shared slot index for both images. Changed by onImageClick and read by refreshPhotos and the
	 * remove buttons.
	 */
	private int photoIndex = 0;

	private ProtocolRecommendation referenceEval = null;
	private ProtocolRecommendation compareEval = null;
	String dateFormatPattern = "dd/MM/yy - HH:mm";
	
	/**
	 * Uses a fixed French locale, so the date labels do not follow the device language.
	 */
	SimpleDateFormat dateFormat=new SimpleDateFormat(dateFormatPattern,Locale.FRENCH);

	/**
	 * Does nothing when the slot has no path. On OK, the model field and database are changed only
	 * if the file exists, so a missing file leaves them untouched. A null evaluation throws in
	 * getPhotoPath, and onClick catches and logs that.
	 */
	private void confirmRemovePhoto(final ProtocolRecommendation evaluation, final int photoIndex) {
		final String path = getPhotoPath(evaluation, photoIndex);
		if (path != null) {

			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(getString(R.string.alertTitleConfirm));
			dialog.setMessage(getString(R.string.alertMsgAreYouSure));

			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File fileToDelete = new File(path);
					if (fileToDelete.exists()) {
						fileToDelete.delete();
						setPhotoPath(evaluation, photoIndex, null);
						new LpgWorldSqliteDal().clearPhoto(evaluation.getId(), photoIndex);
						refreshCompare();
					}
				}
			});

			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// DoNothing
				}
			});
			dialog.setIcon(R.drawable.icon_help);
			dialog.show();

		}
	}

	/**
	 * The initial photo1 read makes any index outside 0 to 8 return photo1. Indexes 0 to 3 map to
	 * photo1 to photo4, and 4 to 8 map to photoExtra1 to photoExtra5.
	 */
	private String getPhotoPath(ProtocolRecommendation evaluation, int photoIndex) {
		String path = evaluation.getPhoto1();
		switch (photoIndex) {
			case 0:
				path = evaluation.getPhoto1();
				break;
			case 1:
				path = evaluation.getPhoto2();
				break;
			case 2:
				path = evaluation.getPhoto3();
				break;
			case 3:
				path = evaluation.getPhoto4();
				break;
			case 4:
				path = evaluation.getPhotoExtra1();
				break;
			case 5:
				path = evaluation.getPhotoExtra2();
				break;
			case 6:
				path = evaluation.getPhotoExtra3();
				break;
			case 7:
				path = evaluation.getPhotoExtra4();
				break;
			case 8:
				path = evaluation.getPhotoExtra5();
				break;
			default:
				break;
		}
		return path;

	}

	/**
	 * Takes the first entry, in the order getEvaluations returns them, that has the same type and
	 * a larger id than the current one. If none matches, nothing changes.
	 */
	private void showNextMatch() {

		if (compareEval != null) {
			List<ProtocolRecommendation> evalList = new LpgWorldSqliteDal().getEvaluations(compareEval.getPatientId());
			for (int i = 0; i < evalList.size(); i++) {
				ProtocolRecommendation candidate = evalList.get(i);
				if (candidate.getType() == compareEval.getType() &&
						candidate.getId() > compareEval.getId()) {
					setCompareEval(candidate);
					return;
				}
			}
		}
	}

	/**
	 * Mirrors showNextMatch, scanning from the end for a smaller id of the same type.
	 */
	private void showPreviousMatch() {
		if (compareEval != null) {
			List<ProtocolRecommendation> evalList = new LpgWorldSqliteDal().getEvaluations(compareEval.getPatientId());
			for (int i = evalList.size()-1; i >=0; i--) {
				ProtocolRecommendation candidate = evalList.get(i);
				if (candidate.getType() == compareEval.getType() &&
						candidate.getId() < compareEval.getId()) {
					setCompareEval(candidate);
					return;
				}
			}
		}
	}

	/**
	 * Type 1 shows the body buttons and type 2 the face buttons. Any other type leaves both groups
	 * as they are.
	 */
	private void showButtonGroup(int type) {
		View layoutFaceButtons = findViewById(R.id.layoutFaceButtons);
		View layoutBodyButtons = findViewById(R.id.layoutBodyButtons);

		// type 1: body, type 2: face
		switch (type) {
			case 1:
				layoutFaceButtons.setVisibility(View.GONE);
				layoutBodyButtons.setVisibility(View.VISIBLE);
				break;
			case 2:
				layoutFaceButtons.setVisibility(View.VISIBLE);
				layoutBodyButtons.setVisibility(View.GONE);

			default:
				break;
		}

	}

	/**
	 * Compares references, so passing the current object is a no-op. A null evaluation sets an
	 * empty date label, and refreshCompare then does nothing.
	 */
	private void setCompareEval(ProtocolRecommendation compareEval) {
		if (this.compareEval != compareEval) {
			this.compareEval = compareEval;
		String time ="";
		
		if (compareEval!=null){
			time= dateFormat.format(compareEval.getDate());
		}

			((TextView) findViewById(R.id.txtCompareDate)).setText(time);
			refreshCompare();
		}
	}

	private void setPhotoPath(ProtocolRecommendation evaluation, int photoIndex, String path) {
		switch (photoIndex) {
			case 0:
				evaluation.setPhoto1(path);
				break;
			case 1:
				evaluation.setPhoto2(path);
				break;
			case 2:
				evaluation.setPhoto3(path);
				break;
			case 3:
				evaluation.setPhoto4(path);
				break;
			case 4:
				evaluation.setPhotoExtra1(path);
				break;
			case 5:
				evaluation.setPhotoExtra2(path);
				break;
			case 6:
				evaluation.setPhotoExtra3(path);
				break;
			case 7:
				evaluation.setPhotoExtra4(path);
				break;
			case 8:
				evaluation.setPhotoExtra5(path);
				break;
			default:
				break;
		}
	}


	/**
	 * onClick reads the view's tag as the photo path, so clearing it for a null path stops a tap
	 * from opening a stale photo.
	 */
	private void loadImage(String path, int id) {
		ImageView imageView = (ImageView) findViewById(id);
		if (imageView != null) {
			if (path != null) {
				UiHelper.loadRotatedImage(path, imageView, 200, 200);
			} else {

				imageView.setImageDrawable(null);
				imageView.setTag(null);
			}
		}
	}

	/**
	 * Only stores the evaluation and sets the label; onCreate calls refreshCompare afterwards.
	 */
	private void setReferenceEval(ProtocolRecommendation referenceEval) {
		this.referenceEval = referenceEval;
		String time="";
		if (referenceEval!=null){
			time =dateFormat.format(referenceEval.getDate()) ;
		}
		((TextView) findViewById(R.id.txtReferenceDate)).setText(time);
	}

	/**
	 * The title comes from Patient.toString. It is left unchanged when there is no reference or no
	 * patient row.
	 */
	private void updateActionBarTitle() {
		if (referenceEval != null) {
			Patient patient = new LpgWorldSqliteDal().getPatient(referenceEval.getPatientId());
			if (patient != null) {
				String title = patient.toString();
				getActionBar().setTitle(title);
			}
		}

	}

	/**
	 * Flips the extra row between visible and gone, and switches the button text between the more
	 * and less labels.
	 */
	private void toggleExtraButtons(View button, int layoutId) {

		LinearLayout layoutExtraButtons = (LinearLayout) findViewById(layoutId);
		if (layoutExtraButtons != null) {

			if (layoutExtraButtons.getVisibility() == View.VISIBLE) {
				layoutExtraButtons.setVisibility(View.GONE);
				((Button) button).setText(R.string.photo_more);
			} else {
				layoutExtraButtons.setVisibility(View.VISIBLE);
				((Button) button).setText(R.string.photo_less);
			}

		}
	}

	/**
	 * Each side is loaded only when its evaluation exists.
	 */
	private void refreshPhotos() {
		if (compareEval != null) {
			loadImage(getPhotoPath(compareEval, photoIndex), R.id.imgCompare);
		}
		if (referenceEval != null) {
			loadImage(getPhotoPath(referenceEval, photoIndex), R.id.imgReference);
		}
	}

	private void refreshCompare() {
		if (compareEval != null) {
			showButtonGroup(compareEval.getType());
			refreshPhotos();
		}

	}

	@Override
	public void onClick(View view) {

		// Any exception here is logged under "imageClicked" instead of reaching the framework.
		try {
			switch (view.getId()) {
				case R.id.imgCompare:
				case R.id.imgReference:

					String path = (String) view.getTag();
					if (path != null) {
						Intent intent = new Intent(this, EvalPhotoDisplayActivity.class);
						intent.putExtra(EvalPhotoActivity.photoFilePathExtra, path);
						startActivity(intent);
					}
					break;
				case R.id.btnRemovePicture1:
					confirmRemovePhoto(referenceEval, photoIndex);
					break;
				case R.id.btnRemovePicture2:
					confirmRemovePhoto(compareEval, photoIndex);
					break;

				default:
					break;
			}
		} catch (Exception ex) {
			Log.e("imageClicked", ex.getMessage());
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eval_photocompare);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle extras = getIntent().getExtras();

		if (extras != null && extras.containsKey("_EVAL_ID")) {
			evalId = extras.getLong("_EVAL_ID");
			LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
			setCompareEval(dal.getEvaluation(evalId));

			if (this.compareEval != null) {

				// Latest evaluation of the same patient and type, which can be the compared
				// evaluation itself.
				setReferenceEval(dal.getLatestEvaluation(compareEval.getPatientId(), compareEval.getType()));
				refreshCompare();
			}
		}

		// Listeners are attached only after the initial data and title are loaded.
		updateActionBarTitle();

		((ImageView) findViewById(R.id.imgReference)).setOnClickListener(this);
		((ImageView) findViewById(R.id.imgCompare)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btnRemovePicture1)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btnRemovePicture2)).setOnClickListener(this);
	}

	/**
	 * Face buttons 1 to 3 map to slots 0 to 2, and body buttons 1 to 4 map to slots 0 to 3. The
	 * More buttons 1 to 5 of both groups map to slots 4 to 8. Face4 and Body5 only toggle their
	 * extra row.
	 */
	public void onImageClick(View v) {
		switch (v.getId()) {
			case R.id.btnPrev:
				showPreviousMatch();
				break;
			case R.id.btnNext:
				showNextMatch();
				break;

			case R.id.btnPhotoFace4:
				toggleExtraButtons(v, R.id.layoutExtraButtonsFace);
				break;
			case R.id.btnPhotoFace1:
			case R.id.btnPhotoBody1:
				photoIndex = 0;
				refreshPhotos();
				break;
			case R.id.btnPhotoFaceMore1:
			case R.id.btnPhotoBodyMore1:
				photoIndex = 4;
				refreshPhotos();
				break;
			case R.id.btnPhotoFaceMore2:
			case R.id.btnPhotoBodyMore2:
				photoIndex = 5;
				refreshPhotos();
				break;
			case R.id.btnPhotoFaceMore3:
			case R.id.btnPhotoBodyMore3:
				photoIndex = 6;
				refreshPhotos();
				break;
			case R.id.btnPhotoFace2:
			case R.id.btnPhotoBody2:
				photoIndex = 1;
				refreshPhotos();
				break;
			case R.id.btnPhotoFace3:
			case R.id.btnPhotoBody3:
				photoIndex = 2;
				refreshPhotos();
				break;

			case R.id.btnPhotoBody4:
				photoIndex = 3;
				refreshPhotos();
				break;
			case R.id.btnPhotoBody5:
				toggleExtraButtons(v, R.id.layoutExtraButtonsBody);
				break;
			case R.id.btnPhotoBodyMore4:
			case R.id.btnPhotoFaceMore4:
				photoIndex = 7;
				refreshPhotos();
				break;
			case R.id.btnPhotoBodyMore5:
			case R.id.btnPhotoFaceMore5:
				photoIndex = 8;
				refreshPhotos();
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The action bar home button just closes this screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
