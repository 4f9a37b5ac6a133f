// Stand-in for the vendor chat SDK's help chat screen (package com.meiqia.meiqiasdk.activity); the SDK can't be had.
package com.meiqia.meiqiasdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meiqia.core.MQManager;
import com.meiqia.core.bean.MQMessage;

/**
 * A plain help chat: a title, the messages so far (sent and received), an input and a send button.
 * Messages go to MQManager, which keeps them on this device; showing them marks the received ones read.
 */
public class MQChatActivity extends Activity {
    protected TextView mTitleTv;
    protected TextView mMessagesTv;
    protected EditText mInputEt;
    protected Button mSendBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        mTitleTv = new TextView(this);
        mTitleTv.setText("在线帮助");
        mTitleTv.setTextSize(20);
        root.addView(mTitleTv);

        ScrollView scrollView = new ScrollView(this);
        mMessagesTv = new TextView(this);
        scrollView.addView(mMessagesTv);
        root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout inputRow = new LinearLayout(this);
        mInputEt = new EditText(this);
        mInputEt.setHint("请输入您的问题");
        inputRow.addView(mInputEt, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mSendBtn = new Button(this);
        mSendBtn.setText("发送");
        inputRow.addView(mSendBtn);
        root.addView(inputRow);
        setContentView(root);

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = mInputEt.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    MQManager.getInstance(MQChatActivity.this).sendTextMessage(content);
                    mInputEt.setText("");
                    showMessages();
                }
            }
        });
        showMessages();
    }

    private void showMessages() {
        StringBuilder builder = new StringBuilder();
        for (MQMessage message : MQManager.getInstance(this).getMessages()) {
            builder.append(message.isFromService() ? "客服: " : "我: ").append(message.getContent()).append('\n');
        }
        mMessagesTv.setText(builder.length() == 0 ? "暂无消息, 请输入您的问题" : builder.toString());
    }
}
