/*
 * Draws the normal button first. While a badge text is set, it then draws a filled circle of
 * radius 8 dp against the top and right edges, with the text centred in it in bold white 10 sp.
 * showTextBadge and hiddenBadge only change the text and request a redraw; onDraw does all the
 * drawing.
 */
package com.meiqia.client.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

import com.meiqia.client.R;

/**
 * 右上角可带红色数字角标的 ImageButton (发送按钮上显示已选图片的张数)
 */
public class BadgeImageButton extends ImageButton {
    private String mBadgeText;
    private Paint mBadgePaint;
    private Paint mTextPaint;
    private float mBadgeRadius;

    public BadgeImageButton(Context context) {
        this(context, null);
    }

    public BadgeImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public BadgeImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The radius is in pixels: at density 2 it is 16 px, so the circle is 32 px across.
        mBadgeRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBadgePaint.setColor(getResources().getColor(R.color.bgColorUnRead));

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(getResources().getColor(R.color.white));
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    public void showTextBadge(String badgeText) {
        mBadgeText = badgeText;
        invalidate();
    }

    public void hiddenBadge() {
        mBadgeText = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null text means no badge. An empty string still draws the circle.
        if (mBadgeText == null) {
            return;
        }
        // With a width of 96 and a radius of 16, the centre is (80, 16), so the circle touches the
        // right and top edges.
        float centerX = getWidth() - mBadgeRadius;
        float centerY = mBadgeRadius;
        canvas.drawCircle(centerX, centerY, mBadgeRadius, mBadgePaint);
        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
        // Shifting the baseline by half of ascent plus descent centres the glyphs vertically. With
        // ascent -28 and descent 7, the baseline is centerY + 10.5.
        float baseline = centerY - (fontMetrics.ascent + fontMetrics.descent) / 2;
        canvas.drawText(mBadgeText, centerX, baseline, mTextPaint);
    }
}
