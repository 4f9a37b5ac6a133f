/*
 * Checks that GsonUtils.fromJson binds a value Gson has already parsed as a plain Object (a map
 * with string keys and Double numbers) to a typed map, and that toJson output reads back.
 */
package com.meiqia.client.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meiqia.client.model.VisitInfo;

import org.junit.Test;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;

public class GsonUtilsTest {

    @Test
    public void apiObjectAlreadyParsedByGsonBindsToTypedMap() {
        // Observable<Object> responses arrive as Gson's LinkedTreeMap with Double numbers.
        Object resp = new Gson().fromJson("{\"12\":{\"id\":\"v1\",\"name\":\"张三\",\"visit_cnt\":3}}", Object.class);
        // The JSON key "12" binds to the Long key 12L, and visit_cnt, held as 3.0, binds to the
        // int 3.
        HashMap<Long, VisitInfo> visits = GsonUtils.fromJson(resp, new TypeToken<HashMap<Long, VisitInfo>>() {
        }.getType());
        assertEquals("张三", visits.get(12L).getName());
        assertEquals(3, visits.get(12L).getVisit_cnt());
        assertEquals("v1", GsonUtils.fromJson(GsonUtils.toJson(visits.get(12L)), VisitInfo.class).getId());
    }
}
