/*
 * Shows one web page in a WebView, with the URL passed in as a fragment argument by newInstance.
 * onAttach keeps the activity so that the WebView callbacks can report load progress to it and
 * show a toast on load errors. onCreateView inflates the layout, sets up the WebView and starts
 * loading. Link clicks inside the page are swallowed, so the view stays on the page it was given.
 */
package de.dorlaza.androlyzer.client.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.dorlaza.androlyzer.client.R;

import org.apache.log4j.Logger;

public class FragmentAppBrowser extends Fragment {

    private final static Logger LOGGER = Logger.getLogger(FragmentAppBrowser.class);

    public static final String APP_URL = "APP_URL";
    /**
     * Set in onAttach, which the framework calls before onCreateView creates the callbacks that
     * use it.
     */
    private Activity mActivity;

    public static FragmentAppBrowser newInstance(String appUrl) {
        FragmentAppBrowser f = new FragmentAppBrowser();

        Bundle args = new Bundle();
        args.putString(APP_URL, appUrl);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    public String getCurrentAppUrl() {
        // Returns "" when no URL was stored, and depends on the arguments set by newInstance.
        return getArguments().getString(APP_URL, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_app_browser, container, false);

        // turn off hardware acceleration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The software layer draws the view without the GPU; the version check keeps the call
            // off devices older than Honeycomb, which lack setLayerType.
            vg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebView webview = (WebView) vg.findViewById(R.id.web_view);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports progress from 0 to 100, while Activity.setProgress expects 0 to
                // 10000, so 50 becomes 5000.
                mActivity.setProgress(progress * 100);
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // description is the WebView's own error text, added after the fixed message.
                Toast.makeText(mActivity, "Site could not be loaded. " + description, Toast.LENGTH_SHORT).show();
            }

            // Returning true tells the WebView not to load the clicked URL; the loadUrl call below
            // is not affected.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // block navigation away from the loaded page
                return true;
            }
        });

        LOGGER.debug("Trying to load: " + getCurrentAppUrl());
        webview.loadUrl(getCurrentAppUrl());

        return vg;
    }
}
