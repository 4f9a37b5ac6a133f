/*
 * Tab bar that scrolls sideways for a ViewPager. setViewPager fills the inner TabStrip with one
 * BadgeTabView per adapter page and registers a page listener. From then on, the pager's scroll
 * events move both the indicator (the position and offset held in TabStrip) and the bar's scroll
 * position, and each tap goes back to the pager through setCurrentItem. The layout mode, indicator
 * colours and badges can be changed later, and they act on tabs that already exist. Badge and
 * colour calls address tabs by index, so they need setViewPager to have run first.
 */
package com.meiqia.client.ui.widget.smarttablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab bar of a ViewPager. Child 0 is the tab strip, a LinearLayout holding one TextView per page
 * (titled from the adapter's getPageTitle, selected state set on the current page's tab); a line
 * under the selected tab follows the paging, and a tap on a tab turns to its page. Each tab can
 * carry a badge: a dot, or a count. Tabs are built once, in setViewPager.
 */
public class SmartTabLayout extends HorizontalScrollView {
    /**
     * Opaque red ARGB value used to fill every badge circle.
     */
    private static final int BADGE_COLOR = 0xFFFF4444;

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private boolean mDistributeEvenly;

    private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view that is not a tab in the strip gives -1 and is ignored.
            int index = mTabStrip.indexOfChild(v);
            if (index >= 0) {
                mViewPager.setCurrentItem(index);
            }
        }
    };

    public SmartTabLayout(Context context) {
        this(context, null);
    }

    public SmartTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least the bar's width, which the even weights of
        // setDistributeEvenly need.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds one tab per page of the pager's adapter; call it after ViewPager.setAdapter.
     */
    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());

        PagerAdapter adapter = viewPager.getAdapter();
        // The pager's adapter must already be set; tabs are not rebuilt when the adapter's count
        // changes later.
        for (int i = 0; i < adapter.getCount(); i++) {
            BadgeTabView tab = new BadgeTabView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(mTabClickListener);
            tab.setSelected(i == viewPager.getCurrentItem());
            mTabStrip.addView(tab, newTabLayoutParams());
        }
        // Puts the indicator under the current page at once, before any scroll event arrives.
        mTabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
    }

    /**
     * True: the tabs share the bar's width equally; false: each tab is as wide as its title and the
     * bar scrolls. Applies to tabs already built too.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            // New layout params are put on existing tabs, so the mode switch takes effect on the
            // next layout.
            mTabStrip.getChildAt(i).setLayoutParams(newTabLayoutParams());
        }
    }

    /**
     * Colours of the selected-tab line, used in turn by tab position.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.setSelectedIndicatorColors(colors);
    }

    public void showBadgeDot(int tab) {
        // tab must be a valid index after setViewPager; otherwise getChildAt returns null and this
        // call fails.
        getTab(tab).setBadge(BadgeTabView.BADGE_DOT, 0);
    }

    public void hideBadgeDot(int tab) {
        getTab(tab).setBadge(BadgeTabView.BADGE_NONE, 0);
    }

    /**
     * Shows count on the tab; a count of 0 or less shows no badge.
     */
    public void showBadgeCount(int tab, int count) {
        // For example, 3 draws a count badge showing 3, while 0 removes any badge.
        getTab(tab).setBadge(count > 0 ? BadgeTabView.BADGE_COUNT : BadgeTabView.BADGE_NONE, count);
    }

    private BadgeTabView getTab(int tab) {
        return (BadgeTabView) mTabStrip.getChildAt(tab);
    }

    private LinearLayout.LayoutParams newTabLayoutParams() {
        if (mDistributeEvenly) {
            return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        }
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void scrollToTab(int tabIndex, float positionOffset) {
        View tab = mTabStrip.getChildAt(tabIndex);
        if (tab == null) {
            return;
        }
        // Keeps the selected tab in the middle of the bar where the strip is wider than the bar.
        int x = tab.getLeft() + Math.round(positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
        // Example: a tab at left 300 and width 100 in a bar 360 wide gives 300 − 130 = 170, which
        // centres the tab; HorizontalScrollView clamps the value, so tabs near either end stay off
        // centre.
        scrollTo(x, 0);
    }

    private static int dp(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Tracks whether the pager is dragging, settling or idle; onPageSelected reads it.
         */
        private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset runs from 0 to 1 as the page moves toward position + 1, and it drives
            // both the indicator and the scroll.
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // During a drag or settle, onPageScrolled already moves the indicator and the bar;
            // when the pager is idle, no scroll events follow, so both jump to the page here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0f);
            }
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                // The selected state picks the white text colour from each tab's colour state
                // list.
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }
    }

    /**
     * The row of tabs; draws the line under the selected tab, between two tabs while paging.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint();
        private final int mIndicatorHeight;
        /**
         * White until setSelectedIndicatorColors is called.
         */
        private int[] mIndicatorColors = {Color.WHITE};
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default, and the indicator is drawn there.
            setWillNotDraw(false);
            mIndicatorHeight = dp(context, 3);
        }

        void setSelectedIndicatorColors(int... colors) {
            mIndicatorColors = colors;
            invalidate();
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int count = getChildCount();
            if (count == 0 || mIndicatorColors.length == 0) {
                return;
            }
            // Clamps a stale position when there are fewer tabs than the last reported page.
            int position = Math.min(mSelectedPosition, count - 1);
            View selected = getChildAt(position);
            float left = selected.getLeft();
            float right = selected.getRight();
            if (mSelectionOffset > 0f && position < count - 1) {
                View next = getChildAt(position + 1);
                // Linear blend toward the next tab; for example, offset 0.25 with lefts 0 and 100
                // gives 25.
                left = mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left;
                right = mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right;
            }
            // Colours cycle by tab position; with two colours, tab 3 uses the second one.
            mIndicatorPaint.setColor(mIndicatorColors[position % mIndicatorColors.length]);
            // The indicator is a bar 3dp high along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
        }
    }

    /**
     * A tab: its title, and a red badge (dot or count) after the title.
     */
    private static class BadgeTabView extends TextView {
        static final int BADGE_NONE = 0;
        static final int BADGE_DOT = 1;
        static final int BADGE_COUNT = 2;

        private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mBadgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int mBadge = BADGE_NONE;
        private int mCount;

        BadgeTabView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                    new int[]{Color.WHITE, 0xB3FFFFFF}));
            int horizontal = dp(context, 16);
            int vertical = dp(context, 12);
            setPadding(horizontal, vertical, horizontal, vertical);
            mBadgePaint.setColor(BADGE_COLOR);
            mBadgeTextPaint.setColor(Color.WHITE);
            mBadgeTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, context.getResources().getDisplayMetrics()));
            mBadgeTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        void setBadge(int badge, int count) {
            mBadge = badge;
            mCount = count;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mBadge == BADGE_NONE) {
                return;
            }
            // Gravity centres the title, so its right edge is half the width plus half the text
            // width; for example, width 120 and text 60 give 90.
            float textRight = (getWidth() + getPaint().measureText(getText().toString())) / 2f;
            float textTop = getHeight() / 2f - getTextSize() / 2f;
            if (mBadge == BADGE_DOT) {
                float radius = dp(getContext(), 3);
                // The dot's centre sits 2dp plus one radius past the title's right edge, level
                // with the top of the text.
                canvas.drawCircle(textRight + radius + dp(getContext(), 2), textTop, radius, mBadgePaint);
            } else {
                String text = String.valueOf(mCount);
                // The radius is at least 7dp and grows with the number's width, half of it plus
                // 3dp, so long counts still fit inside.
                float radius = Math.max(dp(getContext(), 7), mBadgeTextPaint.measureText(text) / 2f + dp(getContext(), 3));
                float cx = textRight + radius;
                canvas.drawCircle(cx, textTop, radius, mBadgePaint);
                Paint.FontMetrics metrics = mBadgeTextPaint.getFontMetrics();
                // ascent is negative, so subtracting half of ascent plus descent centres the
                // digits on the circle's centre.
                canvas.drawText(text, cx, textTop - (metrics.ascent + metrics.descent) / 2f, mBadgeTextPaint);
            }
        }
    }
}
