/*
 * Renders a contact's opening hours, or its detail text, as HTML in an info cell. In mode 0 it
 * builds a table with one row per day, plus extra rows for additional time ranges. Other modes
 * pass the contact's "z_detail" string as it is.
 */
package com.welriria.apis;

import java.util.ArrayList;

import app.core.ConfigUtils;
import app.core.ContactHelper;
import model.JsonArray;
import model.ConfigDictionary;
import util.StringUtils;

public final class HoursViewHolder extends BaseInfoViewHolder {

    public final int mode;
    public final ContactDetailAdapter controller;

    public HoursViewHolder(final ContactDetailAdapter controller, int mode) {
        super(controller, 1);
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void bind(IndexPath ip) {
        switch (mode) {
            case 0:
                ConfigDictionary contact = (ConfigDictionary) controller.contacts.get(ip.section);
                String html = null;
                // When hours are not active, html stays null and loadHtml receives null.
                if (contact.getBoolean("hoursAreActive")) {

                    JsonArray hours = (JsonArray) contact.get("hoursOfOperation");
                    StringBuilder sb = new StringBuilder(100);
                    sb.append("<div class=\"rTable\">");
                    // Day names come from ContactHelper.dayNames by position, so
                    // "hoursOfOperation" must list days in that array's order and be no longer
                    // than it.
                    for (int i = 0; i < hours.items.size(); i++) {
                        ConfigDictionary day = (ConfigDictionary) hours.get(i);
                        sb.append(StringUtils.concat(
                                "<div class=\"rTableRow\"><div class=\"rTableCell\">",
                                ContactHelper.dayNames[i],
                                "</div><div class=\"rTableCell\"><i>",
                                ContactHelper.formatHours(day),
                                "</i></div></div>"));
                        // Additional ranges are only listed for open days. Each becomes its own
                        // row with an empty day cell, as "open–close" joined by an en dash.
                        if (day.getBoolean("isOpen") && day.get("additionalHours") != null) {
                            ArrayList h2s = day.getArray("additionalHours").items;

                            for (Object o : h2s) {
                                ConfigDictionary h2 = (ConfigDictionary) o;
                                sb.append("<div class=\"rTableRow\"><div class=\"rTableCell\"></div><div class=\"rTableCell\"><i>"
                                        + StringUtils.concat(ConfigUtils.formatTime(h2.
                                                getString("open")), "\u2013",
                                                ConfigUtils.formatTime(h2.
                                                        getString("close")))
                                        + "</i></div></div>");
                            }
                        }
                    }
                    sb.append("</div>");
                    html = sb.toString();
                }

                loadHtml(html);
                break;
            default:
                ConfigDictionary section = (ConfigDictionary) controller.contacts.get(ip.section);
                // Other modes show the section's "z_detail" HTML directly.
                html = section.getString("z_detail");
                loadHtml(html);
                break;
        }
    }
}
