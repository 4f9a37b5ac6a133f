// Stands in for DBFlow 3.x's SQLCondition: a condition that writes itself into a WHERE clause,
// its values as parameters.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLCondition {

    void appendConditionToQuery(StringBuilder query, List<String> args);
}
