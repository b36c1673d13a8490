/*
 * Shows a face picture split into up to eight zone buttons and records one numbered choice per
 * zone in the evaluation passed in through the intent. Tapping a zone opens a popup menu, and the
 * picked item's title is turned into a choice number. The button is then recoloured and the number
 * is stored in the evaluation's answer map under "ZONING_FACE_<zone>". The field currentZone
 * carries the tapped zone from showZonePopup to the menu callback. onCreate loads the evaluation,
 * wires the buttons, then sets the title, background, restored colours and scale. The next button
 * captures the zoning layout as an image, adds it to the answers and starts the visual slider
 * activity with the evaluation.
 */
package com.renrabex.lpg.act.eval;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RelativeLayout;

import com.renrabex.lpg.R;

import app.util.AppUtils;
import app.util.UiHelper;
import app.util.ViewScaler;
import app.model.AnswerMap;
import app.model.Patient;
import app.model.ProtocolRecommendation;
import app.backup.LpgWorldSqliteDal;

@SuppressLint("InlinedApi")
public class EvalFaceZoningActivity extends Activity implements
		OnClickListener {

	/**
	 * Instance field built from the runtime class, so a subclass would log under its own name.
	 */
	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Stays null when the launching intent lacks the evaluation extra; the helpers below check for
	 * null before reading it.
	 */
	ProtocolRecommendation evaluation;

	Button zoneButton1;
	Button zoneButton2;
	Button zoneButton3;
	Button zoneButton4;
	Button zoneButton5;
	Button zoneButton6;
	Button zoneButton7;
	Button zoneButton8;

	/**
	 * Written by showZonePopup just before a menu opens and read by that menu's click callback, so
	 * the choice is coloured and saved for the zone that was tapped.
	 */
	private int currentZone = 1;

	/**
	 * Compares the screen, converted to dp, with a reference picture of 1280 x 670 and shrinks or
	 * widens the zoning layout to fit.
	 */
	private void applyScreenScale() {
		Display display = ((WindowManager) this.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		// Both dp sizes are truncated to whole numbers before the scale ratios are taken.
		int widthDP = (int) AppUtils.pxToDp(this, screenWidth);
		int heightDP = (int) AppUtils.pxToDp(this, screenHeight);

		Log.i(LOG_TAG, "Display dimensions: " + screenWidth + " x "
				+ screenHeight + " in pixels = " + widthDP + " x " + heightDP
				+ " in dp");

		float imageHeight = 670f;
		float scaleY = heightDP / imageHeight;
		Log.i(LOG_TAG, "ScaleY :" + scaleY);

		float imageWidth = 1280;
		float scaleX = widthDP / imageWidth;
		Log.i(LOG_TAG, "ScaleX :" + scaleX);

		// Example: a 1024 x 600 dp screen gives scaleY 600/670 ≈ 0.896 and scaleX 1024/1280 = 0.8.
		// Because 600 < 670, this branch uses the smaller value, 0.8, so the whole picture fits on
		// both axes.
		if (heightDP < imageHeight) {
			float scale = Math.min(scaleY, scaleX);
			Log.i(LOG_TAG, "Scale :" + scale + " : heightDP " + heightDP
					+ " / imageHeight : " + imageHeight);
			// The SDK check only picks which log line is written; both paths scale the layout the
			// same way.
			int sdk = android.os.Build.VERSION.SDK_INT;
			if (sdk >= 22) {
				Log.i(LOG_TAG, "ACER ICONIA RUNNING 5.1");
			} else {
				Log.i(LOG_TAG, "TAB3 or TAB4 running 5.0");
			}

			FrameLayout zoneFace = (FrameLayout) findViewById(R.id.layoutZoning);
			ViewScaler.scaleView(zoneFace, scale, 0);
			// Sets the layout's own scaleX/scaleY properties to 1 after ViewScaler has run,
			// clearing any scale transform on the view itself.
			zoneFace.setScaleX(1f);
			zoneFace.setScaleY(1f);
		} else if (screenWidth > imageWidth && screenHeight > imageHeight) {
			// tablet is an HD tablet
			FrameLayout zoneFace = (FrameLayout) findViewById(R.id.layoutZoning);
			// Reached only when heightDP is at least 670, and it compares raw pixels, not dp, with
			// the reference size. Example: 2560 x 1600 px at density 1.5 is 1706 x 1066 dp, so the
			// width is scaled by 1706/1280 ≈ 1.33.
			ViewScaler.scaleViewWidth(zoneFace, scaleX, 0);
			Log.i(LOG_TAG,
					"Scaling face rectangles according to X axis due to suspected HD tablet");
			zoneFace.setScaleX(1f);
			zoneFace.setScaleY(1f);
		} else {
			// Neither condition held, so the layout keeps its size from the resource file.
			Log.i(LOG_TAG, "Pas de scaling necessaire car heightDP="
					+ heightDP + " > imageHeight=" + imageHeight
					+ " et tablette non HD");
		}

	}

	/**
	 * Sets a button's color from the chosen action for the given zone. A choice of 0, or any
	 * value not listed for that zone, leaves the background unchanged. Zones 4 and 5 share a color
	 * mapping because they share the list4 menu.
	 */
	private void applyZoneColor(View view, int choice, int zone) {
		// The cast requires every view passed in to be a Button; both callers pass zone buttons.
		Button button = (Button) view;

		if (zone == 1) {
			if (choice == 1) {
				button.setBackgroundResource(R.drawable.zoning_rect1_cyan);
			}
			if (choice == 2) {
				button.setBackgroundResource(R.drawable.zoning_rect2_pink);
			}
		}
		if (zone == 2) {
			if (choice == 1) {
				button.setBackgroundResource(R.drawable.zoning_rect1_cyan);
			}
			if (choice == 2) {
				button.setBackgroundResource(R.drawable.zoning_rect2_pink);
			}
			if (choice == 3) {
				button.setBackgroundResource(R.drawable.zoning_rect5_green);
			}
			if (choice == 4) {
				button.setBackgroundResource(R.drawable.zoning_rect3_yellow);
			}
		}
		if (zone == 3) {
			if (choice == 1) {
				button.setBackgroundResource(R.drawable.zoning_rect1_cyan);
			}
			if (choice == 2) {
				button.setBackgroundResource(R.drawable.zoning_rect2_pink);
			}
			// In zone 3, choices 2, 3 and 4 all give the same pink drawable, so they cannot be
			// told apart by colour, only by the stored number.
			if (choice == 3) {
				button.setBackgroundResource(R.drawable.zoning_rect2_pink);
			}
			if (choice == 4) {
				button.setBackgroundResource(R.drawable.zoning_rect2_pink);
			}
			if (choice == 5) {
				button.setBackgroundResource(R.drawable.zoning_rect5_green);
			}
		}
		if (zone == 4) {
			if (choice == 1) {
				button.setBackgroundResource(R.drawable.zoning_rect1_cyan);
			}
			if (choice == 2) {
				button.setBackgroundResource(R.drawable.zoning_rect6_blue);
			}
			if (choice == 3) {
				button.setBackgroundResource(R.drawable.zoning_rect3_yellow);
			}
		}
		if (zone == 5) {
			if (choice == 1) {
				button.setBackgroundResource(R.drawable.zoning_rect1_cyan);
			}
			if (choice == 2) {
				button.setBackgroundResource(R.drawable.zoning_rect6_blue);
			}
			if (choice == 3) {
				button.setBackgroundResource(R.drawable.zoning_rect3_yellow);
			}
		}
		// Zones 6 and 8 share one colour mapping and both open the list5 menu in onClick. Example:
		// choice 3 there gives pink.
		if (zone == 6) {
			if (choice == 1) {
				button.setBackgroundResource(R.drawable.zoning_rect1_cyan);
			}
			if (choice == 2) {
				button.setBackgroundResource(R.drawable.zoning_rect3_yellow);
			}
			if (choice == 3) {
				button.setBackgroundResource(R.drawable.zoning_rect2_pink);
			}
		}
		if (zone == 7) {
			if (choice == 1) {
				button.setBackgroundResource(R.drawable.zoning_rect1_cyan);
			}
			if (choice == 2) {
				button.setBackgroundResource(R.drawable.zoning_rect3_yellow);
			}
		}
		if (zone == 8) {
			if (choice == 1) {
				button.setBackgroundResource(R.drawable.zoning_rect1_cyan);
			}
			if (choice == 2) {
				button.setBackgroundResource(R.drawable.zoning_rect3_yellow);
			}
			if (choice == 3) {
				button.setBackgroundResource(R.drawable.zoning_rect2_pink);
			}
		}
	}

	/**
	 * Item 0 is the header, whose title showZonePopup replaces with the zone name; it is
	 * upper-cased and enlarged 1.2x. Every other item is shrunk to 0.9x. The index must exist in
	 * the inflated menu.
	 */
	private void styleMenuItem(PopupMenu menu, int index) {
		MenuItem menuItem = menu.getMenu().getItem(index);
		String title = menuItem.getTitle().toString();
		if (index == 0) {
			SpannableString spanString = new SpannableString(title.toUpperCase());
			menuItem.setTitle(spanString);
			spanString.setSpan(new RelativeSizeSpan(1.2f), 0, spanString.length(), 0);
		} else {
			SpannableString spanString = new SpannableString(title);
			menuItem.setTitle(spanString);
			spanString.setSpan(new RelativeSizeSpan(.9f), 0, spanString.length(), 0);
		}
	}

	/**
	 * Returns the choice selected for the menuId and the item chosen
	 * 
	 * @param menuId
	 *            The id of the menu
	 * @param item
	 *            The item chosen from the menu
	 * @return The choice selected
	 */
	private int resolveChoice(int menuId, MenuItem item) {
		// Stays 0 when no choice string matches, for example when the header item is tapped.
		// Callers read 0 as nothing to colour or save.
		int choice = 0;
		// Matching compares the item's title text with each choice string resource, so a menu
		// title and its string resource must stay identical. If two strings were equal, the later
		// check would win.
		if (menuId == R.menu.eval_zoning_face_list1_popup) {
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list1_choice1))) {
				choice = 1;
			}
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list1_choice2))) {
				choice = 2;
			}
		}
		if (menuId == R.menu.eval_zoning_face_list2_popup) {
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list2_choice1))) {
				choice = 1;
			}
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list2_choice2))) {
				choice = 2;
			}
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list2_choice3))) {
				choice = 3;
			}
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list2_choice4))) {
				choice = 4;
			}
		}
		if (menuId == R.menu.eval_zoning_face_list3_popup) {
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list3_choice1))) {
				choice = 1;
			}
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list3_choice2))) {
				choice = 2;
			}
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list3_choice3))) {
				choice = 3;
			}
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list3_choice4))) {
				choice = 4;
			}
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list3_choice5))) {
				choice = 5;
			}
		}
		// The list4 menu serves both zones 4 and 5, which is why applyZoneColor gives those zones
		// the same colours.
		if (menuId == R.menu.eval_zoning_face_list4_popup) {
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list4_choice1))) {
				choice = 1;
			}
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list4_choice2))) {
				choice = 2;
			}
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list4_choice3))) {
				choice = 3;
			}
		}
		// The list5 menu serves zones 6 and 8.
		if (menuId == R.menu.eval_zoning_face_list5_popup) {
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list5_choice1))) {
				choice = 1;
			}
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list5_choice2))) {
				choice = 2;
			}
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list5_choice3))) {
				choice = 3;
			}
		}
		// The list6 menu is opened only for zone 7.
		if (menuId == R.menu.eval_zoning_face_list6_popup) {
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list6_choice1))) {
				choice = 1;
			}
			if (item.toString().equals(
					getResources().getString(
							R.string.body_zoning_face_list6_choice2))) {
				choice = 2;
			}
		}
		return choice;
	}

	/**
	 * Capture face screenshot and open EvalFaceVisualSlider activity
	 */
	private void captureAndContinue() {
		// Before the capture, the next button is hidden and the main layout's background is
		// removed; only the button's visibility is restored afterwards.
		Button nextButton = (Button) findViewById(R.id.btnNext);
		nextButton.setVisibility(View.INVISIBLE);
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		mainLayout.setBackgroundResource(0);
		// Returns null when there is no evaluation or no stored patient. No capture key is then
		// written, but the next screen still opens.
		String photo = captureZoningImage();

		if (photo != null) {
			evaluation.getAnswers().putString("ZONING_SCREEN_CAPTURE", photo);
		}

		nextButton.setVisibility(View.VISIBLE);

		Intent intent = new Intent(getApplicationContext(),
				EvalFaceVisualSliderActivity.class);
		// Passes the evaluation under the same key onCreate reads. It now carries the
		// ZONING_FACE_n answers and, when taken, the capture.
		intent.putExtra(EvalMenuActivity.evalObjectExtra, evaluation);
		startActivity(intent);
	}

	/**
	 * Save an answer selected by the examiner.
	 * 
	 * @param choice
	 *            The choice selection of the zone
	 */
	private void saveAnswer(int choice) {

		// Save the selected answer
		if (evaluation != null) {
			AnswerMap answers = evaluation.getAnswers();
			if (answers != null) {

				// Store the answer
				if (choice > 0) {
					// Example: choosing the fifth item in zone 3 stores the int 5 under
					// "ZONING_FACE_3"; restoreAnswers reads back the same keys.
					String key = "ZONING_FACE_" + currentZone;
					Log.i(LOG_TAG, "put answer " + choice + " for key " + key);
					answers.putInt(key, choice);
				}
			}
		}
	}

	/**
	 * Captures an image of the zoning face screen and stores it.
	 * 
	 * @return The name of the file of the photo or null in case of an error
	 */
	private String captureZoningImage() {

		if (evaluation == null) {
			return null;
		}

		// Get the patient from the evaluation by patient id
		LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
		// The patient is only checked for existence here; a missing patient means no capture is
		// taken.
		Patient patient = dal.getPatient(evaluation.getPatientId());
		if (patient == null) {
			return null;
		}

		// Renders only the zoning layout, which holds the face picture and zone buttons, into a
		// bitmap.
		Bitmap screenshot = UiHelper
				.loadBitmapFromView(findViewById(R.id.layoutZoning));
		return UiHelper.savePhoto(screenshot);
	}

	/**
	 * Loads the patient title and displays it on the actionbar
	 */
	private void loadPatientTitle() {
		if (evaluation == null) {
			return;
		}
		LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
		Patient patient = dal.getPatient(evaluation.getPatientId());
		if (patient == null) {
			return;
		}

		// The action bar title is the patient's toString text; with no evaluation or patient the
		// title is left unchanged.
		String title = patient.toString();
		getActionBar().setTitle(title);
	}

	private void applyGenderBackground() {

		Patient patient = null;
		if (evaluation != null) {
			LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
			patient = dal.getPatient(evaluation.getPatientId());
		}

		FrameLayout layout = (FrameLayout) findViewById(R.id.layoutZoning);
		// A missing patient counts as gender 0. Gender 0 shows the man picture and removes zone 8;
		// any other value shows the woman picture with zone 8.
		int gender = patient != null ? patient.getGender() : 0;
		if (gender == 0) {
			zoneButton8.setVisibility(View.GONE);
			layout.setBackgroundResource(R.drawable.eval_zoning_face_man);
		} else {
			zoneButton8.setVisibility(View.VISIBLE);
			layout.setBackgroundResource(R.drawable.eval_zoning_face_woman);
		}
	}

	/**
	 * Displays the zone popup menu with the given menu id and header (zone
	 * number selection)
	 * 
	 * @param view
	 *            The view to show the popup menu
	 * @param zone
	 *            The zone number for the popup menu
	 * @param menuId
	 *            The menu id to display in the popup menu view
	 * @param header
	 *            The header id to display in the top of the popup menu view
	 */
	private void showZonePopup(final View view, int zone, final int menuId,
			int header) {

		// Set current zone for display and save
		this.currentZone = zone;

		// Anchors the popup to the tapped zone button.
		PopupMenu popupMenu = new PopupMenu(this, view);
		popupMenu.getMenuInflater().inflate(menuId, popupMenu.getMenu());
		// The first item of each menu resource is used as the header and gets the zone's name as
		// its title.
		popupMenu.getMenu().getItem(0).setTitle(getString(header));

		// Customize the popup style to be bigger for title but smaller fonts
		// for the list items
		styleMenuItems(popupMenu, menuId);

		// The callback keeps the view and menuId from this call but reads the zone from
		// currentZone.
		popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				int choice = resolveChoice(menuId, item);
				// The button is recoloured before the answer is saved; both use the same choice
				// number, so 0 changes neither.
				applyZoneColor(view, choice, currentZone);
				saveAnswer(choice);
				// Returning true marks the click as handled.
				return true;
			}
		});
		popupMenu.show();
	}

	/**
	 * Each count is the header plus that menu's choices, matching resolveChoice. For example,
	 * list3 has 6 items: the header plus choices 1 to 5.
	 */
	private void styleMenuItems(PopupMenu popupMenu, final int menuId) {
		if (menuId == R.menu.eval_zoning_face_list1_popup) {
			styleMenuItem(popupMenu, 0);
			styleMenuItem(popupMenu, 1);
			styleMenuItem(popupMenu, 2);
		}
		if (menuId == R.menu.eval_zoning_face_list2_popup) {
			styleMenuItem(popupMenu, 0);
			styleMenuItem(popupMenu, 1);
			styleMenuItem(popupMenu, 2);
			styleMenuItem(popupMenu, 3);
			styleMenuItem(popupMenu, 4);
		}
		if (menuId == R.menu.eval_zoning_face_list3_popup) {
			styleMenuItem(popupMenu, 0);
			styleMenuItem(popupMenu, 1);
			styleMenuItem(popupMenu, 2);
			styleMenuItem(popupMenu, 3);
			styleMenuItem(popupMenu, 4);
			styleMenuItem(popupMenu, 5);
		}
		if (menuId == R.menu.eval_zoning_face_list4_popup) {
			styleMenuItem(popupMenu, 0);
			styleMenuItem(popupMenu, 1);
			styleMenuItem(popupMenu, 2);
			styleMenuItem(popupMenu, 3);
		}
		if (menuId == R.menu.eval_zoning_face_list5_popup) {
			styleMenuItem(popupMenu, 0);
			styleMenuItem(popupMenu, 1);
			styleMenuItem(popupMenu, 2);
			styleMenuItem(popupMenu, 3);
		}
		if (menuId == R.menu.eval_zoning_face_list6_popup) {
			styleMenuItem(popupMenu, 0);
			styleMenuItem(popupMenu, 1);
			styleMenuItem(popupMenu, 2);
		}
	}

	/**
	 * Restore the answers choices when the evaluation is selected indicating
	 * edit
	 */
	private void restoreAnswers() {
		if (evaluation == null) {
			return;
		}

		// Get the patient from the evaluation by patient id
		LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
		Patient patient = dal.getPatient(evaluation.getPatientId());
		if (patient == null) {
			return;
		}

		// Check answers
		AnswerMap answers = evaluation.getAnswers();

		// Checks all eight keys, including zone 8 when it is hidden, so an answer stored for it is
		// still recoloured.
		for (int i = 1; i <= 8; i++) {
			// Answers come back as strings. Integer.parseInt throws NumberFormatException if a
			// stored value is not a whole number.
			String answer = answers.getAnswer("ZONING_FACE_" + i);
			if (answer != null) {

				// Cast the answer to Integer
				int choice = Integer.parseInt(answer);

				// Get the button
				Button button = (Button) findViewById(getResources().getIdentifier(
						"btnZoneFace" + i, "id", getPackageName()));
				// The button is found by resource name, for example "btnZoneFace4". If no view is
				// found, that zone is skipped.
				if (button != null) {
					applyZoneColor(button, choice, i);
				}
			}
		}
	}

	// Overrides

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// Zones 4 and 5 share the list4 menu, zones 6 and 8 share list5, and zone 7 uses list6;
		// the zone number passed in selects the colours and the answer key.
		int id = view.getId();
		switch (id) {
		case R.id.btnZoneFace1:
			showZonePopup(view, 1, R.menu.eval_zoning_face_list1_popup,
					R.string.body_zoning_face_zone1);
			break;
		case R.id.btnZoneFace2:
			showZonePopup(view, 2, R.menu.eval_zoning_face_list2_popup,
					R.string.body_zoning_face_zone2);
			break;
		case R.id.btnZoneFace3:
			showZonePopup(view, 3, R.menu.eval_zoning_face_list3_popup,
					R.string.body_zoning_face_zone3);
			break;
		case R.id.btnZoneFace4:
			showZonePopup(view, 4, R.menu.eval_zoning_face_list4_popup,
					R.string.body_zoning_face_zone4);
			break;
		case R.id.btnZoneFace5:
			// Zone 5 reuses the list4 menu but passes zone 5, so its answer goes under
			// "ZONING_FACE_5".
			showZonePopup(view, 5, R.menu.eval_zoning_face_list4_popup,
					R.string.body_zoning_face_zone5);
			break;
		case R.id.btnNext:
			captureAndContinue();
			break;
		case R.id.btnZoneFace6:
			showZonePopup(view, 6, R.menu.eval_zoning_face_list5_popup,
					R.string.body_zoning_face_zone6);
			break;
		case R.id.btnZoneFace7:
			showZonePopup(view, 7, R.menu.eval_zoning_face_list6_popup,
					R.string.body_zoning_face_zone7);
			break;
		case R.id.btnZoneFace8:
			// Zone 8 is reachable only when applyGenderBackground has made its button visible.
			showZonePopup(view, 8, R.menu.eval_zoning_face_list5_popup,
					R.string.body_zoning_face_zone8);
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.eval_face_zoning);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Get the evaluation from the extras
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle.containsKey(EvalMenuActivity.evalObjectExtra)) {
				// The evaluation arrives as a Parcelable; if it is absent, the screen still opens
				// but no answers are saved.
				evaluation = bundle
						.getParcelable(EvalMenuActivity.evalObjectExtra);
			}
		}

		// Setup Views and clickListeners
		zoneButton1 = (Button) findViewById(R.id.btnZoneFace1);
		zoneButton1.setOnClickListener(this);

		zoneButton2 = (Button) findViewById(R.id.btnZoneFace2);
		zoneButton2.setOnClickListener(this);

		zoneButton3 = (Button) findViewById(R.id.btnZoneFace3);
		zoneButton3.setOnClickListener(this);

		zoneButton4 = (Button) findViewById(R.id.btnZoneFace4);
		zoneButton4.setOnClickListener(this);

		zoneButton5 = (Button) findViewById(R.id.btnZoneFace5);
		zoneButton5.setOnClickListener(this);

		zoneButton6 = (Button) findViewById(R.id.btnZoneFace6);
		zoneButton6.setOnClickListener(this);

		zoneButton7 = (Button) findViewById(R.id.btnZoneFace7);
		zoneButton7.setOnClickListener(this);

		zoneButton8 = (Button) findViewById(R.id.btnZoneFace8);
		// zoneButton8 must be assigned here, because applyGenderBackground, called further down,
		// dereferences it.
		zoneButton8.setOnClickListener(this);

		Button zoneNextButton = (Button) findViewById(R.id.btnNext);
		// After this, the title, background, restored colours and scaling are applied in order,
		// with scaling last.
		zoneNextButton.setOnClickListener(this);

		// Apply the patient name to the action bar title
		loadPatientTitle();

		// Apply picture of man or woman depending on patient gender
		applyGenderBackground();

		// Restore answers if available
		restoreAnswers();

		// Rescale image to respect screen dimensions
		applyScreenScale();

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
		// Up simply finishes this activity, returning to whatever screen is below it in the back
		// stack.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only defers to the framework; no state is refreshed when the screen returns to the
	 * foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
}
