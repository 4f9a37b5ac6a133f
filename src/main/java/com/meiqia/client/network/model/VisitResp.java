/*
 * Holds only the visits list of a visitor search reply, with no total count.
 */
package com.meiqia.client.network.model;

import com.meiqia.client.model.VisitInfo;

import java.util.List;

/**
 * 访客搜索结果
 */
public class VisitResp {
    private List<VisitInfo> visits;

    public List<VisitInfo> getVisits() {
        return visits;
    }
}
