/*
 * Lets DBFlow store a VisitInfo in one text column: getDBValue turns it into a string with
 * GsonUtils.toJson, and getModelValue rebuilds it with GsonUtils.fromJson.
 */
package com.meiqia.client.stroage.converter;

import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.utils.GsonUtils;
import com.raizlabs.android.dbflow.converter.TypeConverter;

public class VisitInfoConverter extends TypeConverter<String, VisitInfo> {
    @Override
    public String getDBValue(VisitInfo model) {
        return GsonUtils.toJson(model);
    }

    @Override
    public VisitInfo getModelValue(String data) {
        return GsonUtils.fromJson(data, VisitInfo.class);
    }
}
