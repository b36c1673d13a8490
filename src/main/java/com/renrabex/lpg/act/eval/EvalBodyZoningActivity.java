/*
 * Shows a male or female body diagram whose zone buttons each open a popup of graded choices; the
 * chosen value recolors that zone and is stored in the evaluation's answer map under a key built
 * from gender and zone. onCreate reads the evaluation from the launching intent, then sets the
 * title, picks the diagram by the patient's gender, recolors zones from earlier answers and scales
 * the diagram to the screen. The zoneNumber field carries the zone from showZonePopup to
 * saveAnswer, which reads it when a popup item is picked. The next button captures the diagram as
 * an image, records its file name in the answers and starts EvalPriorityActivity with the
 * evaluation.
 */
package com.renrabex.lpg.act.eval;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.renrabex.lpg.R;

import app.util.AppUtils;
import app.util.UiHelper;
import app.util.ViewScaler;
import app.backup.LpgWorldSqliteDal;
import app.model.AnswerMap;
import app.model.Patient;
import app.model.ProtocolRecommendation;

@SuppressLint("InlinedApi")
public class EvalBodyZoningActivity extends Activity implements View.OnClickListener {

	/**
	 * Uses the runtime class's simple name, so every log line from this screen is tagged with the
	 * activity name.
	 */
	private final String logTag = this.getClass().getSimpleName();

	/**
	 * Read from the launching intent in onCreate and stays null if the extra is absent; most
	 * methods check for null before reading it.
	 */
	ProtocolRecommendation evaluation;

	/**
	 * The zone buttons are looked up and given this activity as click listener in onCreate; later
	 * code reaches a button through the view passed to onClick or by an id lookup.
	 */
	Button manZone1Button;
	Button manZone2Button;
	Button manZone3Button;
	Button manZone4Button;
	Button womanZone1Button;
	Button womanZone2Button;
	Button womanZone3Button;
	Button womanZone4Button;
	Button womanZone5Button;
	Button womanZone6Button;
	Button womanZone7Button;
	Button womanZone8Button;
	Button womanZone9Button;

	// Current zone number in the body diagram
	private int zoneNumber = 1;

	/**
	 * Scale the body frames so the body image fits the screen, depending on the screen size and resolution.
	 */
	private void updateBodyScale() {

		// Calculate Screen Resolution
		DisplayMetrics metrics = new DisplayMetrics();

		// Reads the full display metrics, so the sizes below are in physical pixels before the dp
		// conversion.
		WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);

		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		// Compared against the pixel width below, while scaleX divides the dp width by the same
		// 1280.
		int imageWidth = 1280;

		// Converting to dp makes the 670 height test independent of density; the int cast drops
		// any fraction.
		int screenWidthDp = (int) AppUtils.pxToDp(this, screenWidth);
		int screenHeightDp = (int) AppUtils.pxToDp(this, screenHeight);

		Log.i(logTag, "Display dimensions: " + screenWidth + " x " + screenHeight + " in pixels = " + screenWidthDp
				+ " x " + screenHeightDp + " in dp");

		// Scaling factor on the Y axis. 670 is the height of the body image
		float scaleY = screenHeightDp / 670f;
		Log.i(logTag, "ScaleY :" + scaleY);

		// Scaling factor for the X axis
		float scaleX = screenWidthDp / 1280f;
		Log.i(logTag, "ScaleX :" + scaleX);

