package com.meiqia.client.model;

/**
 * 工单分类. id is compared with Ticket.category_id, a long.
 */
public class TicketCategory {

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
