/*
 * Extends BaseResp with a list of BlackCustomer entries and a total count, each behind a getter
 * and setter.
 */
package com.meiqia.client.network.model;

import com.meiqia.client.model.BlackCustomer;

import java.util.ArrayList;

public class BlacklistResp extends BaseResp {

    /**
     * Kept apart from the list; nothing here ties it to visit_blacklist.size().
     */
    private int total_count;

    private ArrayList<BlackCustomer> visit_blacklist;

    public int getTotal_count() {
        return total_count;
    }

    public void setTotal_count(int total_count) {
        this.total_count = total_count;
    }

    public ArrayList<BlackCustomer> getVisit_blacklist() {
        return visit_blacklist;
    }

    public void setVisit_blacklist(ArrayList<BlackCustomer> visit_blacklist) {
        this.visit_blacklist = visit_blacklist;
    }
}
