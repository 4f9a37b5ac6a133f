/*
 * UnderlineSpan that turns the underline off when it draws, so text under it shows no underline.
 */
package com.meiqia.client.ui.widget;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

public class NoUnderlineSpan extends UnderlineSpan {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
