package com.meiqia.client.model;

import android.text.TextUtils;

import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.utils.TimeUtils;

import java.util.Date;

/**
 * 会话中的一条消息. Gson fills it from a stream or socket event, so the field names are the
 * event's JSON keys; the subclasses add what one content type needs.
 */
public class MMessage extends MessageAdapterBase {

    private long id;
    private String track_id;
    private String content;
    // text, photo, audio, file, rich_text
    private String content_type;
    // reply, internal, ending ...
    private String type;
    // agent 或 client
    private String from_type;
    // sending, arrived, failed. A message read from the server has arrived.
    private String status = "arrived";
    /**
     * Raw server time text; getCreated_on converts it to epoch milliseconds.
     */
    public String created_on;
    /**
     * Starts as an empty agent, so rows drawn before sendMCMessage attaches the logged-in agent
     * (pending image and voice rows) read a null name instead of failing.
     */
    private MAgent agent = new MAgent();

    public void setId(long id) {
        this.id = id;
    }

    public String getTrack_id() {
        return track_id;
    }

    public void setTrack_id(String track_id) {
        this.track_id = track_id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFrom_type() {
        return from_type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Epoch milliseconds as decimal text, as the list sorting and time rows parse it. Digits are
     * returned as they are, server time text is converted, and a message not yet sent (no time)
     * or an unreadable time reads as now.
     */
    public String getCreated_on() {
        if (TextUtils.isEmpty(created_on)) {
            return "" + System.currentTimeMillis();
        }
        if (TextUtils.isDigitsOnly(created_on)) {
            return created_on;
        }
        Date date = TimeUtils.getDateFromString(created_on);
        return "" + (date == null ? System.currentTimeMillis() : date.getTime());
    }

    public void setCreated_on(String created_on) {
        this.created_on = created_on;
    }

    public MAgent getAgent() {
        return agent;
    }

    public void setAgent(MAgent agent) {
        this.agent = agent;
    }

    /**
     * Messages with a server id are the same message when the ids match, so a message fetched
     * again is not shown twice. Rows without an id (conversation events, time rows) match on
     * their row type and time; a message still being sent matches only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MMessage)) {
            return false;
        }
        MMessage other = (MMessage) o;
        if (id != 0 || other.id != 0) {
            return id == other.id;
        }
        return created_on != null && created_on.equals(other.created_on) && getAdapterType() == other.getAdapterType();
    }

    @Override
    public int hashCode() {
        if (id != 0) {
            return (int) (id ^ (id >>> 32));
        }
        return 31 * getAdapterType() + (created_on == null ? 0 : created_on.hashCode());
    }
}
