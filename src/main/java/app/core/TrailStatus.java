package app.core;

import android.graphics.Paint;

import java.util.Date;

import ee.UrlCacheDelegate;
import model.ConfigDictionary;
import model.JsonArray;
import model.JsonValue;
import model.PathSegment;

/**
 * Trail status: the trail groups of the resort's Trails config with the state its status feed
 * gives each trail (runStatus 0 closed, 1 open; groomed; snowmaking; nightSkiing; comment), the
 * open, groomed and total counts, and the map's trail paints. trailsUpdatedAction is broadcast
 * after every load.
 */
public final class TrailStatus implements UrlCacheDelegate {
    public static final String trailsUpdatedAction = ResortApp.packageName + ".trailsUpdated";

    /** Milliseconds; the config's defaultRefresh (seconds) when given. */
    public static long refreshInterval = 1800000L;

    /** Per map: the key of a trail's "x,y:x,y" point string, and the key its parsed path is kept under. */
    public static final String[] trailPointKeys = {"points0", "points1", "points2", "points3", "points4", "points5"};
    public static final String[] shapeKeys = {"shape0", "shape1", "shape2", "shape3", "shape4", "shape5"};

    public static final Paint closedPaint = strokePaint(0xFFD32F2F);
    public static final Paint groomedPaint = strokePaint(0xFF2E7D32);
    public static final Paint trailPaint = strokePaint(0xFF1565C0);

    private static TrailStatus instance;

    public ConfigDictionary config;
    /** {groupName, trails[]} as the trail list shows them. */
    public JsonArray trailGroups = new JsonArray();
    /** Every trail of every group, for the map. */
    public JsonArray trailData = new JsonArray();
    /** Open and groomed trails of the last feed, null before the first. */
    public Integer openCount, groomedCount;
    public int totalTrails;
    public boolean hideStatusIcon;
    public Date updatedDate;
    /** When the map last told the update time (ms). */
    public long lastUpdate;
    public Date loadTime = new Date(0);
    public boolean refreshing;

    public static TrailStatus getInstance() {
        if (instance == null) {
            instance = new TrailStatus();
        }
        return instance;
    }

    public TrailStatus() {
        config = (ConfigDictionary) ConfigUtils.loadConfig(null, ResortApp.resortApi.summer ? "Trails_summer" : "Trails");
        if (config != null) {
            hideStatusIcon = config.getBoolean("hideStatusIcon");
            if (config.get("defaultRefresh") != null) {
                refreshInterval = config.getLong("defaultRefresh") * 1000L;
            }
            apply(null);
            openCount = groomedCount = null;
        }
    }

    /** As LiftStatus.refresh: loads the feed when due, true while a load is under way. */
    public boolean refresh(boolean forced) {
        String url = (config != null) ? config.getString("url") : null;
        if (url == null || refreshing) {
            return false;
        }
        long maxAge = forced ? 0 : AppPreferences.getRefreshInterval("pref_refreshTrails");
        if (System.currentTimeMillis() - loadTime.getTime() > maxAge) {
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
        loadTime = new Date();
        JsonValue feed = (content != null) ? ConfigUtils.parseConfig(content) : null;
        apply(feed instanceof ConfigDictionary ? (ConfigDictionary) feed : null);
        ResortApp.broadcastAction(trailsUpdatedAction);
    }

    @Override
    public void onError() {
        refreshing = false;
        ResortApp.broadcastAction(trailsUpdatedAction);
    }

    /** Copies the configured groups, puts each feed trail's values on the trail of that name, and counts. */
    private void apply(ConfigDictionary feed) {
        ConfigDictionary states = new ConfigDictionary();
        if (feed != null && feed.getArray("trails") != null) {
            for (Object o : feed.getArray("trails").items) {
                states.put(((ConfigDictionary) o).getString("name"), o);
            }
            updatedDate = DateParser.parse(feed.getString("updated"));
        }
        JsonArray groups = new JsonArray();
        JsonArray all = new JsonArray();
        int open = 0, groomed = 0;
        for (Object g : config.getArray("trailGroups").items) {
            ConfigDictionary group = new ConfigDictionary();
            group.setValue(((ConfigDictionary) g).getString("groupName"), "groupName");
            JsonArray trails = new JsonArray();
            for (Object t : ((ConfigDictionary) g).getArray("trails").items) {
                ConfigDictionary trail = new ConfigDictionary();
                trail.map.putAll(((ConfigDictionary) t).map);
                ConfigDictionary state = states.getDictionary(trail.getString("name"));
                if (state != null) {
                    trail.map.putAll(state.map);
                }
                cacheShapes(trail);
                if (trail.getInt("runStatus") >= 1) {
                    open++;
                }
                if (trail.getInt("groomed") > 0) {
                    groomed++;
                }
                trails.add(trail);
                all.add(trail);
            }
            group.setValue(trails, "trails");
            groups.add(group);
        }
        trailGroups = groups;
        trailData = all;
        openCount = open;
        groomedCount = groomed;
        totalTrails = all.items.size();
    }

    /** Each map's "x,y:x,y" point string as the path the trail map draws (kind 1 when fully groomed); a trail with one has hasPath. */
    private static void cacheShapes(ConfigDictionary trail) {
        for (int m = 0; m < trailPointKeys.length; m++) {
            String points = trail.getString(trailPointKeys[m]);
            if (points != null && points.contains(":")) {
                PathSegment shape = new PathSegment(points.split(":"));
                shape.kind = trail.getInt("groomed") == 1 ? 1 : 0;
                trail.put(shapeKeys[m], shape);
                trail.putBoolean(true, "hasPath");
            }
        }
    }

    private static Paint strokePaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(color);
        return paint;
    }
}
