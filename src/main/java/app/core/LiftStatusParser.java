/*
 * Turns lift status XML, read through SAX, into ConfigDictionary lift entries and a lastUpdated
 * string on a LiftStatus. ResortApp.arAvailability selects the document layout in both
 * startElement and endElement, so the cases in the two methods must agree. Attribute layouts build
 * and add each lift entirely in startElement. Element-content layouts open currentLift at the lift
 * tag, gather child text into currentText through characters, fill the entry as each child closes
 * and add it when the lift closes. Layouts 14 and 8 add nothing and only update the status of
 * lifts already in state.availability.lifts.
 */
package app.core;


import java.util.ArrayList;

import model.ConfigDictionary;
import model.NumberValue;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the lift status XML feeds. Status codes: 0 closed, 1 open, 2 on hold,
 * 3 delayed, 4 unknown, 5 scheduled, 6 automatic.
 */
public final class LiftStatusParser extends DefaultHandler {

    /**
     * Gets the results (lastUpdated, liftList) and supplies hoursElement, currentArea and, for the
     * update-only layouts, the existing availability.lifts.
     */
    public final LiftStatus state;
    /**
     * Lift being built in layouts 11, 13 and 9; non-null from its opening tag until endElement
     * adds it at the closing tag.
     */
    public ConfigDictionary currentLift;
    /**
     * Text capture buffer: null means character data is dropped, startElement sets it to an empty
     * string to start a capture, and endElement reads it and resets it to null.
     */
    public String currentText;
    /**
     * True between the opening and closing hoursElement in layouts 11 and 13, so Open and Close
     * are read only inside that block.
     */
    public boolean inLift;
    /**
     * True while inside the Thredbo area element in the winter form of layout 18; lifts and
     * updated elements outside it are skipped.
     */
    public boolean inArea;

