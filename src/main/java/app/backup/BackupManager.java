package app.backup;

import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Restores a backup written by {@link BackupTask}: the file is a copy of the SQLite database, and
 * the preferences are read from "prefs" beside it.
 */
public class BackupManager {
    private static final String TAG = "BackupManager";

    /**
     * Returns false, changing nothing, for a missing file or one that is not an SQLite database,
     * and false when the copy fails.
     */
    public boolean restoreBackup(String path) {
        File backupFile = new File(path);
        byte[] header = new byte[16];
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(backupFile));
            try {
                in.readFully(header);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + path + ": " + e.getMessage());
            return false;
        }
        if (!"SQLite format 3\0".equals(new String(header))) {
            Log.e(TAG, "not a database: " + path);
            return false;
        }
        if (!LpgWorldSqliteDal.importDatabase(path)) return false;
        PrefsStore.importPrefs(new File(backupFile.getParentFile(), "prefs"));
        return true;
    }
}
