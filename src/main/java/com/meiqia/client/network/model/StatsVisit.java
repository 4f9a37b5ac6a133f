/*
 * Holds visit, visited page and visitor counts as ints, each with a getter and setter.
 */
package com.meiqia.client.network.model;

public class StatsVisit {
    /**
     * The three counts are set one by one; nothing here relates them, for instance by keeping
     * visitors at or below visits.
     */
    private int visit_cnt;
    private int visit_page_cnt;
    private int visitor_cnt;

    public int getVisit_cnt() {
        return visit_cnt;
    }

    public void setVisit_cnt(int visit_cnt) {
        this.visit_cnt = visit_cnt;
    }

    public int getVisit_page_cnt() {
        return visit_page_cnt;
    }

    public void setVisit_page_cnt(int visit_page_cnt) {
        this.visit_page_cnt = visit_page_cnt;
    }

    public int getVisitor_cnt() {
        return visitor_cnt;
    }

    public void setVisitor_cnt(int visitor_cnt) {
        this.visitor_cnt = visitor_cnt;
    }
}
