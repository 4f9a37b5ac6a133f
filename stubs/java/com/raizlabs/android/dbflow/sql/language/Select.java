// Stands in for DBFlow 3.x's Select: SELECT of the given columns, or of all of them.
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Select {

    private final String mQuery;

    public Select(IProperty... properties) {
        StringBuilder query = new StringBuilder("SELECT ");
        for (int i = 0; i < properties.length; i++) {
            query.append(i > 0 ? "," : "").append(properties[i].getQuery());
        }
        mQuery = properties.length == 0 ? "SELECT *" : query.toString();
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(mQuery, table);
    }
}
