package com.meiqia.client.model;

/**
 * Description:  一次会话结束事件消息
 */
public class ConversationEndEvent extends MMessage {


}
