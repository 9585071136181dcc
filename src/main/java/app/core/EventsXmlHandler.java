/*
 * Parsing is driven by SAX callbacks that share two pieces of state: the text buffer and
 * owner.currentEvent. startElement opens a new event and clears the buffer, characters fills the
 * buffer, and endElement files the trimmed text under the event key picked by the lowercased
 * element name.
 */
package app.core;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import model.ConfigDictionary;

/**
 * Reads an XML (RSS) events feed into its EventsManager: each &lt;item&gt; or &lt;event&gt; becomes
 * one event (title, link, description, content:encoded or detail, an image or enclosure URL, start
 * and end dates in the feed's dateFormat, featured, recurringDates), added through addEvent.
 */
public final class EventsXmlHandler extends DefaultHandler {
    public final EventsManager owner;
    private final StringBuilder text = new StringBuilder();

    public EventsXmlHandler(EventsManager owner) {
        this.owner = owner;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Lowercasing makes the names match case-insensitively, so "StartDate" and "startDate"
        // both reach the "startdate" case.
        String name = qName.toLowerCase();
        if (name.equals("item") || name.equals("event")) {
            owner.currentEvent = new ConfigDictionary();
        } else if (owner.currentEvent != null && attributes.getValue("url") != null
                && (name.equals("enclosure") || name.equals("media:content"))) {
            // The URL comes from an attribute, which is only available here, not in endElement.
            owner.currentEvent.putString(attributes.getValue("url"), "eventImageURL");
        }
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one element's text over several calls, so the pieces are appended.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        ConfigDictionary event = owner.currentEvent;
        // Elements before the first item or event, such as the channel's own title, are ignored.
        if (event == null) {
            return;
        }
        String value = text.toString().trim();
        switch (qName.toLowerCase()) {
            case "item": case "event":
                owner.addEvent(event);
                break;
            case "title": event.putString(value, "eventTitle"); break;
            case "link": event.putString(value, "eventLink"); break;
            case "description": event.putString(value, "eventDescription"); break;
            case "content:encoded": case "detail": event.putString(value, "eventDetail"); break;
            case "image": case "imageurl": event.putString(value, "eventImageURL"); break;
            // Date text goes to owner.putParsedDate with its key, not straight into the event.
            case "startdate": case "ev:startdate": case "start": owner.putParsedDate("eventStart", value); break;
            case "enddate": case "ev:enddate": case "end": owner.putParsedDate("eventEnd", value); break;
            case "featured": event.putString(value, "eventFeatured"); break;
            case "recurringdates": event.putString(value, "recurringDates"); break;
        }
        // Clearing here keeps a child's text from being read again when its parent closes.
        text.setLength(0);
    }
}
