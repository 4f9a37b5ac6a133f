// Stands in for DBFlow 3.x's Delete; the code uses only table(), which empties a table at once.
package com.raizlabs.android.dbflow.sql.language;

public class Delete {

    public static <T> void table(Class<T> table) {
        SQLite.delete(table).where().query();
    }
}
