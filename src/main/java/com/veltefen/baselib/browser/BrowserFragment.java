/*
 * Hosts a WebView, built in code, that loads a URL from the fragment arguments with extra request
 * headers and can expose a Java object to page scripts. Page titles flow through the chrome client
 * to the BrowserTitleUpdate callback. onBackPressed lets the host walk back through the page
 * history before closing the screen.
 */
package com.veltefen.baselib.browser;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltefen.baselib.R;

/**
 * 网页：加载参数 browser_url（附带 headers 请求头），可注入 JS 接口（inject_class_name 类，名为 inject_name）
 */
public class BrowserFragment extends Fragment {

    private WebView mWebView;
    private BrowserTitleUpdate mBrowserTitleUpdate;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getContext());
        // Gives the code-built view a resource id so it can be found with findViewById.
        mWebView.setId(R.id.browser_web);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Links open inside this page, not in another browser
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The callback is read when a title arrives, so the setter may be called before or
                // after the view exists.
                if (mBrowserTitleUpdate != null) {
                    mBrowserTitleUpdate.updateTitle(title);
                }
            }
        });

        // The arguments must be set, because every key below is read from them.
        Bundle args = getArguments();
        String injectName = args.getString("inject_name");
        String injectClassName = args.getString("inject_class_name");
        // Both keys are needed; if either one is missing, nothing is injected.
        if (injectName != null && injectClassName != null) {
            try {
                // The named class needs an accessible no-argument constructor, and its new
                // instance becomes the page's global object named injectName.
                mWebView.addJavascriptInterface(Class.forName(injectClassName).getDeclaredConstructor().newInstance(), injectName);
            } catch (ReflectiveOperationException e) {
                // Any failure to load or build the class becomes an IllegalArgumentException that
                // names the class and carries the cause.
                throw new IllegalArgumentException("inject_class_name: " + injectClassName, e);
            }
        }

        String url = args.getString("browser_url");
        if (url != null) {
            // When a URL is given, the arguments must also carry headers as a SerializableMap, and
            // its map is sent with the request.
            mWebView.loadUrl(url, ((SerializableMap) args.getSerializable("headers")).getMap());
        }
        return mWebView;
    }

    public void setBrowserTitleUpdate(BrowserTitleUpdate browserTitleUpdate) {
        mBrowserTitleUpdate = browserTitleUpdate;
    }

    /**
     * 网页有上一页时后退并返回 true，否则返回 false
     */
    public boolean onBackPressed() {
        // Returns false before the view has been created.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }
}
