/*
 * Holds LeaveMessageBean tickets, a total, and a String-to-Integer ticket count map.
 */
package com.meiqia.client.network.model;

import com.meiqia.client.model.LeaveMessageBean;

import java.util.HashMap;
import java.util.List;

public class LeaveMessageResp {
    public List<LeaveMessageBean> tickets;
    public int total;
    public HashMap<String, Integer> agent_ticket_count;
}
