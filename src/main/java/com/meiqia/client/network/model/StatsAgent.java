/*
 * Holds per-agent statistics: conversation, message and resolved ticket counts, duration and wait
 * totals as ints, and two averages as doubles, each with a getter and setter.
 */
package com.meiqia.client.network.model;

public class StatsAgent {
    /**
     * The averages are doubles while the totals below are ints, and nothing here derives one from
     * the other, so each holds exactly what was set.
     */
    private double avg_duration_time;
    private double avg_wait_time;
    private int conv_cnt;
    /**
     * The totals and counts are int, so each can hold at most 2,147,483,647.
     */
    private int duration_time;
    private int msg_cnt;
    private int ticket_resolve_cnt;
    private int wait_time;


    public double getAvg_duration_time() {
        return avg_duration_time;
    }

    public void setAvg_duration_time(double avg_duration_time) {
        this.avg_duration_time = avg_duration_time;
    }

    public double getAvg_wait_time() {
        return avg_wait_time;
    }

    public void setAvg_wait_time(double avg_wait_time) {
        this.avg_wait_time = avg_wait_time;
    }

    public int getConv_cnt() {
        return conv_cnt;
    }

    public void setConv_cnt(int conv_cnt) {
        this.conv_cnt = conv_cnt;
    }

    public int getDuration_time() {
        return duration_time;
    }

    public void setDuration_time(int duration_time) {
        this.duration_time = duration_time;
    }

    public int getMsg_cnt() {
        return msg_cnt;
    }

    public void setMsg_cnt(int msg_cnt) {
        this.msg_cnt = msg_cnt;
    }

    public int getTicket_resolve_cnt() {
        return ticket_resolve_cnt;
    }

    public void setTicket_resolve_cnt(int ticket_resolve_cnt) {
        this.ticket_resolve_cnt = ticket_resolve_cnt;
    }

    public int getWait_time() {
        return wait_time;
    }

    public void setWait_time(int wait_time) {
        this.wait_time = wait_time;
    }
}
