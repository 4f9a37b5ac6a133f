/*
 * Holds two enterprise feature flags: whether initialization succeeded and whether conversation
 * summaries are enabled. Both start false until their setters run.
 */
package com.meiqia.client.model;

public class EnterpriseFeatureConfig {
    private boolean isInitSuc;
    private boolean isConversationSummaryFeatureEnable;

    public boolean isInitSuc() {
        return isInitSuc;
    }

    public void setInitSuc(boolean initSuc) {
        isInitSuc = initSuc;
    }


    public boolean isConversationSummaryFeatureEnable() {
        return isConversationSummaryFeatureEnable;
    }

    public void setConversationSummaryFeatureEnable(boolean conversationSummaryFeatureEnable) {
        isConversationSummaryFeatureEnable = conversationSummaryFeatureEnable;
    }
}
