/*
 * Answers an export intent by returning the app's exported preferences as a string extra, then
 * closes itself at once.
 */
package com.rm20.lt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.toson.londontransportfree.R;

public class ExportActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		try
		{
			Logger.logDebug("Exporter invoked");
			setContentView(R.layout.activity_tx);

			Intent requestingIntent = getIntent();

			if(requestingIntent != null)
			{
				String action = requestingIntent.getAction();
				// Any other action sets no result, so the caller gets the default cancelled
				// result.
				if("com.rm20.lt.export".equals(action))
				{
					Logger.logDebug("Incoming export request");
					Intent result = new Intent("com.rm20.lt.export");

					result.putExtra("com.rm20.lt.PAYLOAD", LTApp.preferences.export());
					setResult(RESULT_OK, result);
				}
			}
		}
		catch(Exception ex)
		{
			Logger.logError("Explorer", ex);
		}
		// Runs on every start, even after an error, so the screen never stays open.
		finish();
	}
}
