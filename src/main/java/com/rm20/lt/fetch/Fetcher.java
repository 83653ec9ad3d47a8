/*
 * Wraps Volley to fetch one JSON resource and deliver it as T. fetch() moves itself onto the main
 * thread, serves a fresh enough cache file if one exists, and otherwise queues a single reusable
 * FetchRequest. That request sends conditional headers, decompresses the body, checks signature
 * headers, parses it with gson and passes it through processResult. deliverResponse then rewrites
 * the cache and calls onSuccess and onDone. Auto refresh works in a loop: startRefresh registers a
 * finish listener, each finished current request schedules the next fetch on a timer, and
 * stopRefresh breaks the loop. Static failure counters shared by all fetchers make baseUrl rotate
 * servers after recent failures.
 */
package com.rm20.lt.fetch;

import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.material.snackbar.Snackbar;
import com.rm20.lt.AppUtils;
import com.rm20.lt.ContentEncodings;
import com.rm20.lt.LTApp;
import com.rm20.lt.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Fetcher<T> implements RequestQueue.RequestFilter {
    /**
     * The short policy uses Volley's default timeout, retries and backoff; the long one allows
     * 15000 ms, with no retries and a backoff multiplier of 1.
     */
    private static final DefaultRetryPolicy shortRetryPolicy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    private static final DefaultRetryPolicy longRetryPolicy = new DefaultRetryPolicy(15000, 0, 1);
    private final int method;
    private final Class<T> responseClass;
    /**
     * When null, fetch() skips the cache check and deliverResponse writes nothing.
     */
    File cacheFile;
    /**
     * Milliseconds. With -1 a cached copy is always used; with 0 fetch() skips the cache unless the
     * file's time lies in the future.
     */
    int maxCacheAge;
    /**
     * Copied from LTApp.debug once, at construction.
     */
    private boolean debugLog = LTApp.debug;
    private boolean longTimeout;
    private View snackView;
    /**
     * Timer handle for the next automatic fetch; non-null and not disposed means a fetch is
     * pending.
     */
    private transient io.reactivex.disposables.Disposable scheduledRefresh = null;
    /**
     * The one asynchronous request this fetcher reuses; setUrl, onFetchFailed and cancellation
     * make getOrCreateRequest build a fresh one.
     */
    private Fetcher<T>.FetchRequest currentRequest;
    private boolean acceptNotModified;
    private String url;
    /**
     * Milliseconds, sent as If-Modified-Since when there is no etag, and also the base of the
     * cache age in fetch(); parseNetworkResponse overwrites it from the response headers, or with
     * 0 when there are none.
     */
    private long lastModified;
    /**
     * When non-empty, it wins over lastModified in getHeaders.
     */
    private String etag;
    /**
     * Set on every delivery and on a non-null fetchNow result; startRefresh uses it to work out
     * how much of the interval is left.
     */
    private long lastFetchTime;
    private boolean signatureRequired;
    /**
     * Turns auto refresh on regardless of the "autorefresh" preference.
     */
    boolean autoRefresh;
    RequestFuture<T> pendingFuture;
    /**
     * The queue reports every finished request, not only this fetcher's, so the identity check
     * keeps other requests and fetchNow's request from rescheduling this fetcher.
     */
    private final RequestQueue.RequestFinishedListener<T> requestFinishedListener = new RequestQueue.RequestFinishedListener<T>() {
        @Override
        public void onRequestFinished(Request<T> request) {
            logDebug("onRequestFinished");
            if (currentRequest == request && shouldAutoRefresh())
                scheduleFetch(refreshIntervalMillis());
        }
    };
    private Fetcher.Callback listener;
    /**
     * Static, so a failure in any fetcher counts toward rotating the base URI for all of them.
     */
    private static int consecutiveFailures;
    private static long lastFailureTime;
    /**
     * Response headers checked in this order for a content signature.
     */
    private static String[] signatureHeaders = new String[]{"Content-Signature", "x-ms-meta-Signature"};

    private Fetcher(Class<T> cls, boolean post) {
        responseClass = cls;
        method = post ? Request.Method.POST : Request.Method.GET;
    }

    Fetcher(Class<T> cls) {
        this(cls, false);
    }

    public Fetcher(Class<T> cls, String url, Map<String, String> params) {
        this(cls, url, params, false);
    }

    private Fetcher(Class<T> cls, String url, Map<String, String> params, boolean isPost) {
        this(cls, url, params, isPost, false);
    }

    public Fetcher(Class<T> cls, String url, Map<String, String> params, boolean isPost, boolean longTO) {
        // The params are turned into a query string once, here, while a relative path stays
        // relative until buildUrl adds the base URL.
        this(cls, AppUtils.buildUri(url, params).toString(), isPost, longTO);
    }

    Fetcher(Class<T> cls, String url, boolean post, boolean longTO) {
        this(cls, post);
        this.url = url;
        logDebug("New TFetcher for " + cls.getName() + " created targeting " + url);
        longTimeout = longTO;
    }

    static String formatHttpDate(long value) {
        return httpDateFormat().format(new Date(value));
    }

    private boolean shouldAutoRefresh() {
        // The base class returns 0 here and false from isActive, so only a subclass that overrides
        // both refreshes automatically.
        return refreshIntervalMillis() > 0 && (autoRefresh || LTApp.preferences.getBooleanPreference("autorefresh")) && isActive();
    }

    /**
     * Called by every buildUrl. Example: a failure 10000 ms ago with consecutiveFailures at 1
     * rotates the URI and resets the counter, so the next call uses the new base without rotating
     * again until another failure.
     */
    static String baseUrl() {
        // Switch to another base URI while a failure is recent
        if (consecutiveFailures > 0 && lastFailureTime > 0 && System.currentTimeMillis() - lastFailureTime < 30_000) {
            LTApp.preferences.rotateBaseUri();
            consecutiveFailures = 0;
        }
        return LTApp.preferences.getBaseUri();
    }

    private Fetcher<T>.FetchRequest getOrCreateRequest() {
        // Reusing the same request keeps its inFlight flag, which is what lets fetch() drop
        // duplicate calls.
        if (currentRequest == null || currentRequest.isCanceled())
            currentRequest = new FetchRequest(buildUrl());

        return currentRequest;
    }

    private static SimpleDateFormat httpDateFormat() {
        // A new formatter on each call avoids sharing SimpleDateFormat across threads; Locale.US
        // and GMT give English day and month names in the HTTP date form.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    protected long refreshIntervalMillis() {
        // 0 disables auto refresh.
        return 0;
    }

    public Fetcher<T> armSnack(View view) {
        snackView = view;
        logDebug("Arm snack " + view);
        return this;
    }

    public T processResult(T result) {
        // Runs inside parseNetworkResponse, before delivery, so whatever it returns is also what
        // gets written to the cache file.
        return result;
    }

    /**
     * fetchTime is a delay in milliseconds from now. The handle is kept so fetch() and stopRefresh
     * can dispose of it.
     */
    void scheduleFetch(long fetchTime) {
        logDebug(getClass().getName() + " scheduled for " + fetchTime);
        // The timer fires on the main thread and calls fetch(), which disposes the handle before
        // queueing.
        scheduledRefresh = io.reactivex.Completable.timer(fetchTime, TimeUnit.MILLISECONDS, io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::fetch);
    }

    public void logError(String tag, Throwable ex) {
        Logger.logError(getClass().getName() + ": " + tag, ex);
    }

    public void setAcceptNotModified(boolean accept) {
        acceptNotModified = accept;
    }

    protected byte[] encodeBody(String charset) throws UnsupportedEncodingException {
        // A null body means the request is sent without content; subclasses override this to
        // supply one.
        return null;
    }

    public boolean apply(Request<?> request) {
        // Used by stopRefresh's cancelAll so that only this fetcher's current request is cancelled
        // in the shared queue.
        return currentRequest == request;
    }

    public Fetcher<T> setSignatureRequired(boolean required) {
        signatureRequired = required;
        return this;
    }

    public void setLastModified(long modified) {
        lastModified = modified;
    }

    public void onSuccess(T result) {
        if (listener != null)
            listener.onComplete();
    }

    public void logDebug(String tag) {
        if (!debugLog)
            return;
        Logger.logDebug(getClass().getName() + ": " + tag);
    }

    protected boolean isActive() {
        // The base fetcher never counts as active, which keeps shouldAutoRefresh false.
        return false;
    }

    public Fetcher<T> clearCache() {
        if (cacheFile != null && cacheFile.exists())
            cacheFile.delete();

        return this;
    }

    void setUrl(String url) {
        this.url = url;
        // Clearing the request makes the next fetch build one with the new URL; a request already
        // running still completes, but its finish no longer matches currentRequest and does not
        // reschedule.
        currentRequest = null;
    }

    public void cancelPending(boolean mayInterruptIfRunning) {
        try {
            if (pendingFuture != null && !pendingFuture.isDone() && !pendingFuture.isCancelled())
                pendingFuture.cancel(mayInterruptIfRunning);
            pendingFuture = null;
        } catch (Exception ex) {
            logError("TFetcher.tryCancel", ex.getCause());
        }
    }

    public void disarmSnack() {
        logDebug("Disarm snack " + snackView);
        snackView = null;
    }

    public void onDone() {
        logDebug("Done for " + getClass().getName());
        if (listener != null)
            listener.onComplete();
    }

    public void onFetchFailed() {
        // Dropping currentRequest also discards its inFlight flag, so a retry from the snackbar or
        // the timer queues a fresh request.
        logError("FETCH FAIL for " + buildUrl(), null);
        currentRequest = null;
        lastFailureTime = System.currentTimeMillis();
        consecutiveFailures++;

        if (listener != null)
            listener.onFailure();

        logDebug("Show snack?");
        if (snackView != null)
            try {
                Snackbar sb = Snackbar.make(snackView, "Update failed.", Snackbar.LENGTH_LONG);
                // The Retry action runs the full fetch(), cache check included.
                sb.setAction("Retry", view -> fetch());
                sb.show();
            } catch (Exception ignore){}
    }

    public void fetch() {
        // Every field and timer is handled on the main thread; calls from other threads are
        // reposted there and return at once.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            AppUtils.runOnUiThread(this::fetch);
            return;
        }

        logDebug("Fetching");
        // Example: a route cache with a 7-day maxCacheAge, written 2 days ago, gives cacheAge
        // below the limit, so the cached copy is delivered and no request is sent. With
        // lastModified still 0, the file's own time is taken as the fetch time.
        if (cacheFile != null && cacheFile.exists())
            try {
                if (lastModified <= 0) {
                    lastModified = cacheFile.lastModified();
                }

                long cacheAge = System.currentTimeMillis() - lastModified;
                logDebug("Fetch " + cacheFile.getName() + " from cache aged " + cacheAge + "ms");

                if (maxCacheAge == -1 || cacheAge < maxCacheAge) {
                    logDebug("Using cached copy");
                    if (triggerFromCache())
                        return;
                }
            } catch (Exception ex) {
                logError("fetch(cache)", ex);
                // An unreadable cache file is deleted so the next fetch goes straight to the
                // network.
                cacheFile.delete();
            }

        // A manual fetch cancels the pending timer so it is not followed by a second timed fetch.
        if (scheduledRefresh != null && !scheduledRefresh.isDisposed())
            scheduledRefresh.dispose();

        currentRequest = getOrCreateRequest();
        logDebug(getClass().getName() + " Fetch - " + currentRequest.isInFlight());

        // A call made while the request is running is dropped, not queued.
        if (currentRequest.isInFlight())
            return;

        currentRequest.markInFlight();
        beforeFetch();
        LTApp.requestQueue.add(getOrCreateRequest());
    }

    /**
     * Blocks the calling thread for up to 15000 ms, or 1500 ms without the long timeout. It skips
     * the cache and in-flight checks and builds a separate request. Its result goes to the future,
     * so onSuccess is not called, although the cache file is still written. It returns null on
     * timeout or error.
     */
    public T fetchNow() {
        try {
            logDebug("Fetch NOW");

            if (pendingFuture != null)
                cancelPending(true);

            pendingFuture = RequestFuture.newFuture();
            // This request gets no policy of its own, so Volley's default retry policy applies.
            pendingFuture.setRequest(LTApp.requestQueue.add(new FetchRequest(buildUrl(), pendingFuture)));
            final T result = pendingFuture.get(longTimeout? 15000 : 1500, TimeUnit.MILLISECONDS);

            if (result != null) {
                lastFetchTime = System.currentTimeMillis();
            }
            return result;
        } catch (Exception ex) {
            if (ex.getCause() instanceof TimeoutError)
                logDebug("TFetcher.fetchNow Timeout");
            else
                logError("TFetcher.fetchNow", ex);

            return null;
        }
    }

    public void beforeFetch() {
    }

    public String contentEncoding() {
        return null;
    }

    public T readFromCache() {
        // Returns null both when there is no file and when the file cannot be read or parsed.
        try {
            if (cacheFile != null && cacheFile.exists())
                return AppUtils.gson.fromJson(AppUtils.readTextFile(cacheFile), responseClass);
        } catch (Exception ex) {
            logError("getFromCache", ex);
        }
        return null;
    }

    public long getLastFetchTime() {
        return lastFetchTime;
    }

    String buildUrl() {
        // A url starting with '/' is relative and gets the possibly rotated base URL in front of
        // it. The url must be non-empty; LookupFetcher, which passes a null url, overrides this
        // method.
        if (url.charAt(0) == '/') {
            return baseUrl() + url;
        }

        return url;
    }

    /**
     * Cancels the queued request, disposes the timer and marks currentRequest cancelled so the
     * next fetch builds a new one. Removing the listener stops finished requests from scheduling
     * more fetches.
     */
    public void stopRefresh() {
        if (currentRequest != null)
            LTApp.requestQueue.cancelAll(this);

        if (scheduledRefresh != null && !scheduledRefresh.isDisposed())
            scheduledRefresh.dispose();

        if (currentRequest != null)
            currentRequest.cancel();

        scheduledRefresh = null;
        LTApp.requestQueue.removeRequestFinishedListener(requestFinishedListener);
    }

    public void startRefresh() {
        LTApp.requestQueue.addRequestFinishedListener(requestFinishedListener);

        // Example: with a 60000 ms interval and a last fetch 20000 ms ago, the next fetch is
        // scheduled in 40000 ms. With lastFetchTime still 0, the elapsed time is huge, so it
        // fetches at once.
        if ((scheduledRefresh == null || scheduledRefresh.isDisposed()) && shouldAutoRefresh()) {
            long delay = refreshIntervalMillis();
            long refreshDue = System.currentTimeMillis() - lastFetchTime;

            if (refreshDue < delay)
                scheduleFetch(delay - refreshDue);
            else
                fetch();
        }
    }

    public void onMissingSignature() throws VolleyError {
        // The VolleyError is caught in parseNetworkResponse and turned into a ParseError, so a
        // required signature turns into a failed fetch.
        if (signatureRequired)
            throw new VolleyError("Signature header missing in response");

        Logger.logInfo("Signature header missing in response on " + this);
    }

    public void onSignatureMismatch() throws VolleyError {
        if (signatureRequired)
            throw new VolleyError("Signature doesn't match content");

        Logger.logInfo("Signature doesn't match content on " + this);
    }

    /**
     * Delivers a cached result through the same onSuccess and onDone path as a network result; it
     * returns false when there is nothing usable, so the caller falls back to the network.
     */
    public boolean triggerFromCache() {
        try{
            T result = readFromCache();

            if (result != null) {
                onSuccess(result);
                onDone();
                return true;
            }
        } catch (Exception ex) {
            logError("triggerFromCache", ex);
        }
        return false;
    }

    /**
     * One Volley request bound to its fetcher. While inFlight is set, fetch() queues nothing new.
     */
    public class FetchRequest extends JsonRequest<T> {
        /**
         * Set by fetch() before queueing and cleared by finish().
         */
        boolean inFlight;
        /**
         * Set only for fetchNow's request; deliverResponse then hands the result to the future
         * instead of onSuccess.
         */
        Response.Listener callback = null;

        FetchRequest(String url) {
            this(url, longTimeout ? longRetryPolicy : shortRetryPolicy);
            logDebug("Request created for " + url + " method " + getMethod());
        }

        FetchRequest(String url, RetryPolicy policy) {
            // The request body and listeners are null; getBody supplies the body and
            // deliverResponse handles the result.
            super(method, url, null, null, null);
            logDebug("Request created for " + url + " method " + getMethod());
            setRetryPolicy(policy);
        }

        FetchRequest(String url, RequestFuture<T> future) {
            // The future is both listener and error listener, so deliverError's super call
            // completes it with the error.
            super(method, url, null, future, future);
            logDebug("Request created for " + url + " method " + getMethod());
            callback = future;
        }

        public void finish() {
            logDebug("Request complete");
            inFlight = false;
            onDone();
        }

        @Override
        public void cancel() {
            super.cancel();
        }

        public boolean isInFlight() {
            return inFlight;
        }

        public void deliverError(VolleyError error) {
            // The super call notifies the future, when there is one; the failure bookkeeping below
            // then runs for fetchNow's requests as well.
            super.deliverError(error);

            if (error instanceof TimeoutError)
                logDebug("TRequest.onErrorResponse Timeout");
            else
                logError("TRequest.onErrorResponse", error);

            onFetchFailed();
            onDone();
        }

        /**
         * Runs for every success, including the null result of a 304. The cache file is rewritten
         * with each result; a 304 keeps it.
         */
        protected void deliverResponse(T result) {
            logDebug("Deliver");
            lastFetchTime = System.currentTimeMillis();

            if (cacheFile != null && result != null)
                AppUtils.writeTextFile(cacheFile, AppUtils.gson.toJson(result));

            if (callback != null) {
                callback.onResponse(result);
            } else {
                // A null here comes from an accepted 304, or from a body that parsed to null;
                // without acceptNotModified it counts as a failure.
                if (result == null && !acceptNotModified)
                    onFetchFailed();
                else
                    onSuccess(result);
                onDone();
            }
        }

        public void markInFlight() {
            this.inFlight = true;
        }

        public byte[] getBody() {
            try{
                // The body from encodeBody is compressed with the subclass's content encoding; an
                // unsupported charset gives a null body.
                byte[] data = encodeBody("utf-8");
                String contentEncoding = contentEncoding();

                return ContentEncodings.compress(data, contentEncoding);
            } catch (UnsupportedEncodingException ignored) {}

            return null;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = super.getHeaders();
            if (headers == null || headers.isEmpty()) {
                headers = new HashMap<>();
            }
            headers.put("Client-Version", String.valueOf(2004101507));
            headers.put("Accept-Encoding", ContentEncodings.acceptEncodingHeader());

            if (!TextUtils.isEmpty(contentEncoding()))
                headers.put("Content-Encoding", contentEncoding());

            // Example: etag "abc" sends If-None-Match: abc. With no etag and lastModified > 0,
            // If-Modified-Since carries the formatted date. With neither, no conditional header is
            // added.
            String header = "";

            if (!TextUtils.isEmpty(etag))
                header = etag;
            else if (lastModified > 0) {
                header = formatHttpDate(lastModified);
            } else {
                return headers;
            }

            headers.put(!TextUtils.isEmpty(etag)? "If-None-Match" : "If-Modified-Since", header);

            return headers;
        }

        protected VolleyError parseNetworkError(VolleyError error) {
            logDebug("NETWORK ERROR " + error);
            return super.parseNetworkError(error);
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

                // A 304 yields a null result only when Not Modified is accepted; otherwise its
                // body is parsed like any other. A 304 to the fetcher's own If-Modified-Since has
                // no cached body, so its entry is not handed to Volley's cache.
                if (response.notModified && acceptNotModified)
                    return Response.success(null, response.data != null ? cacheEntry : null);

                // With no cache entry, etag becomes "" and lastModified 0, so the next request
                // carries no conditional header.
                lastModified = cacheEntry != null? cacheEntry.lastModified : 0;
                etag = cacheEntry != null? cacheEntry.etag : "";

                boolean signaturePresent = false;
                boolean signatureValid = false;
                String contentEncoding = "";

                if (response.headers.containsKey("Content-Encoding"))
                    contentEncoding = response.headers.get("Content-Encoding");

                Logger.logDebug("Url content " + url + " encoded in " + contentEncoding);
                String json = ContentEncodings.decompress(response.data, contentEncoding);
                // The content is valid if any of the signature headers matches it
                for (String sigHeader : signatureHeaders) {
                    if (response.headers.containsKey(sigHeader)){
                        signaturePresent = true;
                        if (!signatureValid && (signatureValid = AppUtils.verifySignature(json, response.headers.get(sigHeader))))
                            break;
                    }
                }

                // Either hook may throw; the catch below turns that into a ParseError, which ends
                // in deliverError and onFetchFailed.
                if (!signaturePresent)
                    onMissingSignature();
                else if (!signatureValid)
                    onSignatureMismatch();

                return Response.success(processResult(AppUtils.gson.fromJson(json, responseClass)), cacheEntry);
            } catch (Exception ex) {
                logError("TRequest.parseNetworkResponse", ex);
                return Response.error(new ParseError(ex));
            }
        }
    }

    /**
     * onComplete is called from onSuccess and onDone, and onFailure from onFetchFailed.
     */
    public interface Callback {
        void onComplete();

        void onFailure();
    }
}
