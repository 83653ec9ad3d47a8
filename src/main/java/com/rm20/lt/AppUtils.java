/*
 * Static helpers shared across the app for text and span formatting, number parsing, file and
 * stream I/O, tinted drawables, map-area point queries and status styling. Several helpers read
 * global state from LTApp, such as preferences, alerts, docks and the shared context. Tube map
 * refreshes run queueConditionalDownload on the RxJava io scheduler. Each refresh first sends a
 * HEAD request and queues a download only when the remote file is newer than the local copy. Most
 * I/O helpers catch their own exceptions, log them through Logger and return null, false or a
 * default instead of throwing.
 */
package com.rm20.lt;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.rm20.lt.database.PlaceDao;
import com.rm20.lt.database.entities.DBLine;
import com.rm20.lt.database.entities.DBPoint;
import com.rm20.lt.fragments.InfoDialogBuilder;
import com.rm20.lt.fragments.TubeMapFragment;
import com.rm20.lt.interop.TDockResult;
import com.rm20.lt.interop.TStatusEntry;
import com.toson.londontransportfree.R;

import io.reactivex.Single;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;


public class AppUtils {

    /**
     * Shared Gson instance used by loadJsonFile. It is not assigned in this class, so it must be
     * set before loadJsonFile runs, or parsing fails inside the caught block and null is returned.
     */
    public static Gson gson;

    static {
        new AtomicInteger(1);
    }

    /**
     * Returns -1, 0 or 1 without subtracting, so extreme values cannot overflow. For example,
     * compare(Integer.MIN_VALUE, 1) gives -1, where MIN_VALUE - 1 would wrap to a positive number.
     */
    public static int compare(int x, int y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    /**
     * Null sorts before any value. For example, (null, 5) gives -1, (5, null) gives 1 and (null,
     * null) gives 0.
     */
    public static int compareNullable(Integer x, Integer y) {
        if (x == null) return y == null ? 0 : -1;
        if (y == null) return 1;
        return compare(x, y);
    }

    /**
     * A null array is treated as empty and gives -1. Objects.equal is null-aware, so a null find
     * matches the first null element.
     */
    public static <T> int indexOf(T[] arr, T find) {
        int len = arr != null ? arr.length : 0;
        for (int i = 0; i < len; i++)
            if (Objects.equal(arr[i], find))
                return i;

        return -1;
    }

    public static long getContentLength(HttpURLConnection connection) {
        return getHeaderLong(connection, "Content-Length", -1);
    }

    /**
     * An absent, empty or non-numeric header gives defaultValue, because any parse exception is
     * swallowed.
     */
    public static long getHeaderLong(HttpURLConnection connection, String key, long defaultValue) {
        try {
            String str = connection.getHeaderField(key);
            if (!TextUtils.isEmpty(str))
                return Long.parseLong(str);
        } catch (Exception ex) {
        }

        return defaultValue;
    }

    public static Drawable getClippedCornersDrawable(@ColorInt int color) {
        return getTintedDrawable(R.drawable.clippedcorners, color);
    }

    /**
     * mutate() gives this drawable its own state, so the tint does not carry over to other
     * drawables loaded from the same resource. When autoBounds is false the bounds stay unset.
     */
    private static Drawable loadTintedDrawable(final int drawableId, @ColorInt final int color, final boolean autoBounds) {
        final Drawable drawable =DrawableCompat.wrap(ResourcesCompat.getDrawable(LTApp.resources, drawableId, null)).mutate();

        DrawableCompat.setTint(drawable, color);

        if (autoBounds)
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        return drawable;
    }
    public static Drawable getLineDrawable(final DBLine line) {
        return getClippedCornersDrawable(line.getBG());
    }

    public static Location toLocation(final LatLng p) {
        final Location res = new Location("");
        res.setLatitude(p.latitude);
        res.setLongitude(p.longitude);
        return res;
    }

    public static Uri buildUri(String pathBase, Map<String, String> params) {
        return buildUri(pathBase, params, false);
    }

    /**
     * Builds a path-only Uri with no scheme or authority. Parameters are appended in the map's
     * iteration order, and a null map yields just the path; for example, path "a/b" with {x=1}
     * becomes a/b?x=1.
     */
    public static Uri buildUri(String pathBase, Map<String, String> params, boolean cleanQuery) {
        final Uri.Builder builder = new Uri.Builder().path(pathBase);

        if (cleanQuery)
            builder.clearQuery();

        if (params != null)
            for (Map.Entry<String, String> param : params.entrySet())
                builder.appendQueryParameter(param.getKey(), param.getValue());

        return builder.build();
    }

    public static SpannableStringBuilder appendBold(SpannableStringBuilder builder, CharSequence text) {
        return appendSpans(builder, text, new StyleSpan(Typeface.BOLD));
    }

    /**
     * Spans cover only the newly appended range [start, end). A null builder or empty text appends
     * nothing and returns the builder unchanged.
     */
    public static SpannableStringBuilder appendSpans(
            SpannableStringBuilder builder, CharSequence text, Object... spans) {
        if (builder != null && !TextUtils.isEmpty(text)) {
            int start = builder.length();
            builder.append(text);
            int end = builder.length();

            for (Object span : spans)
                builder.setSpan(span, start, end, 0);
        }

        return builder;
    }

    /**
     * A non-null but empty type filter returns null instead of a Single, so callers must
     * null-check; a null filter means every type. Corners are normalised with min/max, so they may
     * be passed in either order.
     */
    public static Single<List<DBPoint>> queryPointsInBounds(
            PlaceDao placeDao, double x1, double x2, double y1, double y2) {

        if (LTApp.preferences.mapFilterTypes != null && LTApp.preferences.mapFilterTypes.isEmpty())
            return null;

        if (LTApp.preferences.mapFilterTypes != null)
            return placeDao.findPointsInAreaByType(
                Math.min(x1, x2), Math.max(x1, x2), Math.min(y1, y2), Math.max(y1, y2), LTApp.preferences.mapFilterTypes);
        else
            return placeDao.findPointsInArea(
                Math.min(x1, x2), Math.max(x1, x2), Math.min(y1, y2), Math.max(y1, y2));
    }

    /**
     * A negative time prints as an empty string.
     */
    public static CharSequence formatMillis(long ms, org.joda.time.format.DateTimeFormatter fmt) {
        if (ms < 0) return "";

        return fmt.print(ms);
    }

    /**
     * Float.parseFloat throws NullPointerException on null, hence the extra catch.
     * Integer.parseInt and Long.parseLong below throw NumberFormatException for null, so all three
     * return defaultValue on null input.
     */
    public static Float parseFloatOr(String str, Float defaultValue) {
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException | NullPointerException nfe) {
            return defaultValue;
        }
    }

