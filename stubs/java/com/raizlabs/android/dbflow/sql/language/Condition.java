// Stands in for DBFlow 3.x's Condition: column = value, the value bound as a parameter (a boolean
// as 1 or 0, as the adapters store it).
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public class Condition implements SQLCondition {

    private final String mColumn;
    private final Object mValue;

    public Condition(String column, Object value) {
        mColumn = column;
        mValue = value;
    }

    @Override
    public void appendConditionToQuery(StringBuilder query, List<String> args) {
        query.append(mColumn).append("=?");
        if (mValue instanceof Boolean) {
            args.add((Boolean) mValue ? "1" : "0");
        } else {
            args.add(String.valueOf(mValue));
        }
    }
}
