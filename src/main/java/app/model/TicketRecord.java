package app.model;

import model.ConfigDictionary;

/**
 * One lift ticket the user added from its ticket code: the code, the ticket office's reference,
 * its status ("ACTIVE" opens the Direct-To-Lift code) and what it is (product) and when it is valid.
 */
public class TicketRecord {
    public String code;
    public String reference;
    public String status;
    public String product;
    public String validity;

    public TicketRecord(ConfigDictionary dict) {
        code = dict.getString("code");
        reference = dict.getString("reference");
        status = dict.getString("status") != null ? dict.getString("status") : "PENDING";
        product = dict.getString("product");
        validity = dict.getString("validity");
    }

    public String title() {
        return product != null ? product : "Lift Ticket";
    }

    public String summary() {
        return validity != null ? validity + " (" + status + ")" : status;
    }

    public ConfigDictionary toDictionary() {
        ConfigDictionary dict = new ConfigDictionary();
        dict.setObject(code, "code");
        dict.setObject(reference, "reference");
        dict.setObject(status, "status");
        if (product != null) dict.setObject(product, "product");
        if (validity != null) dict.setObject(validity, "validity");
        return dict;
    }
}
