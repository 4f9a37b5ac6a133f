/*
 * Contract for the visitor report: requests visitor statistics for a range and browser id and
 * shows them as a list of days.
 */
package com.meiqia.client.presenter;

import com.meiqia.client.model.ReportVisitDay;
import com.meiqia.client.ui.BaseView;

import java.util.List;

public interface ReportVisitorPresenter extends BasePresenter {
    void getVisitorStats(String begin, String end, String browser_id);

    interface View extends BaseView {
        void showVisitorStats(List<ReportVisitDay> visitDays);
    }
}
