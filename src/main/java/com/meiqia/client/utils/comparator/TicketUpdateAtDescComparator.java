/*
 * Orders tickets by updated_at with the most recently updated first. For example, an update at
 * 10:05 sorts ahead of one at 09:30.
 */
package com.meiqia.client.utils.comparator;

import com.meiqia.client.model.Ticket;
import com.meiqia.client.utils.TimeUtils;

import java.util.Comparator;

public class TicketUpdateAtDescComparator implements Comparator<Ticket> {
    @Override
    public int compare(Ticket lhs, Ticket rhs) {
        // These locals hold updated_at values, not creation times.
        String lhsCreateTime = lhs.getUpdated_at();
        String rhsCreateTime = rhs.getUpdated_at();
        long lhsLong = TimeUtils.getDateFromString(lhsCreateTime).getTime();
        long rhsLong = TimeUtils.getDateFromString(rhsCreateTime).getTime();
        if (lhsLong > rhsLong) {
            return -1;
        } else if (lhsLong < rhsLong) {
            return 1;
        }
        return 0;
    }
}
