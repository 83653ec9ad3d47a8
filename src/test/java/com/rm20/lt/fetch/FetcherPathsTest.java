package com.rm20.lt.fetch;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.rm20.lt.AppUtils;
import com.rm20.lt.LTApp;
import com.rm20.lt.ServerUrls;
import com.rm20.lt.TestApp;
import com.rm20.lt.interop.LTStatus;
import com.rm20.lt.interop.TAlerts;
import com.rm20.lt.interop.TPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules every fetcher rests on: Not Modified, failure and the fallback endpoint, signatures, body encodings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox StartTest uses, so its stand-in server is shared
public class FetcherPathsTest
{
	private static final String ALERTS = "{\"liveAlerts\":{\"stop:490000248g\":\"warning\"}}";

	/** A 304 is success(null) where Not Modified is accepted (StatusFetcher), else a failure. */
	@Test
	public void notModifiedStatus() throws Exception
	{
		TestApp.prepare();
		AtomicInteger delivered = new AtomicInteger(), failed = new AtomicInteger();
		List<LTStatus> results = new ArrayList<>();
		StatusFetcher status = new StatusFetcher()
		{
			@Override public void onSuccess(LTStatus r) { results.add(r); delivered.incrementAndGet(); }

			@Override public void onFetchFailed() { failed.incrementAndGet(); }
		};
		Fetcher<LTStatus> plain = new Fetcher<LTStatus>(LTStatus.class, ServerUrls.content + "status.json", false, false)
		{
			@Override public void onSuccess(LTStatus r) { delivered.incrementAndGet(); }

			@Override public void onFetchFailed() { failed.incrementAndGet(); }
		};
		status.setLastModified(System.currentTimeMillis());
		plain.setLastModified(System.currentTimeMillis());
		status.fetch();
		TestApp.settle(() -> delivered.get() + failed.get() == 1);
		plain.fetch();
		TestApp.settle(() -> delivered.get() + failed.get() == 2);
		assertEquals(Arrays.asList((LTStatus) null), results);
		assertEquals(1, failed.get());

		// Where a copy is cached (AlertsFetcher), a 304 keeps it.
		File cache = new File(TestApp.context().getCacheDir(), "status");
		AppUtils.writeTextFile(cache, "{\"reference\":\"kept\"}");
		Fetcher<LTStatus> cached = new Fetcher<LTStatus>(LTStatus.class, ServerUrls.content + "status.json", false, false)
		{
			@Override public void onSuccess(LTStatus r) { delivered.incrementAndGet(); }
		};
		cached.cacheFile = cache;
		cached.maxCacheAge = 0;
		cached.setAcceptNotModified(true);
		cached.setLastModified(System.currentTimeMillis());
		cached.fetch();
		TestApp.settle(() -> delivered.get() == 2);
		assertEquals(2, delivered.get());
		assertEquals("kept", cached.readFromCache().reference);
	}

	/** A failed request (first endpoint a closed port) moves the next request to the second endpoint. */
	@Test
	public void failureSwitchesToTheFallbackEndpoint() throws Exception
	{
		TestApp.prepare();
		Fetcher.baseUrl(); // settles a rotation left due by an earlier failure
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
		AppUtils.writeTextFile(new File(TestApp.context().getFilesDir(), "preferences.json"),
				"{\"config\":{\"remoteEndpoints\":[\"http://127.0.0.1:" + closed + "/v1\",\"" + TestApp.server.baseUrl() + "\"],\"version\":1}}");
		LTApp.preferences = TPreferences.load(null);

		AtomicBoolean failed = new AtomicBoolean(), delivered = new AtomicBoolean();
		AlertsFetcher alerts = new AlertsFetcher()
		{
			@Override public void onSuccess(TAlerts r) { delivered.set(r != null); }

			@Override public void onFetchFailed() { super.onFetchFailed(); failed.set(true); }
		};
		alerts.fetch();
		TestApp.settle(failed::get);
		assertFalse(delivered.get());
		alerts.fetch();
		TestApp.settle(delivered::get);
		assertTrue(delivered.get());
		assertEquals("stays on the fallback", TestApp.server.baseUrl(), Fetcher.baseUrl());
	}

	/** A missing or non-matching signature fails only where one is required. */
	@Test
	public void signatures() throws Exception
	{
		String wrong = android.util.Base64.encodeToString(new byte[256], android.util.Base64.NO_WRAP);
		for (boolean required : new boolean[]{false, true})
			for (String signature : new String[]{null, wrong})
			{
				List<Header> headers = new ArrayList<>();
				if (signature != null)
					headers.add(new Header("Content-Signature", signature));
				Response<TAlerts> r = parse(ALERTS.getBytes("UTF-8"), headers, required);
				assertEquals(required + " " + signature, !required, r.isSuccess());
				if (!required)
					assertEquals("warning", r.result.liveAlerts.get("stop:490000248g"));
			}
	}

	/** Bodies in each Content-Encoding the app decodes come out as the same JSON. */
	@Test
	public void encodedBodies() throws Exception
	{
		byte[] json = ALERTS.getBytes("UTF-8");
		ByteArrayOutputStream gzip = new ByteArrayOutputStream(), deflate = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) { out.write(json); }
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflate)) { out.write(json); }
		byte[][] bodies = {gzip.toByteArray(), deflate.toByteArray(), brotliStored(json)};
		String[] encodings = {"gzip", "deflate", "br"};
		for (int i = 0; i < bodies.length; i++)
		{
			Response<TAlerts> r = parse(bodies[i], Arrays.asList(new Header("Content-Encoding", encodings[i])), false);
			assertEquals(encodings[i], "warning", r.result.liveAlerts.get("stop:490000248g"));
		}
	}

	private static Response<TAlerts> parse(byte[] body, List<Header> headers, boolean signatureRequired)
	{
		Fetcher<TAlerts> fetcher = new Fetcher<>(TAlerts.class, "/alerts", null).setSignatureRequired(signatureRequired);
		return fetcher.new FetchRequest("http://127.0.0.1/v1/alerts").parseNetworkResponse(new NetworkResponse(200, body, false, 0, headers));
	}

	/**
	 * A brotli stream written by hand after RFC 7932: window bits 16, one uncompressed meta-block
	 * (ISLAST 0, 4 length nibbles, ISUNCOMPRESSED 1, padded to a byte) holding the bytes, then an
	 * empty last meta-block (ISLAST 1, ISLASTEMPTY 1).
	 */
	private static byte[] brotliStored(byte[] data)
	{
		int header = (data.length - 1) << 4 | 1 << 20;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header);
		out.write(header >> 8);
		out.write(header >> 16);
		out.write(data, 0, data.length);
		out.write(3);
		return out.toByteArray();
	}
}
