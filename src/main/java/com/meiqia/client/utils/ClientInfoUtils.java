/*
 * Helpers for a visitor's channel and for card-field labels. Two checks read the session's
 * first-visit source from a VisitInfo, and a switch maps known card-field keys to Chinese labels.
 */
package com.meiqia.client.utils;

import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.stroage.model.Conversation;

/**
 * 访客信息工具: 访客来自哪个渠道, 名片字段的中文名
 */
public class ClientInfoUtils {

    /**
     * 本次对话是否来自移动应用 SDK
     */
    public static boolean isSDKClient(VisitInfo visitInfo) {
        return visitInfo != null && "sdk".equals(visitInfo.getFirst_visit_page_source_by_session());
    }

    /**
     * 本次对话是否来自微信
     */
    public static boolean isWeiXinClient(Conversation conversation) {
        // conversation must not be null; only its visit info may be missing.
        VisitInfo visitInfo = conversation.getVisit_info();
        // The WEIXIN card-field key also serves here as the source value that marks a WeChat
        // session.
        return visitInfo != null && VisitInfo.Info.WEIXIN.equals(visitInfo.getFirst_visit_page_source_by_session());
    }

    /**
     * 名片字段的中文名, 不认识的字段(自定义字段)原样返回
     */
    public static String changePersonalInfoKeyToChinese(String key) {
        // A null key throws NullPointerException, because a switch on a String calls hashCode on
        // it.
        switch (key) {
            case VisitInfo.Info.NAME:
                return "姓名";
            case VisitInfo.Info.EMAIL:
                return "邮箱";
            case VisitInfo.Info.TEL:
                return "电话";
            case VisitInfo.Info.WEIXIN:
                return "微信";
            case VisitInfo.Info.WEIBO:
                return "微博";
            case VisitInfo.Info.QQ:
                return "QQ";
            case VisitInfo.Info.COMMENT:
                return "留言";
            case VisitInfo.Info.ADDRESS:
                return "地址";
            case VisitInfo.Info.GENDER:
                return "性别";
            case VisitInfo.Info.AGE:
                return "年龄";
            default:
                return key;
        }
    }
}
