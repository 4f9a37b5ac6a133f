/*
 * A no-title dialog built from dialog_privacy whose texts are filled in by chained setters that
 * return this, so a caller can configure it and show it in one expression. With no listener, a
 * button only closes the dialog. Back-key and outside-touch cancelling are allowed only when the
 * constructor flag is true, and cancelling that way calls neither listener method.
 */
package com.mobile.mobile_app_for_flutter.privacy;

import android.app.Activity;
import android.app.Dialog;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mobile.mobile_app_for_flutter.R;

// A dialog with a title, a message whose links can be tapped, and two buttons; a button closes it, then tells the listener.
public class CommonDialog extends Dialog {

    private TextView mTitleTv;
    private TextView mMessageTv;
    private Button mPositiveBtn;
    private Button mNegtiveBtn;
    private OnClickBottomListener mOnClickBottomListener;

    public CommonDialog(Activity activity, boolean cancelable) {
        super(activity);
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        mTitleTv = (TextView) findViewById(R.id.privacy_title_tv);
        mMessageTv = (TextView) findViewById(R.id.privacy_message_tv);
        // Without LinkMovementMethod, link spans in the message would be drawn but wouldn't
        // respond to taps.
        mMessageTv.setMovementMethod(LinkMovementMethod.getInstance());
        mPositiveBtn = (Button) findViewById(R.id.privacy_positive_btn);
        mNegtiveBtn = (Button) findViewById(R.id.privacy_negtive_btn);
        mPositiveBtn.setOnClickListener(v -> {
            // Dismissing first closes the dialog before a listener that finishes the activity
            // runs, as PrivacyActivity's decline does.
            dismiss();
            // The null check lets the dialog work without a listener.
            if (mOnClickBottomListener != null) {
                mOnClickBottomListener.onPositiveClick();
            }
        });
        mNegtiveBtn.setOnClickListener(v -> {
            dismiss();
            if (mOnClickBottomListener != null) {
                mOnClickBottomListener.onNegtiveClick();
            }
        });
    }

    /**
     * This overloads Dialog's setTitle and fills the layout's own title view, since the window
     * title is turned off; a call with a String picks this version.
     */
    public CommonDialog setTitle(String title) {
        mTitleTv.setText(title);
        return this;
    }

    /**
     * Takes a CharSequence so that spanned text keeps its clickable links.
     */
    public CommonDialog setMessage(CharSequence message) {
        mMessageTv.setText(message);
        return this;
    }

    public CommonDialog setPositive(String positive) {
        mPositiveBtn.setText(positive);
        return this;
    }

    public CommonDialog setNegtive(String negtive) {
        mNegtiveBtn.setText(negtive);
        return this;
    }

    public CommonDialog setOnClickBottomListener(OnClickBottomListener onClickBottomListener) {
        mOnClickBottomListener = onClickBottomListener;
        return this;
    }

    /**
     * Callbacks for the two buttons; each runs after the dialog has been dismissed.
     */
    public interface OnClickBottomListener {
        void onPositiveClick();

        void onNegtiveClick();
    }
}
