/*
 * Handles download-complete broadcasts by looking up, and removing, the matching entry in LTApp's
 * download queue. It then checks that download's status through DownloadManager before copying. A
 * download that failed or has no row is skipped. Errors during the copy are logged rather than
 * thrown, and every queued download that reaches the status check is removed from DownloadManager
 * afterwards.
 */
package com.rm20.lt;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.rm20.lt.fragments.TubeMapFragment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finishes the downloads queued through LTApp.enqueueDownload (only the tube map images are
 * queued): copies the finished file to the request's file and tells the screens.
 */
public class DownloadReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts whose id has no queued request return here, so downloads started elsewhere
        // are left in DownloadManager untouched.
        long systemId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        LTApp.DownloadRequest request = LTApp.removeQueuedDownload(systemId);
        if (request == null)
            return;

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(systemId)))
        {
            // Only a first row with STATUS_SUCCESSFUL is copied; a failed or missing row falls
            // through to the removal below.
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)
            {
                Uri downloaded = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                try (InputStream in = context.getContentResolver().openInputStream(downloaded);
                     OutputStream out = new FileOutputStream(request.file))
                {
                    AppUtils.copyStream(in, out);
                }
                // lastModified holds the server's Last-Modified time, sent back as If-Modified-Since.
                request.file.setLastModified(request.lastModified);
                // Only static tube map downloads rebuild the map config from the new file, while
                // every successful download sends the update broadcast.
                if (request.type == LTApp.QueuedDownloadType.TUBEMAP_STATIC)
                    TubeMapFragment.TubeMapConfig.create(request.file);
                LTApp.sendPayloadBroadcast("com.rm20.lt.TUBEMAPUPDATED");
            }
        }
        catch (Exception ex)
        {
            Logger.logError("DownloadReceiver", ex);
        }
        // Runs after success, failure or a caught exception, so DownloadManager's own record and
        // file are dropped each time.
        manager.remove(systemId);
    }
}
