/*
 * Renders one rich-text chat message as a card with a summary line and a thumbnail, and opens the
 * message content in a web view when tapped. setMessage serializes the message's extra data to
 * JSON and reads summary, content and thumbnail from it, storing content and summary for onClick.
 * If there is no summary, the HTML content is shown as styled text, with its images replaced by
 * transparent drawables.
 */
package com.meiqia.client.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.meiqia.client.R;
import com.meiqia.client.model.MRichTextMessage;
import com.meiqia.client.ui.WebViewActivity;
import com.meiqia.client.utils.GsonUtils;
import com.meiqia.meiqiasdk.util.MQUtils;
import com.meiqia.meiqiasdk.widget.MQBaseCustomCompositeView;
import com.meiqia.meiqiasdk.widget.MQImageView;

import org.json.JSONObject;

public class MQRichTextItem extends MQBaseCustomCompositeView {
    private MQImageView mPicIv;
    private TextView mSummaryTv;
    private int mImageWidth;
    private int mImageHeight;
    private View mChatBox;
    private String mSummary;
    String mContent;

    public MQRichTextItem(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_rich_text;
    }

    @Override
    protected void initView() {
        mChatBox = findViewById(R.id.root);
        mSummaryTv = (TextView) findViewById(R.id.content_summary_tv);
        mPicIv = (MQImageView) findViewById(R.id.content_pic_iv);
    }

    @Override
    protected void setListener() {
        mChatBox.setOnClickListener(this);
    }

    @Override
    protected void processLogic() {
        int screenWidth = MQUtils.getScreenWidth(getContext());
        // The thumbnail box is square, one third of the screen width; on a 1080 px wide screen,
        // width and height are both 360.
        mImageWidth = screenWidth / 3;
        mImageHeight = mImageWidth;
    }

    @Override
    public void onClick(View v) {
        // A tap does nothing until setMessage has stored a non-empty content.
        if (v.getId() == R.id.root && !TextUtils.isEmpty(mContent)) {
            WebViewActivity.startWebViewActivity(getContext(), mContent, mSummary);
        }
    }

    public void setMessage(MRichTextMessage message) {
        try {
            // The extra object is turned into JSON so keys can be read with optString, which
            // returns an empty string for a missing key instead of throwing.
            JSONObject jsonObject = new JSONObject(GsonUtils.toJson(message.getExtra()));
            mSummary = jsonObject.optString("summary");
            mContent = jsonObject.optString("content");
            String thumbnail = jsonObject.optString("thumbnail");

            if (TextUtils.isEmpty(mSummary)) {
                // Each image tag in the HTML gets a transparent drawable, so no picture appears
                // inside the summary text.
                Spanned htmlContentSpanned = Html.fromHtml(mContent, new Html.ImageGetter() {
                    @Override
                    public Drawable getDrawable(String source) {
                        return getResources().getDrawable(android.R.color.transparent);
                    }
                }, null);
                mSummaryTv.setText(htmlContentSpanned);
            } else {
                mSummaryTv.setText(mSummary);
            }

            // The thumbnail loads asynchronously; if the load fails, the light placeholder
            // drawable is shown.
            Glide.with(getContext())
                    .load(thumbnail)
                    .error(R.drawable.mq_ic_holder_light)
                    .into(mPicIv);
        } catch (Exception e) {
            // On any failure the stack trace is printed, and the fields and views keep whatever
            // values were set before the exception.
            e.printStackTrace();
        }
    }
}
