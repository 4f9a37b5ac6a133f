/*
 * Checks the admin's agent manager. A second agent is first signed in by a direct HTTP call to the
 * backend so it shows online; the admin then opens the list and hides and kicks that agent. rows
 * lays the ListView out at 480x2000 and skips header views, shown turns each row into name plus
 * status, and tapAndConfirm taps a row's button and accepts the MaterialDialog it opens.
 */
package com.meiqia.client.ui;

import static com.meiqia.client.ui.ProfileTest.openDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.meiqia.client.BackendTestBase;
import com.meiqia.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.ProfileRoutes;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class AgentsManagerTest extends BackendTestBase {

    /** An agent signs in on another device: the backend holds a seat for it and shows it online. */
    private void signInElsewhere(String email, String password) throws Exception {
        // Posts the credentials as JSON straight to the backend's sign_in route, bypassing the
        // app, so only the backend learns of this session.
        Request request = new Request.Builder().url(mServer.url() + "/sign_in").post(RequestBody.create(
                MediaType.parse("application/json"), "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}")).build();
        // try-with-resources closes the response; a failed sign-in stops the test here.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.isSuccessful());
        }
    }

    /** The list's rows below its header, laid out as on screen. */
    private static List<View> rows(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        // Starts at the header count so header rows are left out of the list returned.
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> shown(ListView list) {
        List<String> shown = new ArrayList<>();
        for (View row : rows(list)) {
            shown.add(text(row, R.id.item_agent_name_tv) + " " + text(row, R.id.item_agent_status_tv));
        }
        return shown;
    }

    /** Taps a button of an agent's row and confirms the dialog it opens. */
    private static void tapAndConfirm(ListView list, String name, int buttonId) {
        for (View row : rows(list)) {
            if (name.equals(text(row, R.id.item_agent_name_tv))) {
                View button = row.findViewById(buttonId);
                // The button must be visible before it is tapped, so a hidden button fails the
                // test instead of being clicked silently.
                assertEquals(View.VISIBLE, button.getVisibility());
                button.performClick();
            }
        }
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void agentsAreListedByStatusAndCanBeTakenOffDutyAndKicked() throws Exception {
        signInElsewhere("li@corp.test", "agent123");
        MainActivity main = signIn("admin@corp.test", "admin123");
        openDrawerItem(main, 10);
        final ListView list = (ListView) main.findViewById(R.id.agent_listView);
        // Online agents come first and offline last; 韩梅 is offline, so her logout button is gone.
        waitFor(() -> shown(list).equals(Arrays.asList("李雷 在线", "王敏 在线", "韩梅 离线")));
        assertEquals(View.GONE, rows(list).get(2).findViewById(R.id.item_agent_logout_btn).getVisibility());

        // Agent 2's record in the backend, read after each action to confirm the server side
        // changed.
        final JsonObject li = ProfileRoutes.agent(mServer, 2);
        tapAndConfirm(list, "李雷", R.id.item_agent_hide_btn);
        // Hiding moves 李雷 below the online agents with status 隐身 and stores off_duty on the
        // backend.
        waitFor(() -> shown(list).equals(Arrays.asList("王敏 在线", "李雷 隐身", "韩梅 离线")));
        assertEquals("off_duty", li.get("status").getAsString());

        tapAndConfirm(list, "李雷", R.id.item_agent_logout_btn);
        // Kicking leaves 李雷 listed as 离线, and the backend record turns is_online false.
        waitFor(() -> shown(list).equals(Arrays.asList("王敏 在线", "李雷 离线", "韩梅 离线")));
        assertFalse(li.get("is_online").getAsBoolean());
    }
}
