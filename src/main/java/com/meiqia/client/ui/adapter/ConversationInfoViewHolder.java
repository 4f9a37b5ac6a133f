/*
 * Binds one row of conversation info: a translated key label with a colon, and a value that
 * auto-links by default. The value is then reformatted in steps, and each later step overwrites
 * earlier text, so their order decides the result. First comes custom attribute handling, then IP
 * or all-digit values shown raw without links, then decimals with a zero fraction cut to integers.
 * Strike-through is cleared first and set again only for deleted custom attributes, because
 * holders are reused across rows.
 */
package com.meiqia.client.ui.adapter;

import android.graphics.Paint;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.meiqia.client.R;
import com.meiqia.client.model.ConversationInfoBean;
import com.meiqia.client.network.model.CustomAttrsResp;
import com.meiqia.client.ui.widget.UntouchTextView;
import com.meiqia.client.utils.ClientInfoUtils;
import com.meiqia.client.utils.TimeUtils;

import java.util.regex.Pattern;

import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

@LayoutId(R.layout.item_agent_metadata_info)
public class ConversationInfoViewHolder extends ItemViewHolder<ConversationInfoBean> {
    private static final String CHARACTER_HALF = ":";
    private static final String CHARACTER_FULL = "：";
    
    @ViewId(R.id.name)
    TextView nameTv;
    @ViewId(R.id.content)
    UntouchTextView contentTv;

    public ConversationInfoViewHolder(View view) {
        super(view);
    }

    public ConversationInfoViewHolder(View view, ConversationInfoBean item) {
        super(view, item);
    }

    @Override
    public void onSetValues(ConversationInfoBean content, PositionInfo positionInfo) {
        String key = ClientInfoUtils.changePersonalInfoKeyToChinese(content.getKey());
        nameTv.setText(key);
        // A key with any character in the range tested by isChinese(char) gets the full-width
        // colon; other keys get the half-width one, e.g. "IP:".
        boolean isChineseStr = isChinese(key);
        if (!isChineseStr) {
            nameTv.append(CHARACTER_HALF);
        } else {
            nameTv.append(CHARACTER_FULL);
        }
        contentTv.setAutoLinkMask(Linkify.ALL);
        contentTv.setText(content.getKeyValue());
        contentTv.setTouch(true);
        // Clears strike-through left over from a deleted attribute this reused holder showed
        // earlier.
        nameTv.getPaint().setFlags(nameTv.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        contentTv.getPaint().setFlags(contentTv.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

        CustomAttrsResp customAttrsResp = content.getCustomAttrsResp();
        if (customAttrsResp != null && !TextUtils.isEmpty(customAttrsResp.getType())) {
            String type = customAttrsResp.getType();
            switch (type) {
                case "checkbox":
                    if (!TextUtils.isEmpty(content.getKeyValue())) {
                        // Drops square brackets from list-like values, e.g. "[a, b]" becomes "a,
                        // b".
                        String value = content.getKeyValue().replaceAll("(\\[|])", "");
                        contentTv.setText(value);
                    }
                    break;
                case "datetime":
                    disableLink();
                    contentTv.setText(TimeUtils.partServiceTimeToLocalTime(content.getKeyValue()));
                    break;
            }
            if (customAttrsResp.isDeleted()) {
                nameTv.getPaint().setFlags(nameTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                contentTv.getPaint().setFlags(contentTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        // For the IP key or a pure digit string, auto-linking is turned off and the raw value
        // restored, overriding any earlier formatting.
        if (TextUtils.equals(key, "IP") || (!TextUtils.isEmpty(content.getKeyValue()) && TextUtils.isDigitsOnly(content.getKeyValue()))) {
            disableLink();
            contentTv.setText(content.getKeyValue());
        }

        // 排除小数点后数据全是零的数字
        if (!TextUtils.isEmpty(content.getKeyValue()) && !TextUtils.isDigitsOnly(content.getKeyValue()) && isDouble(content.getKeyValue())) {
            // "12.0" becomes "12" and "12.5" is left as set. Strings the pattern accepts but
            // parseDouble rejects, such as "1.2.3" or ".", throw and are caught, so their text
            // stays as it was.
            try {
                double value = Double.parseDouble(content.getKeyValue());
                int valueInt = (int) value;
                if (value - valueInt == 0) {
                    contentTv.setText(String.valueOf(valueInt));
                }
            } catch (Exception e) {

            }
        }
    }

    private void disableLink() {
        contentTv.setAutoLinkMask(0);
        contentTv.setTouch(false);
    }

    private boolean isChinese(char c) {
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    private boolean isChinese(String qingXiStr) {
        if (qingXiStr != null) {
            char[] arrCh = qingXiStr.toCharArray();
            for (char element : arrCh) {
                if (isChinese(element)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loose check for an optional sign followed by any mix of digits and dots. It also accepts
     * "1.2.3", which the caller's try/catch absorbs.
     */
    private boolean isDouble(String pString) {
        if (pString == null || "".equals(pString)) {
            return false;
        }
        Pattern p = Pattern.compile("^[-\\+]?[.\\d]*$");

        return p.matcher(pString).matches();
    }
}
