/*
 * A TextView whose touch handling can be switched off: with touch false, dispatchTouchEvent
 * returns false, so the event goes unconsumed and can reach views beneath.
 */
package com.meiqia.client.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 不可操作，且事件穿透的TextView
 */
public class UntouchTextView extends TextView {

  /**
   * Defaults to true, so the view acts as a plain TextView until setTouch(false).
   */
  private boolean touch = true;

  public UntouchTextView(Context context) {
    super(context);
  }

  public UntouchTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public UntouchTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (touch) {
      return super.dispatchTouchEvent(ev);
    }

    return false;
  }

  public void setTouch(boolean touch) {
    this.touch = touch;
  }
}
