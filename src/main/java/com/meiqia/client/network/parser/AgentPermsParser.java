/*
 * Turns an untyped response object into an AgentPermsResp. It reserializes the object with Gson
 * and reads it back through org.json, because "ranges" may arrive either as a string or as an
 * array.
 */
package com.meiqia.client.network.parser;

import com.meiqia.client.network.model.AgentPermsResp;
import com.meiqia.client.network.model.EnterprisePermsResp;
import com.meiqia.client.utils.GsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentPermsParser implements IParser<AgentPermsResp> {
    @Override
    public AgentPermsResp doParse(Object object) {
        AgentPermsResp agentPermsResp = new AgentPermsResp();
        try {
            // Round-tripping through Gson turns any map or bean input into a JSONObject. A
            // JSONException here is logged and the still-empty response is returned.
            JSONObject jsonObject = new JSONObject(GsonUtils.toJson(object));
            String perms = jsonObject.optJSONObject("perms").toString();
            agentPermsResp.setPerms(GsonUtils.fromJson(perms, EnterprisePermsResp.class));
            // Both shapes end up as a string: an array such as [1,2] is stored as its JSON text
            // "[1,2]". Any other type, or a missing key, leaves ranges unset.
            Object rangeObj = jsonObject.opt("ranges");
            if (rangeObj instanceof String) {
                agentPermsResp.setRanges((String) rangeObj);
            } else if (rangeObj instanceof JSONArray) {
                JSONArray ranges = (JSONArray) rangeObj;
                agentPermsResp.setRanges(ranges.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return agentPermsResp;
    }
}
