/*
 * Holds the DBFlow property objects for the six AgentGroup columns, which AgentGroup_Adapter uses
 * for binding, key conditions and name lookup. getProperty turns a column name into its property,
 * and PROPERTY_CONVERTER exposes that same lookup to a BaseContentProvider.
 */
package com.meiqia.client.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class AgentGroup_Table {
    /**
     * Delegates to getProperty, so an unknown name throws here as well.
     */
    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public IProperty fromName(String name) {
            return AgentGroup_Table.getProperty(name);
        }
    };
    /**
     * id is the only integer property; the other five are String properties.
     */
    public static final IntProperty id = new IntProperty(AgentGroup.class, "id");

    public static final Property<String> created_on = new Property<String>(AgentGroup.class, "created_on");

    public static final Property<String> enterprise_id = new Property<String>(AgentGroup.class, "enterprise_id");

    public static final Property<String> last_updated = new Property<String>(AgentGroup.class, "last_updated");

    public static final Property<String> name = new Property<String>(AgentGroup.class, "name");

    public static final Property<String> token = new Property<String>(AgentGroup.class, "token");

    /**
     * @return An array of all column properties
     */
    public static final IProperty[] getAllColumnProperties() {
        // The order matches the column order of the adapter's insert query and bind indexes.
        return new IProperty[]{id, created_on, enterprise_id, last_updated, name, token};
    }

    public static BaseProperty getProperty(String columnName) {
        // The switch cases are backtick-quoted, so the name is quoted first; a bare id and a
        // quoted `id` then both resolve to the id property.
        columnName = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnName) {
            case "`id`":
                return id;
            case "`created_on`":
                return created_on;
            case "`enterprise_id`":
                return enterprise_id;
            case "`last_updated`":
                return last_updated;
            case "`name`":
                return name;
            case "`token`":
                return token;
            default:
                // Any name outside the six columns ends here with an exception instead of
                // returning null.
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }
}