    /**
     * Nothing here clears liftList or lastUpdated, so parsing adds to whatever the given
     * LiftStatus already holds.
     */
    public LiftStatusParser(LiftStatus data) {
        state = data;
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        // SAX may split one element's text over several calls, so chunks are appended; text
        // outside a capture is dropped because currentText is null.
        if (currentText != null) {
            currentText += new String(ch, start, length);
        }
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        // Nothing to do unless a lift is open, text is being captured or the area of case 18 ends.
        if ((currentLift != null) || (currentText != null) || (inArea && localName.equals("area"))) {
            // Layouts 7, 8 and 19 have no case here because they take their timestamps from
            // attributes in startElement.
            switch (ResortApp.arAvailability) {
                case 1:
                case 10:
                    // Layouts 1 and 10 never set currentLift and capture only the timestamp
                    // element, so the text reaching here is that timestamp.
                    state.lastUpdated = currentText;
                    break;

                case 11:
                case 13:

                    // Closing Lift runs prepareLift on the filled entry, adds it, and clears
                    // currentLift, so startElement stops capturing Name, Status and
                    // MountainAreaName until the next Lift opens.
                    if (localName.equals("Lift")) {
                        LiftStatus.prepareLift(currentLift);
                        state.liftList.addLift(currentLift);
                        currentLift = null;
                    } else if (localName.equals(state.hoursElement)) {
                        // Leaving the hours block stops Open and Close from being captured or
                        // stored.
                        inLift = false;
                    } else if (localName.equals("LastUpdate")) {
                        // startElement begins this capture only while lastUpdated is still null.
                        state.lastUpdated = currentText;
                    } else if (localName.equals("Name")) {
                        // putString takes the value first and the key second; here the Name text
                        // becomes the liftID.
                        currentLift.putString(currentText, "liftID");
                    } else if (localName.equals("Status")) {
                        final int status;

                        // Branch order matters: exact Open gives 1, text starting with Closed such
                        // as Closed for Season gives 0, and other text starting with Open, such as
                        // Open at 10am, reaches the later test and gives 5. Unmatched text gives
                        // 4.
                        if (currentText.equals("Open")) {
                            status = 1;
                        } else if (currentText.startsWith("Closed")) {
                            status = 0;
                        } else if (currentText.equals("Hold") || currentText.equals("Wind Hold")) {
                            status = 2;
                        } else if (currentText.equals("Delayed")) {
                            status = 3;
                        } else if (currentText.equals("Expected") || currentText.startsWith("Open")) {
                            status = 5;
                        } else if (currentText.equals("Scheduled")) {
                            status = 5;
                        } else {
                            status = 4;
                        }

                        currentLift.put("status", new NumberValue(status));
                    } else if (localName.equals("Open") && inLift) {
                        // Open and Close are stored only while inLift, so elements with the same
                        // names elsewhere in a lift are ignored.
                        currentLift.putString(currentText, "openTime");
                    } else if (localName.equals("Close") && inLift) {
                        currentLift.putString(currentText, "closeTime");
                    } else if (localName.equals("MountainAreaName")) {
                        // The area name is stored under groupKey.
                        currentLift.putString(currentText, "groupKey");
                    }

                    break;

                case 9:

                    // Closing lift folds any night hours into openTime before prepareLift runs, so
                    // prepareLift sees the combined text.
                    if (localName.equals("lift")) {
                        // Show the night hours, when given, after the day hours.
                        String nightHours = currentLift.getString("nightOpenTime");

                        if (nightHours != null) {
                            // Example: day_hours 9:00-16:00 with night_hours 18:00-21:00 gives
                            // openTime 9:00-16:00 (Night: 18:00-21:00).
                            currentLift.putString(currentLift.getString("openTime") +
                                            " (Night: " + nightHours + ")",
                                    "openTime");
                        }

                        LiftStatus.prepareLift(currentLift);
                        state.liftList.addLift(currentLift);
                        currentLift = null;
                    } else if (localName.equals("title")) {
                        currentLift.putString(currentText, "liftID");
                    } else if (localName.equals("status")) {
                        final int status;

                        // Matches are exact and case-sensitive, so a lower-case open gives 4.
                        if (currentText.equals("Open")) {
                            status = 1;
                        } else if (currentText.equals("Closed")) {
                            status = 0;
                        } else if (currentText.equals("Hold")) {
                            status = 2;
                        } else if (currentText.equals("Expected")) {
                            status = 5;
                        } else {
                            status = 4;
                        }

                        currentLift.put("status", new NumberValue(status));
                    } else if (localName.equals("day_hours")) {
                        currentLift.putString(currentText, "openTime");
                    } else if (localName.equals("night_hours") && !currentText.isEmpty()) {
                        // Empty night_hours text is not stored, so nightOpenTime stays absent and
                        // no Night suffix is added when the lift closes.
                        currentLift.putString(currentText, "nightOpenTime");
                    }

                    break;

                case 16:

                    // startElement began this capture; lifts in this layout are built entirely
                    // from item attributes.
                    if (localName.equals("last_updated")) {
                        state.lastUpdated = currentText;
                    }

                    break;

                case 14:
                case 15:
                case 20:

                    // Layouts 14, 15 and 20 each start capturing the updated element's text in
                    // startElement.
                    if (localName.equals("updated")) {
                        state.lastUpdated = currentText;
                    }

                    break;

                case 18:

                    // The summer form reads its timestamp from an attribute in startElement, so
                    // endElement has nothing to do for it.
                    if (!ResortApp.resortApi.summer) {

                        // The guard above lets the closing area through even when no capture is
                        // running; clearing inArea stops lifts in later areas from being read.
                        if (localName.equals("area") && inArea) {
                            inArea = false;
                        } else if (localName.equals("updated")) {
                            state.lastUpdated = currentText;
                        }
                    }

                    break;

                case 23:
                case 24:

                    // Either tag name carries the timestamp in layouts 23 and 24.
                    if (localName.equals("liftdatetime") || localName.equals("datetime")) {
                        state.lastUpdated = currentText;
                    }

                    break;
            }

            // Every element that passed the guard ends the capture, so the next captured element
            // starts from a fresh empty string instead of appending to this text.
            currentText = null;
        }
    }

