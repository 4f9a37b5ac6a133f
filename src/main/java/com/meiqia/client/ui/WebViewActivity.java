/*
 * Opens a page from one string extra. startWebViewActivity packs the content and title under the
 * two extra keys, and processLogic reads them back. Text that is a network URL is loaded as a
 * page; any other text is rendered directly as HTML.
 */
package com.meiqia.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.meiqia.client.R;

/**
 * 网页展示: 富文本消息的内容(HTML, 或一个网址)与标题
 */
public class WebViewActivity extends ToolbarActivity {
    private static final String EXTRA_CONTENT = "content";
    private static final String EXTRA_TITLE = "title";

    private WebView mWebView;

    /**
     * Callers should start this screen through this method so the extra keys match the ones
     * processLogic reads.
     */
    public static void startWebViewActivity(Context context, String content, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_CONTENT, content);
        intent.putExtra(EXTRA_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web_view);
        mWebView = getViewById(R.id.webview);
    }

    @Override
    protected void setListener() {
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        String content = getIntent().getStringExtra(EXTRA_CONTENT);
        if (URLUtil.isNetworkUrl(content)) {
            mWebView.loadUrl(content);
        } else {
            mWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
    }
}
