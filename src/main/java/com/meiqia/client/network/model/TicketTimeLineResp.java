/*
 * Holds a ticket timeline as a list of TicketTimeLine entries, with a getter and a setter.
 */
package com.meiqia.client.network.model;

import com.meiqia.client.model.TicketTimeLine;

import java.util.List;

public class TicketTimeLineResp {
    private List<TicketTimeLine> timeline;

    public List<TicketTimeLine> getTimeline() {
        return timeline;
    }

    public void setTimeline(List<TicketTimeLine> timeline) {
        this.timeline = timeline;
    }
}
