/*
 * Runs a backup restore on a background thread, with a non-cancelable spinner dialog before and a
 * toast with the result after.
 */
package app.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renrabex.lpg.R;

public class RestoreTask extends AsyncTask<String, Void, Boolean> {
    Context context;
    ProgressDialog progressDialog;

    public RestoreTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        BackupManager backupManager = new BackupManager();
        // Only the first argument is used; execute with no arguments makes params[0] throw in the
        // background.
        return backupManager.restoreBackup(params[0]);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The dialog is dismissed only when it still exists and is showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // A false result shows "Error :false"; a null result shows no toast.
        if (result != null) {
            if (result)
                Toast.makeText(context, context.getString(R.string.backup_restored), Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, "Error :" + result, Toast.LENGTH_LONG).show();
        }


    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown on the UI thread before doInBackground starts, so the context must be able to host
        // a dialog.
        progressDialog = ProgressDialog.show(context, context.getString(R.string.restore_progress_title),
                context.getString(R.string.restore_progress_message));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }
}
