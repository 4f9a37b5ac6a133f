/*
 * Holds a list of TicketCategory entries behind a getter, with no setter.
 */
package com.meiqia.client.network.model;

import com.meiqia.client.model.TicketCategory;

import java.util.List;

public class TicketCategeoriesResp {
    private List<TicketCategory> categories;

    public List<TicketCategory> getCategories() {
        return categories;
    }
}
