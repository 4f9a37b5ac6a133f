/*
 * Sorts three tickets with each ticket comparator and checks the order: TicketComparator puts the
 * earliest creation first (b from February, then a at 09:00 and c at 10:30 on 1 March), and
 * TicketUpdateAtDescComparator puts the latest update first (c on the 9th, b on the 7th, a on the
 * 5th).
 */
package com.meiqia.client.utils.comparator;

import com.meiqia.client.model.Ticket;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class TicketComparatorTest {

    private static Ticket ticket(long id, String createdAt, String updatedAt) {
        Ticket ticket = new Ticket();
        ticket.setId(id);
        ticket.setCreated_at(createdAt);
        ticket.setUpdated_at(updatedAt);
        return ticket;
    }

    @Test
    public void ticketListsOrderByCreationAndByLatestUpdate() {
        Ticket a = ticket(1, "2026-03-01T09:00:00.000001", "2026-03-05T09:00:00");
        Ticket b = ticket(2, "2026-02-01T09:00:00", "2026-03-07T09:00:00");
        Ticket c = ticket(3, "2026-03-01T10:30:00", "2026-03-09T09:00:00");
        List<Ticket> tickets = new ArrayList<>(Arrays.asList(a, b, c));

        Collections.sort(tickets, new TicketComparator());
        assertEquals(Arrays.asList(b, a, c), tickets);

        Collections.sort(tickets, new TicketUpdateAtDescComparator());
        assertEquals(Arrays.asList(c, b, a), tickets);
        // Equal update stamps give 0 even though the creation stamps differ, the second one being
        // empty.
        assertEquals(0, new TicketUpdateAtDescComparator().compare(a, ticket(4, "", "2026-03-05T09:00:00")));
    }
}
