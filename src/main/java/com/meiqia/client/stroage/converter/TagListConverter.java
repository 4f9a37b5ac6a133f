/*
 * Lets DBFlow store a TagList in one text column: getDBValue turns the model into a string with
 * GsonUtils.toJson, and getModelValue rebuilds it with GsonUtils.fromJson.
 */
package com.meiqia.client.stroage.converter;

import com.meiqia.client.stroage.model.TagList;
import com.meiqia.client.utils.GsonUtils;
import com.raizlabs.android.dbflow.converter.TypeConverter;

public class TagListConverter extends TypeConverter<String, TagList> {
    @Override
    public String getDBValue(TagList model) {
        return GsonUtils.toJson(model);
    }

    @Override
    public TagList getModelValue(String data) {
        return GsonUtils.fromJson(data,TagList.class);
    }
}
