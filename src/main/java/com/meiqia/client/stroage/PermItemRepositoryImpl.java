/*
 * Stores permission items through DBFlow. Existence can be checked by numeric id or by string key.
 * saveAllPermItems replaces the whole table, and clearAllPermItems empties it. Every method except
 * clearAllPermItems is synchronized on the instance.
 */
package com.meiqia.client.stroage;

import com.meiqia.client.stroage.model.PermItem;
import com.meiqia.client.stroage.model.PermItem_Table;
import com.meiqia.client.stroage.repository.PermItemRepository;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.List;

public class PermItemRepositoryImpl implements PermItemRepository {

    @Override
    public synchronized void insert(PermItem permItem) {
        permItem.insert();
    }

    @Override
    public synchronized void update(PermItem permItem) {
        permItem.update();
    }

    @Override
    public synchronized boolean isPermissionExist(int id) {
        PermItem permItem = SQLite.select()
                .from(PermItem.class)
                .where(PermItem_Table.id.eq(id))
                .querySingle();
        // This reports existence only; it is true when at least one row matches.
        return permItem != null;
    }

    @Override
    public synchronized boolean isPermissionExist(String key) {
        PermItem permItem = SQLite.select()
                .from(PermItem.class)
                .where(PermItem_Table.key.eq(key))
                .querySingle();
        return permItem != null;
    }

    @Override
    public synchronized void saveAllPermItems(List<PermItem> lists) {
        // Deleting first makes the given list the complete set of permissions, so an empty list
        // leaves none.
        Delete.table(PermItem.class);
        for (PermItem item : lists) {
            item.insert();
        }
    }

    @Override
    public void clearAllPermItems() {
        // This is not synchronized, so it can run while a synchronized save is still inserting.
        Delete.table(PermItem.class);
    }
}
