// Stands in for DBFlow 3.x's BaseProperty: a table's column, named in backticks.
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.Condition;

public abstract class BaseProperty implements IProperty {

    private final String mName;

    /**
     * Drops the table argument, which DBFlow's BaseProperty keeps.
     */
    protected BaseProperty(Class<?> table, String columnName) {
        mName = QueryBuilder.quoteIfNeeded(columnName);
    }

    @Override
    public String getQuery() {
        return mName;
    }

    public String getCursorKey() {
        return mName;
    }

    protected Condition condition(Object value) {
        return new Condition(mName, value);
    }
}
