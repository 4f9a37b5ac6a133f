/*
 * Declares permission-item storage: insert, update, bulk save, clear all, and existence checks by
 * int id or by name.
 */
package com.meiqia.client.stroage.repository;

import com.meiqia.client.stroage.model.PermItem;

import java.util.List;

public interface PermItemRepository {

    void insert(PermItem permItem);

    void update(PermItem permItem);

    void saveAllPermItems(List<PermItem> permItems);

    void clearAllPermItems();

    boolean isPermissionExist(int permissionId);

    boolean isPermissionExist(String permName);
}
