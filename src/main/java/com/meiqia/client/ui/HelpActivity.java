package com.meiqia.client.ui;

import com.meiqia.meiqiasdk.activity.MQChatActivity;

/**
 * 登录前的帮助: 与抽屉里的帮助是同一个客服对话界面
 */
public class HelpActivity extends MQChatActivity {
}
