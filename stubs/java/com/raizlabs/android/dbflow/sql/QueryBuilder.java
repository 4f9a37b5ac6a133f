// Stands in for DBFlow 3.x's QueryBuilder; the code uses only quoteIfNeeded.
package com.raizlabs.android.dbflow.sql;

public class QueryBuilder {

    /** Backtick-quotes a name unless it already is: "id" and "`id`" both give "`id`". */
    public static String quoteIfNeeded(String name) {
        if (name.startsWith("`") && name.endsWith("`")) {
            return name;
        }
        return "`" + name + "`";
    }
}
