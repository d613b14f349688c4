/*
 * Loads the reading analysis web page into a JavaScript-enabled WebView, using a URL formatted
 * with the current session id. Two flags shared by the WebViewClient callbacks track whether a
 * load is in progress and whether it was redirected. The view is made visible only when a page
 * finishes with no redirect pending.
 */
package com.cyvoria.eReader.fragment.personal;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.fragment.BaseFragment;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;

public class ReadingAnalysisFragment extends BaseFragment {
    public static final String TAG = "ReadingAnalysisFragment";

    public static Fragment newInstance() {
        return new ReadingAnalysisFragment();
    }

    /**
     * These single-element final arrays hold mutable flags that the anonymous WebViewClient reads
     * and writes.
     */
    private final boolean[] loadingFinished = {true};
    private final boolean[] redirect = {false};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_reading_analysis, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebView webView = view.findViewById(R.id.wv_reading_analysis);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(String.format(FeedApiURL.GetReadingAnalysis(),
				UserPreferencesManager.getInstance().getSessionId()));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // A navigation requested while a page is still loading is treated as a redirect.
                // Returning true means this same WebView loads the new URL itself.
                if (!loadingFinished[0]) {
                    redirect[0] = true;
                }

                loadingFinished[0] = false;
                view.loadUrl(urlNewString);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingFinished[0] = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Trace: page A starts, then redirects to B. A's finish sees redirect true, so
                // loadingFinished stays false and the else branch clears redirect. B's finish then
                // sets loadingFinished true and shows the view.
                if (!redirect[0]) {
                    loadingFinished[0] = true;
                }

                if (loadingFinished[0] && !redirect[0]) {
                    // Only here is the WebView made visible, so intermediate redirect pages are
                    // never the first thing shown.
                    webView.setVisibility(View.VISIBLE);
                } else {
                    redirect[0] = false;
                }
            }
        });
    }
}
