package app.core;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import com.welriria.SNOWKING.R;

import ee.UrlCacheDelegate;
import model.ConfigDictionary;
import model.JsonArray;
import model.JsonValue;
import model.NumberValue;

/**
 * Lift status: the lifts of the resort's Lifts config with the state LiftStatusParser reads from
 * the lift feed (its layout chosen by the site type, ResortApp.arAvailability), grouped for the
 * lift list, with the open and total counts. liftsUpdatedAction is broadcast after every load.
 */
public final class LiftStatus implements UrlCacheDelegate {
    public static final String liftsUpdatedAction = ResortApp.packageName + ".liftsUpdated";

    /** Indexed by the status codes the parser writes: 0 closed, 1 open, 2 on hold, 3 delayed, 4 unknown, 5 scheduled, 6 automatic. */
    public static final String[] statusNames = {"Closed", "Open", "On Hold", "Delayed", "Unknown", "Scheduled", "Automatic"};
    public static final int[] statusColors = {0xFFD32F2F, 0xFF2E7D32, 0xFFF9A825, 0xFFEF6C00, 0xFF757575, 0xFF1565C0, 0xFF00897B};

    /** Milliseconds; the config's defaultRefresh (seconds) when given. */
    public static long refreshInterval = 600000L;
    /** Open lifts of the last load, null before the first. */
    public static NumberValue openCount;
    /** A fixed page title from the config, shown in place of the dated one. */
    public static String statusTitle;

    private static LiftStatus instance;

    public ConfigDictionary config;
    /** Every lift: the configured ones, with the feed's values merged in, then lifts only the feed names. */
    public final JsonArray lifts = new JsonArray();
    /** {groupName, lifts[]} for the list, hidden lifts left out. */
    public JsonArray liftGroups = new JsonArray();
    /** The lift fields the detail dialog lists, in order. */
    public JsonArray detailKeys = new JsonArray();
    public int totalLifts, liftTotal;
    /** True when lift lengths and rises in the config are metric. */
    public boolean units;
    /** updateTime is the same date under another caller's name. */
    public Date statusDate, updateTime;
    public Date lastUpdate = new Date(0);
    public boolean refreshing;

    // Read and written by LiftStatusParser while a feed is parsed: it adds the feed's lifts through
    // liftList and updates known ones in availability.lifts.
    public final LiftList liftList = new LiftList(), availability = liftList;
    public String lastUpdated;
    public String hoursElement;
    public String currentArea;

    public static LiftStatus getStatus() {
        return getInstance();
    }

    public static LiftStatus getInstance() {
        if (instance == null) {
            instance = new LiftStatus();
        }
        return instance;
    }

    public LiftStatus() {
        config = (ConfigDictionary) ConfigUtils.loadConfig(null, ResortApp.resortApi.summer ? "Lifts_summer" : "Lifts");
        if (config != null) {
            statusTitle = config.getString("statusTitle");
            units = config.getBoolean("SIUnits");
            hoursElement = config.getString("hoursElement");
            if (config.getArray("detailKeys") != null) {
                detailKeys = config.getArray("detailKeys");
            }
            if (config.get("defaultRefresh") != null) {
                refreshInterval = config.getLong("defaultRefresh") * 1000L;
            }
            resetLifts();
            buildGroups();
            // no feed read yet: the conditions' summary waits for one
            openCount = null;
        }
    }

    /**
     * Loads the lift feed unless a load is running or, when not forced, the last one is younger
     * than the refresh setting. Returns true while a load is under way.
     */
    public boolean refresh(boolean forced) {
        String url = (config != null) ? config.getString("url") : null;
        if (url == null || refreshing) {
            return false;
        }
        long maxAge = forced ? 0 : AppPreferences.getRefreshInterval("pref_refreshLifts");
        if (System.currentTimeMillis() - lastUpdate.getTime() > maxAge) {
            refreshing = true;
            ResortApp.httpClient.load(this, url, config.getDictionary("headers"), maxAge);
        }
        return refreshing;
    }

    public boolean load(boolean forced) {
        return refresh(forced);
    }

