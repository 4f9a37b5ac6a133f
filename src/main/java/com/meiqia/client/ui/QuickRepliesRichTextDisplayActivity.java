/*
 * Shows a quick reply's HTML and lets the agent send it. initView binds the WebView and send
 * button, setListener registers the click handler, and processLogic reads the intent extras into
 * the title and mContent. On a tap, the same text is handed back unchanged.
 */
package com.meiqia.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.meiqia.client.R;

/**
 * 富文本快捷回复的预览: 显示其标题和内容(extras title, content), 点发送后把内容作为 "content" 返回
 */
public class QuickRepliesRichTextDisplayActivity extends ToolbarActivity implements View.OnClickListener {
    private WebView mWebView;
    private View mSendBtn;
    private String mContent;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_quick_replies_rich_text_display);
        mWebView = getViewById(R.id.webview);
        mSendBtn = getViewById(R.id.send_btn);
    }

    @Override
    protected void setListener() {
        mSendBtn.setOnClickListener(this);
    }

    @Override
    protected void processLogic(Bundle savedInstanceState) {
        setTitle(getIntent().getStringExtra("title"));
        mContent = getIntent().getStringExtra("content");
        // With a null base URL, relative links and images in the HTML have nothing to resolve
        // against.
        mWebView.loadDataWithBaseURL(null, mContent, "text/html", "utf-8", null);
    }

    @Override
    public void onClick(View v) {
        // Only the send button is registered, so this check only guards the id.
        if (v.getId() == R.id.send_btn) {
            setResult(RESULT_OK, new Intent().putExtra("content", mContent));
            finish();
        }
    }
}
