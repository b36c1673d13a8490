/*
 * Collects a patient's personal details and three pages of questionnaire answers, then either
 * shows them read-only or saves them as a Visit through LpgWorldSqliteDal. onCreate reads the mode
 * and patient id from the launching intent, binds views and registers listeners before it loads
 * the stored record, so the radio groups exist before answers are checked into them. Radio answers
 * travel as 1-based positions and date answers as epoch milliseconds, under the same "EQS_" keys
 * in loadAnswers and buildAnswers. Saving runs trySave, then savePatient, then buildAnswers, sets
 * RESULT_OK and opens the patient list. Help popups are placed at screen points that are captured
 * again on each window focus change and each scroll view touch.
 */
package com.renrabex.lpg.act.patient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.renrabex.lpg.R;

import app.util.AppUtils;
import app.util.UiHelper;

import app.backup.LpgWorldSqliteDal;
import app.model.AnswerMap;
import app.model.Visit;

import ua.org.zasadnyy.zvalidations.Field;
import ua.org.zasadnyy.zvalidations.Form;
import ua.org.zasadnyy.zvalidations.validations.NotEmpty;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Acts as its own click listener for the save, cancel, date and help buttons and as the
 * checked-change listener for every radio group, dispatching on view id or on group identity.
 */
public class PatientEditActivity extends Activity implements
View.OnClickListener,
RadioGroup.OnCheckedChangeListener {

  // constants

  public static String EXTRA_PATIENT_MODE = "_LPG_PATIENT_MODE";

  /**
   * Intent extra holding the patient row id; the same key also stores patientId in saved instance
   * state. EXTRA_PATIENT_MODE above carries "view" or "edit", and any other value leaves the mode
   * unchanged.
   */
  public static String EXTRA_PATIENT_KEY = "_LPG_PATIENT_KEY";

  /**
   * Public request code for callers that start this activity for a result; the result set here is
   * RESULT_OK after a save and RESULT_CANCELED on cancel.
   */
  public static int REQUEST_CODE = 5736;

  // fields

  private final String tag = this.getClass().getSimpleName();

  /**
   * Stays -1 when no EXTRA_PATIENT_KEY was supplied; it is written into the Visit on save, so it
   * is the id savePatient hands to the database layer.
   */
  long patientId = -1;

  /**
   * True only when the mode extra is "view"; it hides the save button and, when a patient was
   * loaded, drives applyReadOnlyState.
   */
  Boolean readOnly = Boolean.FALSE;

  // view references

  private EditText lastNameEdit;

  private EditText firstNameEdit;

  private Spinner genderSpinner;

  private EditText phoneEdit;

  private EditText emailEdit;

  private EditText addressEdit;

  private EditText zipEdit;

  private EditText cityEdit;

  private EditText countryEdit;

  private EditText commentEdit;

  private EditText motivationEdit;

  private Button birthdateButton;


  /**
   * Container for the page 1 questions, hidden by updatePage1Visibility while the gender spinner
   * is at position 0.
   */
  LinearLayout page1Layout;

  // page1
  RadioGroup page1Q1Group;

  RadioGroup page1Q12Group;

  RadioGroup page1Q2Group;

  RadioGroup page1Q21Group;

  RadioGroup page1Q3Group;

  RadioGroup page1Q32Group;

  // page2
  RadioGroup page2Q1Group;

  RadioGroup page2Q2Group;

  RadioGroup page2Q3Group;

  RadioGroup page2Q4Group;

  RadioGroup page2Q5Group;

  RadioGroup page2Q6Group;

  RadioGroup page2Q7Group;

  // page 3
  RadioGroup page3Q1Group;

  RadioGroup page3Q2Group;

  EditText whichQ1Edit;

  EditText whichQ2Edit;

  // calendars used for date questions
  Calendar date1Calendar = Calendar.getInstance();

  /**
   * Backing calendars for the page 1 and page 3 date questions; both start at the activity's
   * creation time and change only through a stored answer or a date picker, so a date the user
   * never picked is saved as that creation time.
   */
  Calendar date3Calendar = Calendar.getInstance();

  /**
   * Set in onCreate to 40 years before now, possibly replaced by the stored birth date, and read
   * by savePatient.
   */
  Calendar birthDate;

  /**
   * Restores a date answer from its stored epoch-millisecond string. A null or non-numeric value
   * makes parseLong throw, and that is logged as a warning, leaving both the calendar and the
   * button as they were.
   */
  private void showDateAnswer(Calendar cal, Button btnDate, String val) {
    try {
      long msec = Long.parseLong(val);
      cal.setTimeInMillis(msec);
      btnDate.setText(formatDate(cal));
    }
    catch (Exception ex) {
      Log.w("updateAnswer", ex.getMessage());
    }
  }

  /**
   * The label is the date in a fixed French dd/MM/yyyy form, followed by the age from AppUtils
   * inserted into the patient_age string. For example, 5 March 1984 shows as "05/03/1984 (" + age
   * text + ")".
   */
  private void updateBirthdateButton() {

    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
    int age = AppUtils.getAgeFromDate(birthDate.getTime());
    String ageString = getString(R.string.patient_age, age);
    String text = sdf.format(birthDate.getTime()) + " (" + ageString + ")";
    birthdateButton.setText(text);

  }

  /**
   * Puts each stored answer back into its view by key. Because bindListeners has already
   * registered onCheckedChanged, checking a radio here also opens or closes the matching
   * subquestion layout.
   */
  private void loadAnswers(AnswerMap answers) { 

    checkRadioAt(page1Q1Group, answers.getAnswer("EQS_P1_1"));
    // Date answers are held as text of epoch milliseconds and go through showDateAnswer instead of
    // checkRadioAt.
    showDateAnswer(date1Calendar, (Button) findViewById(R.id.btnDate11), answers.getAnswer("EQS_P1_11"));
    checkRadioAt(page1Q12Group, answers.getAnswer("EQS_P1_12"));
    checkRadioAt(page1Q2Group, answers.getAnswer("EQS_P1_2"));
    checkRadioAt(page1Q21Group, answers.getAnswer("EQS_P1_21"));
    checkRadioAt(page1Q3Group, answers.getAnswer("EQS_P1_3"));
    checkRadioAt(page1Q32Group, answers.getAnswer("EQS_P1_32"));

    checkRadioAt(page2Q1Group, answers.getAnswer("EQS_P2_1"));
    checkRadioAt(page2Q2Group, answers.getAnswer("EQS_P2_2"));
    checkRadioAt(page2Q3Group, answers.getAnswer("EQS_P2_3"));
    checkRadioAt(page2Q4Group, answers.getAnswer("EQS_P2_4"));
    checkRadioAt(page2Q5Group, answers.getAnswer("EQS_P2_5"));
    checkRadioAt(page2Q6Group, answers.getAnswer("EQS_P2_6"));
    checkRadioAt(page2Q7Group, answers.getAnswer("EQS_P2_7"));

    checkRadioAt(page3Q1Group, answers.getAnswer("EQS_P3_1"));
    showDateAnswer(date3Calendar, (Button) findViewById(R.id.btnDate31), answers.getAnswer("EQS_P3_11"));
    checkRadioAt(page3Q2Group, answers.getAnswer("EQS_P3_2"));
    whichQ1Edit.setText(answers.getAnswer("EQS_P3_Q1"));
    whichQ2Edit.setText(answers.getAnswer("EQS_P3_Q2"));

  }

  /**
   * Reads the record for patientId through a new LpgWorldSqliteDal and copies it into the form;
   * when no record comes back, the form keeps its defaults. It must run after bindViews and
   * bindListeners, because every view field it writes to is assigned there.
   */
  private void loadPatient() {
    LpgWorldSqliteDal db = new LpgWorldSqliteDal();
    Visit patient = db.getPatient(patientId);

    if (patient != null) {
      lastNameEdit.setText(patient.getLastName());
      firstNameEdit.setText(patient.getFirstName());
      // a patient stored without a birth date keeps the form's default
      if (patient.getBirthDate() != null) birthDate.setTime(patient.getBirthDate());
      // The label is refreshed even when the stored birth date was null, so it then shows the
      // 40-year default.
      updateBirthdateButton();
      // The stored gender value is used as the spinner position, and a selection change can fire
      // onItemSelected, which updates page 1 visibility.
      genderSpinner.setSelection(patient.getGender());
      phoneEdit.setText(patient.getPhone());
      emailEdit.setText(patient.getEmail());
      addressEdit.setText(patient.getAddress());
      zipEdit.setText(patient.getZipCode());
      cityEdit.setText(patient.getCity());
      countryEdit.setText(patient.getCountry());
      commentEdit.setText(patient.getComment());
      motivationEdit.setText(patient.getMotivation());

      // Answers are only restored when the record carries an answer map.
      if (patient.getAnswers() != null) loadAnswers(patient.getAnswers()); 

    }
  }

  /**
   * Checks the child at position val - 1, so a stored "1" checks the first child and "3" the
   * third. This needs the radio buttons to be direct children of the group, in the same order as
   * getAnswer's ids. A stored 0 (nothing chosen) or an out-of-range number gives a position for
   * which getChildAt returns null, so nothing is checked. A non-numeric value has its stack trace
   * printed, and any other exception, such as a cast failing on a child that is not a RadioButton,
   * is logged.
   */
  private void checkRadioAt(RadioGroup group, String val) {
    if (val != null) {
      try {
        RadioButton rb = (RadioButton) group.getChildAt(Integer.parseInt(val) - 1);
        if (rb != null) rb.setChecked(true);
      } catch (NumberFormatException ex) {
        ex.printStackTrace();
      }
      catch (Exception ex) {
        Log.e(tag, ex.getLocalizedMessage());
      }
    }
  }

  /**
   * Uses the default locale's default date style, unlike the fixed French format of the birth date
   * button.
   */
  private String formatDate(Calendar cal) {
    return DateFormat.getDateInstance().format(cal.getTime());
  }

  /**
   * Turns the checked radio of a question into its 1-based position among that question's known
   * ids: the "a" id gives 1, "b" gives 2 and so on, and a group with nothing checked gives 0. The
   * page and question are matched by number, so page 1 question 21 reads page1Q21Group. A pair
   * that is not listed, such as page 2 question 8, leaves answer at -1. Callers store the result
   * as it is, so these numbers must stay aligned with the child positions checkRadioAt uses.
   */
  private int getAnswer(int page, int question) {
    int answer = -1;
    if (page == 1) {
      if (question == 1) {
        switch (page1Q1Group.getCheckedRadioButtonId()) {
          case R.id.radio_p1q1a:
            answer = 1;
            break;
          case R.id.radio_p1q1b:
            answer = 2;
            break;
          case R.id.radio_p1q1c:
            answer = 3;
            break;
          case R.id.radio_p1q1d:
            answer = 4;
            break;
          case R.id.radio_p1q1e:
            answer = 5;
            break;
          default:
            answer = 0;
        }

      }

      if (question == 12) {
        switch (page1Q12Group.getCheckedRadioButtonId()) {
          case R.id.radio_p1q12a:
            answer = 1;
            break;
          case R.id.radio_p1q12b:
            answer = 2;
            break;
          default:
            answer = 0;
        }

      }

      if (question == 2) {
        switch (page1Q2Group.getCheckedRadioButtonId()) {
          case R.id.radio_p1q2a:
            answer = 1;
            break;
          case R.id.radio_p1q2b:
            answer = 2;
            break;
          default:
            answer = 0;
        }

      }

      if (question == 21) {
        switch (page1Q21Group.getCheckedRadioButtonId()) {
          case R.id.radio_p1q21a:
            answer = 1;
            break;
          case R.id.radio_p1q21b:
            answer = 2;
            break;
          case R.id.radio_p1q21c:
            answer = 3;
            break;
          case R.id.radio_p1q21d:
            answer = 4;
            break;
          default:
            answer = 0;
        }

      }

      if (question == 3) {
        switch (page1Q3Group.getCheckedRadioButtonId()) {
          case R.id.radio_p1q3a:
            answer = 1;
            break;
          case R.id.radio_p1q3b:
            answer = 2;
            break;
          default:
            answer = 0;
        }

      }

      if (question == 32) {
        switch (page1Q32Group.getCheckedRadioButtonId()) {
          case R.id.radio_p1q32a:
            answer = 1;
            break;
          case R.id.radio_p1q32b:
            answer = 2;
            break;
          default:
            answer = 0;
        }

      }

    }

    if (page == 2) {
      if (question == 1) {
        switch (page2Q1Group.getCheckedRadioButtonId()) {
          case R.id.radio_p2q1a:
            answer = 1;
            break;
          case R.id.radio_p2q1b:
            answer = 2;
            break;
          default:
            answer = 0;
        }

      }

      if (question == 2) {
        switch (page2Q2Group.getCheckedRadioButtonId()) {
          case R.id.radio_p2q2a:
            answer = 1;
            break;
          case R.id.radio_p2q2b:
            answer = 2;
            break;
          default:
            answer = 0;
        }

      }

      if (question == 3) {
        switch (page2Q3Group.getCheckedRadioButtonId()) {
          case R.id.radio_p2q3a:
            answer = 1;
            break;
          case R.id.radio_p2q3b:
            answer = 2;
            break;
          default:
            answer = 0;
        }

      }

      if (question == 4) {
        switch (page2Q4Group.getCheckedRadioButtonId()) {
          case R.id.radio_p2q4a:
            answer = 1;
            break;
          case R.id.radio_p2q4b:
            answer = 2;
            break;
          default:
            answer = 0;
        }

      }

      if (question == 5) {
        switch (page2Q5Group.getCheckedRadioButtonId()) {
          case R.id.radio_p2q5a:
            answer = 1;
            break;
          case R.id.radio_p2q5b:
            answer = 2;
            break;
          default:
            answer = 0;
        }

      }

      if (question == 6) {
        switch (page2Q6Group.getCheckedRadioButtonId()) {
          case R.id.radio_p2q6a:
            answer = 1;
            break;
          case R.id.radio_p2q6b:
            answer = 2;
            break;
          default:
            answer = 0;
        }

      }

      if (question == 7) {
        switch (page2Q7Group.getCheckedRadioButtonId()) {
          case R.id.radio_p2q7a:
            answer = 1;
            break;
          case R.id.radio_p2q7b:
            answer = 2;
            break;
          default:
            answer = 0;
        }

      }

    }

    if (page == 3) {
      if (question == 1) {
        switch (page3Q1Group.getCheckedRadioButtonId()) {
          case R.id.radio_p3_q1a:
            answer = 1;
            break;
          case R.id.radio_p3_q1b:
            answer = 2;
            break;
          default:
            answer = 0;
        }

      }

      if (question == 2) {
        switch (page3Q2Group.getCheckedRadioButtonId()) {
          case R.id.radio_p3_q2a:
            answer = 1;
            break;
          case R.id.radio_p3_q2b:
            answer = 2;
            break;
          default:
            answer = 0;
        }

      }

    }

    // Only the -1 for an unknown page and question reaches the log line below; the 0 for an
    // unanswered group is returned as a normal value.
    if (answer >= 0) return answer;

    // >> error
    Log.i(tag, "Error : Question:" + question + " Page:" + page + " non valide");
    return answer;
  }

  /**
   * Only page 1 question 11 and page 3 question 11 have dates, and each returns its backing
   * calendar's epoch milliseconds; any other pair returns -1.
   */
  private long getDateAnswer(int page, int question) {
    long result = -1;
    if (page == 1 && question == 11) result = date1Calendar.getTime().getTime();
    if (page == 3 && question == 11) result = date3Calendar.getTime().getTime();

    return result;
  }

  /**
   * Must run before setupFieldValidators and loadPatient, which use these references.
   */
  private void bindViews() {
    lastNameEdit = (EditText) findViewById(R.id.etLastname);
    firstNameEdit = (EditText) findViewById(R.id.etFirstname);
    genderSpinner = (Spinner) findViewById(R.id.spGender);
    phoneEdit = (EditText) findViewById(R.id.etPhone);
    emailEdit = (EditText) findViewById(R.id.etEmail);
    addressEdit = (EditText) findViewById(R.id.etAddress);
    zipEdit = (EditText) findViewById(R.id.etZip);
    cityEdit = (EditText) findViewById(R.id.etCity);
    countryEdit = (EditText) findViewById(R.id.etCountry);
    commentEdit = (EditText) findViewById(R.id.etComment);
    motivationEdit = (EditText) findViewById(R.id.etMotivation);
    birthdateButton = (Button) findViewById(R.id.btnBirthdate);
  }

  /**
   * Created in setupFieldValidators and consulted by savePatient; it is null until onCreate has
   * called that method.
   */
  Form formValidator = null;

  /**
   * Requires non-empty last and first names; no other field is checked before saving.
   */
  private void setupFieldValidators() {

    formValidator = new Form(this);
    Field field;
    field = Field.using(lastNameEdit);
    field.validate(NotEmpty
            .build(this));
    formValidator.addField(field);

    field = Field.using(firstNameEdit);
    field.validate(NotEmpty
            .build(this));
    formValidator.addField(field);


  }

  /**
   * Screen positions of the help buttons, captured by computeHelpPositions. Only slots 0 to 9 are
   * filled, and onClick reads each slot by the same index, so the capture order must match the
   * onClick cases.
   */
  private Point[] helpButtonPoints = new Point[12];

  /**
   * Overwrites the stored points with the buttons' current on-screen locations. Scrolling moves
   * the buttons, so this repeats on every scroll view touch and on window focus changes. One
   * location array is reused, so each pair is copied into a new Point before the next lookup.
   */
  private void computeHelpPositions() {
    int[] location = new int[2];
    int i = 0;

    ((Button) findViewById(R.id.btn_help_p1q1)).getLocationOnScreen(location);
    helpButtonPoints[i++] = new Point(location[0], location[1]);
    ((Button) findViewById(R.id.btn_help_p1q2)).getLocationOnScreen(location);
    helpButtonPoints[i++] = new Point(location[0], location[1]);
    ((Button) findViewById(R.id.btn_help_p1q3)).getLocationOnScreen(location);
    helpButtonPoints[i++] = new Point(location[0], location[1]);
    ((Button) findViewById(R.id.btn_help_p2q1)).getLocationOnScreen(location);
    helpButtonPoints[i++] = new Point(location[0], location[1]);
    ((Button) findViewById(R.id.btn_help_p2q2)).getLocationOnScreen(location);
    helpButtonPoints[i++] = new Point(location[0], location[1]);
    ((Button) findViewById(R.id.btn_help_p2q3)).getLocationOnScreen(location);
    helpButtonPoints[i++] = new Point(location[0], location[1]);
    ((Button) findViewById(R.id.btn_help_p2q4)).getLocationOnScreen(location);
    helpButtonPoints[i++] = new Point(location[0], location[1]);
    ((Button) findViewById(R.id.btn_help_p2q5)).getLocationOnScreen(location);
    helpButtonPoints[i++] = new Point(location[0], location[1]);
    ((Button) findViewById(R.id.btn_help_p2q6)).getLocationOnScreen(location);
    helpButtonPoints[i++] = new Point(location[0], location[1]);
    ((Button) findViewById(R.id.btn_help_p2q7)).getLocationOnScreen(location);
    helpButtonPoints[i++] = new Point(location[0], location[1]);
  }

  /**
   * Opens a date picker seeded from date1Calendar. Months are zero-based in both the picker and
   * Calendar, so they pass through unchanged.
   */
  private void showDate1Picker() {
    DatePickerDialog dialog = new DatePickerDialog(this,

            new DatePickerDialog.OnDateSetListener() {

              @Override
              public void onDateSet(DatePicker view, int year, int monthOfYear,
                                    int dayOfMonth) {
                Button btnDate = (Button) findViewById(R.id.btnDate11);

                // Only year, month and day are set, so the time of day the calendar already held
                // stays part of the saved milliseconds.
                date1Calendar.set(Calendar.YEAR, year);
                date1Calendar.set(Calendar.MONTH, monthOfYear);
                date1Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The label is formatted from a new calendar built from the picked values, which
                // shows the same date as date1Calendar.
                btnDate.setText(formatDate(new GregorianCalendar(year,
                        monthOfYear, dayOfMonth)));

              }

            }, date1Calendar.get(Calendar.YEAR), date1Calendar
            .get(Calendar.MONTH), date1Calendar.get(Calendar.DAY_OF_MONTH));
    dialog.show();
  }

  /**
   * Works like showDate1Picker, but on date3Calendar and the page 3 date button.
   */
  private void showDate3Picker() {
    DatePickerDialog dialog = new DatePickerDialog(this,

            new DatePickerDialog.OnDateSetListener() {

              @Override
              public void onDateSet(DatePicker view, int year,
                                    int monthOfYear, int dayOfMonth) {
                Button btnDate = (Button) findViewById(R.id.btnDate31);

                date3Calendar.set(Calendar.YEAR, year);
                date3Calendar.set(Calendar.MONTH, monthOfYear);
                date3Calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                btnDate.setText(formatDate(new GregorianCalendar(year,
                        monthOfYear, dayOfMonth)));
              }

            }, date3Calendar.get(Calendar.YEAR), date3Calendar
            .get(Calendar.MONTH), date3Calendar.get(Calendar.DAY_OF_MONTH));
    dialog.show();
  }

  /**
   * Writes into the map taken from patient and returns that same object, so keys already in it but not
   * listed here are kept. Every key must match the ones read in loadAnswers, or saved answers will
   * not come back. Radio answers go in as ints and dates as epoch milliseconds.
   */
  private AnswerMap buildAnswers(Visit patient) {

    AnswerMap answers = patient.getAnswers();
    
    // Unanswered radio groups go in as 0, which checkRadioAt later leaves unchecked.
    answers.putInt("EQS_P1_1", getAnswer(1, 1));
    answers.putLong("EQS_P1_11", getDateAnswer(1, 11));
    answers.putInt("EQS_P1_12", getAnswer(1, 12));
    answers.putInt("EQS_P1_2", getAnswer(1, 2));
    answers.putInt("EQS_P1_21", getAnswer(1, 21));
    answers.putInt("EQS_P1_3", getAnswer(1, 3));
    answers.putInt("EQS_P1_32", getAnswer(1, 32));

    answers.putInt("EQS_P2_1", getAnswer(2, 1));
    answers.putInt("EQS_P2_2", getAnswer(2, 2));
    answers.putInt("EQS_P2_3", getAnswer(2, 3));
    answers.putInt("EQS_P2_4", getAnswer(2, 4));
    answers.putInt("EQS_P2_5", getAnswer(2, 5));
    answers.putInt("EQS_P2_6", getAnswer(2, 6));
    answers.putInt("EQS_P2_7", getAnswer(2, 7));

    answers.putInt("EQS_P3_1", getAnswer(3, 1));
    answers.putLong("EQS_P3_11", getDateAnswer(3, 11));
    answers.putInt("EQS_P3_2", getAnswer(3, 2));
    // Free-text answers are stored as typed, empty strings included.
    answers.putString("EQS_P3_Q1", whichQ1Edit.getText().toString());
    answers.putString("EQS_P3_Q2", whichQ2Edit.getText().toString());

    return answers;
  }

  /**
   * Starts the patient list as a new activity. This activity is not finished here, so it stays on
   * the back stack.
   */
  private void openPatientList() {
    Intent intent = new Intent(getApplicationContext(),
            PatientListActivity.class);
    startActivity(intent);
  }

  /**
   * Binds every questionnaire view and registers this activity as their listener. It must run
   * before loadPatient and applyReadOnlyState, which use the groups and edits assigned here. It
   * ends by setting page 1 visibility from the current spinner position.
   */
  private void bindListeners() {

    // >> refresh help button positions on touch

    ((ScrollView) findViewById(R.id.mainscroll)).setOnTouchListener(new View.OnTouchListener() {

      // Returns false so the touch is not consumed and the scroll view still scrolls; the
      // positions are refreshed on every touch event, moves included.
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        computeHelpPositions();
        return false;
      }

    });

    // >> page 1
    page1Q1Group = (RadioGroup) findViewById(R.id.rg_p1q1);
    page1Q12Group = (RadioGroup) findViewById(R.id.rg_p1q12);
    page1Q2Group = (RadioGroup) findViewById(R.id.rg_p1q2);
    page1Q21Group = (RadioGroup) findViewById(R.id.rg_p1q21);
    page1Q3Group = (RadioGroup) findViewById(R.id.rg_p1q3);
    page1Q32Group = (RadioGroup) findViewById(R.id.rg_p1q32);

    // >> page 2
    page2Q1Group = (RadioGroup) findViewById(R.id.rg_p2q1);
    page2Q2Group = (RadioGroup) findViewById(R.id.rg_p2q2);
    page2Q3Group = (RadioGroup) findViewById(R.id.rg_p2q3);
    page2Q4Group = (RadioGroup) findViewById(R.id.rg_p2q4);
    page2Q5Group = (RadioGroup) findViewById(R.id.rg_p2q5);
    page2Q6Group = (RadioGroup) findViewById(R.id.rg_p2q6);
    page2Q7Group = (RadioGroup) findViewById(R.id.rg_p2q7);

    page1Q1Group.setOnCheckedChangeListener(this);
    page1Q12Group.setOnCheckedChangeListener(this);
    page1Q2Group.setOnCheckedChangeListener(this);
    page1Q21Group.setOnCheckedChangeListener(this);
    page1Q3Group.setOnCheckedChangeListener(this);
    page1Q32Group.setOnCheckedChangeListener(this);
    page2Q1Group.setOnCheckedChangeListener(this);
    page2Q2Group.setOnCheckedChangeListener(this);
    page2Q3Group.setOnCheckedChangeListener(this);
    page2Q4Group.setOnCheckedChangeListener(this);
    page2Q5Group.setOnCheckedChangeListener(this);
    page2Q6Group.setOnCheckedChangeListener(this);
    page2Q7Group.setOnCheckedChangeListener(this);

    page3Q1Group = (RadioGroup) findViewById(R.id.rg_p3_q1);
    page3Q2Group = (RadioGroup) findViewById(R.id.rg_p3_q2);
    page3Q1Group.setOnCheckedChangeListener(this);
    page3Q2Group.setOnCheckedChangeListener(this);

    whichQ1Edit = (EditText) findViewById(R.id.editWhichQ1);
    whichQ2Edit = (EditText) findViewById(R.id.editWhichQ2);

    findViewById(R.id.btn_help_p1q1).setOnClickListener(this);
    findViewById(R.id.btn_help_p1q2).setOnClickListener(this);
    findViewById(R.id.btn_help_p1q3).setOnClickListener(this);

    findViewById(R.id.btn_help_p2q1).setOnClickListener(this);
    findViewById(R.id.btn_help_p2q2).setOnClickListener(this);
    findViewById(R.id.btn_help_p2q3).setOnClickListener(this);
    findViewById(R.id.btn_help_p2q4).setOnClickListener(this);
    findViewById(R.id.btn_help_p2q5).setOnClickListener(this);
    findViewById(R.id.btn_help_p2q6).setOnClickListener(this);
    findViewById(R.id.btn_help_p2q7).setOnClickListener(this);

    findViewById(R.id.btnDate11).setOnClickListener(this);
    findViewById(R.id.btnDate31).setOnClickListener(this);

    // page1Layout must be bound before updatePage1Visibility runs, because that method reads it.
    page1Layout = (LinearLayout) findViewById(R.id.layoutPage1);
    updatePage1Visibility();

  }

  /**
   * When the name validators fail it returns false without saving, so trySave neither sets a
   * result nor leaves. Otherwise it builds a new Visit from every field, carrying patientId, and
   * hands it to a new LpgWorldSqliteDal.
   */
  private boolean savePatient() {
    if (formValidator.isValid()) {
      Visit patient = new Visit();
      patient.setId(patientId);
      patient.setLastName(lastNameEdit.getText().toString());
      patient.setFirstName(firstNameEdit.getText().toString());
      patient.setBirthDate(birthDate.getTime());
      patient.setGender(genderSpinner.getSelectedItemPosition());
      patient.setPhone(phoneEdit.getText().toString());
      patient.setEmail(emailEdit.getText().toString());
      patient.setAddress(addressEdit.getText().toString());
      patient.setZipCode(zipEdit.getText().toString());
      patient.setCity(cityEdit.getText().toString());
      patient.setCountry(countryEdit.getText().toString());
      patient.setComment(commentEdit.getText().toString());
      patient.setMotivation(motivationEdit.getText().toString());

      // Must come after patient exists, because buildAnswers reads the answer map from patient itself.
      patient.setAnswers(buildAnswers(patient));

      LpgWorldSqliteDal db = new LpgWorldSqliteDal();
      db.savePatient(patient);

      return true;
    }
    return false;
  }

  private boolean isFormComplete() {

    return true;

  }

  /**
   * On a successful save it sets RESULT_OK for the caller and then opens the patient list.
   */
  private void trySave() {
    if (isFormComplete()) {
      if (savePatient()) {
        setResult(Activity.RESULT_OK);
        openPatientList();
      }
    } else showIncompleteDialog();
  }

  /**
   * Walks the whole view tree below layout and enables or disables each EditText to match
   * readOnly; nested groups are searched recursively and each edit is logged.
   */
  private void setEditTextsEnabled(ViewGroup layout) {
    for (int i = 0; i < layout.getChildCount(); i++) {
      View child = layout.getChildAt(i);
      if (child instanceof EditText) {
        EditText editText = (EditText) child;
        Log.i(tag, "** EditText " + editText.toString());
        editText.setEnabled(!readOnly);
      } else if (child instanceof ViewGroup) {
        setEditTextsEnabled(((ViewGroup) child));
      }
    }
  }

  /**
   * Searches the tree for radio groups the same way; the groups themselves are never disabled,
   * only their buttons through disableUncheckedRadios.
   */
  private void setRadioGroupsEnabled(ViewGroup layout) {
    for (int i = 0; i < layout.getChildCount(); i++) {
      View child = layout.getChildAt(i);
      if (child instanceof RadioGroup) {
        RadioGroup radioGroup = (RadioGroup) child;
        disableUncheckedRadios(radioGroup);
      } else if (child instanceof ViewGroup) {
        setRadioGroupsEnabled(((ViewGroup) child));
      }
    }
  }

  /**
   * Applies readOnly to every edit and radio group under mainLayout, and to the birth date button,
   * both date buttons and the gender spinner. onCreate calls it only after loading a patient, so a
   * view-mode launch without a patient key only hides the save button.
   */
  private void applyReadOnlyState() {
    LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
    setEditTextsEnabled(mainLayout);
    setRadioGroupsEnabled(mainLayout);
    birthdateButton.setEnabled(!readOnly);
    findViewById(R.id.btnDate11).setEnabled(!readOnly);
    findViewById(R.id.btnDate31).setEnabled(!readOnly);
    genderSpinner.setEnabled(!readOnly);
  }

  /**
   * Position 0 hides all of page 1; any other position shows it, including the 1 that onCreate
   * picks for a new patient.
   */
  private void updatePage1Visibility() {
    if (genderSpinner.getSelectedItemPosition() == 0)
      page1Layout.setVisibility(View.GONE);
    else
      page1Layout.setVisibility(View.VISIBLE);
  }

  /**
   * In read-only mode, every button except the checked one is disabled, so the chosen answer stays
   * shown as active while no other can be picked; with readOnly false, all buttons are enabled.
   * Each child of the group must be a RadioButton, or the cast throws.
   */
  private void disableUncheckedRadios(RadioGroup group) {
    int selected = group.getCheckedRadioButtonId();

    for (int i = 0; i < group.getChildCount(); i++) {
      RadioButton radio = (RadioButton) group.getChildAt(i);
      if (radio.getId() != selected) radio.setEnabled(!readOnly);
    }
  }

  /**
   * Shows a one-button alert with the incomplete-form title and message. Its OK handler only logs,
   * and the dialog closes on the click.
   */
  private void showIncompleteDialog() {
    AlertDialog dialog = new AlertDialog.Builder(this).create();
    dialog.setTitle(getString(R.string.alertTitleIncomplete));
    dialog.setMessage(getString(R.string.alertMsgIncomplete));
    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Log.i(tag, "OK");
              }
            });

    dialog.setIcon(R.drawable.icon_help);
    dialog.show();
  }

  /**
   * Shows or hides the subquestion layouts belonging to five of the groups; the other groups only
   * change what getAnswer returns later. On page 1, the subquestions open for any answer above the
   * first, so position 2 shows them while position 1 or nothing (0) hides them. On page 3 they
   * open only for position 1.
   */
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    if (group == page1Q1Group) {
      LinearLayout subquestionsLayout = (LinearLayout) findViewById(R.id.subquestions1layout);
      if (getAnswer(1, 1) > 1) subquestionsLayout.setVisibility(View.VISIBLE);
      else subquestionsLayout.setVisibility(View.GONE);
    }

    if (group == page1Q2Group) {
      LinearLayout subquestionsLayout2 = (LinearLayout) findViewById(R.id.subquestions2layout);
      if (getAnswer(1, 2) > 1) subquestionsLayout2.setVisibility(View.VISIBLE);
      else subquestionsLayout2.setVisibility(View.GONE);
    }

    if (group == page1Q3Group) {
      LinearLayout subquestionsLayout3 = (LinearLayout) findViewById(R.id.subquestions3layout);
      if (getAnswer(1, 3) > 1) subquestionsLayout3.setVisibility(View.VISIBLE);
      else subquestionsLayout3.setVisibility(View.GONE);
    }

    if (group == page3Q1Group) {
      LinearLayout subquestionsLayout = (LinearLayout) findViewById(R.id.subquestions1layout_p3);
      if (getAnswer(3, 1) == 1) subquestionsLayout.setVisibility(View.VISIBLE);
      else subquestionsLayout.setVisibility(View.GONE);
    }

    if (group == page3Q2Group) {
      LinearLayout subquestionsLayout = (LinearLayout) findViewById(R.id.subquestions2layout_p3);
      if (getAnswer(3, 2) == 1) subquestionsLayout.setVisibility(View.VISIBLE);
      else subquestionsLayout.setVisibility(View.GONE);
    }

  }

  /**
   * Dispatches on view id. Cancel returns RESULT_CANCELED and finishes without saving. Each help
   * button shows its popup at the point stored under its matching index, 0 to 9, in capture order.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btnPatientSave:
        trySave();
        break;
      case R.id.btnPatientCancel:
        setResult(Activity.RESULT_CANCELED);
        finish();
        break;
      case R.id.btnDate11:
        showDate1Picker();
        break;
      case R.id.btnDate31:
        showDate3Picker();
        break;
      case R.id.btn_help_p1q1:
        UiHelper.showPopup(this, helpButtonPoints[0], getString(R.string.page1_q1_popup));
        break;
      case R.id.btn_help_p1q2:
        UiHelper.showPopup(this, helpButtonPoints[1], getString(R.string.page1_q2_popup));
        break;
      case R.id.btn_help_p1q3:
        UiHelper.showPopup(this, helpButtonPoints[2], getString(R.string.page1_q3_popup));
        break;

      case R.id.btn_help_p2q1:
        UiHelper.showPopup(this, helpButtonPoints[3], getString(R.string.page2_q1_popup));
        break;
      case R.id.btn_help_p2q2:
        UiHelper.showPopup(this, helpButtonPoints[4], getString(R.string.page2_q2_popup));
        break;
      case R.id.btn_help_p2q3:
        UiHelper.showPopup(this, helpButtonPoints[5], getString(R.string.page2_q3_popup));
        break;
      case R.id.btn_help_p2q4:
        UiHelper.showPopup(this, helpButtonPoints[6], getString(R.string.page2_q4_popup));
        break;
      case R.id.btn_help_p2q5:
        UiHelper.showPopup(this, helpButtonPoints[7], getString(R.string.page2_q5_popup));
        break;
      case R.id.btn_help_p2q6:
        UiHelper.showPopup(this, helpButtonPoints[8], getString(R.string.page2_q6_popup));
        break;
      case R.id.btn_help_p2q7:
        UiHelper.showPopup(this, helpButtonPoints[9], getString(R.string.page2_q7_popup));
        break;

    }
  }

  /**
   * The order of steps matters: the mode is read before the save button's visibility is set,
   * bindViews runs before the validators need the name fields, bindListeners runs before
   * loadPatient checks radios, and applyReadOnlyState comes last so it sees the loaded radio
   * selections.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.patient_edit);

    this.getActionBar().setDisplayHomeAsUpEnabled(true);


    Bundle extras = getIntent().getExtras();

    if (extras != null && extras.containsKey(EXTRA_PATIENT_MODE)) {
      String mode = extras.getString(EXTRA_PATIENT_MODE);
      if (mode.equals("view")) readOnly = true;
      if (mode.equals("edit")) readOnly = false;
    }

    bindViews();

    // Default birth date for a new patient, 40 years before today; loadPatient may replace it.
    birthDate = Calendar.getInstance();
    birthDate.add(Calendar.YEAR, -40);
    findViewById(R.id.btnPatientSave).setOnClickListener(this);
    findViewById(R.id.btnPatientCancel).setOnClickListener(this);
    findViewById(R.id.btnPatientSave)
            .setVisibility(readOnly ? View.GONE : View.VISIBLE);

    genderSpinner = (Spinner) findViewById(R.id.spGender);
    // Every spinner selection change decides again whether page 1 is shown.
    genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position,
                                 long id) {
        updatePage1Visibility();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }

    });

    // The birth date picker edits birthDate in place and refreshes the label, so savePatient later
    // reads the picked date from the same calendar.
    birthdateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {

                DatePickerDialog dialog = new DatePickerDialog(PatientEditActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                          @Override
                          public void onDateSet(DatePicker datePicker, int year, int month, int day) {


                            birthDate.set(Calendar.YEAR, year);
                            birthDate.set(Calendar.MONTH, month);
                            birthDate.set(Calendar.DAY_OF_MONTH, day);
                            updateBirthdateButton();
                          }
                        }, birthDate.get(Calendar.YEAR), birthDate.get(Calendar.MONTH), birthDate.get(Calendar.DAY_OF_MONTH));

                // Shows the picker without its calendar view.
                dialog.getDatePicker().setCalendarViewShown(false);
                dialog.show();
              }
            }
    );

    setupFieldValidators();

    bindListeners();


    // With a patient key, the record is loaded and the read or edit state is applied. Without one,
    // the spinner is set to position 1 so page 1 is visible for a new entry.
    if (extras != null && extras.containsKey(EXTRA_PATIENT_KEY)) {

      patientId = extras.getLong(EXTRA_PATIENT_KEY);


      loadPatient();
      applyReadOnlyState();
    } else {
      genderSpinner.setSelection(1);
    }
  }

  /**
   * Returns true so the menu is allowed to show, though no items are added to it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  /**
   * The up button enabled in onCreate arrives as android.R.id.home and finishes the activity
   * without setting a result.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * This runs after onCreate, so the form was already loaded from the intent extra; it only
   * restores patientId for a later save.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    if (savedInstanceState != null) {
      patientId = savedInstanceState.getLong(EXTRA_PATIENT_KEY);
    }
  }

  /**
   * Keeps patientId across recreation, under the same key used for the intent extra.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putLong(EXTRA_PATIENT_KEY, patientId);
  }


  /**
   * Recomputes the help points whenever the window gains or loses focus, including when it is
   * first shown.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    computeHelpPositions();
  }
}
