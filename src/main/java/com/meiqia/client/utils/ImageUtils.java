/*
 * Two drawable helpers: one tints a drawable, the other rounds a bitmap's corners.
 */
package com.meiqia.client.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * 图片工具
 */
public class ImageUtils {

    /**
     * 给图片着色, 不影响共用同一资源的其他图片
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        // mutate() gives this drawable its own state, so the tint doesn't spread to other
        // drawables loaded from the same resource. wrap lets the tint work on older platforms as
        // well.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    /**
     * 圆角图片, radius 单位为像素
     */
    public static Drawable getRoundedDrawable(Context context, Bitmap bitmap, float radius) {
        // The bitmap is drawn through a RoundedBitmapDrawable, which clips it to the corner
        // radius.
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
