/*
 * Stand-in for the vendor chat SDK's com.meiqia.meiqiasdk.widget.MQBaseCustomCompositeView (SDK not
 * available): base of the app's composite widgets. It inflates getLayoutId() into itself, then runs
 * initView, setListener, the attributes named by getAttrs() (each through initAttr) and processLogic.
 */
package com.meiqia.meiqiasdk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class MQBaseCustomCompositeView extends RelativeLayout implements View.OnClickListener {

    public MQBaseCustomCompositeView(Context context) {
        this(context, null);
    }

    public MQBaseCustomCompositeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MQBaseCustomCompositeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, getLayoutId(), this);
        initView();
        setListener();
        initAttrs(context, attrs);
        processLogic();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        int[] attrIds = getAttrs();
        if (attrIds == null || attrIds.length == 0) {
            return;
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs, attrIds);
        for (int i = 0; i < typedArray.getIndexCount(); i++) {
            initAttr(typedArray.getIndex(i), typedArray);
        }
        typedArray.recycle();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void setListener();

    protected abstract void processLogic();

    /**
     * Attributes to read from the view's XML; none by default.
     */
    protected int[] getAttrs() {
        return null;
    }

    /**
     * Called once per attribute of getAttrs() that the XML sets; attr is its index in getAttrs().
     */
    protected void initAttr(int attr, TypedArray typedArray) {
    }

    /**
     * Unchecked cast: the caller's target type must match the view.
     */
    @SuppressWarnings("unchecked")
    protected <VT extends View> VT getViewById(@IdRes int id) {
        return (VT) findViewById(id);
    }

    @Override
    public void onClick(View v) {
    }
}
