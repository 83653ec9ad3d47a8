/*
 * Robolectric tests that open the tube map screen and then wait for it to queue two
 * DownloadManager requests. complete plays the download service's part for each request: it copies
 * the request URI's content into the cache directory, sets the destination and status on the
 * shadow request, and broadcasts ACTION_DOWNLOAD_COMPLETE with the download id. Successful
 * completions must leave both map files stored, show a 1200 by 900 image and empty the queue, and
 * a second visit must queue nothing. Failed completions, and a completion for an id this test
 * never took from the queue, leave no stored file.
 */
package com.rm20.lt.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.rm20.lt.LTApp;
import com.rm20.lt.MainActivity;
import com.rm20.lt.TestApp;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tube map: images downloaded from the content host through DownloadManager, stored by the
 * app's download receiver and shown. Robolectric's DownloadManager fetches nothing, so the test
 * does its part: it fetches each queued URL from the stand-in, records where it put the file and
 * broadcasts the download's completion.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TubeMapFragmentTest
{
	static DownloadManager downloads()
	{
		return (DownloadManager) TestApp.context().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/** The ids of the queued downloads. */
	static List<Long> queued()
	{
		// A query with no filter lists every download in the queue; try-with-resources closes the
		// cursor even if reading an id fails.
		List<Long> ids = new ArrayList<>();
		try (Cursor cursor = downloads().query(new DownloadManager.Query()))
		{
			while (cursor.moveToNext())
				ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
		}
		return ids;
	}

	/** What the system's DownloadManager does: fetch the file, mark it done, tell the app. */
	static void complete(long id, int status) throws Exception
	{
		DownloadManager.Request request = ((ShadowDownloadManager) shadowOf(downloads())).getRequest(id);
		// One file per id, so two downloads never overwrite each other; for example, id 3 is
		// written to download-3.
		File file = new File(TestApp.context().getCacheDir(), "download-" + id);
		try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
		     FileOutputStream out = new FileOutputStream(file))
		{
			in.transferTo(out);
		}
		// The request then names the written file as its destination and carries the status passed
		// in, so the app sees a finished download when the broadcast arrives.
		request.setDestinationUri(Uri.fromFile(file));
		shadowOf(request).setStatus(status);
		// setPackage limits the broadcast to receivers in the app's own package; the extra tells
		// them which download finished.
		TestApp.context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.setPackage(TestApp.context().getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// The condition never holds, so settle runs the looper for 200, giving the receiver time
		// to store and show the file.
		TestApp.settle(() -> false, 200);
	}

	static TubeMapFragment openTubeMap(MainActivity activity)
	{
		activity.openScreen("tubemap");
		TestApp.settle(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TubeMapFragment);
		return (TubeMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void downloadsStoresAndShowsTheTubeMap() throws Exception
	{
		MainActivity activity = TestApp.start();
		TubeMapFragment fragment = openTubeMap(activity);
		SubsamplingScaleImageView image = fragment.getView().findViewById(R.id.ivTubeMap);
		// Nothing is shown before any download completes.
		assertFalse(image.hasImage());
		TestApp.settle(() -> queued().size() == 2);

		// Both queued ids are completed as successful; afterwards the static and preview files
		// exist, the image has the stored map's 1200 by 900 size, and the queue is empty.
		for (long id : queued())
			complete(id, DownloadManager.STATUS_SUCCESSFUL);
		File stored = TubeMapFragment.getMapFile(activity, TubeMapFragment.MapType.STATIC);
		assertTrue(stored.exists());
		assertTrue(TubeMapFragment.getMapFile(activity, TubeMapFragment.MapType.PREVIEW).exists());
		assertTrue(image.hasImage());
		assertEquals(1200, image.getSWidth());
		assertEquals(900, image.getSHeight());
		assertTrue(queued().isEmpty());

		// The stored file carries the server's time, so the next visit asks If-Modified-Since and
		// queues nothing.
		URL url = new URL(TestApp.server.contentUrl() + "tubemap/static.png");
		assertEquals(url.openConnection().getLastModified(), stored.lastModified());
		// Leaving and reopening the screen, then running 1000 of looper time, must queue no new
		// download.
		activity.onBackPressed();
		openTubeMap(activity);
		TestApp.settle(() -> false, 1000);
		assertTrue(queued().isEmpty());
	}

	@Test
	public void aFailedOrUnknownDownloadLeavesTheMapAsItWas() throws Exception
	{
		MainActivity activity = TestApp.start();
		TubeMapFragment fragment = openTubeMap(activity);
		TestApp.settle(() -> queued().size() == 2);
		// With both downloads failed, no static file is stored and the image stays empty.
		for (long id : queued())
			complete(id, DownloadManager.STATUS_FAILED);
		assertFalse(TubeMapFragment.getMapFile(activity, TubeMapFragment.MapType.STATIC).exists());
		assertFalse(((SubsamplingScaleImageView) fragment.getView().findViewById(R.id.ivTubeMap)).hasImage());

		// A completion broadcast for id 9999, which was not taken from the queue, must also store
		// nothing.
		TestApp.context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.setPackage(TestApp.context().getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 9999L));
		TestApp.settle(() -> false, 200);
		assertFalse(TubeMapFragment.getMapFile(activity, TubeMapFragment.MapType.STATIC).exists());
	}
}
