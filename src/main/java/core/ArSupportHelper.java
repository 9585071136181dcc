package core;

import app.core.TicketManager;

/** The ticket store under the name a dialog button uses: {@link TicketManager}, never instantiated. */
public abstract class ArSupportHelper extends TicketManager {
}
