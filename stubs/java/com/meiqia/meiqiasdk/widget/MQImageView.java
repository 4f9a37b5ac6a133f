/*
 * Stand-in for the vendor chat SDK's com.meiqia.meiqiasdk.widget.MQImageView (SDK not available): the
 * ImageView of the rich-text message card, a plain ImageView here.
 */
package com.meiqia.meiqiasdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MQImageView extends ImageView {

    public MQImageView(Context context) {
        super(context);
    }

    public MQImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MQImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