		// Scaling to fit the image vertically
		if (screenHeightDp < 670) {

			// The smaller factor keeps the whole image in view on both axes, e.g. 1024 x 600 dp
			// gives scaleY 600/670 = 0.896 and scaleX 1024/1280 = 0.8, so 0.8 is used.
			float scale = Math.min(scaleY, scaleX);
			Log.i(logTag, "Scale :" + scale);

			FrameLayout layoutZoningMan = (FrameLayout) findViewById(R.id.layoutZoningMan);
			FrameLayout layoutZoningWoman = (FrameLayout) findViewById(R.id.layoutZoningWoman);

			// Both layouts are resized even though only one is visible, so switching diagrams
			// keeps the same size.
			ViewScaler.scaleView(layoutZoningMan, scale, 0);
			ViewScaler.scaleView(layoutZoningWoman, scale, 0);

			// Resets the views' own render scale to 1, so no transform scale is added on top of
			// what ViewScaler applied.
			layoutZoningMan.setScaleX(1);
			layoutZoningMan.setScaleY(1);
			layoutZoningWoman.setScaleX(1);
			layoutZoningWoman.setScaleY(1);
		} else if (screenWidth > imageWidth && screenHeight > 670) {

			FrameLayout layoutZoningMan = (FrameLayout) findViewById(R.id.layoutZoningMan);
			FrameLayout layoutZoningWoman = (FrameLayout) findViewById(R.id.layoutZoningWoman);

			// Reached only when the dp height is at least 670 and the pixel size exceeds 1280 x
			// 670; e.g. 1920 x 1080 pixels at density 1 gives scaleX 1920/1280 = 1.5, applied to
			// width only.
			ViewScaler.scaleViewWidth(layoutZoningMan, scaleX, 0);
			ViewScaler.scaleViewWidth(layoutZoningWoman, scaleX, 0);

			Log.i(logTag, "Scaling body rectangle according to X axis due to suspected HD tablet");

			layoutZoningMan.setScaleX(1);
			layoutZoningMan.setScaleY(1);
			layoutZoningWoman.setScaleX(1);
			layoutZoningWoman.setScaleY(1);

		} else {
			// Any other screen leaves the layouts at their layout size and only logs the reason.
			Log.i(logTag, "Pas de scaling necessaire car heightDP=" + screenHeightDp + " > imageHeight=" + 670f
					+ " et tablette non HD");
		}
	}

	/**
	 * Maps a choice value to a zone drawable: 1 cyan, 2 pink, 3 yellow, 4 and 5 the same brown, 6
	 * green, 7 blue; 0 or any other value leaves the button's background as it was.
	 */
	private void setZoneColor(View view, int choiceValue) {
		Button button = (Button) view;

		switch (choiceValue) {
		case 1:
			button.setBackgroundResource(R.drawable.zoning_rect1_cyan);
			break;
		case 2:
			button.setBackgroundResource(R.drawable.zoning_rect2_pink);
			break;
		case 3:
			button.setBackgroundResource(R.drawable.zoning_rect3_yellow);
			break;
		case 4:
			button.setBackgroundResource(R.drawable.zoning_rect4_brown);
			break;
		case 5:
			button.setBackgroundResource(R.drawable.zoning_rect4_brown);
			break;
		case 6:
			button.setBackgroundResource(R.drawable.zoning_rect5_green);
			break;
		case 7:
			button.setBackgroundResource(R.drawable.zoning_rect6_blue);
			break;
		default:
			break;
		}
	}

	/**
	 * Set menu item style in the popup menu
	 * 
	 * @param popup
	 *            the popup menu
	 * @param itemPosition
	 *            the menu item number in the popup menu
	 * @param bgColor
	 *            background color for this menu item (not applied)
	 */
	private void styleMenuItem(PopupMenu popup, int itemPosition, int bgColor) {

		// Get the list item for the itemPosition
		MenuItem menuItem = popup.getMenu().getItem(itemPosition);

		// Get the title of this item
		String title = menuItem.getTitle().toString();

		// Item 0 is the title row that showZonePopup filled with the zone label; every other row
		// is a choice.
		if (itemPosition == 0) {
			// Title item in capital letters
			title = title.toUpperCase();

			// The title is wrapped in a SpannableString so a RelativeSizeSpan can resize its text.
			SpannableString spanString = new SpannableString(title);
			menuItem.setTitle(spanString);

			// Main title item is slightly larger
			spanString.setSpan(new RelativeSizeSpan(1.2f), 0, spanString.length(), 0);
		} else {
			SpannableString spanString = new SpannableString(title);
			menuItem.setTitle(spanString);

			// Other items are slightly smaller
			spanString.setSpan(new RelativeSizeSpan(0.9f), 0, spanString.length(), 0);
		}
	}

	/**
	 * Matches the picked item's text against the string resources of the given menu and returns
	 * that choice's number, or 0 when nothing matches, as for the title row; 0 makes saveAnswer
	 * store nothing and setZoneColor leave the color unchanged.
	 */
	private int getChoiceValue(int menuResource, MenuItem menuItem) {
		int choiceValue = 0;

		// Each check runs in turn with no early return, so if two labels were equal the last match
		// would win.
		if (menuResource == R.menu.eval_zoning_list1_popup) {

			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list1_choice1))) {
				choiceValue = 1;
			}
			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list1_choice2))) {
				choiceValue = 2;
			}
			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list1_choice3))) {
				choiceValue = 3;
			}
		}

		// The second list has seven choices, so its values cover 1 to 7, the whole range
		// setZoneColor handles.
		if (menuResource == R.menu.eval_zoning_list2_popup) {

			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list2_choice1))) {
				choiceValue = 1;
			}
			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list2_choice2))) {
				choiceValue = 2;
			}
			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list2_choice3))) {
				choiceValue = 3;
			}
			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list2_choice4))) {
				choiceValue = 4;
			}
			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list2_choice5))) {
				choiceValue = 5;
			}
			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list2_choice6))) {
				choiceValue = 6;
			}
			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list2_choice7))) {
				choiceValue = 7;
			}
		}

		// Choice values follow list two's numbering, so a label gives the same answer and zone
		// color in both lists (the score reads zone 5 with list two's values).
		if (menuResource == R.menu.eval_zoning_list3_popup) {
			// This list reuses the second list's labels, without its second choice
			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list2_choice1))) {
				choiceValue = 1;
			}
			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list2_choice3))) {
				choiceValue = 3;
			}
			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list2_choice4))) {
				choiceValue = 4;
			}
			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list2_choice5))) {
				choiceValue = 5;
			}
			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list2_choice6))) {
				choiceValue = 6;
			}
			if (menuItem.toString().equals(getResources().getString(R.string.body_zoning_list2_choice7))) {
				choiceValue = 7;
			}
		}

		// An unknown menu resource also falls through to 0.
		return choiceValue;
	}

	/**
	 * Captures the diagram, stores the capture name in the answers when there is one, then opens
	 * the priority screen; the button hiding and the background swap are undone right after the
	 * capture, before the next screen starts.
	 */
	private void openNextScreen() {
		Patient patient = null;
		if (evaluation != null) {
			patient = new LpgWorldSqliteDal().getPatient(evaluation.getPatientId());
		}

		// With no evaluation or patient, gender stays 0 and the man layout is the one switched,
		// matching showBodyImage.
		int gender = 0;
		if (patient != null) {
			gender = patient.getGender();
		}

		String mediaFile = null;

		Button btnNext = (Button) findViewById(R.id.btnNext);
		// We make the next button invisible so the screen capture doesn't
		// include the button
		btnNext.setVisibility(View.INVISIBLE);

		FrameLayout layoutMan = (FrameLayout) findViewById(R.id.layoutZoningMan);
		FrameLayout layoutWoman = (FrameLayout) findViewById(R.id.layoutZoningWoman);

		// Use the body image without logo for the screen capture
		if (gender == 0) {
			layoutMan.setBackgroundResource(R.drawable.eval_zoning_man_nologo);
		} else {
			layoutWoman.setBackgroundResource(R.drawable.eval_zoning_woman_nologo);
		}

		// Runs synchronously while the button is hidden and the no-logo image is shown, so the
		// capture reflects that state.
		mediaFile = captureScreen();

		// captureScreen returns null whenever evaluation is null, so evaluation is known to be set
		// inside this branch.
		if (mediaFile != null) {

			// Associate the resulting capture to the zoning screen capture entry
			evaluation.getAnswers().putString("ZONING_SCREEN_CAPTURE", mediaFile);
		}

		// We make the next button visible
		btnNext.setVisibility(View.VISIBLE);

		// Restore the body image with logo
		if (gender == 0) {
			layoutMan.setBackgroundResource(R.drawable.eval_zoning_man);
		} else {
			layoutWoman.setBackgroundResource(R.drawable.eval_zoning_woman);
		}

		// The evaluation, now carrying any new answers and the capture name, is passed on as a
		// parcelable extra under the same key onCreate reads.
		Intent intent = new Intent(getApplicationContext(), EvalPriorityActivity.class);

		intent.putExtra(EvalMenuActivity.evalObjectExtra, this.evaluation);

		startActivity(intent);
	}

	/**
	 * Save the body zoning answer
	 * 
	 * @param choiceValue
	 *            the value of the selected row from the popup menu
	 */
	private void saveAnswer(int choiceValue) {
		// Does nothing without an evaluation or an answer map; the patient is loaded fresh on each
		// selection.
		if (evaluation != null) {
			AnswerMap answerMap = evaluation.getAnswers();
			if (answerMap != null) {
				Patient patient = new LpgWorldSqliteDal().getPatient(evaluation.getPatientId());
				// Stays MAN for a missing patient or any gender other than 1.
				String key = "MAN";

				// Determine key for answer map based on the patient gender
				if (patient != null && patient.getGender() != 0 && patient.getGender() == 1) {
					key = "WOMAN";
				}

				// A value of 0 means no choice matched, so nothing is written and an earlier
				// answer for the zone is kept.
				if (choiceValue > 0) {
					// Uses the zone set by the last showZonePopup call, e.g. a woman patient, zone
					// 6, choice 4 gives key ZONING_WOMAN_6 with value 4.
					key = "ZONING_" + key + "_" + zoneNumber;
					Log.i(logTag, "put answer " + choiceValue + " for key " + key);

					// Save answer
					answerMap.putInt(key, choiceValue);
				}
			}
		}
	}

	/**
	 * Capture the current body layout
	 * 
	 * @return saved media file name
	 */
	private String captureScreen() {

		// Returns null, so no capture is recorded, when there is no evaluation or its patient
		// can't be loaded.
		if (evaluation == null) {
			return null;
		}

		Patient patient = new LpgWorldSqliteDal().getPatient(evaluation.getPatientId());

		if (patient == null) {
			return null;
		}

		View view = findViewById(R.id.layoutZoningMan);

		// Any non-zero gender captures the woman layout, matching the layout showBodyImage made
		// visible.
		if (patient.getGender() != 0) {
			view = findViewById(R.id.layoutZoningWoman);
		}

		return UiHelper.savePhoto(UiHelper.loadBitmapFromView(view));
	}

	/**
	 * Update the Action Bar title based on the current patient
	 */
	private void updateActionBarTitle() {

		// The title is left unchanged if there is no evaluation or no matching patient.
		if (evaluation != null) {
			Patient patient = new LpgWorldSqliteDal().getPatient(evaluation.getPatientId());

			if (patient != null) {
				String title = patient.toString();

				ActionBar actionBar = getActionBar();
				actionBar.setTitle(title);
			}
		}
	}

	/**
	 * Shows one diagram and hides the other; the hidden layout's background is cleared with
	 * resource 0, and gender 0 or an unknown patient gives the man diagram.
	 */
	private void showBodyImage() {

		Patient patient = null;

		if (evaluation != null) {
			patient = new LpgWorldSqliteDal().getPatient(evaluation.getPatientId());
		}

		FrameLayout layoutMan = (FrameLayout) findViewById(R.id.layoutZoningMan);
		FrameLayout layoutWoman = (FrameLayout) findViewById(R.id.layoutZoningWoman);

		int gender = 0;

		if (patient != null) {
			gender = patient.getGender();
		}

		if (gender == 0) {
			layoutMan.setVisibility(View.VISIBLE);
			layoutMan.setBackgroundResource(R.drawable.eval_zoning_man);
			layoutWoman.setVisibility(View.GONE);
			layoutWoman.setBackgroundResource(0);
		} else {
			layoutMan.setVisibility(View.GONE);
			layoutMan.setBackgroundResource(0);
			layoutWoman.setVisibility(View.VISIBLE);
			layoutWoman.setBackgroundResource(R.drawable.eval_zoning_woman);
		}
	}

	/**
	 * Show the Popup menu that will list choices for the selected zone of the body
	 * 
	 * @param view
	 *            the zone button
	 * @param zoneNumber
	 *            the zone number
	 * @param menuResource
	 *            the popup menu resource
	 * @param labelResource
	 *            the string resource of the popup title
	 */
	private void showZonePopup(final View view, int zoneNumber, final int menuResource, int labelResource) {

		// Stored in the field because the click listener below calls saveAnswer, which reads this
		// value rather than a parameter.
		this.zoneNumber = zoneNumber;

		PopupMenu popup = new PopupMenu(this, view);
		MenuInflater menuInflater = popup.getMenuInflater();
		menuInflater.inflate(menuResource, popup.getMenu());

		// The title row is replaced before styling, so styleMenuItem uppercases and enlarges the
		// zone label.
		popup.getMenu().getItem(0).setTitle(this.getString(labelResource));

		// Style menu item layout
		colorMenuItems(popup, menuResource);

		// Listen for menu item selection
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				// Find the value of the choice selected base on the menu
				int choiceValue = getChoiceValue(menuResource, item);

				// Recoloring happens even when the value is 0, in which case setZoneColor leaves
				// the background unchanged.
				setZoneColor(view, choiceValue);

				saveAnswer(choiceValue);

				// Returning true marks the click as handled.
				return true;
			}
		});
		popup.show();
	}

	/**
	 * Styles each row of the given menu by position; the indexes must exist in that menu resource,
	 * since getItem on a missing position throws, so list one has 4 rows, list two 8 and list
	 * three 7.
	 */
	private void colorMenuItems(PopupMenu popup, int menuResource) {

		// The first item is the main title item
		if (menuResource == R.menu.eval_zoning_list1_popup) {
			styleMenuItem(popup, 0, getResources().getColor(R.color.white));
			styleMenuItem(popup, 1, getResources().getColor(R.color.popupMenu1));
			styleMenuItem(popup, 2, getResources().getColor(R.color.popupMenu2));
			styleMenuItem(popup, 3, getResources().getColor(R.color.popupMenu3));
		}
		if (menuResource == R.menu.eval_zoning_list2_popup) {
			styleMenuItem(popup, 0, getResources().getColor(R.color.white));
			styleMenuItem(popup, 1, getResources().getColor(R.color.white));
			styleMenuItem(popup, 2, getResources().getColor(R.color.popupMenu2));
			styleMenuItem(popup, 3, getResources().getColor(R.color.popupMenu3));
			styleMenuItem(popup, 4, getResources().getColor(R.color.popupMenu4));
			styleMenuItem(popup, 5, getResources().getColor(R.color.popupMenu4));
			styleMenuItem(popup, 6, getResources().getColor(R.color.popupMenu5));
			styleMenuItem(popup, 7, getResources().getColor(R.color.popupMenu6));
		}
		if (menuResource == R.menu.eval_zoning_list3_popup) {
			styleMenuItem(popup, 0, getResources().getColor(R.color.white));
			styleMenuItem(popup, 1, getResources().getColor(R.color.white));
			styleMenuItem(popup, 2, getResources().getColor(R.color.popupMenu3));
			styleMenuItem(popup, 3, getResources().getColor(R.color.popupMenu4));
			styleMenuItem(popup, 4, getResources().getColor(R.color.popupMenu4));
			styleMenuItem(popup, 5, getResources().getColor(R.color.popupMenu5));
			styleMenuItem(popup, 6, getResources().getColor(R.color.popupMenu6));
		}
	}

	/**
	 * Restore previously answered values for the body zoning
	 */
	private void restoreAnswers() {

		// Both early returns leave the buttons with their layout backgrounds.
		if (evaluation == null) {
			return;
		}

		Patient patient = new LpgWorldSqliteDal().getPatient(evaluation.getPatientId());

		if (patient == null) {
			return;
		}

		int gender = patient.getGender();
		AnswerMap answerMap = evaluation.getAnswers();

		// Women have nine zones and men four, matching the buttons wired in onCreate; a gender
		// other than 0 or 1 restores nothing.
		if (gender == 1) {
			for (int i = 1; i <= 9; i++) {
				String key = "ZONING_WOMAN_" + i;
				String answer = answerMap.getAnswer(key);

				if (answer != null) {
					// Answers are saved with putInt, so the stored text is expected to parse as an
					// integer, e.g. "4" becomes 4 and colors the zone brown.
					int answerValue = Integer.parseInt(answer);
					Log.i(logTag, "get answer for zone " + i + " :key " + key + " => " + answer);

					// The button id is found by name, so layout ids must follow the btnZoneWoman
					// plus number pattern to be restored.
					int resId = getResources().getIdentifier("btnZoneWoman" + i, "id", getPackageName());
					View button = findViewById(resId);

					// A zone whose button isn't found is skipped.
					if (button != null) {
						setZoneColor(button, answerValue);
					}
				}
			}
		} else if (gender == 0) {
			for (int i = 1; i <= 4; i++) {
				String key = "ZONING_MAN_" + i;
				String answer = answerMap.getAnswer(key);

				if (answer != null) {
					int answerValue = Integer.parseInt(answer);
					Log.i(logTag, "get answer for zone " + i + " :key " + key + " => " + answer);

					int resId = getResources().getIdentifier("btnZoneMan" + i, "id", getPackageName());
					View button = findViewById(resId);

					if (button != null) {
						setZoneColor(button, answerValue);
					}
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		// Man zones and woman zones 1 to 4 use list one, woman zone 5 uses list three and woman
		// zones 6 to 9 use list two; the number passed becomes the zone part of the saved key.
		switch (id) {
		case R.id.btnZoneMan1:
			showZonePopup(view, 1, R.menu.eval_zoning_list1_popup, R.string.body_zoning_man_zone1);
			break;
		case R.id.btnZoneMan2:
			showZonePopup(view, 2, R.menu.eval_zoning_list1_popup, R.string.body_zoning_man_zone2);
			break;
		case R.id.btnZoneMan3:
			showZonePopup(view, 3, R.menu.eval_zoning_list1_popup, R.string.body_zoning_man_zone3);
			break;
		case R.id.btnZoneMan4:
			showZonePopup(view, 4, R.menu.eval_zoning_list1_popup, R.string.body_zoning_man_zone4);
			break;
		case R.id.btnZoneWoman1:
			showZonePopup(view, 1, R.menu.eval_zoning_list1_popup, R.string.body_zoning_woman_zone1);
			break;
		case R.id.btnZoneWoman2:
			showZonePopup(view, 2, R.menu.eval_zoning_list1_popup, R.string.body_zoning_woman_zone2);
			break;
		case R.id.btnZoneWoman3:
			showZonePopup(view, 3, R.menu.eval_zoning_list1_popup, R.string.body_zoning_woman_zone3);
			break;
		case R.id.btnZoneWoman4:
			showZonePopup(view, 4, R.menu.eval_zoning_list1_popup, R.string.body_zoning_woman_zone4);
			break;
		case R.id.btnZoneWoman5:
			showZonePopup(view, 5, R.menu.eval_zoning_list3_popup, R.string.body_zoning_woman_zone5);
			break;
		case R.id.btnZoneWoman6:
			showZonePopup(view, 6, R.menu.eval_zoning_list2_popup, R.string.body_zoning_woman_zone6);
			break;
		case R.id.btnZoneWoman7:
			showZonePopup(view, 7, R.menu.eval_zoning_list2_popup, R.string.body_zoning_woman_zone7);
			break;
		case R.id.btnZoneWoman8:
			showZonePopup(view, 8, R.menu.eval_zoning_list2_popup, R.string.body_zoning_woman_zone8);
			break;
		case R.id.btnZoneWoman9:
			showZonePopup(view, 9, R.menu.eval_zoning_list2_popup, R.string.body_zoning_woman_zone9);
			break;

		case R.id.btnNext:
			openNextScreen();
			break;

		default:
			break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before any findViewById below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eval_body_zoning);

		// Display the back button arrow on the actionbar
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Retrieve the current evaluation passed
		if (getIntent() != null && getIntent().getExtras() != null) {
			// The evaluation must be read before the title, body image and restore steps, which
			// all look up the patient through it.
			if (getIntent().getExtras().containsKey(EvalMenuActivity.evalObjectExtra)) {
				this.evaluation = getIntent().getExtras().getParcelable(EvalMenuActivity.evalObjectExtra);
			}
		}

		manZone1Button = (Button) findViewById(R.id.btnZoneMan1);
		manZone1Button.setOnClickListener(this);
		manZone2Button = (Button) findViewById(R.id.btnZoneMan2);
		manZone2Button.setOnClickListener(this);
		manZone3Button = (Button) findViewById(R.id.btnZoneMan3);
		manZone3Button.setOnClickListener(this);
		manZone4Button = (Button) findViewById(R.id.btnZoneMan4);
		manZone4Button.setOnClickListener(this);

		womanZone1Button = (Button) findViewById(R.id.btnZoneWoman1);
		womanZone1Button.setOnClickListener(this);
		womanZone2Button = (Button) findViewById(R.id.btnZoneWoman2);
		womanZone2Button.setOnClickListener(this);
		womanZone3Button = (Button) findViewById(R.id.btnZoneWoman3);
		womanZone3Button.setOnClickListener(this);
		womanZone4Button = (Button) findViewById(R.id.btnZoneWoman4);
		womanZone4Button.setOnClickListener(this);
		womanZone5Button = (Button) findViewById(R.id.btnZoneWoman5);
		womanZone5Button.setOnClickListener(this);
		womanZone6Button = (Button) findViewById(R.id.btnZoneWoman6);
		womanZone6Button.setOnClickListener(this);
		womanZone7Button = (Button) findViewById(R.id.btnZoneWoman7);
		womanZone7Button.setOnClickListener(this);
		womanZone8Button = (Button) findViewById(R.id.btnZoneWoman8);
		womanZone8Button.setOnClickListener(this);
		womanZone9Button = (Button) findViewById(R.id.btnZoneWoman9);
		womanZone9Button.setOnClickListener(this);

		findViewById(R.id.btnNext).setOnClickListener(this);

		// Update action bar title with current patient name
		updateActionBarTitle();

		// Runs before restoreAnswers so the right diagram is visible when its buttons are
		// recolored.
		showBodyImage();

		restoreAnswers();

		// Scaling runs last, after the visible layout and its background are set.
		updateBodyScale();
	}

	@Override
	protected void onResume() {
		// No extra work on resume; diagram state is set up once in onCreate.
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate arrives here and closes the screen.
		case android.R.id.home:
			// app icon in action bar clicked; close this screen
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
