/*
 * Backup agent that adds preferences.json from the app's files directory to key-value backups
 * under the key "LT", and logs when backup and restore events finish.
 */
package com.rm20.lt;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.FullBackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class LTBackupAgent extends BackupAgentHelper
{
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);
        Logger.logDebug("LTBackupAgent Backup Requested");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper is registered in onCreate so it is in place before the system asks the agent
        // to back up or restore.
        FileBackupHelper helper = new FileBackupHelper(this, "preferences.json");
        addHelper("LT", helper);
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        Logger.logDebug("LTBackupAgent Restore Completed");
    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) throws IOException {
        super.onFullBackup(data);
        Logger.logDebug("LTBackupAgent Full Backup Completed");
    }
}
