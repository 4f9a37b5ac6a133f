// Stands in for DBFlow 3.x's IProperty: something a query can name (a column, COUNT(*)).
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty {

    String getQuery();
}