    public static Integer parseIntOr(String str, Integer defaultValue) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    public static Long parseLongOr(String str, Long defaultValue) {
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    /**
     * Returns null for a missing file, empty contents, or any read or JSON failure; failures are
     * logged.
     */
    public static <T> T loadJsonFile(File file, Class<T> cls) {
        if (file == null || !file.exists()) return null;

        try {
            final String contents = readTextFile(file);
            if (!TextUtils.isEmpty(contents))
                return gson.fromJson(contents, cls);

        } catch (Exception ex) {
            Logger.logError("loadJsonFile " + file.getName(), ex);
        }

        return null;
    }

    public static String getInstallerPackage() {
        return LTApp.context.getPackageManager().getInstallerPackageName(LTApp.context.getPackageName());
    }

    /**
     * True only when the reported installer package is the Google Play Store's.
     */
    public static boolean isPlayStoreInstall() {
        return "com.android.vending".equals(getInstallerPackage());
    }

    /**
     * Blocks on network I/O, so it must run off the main thread, as queueTubeMapDownloads does. If
     * the server sends no Last-Modified, getLastModified() returns 0, so an existing local file is
     * never re-downloaded, while a missing one still is. A 304 answer to If-Modified-Since is not
     * 200, so it also skips the download.
     */
    private static void queueConditionalDownload(
            final LTApp.QueuedDownloadType type, final String url, final String name, final File dest) {
        boolean check = true;
        long lastMod = -1;
        HttpURLConnection conn = null;

        // HEAD request to find out whether the remote file is newer than the local copy
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();

            conn.setRequestMethod("HEAD");

            if (dest.exists())
                conn.setIfModifiedSince(dest.lastModified());

            // A download is wanted only if the server answered 200 and the local copy is
            // missing or older than the remote Last-Modified time.
            check = conn.getResponseCode() == HttpURLConnection.HTTP_OK &&
                    (!dest.exists() || dest.lastModified() < conn.getLastModified());

            if (check)
                lastMod = conn.getLastModified();
        } catch (FileNotFoundException fnfe) {
            check = false;
            Logger.logError("conditionalQueue 404 " + dest.getName() + " " + url, null);
        } catch (Exception ex) {
            check = false;
            Logger.logError("conditionalQueue check fail " + dest.getName(), ex);
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        if (check) {
            LTApp.enqueueDownload(
            new DownloadManager.Request(Uri.parse(url))
                    .setTitle("LT Free " + name)
                    .setVisibleInDownloadsUi(false), dest, type, lastMod);

            Logger.logDebug("Download queued " + type);
        }
    }

    /**
     * Buffers the whole stream in memory; bufferSize is only the initial capacity. toString()
     * decodes using the platform default charset. The stream is closed on every path, and the
     * method returns null on null input, a read failure or a close failure.
     */
    public static String readTextFile(InputStream inputStream, int bufferSize) {
        String ret = null;
        if (inputStream == null) return null;

        try {
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bufferSize);
            copyStream(inputStream, outputStream);
            ret = outputStream.toString();
        } catch (Exception e) {
            Logger.logError("readTextFile", e);
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                // A failed close discards the result
                ret = null;
            }
        }

