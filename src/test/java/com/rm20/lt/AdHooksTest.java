package com.rm20.lt;

import android.view.View;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.toson.londontransportfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Ads in the free app: MainActivity sets up the ad slot through AdHooks; the ads stand-in shows no ad. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdHooksTest
{
	static AdView adView(View view)
	{
		if (view instanceof AdView)
			return (AdView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				AdView found = adView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void adSlotIsSetUpAndShowsNoAd() throws Exception
	{
		MainActivity activity = TestApp.start();
		assertNull(activity.findViewById(R.id.stubAd));
		AdView ad = adView(activity.getWindow().getDecorView());
		assertNotNull(ad);
		AdRequest request = TestApp.field(ad, "lastRequest");
		Map<Class<?>, android.os.Bundle> extras = TestApp.field(request, "networkExtras");
		assertEquals("G", extras.get(AdMobAdapter.class).getString("max_ad_content_rating"));
		Field appId = MobileAds.class.getDeclaredField("applicationId");
		appId.setAccessible(true);
		assertEquals("ca-app-pub-0000000000000000~0000000000", appId.get(null));
		assertEquals(0, ad.getChildCount());
	}
}
