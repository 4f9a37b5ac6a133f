/*
 * count is the total over all pages, so it can be larger than the size of tickets on this page.
 */
package com.meiqia.client.network.model;

import com.meiqia.client.model.Ticket;

import java.util.List;

/**
 * 工单搜索结果：本页工单和总数
 */
public class TicketsResp {
    private int count;
    private List<Ticket> tickets;

    public int getCount() {
        return count;
    }

    public List<Ticket> getTickets() {
        return tickets;
    }
}
