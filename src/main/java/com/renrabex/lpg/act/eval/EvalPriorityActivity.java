/*
 * Lets the user pick two priorities for an evaluation from spinners, stores the chosen positions
 * in the evaluation's answers, and then opens the photo step. onCreate loads the evaluation from
 * the intent, reads its type and the patient's gender to choose the spinner lists, and then
 * restores any saved positions. The same evaluation object is sent to the photo step, and when
 * that step finishes with success, the returned copy replaces it. Whenever a selection changes or
 * is restored, the Next button's state is recomputed.
 */
package com.renrabex.lpg.act.eval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrabex.lpg.R;

import app.backup.LpgWorldSqliteDal;
import app.model.AnswerMap;
import app.model.Patient;
import app.model.ProtocolRecommendation;

public class EvalPriorityActivity  extends Activity implements View.OnClickListener {



    /**
     * The value 2 selects the face keys and face arrays; any other value selects the body ones.
     */
    int evalType;
    /**
     * The value 0 selects the man arrays; any other value selects the woman arrays.
     */
    int gender;
    Spinner prioritySpinner1;
    Spinner prioritySpinner2;
    Button nextButton;
    ProtocolRecommendation evaluation = null;


    private void updateNextButton(){

        // Position 0 counts as "nothing chosen", so Next stays disabled until a real item is
        // picked.
        boolean nextEnabled=(prioritySpinner1.getSelectedItemPosition()>0);
        // The second choice is required only while its spinner is visible.
        if (prioritySpinner2.getVisibility() == View.VISIBLE) {
            nextEnabled = nextEnabled && (prioritySpinner2.getSelectedItemPosition() > 0);
        }

        nextButton.setEnabled(nextEnabled);
    }

    private void savePriorities(){
        AnswerMap answers = evaluation.getAnswers();
        // Positions are stored as integers, so restoring them depends on the same string array
        // being loaded again. For example, a face evaluation with position 3 in the first spinner
        // stores PRIORITY_FACE1 = 3.
        if (evalType==2) {
            answers.putInt("PRIORITY_FACE1", prioritySpinner1.getSelectedItemPosition());
            answers.putInt("PRIORITY_FACE2", prioritySpinner2.getSelectedItemPosition());
        }
        else{
            answers.putInt("PRIORITY_BODY1", prioritySpinner1.getSelectedItemPosition());
            answers.putInt("PRIORITY_BODY2", prioritySpinner2.getSelectedItemPosition());
        }
    }

    private void openPhotoStep(){
        Intent intent = new Intent(getApplicationContext(), EvalPhotoActivity.class);
        // Saving happens before the evaluation is put into the intent, so the copy sent to the
        // photo step carries the current selections. If there is no evaluation, null is sent.
        if (evaluation!=null)
            savePriorities();
        intent.putExtra(EvalMenuActivity.evalObjectExtra, evaluation);
        startActivityForResult(intent, EvalPhotoActivity.photoRequestCode);
    }

    private void setSpinnerSelection(Spinner spinner, String val){
        // Answers come back as strings. "3" selects position 3, while a missing answer leaves the
        // spinner where it is.
        if (val!=null) {
            try {
                spinner.setSelection(Integer.parseInt(val));

            } catch (Exception ex) {
                // A value that is not a number is only logged, and the spinner keeps its current
                // position.
                Log.e("setSpinner", ex.getMessage());
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful return from the photo step is handled here, and its evaluation
        // replaces the local one so that edits made there are kept.
        if (requestCode==EvalPhotoActivity.photoRequestCode && resultCode==RESULT_OK)
        {
            Bundle extras = data.getExtras();
            ProtocolRecommendation eval = extras.getParcelable(EvalPhotoActivity.evalIdExtra);

            if (eval!=null) {
                evaluation = eval;
                restorePriorities();
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId())
        {


            case R.id.btnNext:
                //PROXIMO PASSO
                openPhotoStep();
                break;


        }


    }

    private void updateTitle(){
        if (evaluation!=null) {
            // If the patient is not found, the action bar keeps its default title.
            LpgWorldSqliteDal dal = new LpgWorldSqliteDal();

            Patient patient = dal.getPatient(evaluation.getPatientId());
            if (patient != null) {
                String title = patient.toString();
                getActionBar().setTitle(title);

            }
        }
    }

    /**
     * This must run after loadSpinnerItems, because the stored positions index into the adapters
     * it sets.
     */
    private void restorePriorities(){
        AnswerMap answers = evaluation.getAnswers();
        String val;
        if (evalType==2) {
            val = answers.getAnswer("PRIORITY_FACE1");
            setSpinnerSelection(prioritySpinner1,val);
            val = answers.getAnswer("PRIORITY_FACE2");
            setSpinnerSelection(prioritySpinner2, val);

        }
        else{
            val = answers.getAnswer("PRIORITY_BODY1");
            setSpinnerSelection(prioritySpinner1, val);
            val = answers.getAnswer("PRIORITY_BODY2");
            setSpinnerSelection(prioritySpinner2, val);
        }
        // This call is explicit so the button reflects the restored positions even if no selection
        // callback has fired yet.
        updateNextButton();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eval_priority);
        getActionBar().setDisplayHomeAsUpEnabled(true);


        prioritySpinner1 = (Spinner) findViewById(R.id.spinnerPriority1);
        prioritySpinner2 = (Spinner) findViewById(R.id.spinnerPriority2);
        TextView tvlegend1 = (TextView) findViewById(R.id.tvLegend1);
        TextView tvlegend2 = (TextView) findViewById(R.id.tvLegend2);
        nextButton = (Button) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        nextButton.setEnabled(false);



        if (getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().containsKey(EvalMenuActivity.evalObjectExtra)) {
            evaluation = getIntent().getExtras().getParcelable(EvalMenuActivity.evalObjectExtra);
        }


                // Without an evaluation, the spinners get no adapter and Next stays disabled.
                if (evaluation != null) {
                    LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
                    long patientId = evaluation.getPatientId();
                    Patient patient = dal.getPatient(patientId);
                    evalType = evaluation.getType();
                    // If the patient lookup fails, gender stays 0, so the man arrays are used.
                    gender = 0;
                    if (patient != null) {
                        gender = patient.getGender();
                    }
                    // evalType and gender must be set before this call, because they choose the
                    // array.
                    loadSpinnerItems();
                    // Starting at position 0 keeps Next disabled until a choice is made or
                    // restored.
                    resetSpinners();
                }




        // The listeners are attached after the adapters are set, and each one only re-runs the
        // Next check.
        prioritySpinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                updateNextButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        prioritySpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                updateNextButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        updateTitle();
        if (evaluation!=null)
            restorePriorities();



    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow simply closes this screen without saving the selections.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public void loadSpinnerItems() {

        String[] items = null;

        if(evalType==2){
            if (gender==0)
                items = getResources().getStringArray(R.array.priority_face_man_all);
            else
                items = getResources().getStringArray(R.array.priority_face_woman_all);
        }
        else if(gender==0)
            items = getResources().getStringArray(R.array.priority_body_man_all);
        else
            items = getResources().getStringArray(R.array.priority_body_woman_all);

        // Each spinner gets its own adapter over the same items, so the two spinners offer
        // identical lists while keeping separate selections.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.spinner_item_tv, items);
        prioritySpinner1.setAdapter(adapter);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.spinner_item_tv, items);
        prioritySpinner2.setAdapter(adapter2);

    }

    public void resetSpinners(){

        // Position 0 is the entry that updateNextButton treats as unselected.
        prioritySpinner1.setSelection(0);
        prioritySpinner2.setSelection(0);
    }


}
