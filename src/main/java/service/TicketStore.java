package service;

import tickets.Ticket;

/** The ticket list's broadcast under the name the list's receiver reads. */
public final class TicketStore {
    public static final String ticketsUpdatedAction = Ticket.ACTION_TICKET_UPDATED;

    private TicketStore() {
    }
}
