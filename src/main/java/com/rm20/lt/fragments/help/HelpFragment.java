package com.rm20.lt.fragments.help;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rm20.lt.AppUtils;
import com.rm20.lt.FeedbackHelper;
import com.rm20.lt.HelpActivity;
import com.rm20.lt.Logger;
import com.rm20.lt.Markers;
import com.rm20.lt.database.entities.DBPointType;
import com.toson.londontransportfree.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Set;

public class HelpFragment extends HelpActivity.HelpBaseFragment {
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help_main, container, false);
    }

    @Override
    public boolean consumesBackPress() {
        // Returning true after one step back tells the caller the press was used, so the screen
        // stays open while the help history has pages left.
        if (this.webView != null && this.webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.consumesBackPress();
    }

    @Override
    public void onDestroyView(){
        // Dropped with the view, so consumesBackPress falls through to the base class once the view is
        // gone.
        this.webView = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Logger.logDebug("Incoming");
        this.webView = view.findViewById(R.id.wv);
        webView.setWebViewClient(new HelpWebViewClient());
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.loadUrl("file:///android_asset/help/index.htm");
    }

    class HelpWebViewClient extends WebViewClient {

        /**
         * The WebView reads and closes the raw stream itself, and the generic octet-stream type is
         * sent whatever the resource holds.
         */
        private WebResourceResponse loadRawResource(int resId){
            InputStream stream = getResources().openRawResource(resId);
            return new WebResourceResponse(
                    "application/octet-stream",
                    "utf-8",
                    stream);
        }

        private WebResourceResponse buildMarkerResponse(Uri uri) {
            try {
                Set<String> params = uri.getQueryParameterNames();
                int type = AppUtils.parseIntOr(uri.getQueryParameter("type"), 0);
                DBPointType pType = DBPointType.getType(type);
                String indicator = params.contains("indicator") ? uri.getQueryParameter("indicator") : null;
                String direction = params.contains("direction") ? uri.getQueryParameter("direction") : null;
                float dockRatio = params.contains("dockratio") ? AppUtils.parseFloatOr(uri.getQueryParameter("dockratio"), -1.0F) : -1.0F;
                // parseBoolean is true only for the text "true" in any letter case, so a value
                // such as "1" or "yes" counts as not favourite.
                boolean isFavourite = params.contains("isfavourite") && Boolean.parseBoolean(uri.getQueryParameter("isfavourite"));
                Bitmap bm = Markers.renderMarkerWithFlag(
                        Markers.MarkerType.LIST,
                        uri.toString(),
                        pType,
                        indicator,
                        isFavourite,
                        dockRatio,
                        direction,
                        -1,
                        true,
                        true
                );
                ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 0 has no effect on the output.
                bm.compress(Bitmap.CompressFormat.PNG, 0, pngBytes);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(pngBytes.toByteArray());
                return new WebResourceResponse("image/png", "utf-8", inputStream);
            }catch(Exception e){
                Logger.logError("serveMarker " + uri, e);
                return new WebResourceResponse(
                        "text/plain",
                        "utf-8",
                        new ByteArrayInputStream("Unable to generate marker".getBytes()));
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Logger.logDebug("onLoadResource " + url);
            super.onLoadResource(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if(url.startsWith("lt://")){
                Uri uri = Uri.parse(url);
                try{
                    String host = uri.getHost();
                    // A URL with no host makes the switch throw NullPointerException, which the
                    // catch below logs before falling back to the default.
                    switch(host){
                        case "font":
                            return loadRawResource(R.font.roboto_regular_ldn);
                        case "marker":
                            return buildMarkerResponse(uri);
                        case "css":
                            return new WebResourceResponse(
                                    "text/css",
                                    "utf8",
                                    new ByteArrayInputStream(".ifnotfree { display: none; } .needspro { opacity: 0.5; }".getBytes()));
                    }
                    Logger.logDebug("Fall through: " + url.substring(4));
                }catch(Exception e){
                    Logger.logError("shouldInterceptRequest lt://", e);
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.logDebug("shouldOverrideUrlLoading " + url);
            if("lt://feedback".equals(url)){
                // The cast requires the hosting activity to be a HelpActivity.
                FeedbackHelper.sendFeedback((HelpActivity) getContext());
                view.reload();
                return true;
            }
            // Local asset pages and this one HTTPS host stay inside the WebView, because false
            // lets it load them itself.
            if(url.startsWith("file://") || url.startsWith("https://help-assets.example")){
                return false;
            }

            // Every other link opens in whatever app handles ACTION_VIEW. If no app can handle it,
            // the error is logged and the link is still reported as handled, so the WebView does
            // not load it either.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            android.content.Context context = view.getContext();
            try {
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                Logger.logError("HelpFragment link " + url, ex);
            }
            return true;
        }
    }
}
