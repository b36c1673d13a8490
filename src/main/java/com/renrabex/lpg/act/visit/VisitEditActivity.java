/*
 * Edits one visit (an Evaluation) of a patient and saves it through LpgWorldSqliteDal. onCreate
 * reads the visit and patient ids from the intent extras, wires the type radio group and the date
 * button, then calls loadVisit. loadVisit fills the widgets from the stored visit, or for a new
 * visit loads the body protocol list. The shared calendar field holds the chosen date: the date
 * picker writes it and saveVisit reads it. Switching between body and face rebuilds the protocol
 * spinner through loadProtocols, and the Save menu item validates, writes the visit and returns
 * RESULT_OK.
 */
package com.renrabex.lpg.act.visit;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.LpgApp;

import app.util.AppUtils;
import app.model.Patient;
import app.model.Evaluation;
import app.backup.LpgWorldSqliteDal;

import ua.org.zasadnyy.zvalidations.Form;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class VisitEditActivity extends Activity implements RadioGroup.OnCheckedChangeListener {
    private final String tag = this.getClass().getSimpleName();
    /**
     * Key for the visit id in intent extras and saved state; it holds the same string as
     * VisitViewActivity.visitIdKey, which that screen uses when it starts this one.
     */
    public static String visitIdKey = "_LPG_VISIT_ID_KEY";
    /**
     * Holds the same string as VisitListActivity.patientIdKey.
     */
    public static String patientIdKey = "_LPG_VISIT_PATIENTID_KEY";
    /**
     * Request code VisitViewActivity uses to start this screen and to recognise its RESULT_OK when
     * the edit is saved.
     */
    public static int editRequestCode = 5737;

    /**
     * -1 marks a new visit: loadVisit only looks up a stored visit when the id is 0 or more, and
     * saveVisit passes the id to the Evaluation unchanged.
     */
    long visitId = -1;
    /**
     * Stays -1 unless the extras, the saved state or the loaded visit supply a patient.
     */
    long patientId = -1;

    private RadioGroup typeGroup;
    private EditText commentField;
    private Button dateButton;
    private Spinner protocolSpinner;

    /**
     * Current spinner entries as built by buildProtocolList; index 0 is the "choose" prompt, so a
     * protocol's spinner position is one more than its place in the resource arrays.
     */
    String[] protocolItems = null;

    /**
     * Selected visit date, starting at the current time for a new visit; only its year, month and
     * day are changed by the picker.
     */
    Calendar calendar = Calendar.getInstance();
    final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Default-locale date format, used for the date button's final text in loadVisit.
     */
    final DateFormat dateFormat = DateFormat.getDateInstance();

    Form validator = null;

    private String formatDate(Calendar cal) {
        return DateFormat.getDateInstance().format(cal.getTime());
    }

    /**
     * Pairs entries at the same index into "name / duration\"", e.g. "A" and "10" give `A / 10"`.
     * On a length mismatch it logs both lengths and returns null instead of a list.
     */
    private String[] combineLists(String[] names, String[] durations)
    {
        if (names.length != durations.length)
        {
            Log.i(tag, "list1 len:"+names.length + " list2 len :"+durations.length);
            Log.i(tag, "ERREUR les 2 listes ne contienent pas le meme nombre d'elements");
            return null;
        }


        String[] combined = new String[names.length];

        for (int i = 0; i < names.length ; i++)
        {
            Log.i(tag, names[i] +" / "+durations[i] + "\"");
            combined[i] = names[i] +" / "+durations[i] + "\"";
        }

        return combined;
    }


    /**
     * The date button is not looked up here; onCreate assigns dateButton afterwards, before
     * loadVisit writes to it.
     */
    private void findViews() {
        this.commentField = (EditText) findViewById(R.id.etComment);
        this.typeGroup = (RadioGroup) findViewById(R.id.rgType);
        this.protocolSpinner = (Spinner) findViewById(R.id.spProtocol);
    }

    private void initHelper() {
        this.validator = new Form(this);
    }

    /**
     * Opens the picker on the calendar's current date. Months are zero-based in both DatePicker
     * and Calendar, so the values pass through unchanged, and the time of day in calendar is kept.
     */
    private void showDatePicker() {
        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DATE, day);
                ((Button) findViewById(R.id.btnDate)).setText(formatDate(new GregorianCalendar(year, month, day)));
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(this, callback, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        dialog.show();
    }

    /**
     * faceMask 0 picks the body arrays and 1 the face arrays; gender 0 picks the man arrays and
     * any other value the woman arrays. The result is the prompt, then the express entries, then
     * the classic ones; e.g. 3 express and 4 classic give 8 entries.
     */
    private String[] buildProtocolList(int faceMask, int gender) {
        Log.i(tag, "protocolArrayListWithDuration START");
        String chooseList[] = {getResources().getString(R.string.chooseFromList)};
        String expressProtocolArray[] = null;
        String classicProtocolArray[] = null;
        String epDuration[] = null;
        String cpDuration[] = null;
        String expressList[] = null;
        String classicList[] = null;
        String totalList[] = null;

        if (faceMask == 0) {
            if (gender == 0) {
                expressProtocolArray = getResources().getStringArray(R.array.protocol_express_body_man_all);
                classicProtocolArray = getResources().getStringArray(R.array.protocol_classic_body_man_all);
                epDuration = getResources().getStringArray(R.array.protocol_express_body_man_all_duration);
                cpDuration = getResources().getStringArray(R.array.protocol_classic_body_man_all_duration);
            } else {
                expressProtocolArray = getResources().getStringArray(R.array.protocol_express_body_woman_all);
                classicProtocolArray = getResources().getStringArray(R.array.protocol_classic_body_woman_all);
                epDuration = getResources().getStringArray(R.array.protocol_express_body_woman_all_duration);
                cpDuration = getResources().getStringArray(R.array.protocol_classic_body_woman_all_duration);
            }
        } else if (faceMask == 1) {
            String classicFaceProtocolArray[] = null;
            String cfDuration[] = null;
            if (gender == 0) {
                expressProtocolArray = getResources().getStringArray(R.array.protocol_express_face_man_all);
                classicFaceProtocolArray = getResources().getStringArray(R.array.protocol_classic_face_man_all);
                epDuration = getResources().getStringArray(R.array.protocol_express_face_man_all_duration);
                cfDuration = getResources().getStringArray(R.array.protocol_classic_face_man_all_duration);
            } else {
                expressProtocolArray = getResources().getStringArray(R.array.protocol_express_face_woman_all);
                classicFaceProtocolArray = getResources().getStringArray(R.array.protocol_classic_face_woman_all);
                epDuration = getResources().getStringArray(R.array.protocol_express_face_woman_all_duration);
                cfDuration = getResources().getStringArray(R.array.protocol_classic_face_woman_all_duration);
            }

            // Retire le protocole "total regard" des listes classiques visage
            int globalProtocolIndex = 5;
            // Reading index 5 directly requires each face classic array to hold at least 6
            // entries.
            Log.i(tag, "REMOVING FACE CLASSIC PROTOCOL total regard: " + classicFaceProtocolArray[globalProtocolIndex]);
            // The same index is removed from names and durations, so combineLists still receives
            // two arrays of equal length.
            classicProtocolArray = AppUtils.removeElement(classicFaceProtocolArray, globalProtocolIndex);
            cpDuration = AppUtils.removeElement(cfDuration, globalProtocolIndex);
        } else {
            Log.i(tag, "ERROR TYPE UNKOWN");
        }

        expressList = combineLists(expressProtocolArray, epDuration);
        classicList = combineLists(classicProtocolArray, cpDuration);
        // The prompt is placed first, so a freshly set adapter shows it as the default selection.
        totalList = AppUtils.concat(AppUtils.concat(chooseList, expressList), classicList); // final list (express + classique)
        return totalList;
    }

    /**
     * Saves only when validator.isValid() returns true, with visitId as the visit's id.
     */
    private boolean saveVisit() {
        // Builds a fresh Evaluation from the current widget state, so any field not set here is
        // not carried over from the stored visit.
        if (this.validator.isValid()) {

            Evaluation visit = new Evaluation();
            visit.setId(visitId);
            visit.setDate(calendar.getTime());
            visit.setComment(commentField.getText().toString());
            // The stored type is the checked button's position among the group's children, so the
            // layout order of rbTypeBody and rbTypeFace must match the 0 = body mapping used in
            // loadVisit and onCheckedChanged.
            visit.setType(this.typeGroup.indexOfChild(this.findViewById(this.typeGroup.getCheckedRadioButtonId())));
            // The full display text is stored, duration suffix included; loadVisit finds the entry
            // again by prefix through AppUtils.indexOfPrefix.
            visit.setProtocol(protocolSpinner.getSelectedItem().toString());
            visit.setPatientId(patientId);

            LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
            dal.saveVisit(visit);

            return true;
        } else {
            return false;
        }
    }

    /**
     * The title falls back to the layout default when no patient matches patientId. onCreate calls
     * this after loadVisit so that a patient id taken from the loaded visit is used.
     */
    private void updateTitle() {
        LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
        Patient patient = dal.getPatient(patientId);
        if (patient != null) {
            String title = patient.toString();
            this.getActionBar().setTitle(title);
        }
    }

    /**
     * Writes a fixed day/month/year text with two-digit day and month. In loadVisit this text is
     * overwritten soon after by the dateFormat text.
     */
    private void updateDateText() {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
        this.dateButton.setText(df.format(calendar.getTime()));
    }


    // Recharge la liste des protocoles (express et classique) pour le type d'evaluation donne
    private void loadProtocols(int faceMask) {
        // The gender comes from the app-wide current patient, not from patientId; with no current
        // patient it stays 0, which selects the man arrays.
        int gender = 0;
        Patient patient = LpgApp.getCurrentPatient();

        if (patient != null) {
            gender = patient.getGender();
        }

        protocolItems = buildProtocolList(faceMask, gender); // occurrence a appeler a chaque changement de type eval
        // Setting a new adapter resets the spinner to position 0, the prompt, so callers that want
        // a stored protocol must select it afterwards.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.spinner_item_tv, protocolItems);
        protocolSpinner.setAdapter(adapter);
    }

    private void loadVisit() {
        LpgWorldSqliteDal dal = new LpgWorldSqliteDal();

        if (visitId >= 0) {
            Evaluation visit = dal.getVisit(visitId);
            if (visit != null) {
                // Taking the stored date makes the picker open on it, and saveVisit keeps it
                // unless the user picks another.
                calendar.setTime(visit.getDate());
                updateDateText();
                this.commentField.setText(visit.getComment());
                dateButton.setText(dateFormat.format(calendar.getTime()));
                // The radio listener is already registered, so check() may trigger
                // onCheckedChanged and a protocol reload before the explicit loadProtocols call
                // below.
                if (visit.getType() == 0) {
                    this.typeGroup.check(R.id.rbTypeBody);
                } else {
                    this.typeGroup.check(R.id.rbTypeFace);
                }

                loadProtocols(visit.getType());
                // The selection is restored only after the last adapter is set; when no entry
                // matches (-1), the spinner stays on the prompt.
                int protocolIndex = AppUtils.indexOfPrefix(visit.getProtocol(), protocolItems);
                if (protocolIndex >= 0) protocolSpinner.setSelection(protocolIndex);
                // Taking the visit's own patient id lets a screen opened with only a visit id
                // still save and set the title against the right patient.
                patientId = visit.getPatientId();
            }
        } else {
            loadProtocols(0);
        }

        // Runs on both paths, so even a new visit shows the current date in the locale format.
        dateButton.setText(dateFormat.format(calendar.getTime()));
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (radioGroup == this.typeGroup) {
            int index = 1;
            // index starts at 1, so any checked id other than the two known buttons loads the face
            // list.
            switch (this.typeGroup.getCheckedRadioButtonId()) {
                case R.id.rbTypeBody: {
                    index = 0;
                    break;
                }
                case R.id.rbTypeFace: {
                    index = 1;
                    break;
                }
            }
            loadProtocols(index);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_edit);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        this.findViews();
        this.initHelper();

        Bundle bundle = this.getIntent().getExtras();
        // Each id replaces its -1 default only when its key is present in the extras.
        if (bundle != null) {
            if (bundle.containsKey(VisitEditActivity.visitIdKey)) this.visitId = bundle.getLong(VisitEditActivity.visitIdKey);
            if (bundle.containsKey(VisitEditActivity.patientIdKey)) this.patientId = bundle.getLong(VisitEditActivity.patientIdKey);
        }

        this.typeGroup.setOnCheckedChangeListener(this);

        dateButton = (Button) findViewById(R.id.btnDate);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        loadVisit();
        updateTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.visit_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Home finishes without calling setResult, so the caller receives the default
            // RESULT_CANCELED.
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.menu_patient_cancel:
                setResult(Activity.RESULT_CANCELED);
                this.finish();
                return true;
            case R.id.menu_patient_save:
                // When validation fails the screen stays open; the item still counts as handled.
                if (this.saveVisit()) {
                    setResult(Activity.RESULT_OK);
                    this.finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so the restored ids do not reload the fields; they only affect
        // later saves and menu actions.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            this.visitId = savedInstanceState.getLong(VisitEditActivity.visitIdKey);
            this.patientId = savedInstanceState.getLong(VisitEditActivity.patientIdKey);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both ids are always written, so onRestoreInstanceState always finds the keys.
        outState.putLong(VisitEditActivity.visitIdKey, this.visitId);
        outState.putLong(VisitEditActivity.patientIdKey, this.patientId);
    }
}
