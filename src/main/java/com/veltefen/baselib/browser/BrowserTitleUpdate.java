/*
 * Receives each page title that BrowserFragment's WebView reports.
 */
package com.veltefen.baselib.browser;

/**
 * 网页标题回调
 */
public interface BrowserTitleUpdate {
    void updateTitle(String title);
}
