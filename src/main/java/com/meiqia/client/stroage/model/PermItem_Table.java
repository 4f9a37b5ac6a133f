/*
 * Declares typed DBFlow column properties for the PermItem table and resolves column names to
 * them, for use in queries and by PermItem_Adapter.
 */
package com.meiqia.client.stroage.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

/**
 * 权限项表
 */
public final class PermItem_Table {

    /**
     * Delegates to getProperty, so unknown names throw there.
     */
    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public IProperty fromName(String name) {
            return PermItem_Table.getProperty(name);
        }
    };

    public static final IntProperty id = new IntProperty(PermItem.class, "id");

    public static final Property<String> key = new Property<>(PermItem.class, "key");

    public static final Property<String> key_type = new Property<>(PermItem.class, "key_type");

    /**
     * Returns a new array in the order id, key, key_type, the same order the adapter's insert
     * query uses.
     */
    public static final IProperty[] getAllColumnProperties() {
        return new IProperty[]{id, key, key_type};
    }

    public static BaseProperty getProperty(String columnName) {
        // Quoting first lets "key" and "`key`" both match the case label "`key`".
        columnName = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnName) {
            case "`id`": {
                return id;
            }
            case "`key`": {
                return key;
            }
            case "`key_type`": {
                return key_type;
            }
            // Names of other tables' columns, such as "nickname", throw here instead of returning
            // null.
            default: {
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
            }
        }
    }
}
