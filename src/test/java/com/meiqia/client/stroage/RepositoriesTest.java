/*
 * Exercises the local agent, permission and quick-reply repositories against the app database
 * under Robolectric, and the upgrade of an agent table written at version 2. Each test builds a
 * repository, writes through it and reads back with its own queries. The checks cover four cases:
 * the signed-in agent is found by its login flag, a second permission save leaves only its own
 * items, and quick-reply rows come back in the order saved. The last test deletes the database
 * file and writes a version 2 file by hand before any repository touches it, so the next open must
 * upgrade it.
 */
package com.meiqia.client.stroage;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.meiqia.client.model.QuickReply;
import com.meiqia.client.stroage.database.MQDataBase;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.stroage.model.PermItem;
import com.meiqia.client.stroage.model.QuickReplyViewItem;

import com.raizlabs.android.dbflow.config.FlowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The database as the application's start-up opens it, through the first commit's repositories. */
@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest {

    /**
     * Builds an MAgent setting only id, realname and the login flag, so each test sets any further
     * field it checks itself, as type and enterprise_id below.
     */
    private static MAgent agent(long id, String realname, boolean isLogin) {
        MAgent agent = new MAgent();
        agent.setId(id);
        agent.setRealname(realname);
        agent.setIsLogin(isLogin);
        return agent;
    }

    @Test
    public void signedInAgentIsSavedFoundAndClearedOnSignOut() {
        MAgentRepositoryImpl repository = new MAgentRepositoryImpl();
        HashMap<Long, MAgent> colleagues = new HashMap<>();
        // A colleague saved with isLogin false must not count as signed in, so getLoginMAgent
        // still returns null before the insert.
        colleagues.put(8L, agent(8, "同事", false));
        repository.saveAllColleagueAgents(colleagues);
        assertNull(repository.getLoginMAgent());

        // LoginActivity: a new agent is inserted, signed in
        MAgent signedIn = agent(7, "客服甲", true);
        signedIn.setType("type_login");
        signedIn.setEnterprise_id(3);
        // Agent 7 must be absent first, so the reads that follow prove the insert created the row
        // rather than finding one already there.
        assertNull(repository.getAgentById(7L));
        repository.insert(signedIn);

        // Read back through the login query, checking that type and enterprise_id survived the
        // round trip as well as id and realname.
        MAgent found = repository.getLoginMAgent();
        assertEquals(7, found.getId());
        assertEquals("客服甲", found.getRealname());
        assertEquals("type_login", found.getType());
        assertEquals(3, found.getEnterprise_id());

        // MainActivity's sign-out: the row stays, no longer signed in
        found.setIsLogin(false);
        // The update writes the cleared flag onto the existing row with id 7; afterwards no row is
        // signed in, so the login query returns null while the lookup by id still finds the agent.
        repository.update(found);
        assertNull(repository.getLoginMAgent());
        assertFalse(repository.getAgentById(7L).getIsLogin());
    }

    private static PermItem perm(int id, String key) {
        PermItem item = new PermItem();
        item.setId(id);
        item.setKey(key);
        return item;
    }

    @Test
    public void permissionItemsAreReplacedByTheNextAgentsItems() {
        PermItemRepositoryImpl repository = new PermItemRepositoryImpl();
        // Two saves in a row, one agent's items and then the next agent's; only the second list
        // may remain, checked both by key and by id.
        repository.saveAllPermItems(Arrays.asList(perm(1, "view_history"), perm(2, "view_report")));
        repository.saveAllPermItems(Collections.singletonList(perm(3, "invite_visitor")));

        assertTrue(repository.isPermissionExist("invite_visitor"));
        assertTrue(repository.isPermissionExist(3));
        assertFalse(repository.isPermissionExist("view_history"));
        assertFalse(repository.isPermissionExist(2));
    }

    @Test
    public void quickReplyGroupsAndRepliesAreListedInTheirOrder() {
        Gson gson = new Gson();
        // Gson fills title, content and content_type from the JSON, and setParent adds the group
        // name each reply is filed under.
        QuickReply greeting = gson.fromJson("{\"title\":\"问候\",\"content\":\"您好\",\"content_type\":\"text\"}", QuickReply.class);
        greeting.setParent("常用");
        QuickReply bye = gson.fromJson("{\"title\":\"告别\",\"content\":\"再见\",\"content_type\":\"text\"}", QuickReply.class);
        bye.setParent("企业");
        QuickReplyItemRepositoryImpl repository = new QuickReplyItemRepositoryImpl();
        // Group headers and replies are saved as one interleaved list: an item built from a String
        // is a header, one built from a QuickReply is a reply row.
        repository.saveQuickReplies(Arrays.asList(new QuickReplyViewItem("常用"), new QuickReplyViewItem(greeting),
                new QuickReplyViewItem("企业"), new QuickReplyViewItem(bye)));

        List<QuickReplyViewItem> items = repository.getQuickReplies();
        assertEquals(4, items.size());
        String[] titles = {"常用", "问候", "企业", "告别"};
        // Positions 0 and 2 are headers and 1 and 3 replies, so i % 2 gives the expected item
        // type: 0 for a header, 1 for a reply.
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], items.get(i).getTitle());
            assertEquals(i % 2, items.get(i).getItemType());
        }
        assertEquals("企业", items.get(3).getParent());
        assertEquals("再见", items.get(3).getContent());
        // The first row's id is lower than the last row's, matching the order in which they were
        // saved.
        assertTrue(items.get(0).getId() < items.get(3).getId());
    }

    @Test
    public void agentTableOfVersion2GetsPrivilegeRange() {
        // the application's start opened the database at version 3: start again from a version 2 file
        RuntimeEnvironment.getApplication().deleteDatabase(MQDataBase.NAME);
        // Initialised again once the file is gone; the version 2 file is then written with plain
        // SQLiteDatabase before any repository opens the database.
        FlowManager.init(RuntimeEnvironment.getApplication());
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath(MQDataBase.NAME), null);
        // The version 2 MAgent table has no privilege_range column; the inserted row sets isLogin
        // to 1 so getLoginMAgent will find it after the upgrade.
        old.execSQL("CREATE TABLE `MAgent`(`id` INTEGER,`avatar` TEXT,`cellphone` TEXT,`email` TEXT,`enterprise_id` INTEGER,`group_id` INTEGER,`nickname` TEXT,`privilege` TEXT,`public_cellphone` TEXT,`public_email` TEXT,`qq` TEXT,`realname` TEXT,`signature` TEXT,`status` TEXT,`telephone` TEXT,`weixin` TEXT,`isLogin` INTEGER,`is_online` INTEGER,`deleted_at` TEXT,`type` TEXT, PRIMARY KEY(`id`))");
        old.execSQL("INSERT INTO `MAgent`(`id`,`realname`,`isLogin`) VALUES (5,'客服乙',1)");
        // Marking the file as version 2 makes the next open see an older version than the app's
        // and run its upgrade, which must add privilege_range.
        old.setVersion(2);
        old.close();

        MAgentRepositoryImpl repository = new MAgentRepositoryImpl();
        MAgent agent = repository.getLoginMAgent();
        assertEquals("客服乙", agent.getRealname());
        // The upgraded row has no value in the new column, so it reads back as null; the update
        // and re-read then prove the column can be written.
        assertNull(agent.getPrivilege_range());
        agent.setPrivilege_range("[1,2]");
        repository.update(agent);
        assertEquals("[1,2]", repository.getAgentById(5L).getPrivilege_range());
    }
}
