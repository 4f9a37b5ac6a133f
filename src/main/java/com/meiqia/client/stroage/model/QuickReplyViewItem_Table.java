/*
 * Holds DBFlow column properties for the QuickReplyViewItem table and maps column names back to
 * them, for typed queries and for QuickReplyViewItem_Adapter. id and itemType are int properties
 * and the other five columns are String properties.
 */
package com.meiqia.client.stroage.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class QuickReplyViewItem_Table {
    /**
     * Exposes getProperty to a content provider, so unknown names fail the same way.
     */
    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public IProperty fromName(String name) {
            return QuickReplyViewItem_Table.getProperty(name);
        }
    };

    /**
     * The auto-incremented primary key column, matched by the adapter's primary-key clause.
     */
    public static final IntProperty id = new IntProperty(QuickReplyViewItem.class, "id");

    public static final IntProperty itemType = new IntProperty(QuickReplyViewItem.class, "itemType");

    public static final Property<String> parent = new Property<>(QuickReplyViewItem.class, "parent");

    public static final Property<String> title = new Property<>(QuickReplyViewItem.class, "title");

    public static final Property<String> content = new Property<>(QuickReplyViewItem.class, "content");

    public static final Property<String> content_type = new Property<>(QuickReplyViewItem.class, "content_type");

    public static final Property<String> rich_content = new Property<>(QuickReplyViewItem.class, "rich_content");

    /**
     * A new array on each call, in the column order id, itemType, parent, title, content,
     * content_type, rich_content, which is also the order of the compiled insert query.
     */
    public static final IProperty[] getAllColumnProperties() {
        return new IProperty[]{id, itemType, parent, title, content, content_type, rich_content};
    }

    public static BaseProperty getProperty(String columnName) {
        // Quoting normalises the name so that "title" and "`title`" both reach the "`title`" case.
        columnName = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnName) {
            case "`id`": {
                return id;
            }
            case "`itemType`": {
                return itemType;
            }
            case "`parent`": {
                return parent;
            }
            case "`title`": {
                return title;
            }
            case "`content`": {
                return content;
            }
            case "`content_type`": {
                return content_type;
            }
            case "`rich_content`": {
                return rich_content;
            }
            // Unknown or differently cased names, such as "ItemType", throw rather than return
            // null.
            default: {
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
            }
        }
    }
}
