/*
 * Plain public-field holder for a ticket rules search: browser id, paging, ordering and a JSON
 * array of rules.
 */
package com.meiqia.client.network.params;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * 工单rules查询参数
 */
public class TicketSearchParam {
    public String browser_id;
    public int related_to_me;
    public int page;
    public int count;
    public JsonObject order_by;
    public JsonArray rules;
}
