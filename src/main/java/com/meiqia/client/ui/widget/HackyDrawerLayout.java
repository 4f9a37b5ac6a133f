package com.meiqia.client.ui.widget;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;

/**
 * DrawerLayout for the main screen's drawer. Multi-touch can make its drag helper throw
 * IllegalArgumentException ("pointerIndex out of range") while intercepting; that event is then
 * simply not intercepted instead of crashing the app.
 */
public class HackyDrawerLayout extends DrawerLayout {

    public HackyDrawerLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
