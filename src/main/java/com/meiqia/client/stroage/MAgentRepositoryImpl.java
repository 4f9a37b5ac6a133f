/*
 * Stores agents and agent groups through DBFlow. Colleague agents are rows tagged with the type
 * "type_colleague": saveAllColleagueAgents deletes those rows and inserts the map's values, and
 * getAllColleagueAgents rebuilds a map keyed by id. The logged-in agent is found by its isLogin
 * flag. The agent reads and the colleague save are synchronized on the instance, so they do not
 * interleave with one another.
 */
package com.meiqia.client.stroage;

import com.meiqia.client.model.AgentGroup;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.stroage.model.MAgent_Table;
import com.meiqia.client.stroage.repository.MAgentRepository;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MAgentRepositoryImpl implements MAgentRepository {

    @Override
    public void insert(MAgent mAgent) {
        mAgent.insert();
    }

    @Override
    public void update(MAgent mAgent) {
        mAgent.update();
    }

    @Override
    public synchronized MAgent getAgentById(Long id) {
        // id must be non-null because it is unboxed here.
        MAgent agent = SQLite.select()
                .from(MAgent.class)
                .where(MAgent_Table.id.eq(id.longValue()))
                .querySingle();
        return agent;
    }

    @Override
    public synchronized MAgent getLoginMAgent() {
        // querySingle yields a single row, so if several rows are flagged as logged in, only one
        // is returned.
        MAgent loginAgent = SQLite.select()
                .from(MAgent.class)
                .where(MAgent_Table.isLogin.eq(true))
                .querySingle();
        return loginAgent;
    }

    @Override
    public synchronized void saveAllColleagueAgents(HashMap<Long, MAgent> lists) {
        // Only colleague rows are deleted; agents stored with any other type stay.
        SQLite.delete(MAgent.class)
                .where(MAgent_Table.type.eq("type_colleague"))
                .query();
        Iterator<Map.Entry<Long, MAgent>> iterator = lists.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, MAgent> next = iterator.next();
            MAgent agent = next.getValue();
            // The type is set on the caller's own object, before the existence check.
            agent.setType("type_colleague");
            // An id that still exists under another type is neither inserted nor updated, so that
            // row keeps its old type and is missing from getAllColleagueAgents.
            MAgent queryAgent = getAgentById(agent.getId());
            if (queryAgent == null) {
                agent.insert();
            }
        }
    }

    @Override
    public synchronized HashMap<Long, MAgent> getAllColleagueAgents() {
        List<MAgent> mAgents = SQLite.select()
                .from(MAgent.class)
                .where(MAgent_Table.type.eq("type_colleague"))
                .queryList();
        HashMap<Long, MAgent> agentHashMap = new HashMap<>();
        for (MAgent agent : mAgents) {
            // Rows that share an id collapse into one entry, with the last one read winning.
            agentHashMap.put(agent.getId(), agent);
        }
        return agentHashMap;
    }

    @Override
    public List<AgentGroup> getAgentGroups() {
        List<AgentGroup> agentGroups = SQLite.select()
                .from(AgentGroup.class)
                .queryList();
        return agentGroups;
    }

    @Override
    public void saveAgentGroups(List<AgentGroup> groups) {
        // Groups are replaced wholesale, and unlike the agent methods this is not synchronized.
        Delete.table(AgentGroup.class);
        for (AgentGroup group : groups) {
            group.insert();
        }
    }
}