    @Override
    public final void startElement(String uri, String localName, String name,
                                   Attributes attributes) {
        // Each value of ResortApp.arAvailability selects one document layout; a value with no case
        // adds nothing here.
        switch (ResortApp.arAvailability) {
            case 1:
            case 10:

                // Lifts in this layout come from attributes, so only the timestamp element needs a
                // text capture.
                if (localName.equals("timestamp")) {
                    currentText = "";
                } else if (localName.equals("lift")) {
                    // Each lift element becomes an entry at once, with heading as liftID and a
                    // status attribute that must be present; prepareLift is not called in this
                    // layout.
                    ConfigDictionary lift = new ConfigDictionary();
                    lift.putString(attributes.getValue("heading"), "liftID");
                    String status = attributes.getValue("status");
                    final int statusCode;

                    if (status.equals("open")) {
                        statusCode = 1;
                    } else if (status.equals("closed")) {
                        statusCode = 0;
                    } else if (status.equals("hold")) {
                        statusCode = 2;
                    } else if (status.equals("expected")) {
                        statusCode = 5;
                    } else if (status.equals("automatic")) {
                        // automatic is the only status word in these layouts that gives 6; other
                        // unlisted words give 4.
                        statusCode = 6;
                    } else {
                        statusCode = 4;
                    }

                    lift.put("status", new NumberValue(statusCode));
                    state.liftList.addLift(lift);
                }

                break;

            case 11:
            case 13:

                // The LastUpdate capture starts only while lastUpdated is still null.
                if (state.lastUpdated == null && localName.equals("LastUpdate")) {
                    currentText = "";
                } else if (localName.equals("Lift")) {
                    // Starts a fresh entry that endElement fills and adds when Lift closes.
                    currentLift = new ConfigDictionary();
                } else if ((currentLift != null) && (localName.equals("Name")
                        || localName.equals("Status")
                        || localName.equals("MountainAreaName"))) {
                    // These child texts are captured only inside a Lift, so elements with the same
                    // names elsewhere are ignored.
                    currentText = "";
                } else if ((currentLift != null) && (localName.equals(state.hoursElement))) {
                    // The name of the hours block comes from state.hoursElement rather than a
                    // fixed tag.
                    inLift = true;
                } else if ((inLift && (localName.equals("Open") || localName.equals("Close")))) {
                    // Open and Close are captured only inside the hours block.
                    currentText = "";
                }

                break;

            case 7:

                if (localName.equals("lifttrails")) {
                    // The timestamp comes from the lastupdated attribute of lifttrails, so no text
                    // capture is needed.
                    state.lastUpdated = attributes.getValue("lastupdated");
                } else if ("lift".equals(attributes.getValue("type"))) {
                    // Add an element for each lift
                    ConfigDictionary lift = new ConfigDictionary();
                    // Elements whose type attribute is lift become entries keyed by id; the three
                    // hold words all give status 2.
                    String id = attributes.getValue("id");
                    lift.putString(id, "liftID");

                    String status = attributes.getValue("status");
                    final int statusCode;

                    if (status.equals("Open")) {
                        statusCode = 1;
                    } else if (status.equals("Closed")) {
                        statusCode = 0;
                    } else if (status.equals("Delayed")) {
                        statusCode = 3;
                    } else if (status.equals("Scheduled")) {
                        statusCode = 5;
                    } else if (status.equals("Windhold") || status.equals("Weather Hold") ||
                            status.equals("Maintenance Hold")) {
                        statusCode = 2;
                    } else {
                        statusCode = 4;
                    }

                    lift.put("status", new NumberValue(statusCode));
                    String openTime = attributes.getValue("hoursOfOperation");

                    // hoursOfOperation is preferred and specialHours is used only when it is
                    // missing; if both are missing, no openTime is stored.
                    if (openTime == null) {
                        openTime = attributes.getValue("specialHours");
                    }

                    if (openTime != null) {
                        lift.putString(openTime, "openTime");
                    }

                    // prepareLift runs after liftID, status and openTime are put, but before
                    // liftMessage and groupKey.
                    LiftStatus.prepareLift(lift);
                    lift.putString(attributes.getValue("message"), "liftMessage");

                    state.liftList.addLift(lift);

                    // Every lift except id 11 takes its location attribute as groupKey.
                    if (!id.equals("11")) {
                        lift.putString(attributes.getValue("location"), "groupKey");
                    }
                } else {
                    // Elements that lack type lift but carry liftname also become entries:
                    // liftname is the groupKey, and open Yes gives 1, No gives 0, and a missing or
                    // other value leaves 4.
                    String liftName = attributes.getValue("liftname");

                    if (liftName != null) {
                        // Add an element for each lift
                        ConfigDictionary lift = new ConfigDictionary();
                        lift.putString(attributes.getValue("id"), "liftID");
                        int status = 4;
                        String open = attributes.getValue("open");
                        String difficulty = attributes.getValue("difficulty");

                        if (open != null) {
                            if (open.equals("Yes")) {
                                status = 1;
                            } else if (open.equals("No")) {
                                status = 0;
                            }
                        }

                        lift.put("status", new NumberValue(status));
                        lift.putString(attributes.getValue("liftname"), "groupKey");

                        // If trail difficulty is given, specify it.
                        if (difficulty != null) {
                            lift.putString(difficulty, "difficulty");
                        }

                        state.liftList.addLift(lift);
                    }
                }

                break;

            case 15:

                if (localName.equals("updated")) {
                    currentText = "";
                } else if (localName.equals("lift")) {
                    // Add an element for each lift
                    ConfigDictionary lift = new ConfigDictionary();
                    // Status Open or Closed gives 1 or 0; a missing or other status leaves 4. No
                    // openTime is set and prepareLift is not called.
                    lift.putString(attributes.getValue("id"), "liftID");
                    int status = 4;
                    String value = attributes.getValue("status");

                    if (value != null) {
                        if (value.equals("Open")) {
                            status = 1;
                        } else if (value.equals("Closed")) {
                            status = 0;
                        }
                    }

                    lift.put("status", new NumberValue(status));

                    state.liftList.addLift(lift);
                }

                break;

            case 14:

                if (localName.equals("updated")) {
                    currentText = "";
                } else if (localName.equals("lift")) {
                    // Update the status of an already known lift
                    String liftId = attributes.getValue("id");
                    // This layout adds no lifts. It updates entries already in
                    // state.availability.lifts, so those must be loaded before parsing, and a lift
                    // id with no match is ignored.
                    ArrayList lifts = state.availability.lifts;

                    for (Object item : lifts) {
                        ConfigDictionary lift = (ConfigDictionary) item;

                        // Each existing entry must have a liftID for this comparison. The loop
                        // stops at the first match, so a later entry with the same id keeps its
                        // old status.
                        if (lift.getString("liftID").equals(liftId)) {
                            String value = attributes.getValue("status");
                            final int liftStatus;

                            // Status words here are lower case or camel case, such as onHold; a
                            // missing status gives 4.
                            if (value != null) {
                                if (value.equals("open")) {
                                    liftStatus = 1;
                                } else if (value.equals("closed")) {
                                    liftStatus = 0;
                                } else if (value.equals("onHold")) {
                                    liftStatus = 2;
                                } else if (value.equals("scheduled")) {
                                    liftStatus = 5;
                                } else {
                                    liftStatus = 4;
                                }
                            } else {
                                liftStatus = 4;
                            }

                            lift.put("status", new NumberValue(liftStatus));

                            break;
                        }
                    }
                }

                break;

            case 16:

                if (localName.equals("last_updated")) {
                    currentText = "";
                } else if (localName.equals("item")) {
                    // Add an element for each lift
                    ConfigDictionary lift = new ConfigDictionary();
                    // item attributes carry the whole lift; Standby gives 2, and the display name
                    // is stored under name, apart from liftID.
                    lift.putString(attributes.getValue("liftID"), "liftID");
                    int status = 4;
                    String value = attributes.getValue("status");

                    if (value != null) {
                        if (value.equals("Open")) {
                            status = 1;
                        } else if (value.equals("Closed")) {
                            status = 0;
                        } else if (value.equals("Standby")) {
                            status = 2;
                        }
                    }

                    lift.put("status", new NumberValue(status));
                    lift.putString(attributes.getValue("hoursOfOperation"), "openTime");
                    lift.putString(attributes.getValue("name"), "name");
                    LiftStatus.prepareLift(lift);

                    // Add an element for each lift
                    state.liftList.addLift(lift);
                }

                break;

            case 9:

                if (localName.equals("lift")) {
                    // Starts an entry that endElement fills from child text and adds when lift
                    // closes.
                    currentLift = new ConfigDictionary();
                } else if ((currentLift != null) && (localName.equals("title")
                        || localName.equals("status")
                        || localName.equals("day_hours")
                        || localName.equals("night_hours"))) {
                    // Only these four children are captured, and only inside a lift.
                    currentText = "";
                }

                break;

            case 8:

                if (localName.equals("lifttrails")) {
                    // Same update-only scheme as layout 14, with the timestamp taken from the
                    // lastupdated attribute of lifttrails.
                    state.lastUpdated = attributes.getValue("lastupdated");
                } else if (localName.equals("lift")) {
                    String liftId = attributes.getValue("id");
                    ArrayList lifts = state.availability.lifts;

                    for (Object item : lifts) {
                        ConfigDictionary lift = (ConfigDictionary) item;

                        if (lift.getString("liftID").equals(liftId)) {
                            String status = attributes.getValue("statusID");
                            final int liftStatus;

                            if (status != null) {
                                // statusID is a numeric string: 1 gives 1, 3 gives 0, 7 gives 3
                                // and 2 gives 2; any other or missing value gives 4.
                                if (status.equals("1")) {
                                    liftStatus = 1;
                                } else if (status.equals("3")) {
                                    liftStatus = 0;
                                } else if (status.equals("7")) {
                                    liftStatus = 3;
                                } else if (status.equals("2")) {
                                    liftStatus = 2;
                                } else {
                                    liftStatus = 4;
                                }
                            } else {
                                liftStatus = 4;
                            }

                            lift.put("status", new NumberValue(liftStatus));

                            break;
                        }
                    }
                }

                break;

            case 20:

                if (localName.equals("updated")) {
                    currentText = "";
                } else if (localName.equals("area")) {
                    // currentArea stays on state until the next area element, so each following
                    // lift takes it as groupKey.
                    state.currentArea = attributes.getValue("name");
                } else if (localName.equals("lift")) {
                    // Add an element for each lift
                    ConfigDictionary lift = new ConfigDictionary();
                    lift.putString(attributes.getValue("id"), "liftID");
                    // Lower-casing makes the match case-insensitive, so Wind Hold and WIND HOLD
                    // both give 2; each lift element is expected to carry a status attribute.
                    String value = attributes.getValue("status").toLowerCase();
                    int liftStatus;

                    if (value.equals("open")) {
                        liftStatus = 1;
                    } else if (value.equals("closed")) {
                        liftStatus = 0;
                    } else if (value.equals("delayed")) {
                        liftStatus = 3;
                    } else if (value.equals("scheduled")) {
                        liftStatus = 5;
                    } else if (value.equals("wind hold")) {
                        liftStatus = 2;
                    } else {
                        liftStatus = 4;
                    }

                    lift.put("status", new NumberValue(liftStatus));

                    if (state.currentArea != null) {
                        lift.putString(state.currentArea, "groupKey");
                    }

                    lift.putString(attributes.getValue("hours"), "openTime");
                    LiftStatus.prepareLift(lift);

                    // Add an element for each lift
                    state.liftList.addLift(lift);
                }

                break;

            case 18:

                // The summer flag chooses between two document shapes for this layout, and
                // endElement checks the same flag.
                if (ResortApp.resortApi.summer) {
                    if (localName.equals("walksBikeStatus")) {
                        state.lastUpdated = attributes.getValue("updated");
                    } else if (localName.equals("lift")) {
                        ConfigDictionary lift = new ConfigDictionary();
                        // Only the exact word open counts as open; every other status, hold words
                        // included, gives 0.
                        int liftStatus = (attributes.getValue("status").equals("open")) ? 1 : 0;

                        lift.put("status", new NumberValue(liftStatus));

                        lift.putString(attributes.getValue("name"), "liftID");
                        lift.putString("Summer Lift", "groupKey");
                        // Hours are joined with an en dash, so 9:00 and 16:00 give 9:00–16:00,
                        // stored under liftHours rather than openTime; a missing attribute appears
                        // as the text null.
                        lift.putString(attributes.getValue("openingTime") + "\u2013" +
                                attributes.getValue("closingTime"), "liftHours");
                        state.liftList.addLift(lift);
                    } else if (localName.equals("trail")) {
                        String type = attributes.getValue("type");
                        String gondola;
                        // Only trails of type Village Status become entries, and that same string
                        // is used as their groupKey.
                        if ((gondola = "Village Status").equals(type)) {
                            ConfigDictionary lift = new ConfigDictionary();
                            int liftStatus = (attributes.getValue("status").equals("open")) ? 1 : 0;

                            lift.put("status", new NumberValue(liftStatus));

                            lift.putString(attributes.getValue("name"), "liftID");
                            lift.putString(gondola, "groupKey");
                            state.liftList.addLift(lift);
                        }
                    }
                } else {
                    // Only the area whose name attribute is Thredbo turns on reading; inArea stays
                    // set until endElement sees an area close.
                    if (localName.equals("area") && attributes.getValue("name").equals("Thredbo")) {
                        inArea = true;
                    } else if (inArea) {
                        if (state.lastUpdated == null && localName.equals("updated")) {
                            currentText = "";
                        } else if (localName.equals("lift")) {
                            ConfigDictionary lift = new ConfigDictionary();
                            lift.putString(attributes.getValue("id"), "liftID");
                            lift.putString(attributes.getValue("name"), "name");
                            String value = attributes.getValue("status").toLowerCase();
                            int liftStatus;

                            if (value != null) {
                                // normal counts as open along with open, and standby gives 2.
                                if (value.equals("open") || value.equals("normal")) {
                                    liftStatus = 1;
                                } else if (value.equals("closed")) {
                                    liftStatus = 0;
                                } else if (value.equals("standby")) {
                                    liftStatus = 2;
                                } else {
                                    liftStatus = 4;
                                }
                            } else {
                                liftStatus = 4;
                            }

                            lift.put("status", new NumberValue(liftStatus));
                            lift.putString(attributes.getValue("hours"), "openTime");
                            LiftStatus.prepareLift(lift);
                            state.liftList.addLift(lift);
                        }
                    }
                }

                break;

            case 19:

                if (localName.equals("report")) {
                    // The timestamp comes from the updated attribute of report.
                    state.lastUpdated = attributes.getValue("updated");
                } else if (localName.equals("area")) {
                    state.currentArea = attributes.getValue("name");
                } else if (localName.equals("lift")) {
                    // Add an element for each lift
                    ConfigDictionary lift = new ConfigDictionary();
                    lift.putString(attributes.getValue("name"), "liftID");
                    String value = attributes.getValue("status").toLowerCase();
                    int liftStatus;

                    if (value != null) {
                        if (value.equals("open")) {
                            liftStatus = 1;
                        } else if (value.equals("close")) {
                            liftStatus = 0;
                        } else if (value.equals("onhold")) {
                            liftStatus = 2;
                        } else {
                            liftStatus = 4;
                        }
                    } else {
                        liftStatus = 4;
                    }

                    lift.put("status", new NumberValue(liftStatus));

                    if (state.currentArea != null) {
                        // The area name is stored under groupName in this layout, not groupKey.
                        lift.putString(state.currentArea, "groupName");
                    }

                    lift.putString(attributes.getValue("hours"), "openTime");
                    LiftStatus.prepareLift(lift);

                    // Add an element for each lift
                    state.liftList.addLift(lift);
                }

                break;

            case 23:
            case 24:

                // Either tag name starts the timestamp capture that endElement stores.
                if (localName.equals("liftdatetime") || localName.equals("datetime")) {
                    currentText = "";
                } else if (localName.equals("lift")) {
                    // Add an element for each lift
                    ConfigDictionary lift = new ConfigDictionary();
                    lift.putString(attributes.getValue("id"), "liftID");
                    String value = attributes.getValue("status").toLowerCase();
                    int liftStatus;

                    if (value.equals("open")) {
                        liftStatus = 1;
                    } else if (value.equals("closed")) {
                        liftStatus = 0;
                    } else if (value.equals("standby")) {
                        liftStatus = 2;
                    } else if (value.equals("scheduled")) {
                        liftStatus = 5;
                    } else {
                        liftStatus = 4;
                    }

                    lift.put("status", new NumberValue(liftStatus));
                    lift.putString(attributes.getValue("hours"), "openTime");
                    LiftStatus.prepareLift(lift);
                    // liftarea becomes the groupKey and is put after prepareLift has run.
                    lift.putString(attributes.getValue("liftarea"), "groupKey");
                    state.liftList.addLift(lift);
                }

                break;

            default:
                break;
        }
    }
}
