/*
 * Pairs a time label with a list of StatsVisit entries. The list is stored as passed rather than
 * copied, and both fields start null.
 */
package com.meiqia.client.model;

import com.meiqia.client.network.model.StatsVisit;

import java.util.List;

public class ReportVisitDay {

    private List<StatsVisit> mVisitList;
    private String mTime;

    public List<StatsVisit> getVisitList() {
        return mVisitList;
    }

    public void setVisitList(List<StatsVisit> mVisitList) {
        this.mVisitList = mVisitList;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String mTime) {
        this.mTime = mTime;
    }
}
