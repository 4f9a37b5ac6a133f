/*
 * Declares storage for agent records: inserting and updating one, saving and loading all
 * colleagues as a Long-keyed map, reading the logged-in agent or one by id, and saving and loading
 * agent groups.
 */
package com.meiqia.client.stroage.repository;

import com.meiqia.client.model.AgentGroup;
import com.meiqia.client.stroage.model.MAgent;

import java.util.HashMap;
import java.util.List;

public interface MAgentRepository {
    /**
     * 插入agent
     */
    void insert(MAgent mAgent);

    /**
     * 更新agent
     */
    void update(MAgent mAgent);

    /**
     * 保存所有的同事信息
     */
    void saveAllColleagueAgents(HashMap<Long, MAgent> agentList);

    /**
     * 获取所有的同事信息
     */
    HashMap<Long, MAgent> getAllColleagueAgents();

    /**
     * 获取当前登录的 agent
     */
    MAgent getLoginMAgent();

    List<AgentGroup> getAgentGroups();

    void saveAgentGroups(List<AgentGroup> list);

    /**
     * 通过id获取Magent信息
     */
    MAgent getAgentById(Long id);

}
