package app.core;

import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import model.ConfigDictionary;

/**
 * SAX handler for the conditions sources that are not JSON. On the forecast URL it reads the
 * forecast periods of the area that ConditionsManager cut out (forecast-period with elements
 * forecast_icon_code, air_temperature_minimum/maximum and text precis) into forecastList rows. On
 * the other URLs every attribute and every element whose name is a source key gives that item its
 * value. The parse ends with "__DataDone", or "__InvalidData" for a forecast without periods.
 */
public final class ConditionsXmlHandler extends DefaultHandler {
    public final ConditionsManager conditions;
    public final boolean forecast;
    /** The forecast row or the source key whose text is being read, else null. */
    public ConfigDictionary row;
    public String textKey;
    public StringBuilder text;

    public ConditionsXmlHandler(ConditionsManager conditions) {
        this.conditions = conditions;
        this.forecast = conditions.currentUrl.equals(conditions.forecastUrl);
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        textKey = null;
        if (forecast) {
            if (name.equals("forecast-period")) {
                row = new ConfigDictionary();
                row.setValue(DateParser.parse(attributes.getValue("start-time-utc")), "time");
            } else if (row != null && (name.equals("element") || name.equals("text"))) {
                textKey = attributes.getValue("type");
            }
        } else {
            ConditionsManager.applyAttributes(conditions, attributes, null);
            for (Object o : conditions.sourceItems.items) {
                if (name.equals(((ConfigDictionary) o).getString("sourceKey"))) {
                    textKey = name;
                }
            }
        }
        text = new StringBuilder();
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (textKey != null) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        if (textKey != null) {
            String value = text.toString().trim();
            if (!forecast) {
                conditions.setValueBySource(value, textKey);
            } else if (textKey.equals("air_temperature_minimum")) {
                row.setValue(value, "min");
            } else if (textKey.equals("air_temperature_maximum")) {
                row.setValue(value, "max");
            } else if (textKey.equals("precis")) {
                row.setValue(value, "summary");
            } else if (textKey.equals("forecast_icon_code")) {
                int code = Integer.parseInt(value);
                if (code >= 1 && code <= ConditionsManager.iconSuffixes.length && conditions.forecastList.items.size() < conditions.forecastDays) {
                    conditions.dayIcons[conditions.forecastList.items.size()] = ResortApp.getDrawableByName("weather" + ConditionsManager.iconSuffixes[code - 1]);
                }
            }
            textKey = null;
        } else if (forecast && row != null && name.equals("forecast-period")) {
            if (conditions.forecastList.items.size() < conditions.forecastDays) {
                conditions.forecastList.add(row);
            }
            row = null;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        if (forecast && conditions.forecastList.items.isEmpty()) {
            throw new SAXException("__InvalidData");
        }
        throw new SAXException("__DataDone");
    }
}
