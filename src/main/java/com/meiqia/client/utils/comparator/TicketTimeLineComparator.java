/*
 * Orders timeline entries oldest first by created_at, converted to milliseconds through
 * TimeUtils.getDateFromString. Entries with equal times return 0 and keep their order in a stable
 * sort.
 */
package com.meiqia.client.utils.comparator;

import com.meiqia.client.model.TicketTimeLine;
import com.meiqia.client.utils.TimeUtils;

import java.util.Comparator;

public class TicketTimeLineComparator implements Comparator<TicketTimeLine> {

    @Override
    public int compare(TicketTimeLine lhs, TicketTimeLine rhs) {
        String lhsCreateTime = lhs.getCreated_at();
        String rhsCreateTime = rhs.getCreated_at();
        long lhsLong = TimeUtils.getDateFromString(lhsCreateTime).getTime();
        long rhsLong = TimeUtils.getDateFromString(rhsCreateTime).getTime();
        if (lhsLong > rhsLong) {
            return 1;
        } else if (lhsLong < rhsLong) {
            return -1;
        }
        return 0;
    }

}
