/*
 * Keeps the ticket list in one lazily created instance whose constructor reads the stored list.
 * redeemTicket and refreshTickets each start one asynchronous fetch per code. Every answer is
 * merged into tickets on the main thread by done, which saves the list and broadcasts
 * ACTION_TICKET_UPDATED. Answers may therefore arrive and merge in any order.
 */
package app.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import model.ConfigDictionary;
import model.JsonArray;
import model.JsonValue;
import tickets.Ticket;

/**
 * The user's lift tickets (site type 17), kept in preferences ("tickets"). A ticket code is
 * redeemed at the app's API (GET tickets/<code>, answer {ticket: {code, reference, status,
 * product, validity}}), which also refreshes each ticket's status.
 */
public class TicketManager {
    private static TicketManager instance;

    public final List<Ticket> tickets = new ArrayList<>();
    /** The ticket list page's settings. */
    public final ConfigDictionary ticketStore = new ConfigDictionary();

    protected TicketManager() {
        // A missing or non-array stored value leaves the list empty; each stored item is cast to a
        // dictionary.
        JsonValue stored = ConfigUtils.parse(AppPreferences.getString("tickets"));
        if (stored instanceof JsonArray) {
            for (Object item : ((JsonArray) stored).items) {
                tickets.add(new Ticket((ConfigDictionary) item));
            }
        }
    }

    public static TicketManager getInstance() {
        if (instance == null) {
            instance = new TicketManager();
        }
        return instance;
    }

    public void saveTickets() {
        JsonArray list = new JsonArray();
        for (Ticket ticket : tickets) {
            list.add(ticket.toDictionary());
        }
        // Stored as XML text under "tickets", the same key the constructor parses back.
        AppPreferences.putString("tickets", list.toXml());
    }

    /** Adds the ticket of this code, or refreshes it when it is already listed. */
    public void redeemTicket(String code) {
        // Null or empty codes return before the spinner, so no spinner is left waiting for a done
        // call that never comes.
        if (code == null || code.isEmpty()) {
            return;
        }
        ResortApp.showSpinner("Redeeming Ticket\u2026");
        fetch(code, true);
    }

    /** Refreshes every ticket; the list's broadcast follows each answer. */
    public void refreshTickets() {
        for (Ticket ticket : new ArrayList<>(tickets)) {
            fetch(ticket.code, false);
        }
        // With no tickets no fetch runs, so the broadcast is sent here for the list page to update
        // anyway.
        if (tickets.isEmpty()) {
            ResortApp.broadcastAction(Ticket.ACTION_TICKET_UPDATED);
        }
    }

    private void fetch(String code, boolean redeeming) {
        Request request = new Request.Builder().url(ResortApp.apiBaseUrl + "tickets/" + code).build();
        UrlCache.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is handled like an unknown code: done receives null.
                ResortApp.mainHandler.post(() -> done(null, redeeming));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text;
                // The response is closed here. A non-2xx status gives null text and so no ticket.
                try (Response r = response) {
                    text = r.isSuccessful() ? r.body().string() : null;
                }
                JsonValue answer = text != null ? ConfigUtils.parseJson(text) : null;
                // For example, {ticket: {code, ...}} yields the inner dictionary, and a body that
                // is not a dictionary yields null.
                ConfigDictionary ticket = answer instanceof ConfigDictionary ? ((ConfigDictionary) answer).getDictionary("ticket") : null;
                ResortApp.mainHandler.post(() -> done(ticket, redeeming));
            }
        });
    }

    private void done(ConfigDictionary dict, boolean redeeming) {
        // Only a redeem showed the spinner and only a redeem warns; a failed refresh leaves the
        // old entry as it was.
        if (redeeming) {
            ResortApp.showSpinner(null);
        }
        if (dict == null) {
            if (redeeming) {
                ResortApp.showWarning("Ticket Not Found", "The ticket code could not be redeemed.");
            }
        } else {
            Ticket ticket = new Ticket(dict);
            int index = -1;
            // Matched by code, and the last match wins. Refreshing a listed code replaces that
            // entry in place; a new code is appended.
            for (int i = 0; i < tickets.size(); i++) {
                if (tickets.get(i).code.equals(ticket.code)) {
                    index = i;
                }
            }
            if (index >= 0) {
                tickets.set(index, ticket);
            } else {
                tickets.add(ticket);
            }
            saveTickets();
        }
        ResortApp.broadcastAction(Ticket.ACTION_TICKET_UPDATED);
    }
}
