/*
 * Checks that starting the app swaps the ad stub for an AdView placed as the last child of the
 * column holding the content row, and that the activity keeps running.
 */
package com.rm20.lt;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Ads in the free app: MainActivity sets up the ad slot through AdHooks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdHooksTest
{
	@Test
	public void adSlotIsInflatedUnderTheContent() throws Exception
	{
		MainActivity activity = TestApp.start();
		// A null here shows the stub view was replaced by the inflated slot.
		assertNull(activity.findViewById(R.id.stubAd));
		ViewGroup column = (ViewGroup) activity.findViewById(R.id.content_row).getParent();
		assertTrue(column.getChildAt(column.getChildCount() - 1) instanceof AdView);
		assertFalse(activity.isFinishing());
	}
}
