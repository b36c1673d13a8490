/*
 * Shows one stored visit read-only (type, protocol, date, comment and patient) and offers edit and
 * delete from the menu. The visit id comes from an intent extra and is kept across recreation
 * through saved state. Edit opens VisitEditActivity with the same id and redraws on its RESULT_OK.
 * A confirmed delete and a saved edit both set RESULT_OK, which VisitListActivity uses to reload.
 */
package com.renrabex.lpg.act.visit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.renrabex.lpg.R;
import com.renrabex.lpg.act.LpgApp;

import app.model.Patient;
import app.model.Evaluation;
import app.backup.LpgWorldSqliteDal;

import java.text.DateFormat;

public class VisitViewActivity extends Activity {
    /**
     * Holds the same string as VisitEditActivity.visitIdKey, so this id reaches that screen under
     * the key it reads.
     */
    public static String visitIdKey = "_LPG_VISIT_ID_KEY";
    /**
     * Every lookup re-reads the visit from the store with this id; -1 stays if no extra was given.
     */
    long visitId = -1;

    private void confirmDelete() {
        final LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
        // The visit is re-read first; if it no longer exists, no dialog is shown.
        final Evaluation visit = dal.getVisit(visitId);
        if (visit != null) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.alertTitleConfirm));
            dialog.setMessage(getString(R.string.alertMsgAreYouSure));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The screen closes with RESULT_OK only when deleteVisit reports success;
                        // on failure it stays open.
                        if (dal.deleteVisit(visit.getId())) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setIcon(R.drawable.icon_help);
            dialog.show();
        }
    }

    private void showVisit() {
        final LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
        Evaluation visit = dal.getVisit(visitId);
        if (visit != null) {
            // The date uses the system's short date format for the app context, not the format
            // VisitEditActivity shows.
            DateFormat df = android.text.format.DateFormat.getDateFormat(LpgApp.getAppContext());

            ((TextView)findViewById(R.id.tvType)).setText(this.getString(visit.getType() == 0 ? R.string.eval_body : R.string.eval_face));
            ((TextView)findViewById(R.id.tvProtocol)).setText(visit.getProtocol());
            ((TextView)findViewById(R.id.tvDate)).setText(df.format(visit.getDate()));
            ((TextView)findViewById(R.id.tvComment)).setText(visit.getComment());

            // The patient field is filled only when the visit's patient is found; otherwise it
            // keeps its layout text.
            Patient patient = dal.getPatient(visit.getPatientId());
            if (patient != null) {
                ((TextView)findViewById(R.id.tvPatient)).setText(patient.toString());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A saved edit is read back from the store, so the fields show the stored values.
        if (requestCode == VisitEditActivity.editRequestCode && resultCode == Activity.RESULT_OK) {
            this.showVisit();
            // the list shows the visit too
            this.setResult(Activity.RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_view);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // showVisit runs only when the extra is present; otherwise the fields keep their
            // layout defaults.
            if (extras.containsKey(VisitViewActivity.visitIdKey)) {
                this.visitId = extras.getLong(VisitViewActivity.visitIdKey);
                showVisit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.visit_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.menu_visit_edit:
            Intent intent = new Intent(getApplicationContext(), VisitEditActivity.class);
            // Only the visit id is passed; VisitEditActivity takes the patient id from the loaded
            // visit.
            intent.putExtra(VisitEditActivity.visitIdKey, visitId);
            this.startActivityForResult(intent, VisitEditActivity.editRequestCode);
            return true;
        case R.id.menu_visit_delete:
            this.confirmDelete();
            return true;
        case android.R.id.home:
            // Leaving through home keeps the result: RESULT_OK after an edit, else the default
            // RESULT_CANCELED.
            this.finish();
            return true;
        default:
            // Unknown items are reported as handled without reaching the base class.
            return true;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so the restored id is used only by later redraws and menu
        // actions.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            this.visitId = savedInstanceState.getLong(VisitViewActivity.visitIdKey);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(VisitViewActivity.visitIdKey, this.visitId);
    }
}
