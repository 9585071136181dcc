/*
 * Collects current conditions, snow and forecast data from web sources listed in a config
 * dictionary, and turns them into display strings. loadConditions gathers every configured item
 * that has a sourceKey into sourceItems, and indexes the same objects by displayKey in
 * displayValues, so a value written through one is visible through the other. refresh then sends
 * one HTTP load for the forecast URL and one for each configured URL, and sets pendingRequests to
 * that total. Each reply arrives at onResponse or onError, which copy fields into items by
 * sourceKey and then call finishPending. When the count reaches zero, finishPending derives
 * timestamps, alert text and lift and trail counts, and the format methods read the results.
 */
package app.core;

import android.content.IntentFilter;
import android.graphics.drawable.Drawable;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import app.dispatch.ReceiverCallback;
import model.ConfigDictionary;
import model.StringValue;
import model.DateValue;
import model.JsonArray;
import model.JsonValue;
import model.NumberValue;
import ee.UrlCacheDelegate;

/**
 * Implements the URL cache delegate so that the HTTP client can report each finished load back
 * through onResponse or onError.
 */
public class ConditionsManager implements UrlCacheDelegate {
    /**
     * Dictionary loaded by loadConditions for the current season; while it is null, refresh does
     * nothing and returns false.
     */
    public ConfigDictionary config;
    /**
     * Set when any request in the current batch fails or cannot be parsed; finishPending then
     * shows a warning toast instead of updating lastUpdate.
     */
    public boolean incomplete;
    /**
     * True from the start of a batch until finishPending has handled its last reply; it stops
     * refresh from starting an overlapping batch.
     */
    public boolean refreshing;
    /**
     * Number of replies still expected in the current batch; finishPending decrements it once per
     * reply.
     */
    public int pendingRequests;

    /**
     * Whether the source data is metric; formatTemp treats it as the source unit system and
     * compares it with the display units.
     */
    public static boolean siUnits;
    /**
     * Refresh period in milliseconds, taken from the config's defaultRefresh seconds.
     */
    public static long refreshInterval;

    /**
     * Action names are prefixed with the package name so that local broadcast receivers can filter
     * on them.
     */
    public static final String conditionsUpdatedAction = ResortApp.packageName + ".conditionsUpdated";
    public static final String forecastUpdatedAction = ResortApp.packageName + ".forecastUpdated";

    /**
     * Lazily created shared instance; see getInstance.
     */
    public static ConditionsManager instance = null;
    /**
     * Time of the last batch that completed without errors; it starts at the epoch so that the
     * first age check in refresh passes.
     */
    public Date lastUpdate;

    /**
     * A single formatter shared by the parse and format steps; each user applies its own pattern
     * immediately before use, because the previous caller may have left a different pattern in
     * place.
     */
    public final SimpleDateFormat dateFormat;
    /**
     * Scratch field reused while forecast days are built in onResponse; each day gets a fresh
     * dictionary assigned here before it is added to forecastList.
     */
    public ConfigDictionary cdItem;

    public ConfigDictionary data;
    public String alertMessage;

    /**
     * forecastUrl is set in loadConditions, currentUrl holds the URL of the reply being parsed,
     * and rtLeaderboardUrl is built from rtUrlTemplate when a configured URL contains
     * "rt-leaderboards".
     */
    public String forecastUrl, currentUrl, rtLeaderboardUrl;
    /**
     * Two %s slots: the resort id and the word "metric" or "imperial".
     */
    public final String rtUrlTemplate;

    /**
     * The four date dictionaries come from the config's data section; each holds a raw "value" and
     * a "format", and collectDaily adds "valueAsDate". liftsAndTrails holds the liftsOpen,
     * trailsOpen and trailsGroomed items.
     */
    public ConfigDictionary forecastDate, conditionsDate, snowDate, otherDate, liftsAndTrails;
    public String statusText;
    /**
     * Every config item that has a non-null sourceKey, in collection order; setValueBySource stops
     * at the first match, so this order decides which item receives a duplicated key.
     */
    public JsonArray sourceItems;
    /**
     * Per-day forecast dictionaries with time, min, max, summary and, for some sources, iconURL
     * and dayName.
     */
    public JsonArray forecastList;
    public ConfigDictionary displayValues;
    /**
     * Replaced by a new ten-slot array on each refresh; slot i holds the icon for forecast day i.
     */
    public Drawable[] dayIcons = null;
    /**
     * Configured number of forecast days; one source format stops adding days at this count.
     */
    public int forecastDays;

    public ConditionsManager() {
        // Built in the constructor, so the final field is set before loadConditions uses it.
        rtUrlTemplate = ResortApp.apiBaseUrl + "resorts/%s/mountain_reports?units=%s";
        dateFormat = new SimpleDateFormat();

        // Reloads on foreground, on a season switch and when lift or trail data changes; the
        // receiver is registered before the first load.
        final IntentFilter intentFilter = new IntentFilter(".appToForeground");
        intentFilter.addAction(".switchSeason");
        intentFilter.addAction(TrailStatus.trailsUpdatedAction);
        intentFilter.addAction(LiftStatus.liftsUpdatedAction);
        ResortApp.localBroadcaster.registerReceiver(new ReceiverCallback(this, 3), intentFilter);

        // Loads the config and, when it exists, starts a forced refresh immediately.
        loadConditions();
    }

    /**
     * Creates the instance on the first call; each later call returns that same object.
     */
    public static ConditionsManager getInstance() {
        if (instance == null) {
            instance = new ConditionsManager();
        }
        return instance;
    }

    /**
     * Clears statusText when any source item has the given sourceKey; one match is enough, so the
     * loop stops there.
     */
    public static void clearStatusForKey(final ConditionsManager refresh, final String key) {
        for (final Object o : refresh.sourceItems.items) {
            if (((ConfigDictionary) o).getString("sourceKey").equals(key)) {
                refresh.statusText = "";
                break;
            }
        }
    }

