/*
 * Shows a page in a WebView built in code, with JavaScript enabled, and registers itself with the
 * main activity while resumed. The string given to newInstance is passed through MwBase.serverUrl,
 * and the result is what gets loaded. The fragment reports message id 0 and ignores dispatched
 * messages.
 */
package com.miviria.divestory.frgs;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miviria.divestory.MWMainActivity;
import com.miviria.divestory.connects.mwapiv1.MwBase;
import com.miviria.divestory.frgs.utils.MWFragment;

/** A web page inside the app. */
public class WebFragment extends MWFragment {

    /**
     * Set only by newInstance and not kept in the arguments bundle.
     */
    private String url;

    public static WebFragment newInstance(String url) {
        WebFragment f = new WebFragment();
        f.url = url;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(MwBase.serverUrl(url));
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity) getActivity()).addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity) getActivity()).removeFrag(this);
    }

    @Override
    public int msgId() {
        return 0;
    }

    @Override
    public void msgDispatch(Message msg) {
    }
}
