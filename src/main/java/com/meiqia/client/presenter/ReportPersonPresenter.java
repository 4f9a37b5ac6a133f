/*
 * Contract for the per-person report. It fetches agent statistics and comment statistics from the
 * same begin, end and browser id inputs and hands each result to its own view callback.
 */
package com.meiqia.client.presenter;

import com.meiqia.client.network.model.StatsAgent;
import com.meiqia.client.network.model.StatsComment;
import com.meiqia.client.ui.BaseView;

import java.util.HashMap;
import java.util.List;

public interface ReportPersonPresenter extends BasePresenter {
    void getAgentStats(String begin, String end, String browser_id);

    void getCommentStats(String begin, String end, String browser_id);

    interface View extends BaseView {
        void showAgentStats(HashMap<Long, StatsAgent> agents);

        void showCommentStats(List<HashMap<String, List<StatsComment>>> stats);
    }
}
