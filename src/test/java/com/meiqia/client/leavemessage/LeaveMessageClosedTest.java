/*
 * Checks two leave-message screens after signing in: the closed-message activity and the
 * pending-message fragment. Each test waits for the screen's list adapter to reach an expected
 * count from the backend. It then measures and lays out the list at 1080x1920 and reads text from
 * row views by position. Rows exist only after that layout, so text() depends on it.
 */
package com.meiqia.client.leavemessage;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.BackendTestBase;
import com.meiqia.client.R;
import com.meiqia.client.ui.LeaveMessageClosedActivity;
import com.meiqia.client.ui.MainActivity;
import com.meiqia.client.ui.fragment.FragmentLeaveMessageList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The old leave-message screens (closed list, pending list), which this version reaches from nowhere, opened directly. */
@RunWith(RobolectricTestRunner.class)
public class LeaveMessageClosedTest extends BackendTestBase {

    @Test
    public void listsTheClosedLeaveMessages() throws Exception {
        signIn("li@corp.test", "agent123");
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window, so the list can load and later be laid out.
        LeaveMessageClosedActivity closed = Robolectric.buildActivity(LeaveMessageClosedActivity.class).setup().visible().get();
        final RecyclerView list = ((SuperRecyclerView) closed.findViewById(R.id.list)).getRecyclerView();
        // An adapter count of one means the backend's closed messages are loaded, but no row views
        // exist until the measure and layout below.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Without this measure and layout, getChildAt returns null and text() fails with a
        // NullPointerException.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        assertEquals("访客3", text(list, 0, R.id.leave_name_txt));
        assertEquals("同上", text(list, 0, R.id.leave_content_txt));
    }

    @Test
    public void thePendingListShowsALeftMessage() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        // The ticket is left after sign-in, so the fragment's first load must include it alongside
        // the seeded ones.
        mServer.leaveTicket("t-visitor-1", "今天的留言", "在吗");
        final FragmentLeaveMessageList pending = new FragmentLeaveMessageList();
        main.setFragment(pending);
        // The fragment's view is null until the fragment transaction has run.
        waitFor(() -> pending.getView() != null);
        final RecyclerView list = ((SuperRecyclerView) pending.getView().findViewById(R.id.list)).getRecyclerView();
        waitFor(() -> list.getAdapter().getItemCount() == 5); // the seed's four not closed, and the new one
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        assertEquals("在吗", text(list, 4, R.id.leave_content_txt));
    }

    /**
     * The row is a child index, not an adapter position; it matches the adapter only while every
     * row fits in the laid-out height.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
