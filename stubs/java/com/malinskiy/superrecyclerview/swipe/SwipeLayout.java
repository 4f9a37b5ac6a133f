/*
 * Stand-in for com.malinskiy.superrecyclerview.swipe.SwipeLayout (library superrecyclerview, forked by the
 * app): a row layout whose last child (the surface) slides left by a horizontal drag and uncovers its first
 * child (the bottom view, e.g. a delete button placed at the end). The bottom view takes no touches while
 * the row is closed.
 */
package com.malinskiy.superrecyclerview.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    interface OnOpenListener {
        void onOpen(SwipeLayout layout);
    }

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mStartTranslation;
    private boolean mDragging;
    private OnOpenListener mOnOpenListener;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setOnOpenListener(OnOpenListener onOpenListener) {
        mOnOpenListener = onOpenListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 1) {
            getChildAt(0).setVisibility(INVISIBLE);
        }
    }

    public boolean isOpen() {
        return getChildCount() > 1 && getSurfaceView().getTranslationX() != 0;
    }

    public void open() {
        if (getChildCount() < 2) {
            return;
        }
        getChildAt(0).setVisibility(VISIBLE);
        getSurfaceView().setTranslationX(-getChildAt(0).getWidth());
        if (mOnOpenListener != null) {
            mOnOpenListener.onOpen(this);
        }
    }

    public void close() {
        if (getChildCount() < 2) {
            return;
        }
        getSurfaceView().setTranslationX(0);
        getChildAt(0).setVisibility(INVISIBLE);
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) {
            return super.dispatchTouchEvent(ev);
        }
        View surface = getSurfaceView();
        int distance = getChildAt(0).getWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mStartTranslation = surface.getTranslationX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    // From here on the drag is ours: the list must not scroll and the row's own
                    // listeners see the gesture cancelled, so it is no tap.
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    getChildAt(0).setVisibility(VISIBLE);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    surface.setTranslationX(Math.max(-distance, Math.min(0, mStartTranslation + dx)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // Past half the bottom view's width it snaps open, else it closes.
                    if (surface.getTranslationX() < -distance / 2f) {
                        open();
                    } else {
                        close();
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
