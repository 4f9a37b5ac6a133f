/*
 * Shared constants for the database name and its schema version number.
 */
package com.meiqia.client.stroage.database;

public class MQDataBase {
    public static final String NAME = "meiqia_db";

    public static final int VERSION = 3;

}
