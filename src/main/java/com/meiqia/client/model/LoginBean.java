package com.meiqia.client.model;

/**
 * Description:   MQ服务登陆参数
 */
public class LoginBean {
    //    browser_id_prefix
    public String browser_id_prefix;
    //    ent_id
    public long ent_id;
    //    token
    public String token;
    //    agent_id
    public long agent_id;
}
