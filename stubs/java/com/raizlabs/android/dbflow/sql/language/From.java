// Stands in for DBFlow 3.x's From: a SELECT or DELETE on one model's table.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public class From<T> {

    final String mStatement;
    final Class<T> mTable;

    From(String statement, Class<T> table) {
        mStatement = statement;
        mTable = table;
    }

    public Where<T> where(SQLCondition... conditions) {
        return new Where<>(this, conditions);
    }

    public List<T> queryList() {
        return where().queryList();
    }
}
