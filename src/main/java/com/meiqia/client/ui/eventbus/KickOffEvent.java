/*
 * Exposes only realname, which has no setter here and is read through getRealname.
 */
package com.meiqia.client.ui.eventbus;

import java.io.Serializable;

/**
 * 客服被踢下线, 由长连接的 agent_kicked 消息整体解析而来
 */
public class KickOffEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private String realname;

    public String getRealname() {
        return realname;
    }
}
