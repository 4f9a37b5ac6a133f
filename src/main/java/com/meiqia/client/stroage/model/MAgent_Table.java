/*
 * Maps the columns of the MAgent table to DBFlow property objects that query builders use as typed
 * column references. Each column has one static property field. getAllColumnProperties returns
 * them in a fixed order, getProperty resolves a column name back to its field, and
 * PROPERTY_CONVERTER gives a content provider that same lookup. The numeric id is a long property,
 * enterprise_id and group_id are int properties, isLogin and is_online are Boolean, and every
 * other column is a String property.
 */
package com.meiqia.client.stroage.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class MAgent_Table {

    /**
     * Passes name lookups straight to getProperty, so it accepts the same names and throws the
     * same IllegalArgumentException for unknown ones.
     */
    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public IProperty fromName(String name) {
            return MAgent_Table.getProperty(name);
        }
    };

    /**
     * The only long-typed column here; the other two numeric columns below use IntProperty.
     */
    public static final LongProperty id = new LongProperty(MAgent.class, "id");

    public static final Property<String> avatar = new Property<>(MAgent.class, "avatar");

    public static final Property<String> cellphone = new Property<>(MAgent.class, "cellphone");

    public static final Property<String> email = new Property<>(MAgent.class, "email");

    public static final IntProperty enterprise_id = new IntProperty(MAgent.class, "enterprise_id");

    public static final IntProperty group_id = new IntProperty(MAgent.class, "group_id");

    public static final Property<String> nickname = new Property<>(MAgent.class, "nickname");

    public static final Property<String> privilege = new Property<>(MAgent.class, "privilege");

    public static final Property<String> privilege_range = new Property<>(MAgent.class, "privilege_range");

    public static final Property<String> public_cellphone = new Property<>(MAgent.class, "public_cellphone");

    public static final Property<String> public_email = new Property<>(MAgent.class, "public_email");

    public static final Property<String> qq = new Property<>(MAgent.class, "qq");

    public static final Property<String> realname = new Property<>(MAgent.class, "realname");

    public static final Property<String> signature = new Property<>(MAgent.class, "signature");

    public static final Property<String> status = new Property<>(MAgent.class, "status");

    public static final Property<String> telephone = new Property<>(MAgent.class, "telephone");

    public static final Property<String> weixin = new Property<>(MAgent.class, "weixin");

    /**
     * isLogin and is_online are typed as Boolean properties; their column names keep their
     * differing spellings, and getProperty matches each exactly.
     */
    public static final Property<Boolean> isLogin = new Property<>(MAgent.class, "isLogin");

    public static final Property<Boolean> is_online = new Property<>(MAgent.class, "is_online");

    public static final Property<String> deleted_at = new Property<>(MAgent.class, "deleted_at");

    public static final Property<String> type = new Property<>(MAgent.class, "type");

    /**
     * Builds a new array on each call, listing all 21 columns from id to type; callers that rely
     * on positions depend on this order.
     */
    public static final IProperty[] getAllColumnProperties() {
        return new IProperty[]{id, avatar, cellphone, email, enterprise_id, group_id, nickname, privilege, privilege_range, public_cellphone, public_email, qq, realname, signature, status, telephone, weixin, isLogin, is_online, deleted_at, type};
    }

    /**
     * Resolves a column name to its static property field by matching the quoted form of the name;
     * for example "nickname" becomes "`nickname`" and returns nickname, while a name from another
     * table such as "key" reaches the default branch.
     */
    public static BaseProperty getProperty(String columnName) {
        // Normalises the name to its backtick-quoted form so that both quoted and bare names match
        // the quoted case labels below; matching stays case-sensitive, so "ISLOGIN" finds nothing.
        columnName = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnName) {
            case "`id`": {
                return id;
            }
            case "`avatar`": {
                return avatar;
            }
            case "`cellphone`": {
                return cellphone;
            }
            case "`email`": {
                return email;
            }
            case "`enterprise_id`": {
                return enterprise_id;
            }
            case "`group_id`": {
                return group_id;
            }
            case "`nickname`": {
                return nickname;
            }
            case "`privilege`": {
                return privilege;
            }
            case "`privilege_range`": {
                return privilege_range;
            }
            case "`public_cellphone`": {
                return public_cellphone;
            }
            case "`public_email`": {
                return public_email;
            }
            case "`qq`": {
                return qq;
            }
            case "`realname`": {
                return realname;
            }
            case "`signature`": {
                return signature;
            }
            case "`status`": {
                return status;
            }
            case "`telephone`": {
                return telephone;
            }
            case "`weixin`": {
                return weixin;
            }
            case "`isLogin`": {
                return isLogin;
            }
            case "`is_online`": {
                return is_online;
            }
            case "`deleted_at`": {
                return deleted_at;
            }
            case "`type`": {
                return type;
            }
            // Any unlisted name ends here with an IllegalArgumentException rather than a null
            // result, so callers never get null back.
            default: {
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
            }
        }
    }
}
