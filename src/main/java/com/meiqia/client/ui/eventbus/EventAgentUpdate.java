/*
 * Carries the updated MAgent to EventBus subscribers; for example, the enterprise report rethemes
 * its tabs from it.
 */
package com.meiqia.client.ui.eventbus;

import com.meiqia.client.stroage.model.MAgent;

/**
 * 登录客服的信息(如在线状态)有更新
 */
public class EventAgentUpdate {
    private MAgent mAgent;

    public EventAgentUpdate(MAgent agent) {
        mAgent = agent;
    }

    public MAgent getmAgent() {
        return mAgent;
    }
}