        return ret;
    }

    /**
     * Null or empty values are skipped, and separators go only between kept values. For example,
     * join(",", "a", "", "b", null) gives "a,b".
     */
    public static String join(final CharSequence sep, final String ... values) {
        int len = values.length;

        if (len == 0)
            return "";

        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < len; i++)
            if (!TextUtils.isEmpty(values[i])) {
                if (sb.length() > 0) sb.append(sep);
                sb.append(values[i]);
            }

        return sb.toString();
    }

    /**
     * The "istesting" preference inserts "test/" after the base. For example,
     * "tubemap/preview.png" becomes ServerUrls.content + "test/tubemap/preview.png".
     */
    private static String buildBlobUrl(final String relative) {
        return ServerUrls.content +
                (LTApp.preferences.getBooleanPreference("istesting") ? "test/" : "") +
                relative;

    }

    /**
     * The key is "id:type" lower-cased, so ("Central", "Line") looks up "central:line". The result
     * is "" when alerts are not loaded, but null when the key is absent.
     */
    public static String getLiveAlert(final String id, final String type) {
        return LTApp.alerts != null && LTApp.alerts.liveAlerts != null ?
                LTApp.alerts.liveAlerts.get((id + ":" + type).toLowerCase()) : "";
    }

    /**
     * Returns null for an empty or unrecognised side; isSolid chooses between the two icon
     * variants.
     */
    public static String getSideIcon(final String side, final boolean isSolid) {
        if (!TextUtils.isEmpty(side))
            switch (side) {
                case "left":
                    return isSolid ? Constants.ICON_E08E : Constants.ICON_E091;
                case "right":
                    return isSolid ? Constants.ICON_E08F : Constants.ICON_E092;
                case "both":
                    return isSolid ? Constants.ICON_E08D : Constants.ICON_E090;
            }

        return null;
    }

    public static List<DBPoint> queryPointsNear(
            PlaceDao placeDao, double latC, double lngC, double meters) {
        return queryPointsNear(placeDao, latC, lngC, meters, null);
    }

    /**
     * The search box spans meters either side of the centre. With meters = 1000, latD is about
     * 0.00899 and lngD about 0.01445 degrees. A null line is passed straight to the DAO.
     */
    public static List<DBPoint> queryPointsNear(
            PlaceDao placeDao, double latC, double lngC, double meters, String line) {
        // Approximate degrees per metre of latitude and longitude
        final double latD = 0.0000089855 * meters;
        final double lngD = 0.0000144489 * meters;
        final double x1 = latC - latD, x2 = latC + latD, y1 = lngC - lngD, y2 = lngC + lngD;
        return placeDao.findPointsInAreaSync(Math.min(x1, x2), Math.max(x1, x2), Math.min(y1, y2), Math.max(y1, y2), line);
    }

    /**
     * The version text is filled in only when the about header layout is inflated. Items appear in
     * the order added, and the Tube Map row shows "-" when there is no current config.
     */
    public static void showAboutDialog(Context context) {
        final InfoDialogBuilder builder = new InfoDialogBuilder(context) {
            @Override
            public void onContentReady(View root, int headerResId) {
                if (headerResId == R.layout.dialog_about)
                    ((TextView) root.findViewById(R.id.tvVersion)).setText("v20.101.1507");
            }
        };

        builder.setHeaderLayoutId(R.layout.dialog_about);
        builder.setBoldTitle(true);
        builder.setRightIconChar('\ue056');
        builder.setTitleText("London Travel Free");

        builder.items.add(new InfoDialogBuilder.InfoItem("Database", "v" + PlaceDao.getPublicVersion()));

        TubeMapFragment.TubeMapConfig config = TubeMapFragment.TubeMapConfig.getCurrent();

        builder.items.add(new InfoDialogBuilder.InfoItem("Tube Map", config != null ? "v" + config.getFormattedTime() : "-"));
        builder.items.add(new InfoDialogBuilder.InfoItem("Preferences", "v" + LTApp.preferences.getPreferencesVersion()));
        builder.items.add(new InfoDialogBuilder.InfoItem("Remote Config", "v" + LTApp.preferences.getRemoteConfigVersion()));
        builder.items.add(new InfoDialogBuilder.InfoItem("Valid Install", isPlayStoreInstall() ? "Yes" : "No"));
        builder.items.add(new InfoDialogBuilder.InfoItem("Location Services", MainActivity.getInstance().locationTracker.isLocationAvailable() ? "Enabled" : "Disabled"));
        builder.items.add(new InfoDialogBuilder.InfoItem("Location Prompt",
                LTApp.preferences.areLocationRequestsEnabled() ? "Enabled" : "Disabled"));

        builder.show();
    }

    public static void setTextColorSafe(TextView tv, @ColorInt int color) {
        if (tv != null)
            tv.setTextColor(color);
    }

    /**
     * A null entry hides the view, and a non-null one shows it. An empty or unknown appearance
     * keeps the dark primary background, white text and default icon. Only "warning" switches the
     * text to black. The displayed text is the icon, an en space, then entry.status.
     */
    public static void applyStatusStyle(TextView tvStatus, TStatusEntry entry) {
        if (tvStatus == null) return;

        if (entry != null) {
            if (tvStatus.getVisibility() != View.VISIBLE)
                tvStatus.setVisibility(View.VISIBLE);

            int bg = Markers.Colours.primaryDarkColour;
            int text = Color.WHITE;
            char icon = '\ue04b';

            if (!TextUtils.isEmpty(entry.appearance))
                switch (entry.appearance) {
                    case "ok":
                        bg = Markers.Colours.darkGreen;
                        icon = '\ue039';
                        break;
                    case "information":
                        bg = Markers.Colours.primaryColour;
                        icon = '\ue043';
                        break;
                    case "warning":
                        bg = Markers.Colours.orange;
                        icon = '\ue04a';
                        text = Color.BLACK;
                        break;
                    case "urgent":
                        bg = Markers.Colours.pureRed;
                        icon = '\ue045';
                        break;
                    case "black":
                        bg = Color.BLACK;
                        icon = '\ue044';
                        break;
                    case "closed":
                        bg = Markers.Colours.pureRed;
                        icon = '\ue04d';
                        break;
                    default:
                        // Unknown appearances keep the default style
                        break;
                }

            tvStatus.setBackgroundColor(bg);
            tvStatus.setTextColor(text);
            tvStatus.setText(icon + "\u2002" + entry.status);
        } else if (tvStatus.getVisibility() != View.GONE)
            tvStatus.setVisibility(View.GONE);
    }

    /**
     * Errors are logged rather than thrown.
     */
    public static void deleteQuietly(File file) {
        try {
            deleteRecursive(file);
        } catch (Exception ex) {
            Logger.logError("Delete " + file.getName(), ex);
        }
    }

    /**
     * Creates an empty file if needed, then sets its modification time; failures are logged.
     */
    public static void touchFile(File file, long time) {
        if (file == null) return;

        try {
            if (!file.exists())
                file.createNewFile();

            file.setLastModified(time);
        } catch (Exception ex) {
            Logger.logError("touch", ex);
        }
    }

    public static void writeTextFile(File file, String text) {
        writeTextFile(file, text, false);
    }

    /**
     * mkdir() creates only the immediate parent, not missing ancestors. Failures outside the inner
     * try, such as a null parent, are swallowed without logging. The OutputStream overload closes
     * the stream.
     */
    public static void writeTextFile(File file, String text, boolean append) {
        try {
            file.getParentFile().mkdir();

            try {
                writeTextFile(new FileOutputStream(file, append), text);
            } catch (Exception ex) {
                Logger.logError("writeTextFile", ex);
            }
        } catch (Exception ex) {
        }
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        copyStream(inputStream, outputStream, null);
    }

    /**
     * Copies in 8 KiB chunks until read() returns -1. progress receives the running total after
     * each chunk; for 20000 bytes that is 8192, 16384, then 20000. Neither stream is closed here;
     * the caller owns them.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream, androidx.core.util.Consumer<Long> progress)
            throws IOException {
        final byte[] buffer = new byte[8192];
        long total = 0;

        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1)
                return;

            outputStream.write(buffer, 0, read);
            total += read;

            if (progress != null)
                progress.accept(total);
        }
    }

    /**
     * getBytes() uses the platform default charset. The finally block closes the stream again, so
     * it is closed even when the write throws.
     */
    public static void writeTextFile(OutputStream outputStream, String text) {
        try {
            outputStream.write(text.getBytes());
            outputStream.close();
        } catch (Exception ex) {
            Logger.logError("writeTextFile", ex);
        } finally {
            if (outputStream != null)
                try {
                    outputStream.close();
                } catch (Exception ex) {
                }
        }
    }

    /**
     * Runs synchronously when already on the main thread; otherwise it is posted and runs later,
     * so callers cannot rely on completion at return.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread())
            new Handler(Looper.getMainLooper()).post(runnable);
        else
            runnable.run();
    }

    public static boolean setTextOrHide(TextView tv, CharSequence text) {
        return setTextOrHide(tv, text, TextView.BufferType.NORMAL);
    }

    public static boolean setPrefixedText(TextView tv, CharSequence text, char icon) {
        return setTextOrHide(tv, !TextUtils.isEmpty(text) && icon != '\0' ? icon + " " + text : text,
                TextView.BufferType.NORMAL);
    }

    /**
     * The text is always set, so empty text clears old content before hiding the view. The method
     * returns whether the view ended up visible, or false for a null view.
     */
    public static boolean setTextOrHide(TextView tv, CharSequence text, TextView.BufferType type) {
        if (tv == null) return false;

        tv.setText(text, type);
        tv.setVisibility(text != null && !TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);

        return tv.getVisibility() == View.VISIBLE;
    }

    /**
     * Verifies a SHA256withRSA signature over the UTF-8 bytes of data. Any failure, including a
     * null argument or a bad key or signature, is logged and returns false.
     */
    public static boolean verifySignature(String data, byte[] signature) {
        try {
            final Signature verifier = Signature.getInstance("SHA256withRSA");

            // Public key (modulus and exponent) that signed content is checked against
            verifier.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new RSAPublicKeySpec(new BigInteger(1,
                    Base64.decode("lkxLgLkauBXSXiwaB30VeCGqXvy4BE5lSjV9B2XmxI/mIImV7n2t1y9eKsEHm1a2lSpp2XdLFjjykFfGrEKTD5kYpxD1L7jcsWf6V3CSJlna9dAIcX9rM5kyS1QLUyLu18ZheAenBR/QCN9F7JEyTawAwYEm0/M8O0iIDkft7+dQEPbhR2Is1w4mgWGk1jYsiRExv9s8kQ1DBJYvT2X8MfILzrekvJOCdeWzPWJ4dwrLcB2JzgEwRLTMS9k6QBAiJ3HEPgT/iIKNkyQGr/UURrSU30qHQq6HgBi4jHOOILISnEAvWOw+cNFYxQPeeY8ClnAatiLo8VkkjvGlBHP5TQ==",
                    Base64.DEFAULT)), new BigInteger(Base64.decode("AQAB", Base64.DEFAULT)))));

            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(signature);
        } catch (Exception ex) {
            Logger.logError("verifySignature", ex);
            return false;
        }
    }

    /**
     * Prefers the x-ms-meta-Size header, then Size, then -1. The fallback lookup is evaluated
     * before the primary one.
     */
    public static long getBlobSize(HttpURLConnection connection) {
        return getHeaderLong(connection, "x-ms-meta-Size", getHeaderLong(connection, "Size", -1));
    }

    private static Drawable getTintedDrawable(final int drawableId, @ColorInt final int color) {
        return loadTintedDrawable(drawableId, color, false);
    }

    public static SpannableStringBuilder appendWhite(SpannableStringBuilder builder, CharSequence text) {
        return appendSpans(builder, text, new ForegroundColorSpan(Color.WHITE));
    }

    /**
     * Returns null when docks are not loaded or the id is absent.
     */
    public static TDockResult.TDock getDock(final String id) {
        return LTApp.docks != null && LTApp.docks.containsKey(id) ? LTApp.docks.get(id) : null;
    }

    /**
     * Children are deleted first, because File.delete() fails on a non-empty directory. Return
     * values of delete() are ignored.
     */
    public static void deleteRecursive(File file) {
        if (!file.exists()) return;

        if (file.isDirectory())
            for (File child : file.listFiles())
                deleteRecursive(child);

        file.delete();
    }

    /**
     * Uses the same lower-cased "id:type" key as getLiveAlert.
     */
    public static boolean hasLiveAlert(final String id, final String type) {
        return LTApp.alerts != null && LTApp.alerts.liveAlerts != null &&
                LTApp.alerts.liveAlerts.containsKey((id + ":" + type).toLowerCase());
    }

    public static SpannableStringBuilder appendHighlighted(SpannableStringBuilder builder, CharSequence text) {
        return appendSpans(builder, text, new ForegroundColorSpan(Markers.Colours.listHighlightColour));
    }

    /**
     * Newlines become <br> because HTML parsing collapses raw newlines. Null or empty input is
     * returned unchanged.
     */
    public static CharSequence htmlToText(String html) {
        if (TextUtils.isEmpty(html)) return html;

        return Html.fromHtml(html.replace("\n", "<br>"));
    }

    /**
     * The file length, cast to int, serves as the initial buffer size.
     */
    public static String readTextFile(File file) {
        if (file == null || !file.exists()) return null;

        try {
            return readTextFile(new FileInputStream(file), (int) file.length());
        } catch (Exception ex) {
            Logger.logError("readTextFile", ex);
            return null;
        }
    }

    /**
     * Base64 decoding happens before the inner try, so a malformed string throws from here instead
     * of returning false.
     */
    public static boolean verifySignature(String data, String signatureBase64) {
        return verifySignature(data, Base64.decode(signatureBase64, Base64.DEFAULT));
    }

    /**
     * Both checks run one after the other on the io scheduler, preview first. Each one queues its
     * own download only if it is needed.
     */
    public static void queueTubeMapDownloads() {
        io.reactivex.Completable.fromAction(() -> {
            queueConditionalDownload(LTApp.QueuedDownloadType.TUBEMAP_PREVIEW, buildBlobUrl("tubemap/preview.png"),
                    "Tube Map (Low Resolution)",
                    TubeMapFragment.getMapFile(LTApp.context, TubeMapFragment.MapType.PREVIEW));
            queueConditionalDownload(LTApp.QueuedDownloadType.TUBEMAP_STATIC, buildBlobUrl("tubemap/static.png"),
                    "Tube Map (High Resolution)",
                    TubeMapFragment.getMapFile(LTApp.context, TubeMapFragment.MapType.STATIC));
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe();
    }

    /**
     * A parameter map for buildUri. putIfNotEmpty skips null or empty values, so they never become
     * empty query parameters, and it returns this so calls can be chained.
     */
    public static class QueryBuilder extends HashMap<String, String> {
        public QueryBuilder putIfNotEmpty(String key, String value) {
            if (!TextUtils.isEmpty(value))
                put(key, value);

            return this;
        }
    }
}