    @Override
    public void onResponse(String content, String url) {
        refreshing = false;
        lastUpdate = new Date();
        resetLifts();
        lastUpdated = null;
        currentArea = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(new LiftStatusParser(this));
            reader.parse(new InputSource(new StringReader(content)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        statusDate = updateTime = parseDate(lastUpdated);
        buildGroups();
        ResortApp.broadcastAction(liftsUpdatedAction);
    }

    @Override
    public void onError() {
        refreshing = false;
        ResortApp.broadcastAction(liftsUpdatedAction);
    }

    /** The lift list as the parser sees it. */
    public final class LiftList {
        public final ArrayList lifts = LiftStatus.this.lifts.items;

        /**
         * A lift from the feed. It takes the place of the configured lift with its liftID,
         * keeping the configured values the feed leaves out, or else joins the list.
         */
        public void addLift(ConfigDictionary lift) {
            lift.setValue(true, "inFeed");
            String liftID = lift.getString("liftID");
            for (int i = 0; i < lifts.size(); i++) {
                ConfigDictionary known = (ConfigDictionary) lifts.get(i);
                if (liftID != null && liftID.equals(known.getString("liftID"))) {
                    for (Object key : known.map.keySet()) {
                        if (!lift.map.containsKey(key)) {
                            lift.map.put(key, known.map.get(key));
                        }
                    }
                    lifts.set(i, lift);
                    return;
                }
            }
            lifts.add(lift);
        }
    }

    /** Joins a lift's opening and closing times into the "times" the lists show. */
    public static void prepareLift(ConfigDictionary lift) {
        String open = lift.getString("openTime");
        String close = lift.getString("closeTime");
        if (open != null && !open.isEmpty()) {
            lift.setValue((close != null && !close.isEmpty()) ? open + " - " + close : open, "times");
        }
    }

    /** The lift with this liftID or name. */
    public ConfigDictionary findLift(String name) {
        for (Object o : lifts.items) {
            ConfigDictionary lift = (ConfigDictionary) o;
            if (name != null && (name.equals(lift.getString("liftID")) || name.equals(lift.getString("name")))) {
                return lift;
            }
        }
        return null;
    }

    /** The lift whose base is within 60 m of the position: a lift being boarded. */
    public ConfigDictionary findLift(double lon, double lat) {
        return findLiftAt(lat, lon, false, 0.00055555);
    }

    /** The lift whose top is within 60 m of the position: a lift being left. */
    public ConfigDictionary findLiftExit(double lon, double lat) {
        return findLiftAt(lat, lon, true, 0.00055555);
    }

    /** The lift whose top is nearest, within 250 m. */
    public ConfigDictionary findLiftNear(double lat, double lon) {
        return findLiftAt(lat, lon, true, 0.0022222);
    }

    /** The lift whose top (or base) point is nearest the position, within radius degrees. */
    public ConfigDictionary findLiftAt(double lat, double lon, boolean top, double radius) {
        ConfigDictionary best = null;
        double bestDistance = radius * radius;
        for (Object o : lifts.items) {
            ConfigDictionary lift = (ConfigDictionary) o;
            JsonValue value = lift.get(top ? "topPoint" : "basePoint");
            if (value instanceof LiftPoint) {
                LiftPoint point = (LiftPoint) value;
                double distance = (point.originX - lat) * (point.originX - lat) + (point.originY - lon) * (point.originY - lon);
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    best = lift;
                }
            }
        }
        return best;
    }

    /** Fresh copies of the configured lifts, their "lat, lon" points read into LiftPoints. */
    private void resetLifts() {
        lifts.clear();
        JsonArray configured = config.getArray("lifts");
        if (configured != null) {
            for (Object o : configured.items) {
                ConfigDictionary lift = new ConfigDictionary();
                lift.map.putAll(((ConfigDictionary) o).map);
                for (String key : new String[] {"topPoint", "basePoint"}) {
                    String text = lift.getString(key);
                    if (text != null) {
                        String[] parts = text.split(",");
                        LiftPoint point = new LiftPoint();
                        point.originX = Double.parseDouble(parts[0].trim());
                        point.originY = Double.parseDouble(parts[1].trim());
                        lift.put(key, point);
                    }
                }
                lifts.add(lift);
            }
        }
    }

    private void buildGroups() {
        JsonArray groups = new JsonArray();
        int open = 0;
        int total = 0;
        for (Object o : lifts.items) {
            ConfigDictionary lift = (ConfigDictionary) o;
            if (lift.getBoolean("hidden")) {
                continue;
            }
            if (lift.getString("name") == null) {
                lift.setValue(lift.getString("liftID"), "name");
            }
            if (lift.get("liftImage") == null) {
                lift.setValue(R.drawable.lift, "liftImage");
            }
            total++;
            if (lift.getInt("status") == 1) {
                open++;
            }
            String groupName = lift.getString("groupName");
            if (groupName == null) {
                groupName = lift.getString("groupKey");
            }
            if (groupName == null) {
                groupName = "Lifts";
            }
            ConfigDictionary group = null;
            for (Object g : groups.items) {
                if (groupName.equals(((ConfigDictionary) g).getString("groupName"))) {
                    group = (ConfigDictionary) g;
                }
            }
            if (group == null) {
                group = new ConfigDictionary();
                group.setValue(groupName, "groupName");
                group.setValue(new JsonArray(), "lifts");
                groups.add(group);
            }
            group.getArray("lifts").add(lift);
        }
        liftGroups = groups;
        totalLifts = liftTotal = total;
        openCount = new NumberValue(open);
    }

    /** The feed's update time, in the config's dateFormat when given, else ISO 8601. */
    private Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String pattern = config.getString("dateFormat");
        if (pattern == null) {
            return DateParser.parse(text.trim());
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
