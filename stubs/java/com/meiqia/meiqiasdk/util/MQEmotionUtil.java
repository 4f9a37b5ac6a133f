// Stand-in for the vendor chat SDK's emotion helper (com.meiqia.meiqiasdk.util.MQEmotionUtil); the SDK can't be had.
package com.meiqia.meiqiasdk.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Emotions travel in the text as marks such as "[微笑]". The text keeps its marks (so an input
 * holding them sends them unchanged); each known mark is drawn as its emoji instead. Unknown
 * bracketed words, such as the "[图片]" of a last message, stay as they are.
 */
public class MQEmotionUtil {
    private static final Pattern MARK = Pattern.compile("\\[[^\\[\\]]{1,4}\\]");
    private static final Map<String, String> EMOTIONS = new LinkedHashMap<>();

    static {
        String[][] table = {
                {"[微笑]", "\uD83D\uDE42"}, {"[大笑]", "\uD83D\uDE04"}, {"[偷笑]", "\uD83E\uDD2D"},
                {"[可爱]", "\uD83D\uDE0B"}, {"[害羞]", "\uD83D\uDE0A"}, {"[调皮]", "\uD83D\uDE1C"},
                {"[酷]", "\uD83D\uDE0E"}, {"[惊讶]", "\uD83D\uDE2E"}, {"[疑问]", "\u2753"},
                {"[晕]", "\uD83D\uDE35"}, {"[睡]", "\uD83D\uDE34"}, {"[难过]", "\uD83D\uDE1F"},
                {"[流泪]", "\uD83D\uDE2D"}, {"[生气]", "\uD83D\uDE20"}, {"[再见]", "\uD83D\uDC4B"},
                {"[赞]", "\uD83D\uDC4D"}, {"[OK]", "\uD83D\uDC4C"}, {"[握手]", "\uD83E\uDD1D"},
                {"[抱拳]", "\uD83D\uDE4F"}, {"[胜利]", "\u270C"}, {"[爱心]", "\u2764"},
                {"[心碎]", "\uD83D\uDC94"}, {"[玫瑰]", "\uD83C\uDF39"}, {"[咖啡]", "\u2615"},
        };
        for (String[] emotion : table) {
            EMOTIONS.put(emotion[0], emotion[1]);
        }
    }

    private MQEmotionUtil() {
    }

    /**
     * Every known emotion mark, in the order of the table.
     */
    public static List<String> getEmotionMarks() {
        return new ArrayList<>(EMOTIONS.keySet());
    }

    /**
     * The text with each known emotion mark shown as its emoji, sizeDp high.
     */
    public static SpannableString getEmotionText(Context context, String text, int sizeDp) {
        SpannableString spannable = new SpannableString(text);
        float sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, context.getResources().getDisplayMetrics());
        Matcher matcher = MARK.matcher(text);
        while (matcher.find()) {
            String emoji = EMOTIONS.get(matcher.group());
            if (emoji != null) {
                spannable.setSpan(new EmotionSpan(emoji, sizePx), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /**
     * Draws the emoji in place of the mark it covers.
     */
    private static class EmotionSpan extends ReplacementSpan {
        private final String mEmoji;
        private final float mSizePx;

        EmotionSpan(String emoji, float sizePx) {
            mEmoji = emoji;
            mSizePx = sizePx;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Paint emojiPaint = new Paint(paint);
            emojiPaint.setTextSize(mSizePx);
            if (fm != null) {
                emojiPaint.getFontMetricsInt(fm);
            }
            return Math.round(emojiPaint.measureText(mEmoji));
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Paint emojiPaint = new Paint(paint);
            emojiPaint.setTextSize(mSizePx);
            canvas.drawText(mEmoji, x, y, emojiPaint);
        }
    }
}
