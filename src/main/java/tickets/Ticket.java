package tickets;

import app.core.ResortApp;
import app.model.TicketRecord;
import model.ConfigDictionary;

/** A lift ticket (app.model.TicketRecord) as the ticket list names it, with the broadcast of a changed list. */
public final class Ticket extends TicketRecord {
    public static final String ACTION_TICKET_UPDATED = ResortApp.packageName + ".ticketsUpdated";

    public Ticket(ConfigDictionary dict) {
        super(dict);
    }
}
