/*
 * Lists visits newest first: those of one patient when a patient id extra is given, otherwise all
 * visits. loadVisits fetches the visits, sorts them with DateDescComparator and numbers them.
 * setupAdapter wraps the result in a new adapter whose rows are tinted by visit type. It runs in
 * onCreate, on every onResume and after VisitViewActivity returns RESULT_OK. A tap opens
 * VisitViewActivity for the visit, and a confirmed long press deletes the visit and drops its row
 * from the current adapter.
 */
package com.renrabex.lpg.act.visit;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renrabex.lpg.R;

import app.model.Patient;
import app.model.Evaluation;
import app.backup.LpgWorldSqliteDal;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VisitListActivity extends ListActivity {
    /**
     * Holds the same string as VisitEditActivity.patientIdKey.
     */
    public static String patientIdKey = "_LPG_VISIT_PATIENTID_KEY";
    /**
     * A negative value lists all visits: loadVisits then passes null to getVisits.
     */
    private long patientId = -1;
    /**
     * Replaced on every setupAdapter call; the delete handler removes the row from whichever
     * adapter the field holds at that moment.
     */
    ArrayAdapter<Evaluation> adapter;

    public class DateDescComparator implements Comparator<Evaluation> {
        public int compare(Evaluation first, Evaluation second) {
            // Sorts later dates first by comparing the millisecond values directly, never by
            // subtracting them, so the result never overflows an int. For example, 2000 against
            // 1000 gives -1.
            return first.getDate().getTime() == second.getDate().getTime() ? 0 : first.getDate().getTime() > second.getDate().getTime() ? -1 : 1;
        }
    }

    /**
     * Walks from the end of the date-descending list, so the oldest visit of each type gets 1.
     * Type 0 and all other types keep separate counters; [face, body, body] from newest to oldest
     * numbers the bodies 2 and 1 and the face 1.
     */
    private void assignVisitNumbers(List<Evaluation> list) {
        int total = list.size();
        int bodyCount = 1;
        int faceCount = 1;

        for (int i = total - 1; i >= 0; i--) {
            Evaluation visit = list.get(i);
            if (visit.getType() == 0) {
                visit.setNumber(bodyCount);
                bodyCount++;
            } else {
                visit.setNumber(faceCount);
                faceCount++;
            }
        }
    }

    private void setupAdapter() {
        adapter =
            new ArrayAdapter<Evaluation>(this, android.R.layout.simple_list_item_1, loadVisits()) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        Evaluation visit = this.getItem(position);
                        view.setBackgroundColor(
                            getResources().getColor(
                                visit.getType() == 0 ? R.color.visit_bck_blue : R.color.visit_bck_red
                            )
                        );
                        return view;
                    }
                };
        this.getListView().setAdapter(adapter);
    }

    private List<Evaluation> loadVisits() {
        LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
        List<Evaluation> list = patientId < 0 ? dal.getVisits(null) : dal.getVisits(patientId);
        // Collections.sort works in place, so the list returned by getVisits must be modifiable.
        Collections.sort(list, new DateDescComparator());
        this.assignVisitNumbers(list);
        return list;
    }

    /**
     * With no patient id, -1 is passed to getPatient; the title changes only when a patient is
     * found and an action bar exists.
     */
    private void updateTitle() {
        LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
        Patient patient = dal.getPatient(patientId);
        if (patient != null) {
            String title = patient.toString();
            ActionBar actionBar = this.getActionBar();
            if (actionBar != null) actionBar.setTitle(title);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 8957 is the code used below to open VisitViewActivity. That screen sets RESULT_OK after
        // a deletion or an edit.
        if (requestCode == 8957 && resultCode == Activity.RESULT_OK) {
            // onResume also runs after this callback and rebuilds the adapter again.
            this.setupAdapter();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_list);
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        ListView listView = this.getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    Evaluation visit = (Evaluation)adapterView.getAdapter().getItem(position);
                    if (visit != null) {
                        Intent intent = new Intent(VisitListActivity.this, VisitViewActivity.class);
                        intent.putExtra(VisitViewActivity.visitIdKey, visit.getId());
                        // The request code 8957 ties this launch to the refresh check in
                        // onActivityResult.
                        VisitListActivity.this.startActivityForResult(intent, 8957);
                    }
                } catch (Exception ex) {
                    Log.e("itemClicked", ex.getMessage());
                }
            }
        });

        // Returning true consumes the long press, so the tap listener does not also open the
        // visit.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    final Evaluation visit = (Evaluation)adapterView.getAdapter().getItem(position);
                    if (visit != null) {
                        AlertDialog dialog = new AlertDialog.Builder(VisitListActivity.this).create();
                        dialog.setTitle(getString(R.string.alertTitleConfirm));
                        dialog.setMessage(getString(R.string.alertMsgAreYouSure));
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, VisitListActivity.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    LpgWorldSqliteDal dal = new LpgWorldSqliteDal();
                                    // The row is removed only when the delete succeeds; the
                                    // numbers of the remaining rows are recomputed only on the
                                    // next setupAdapter call.
                                    if (dal.deleteVisit(visit.getId())) {
                                        adapter.remove(visit);
                                        adapter.notifyDataSetChanged();
                                    }
                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }
                            }
                        });
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, VisitListActivity.this.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        dialog.setIcon(R.drawable.icon_help);
                        dialog.show();
                    }
                } catch (Exception ex) {
                    Log.e("itemClicked", ex.getMessage());
                }
                return true;
            }
        });

        Bundle extras = this.getIntent().getExtras();
        // The patient filter must be set before setupAdapter, since loadVisits reads it.
        if (extras != null) if (extras.containsKey(VisitListActivity.patientIdKey)) this.patientId = extras.getLong(VisitListActivity.patientIdKey);
        this.setupAdapter();
        this.updateTitle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        // onResume also runs right after onCreate, so the list is loaded twice when the screen
        // first opens; later calls pick up visits changed on other screens.
        super.onResume();
        this.setupAdapter();
    }
}
