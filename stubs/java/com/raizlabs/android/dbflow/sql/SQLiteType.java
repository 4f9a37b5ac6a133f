// Stands in for DBFlow 3.x's SQLiteType: the column types the code's migrations add.
package com.raizlabs.android.dbflow.sql;

public enum SQLiteType {
    TEXT
}
