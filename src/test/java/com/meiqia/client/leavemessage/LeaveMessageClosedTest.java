package com.meiqia.client.leavemessage;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.meiqia.client.BackendTestBase;
import com.meiqia.client.R;
import com.meiqia.client.ui.LeaveMessageClosedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The old closed leave-message screen, which this version reaches from nowhere, started directly. */
@RunWith(RobolectricTestRunner.class)
public class LeaveMessageClosedTest extends BackendTestBase {

    @Test
    public void listsTheClosedLeaveMessages() throws Exception {
        signIn("li@corp.test", "agent123");
        LeaveMessageClosedActivity closed = Robolectric.buildActivity(LeaveMessageClosedActivity.class).setup().visible().get();
        final RecyclerView list = ((SuperRecyclerView) closed.findViewById(R.id.list)).getRecyclerView();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        assertEquals("访客3", text(list, 0, R.id.leave_name_txt));
        assertEquals("同上", text(list, 0, R.id.leave_content_txt));
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