    /**
     * Copies SAX attribute values into the source items; an item whose derived attribute name is
     * absent from the element keeps its current value.
     */
    public static void applyAttributes(final ConditionsManager refresh, final Attributes attributes, final String suffix) {
        for (final Object o : refresh.sourceItems.items) {
            final ConfigDictionary cdItem = (ConfigDictionary) o;
            String attributeName = cdItem.getString("sourceKey");
            // Strip the suffix length from the source key to get the attribute name
            if (suffix != null && attributeName.length() - suffix.length() > 0) {
                attributeName = attributeName.substring(0, attributeName.length() - suffix.length());
            }
            // The suffix is removed by length only and is not checked against the key's ending:
            // with suffix "AM", both "snowAM" and "snowXY" look up "snow". Keys no longer than the
            // suffix are used unchanged.
            final String value = attributes.getValue(attributeName);
            if (value != null) {
                cdItem.setValue(value, "value");
            }
        }
    }

    /**
     * A failed load still counts as one finished reply, so the batch can complete.
     */
    @Override
    public void onError() {
        incomplete = true;
        finishPending();
    }

    /**
     * Sorts each reply by content type, then by URL and by ResortApp.arAvailability, and writes
     * the parsed fields into the source items or forecastList. Parse failures are caught and mark
     * the batch incomplete, and every path ends in exactly one finishPending call.
     */
    @Override
    public void onResponse(final String content, final String url) {
        SimpleDateFormat format;

        // A null body is treated as a failure; currentUrl is not updated in that case.
        if (content != null) {
            currentUrl = url;
            String html = content;
            // Content is handled as JSON when it either looks like JSON or parses as JSON;
            // anything else goes to the XML path below.
            if (ConfigUtils.looksLikeJson(content) || (ConfigUtils.parseJson(content) != null)) {
                try {
                    ConfigDictionary cd = null;
                    final JsonValue jsonRoot = ConfigUtils.parseJson(content);
                    if (jsonRoot instanceof ConfigDictionary) {
                        cd = (ConfigDictionary) jsonRoot;
                    }
                    // Forecast replies are read according to the arAvailability value. The
                    // remaining URLs fall through the else-if chain below, so the URL-based
                    // branches are reached only when none of the availability checks before them
                    // matched.
                    if (currentUrl.equals(forecastUrl)) {
                        if (ResortApp.arAvailability == 7) {
                            // The raw timestamp is stored as the forecast date value; collectDaily
                            // converts it after parsing.
                            forecastDate.put("value", cd.get("updatedAt"));
                            format = dateFormat;
                            format.applyPattern("y-M-d");
                            // Each summary entry gives a date in y-M-d form, its temperatures, a
                            // snow total formatted in the source units, and an icon name that is
                            // lower-cased for the drawable lookup.
                            final JsonArray summary = cd.getArray("summary");
                            final int count = summary.items.size();
                            for (int i = 0; i < count; i++) {
                                final ConfigDictionary cdDay = (ConfigDictionary) summary.get(i);
                                cdItem = new ConfigDictionary();
                                cdItem.setValue(format.parse(cdDay.getString("valid")), "time");
                                cdItem.setValue(cdDay.getString("dailyHighTemp"), "max");
                                cdItem.setValue(cdDay.getString("overnightLowTemp"), "min");
                                cdItem.setValue("Snow: " + ConfigUtils.formatSnowAmount(cdDay.getFloat("dailySnowTotal"), siUnits), "summary");
                                final String iconName = cdDay.getString("dailyIcon").toLowerCase();
                                dayIcons[i] = ResortApp.getDrawableByName(iconName);
                                forecastList.add(cdItem);
                                // Stops once forecastList holds the configured number of days,
                                // even when the summary contains more entries.
                                if (forecastList.items.size() == forecastDays) {
                                    break;
                                }
                            }
                        } else if (ResortApp.arAvailability == 27) {
                            // All days in the report are added here, and the same reply also
                            // provides current weather, location values and the info comment.
                            JsonArray daysArray = cd.getDictionary("report").getDictionary("forecast").getArray("days");
                            final int count = daysArray.items.size();
                            for (int i = 0; i < count; i ++) {
                                final ConfigDictionary cdDay = (ConfigDictionary)daysArray.get(i);
                                cdItem = new ConfigDictionary();
                                cdItem.setValue(DateParser.parse(cdDay.getString("date")), "time");
                                cdItem.setValue(cdDay.getString("minTemperature"), "min");
                                cdItem.setValue(cdDay.getString("maxTemperature"), "max");
                                cdItem.setValue(cdDay.getString("summary"), "summary");
                                // Hyphens in the icon class become underscores to form a drawable
                                // name, for example "partly-cloudy" becomes "partly_cloudy".
                                final String iconName = cdDay.getDictionary("icon").getString("class").replace("-", "_");
                                dayIcons[i] = ResortApp.getDrawableByName(iconName);
                                forecastList.add(cdItem);
                            }
                            final ConfigDictionary cdFC = cd.getDictionary("report").getDictionary("currentConditions");
                            applyValues(cdFC.getDictionary("weather"));
                            applyValues(cdFC.getDictionary("resortLocations").getDictionary("location"));
                            setValueBySource(cdFC.getDictionary("report").getDictionary("comment").getString("comments"), "info");
                        } else if (ResortApp.arAvailability == 17) {
                            // Days are keyed "0", "1", "2" and so on inside the forecasts object;
                            // the loop ends at the first missing key or once three days are kept.
                            final ConfigDictionary cdForecasts = (ConfigDictionary)cd.get("forecasts");
                            forecastDate.put("value", cdForecasts.get("timestamp"));

                            // Day 1 is skipped; at most three forecast days are kept
                            for (int i = 0;
                                 forecastList.items.size() < 3;
                                 i++) {
                                final ConfigDictionary cdDay = (ConfigDictionary)cdForecasts.get(String.format("%d", i));
                                if (cdDay == null) {
                                    break;
                                }
                                if (i != 1) {
                                    cdItem = new ConfigDictionary();
                                    // Dates are not read from the feed; each kept day is stamped
                                    // with the current time plus one day per day already in the
                                    // list, so keys 0, 2 and 3 become today, tomorrow and the day
                                    // after.
                                    cdItem.put("time", new DateValue(new Date(System.currentTimeMillis() + (ResortApp.dayMillis * forecastList.items.size()))));

                                    final ConfigDictionary cdTemp = cdDay.getDictionary("conditions").getDictionary("temperature");
                                    // Low and high values are optional; a missing one leaves min
                                    // or max unset for that day.
                                    if (cdTemp.map.containsKey("low")) {
                                        cdItem.setValue(cdTemp.getDictionary("low").getString("metric"), "min");
                                    }
                                    if (cdTemp.map.containsKey("high")) {
                                        cdItem.setValue(cdTemp.getDictionary("high").getString("metric"), "max");
                                    }

                                    cdItem.put("summary", cdDay.get("summary"));
                                    // The icon is stored as an image URL; the loop after parsing
                                    // loads it asynchronously.
                                    cdItem.setValue(String.format("https://alpinefx.rwdi.com/images/wx_icons/%s.gif", cdDay.get("iconcode")), "iconURL");
                                    forecastList.add(cdItem);
                                }
                            }

                            // Every snow field is read from its metric sub-value and written to
                            // the source item with the same name.
                            ConfigDictionary cdSnow = (ConfigDictionary) cd.get("snowreport");
                            setValueBySource(cdSnow.get("timestamp"), "last_updated");
                            setValueBySource(cdSnow.get("summary"), "notes");
                            setValueBySource(cdSnow.getDictionary("overnight").get("metric"), "overnight");
                            setValueBySource(cdSnow.getDictionary("past24Hours").get("metric"), "past24Hours");
                            setValueBySource(cdSnow.getDictionary("historical").get("metric"), "historical");
                            setValueBySource(cdSnow.getDictionary("settledBase").get("metric"), "settledBase");
                            setValueBySource(cdSnow.getDictionary("seasonTotal").get("metric"), "seasonTotal");

                            setValueBySource(cdSnow.getDictionary("paris_overnight").get("metric"), "paris_overnight");
                            setValueBySource(cdSnow.getDictionary("paris_24hr").get("metric"), "paris_24hr");
                            setValueBySource(cdSnow.getDictionary("paris_xdays").get("metric"), "paris_xdays");
                            setValueBySource(cdSnow.getDictionary("paris_base").get("metric"), "paris_base");
                            setValueBySource(cdSnow.getDictionary("paris_snowfall").get("metric"), "paris_snowfall");

                            setValueBySource(cdSnow.getDictionary("village_temp").get("metric"), "village_temp");
                        }
                    } else if (ResortApp.arAvailability == 15) {
                        // Only the first element of the items array is used.
                        applyValues((ConfigDictionary)cd.getArray("items").get(0));
                    } else if (ResortApp.arAvailability == 13) {
                        // With this availability value, the file name in the URL chooses which
                        // part of the reply holds the values.
                        if (currentUrl.contains("snow-override.json")) {
                            applyValues(cd);
                        } else if (currentUrl.contains("FCSnowReport.json")) {
                            applyValues((ConfigDictionary)cd.get("Patrol"));
                        } else if (currentUrl.contains("EDM-FallsCreek.json")) {
                            applyValues(cd);
                        }
                    } else if (ResortApp.arAvailability == 7) {
                        applyValues(cd);
                        applyValues(cd.getDictionary("snow_report"));
                    } else if (ResortApp.arAvailability == 3) {
                        // Here the root is expected to be an array, and only its first element is
                        // read.
                        cd = (ConfigDictionary) ((JsonArray) jsonRoot).get(0);
                        setValueBySource(cd.getString("modified"), "modified");
                        setValueBySource(cd.getString("message_of_the_day"), "message_of_the_day");
                        applyValues(cd.getDictionary("snow_conditions"));
                        cd = cd.getDictionary("current_weather").getDictionary("daily");
                        applyValues(cd);
                        // The conditions text comes from the first entry of the daily weather
                        // array.
                        setValueBySource(cd.getArray("weather").getDictionary(0).getString("main"), "conditions");

                    } else if (currentUrl.equals(rtLeaderboardUrl)) {
                        // Values from the mountain report are applied first, and then values from
                        // its first snow report; a key present in both ends up with the snow
                        // report value.
                        cd = cd.getDictionary("mountain_report");
                        applyValues(cd);
                        JsonArray daysArray = cd.getArray("snow_reports");
                        if (daysArray.items.size() > 0) {
                            final ConfigDictionary cdDay = (ConfigDictionary) daysArray.get(0);
                            applyValues(cdDay);
                        }
                    } else if (currentUrl.contains("openweathermap.org")) {
                        applyValues((ConfigDictionary) cd.getArray("weather").get(0));
                        applyValues((ConfigDictionary) cd.get("main"));
                        applyValues((ConfigDictionary) cd.get("wind"));
                        setValueBySource(cd.getString("dt"), "unixDateKey");
                        // The icon code is prefixed with "ow" so that a value such as "10d"
                        // becomes "ow10d".
                        cd = displayValues.getDictionary("weatherIcon");
                        if (cd != null) {
                            cd.setValue("ow" + cd.getString("value"), "value");
                        }
                    } else if (currentUrl.contains("earthnetworks.azure")) {
                        applyValues(cd.getDictionary("observation"));
                    } else if (currentUrl.contains("water.noaa")) {
                        // Appends " Ft" to the primary observed level, for example 4.2 becomes
                        // "4.2 Ft".
                        setValueBySource(String.format("%s Ft", cd.getDictionary("status").getDictionary("observed").get("primary")), "waterLevel");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    incomplete = true;
                }
            } else {
                // Non-JSON, non-forecast replies are matched to their config entry by URL so that
                // the optional blockStart and blockEnd markers can trim the page.
                if (!currentUrl.equals(forecastUrl)) {
                    final String selectedHtml = currentUrl;
                    final JsonArray ja = (JsonArray) config.get("urls");
                    ConfigDictionary cdUrl = null;
                    for (int i = 0, n = ja.items.size(); i < n; i++) {
                        final ConfigDictionary cd = (ConfigDictionary) ja.get(i);
                        if (selectedHtml.equals(cd.getString("url"))) {
                            cdUrl = cd;
                            break;
                        }
                    }
                    // Without a start marker, or when either marker is not found, the whole page
                    // goes to the parser unchanged.
                    final String startStr = cdUrl.getString("blockStart");
                    if (startStr != null && (!startStr.isEmpty())) {
                        final int selectedStart = ConfigUtils.findBlockStart(startStr, html);
                        if (selectedStart >= 0) {
                            final String endStr = cdUrl.getString("blockEnd");
                            // The end marker is searched for from the start position, and its own
                            // length is kept in the extracted block.
                            final int selectedEnd = html.indexOf(endStr, selectedStart);
                            if (selectedEnd >= 0) {
                                // Wrap the configured block so it parses as a single XML document
                                html = "<exx>" + html.substring(selectedStart, selectedEnd + endStr.length()) + "</exx>";
                            }
                        }
                    }
                } else if (ResortApp.arAvailability == 7) {
                    // For a non-JSON forecast reply with this availability value, the issue time
                    // is read and the text is cut to the area element with the configured aac
                    // code.
                    final String forecastArea = config.getString("forecastArea");
                    if (forecastArea != null) {
                        int selectedStart = html.indexOf("<issue-time-utc>");
                        if (selectedStart >= 0) {
                            // The timestamp is the 20 characters right after the tag, because the
                            // tag is 16 characters long and the template string is 36.
                            forecastDate.setValue(html.substring(selectedStart + "<issue-time-utc>".length(), selectedStart + "<issue-time-utc>XXXX-XX-XXTXX:XX:XXZ".length()), "value");
                        }
                        // When the area is not found, the whole reply is parsed.
                        selectedStart = html.indexOf("<area aac=\"" + forecastArea + "\"");
                        if (selectedStart >= 0) {
                            final int selectedEnd = html.indexOf("</area>", selectedStart);
                            if (selectedEnd >= 0) {
                                html = html.substring(selectedStart, selectedEnd + "</area>".length());
                            }
                        }
                    }
                }

                final SAXParserFactory spf = SAXParserFactory.newInstance();
                try {
                    final SAXParser sp = spf.newSAXParser();
                    final XMLReader xr = sp.getXMLReader();
                    // Turns off external general and parameter entities; a reader that does not
                    // support these features throws SAXException, which is ignored so that parsing
                    // still goes ahead.
                    try {
                        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (SAXException ignored) {}
                    // The handler writes directly into this manager's fields.
                    final ConditionsXmlHandler cxh = new ConditionsXmlHandler(ConditionsManager.this);
                    xr.setContentHandler(cxh);
                    final StringReader reader = new StringReader(html);
                    xr.parse(new InputSource(reader));
                } catch (SAXException e) {
                    // The handler ends parsing by throwing an exception with one of these messages
                    html = e.getMessage();
                    // "__DataDone" counts as success. Any other message marks the batch
                    // incomplete, and "__InvalidData" also removes the cached data for the
                    // forecast URL and sets that entry's lastUpdate to the epoch.
                    if (!html.equals("__DataDone")) {
                        if (html.equals("__InvalidData")) {
                            final HashMap h = ResortApp.httpClient.getEntry(forecastUrl);
                            h.remove("data");
                            h.put("lastUpdate", new Date(0));
                        }
                        incomplete = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    incomplete = true;
                }
            }
        } else {
            incomplete = true;
        }

        // Runs for forecast replies even when the body was null or failed to parse; it uses the
        // url argument because currentUrl is not set for a null body.
        if (url.equals(forecastUrl)) {
            collectDaily(forecastDate);
            final SimpleDateFormat dayFormat = dateFormat;
            // "EEEE" gives the full weekday name, for example "Tuesday", which is stored as
            // dayName.
            dayFormat.applyPattern("EEEE");
            int n = 0;
            DateValue dateValue;
            String iconName;
            // n tracks each day's position so that WeatherIconCallback can store the loaded icon
            // for that day.
            for (final Object i2 : forecastList.items) {
                final ConfigDictionary cdDay = (ConfigDictionary) i2;
                dateValue = (DateValue) cdDay.get("time");
                iconName = cdDay.getString("iconURL");
                if (dateValue != null) {
                    cdDay.setValue(dayFormat.format(dateValue.date), "dayName");
                }
                if (iconName != null) {
                    ResortApp.httpClient.loadImage(iconName, new WeatherIconCallback(ConditionsManager.this, n));
                }
                n++;
            }
        }

        finishPending();
    }

    /**
     * For each source item whose sourceKey is a key in data, copies that entry's string into the
     * item's value; keys found in data but not matching any item are ignored.
     */
    public void applyValues(final ConfigDictionary data) {
        String dataKey;
        for (final Object o : sourceItems.items) {
            final ConfigDictionary cdItem = (ConfigDictionary) o;
            dataKey = cdItem.getString("sourceKey");
            if (data.map.containsKey(dataKey)) {
                cdItem.setValue(data.getString(dataKey), "value");
            }
        }
    }

    /**
     * Writes the value into the first source item whose sourceKey equals the given key. sourceKey
     * is never null here because collectItem only adds items that have one.
     */
    public void setValueBySource(final Object value, final String sourceKey) {
        for (final Object o : sourceItems.items) {
            final ConfigDictionary cdItem = (ConfigDictionary) o;
            if (cdItem.getString("sourceKey").equals(sourceKey)) {
                cdItem.setValue(value, "value");
                break;
            }
        }
    }

    /**
     * Parses up to two numbers from the text and formats them in the source units, for example
     * "10-15" gives the first space-separated token of the formatted 10, then "-", then the
     * formatted 15. It returns null when no number is found or parsing throws.
     */
    public static String formatSnow(final String snow) {
        try {
            final float[] f = ConfigUtils.parseNumbers(snow);
            if (f.length > 0) {
                final String snow0 = ConfigUtils.formatSnowAmount(f[0] * 1.0f, siUnits);
                // A third or later number is ignored.
                if (f.length > 1) {
                    return snow0.split( " ")[0] + "-" + ConfigUtils.formatSnowAmount(f[1] * 1.0f, siUnits);
                } else {
                    return snow0;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Wraps the bulletin text in a paragraph with the bulletin class; a missing value is returned
     * as null.
     */
    public String bulletinHtml() {
        String text;
        text = ((ConfigDictionary) displayValues.get("bulletin")).getString("value");

        if (text != null) {
            text = "<p class=\"bulletin\">" + text + "</p>";
        }
        return text;
    }

    /**
     * Returns the item's prompt if it has one. Otherwise it looks up a string resource named from
     * the key plus "_cell", or "_cell_s" in summer, so "snow" becomes "snow_cell". It returns null
     * when there is neither a prompt nor a key.
     */
    public static String cellIconName(final ConfigDictionary cdItem) {
        if (cdItem.map.containsKey("prompt")) {
            return cdItem.getString("prompt");
        } else {
            String key = cdItem.getString("key");
            if ((key != null) && (!key.isEmpty())) {
                key += ResortApp.resortApi.summer? "_cell_s": "_cell";
                return ResortApp.getStringByName(key);
            }
        }
        return null;
    }

    /**
     * Maps the four timestamp names to their date dictionaries and returns the parsed valueAsDate;
     * an unknown name, or a date collectDaily has not filled, gives null.
     */
    public Date getTimestamp(final String key) {
        ConfigDictionary cd = null;
        DateValue dateValue = null;

        if ("forecastTime".equals(key)) {
            cd = forecastDate;
        } else if ("conditionsTime".equals(key)) {
            cd = conditionsDate;
        } else if ("snowTime".equals(key)) {
            cd = snowDate;
        } else if ("otherTime".equals(key)) {
            cd = otherDate;
        }

        if (cd != null) {
            dateValue = (DateValue) cd.get("valueAsDate");
        }
        return (dateValue == null)? null:
                dateValue.date;
    }

    /**
     * Builds the display string for an item, choosing the formatting by the prefix of its key.
     * Lifts and trails use the live status data, while temp, snow and wind values are converted to
     * the display units. It returns null when there is nothing to show.
     */
    public String formatValue(final ConfigDictionary cd) {
        String key = cd.getString("key");
        // "key" takes priority over "displayKey"; when both are missing or empty, the raw value is
        // returned as it is.
        if (key == null) {
            key = cd.getString("displayKey");
        }
        if ((key == null) || key.isEmpty()) {
            return cd.getString("value");
        }

        ConfigDictionary cdTmp;
        // An item with a liftName shows that lift's status; an item without one shows the open
        // count over the total number of lifts, and "??" means the named lift was not found.
        if (key.startsWith("liftsOpen")) {
            final String liftName = cd.getString("liftName");
            if (liftName != null) {
                cdTmp = LiftStatus.getInstance().findLift(liftName);
                if (cdTmp != null) {
                    final int status = cdTmp.getInt("status");
                    String lifts = LiftStatus.statusNames[status];
                    // Hours come from liftHours when that field is present, otherwise from times.
                    final String hours = cdTmp.getString((cdTmp.getString("liftHours") == null)? "times": "liftHours");
                    // Status 1 gives "name (hours)" and status 0 gives "name (Hours hours)"; any
                    // other status shows the status name alone.
                    if (status == 1) {
                        lifts += " (" + hours + ")";
                    } else if (status == 0) {
                        lifts += " (Hours " + hours + ")";
                    }
                    return lifts;
                } else {
                    return "??";
                }
            } else {
                return liftsOpenText("");
            }
        } else if (key.startsWith("trailsOpen")) {
            return formatTrails(liftsAndTrails.getDictionary("trailsOpen").getString("value"), "");
        } else if (key.startsWith("trailsGroomed")) {
            return formatTrails(liftsAndTrails.getDictionary("trailsGroomed").getString("value"), "");
        } else {
            // Other keys read their value from displayValues; the temp, snow and wind prefixes get
            // unit-aware formatting.
            cdTmp = displayValues.getDictionary(key);
            if (cdTmp != null) {
                final String keyValue = cdTmp.getString("value");
                if (keyValue != null) {
                    if (key.startsWith("temp")) {
                        return formatTemp(keyValue, true);
                    } else if (key.startsWith("snow")) {
                        return formatSnow(keyValue);
                    } else if (key.startsWith("wind")) {
                        // Uses the same two-number scheme as formatSnow, so "5-10" gives the first
                        // token of the formatted 5, then "-", then the formatted 10.
                        try {
                            final float[] f = ConfigUtils.parseNumbers(keyValue);
                            if (f.length > 0) {
                                final String wind0 = ConfigUtils.formatWindSpeed(f[0], siUnits);
                                if (f.length > 1) {
                                    return wind0.split(" ")[0] + "-" + ConfigUtils.formatWindSpeed(f[1], siUnits);
                                } else {
                                    return wind0;
                                }
                            }
                        } catch (Exception ignored) {}
                    } else if (keyValue.length() > 0) {
                        // Any other text has its first letter upper-cased, for example "powder"
                        // becomes "Powder".
                        return keyValue.substring(0, 1).toUpperCase() + keyValue.substring(1);
                    }

                }
            }
        }
        return null;
    }

    /**
     * Called once per finished reply. Only the call that brings the count to zero runs the
     * end-of-batch work, but the conditionsUpdated broadcast is sent on every call so the screen
     * can show partial results.
     */
    public void finishPending() {
        TrailStatus td;
        if (--pendingRequests == 0) {
            if (incomplete) {
                // A batch with any failure leaves lastUpdate unchanged, so a later non-forced
                // refresh may start again sooner.
                ResortApp.showToast(0,"Conditions information may be incomplete");
            } else {
                lastUpdate = new Date();
            }

            // In winter with this availability value, a synthetic snow3 item is built from snow1
            // and snow2 as a range from the lower to the higher value.
            if ((ResortApp.arAvailability == 7) && (!ResortApp.resortApi.summer)) {
                final int n1 = displayValues.getDictionary("snow1").getInt("value");
                final int n2 = displayValues.getDictionary("snow2").getInt("value");
                String day3;
                // For example, n1 = 5 and n2 = 2 give "2-5", while equal values of 3 give "3".
                if (n1 != n2) {
                    day3 = String.format("%d-%d", (n1 > n2)? n2: n1, (n1 > n2)? n1: n2);
                } else {
                    day3 = String.format("%d", n1);
                }
                final ConfigDictionary cdSnow3 = new ConfigDictionary();
                cdSnow3.setValue("snow3", "displayKey");
                cdSnow3.setValue(day3, "value");
                displayValues.put("snow3", cdSnow3);
            }

            // When the snow or other date has no value, it reuses the parsed conditions date, so
            // getTimestamp still has a date for those keys.
            collectDaily(conditionsDate);
            if (snowDate.getString("value") != null) {
                collectDaily(snowDate);
            } else {
                snowDate.put("valueAsDate", conditionsDate.get("valueAsDate"));
            }
            if (otherDate.getString("value") != null) {
                collectDaily(otherDate);
            } else {
                otherDate.put("valueAsDate", conditionsDate.get("valueAsDate"));
            }

            // The alert is set when isSameDay accepts the snow timestamp and the trigger item's
            // value is above the threshold; otherwise it is cleared.
            final ConfigDictionary cdTrigger = (ConfigDictionary) config.get("triggerDictionary");
            if (cdTrigger != null) {
                final String oldMessage = alertMessage;
                final float f = displayValues.getDictionary(cdTrigger.getString("key")).getFloat("value");
                if (ConfigUtils.isSameDay(null, getTimestamp("snowTime")) && (f > cdTrigger.getFloat("triggerThreshold"))) {
                    alertMessage = formatValue(cdTrigger) + " " + cdTrigger.getString("prompt");
                    ResortApp.getDrawableByName(cdTrigger.getString("alertImage"));
                } else {
                    alertMessage = null;
                }
                // The tile broadcast is sent only when the alert appears or disappears, not when
                // its text changes.
                if (((oldMessage == null) && (alertMessage != null)) ||
                    ((oldMessage != null) && (alertMessage == null))) {
                    ResortApp.broadcastAction(".tileMessageUpdated");
                }
            }

            // Items that have a sourceKey but received no value fall back to the counts kept by
            // LiftStatus and TrailStatus.
            final ConfigDictionary cdLiftsOpen = (ConfigDictionary) liftsAndTrails.get("liftsOpen");
            if (cdLiftsOpen.map.containsKey("sourceKey") && (cdLiftsOpen.getString("value") == null)) {
                cdLiftsOpen.put("value", LiftStatus.openCount);
            }

            ConfigDictionary cdTrails = (ConfigDictionary) liftsAndTrails.get("trailsOpen");
            if (cdTrails.map.containsKey("sourceKey") && (cdTrails.getString("value") == null)) {
                td = TrailStatus.getInstance();
                cdTrails.put("value", td.openCount);
            }

            cdTrails = (ConfigDictionary) liftsAndTrails.get("trailsGroomed");
            if (cdTrails.map.containsKey("sourceKey") && (cdTrails.getString("value") == null)) {
                td = TrailStatus.getInstance();
                cdTrails.put("value", td.groomedCount);
            } else {
                // A groomed value taken from the source is reduced to its first number, for
                // example "12 of 40" becomes "12"; with no number in it, the text stays unchanged.
                final String intString = cdTrails.getString("value");
                final ArrayList<String> values = new ArrayList<String>(2);

                if (intString != null) {
                    Matcher m = ConfigUtils.numberPattern.matcher(intString);
                    while (m.find()) {
                        values.add(m.group());
                    }
                }

                final String[] trailMatches = (String[]) values.toArray(new String[values.size()]);
                if (trailMatches.length > 0) {
                    cdTrails.setValue(trailMatches[0], "value");
                }
            }
            // Cleared only after all replies are in, so refresh can start the next batch.
            refreshing = false;
        }
        ResortApp.broadcastAction(conditionsUpdatedAction);
    }

    /**
     * Converts the raw value to valueAsDate. A "unixTime" format is read as seconds, so 1000
     * becomes 1,000,000 ms. A value ending in "Z" goes to DateParser, and anything else is parsed
     * with the item's own format pattern. A null value leaves the item unchanged, and a parse
     * failure is printed and skipped.
     */
    public void collectDaily(final ConfigDictionary cdDaily) {
        final String dateValue = cdDaily.getString("value");
        if (dateValue != null) {
            if (cdDaily.getString("format").equals("unixTime")) {
                cdDaily.setValue(new Date(cdDaily.getLong("value") * 1000L), "valueAsDate");
                return;
            } else if (dateValue.endsWith("Z")) {
                cdDaily.setValue(DateParser.parse(dateValue), "valueAsDate");
                return;
            }
            final SimpleDateFormat format = dateFormat;
            format.applyPattern(cdDaily.getString("format"));
            try {
                cdDaily.setValue(format.parse(dateValue), "valueAsDate");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the open count over the total number of lifts, for example "12/20" plus the
     * qualifier, or null when no open count is known.
     */
    public String liftsOpenText(final String qualifier) {
        final String liftsOpen = liftsAndTrails.getDictionary("liftsOpen").getString("value");
        if (liftsOpen != null) {
            return String.format("%s/%d%s", liftsOpen, LiftStatus.getInstance().totalLifts, qualifier);
        }
        return null;
    }

    /**
     * Icon name suffixes held in a fixed order; the positions holding empty strings map to no
     * suffix.
     */
    public static final String[] iconSuffixes = {
        "_sunny", "_clear", "_partly_cloudy", "_cloudy", "", "_haze", "", "_light_rain", "_wind", "_fog",
        "_showers", "_rain", "_dust", "_frost", "_snow", "_storm", "_light_showers", "_heavy_showers",
        "_tropicalcyclone",
    };

    /**
     * Adds an item only when it exists and has a non-null sourceKey. Its displayKey, if any,
     * indexes the same object in displayValues, and a repeated displayKey replaces the earlier
     * entry.
     */
    public static void collectItem(final ConfigDictionary cd, final JsonArray sourceItems, final ConfigDictionary displayValues) {
        if ((cd != null) && (cd.getString("sourceKey") != null)) {
            sourceItems.add(cd);
            if (cd.map.containsKey("displayKey")) {
                displayValues.put(cd.getString("displayKey"), cd);
            }
        }
    }

    /**
     * Parses the temperature, converts it between Fahrenheit and Celsius when display units differ
     * from siUnits, and formats it. Empty or unparseable input gives "". With convert set, metric
     * output keeps one decimal place.
     */
    public String formatTemp(String sTemp, final boolean convert) {
        float temp;
        if ((sTemp != null) && (!sTemp.isEmpty())) {
            temp = new StringValue(sTemp).floatValue();
        } else {
            temp = Float.NaN;
        }
        final boolean sourceMetric = siUnits;
        final boolean showUnit = config.getBoolean("showTempUnit");
        if (Float.isNaN(temp)) {
            return "";
        }
        final boolean metric = ConfigUtils.metricUnits;
        // Convert between Fahrenheit and Celsius when display units differ from source units
        if (metric != sourceMetric) {
            if (metric) {
                temp = (temp - 32.0f) * 0.5555f;
            } else {
                temp = temp / 0.5555f + 32.0f;
            }
        }
        // With showTempUnit, metric gives "10.0 °C" (convert) or "10 °C", and imperial gives "50
        // °F"; without it, only the degree sign follows the number.
        if (showUnit) {
            return String.format(metric ? (convert ? "%.1f \u00b0C" : "%.0f \u00b0C") : "%.0f \u00b0F", temp);
        }
        return String.format(metric && convert ? "%.1f \u00b0" : "%.0f \u00b0", temp);
    }

    /**
     * Reads the season's config, computes the refresh period, rewrites the leaderboard URL,
     * collects the source items, chooses the forecast URL and finally forces a refresh. When no
     * config is found, the manager stays inert.
     */
    public void loadConditions() {
        // The epoch start makes the first age check in refresh pass.
        lastUpdate = new Date(0);
        config = (ConfigDictionary)ConfigUtils.loadConfig(null, ResortApp.resortApi.summer?
            "Conditions_summer": "Conditions");
        if (config != null) {
            ConfigDictionary cd;
            siUnits = config.getBoolean("SIUnits");
            final NumberValue defaultRefresh = (NumberValue) config.get("defaultRefresh");
            // defaultRefresh is in seconds, so 600 becomes 600000 ms; without it the period is
            // 1800000 ms.
            refreshInterval = (defaultRefresh != null) ? defaultRefresh.longValue * 1000L : 1800000L;

            for (final Object o : config.getArray("urls").items) {
                cd = (ConfigDictionary) o;
                // The matching config entry's URL is replaced with the built one, so that refresh
                // loads it and onResponse can recognise its reply by comparing it with
                // rtLeaderboardUrl.
                if (cd.getString("url").contains("rt-leaderboards")) {
                    final Object[] urlArgs = new Object[2];
                    urlArgs[0] = ResortApp.resortApi.getResortId();
                    urlArgs[1] = siUnits?"metric": "imperial";
                    rtLeaderboardUrl = String.format(rtUrlTemplate, urlArgs);
                    cd.setValue(rtLeaderboardUrl, "url");
                    break;
                }
            }
            data = (ConfigDictionary)config.get("data");
            if (data != null) {
                forecastDate = (ConfigDictionary)data.get("forecastDate");
                conditionsDate = (ConfigDictionary)data.get("conditionsDate");
                snowDate = (ConfigDictionary)data.get("snowDate");
                otherDate = (ConfigDictionary)data.get("otherDate");

                // The forecast list is sized to the configured number of days.
                forecastDays = data.getDictionary("forecasts").getInt("numberOfDays");
                forecastList = new JsonArray(forecastDays);

                liftsAndTrails = (ConfigDictionary)data.get("liftsAndTrails");

                // Items are gathered into new containers and assigned to the fields only at the
                // end, in this order: dates, info, areas, text sets, lifts and trails, web sets,
                // then special items.
                final JsonArray tiSourceItems = new JsonArray(50);
                final ConfigDictionary tiDisplayValues = new ConfigDictionary();

                collectItem((ConfigDictionary)data.get("conditionsDate"), tiSourceItems, tiDisplayValues);
                collectItem((ConfigDictionary)data.get("snowDate"), tiSourceItems, tiDisplayValues);
                collectItem((ConfigDictionary)data.get("otherDate"), tiSourceItems, tiDisplayValues);
                for (final Object o : data.getArray("info").items) {
                    final ConfigDictionary cdi = (ConfigDictionary) o;
                    collectItem(cdi, tiSourceItems, tiDisplayValues);
                }
                ConfigDictionary cdOvernight;
                for (final Object o : data.getArray("areas").items) {
                    final ConfigDictionary cdArea = (ConfigDictionary) o;
                    final JsonArray jaSnow = (JsonArray)cdArea.get("snow");
                    if (jaSnow != null) {
                        for (final Object o6 : jaSnow.items) {
                            cdOvernight = (ConfigDictionary) o6;
                            collectItem(cdOvernight, tiSourceItems, tiDisplayValues);
                        }
                    }
                    collectItem((ConfigDictionary)cdArea.get("areaName"), tiSourceItems, tiDisplayValues);
                    collectItem((ConfigDictionary)cdArea.get("temperature"), tiSourceItems, tiDisplayValues);
                    collectItem((ConfigDictionary)cdArea.get("wind"), tiSourceItems, tiDisplayValues);
                    collectItem((ConfigDictionary)cdArea.get("precis"), tiSourceItems, tiDisplayValues);
                }
                final JsonArray textSets = data.getArray("textSets");
                if (textSets != null) {
                    for (final Object o7 : textSets.items) {
                        final ConfigDictionary textSet = (ConfigDictionary) o7;
                        collectItem((ConfigDictionary) textSet.get("title"), tiSourceItems, tiDisplayValues);
                        for (final Object o8 : textSet.getArray("items").items) {
                            final ConfigDictionary textItem = (ConfigDictionary) o8;
                            collectItem(textItem, tiSourceItems, tiDisplayValues);
                        }
                    }
                }
                // Every liftsAndTrails entry is also a source item, so replies can fill the lift
                // and trail counts directly.
                for (final ConfigDictionary cdItem : (Collection<ConfigDictionary>) liftsAndTrails.map.values()) {
                    collectItem(cdItem, tiSourceItems, tiDisplayValues);
                }
                final JsonArray jaWebSets = data.getArray("webSets");
                if (jaWebSets != null) {
                    for (final Object o9 : jaWebSets.items) {
                        cdOvernight = (ConfigDictionary) o9;
                        collectItem(cdOvernight, tiSourceItems, tiDisplayValues);
                    }
                }
                final ConfigDictionary specialItems = data.getDictionary("specialItems");
                if (specialItems != null) {
                    for (final ConfigDictionary cdItem : (Collection<ConfigDictionary>) specialItems.map.values()) {
                        collectItem(cdItem, tiSourceItems, tiDisplayValues);
                    }
                }
                sourceItems = tiSourceItems;
                displayValues = tiDisplayValues;

                String urlTemplate;
                final ResortConfig cr = ResortApp.resortApi;
                final int n = forecastDays;
                final ConfigDictionary cdr = cr.resort;
                // The summer weather URL is used only in summer and only when it is configured;
                // otherwise the regular one is used.
                if ((!cr.summer) || (cdr.get("summerWeatherURL") == null)) {
                    urlTemplate = cdr.getString("weatherURL");
                } else {
                    urlTemplate = cdr.getString("summerWeatherURL");
                }
                // Without a configured weather URL, the forecast comes from a National Weather
                // Service forecast request built from the resort's latitude, longitude and day
                // count.
                if ((urlTemplate == null) || urlTemplate.isEmpty()) {
                    forecastUrl ="https://graphical.weather.gov/xml/SOAP_server/ndfdSOAPclientByDay.php?whichClient=NDFDgenByDay&lat=" +
                                 cdr.getString("latitude") + "&lon=" + cdr.getString("longitude") + "&format=24+hourly&numDays=" +
                                 Integer.toString(n) + "&Submit=Submit";
                }
                else {
                    forecastUrl = urlTemplate;
                }
            }
            refresh(true);
        }
    }

    public String formatTrails(final String value, final String suffix) {
        if (value != null) {
            if (!config.getBoolean("hidetrailstotal")) {
                final TrailStatus trails = TrailStatus.getInstance();
                if (trails.totalTrails > 0) {
                    return String.format("%s/%d%s", value, trails.totalTrails, suffix);
                }
            }
            return value + suffix;
        }
        return null;
    }

    /**
     * Starts a new batch when no batch is running and the data is older than the allowed age; a
     * forced call uses an age of 0. It returns whether a batch is now in progress.
     */
    public boolean refresh(final boolean forced) {
        if (config != null) {
            long maxage;
            ConfigDictionary cdData;

            // Non-forced calls use the user's refresh preference as the maximum age, and the same
            // value is passed to the HTTP loads.
            maxage = (forced? 0: AppPreferences.getRefreshInterval("pref_refreshConditions"));
            if ((!refreshing) && (System.currentTimeMillis() - lastUpdate.getTime() > maxage)) {
                forecastList.clear();
                // Old values are cleared before the network check, so with no connection the items
                // stay empty until the next successful batch.
                dayIcons = new Drawable[10];
                for (final Object o : sourceItems.items) {
                    final ConfigDictionary cdItem = (ConfigDictionary) o;
                    cdItem.remove("value");
                }

                // Lift and trail status are also refreshed without forcing, so their own age
                // checks apply.
                if (ResortApp.isNetworkAvailable()) {
                    LiftStatus.getInstance().refresh(false);
                    TrailStatus.getInstance().refresh(false);

                    final JsonArray urls = (JsonArray) config.get("urls");
                    incomplete = false;
                    refreshing = true;
                    // One reply is expected for the forecast plus one per configured URL, and the
                    // count is set before any load is started.
                    pendingRequests = 1 + urls.items.size();
                    ResortApp.httpClient.load(this, forecastUrl, null, maxage);
                    // Per-URL headers from the config are passed along with each request.
                    for (final Object o2 : urls.items) {
                        cdData = (ConfigDictionary) o2;
                        ResortApp.httpClient.load(this, cdData.getString("url"), (ConfigDictionary)cdData.get("headers"), maxage);
                    }
                } else {
                    ResortApp.showNoInternetAlert("Current conditions not available");
                }
            }
            // Also true when a batch started earlier is still running.
            return refreshing;
        } else {
            return false;
        }
    }
}
