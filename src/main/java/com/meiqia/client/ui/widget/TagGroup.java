/*
 * Shows a set of Tag models as small styled TextView chips in rows that wrap. setTags and setTag
 * replace all the children; onMeasure and onLayout then place them from left to right and start a
 * new row when the next chip would go past the content width. Both passes use the same wrapping
 * rule and the same 6dp gaps between chips and between rows, so the laid-out rows match the
 * measured height. Click handling is set on each chip when it is created, and again on every chip
 * when the listener or the enable flag changes.
 */
package com.meiqia.client.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.model.Tag;

import java.util.List;

/**
 * 标签组: 一行放不下时换行的标签块. Each chip is a TextView whose tag is the Integer id of its Tag.
 * Chips take clicks only while a listener is set and setTextTagEnable is true, so a list row
 * holding the group still gets its own taps.
 */
public class TagGroup extends ViewGroup {
    /**
     * Chip text size in sp, used by setTag and by the two-argument setTags.
     */
    private static final int DEFAULT_TEXT_SIZE = 12;

    private int mHorizontalSpacing;
    private int mVerticalSpacing;
    private OnClickListener mTextTagOnClickListener;
    /**
     * True by default, so chips become clickable as soon as a listener is set.
     */
    private boolean mTextTagEnable = true;

    public TagGroup(Context context) {
        this(context, null);
    }

    public TagGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHorizontalSpacing = dp2px(6);
        mVerticalSpacing = dp2px(6);
    }

    public void setTags(List<Tag> allTags, List<Integer> tagIds) {
        setTags(allTags, tagIds, DEFAULT_TEXT_SIZE);
    }

    /**
     * 显示 tagIds 中的标签, 按 allTags 的顺序; allTags 里没有的 id 不显示
     */
    public void setTags(List<Tag> allTags, List<Integer> tagIds, int textSizeSp) {
        // Old chips are removed even when a list is null, so null input leaves the group empty.
        removeAllViews();
        if (allTags == null || tagIds == null) {
            return;
        }
        for (Tag tag : allTags) {
            // The loop runs over allTags, so an id repeated in tagIds still gives one chip per
            // matching Tag.
            if (tagIds.contains(tag.getId())) {
                addView(createTagView(tag, textSizeSp));
            }
        }
    }

    /**
     * 只显示这一个标签
     */
    public void setTag(Tag tag) {
        removeAllViews();
        addView(createTagView(tag, DEFAULT_TEXT_SIZE));
    }

    public void setTextTagOnClickListener(OnClickListener listener) {
        mTextTagOnClickListener = listener;
        refreshTagClickable();
    }

    public void setTextTagEnable(boolean enable) {
        mTextTagEnable = enable;
        refreshTagClickable();
    }

    private TextView createTagView(Tag tag, int textSizeSp) {
        TextView tagView = new TextView(getContext());
        tagView.setText(tag.getName());
        // The chip's view tag holds the Tag id, so a shared click listener can tell which Tag was
        // tapped.
        tagView.setTag(tag.getId());
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        tagView.setTextColor(getResources().getColor(R.color.colorPrimary));
        tagView.setSingleLine(true);
        tagView.setEllipsize(TextUtils.TruncateAt.END);
        tagView.setPadding(dp2px(8), dp2px(2), dp2px(8), dp2px(2));

        GradientDrawable background = new GradientDrawable();
        background.setColor(getResources().getColor(R.color.customer_item_select));
        background.setStroke(dp2px(1), getResources().getColor(R.color.indicator_online));
        background.setCornerRadius(dp2px(10));
        tagView.setBackgroundDrawable(background);

        // Applies the current listener and enable flag, so chips added later follow the same click
        // rules.
        setTagClickable(tagView);
        return tagView;
    }

    private void refreshTagClickable() {
        for (int i = 0; i < getChildCount(); i++) {
            setTagClickable(getChildAt(i));
        }
    }

    private void setTagClickable(View tagView) {
        if (mTextTagEnable && mTextTagOnClickListener != null) {
            tagView.setOnClickListener(mTextTagOnClickListener);
        } else {
            tagView.setOnClickListener(null);
            // setOnClickListener makes a view clickable even when the listener is null, so
            // clickable is reset after it; without this the chip would take taps that the parent
            // row should get.
            tagView.setClickable(false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit, no chip ever wraps and all chips share one row.
        int maxLineWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            // lineWidth > 0 keeps a chip wider than the row from leaving an empty row above it.
            // Example: limit 100 and chips 40, 40, 30 with 6 gaps: 46 + 40 = 86 fits, giving 92;
            // then 92 + 30 = 122 wraps, so height = row1 + 6 + row2.
            if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
                height += lineHeight + mVerticalSpacing;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += childWidth;
            // usedWidth is taken before the gap is added, so the gap after a row's last chip does
            // not count toward the width.
            usedWidth = Math.max(usedWidth, lineWidth);
            lineWidth += mHorizontalSpacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        height += lineHeight;
        // resolveSize keeps the wanted size within the parent's limits.
        setMeasuredDimension(resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The row width comes from the final bounds, which match the measured width unless the
        // parent chose another size.
        int maxLineWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Same wrapping test as onMeasure; x also includes the gap after the previous chip, as
            // lineWidth does.
            if (x > 0 && x + childWidth > maxLineWidth) {
                y += lineHeight + mVerticalSpacing;
                x = 0;
                lineHeight = 0;
            }
            int left = getPaddingLeft() + x;
            child.layout(left, y, left + childWidth, y + childHeight);
            x += childWidth + mHorizontalSpacing;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    /**
     * The result is truncated toward zero.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
