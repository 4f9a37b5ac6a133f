/*
 * Holds one permission row as plain fields with get/set pairs; extending the DBFlow BaseModel lets
 * an instance be saved or loaded through that library.
 */
package com.meiqia.client.stroage.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * 权限项：a row of the `PermItem` table, one permission the signed-in agent holds.
 */
public class PermItem extends BaseModel {
    /**
     * Stays 0 until setId is called, since nothing here assigns it.
     */
    private int id;
    private String key;
    private String key_type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey_type() {
        return key_type;
    }

    public void setKey_type(String key_type) {
        this.key_type = key_type;
    }
}
