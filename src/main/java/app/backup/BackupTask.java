/*
 * Copies the app's SQLite database file into a time-stamped file in the directory passed to
 * execute(), then exports the preferences there and records when the backup was made. onPreExecute
 * shows a progress dialog on the UI thread, doInBackground does the file work off it, and
 * onPostExecute dismisses the dialog and shows a toast with the outcome. The progressDialog field
 * is the state these callbacks share. A failed copy or a failed preference export returns false
 * and leaves the backup time unchanged.
 */
package app.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.renrabex.lpg.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Backs up the data off the UI thread; execute() receives the backup directory. The database is
 * copied to "lpg_yyyyMMdd_HHmmss.backup" and the preferences to "prefs" in that directory, and
 * "_LastDataBackup" records the time of the backup.
 */
public class BackupTask extends AsyncTask<String, Void, Boolean> {
    private static final String TAG = "BackupTask";
    Context context;
    ProgressDialog progressDialog;

    public BackupTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        File backupDir = new File(params[0]);
        // Locale.US keeps the digits ASCII whatever the device language is. The name has
        // one-second resolution, so a second backup in the same second gets the same name, and
        // FileOutputStream replaces that file.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File backupFile = new File(backupDir, "lpg_" + stamp + ".backup");
        try {
            InputStream in = new FileInputStream(context.getDatabasePath(LpgWorldSqliteDal.DATABASE_NAME));
            OutputStream out = new FileOutputStream(backupFile);
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at the end of the stream, which ends the loop. A 20000-byte database
            // is copied as 8192, 8192 and 3616 bytes.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "backup failed: " + e.getMessage());
            return false;
        }
        // A null result counts as failure. The database copy written above stays in the directory.
        if (PrefsStore.exportPrefs(backupDir) == null) {
            return false;
        }
        // Reached only after both the database copy and the preference export succeed.
        new PrefsStore().putLong("_LastDataBackup", System.currentTimeMillis());
        Log.i(TAG, "backup written to " + backupFile.getAbsolutePath());
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Checks for null and isShowing, so dismiss is called only on a dialog that is up.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (result)
            Toast.makeText(context, context.getString(R.string.backup_done), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context, "Error", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(context, context.getString(R.string.backup_progress_title),
                context.getString(R.string.backup_progress_message));
        // The dialog cannot be cancelled, so the user cannot dismiss it while the copy runs.
        progressDialog.setCancelable(false);
    }
}
