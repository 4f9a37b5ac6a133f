/*
 * Contract for the conversation report. One request covers conversation and visitor statistics for
 * a date range, and another covers per-agent statistics. The view receives the two day lists
 * together and the agent map separately.
 */
package com.meiqia.client.presenter;

import com.meiqia.client.model.ReportConversationDay;
import com.meiqia.client.model.ReportVisitDay;
import com.meiqia.client.network.model.StatsAgent;
import com.meiqia.client.ui.BaseView;

import java.util.HashMap;
import java.util.List;

public interface ReportConversationPresenter extends BasePresenter {
    void getConvAndVisitorStats(String begin, String end, String browser_id);

    void getAgentStats(String begin, String end, String browser_id);

    interface View extends BaseView {
        void showConvAndVistorStats(List<ReportConversationDay> conversationDays, List<ReportVisitDay> visitDays);

        void showAgentStats(HashMap<Long, StatsAgent> agents);
    }
}
