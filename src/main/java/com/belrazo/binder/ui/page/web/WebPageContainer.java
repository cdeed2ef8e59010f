/*
 * Loads the shown page's address into a web view once the container is attached.
 */
package com.belrazo.binder.ui.page.web;

import android.content.Context;
import android.webkit.WebView;

import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.core.R;

/** A web page of a chat: its address shown in a web view. */
public class WebPageContainer extends PageContainer {
    private final WebView webView;

    public WebPageContainer(Context context) {
        super(context);
        // The base constructor has already inflated getLayoutRes, so the web view can be found
        // here.
        webView = findViewById(R.id.webview);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.webview_layout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // super sets mPage from the tag first. A page with no address loads nothing.
        if (mPage != null && mPage.getUrl() != null) {
            webView.loadUrl(mPage.getUrl());
        }
    }
}
