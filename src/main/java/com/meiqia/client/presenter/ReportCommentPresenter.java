/*
 * Contract for fetching comment statistics for a begin–end range and a browser id. The view
 * receives them as a list of maps from string keys to comment lists.
 */
package com.meiqia.client.presenter;

import com.meiqia.client.network.model.StatsComment;
import com.meiqia.client.ui.BaseView;

import java.util.HashMap;
import java.util.List;

public interface ReportCommentPresenter extends BasePresenter{
    void getCommentStats(String begin, String end, String browser_id);

    interface View extends BaseView {
        void showCommentStats(List<HashMap<String, List<StatsComment>>> stats);
    }
}
