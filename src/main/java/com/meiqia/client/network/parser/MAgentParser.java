/*
 * Builds an MAgent from an untyped response object. It reserializes the object with Gson into an
 * org.json JSONObject, then copies each field with the opt getters. A missing key falls back to
 * the opt default (0, empty string or false) instead of failing. privilege_range is stored as a
 * string whether it arrives as text or as a JSON array.
 */
package com.meiqia.client.network.parser;

import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.utils.GsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MAgentParser implements IParser<MAgent> {
    @Override
    public MAgent doParse(Object object) {
        // Created before parsing, so a parse failure still returns a non-null agent with default
        // fields.
        MAgent ret = new MAgent();
        try {
            // If the Gson output is not a JSON object, the JSONException is logged and the blank
            // MAgent is returned.
            JSONObject jsonObject = new JSONObject(GsonUtils.toJson(object));
            ret.setId(jsonObject.optInt("id"));
            ret.setAvatar(jsonObject.optString("avatar"));
            ret.setCellphone(jsonObject.optString("cellphone"));
            ret.setEmail(jsonObject.optString("email"));
            ret.setEnterprise_id(jsonObject.optInt("enterprise_id"));
            ret.setGroup_id(jsonObject.optInt("group_id"));
            ret.setNickname(jsonObject.optString("nickname"));
            ret.setPrivilege(jsonObject.optString("privilege"));

            // An array like [3,5] is kept as its JSON text "[3,5]". A missing value or any other
            // type leaves privilege_range unset.
            Object rangeObj = jsonObject.opt("privilege_range");
            if (rangeObj instanceof String) {
                ret.setPrivilege_range((String) rangeObj);
            } else if (rangeObj instanceof JSONArray) {
                JSONArray range = (JSONArray) rangeObj;
                ret.setPrivilege_range(range.toString());
            }

            ret.setPublic_cellphone(jsonObject.optString("public_cellphone"));
            ret.setPublic_email(jsonObject.optString("public_email"));
            ret.setQq(jsonObject.optString("qq"));
            ret.setRealname(jsonObject.optString("realname"));
            ret.setSignature(jsonObject.optString("signature"));
            ret.setStatus(jsonObject.optString("status"));
            ret.setTelephone(jsonObject.optString("telephone"));
            ret.setWeixin(jsonObject.optString("weixin"));
            // optBoolean defaults to false, so an agent without this key is treated as offline.
            ret.setIs_online(jsonObject.optBoolean("is_online"));
            ret.setDeleted_at(jsonObject.optString("deleted_at"));
            ret.setType(jsonObject.optString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
