/*
 * Covers both ways into feedback: the help menu item, and a shake when the shake action is
 * "feedback". Each ends in a chooser wrapping an ACTION_SEND_MULTIPLE mail whose two attachments,
 * served through the app's content provider, are a version info text and a PNG screenshot.
 * Declining the shake offer sets the shake action to "disabled".
 */
package com.rm20.lt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import com.rm20.lt.database.PlaceDao;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.InputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback: a mail with the version info and a screenshot, from the help menu or a shake. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackHelperTest
{
	/** The mail of the last chooser started, or null; the other started activities are dropped. */
	static Intent mail(android.app.Activity activity)
	{
		Intent mail = null;
		// Drains the whole queue so nothing is left for the next call; only the wrapped mail of
		// the first chooser the queue returns is kept.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
		{
			if (mail == null && Intent.ACTION_CHOOSER.equals(started.getAction()))
				mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		return mail;
	}

	@Test
	public void helpMenuSendsAMailWithVersionInfoAndAScreenshot() throws Exception
	{
		MainActivity activity = TestApp.start();
		HelpActivity help = HelpActivityTest.openHelp(activity);
		shadowOf(help).clickMenuItem(R.id.miFeedback);
		Intent mail = mail(help);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {"feedback@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("LT Free feedback for v20.101.1507", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// Two attachments: the version info text at index 0 and the screenshot at index 1, both
		// content URIs of the app's provider.
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, attached.size());
		for (Uri uri : attached)
			assertEquals("com.toson.londontransportfree.provider", uri.getAuthority());
		// Opens the attachment through the content resolver, as a receiving mail app would.
		String info = AppUtils.readTextFile(TestApp.context().getContentResolver().openInputStream(attached.get(0)), 1024);
		assertTrue(info, info.contains("App Version:  2004101507(20.101.1507)"));
		assertTrue(info, info.contains("DB Version:   " + PlaceDao.getVersion() + " (" + PlaceDao.getPublicVersion() + ")"));
		try (InputStream png = TestApp.context().getContentResolver().openInputStream(attached.get(1)))
		{
			Bitmap screenshot = BitmapFactory.decodeStream(png);
			// Comparing with the decor view's width shows the bitmap is a full-width capture of
			// the window.
			assertEquals(activity.getWindow().getDecorView().getWidth(), screenshot.getWidth());
		}
	}

	static void shake(SensorManager sensors, Sensor accelerometer)
	{
		// Eight readings 50 ms apart, each with 20 along x beside 9.8 on z, give a sustained
		// strong acceleration that the shake detector answers with its offer.
		long t = 1_000_000_000L;
		for (int i = 0; i < 8; i++, t += 50_000_000L)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] {20f, 0f, 9.8f}).setTimestamp(t).build());
	}

	@Test
	public void aShakeOffersFeedbackUntilToldNever() throws Exception
	{
		SensorManager sensors = (SensorManager) TestApp.context().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		TestApp.prepare();
		// Set between prepare and launch so the new activity starts with the shake action
		// "feedback".
		LTApp.preferences.setShakeAction("feedback");
		MainActivity activity = TestApp.launch();

		shake(sensors, accelerometer);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to send feedback about this app?", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition never holds, so settle just runs for its limit of 200, giving the chooser
		// time to start.
		TestApp.settle(() -> false, 200);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail(activity).getAction());

		shake(sensors, accelerometer);
		offer = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button turns the shake action to "disabled" and starts no mail, so mail
		// returns null.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.settle(() -> false, 200);
		assertEquals("disabled", LTApp.preferences.getShakeAction());
		assertNull(mail(activity));
	}
}
