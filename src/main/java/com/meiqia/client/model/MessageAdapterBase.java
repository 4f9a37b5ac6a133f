/*
 * Base for list items that records which view type an item uses through adapterType, and defines
 * the type codes 1 to 18. It extends DBFlow's BaseModel, so subclasses get its model behavior.
 * Subclasses set their code in the constructor: CustomerTime uses 9, MRatingMessage uses 14, and
 * MTextMessage and TextMessage use 2.
 */
package com.meiqia.client.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class MessageAdapterBase extends BaseModel {
    public static final int TYPE_ADAPTER_MESSAGE_LEFT = 1;//MMessage 文本消息左侧显示类型
    public static final int TYPE_ADAPTER_MESSAGE_RIGHT = 2;//MMessage 文本消息右侧显示类型
    public static final int TYPE_ADAPTER_IMAGE_MESSAGE_LEFT = 3;//MImageMessage 图片消息左侧显示类型
    public static final int TYPE_ADAPTER_IMAGE_MESSAGE_RIGHT = 4;//MImageMessage 图片消息右侧显示类型4
    public static final int TYPE_ADAPTER_VOICE_MESSAGE_LEFT = 5;//MVoiceMessage 语音消息左侧显示类型
    public static final int TYPE_ADAPTER_VOICE_MESSAGE_RIGHT = 6;//MVoiceMessage 语音消息右侧显示类型
    public static final int TYPE_ADAPTER_ONLINE_EVENT_MID = 7;//MOnlineEvent 客服上线事件消息
    public static final int TYPE_ADAPTER_REDIRECT_EVENT_MID = 8;//MRedirectEvent 客服转接事件消息
    public static final int TYPE_ADAPTER_TIME_MID = 9;//MTime 客户端时间分隔标识
    public static final int TYPE_ADAPTER_OFFLINE_EVENT_MID = 10;//离线事件
    public static final int TYPE_ADAPTER_CUSTOMER = 11; //客户咨询的技能组
    public static final int TYPE_CONV_EVENT = 12;//接入会话的提示消息
    public static final int TYPE_ADAPTER_REQUEST_RATING = 13;//征求客户评价消息
    public static final int TYPE_ADAPTER_RATING_RESULT = 14;//客户对客服的评价结果消息
    public static final int TYPE_ADAPTER_FILE_MESSAGE_LEFT = 15;//MFile 文件消息左侧显示类型
    public static final int TYPE_ADAPTER_FILE_MESSAGE_RIGHT = 16;//MFile 文件消息右侧显示类型

    public static final int TYPE_ADAPTER_RICH_TEXT = 17;//MRichTextMssage 富文本消息显示类型
    public static final int TYPE_ADAPTER_MESSAGE_RICH_REPLY_RIGHT = 18;//MRichReplyMessage 富文本回复消息显示类型


    /**
     * Defaults to 0, which matches none of the constants, until a subclass constructor or a caller
     * sets it.
     */
    private int adapterType;

    public int getAdapterType() {
        return adapterType;
    }

    public void setAdapterType(int adapterType) {
        this.adapterType = adapterType;
    }
}
