/*
 * Turns stored GPS sample logs into daily ski-run records and season totals, and draws them as
 * bitmaps. The shared INSTANCE keeps the day and season log lists, their TrackStats, a cache of
 * computed logs guarded by LOCK, and a single-thread executor that fills the lists in the
 * background. saveLog hands raw samples to createLog, which calls extractRuns. extractRuns finds
 * runs and has buildTrack measure each one, and the summed log then feeds computeDayStats before a
 * broadcast. reloadLogs scans the cache directory for TrackLog_ files to rebuild the season list
 * and clears both log lists, so the getters load them again.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import model.DialogHolder;
import app.dispatch.DispatchRunnable;

import geo.LatLng;
import geo.SampleBuffer;

import model.ConfigDictionary;
import model.DateValue;
import model.DataValue;
import model.JsonArray;
import model.JsonValue;
import model.NumberValue;

import util.StringUtils;

import com.welriria.SNOWKING.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Instance members such as segments and paint are reused on every call instead of being allocated
 * each time. Only logCache access, computeDayStats iteration and createLog take a monitor; the
 * other methods read and write the lists and stats directly.
 */
public final class TrackLogManager {

    /**
     * Broadcast after dayLogs or dayStats change: in saveLog, in deleteLog when refresh is set,
     * and at the end of reloadLogs.
     */
    public static final String LOGS_UPDATED_ACTION = ResortApp.packageName + ".logsUpdated";
    /**
     * Broadcast after seasonLogs or seasonStats change, from saveLog and from deleteLog when
     * refresh is set.
     */
    public static final String SEASON_LOGS_UPDATED_ACTION = ResortApp.packageName + ".seasonLogsUpdated";
    /**
     * Read once when the class loads. reloadLogs later writes its "values" and "state" entries,
     * and currentSeasonLabel reads those two entries back.
     */
    public static final ConfigDictionary SEASON_YEAR_PARAMETERS = (ConfigDictionary)ConfigUtils.readObject(null, "SeasonYearParameters");
    public static final TrackLogManager INSTANCE = new TrackLogManager();
    /**
     * Two-digit year, month and day joined by underscores. This is the same shape
     * FILE_NAME_FORMATTER parses, so parseFileDate can read back the names that fileNameFor
     * produces.
     */
    public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yy_MM_dd");
    public static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat("MMM d");
    public static final SimpleDateFormat LONG_DATE_FORMAT = new SimpleDateFormat("MMM d yyyy");
    /**
     * The quoted prefix and suffix must match literally, so parsing succeeds only on names of
     * exactly the form TrackLog_yy_MM_dd.plist.
     */
    public static final DateTimeFormatter FILE_NAME_FORMATTER = DateTimeFormatter.ofPattern("'TrackLog_'yy_MM_dd'.plist'");
    /**
     * Guards logCache and the log iteration in computeDayStats. queueLock is the very same object,
     * so either name takes one monitor.
     */
    public static final Object LOCK = new Object();
    public static final Object queueLock = LOCK;

    /**
     * File names from the last reloadLogs, sorted in reverse string order. Because every name
     * shares the prefix and a yy_MM_dd date, that order is newest first.
     */
    public static ArrayList trackLogFiles = new ArrayList();
    /**
     * Distinct season years, highest first. reloadLogs may put currentYear at the front.
     * loadDayLogs reads this list using a 1-based index.
     */
    public static ArrayList seasons = new ArrayList();

    /**
     * Created lazily by getDayLogs through loadDayLogs. saveLog keeps the newest log at index 0.
     */
    public JsonArray dayLogs;
    /**
     * Created lazily by getSeasonLogs. getTodayLog and saveLog rely on index 0 holding the most
     * recent log.
     */
    public JsonArray seasonLogs;
    public TrackStats dayStats;
    public TrackStats seasonStats;

    public final Paint paint;
    /**
     * Scratch turning points reused by extractRuns. A single log can therefore record at most 250
     * turns, and extra turns are ignored.
     */
    public final TurnPoint[] segments;
    public final TrackLogCache logCache; //file name -> data dictionary
    /**
     * Background loads run one at a time, in the order they were queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public TrackLogManager() {

        final Calendar calendar = new GregorianCalendar();

        int year = calendar.get(GregorianCalendar.YEAR);

        dayStats = new TrackStats();
        seasonStats = new TrackStats();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // All 250 TurnPoint objects are allocated up front, so extractRuns only overwrites their
        // fields.
        segments = new TurnPoint[250];
        logCache = new TrackLogCache(this);
        for (int i = 0; i < 250; i++) {
            segments[i] = new TurnPoint();
        }

        // Stroke style and round joins set here apply to every renderLogImage call. That method
        // changes only the cap, width and colour.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Returns the index in [start, end) of the sample closest to the point's originX/originY.
     * originX is compared with latitude and originY with longitude, using squared differences in
     * degrees. The range is clamped to the list. Ties keep the earlier index, and an empty range
     * returns the clamped start.
     */
    public static int closestPointIndex(final ArrayList points, JsonValue other, int start, int end) {
        final LiftPoint shape = (LiftPoint)other;
        double minDist = Double.MAX_VALUE;
        SampleBuffer buffer = new SampleBuffer();

        if (start < 0) {
            start = 0;
        }
        if (end > points.size()) {
            end = points.size();
        }
        // Stays at start when the loop does not run, for example when start is past end after
        // clamping.
        int topIndex = start;

        for (int i = start; i < end; i++) {
            buffer.decode((DataValue)points.get(i));
            double latDiff = shape.originX - buffer.position.latitude;
            double lonDiff = shape.originY - buffer.position.longitude;
            // The squared distance is enough for ordering, so no square root is taken.
            double dist = (lonDiff * lonDiff) + (latDiff * latDiff);
            if (dist < minDist) {
                minDist = dist;
                topIndex = i;
            }
        }
        return topIndex;
    }

    public static Date parseDay(final String fileName) {
        return parseFileDate(fileName);
    }

    /**
     * Parses the whole file name and returns midnight of that day in the resort time zone. Any
     * name that does not match, such as one with extra text, prints a stack trace and yields null.
     */
    public static Date parseFileDate(final String fileName) {

        try {
            return Date.from(LocalDate.parse(fileName, FILE_NAME_FORMATTER).atStartOfDay(ResortApp.resortApi.timeZone).toInstant());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds KML text from a log dictionary. The kml_prefix.txt asset comes first, then one
     * kml_placemark.txt block per enabled run, then the closing tags. An empty log gives null.
     * Each run covers trackStartPoint through trackEndPoint inclusive.
     */
    public static String buildKml(final ConfigDictionary log) {
        final JsonArray runs = (JsonArray)log.get("logRuns");
        final SampleBuffer parser = new SampleBuffer();
        StringBuilder builder = null;

        if (!log.map.isEmpty()) {
            final ArrayList points = ((JsonArray)log.get("logPoints")).items;
            builder = new StringBuilder(ConfigUtils.readAsset("kml_prefix.txt"));
            String template = ConfigUtils.readAsset("kml_placemark.txt");
            int count = 0;

            for (Object o : runs.items) {
                ConfigDictionary run = (ConfigDictionary)o;
                if (run.getBoolean("trackEnabled")) {
                    int start = (int)((NumberValue)run.get("trackStartPoint")).longValue;
                    int end = (int)((NumberValue)run.get("trackEndPoint")).longValue;
                    // Capacity is an estimate of about 25 characters per point and only affects
                    // the initial allocation.
                    StringBuffer coordBuffer = new StringBuffer((end - start) * 25);

                    for (int j = start; j <= end; j++) {
                        parser.decode((DataValue)points.get(j));
                        // Locale.US keeps the decimal point a dot on every device. Points are
                        // written longitude first, as KML expects, with altitude rounded to whole
                        // units.
                        coordBuffer.append(String.format(Locale.US, "%.6f,%.6f,%.0f ", parser.position.longitude, parser.position.latitude, parser.altitude));
                    }
                    // The placemark template receives the 1-based number of enabled runs so far
                    // and the coordinate text as its two format arguments.
                    builder.append(String.format(template, ++count, coordBuffer));
                }
            }
            builder.append("</Document>\n</kml>");
        }

        return (builder != null ? builder.toString() : null);
    }

    public static String fileNameFor(Date date) {
        return "TrackLog_" + FILE_DATE_FORMAT.format(date) + ".plist";
    }

    /**
     * Reads the raw "path" resource, where each non-blank line holds six space-separated numbers,
     * and packs each line into a 48-byte sample. All samples are written to one TrackLog file and
     * passed to the storage mode when that mode is active. A line with fewer than six fields or a
     * non-numeric field throws, which aborts the import.
     */
    public static void importRawPath() throws IOException {
        InputStream is = ResortApp.appContext.getResources().openRawResource(R.raw.path);
        if (is == null) {
            return;
        }

        InputStreamReader reader = new InputStreamReader(is);
        BufferedReader bufReader = new BufferedReader(reader);
        String line;
        Date date = new Date();
        date = ConfigUtils.createDate(1, 1, 2025);
        JsonArray points = new JsonArray(100);

        while ((line = bufReader.readLine()) != null) {
            if (line.isEmpty()) {
                continue;
            }

            final String[] parts = line.split(" ");

            double column0 = Double.parseDouble(parts[0]);
            double column2 = Double.parseDouble(parts[2]);
            double column1 = Double.parseDouble(parts[1]);
            double column3 = Double.parseDouble(parts[3]);
            double column4 = Double.parseDouble(parts[4]);
            double column5 = Double.parseDouble(parts[5]);
            SampleBuffer sb = new SampleBuffer(0);
            sb.position = new LatLng();
            // Six doubles fill 48 bytes. loadFilteredLog treats this length as the packed form,
            // with altitude in slot 3 and horizontal error in slot 4.
            sb.bytes = new byte[48];
            ByteBuffer bb = ByteBuffer.wrap(sb.bytes);
            DoubleBuffer doubleBuffer = bb.asDoubleBuffer();
            doubleBuffer.put(0, column0);
            // Columns 1 and 2 go into slots 2 and 1, so their stored order is swapped relative to
            // the text line.
            doubleBuffer.put(1, column2);
            doubleBuffer.put(2, column1);
            doubleBuffer.put(3, column3);
            doubleBuffer.put(4, column4);
            doubleBuffer.put(5, column5);
            points.add(sb);
            // Runs only if createDate returned null. The date then comes from the first column of
            // the first line, and later lines keep it.
            if (date == null) {
                date = DateValue.toDate(Double.parseDouble(parts[0]));
            }

            String fileName = fileNameFor(date);

            File file = new File(ResortApp.cacheDir, fileName);
        }
        bufReader.close();

        // Every sample in the file ends up in the single log named for this one date.
        String fileName = fileNameFor(date);
        ConfigUtils.writeObject(fileName, points);
        final StorageMode storageMode = ResortApp.storageMode;
        if (storageMode != null) {
            if (storageMode.active) {
                storageMode.loadData(points, fileName);
            }
        }
    }

    /**
     * Returns the TrackLog_ names in directory order, unsorted, unlike reloadLogs.
     */
    public static ArrayList listTrackLogFiles() {

        String fileNames[] = ResortApp.cacheDir.list();
        ArrayList trackFiles = new ArrayList(30);

        for (String name : fileNames) {
            if (name.startsWith("TrackLog_")) {
                trackFiles.add(name);
            }
        }

        return trackFiles;
    }

    /**
     * Returns the index in [start, end) of the highest sample when high is set, or otherwise the
     * lowest. The range is clamped to the list and ties keep the earlier index. For high, the
     * running maximum starts at 0, so a range with no positive altitude returns start. For
     * example, altitudes 1200, 1250, 1240 give the index of 1250.
     */
    public static int extremePointIndex(final ArrayList points, boolean high, int start, int end) {
        double extremeAlt = (high ? 0.0 : Double.MAX_VALUE);
        SampleBuffer buffer = new SampleBuffer();

        if (start < 0) {
            start = 0;
        }
        if (end > points.size()) {
            end = points.size();
        }
        int topIndex = start;

        for (int i = start; i < end; i++) {
            buffer.decode((DataValue)points.get(i));
            if (high && buffer.altitude > extremeAlt || !high && buffer.altitude < extremeAlt) {
                extremeAlt = buffer.altitude;
                topIndex = i;
            }
        }

        return topIndex;
    }

    /**
     * Reads a stored sample array and removes unusable samples in place, then returns that same
     * array. It returns null when readObject returns null.
     */
    public static JsonArray loadFilteredLog(String fileName) {
        final JsonArray points = (JsonArray)ConfigUtils.readObject(ResortApp.cacheDir, fileName);
        if (points != null) {

            final ArrayList items = points.items;

            // Walking backwards means a removal never shifts samples that have not been checked
            // yet.
            for (int i = items.size(); --i >= 0;) {
                DataValue element = (DataValue)items.get(i);
                final double maxAltitude = SampleBuffer.upperBound;
                final double minAltitude = SampleBuffer.lowerBound;
                if (element.bytes.length == 48) {
                    ByteBuffer buffer = ByteBuffer.wrap(element.bytes);
                    DoubleBuffer doubleBuffer = buffer.asDoubleBuffer();
                    double horizontalError = doubleBuffer.get(4);
                    boolean validSample = false;
                    // A sample is kept only when its horizontal error is at most 30 and its
                    // altitude is inside the SampleBuffer bounds. For example, an error of 35
                    // drops the sample, while an error of 20 at an in-range altitude keeps it.
                    if (horizontalError <= 30 && doubleBuffer.get(3) >= minAltitude && doubleBuffer.get(3) <= maxAltitude) {
                        validSample = true;
                    }
                    if (validSample) {
                        continue;
                    }
                } else {
                    // Any other length is read as a Java-serialized SampleBuffer and held to the
                    // same limits.
                    try {
                        final ByteArrayInputStream bais = new ByteArrayInputStream(element.bytes);
                        final ObjectInputStream ois = new ObjectInputStream(bais);
                        final SampleBuffer sb = (SampleBuffer)ois.readObject();
                        if (sb.horizontalError <= 30) {
                            final double altitude = sb.altitude;
                            if (altitude >= minAltitude && altitude <= maxAltitude) {
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        // unreadable samples are dropped below
                    }
                }
                items.remove(i);
            }
        }

        return points;
    }

    /**
     * Looks up the label stored under the current "state" key in "values", both written by
     * reloadLogs. It falls back to "All Seasons" when that key has no label.
     */
    public static String currentSeasonLabel() {
        final String state = SEASON_YEAR_PARAMETERS.getString("state");
        final ConfigDictionary values = SEASON_YEAR_PARAMETERS.getDictionary("values");
        String val = values.getString(state);
        if (val == null) {
            val = "All Seasons";
        }
        return val;
    }

    /**
     * Fills TrackStats fields with log totals. bestDrop and bestDistance hold the largest drop and
     * distance, with their dates in bestDropDate and bestDistanceDate. totalDrop and totalDistance hold the sums
     * of drop and distance. mostRuns holds the most runs in one log, dated by mostRunsDate, and
     * totalRuns all runs. dayCount is the number of logs. Null logs give a fresh TrackStats.
     */
    public static TrackStats computeDayStats(final JsonArray logs) {
        TrackStats stats = new TrackStats();

        if (logs != null) {
            // For example, drops of 500, 800 and 800 give bestDrop 800 dated by the second log,
            // totalDrop 2100 and dayCount 3, because only a strictly larger value replaces a best.
            synchronized (LOCK) {

                for (Object sb : logs.items) {
                    ConfigDictionary log = (ConfigDictionary)sb;

                    // Each log must carry logDrop, logDistance, logRuns and logDate, as createLog
                    // builds them. A missing one throws here.
                    float drop = (float)((NumberValue)log.get("logDrop")).value;
                    if (drop > stats.bestDrop) {
                        stats.bestDrop = drop;
                        stats.bestDropDate = log.getDate("logDate");
                    }
                    stats.totalDrop += drop;

                    float distance = (float)((NumberValue)log.get("logDistance")).value;
                    if (distance > stats.bestDistance) {
                        stats.bestDistance = distance;
                        stats.bestDistanceDate = log.getDate("logDate");
                    }
                    stats.totalDistance += distance;

                    final int trackCount = ((JsonArray)log.get("logRuns")).items.size();
                    if (trackCount > stats.mostRuns) {
                        stats.mostRuns = trackCount;
                        stats.mostRunsDate = log.getDate("logDate");
                    }
                    stats.totalRuns += trackCount;

                    ++stats.dayCount;
                }
            }
        }

        return stats;
    }

    /**
     * Returns "Today's Tracks" for today. Dates before the current season's start include the
     * year, and later dates give only month and day.
     */
    public static String trackTitle(final ConfigDictionary log) {

        final Date date = log.getDate("logDate");

        if (ConfigUtils.isSameDay(null, date)) {
            return "Today's Tracks";
        } else if (date.before((Date)ResortApp.resortApi.currentSeason.first)) {
            return "Tracks for " + LONG_DATE_FORMAT.format(date);
        } else {
            return "Tracks for " + SHORT_DATE_FORMAT.format(date);
        }
    }

    /**
     * Measures one run between sample indices start and end inclusive and returns its dictionary,
     * or null when the run is too short or loses too little height. maxElevation is the lift's
     * topAlt when that is known and non-zero, and otherwise the start altitude. In summer mode the
     * trimming and the drop test are skipped.
     */
    public static ConfigDictionary buildTrack(final ArrayList points, int start, int end, final ConfigDictionary lift) {
        ConfigDictionary track = null;
        SampleBuffer sb;

        // At least six samples are needed. For example, start 10 with end 14 gives null, while end
        // 15 goes on.
        if (end > start + 4) {
            int lastSplit = start;
            SampleBuffer startSb = new SampleBuffer((DataValue)points.get(start));
            SampleBuffer endSb = new SampleBuffer((DataValue)points.get(end));
            double maxElevation = 0;
            // Used as is in summer mode. Otherwise it is replaced after the start and end are
            // trimmed below.
            double duration = endSb.time - startSb.time;

            if (lift != null) {
                final NumberValue topAlt = (NumberValue)lift.get("topAlt");
                if (topAlt != null) {
                    maxElevation = topAlt.value;
                }
            }
            if (maxElevation == 0) {
                maxElevation = startSb.altitude;
            }

            if (!ResortApp.resortApi.summer) {
                sb = new SampleBuffer();

                // Moves startSb to the sample just before the first one more than 10 below the
                // start altitude, which skips a flat lead-in. Only startSb changes:
                // trackStartPoint and the speed loop still begin at start.
                for (int i = start + 1; i < end; i++) {
                    sb.decode((DataValue)points.get(i));
                    if (sb.altitude < startSb.altitude - 10) {
                        lastSplit = i - 1;
                        startSb.decode((DataValue)points.get(lastSplit));
                        break;
                    }
                }
                if (end <= lastSplit) {
                    return null;
                }

                // walk back from the end while consecutive samples are more than 10 apart in time
                SampleBuffer endLast = new SampleBuffer();
                int i = end;
                double endTime;
                do {
                    endLast.decode((DataValue)points.get(i));
                    i--;
                    sb.decode((DataValue)points.get(i));
                    // For example, with end times 100, 105, 200, the gap from 105 to 200 exceeds
                    // 10 and the walk steps back, then 105 against 100 stops it. endTime is 105,
                    // so the trailing idle period does not count in the duration.
                    endTime = endLast.time;
                } while (endTime > sb.time + 10 && i > lastSplit);
                duration = endTime - startSb.time;
            }

            // Outside summer, a run is kept only if maxElevation is more than 10 above the end
            // altitude.
            if (maxElevation > endSb.altitude + 10 || ResortApp.resortApi.summer) {

                track = new ConfigDictionary();
                int sampleCount = 0;
                double maxSpeed = 0;
                double prevLong = 0;
                double prevLat = 0;
                double prevAlt = 0;
                double prevTime = 0;
                double totalDistance = 0;
                double smoothedSpeed = 0;
                double lastSpeed = 0;
                // Holds the last four accepted speeds. maxSpeed keeps the largest sum of four, and
                // dividing by 4 when storing gives the best four-sample mean. For example, 8, 10,
                // 12 and 14 give a sum of 44 and a trackMaxSpeed of 11.
                final double speedBuffer[] = new double[4];
                sb = new SampleBuffer();
                JsonArray values = new JsonArray(end + 1 - start);

                for (int i = start; i <= end; i++) {
                    sb.decode((DataValue)points.get(i));
                    // Samples that are not later than the last stored one add no distance, but one
                    // speed value is still appended for every index. This keeps trackSpeeds
                    // aligned with point index minus start, which renderLogImage relies on.
                    if (sb.time > prevTime) {
                        // prevAlt stays 0 until the first sample is stored, so the first sample adds
                        // no distance.
                        if (prevAlt > 0) {
                            final double latDiff = sb.position.latitude - prevLat;
                            // Latitude change is scaled by resortApi.magneticOffset and longitude
                            // change by 111111.0. Together with the altitude change they give the
                            // 3D step that is added to totalDistance.
                            final double dy = ResortApp.resortApi.magneticOffset * latDiff;
                            final double dx = ((sb.position.longitude - prevLong) * 111111.0);
                            final double dz = sb.altitude - prevAlt;
                            final double magnitude = Math.sqrt(dz * dz + (dx * dx + dy * dy));
                            totalDistance += magnitude;
                            // Speed is taken only when both errors are under 10. A speed of 30 or
                            // more skips the four-sample ring but still updates smoothedSpeed and
                            // lastSpeed.
                            if (sb.horizontalError < 10 && sb.verticalError < 10) {
                                final double speed = magnitude / (sb.time - prevTime);
                                if (speed < 30) {
                                    speedBuffer[sampleCount++ % 4] = speed;
                                    if (sampleCount >= 4) {
                                        final double speedSum = speedBuffer[0] + speedBuffer[1] + speedBuffer[2] + speedBuffer[3];
                                        if (speedSum > maxSpeed) {
                                            maxSpeed = speedSum;
                                        }
                                    }
                                }
                                // smoothedSpeed is the mean of this speed and the previous accepted one.
                                smoothedSpeed = (lastSpeed + speed) / 2;
                                lastSpeed = speed;
                            }
                        }
                        prevLat = sb.position.latitude;
                        prevLong = sb.position.longitude;
                        prevAlt = sb.altitude;
                        prevTime = sb.time;
                    }
                    // Speeds are scaled to 0..1 with 20 as the top. For example, smoothedSpeed of 10 gives
                    // 0.5, and anything above 20 gives 1.
                    if (smoothedSpeed > 20) {
                        values.items.add(Float.valueOf(1));
                    } else {
                        values.items.add(Float.valueOf((float)smoothedSpeed / 20));
                    }
                }

                track.put("trackSpeeds", values);
                track.putValue(maxSpeed / 4, "trackMaxSpeed");
                track.putValue(totalDistance, "trackDistance");
                track.putValue(start, "trackStartPoint");
                track.putValue(end, "trackEndPoint");
                track.putValue(startSb.time, "trackStartTime");
                track.putValue(true, "trackEnabled");
                // The drop runs from the lift top, when one is known, down to the end sample, not
                // from the first sample.
                track.putValue(maxElevation - endSb.altitude, "trackDrop");
                track.putValue(duration, "trackDuration");
                if (lift != null) {
                    track.put("tracklift", lift);
                }
            }
        }
        return track;
    }

    /**
     * Never null after the first call, but the list may still be empty while the background task
     * fills it.
     */
    public final JsonArray getDayLogs() {
        if (dayLogs == null) {
            loadDayLogs();
        }
        return dayLogs;
    }

    /**
     * Replaces dayLogs with an empty list and, when seasons exist, queues DispatchTask2 with a
     * main-thread Handler. The seasonYear preference is a 1-based index into seasons. Zero means
     * the entry at position 1 together with resortApi.currentYear, and any other value uses that
     * season for both ranges.
     */
    public final void loadDayLogs() {
        int season;
        int year;

        dayLogs = new JsonArray(trackLogFiles.size());

        if (!seasons.isEmpty()) {
            final int seasonYear = AppPreferences.getIntWithDefault("seasonYear");
            if (seasonYear == 0) {
                season = (int)StringUtils.elementAt(seasons, 1);
                year = ResortApp.resortApi.currentYear;
            } else {
                season = (int)seasons.get(seasonYear - 1);
                year = season;
            }
            final DialogHolder thisSeason = ResortApp.resortApi.buildSeasonForYear(season);
            final DialogHolder currentSeason = ResortApp.resortApi.buildSeasonForYear(year);
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(new DispatchTask2(this, thisSeason, currentSeason, handler, 1));
        }
    }

    /**
     * Splits a day's samples into runs and returns the non-null buildTrack results in time order.
     * Normal mode finds tops and bottoms of smoothed altitude. Downhill logging instead starts a
     * new run wherever consecutive samples are more than 100 apart. The method writes the
     * instance's segments array, so createLog calls it while holding the instance monitor.
     */
    public final ArrayList extractRuns(final JsonArray logs) {
        final ArrayList points = logs.items;
        final ArrayList runs = new ArrayList(30);
        final int size = points.size();

        if (!ResortApp.resortApi.downhillLogging) {

            final double[] altBuffer = new double[8];
            final SampleBuffer buffer = new SampleBuffer();
            final SampleBuffer segEnd = new SampleBuffer();
            int segmentCount = 0;
            double previousSum = 0;
            int previousTrend = 0;
            double firstAverage = 0;

            for (int i = 0; i < size; i++) {

                buffer.decode((DataValue)points.get(i));

                // altBuffer is a ring of the last eight altitudes and altitudeSum is their sum.
                // Comparing sums between samples shows whether the smoothed altitude is rising
                // (1), falling (-1) or flat (0).
                altBuffer[i % 8] = buffer.altitude;
                double altitudeSum = 0;
                int trend;

                for (int j = 0; j < 8; j++) {
                    altitudeSum += altBuffer[j];
                }
                // Until i = 8 the window is still filling and the unfilled slots are zero. At i =
                // 7 all eight are set, so firstAverage ends as the first full eight-sample average and
                // is the reference for the first turn.
                if (i >= 8) {
                    if (altitudeSum > previousSum) {
                        trend = 1;
                    } else if (altitudeSum < previousSum) {
                        trend = -1;
                    } else {
                        trend = 0;
                    }
                    // The first computed trend is adopted directly, so the first comparison is not
                    // counted as a direction change.
                    if (previousTrend == 0) {
                        previousTrend = trend;
                    }

                    // A direction change marks a turning point. direction records the direction that
                    // just ended, so direction > 0 is a top and direction < 0 a bottom. sampleIndex i - 4 is
                    // the middle of the window.
                    if (trend != 0 && previousTrend != trend) {
                        // previousSum / 8 is the smoothed altitude at the sample where the
                        // direction flipped, which is the peak or trough.
                        double turnAltitude = previousSum / 8;
                        double reference = (segmentCount != 0 ? segments[segmentCount - 1].altitude : firstAverage);
                        // A new bottom must be more than 10 below the last recorded turn, and a
                        // new top more than 10 above it. For example, with a reference of 1500, a
                        // flip upward at 1485 counts but one at 1495 does not.
                        boolean isTurn = trend > 0 && turnAltitude < reference - 10 || trend < 0 && turnAltitude > reference + 10;
                        if (isTurn && segmentCount > 0) {
                            final int samplePrev = segments[segmentCount - 1].sampleIndex;
                            // A turn within seven samples of the previous one counts only if the
                            // two are more than 10 apart in sample time.
                            if (i <= samplePrev + 7) {
                                segEnd.decode((DataValue)points.get(samplePrev));
                                buffer.decode((DataValue)points.get(i - 4));
                                double timeBetween = buffer.time - segEnd.time;
                                isTurn = timeBetween > 10;
                            }
                        }
                        if (isTurn && segmentCount < 250) {
                            // A turn in the same direction as the last recorded one replaces it,
                            // so recorded turns alternate between tops and bottoms.
                            if (segmentCount != 0 && segments[segmentCount - 1].direction == previousTrend) {
                                --segmentCount;
                            }

                            final TurnPoint segment = segments[segmentCount];
                            segment.sampleIndex = i - 4;
                            segment.direction = previousTrend;
                            segment.altitude = turnAltitude;
                            ++segmentCount;
                        }
                        previousTrend = trend;
                    }
                } else {
                    firstAverage = altitudeSum / 8;
                }
                previousSum = altitudeSum;
            }

            // In the second pass, each top gets a lift and a start sample, and each bottom closes
            // a run that began at the preceding top.
            for (int seg = 0; seg < segmentCount; seg++) {
                final TurnPoint segment = segments[seg];

                if (segment.direction > 0) {
                    // Averages up to eight positions beginning 20 samples before the top, without
                    // going back past the previous turn or forward past the next one.
                    int thisStart = Math.max(segment.sampleIndex - 20, (seg != 0 ? segments[seg - 1].sampleIndex : 0));
                    int thisEnd = Math.min(thisStart + 8, (seg < segmentCount - 1 ? segments[seg + 1].sampleIndex : size));
                    double avLat = 0;
                    double avLong = 0;
                    for (int j = thisStart; j < thisEnd; j++) {
                        buffer.decode((DataValue)points.get(j));
                        avLong += buffer.position.longitude;
                        avLat += buffer.position.latitude;
                    }

                    avLong /= thisEnd - thisStart;
                    avLat /= thisEnd - thisStart;
                    // A nearby lift is rejected when its topAlt is more than 100 above the turn
                    // sample. The fallback then searches at the turn's own position.
                    ConfigDictionary targetLift = LiftStatus.getInstance().findLiftNear(avLat, avLong);
                    if (targetLift != null) {
                        NumberValue alt = (NumberValue)targetLift.get("topAlt");
                        if (alt != null) {
                            buffer.decode((DataValue)points.get(segments[seg].sampleIndex));
                            if (alt.value - buffer.altitude > 100) {
                                targetLift = null;
                            }
                        }
                    }
                    if (targetLift == null) {
                        buffer.decode((DataValue)points.get(segments[seg].sampleIndex));
                        targetLift = LiftStatus.getInstance().findLiftAt(buffer.position.latitude, buffer.position.longitude, true, 0.0011111);
                    }

                    segments[seg].lift = targetLift;
                    if (targetLift != null) {
                        // runPoint becomes the run's start. It is the sample nearest the lift top
                        // within 12 either side, or the highest sample there when no lift matched.
                        segments[seg].runPoint = closestPointIndex(points, targetLift.get("topPoint"), segments[seg].sampleIndex - 12, segments[seg].sampleIndex + 12);
                    } else {
                        segments[seg].runPoint = extremePointIndex(points, true, segments[seg].sampleIndex - 12, segments[seg].sampleIndex + 12);
                        // With no lift found, the top inherits the previous turn's lift when that
                        // lift's topAlt is within 100 of this runPoint's altitude.
                        if (seg != 0 && segments[seg - 1].lift != null) {
                            buffer.decode((DataValue)points.get(segments[seg].runPoint));
                            NumberValue alt = (NumberValue)segments[seg - 1].lift.get("topAlt");
                            if (alt != null && Math.abs(alt.value - buffer.altitude) < 100) {
                                segments[seg].lift = segments[seg - 1].lift;
                            }
                        }
                    }
                } else {
                    // A bottom ends a run. runPoint is the sample nearest the lift base within four
                    // either side, or the lowest one there.
                    buffer.decode((DataValue)points.get(segment.sampleIndex));
                    // Bottoms search with half the value that tops use.
                    segments[seg].lift = LiftStatus.getInstance().findLiftAt(buffer.position.latitude, buffer.position.longitude, false, 0.00055555);
                    if (segments[seg].lift != null) {
                        segments[seg].runPoint = closestPointIndex(points, segments[seg].lift.get("basePoint"), segments[seg].sampleIndex - 4, segments[seg].sampleIndex + 4);
                    } else {
                        segments[seg].runPoint = extremePointIndex(points, false, segments[seg].sampleIndex - 4, segments[seg].sampleIndex + 4);
                    }

                    int trackStart;
                    ConfigDictionary targetLift;
                    // The first run starts at sample 0, or at the sample nearest a lift top among
                    // the first eight. Later runs start at the previous top's runPoint and take its
                    // lift.
                    if (seg == 0) {
                        buffer.decode((DataValue)points.get(0));
                        targetLift = LiftStatus.getInstance().findLiftAt(buffer.position.latitude, buffer.position.longitude, true, 0.0011111);
                        trackStart = (targetLift != null ? closestPointIndex(points, targetLift.get("topPoint"), 0, 8) : 0);
                    } else {
                        trackStart = segments[seg - 1].runPoint;
                        targetLift = segments[seg - 1].lift;
                    }

                    final ConfigDictionary track = buildTrack(points, trackStart, segments[seg].runPoint, targetLift);
                    if (track != null) {
                        runs.add(track);
                    }
                }
            }

            // A log that ends after a top, with no closing bottom, gets a final run from that
            // top's runPoint to the last sample.
            if (segmentCount != 0) {
                final TurnPoint segment = segments[segmentCount - 1];
                if (segment.direction == 1) {
                    final ConfigDictionary trackLog = buildTrack(points, segment.runPoint, size - 1, segment.lift);
                    if (trackLog != null) {
                        runs.add(trackLog);
                    }
                }
            }
        } else {

            // Downhill mode. firstPoint marks where the current run began, and each jump closes
            // the run at the sample before it.
            SampleBuffer lastSb = null;
            SampleBuffer sb = null;
            int firstPoint = 0;
            int i = 0;

            while (i < size) {
                sb = new SampleBuffer((DataValue)points.get(i));
                if (lastSb != null) {
                    final double v1 = (sb.position.longitude - lastSb.position.longitude) * 111111.0;
                    final double v2 = (sb.position.latitude - lastSb.position.latitude) * ResortApp.resortApi.magneticOffset;
                    if (Math.sqrt(v2 * v2 + v1 * v1) > 100) {
                        final ConfigDictionary track = buildTrack(points, firstPoint, i - 1, null);
                        if (track != null) {
                            runs.add(track);
                        }
                        firstPoint = i;
                    }
                }
                if (lastSb == null) {
                    firstPoint = i;
                }

                lastSb = sb;
                i++;
            }

            // With an empty sample list i stays 0, so no run is built.
            if (firstPoint < i) {
                final ConfigDictionary run = buildTrack(points, firstPoint, i - 1, null);
                if (run != null) {
                    runs.add(run);
                }
            }
        }

        return runs;
    }

    /**
     * Formats one statistic chosen by the dictionary's "type". Day values come from today's log
     * and fall back to 0 when there is none. Distances are divided by 1000 before formatting.
     * dayLifts also counts logRuns entries, like dayRuns. hideSuffix drops the trailing word, and
     * an unknown type returns null.
     */
    public final String formatStatValue(ConfigDictionary dict) {

        final String token = dict.getString("type");
        final ConfigDictionary todayLog = getTodayLog();

        if (token.equals("dayVertical")) {
            return ConfigUtils.formatDrop((todayLog != null ? todayLog.getFloat("logDrop") : 0), true);
        } else if (token.equals("dayDistance")) {
            return ConfigUtils.formatDistance((todayLog != null ? todayLog.getFloat("logDistance") / 1000.0f : 0), true);
        } else if (token.equals("dayRuns")) {
            return String.format(dict.getBoolean("hideSuffix") ? "%d" : "%d tracks", (todayLog != null ? ((JsonArray)todayLog.get("logRuns")).items.size() : 0));
        } else if (token.equals("dayLifts")) {
            return String.format(dict.getBoolean("hideSuffix") ? "%d" : "%d lifts", (todayLog != null ? ((JsonArray)todayLog.get("logRuns")).items.size() : 0));
        } else if (token.equals("seasonVertical")) {
            return ConfigUtils.formatDrop(seasonStats.totalDrop, true);
        } else if (token.equals("seasonDistance")) {
            return ConfigUtils.formatDistance(seasonStats.totalDistance / 1000.0f, true);
        } else if (token.equals("seasonDays")) {
            return String.format(dict.getBoolean("hideSuffix") ? "%d" : "%d days", seasonStats.dayCount);
        }

        return null;
    }

    /**
     * Returns "Today" for today. Dates before the current season's start include the year, and
     * later dates give only month and day.
     */
    public static String dayLabel(ConfigDictionary log) {

        final Date reference = log.getDate("logDate");

        if (ConfigUtils.isSameDay(null, reference)) {
            return "Today";
        } else if (reference.before((Date)ResortApp.resortApi.currentSeason.first)) {
            return LONG_DATE_FORMAT.format(reference);
        } else {
            return SHORT_DATE_FORMAT.format(reference);
        }
    }

    /**
     * The cache is read under LOCK, the same monitor saveLog and deleteLog take when they write
     * it.
     */
    public final ConfigDictionary getCachedLog(String fileName) {
        synchronized (LOCK) {
            return (ConfigDictionary)logCache.get(fileName);
        }
    }

    /**
     * Relies on seasonLogs keeping the newest log at index 0. While the season list is still empty
     * during a load, the result is null.
     */
    public final ConfigDictionary getTodayLog() {
        if (getSeasonLogs().items.size() > 0) {
            ConfigDictionary firstLog = (ConfigDictionary)getSeasonLogs().get(0);
            Date logDate = ((DateValue)firstLog.get("logDate")).date;
            if (ConfigUtils.isSameDay(null, logDate)) {
                return firstLog;
            }
        }
        return null;
    }

    /**
     * Holding the instance monitor serializes extractRuns and its shared segments array. Null
     * points or a day with no runs give null. logDate is parsed from the file name, so a name that
     * does not match gives a null date.
     */
    public final ConfigDictionary createLog(JsonArray points, String fileName) {
        synchronized (this) {
            if (points != null) {
                final ArrayList runs = extractRuns(points);
                if (runs.size() > 0) {
                    final ConfigDictionary log = new ConfigDictionary();
                    float drop = 0;
                    float duration = 0;
                    float distance = 0;
                    for (Object o : runs) {
                        ConfigDictionary run = (ConfigDictionary)o;
                        drop += (float)((NumberValue)run.get("trackDrop")).value;
                        distance += (float)((NumberValue)run.get("trackDistance")).value;
                        duration += (float)((NumberValue)run.get("trackDuration")).value;
                    }
                    log.put("logPoints", points);
                    log.put("logDrop", new NumberValue(drop));
                    log.put("logDistance", new NumberValue(distance));
                    log.put("logDuration", new NumberValue(duration));
                    log.putValue(fileName, "name");
                    final JsonArray runArray = new JsonArray();
                    runArray.items.addAll(runs);
                    log.put("logRuns", runArray);
                    log.putValue(parseFileDate(fileName), "logDate");
                    return log;
                }
            }
            return null;
        }
    }

    /**
     * Deletes the file, tags the storage mode when it is active, and clears the live track when
     * the log is today's. It then drops the log from both lists and from the cache. With refresh
     * set, both stats are recomputed and each change is broadcast.
     */
    public final void deleteLog(final ConfigDictionary log, boolean refresh) {

        final String fileName = log.getString("name");
        new File(ResortApp.cacheDir.getPath(), fileName).delete();

        final StorageMode logMode = ResortApp.storageMode;
        if (logMode != null) {
            if (logMode.active) {
                logMode.setTag(fileName);
            }
        }

        if (ConfigUtils.isSameDay(null, log.getDate("logDate"))) {
            LocationTracker.getInstance().track.clear();
        }

        // The getters may start a background load if a list was not yet created.
        getDayLogs().remove(log);
        getSeasonLogs().remove(log);

        synchronized (LOCK) {
            logCache.remove(fileName);
        }

        if (refresh) {
            dayStats = computeDayStats(dayLogs);
            ResortApp.broadcastAction(LOGS_UPDATED_ACTION);

            seasonStats = computeDayStats(seasonLogs);
            ResortApp.broadcastAction(SEASON_LOGS_UPDATED_ACTION);
        }
    }

    /**
     * Clears both log lists so the getters reload them, then rebuilds trackLogFiles and seasons
     * from the TrackLog_ names. Only names whose season year is positive are kept. If the newest
     * season found is older than today's season, currentYear is put first, which also happens when
     * no logs exist.
     */
    public final void reloadLogs() {

        dayLogs = null;
        seasonLogs = null;

        String fileNames[] = ResortApp.cacheDir.list();
        Date date;
        ArrayList tracks = new ArrayList(30);
        ArrayList years = new ArrayList(15);

        for (String name : fileNames) {
            if (name.startsWith("TrackLog_")) {
                date = parseFileDate(name);
                int logYear = ResortApp.resortApi.getSeasonYear(date);
                if (logYear > 0) {
                    if (!years.contains(logYear)) {
                        years.add(logYear);
                    }
                    tracks.add(name);
                }
            }
        }

        int lastYear = 0;
        if (!years.isEmpty()) {
            Collections.sort(years, Collections.reverseOrder());
            lastYear = (int)years.get(0);
        }

        if (lastYear < ResortApp.resortApi.getSeasonYear(new Date())) {
            years.add(0, ResortApp.resortApi.currentYear);
        }

        Collections.sort(tracks, Collections.reverseOrder());

        seasons = years;
        trackLogFiles = tracks;

        // Publishes the season choices and the saved choice, which currentSeasonLabel and
        // loadDayLogs read back.
        final ConfigDictionary options = ResortApp.resortApi.buildSeasonOptions(seasons, true);
        SEASON_YEAR_PARAMETERS.put("values", options);
        SEASON_YEAR_PARAMETERS.putValue(AppPreferences.getIntWithDefault("seasonYear"), "state");

        ResortApp.broadcastAction(LOGS_UPDATED_ACTION);
    }

    /**
     * After a season switch: forgets the computed logs, so that each is read again, and lists the
     * stored logs anew.
     */
    public static void reset() {
        synchronized (LOCK) {
            INSTANCE.logCache.evictAll();
        }
        INSTANCE.reloadLogs();
    }

    /**
     * Creates an empty list and queues a DispatchRunnable to fill it on the executor. The list is
     * returned at once, so callers may see it empty until the task has run.
     */
    public final JsonArray getSeasonLogs() {
        if (seasonLogs == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            seasonLogs = new JsonArray(trackLogFiles.size());
            executor.execute(new DispatchRunnable(this, handler, 3));
        }
        return seasonLogs;
    }

    /**
     * Draws a log onto a transparent bitmap sized to the path's bounds plus a 10-pixel margin,
     * measured from the origin. A black 3dp outline is drawn first, then either one colour or
     * per-sample speed colours in 2dp strokes. A null path gives null. A negative gltfMapIndex
     * projects samples through the first glTF map's grid transform.
     */
    public final Bitmap renderLogImage(final ConfigDictionary log, int gltfMapIndex, final Path lineFull) {
        Bitmap image = null;

        if (lineFull != null) {
            final JsonArray runs = ((JsonArray)log.get("logRuns"));
            final ArrayList points = ((JsonArray)log.get("logPoints")).items;
            final SampleBuffer sb = new SampleBuffer();
            final float[] hsv = new float[] { 0, 1, 1 };
            final Path lineSegment = new Path();
            final RectF bounds = new RectF();
            final Canvas drawCanvas;
            PointF prevP = new PointF();
            GridTransform gridTransform = null;

            lineFull.computeBounds(bounds, false);
            bounds.inset(-10, -10);
            // The size uses right and bottom rather than width and height, so the path must lie in
            // positive coordinates.
            image = Bitmap.createBitmap((int)bounds.right, (int)bounds.bottom, Bitmap.Config.ARGB_8888);
            drawCanvas = new Canvas(image);
            drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(3.0f * ResortApp.density);
            drawCanvas.drawPath(lineFull, paint);
            paint.setStrokeCap(Paint.Cap.SQUARE);
            paint.setStrokeWidth(2.0f * ResortApp.density);

            if (gltfMapIndex < 0) {
                final JsonArray maps = (JsonArray)ResortApp.resortApi.resort.get("glTFMaps");
                final ConfigDictionary overlay = (ConfigDictionary)maps.get(0);
                gridTransform = ResortConfig.createGridTransform(overlay);
            }

            if (AppPreferences.getBooleanPref("showTrackSpeed")) {
                for (Object run : runs.items) {
                    ConfigDictionary segment = (ConfigDictionary)run;
                    int start = segment.getInt("trackStartPoint");
                    int end = segment.getInt("trackEndPoint");
                    PointF p = new PointF();
                    int pointCount = 0;
                    final ArrayList values = ((JsonArray)segment.get("trackSpeeds")).items;
                    for (int j = start; j <= end; j++) {
                        sb.decode((DataValue)points.get(j));
                        if (gltfMapIndex >= 0) {
                            p = ResortApp.resortApi.interpolateGridPoint(sb.position, gltfMapIndex);
                        } else {
                            p = ResortConfig.projectPoint(sb.position, gridTransform);
                        }
                        // Points that project to a non-positive x or y are skipped and do not
                        // advance prevP.
                        if (p.x > 0 && p.y > 0) {
                            pointCount++;
                            // Each run's first visible point gets a white circle. Later points
                            // draw a segment from the previous point.
                            if (pointCount == 1) {
                                lineSegment.addCircle(p.x, p.y, 6.6666665f, Path.Direction.CW);
                                paint.setColor(Color.WHITE);
                            } else {
                                // Hue is (1 - speed fraction) * 270. A fraction of 1 gives hue 0
                                // (red), 0.5 gives 135 (green) and 0 gives 270 (violet).
                                hsv[0] = (1.0f - (float)values.get(j - start)) * 270.0f;
                                paint.setColor(Color.HSVToColor(hsv));
                                lineSegment.moveTo(prevP.x, prevP.y);
                                lineSegment.lineTo(p.x, p.y);
                            }
                            drawCanvas.drawPath(lineSegment, paint);
                            lineSegment.rewind();
                            prevP = p;
                        }
                    }
                }
            } else {
                paint.setColor(0xffff00b3);
                drawCanvas.drawPath(lineFull, paint);
            }
        }
        return image;
    }

    /**
     * Ignores dates outside the current season range. Otherwise it builds the log, caches it and
     * puts it first in both lists. An existing entry for the same day at index 0 is replaced, so
     * saving a day again updates it instead of adding a duplicate. The day list is touched only
     * when the device's calendar year equals resortApi.currentYear.
     */
    public final void saveLog(JsonArray points, final Date logDate) {

        if (logDate.before((Date)ResortApp.resortApi.currentSeason.first) || logDate.after((Date)ResortApp.resortApi.currentSeason.second)) {

            return;
        }

        final String fileName = fileNameFor(logDate);
        final ConfigDictionary log = createLog(points, fileName);
        if (log != null) {
            final Calendar calendar = GregorianCalendar.getInstance();

            synchronized (LOCK) {
                logCache.put(fileName, log);
            }

            if (calendar.get(Calendar.YEAR) == ResortApp.resortApi.currentYear) {
                if (getDayLogs().items.size() > 0 && ConfigUtils.isSameDay(logDate, ((DateValue)((ConfigDictionary)dayLogs.get(0)).get("logDate")).date)) {
                    dayLogs.remove(0);
                }
                dayLogs.items.add(0, log);
                dayStats = computeDayStats(dayLogs);

                ResortApp.broadcastAction(LOGS_UPDATED_ACTION);
            }

            if (getSeasonLogs().items.size() > 0 && ConfigUtils.isSameDay(logDate, ((DateValue)((ConfigDictionary)seasonLogs.get(0)).get("logDate")).date)) {
                seasonLogs.remove(0);
            }
            seasonLogs.items.add(0, log);
            seasonStats = computeDayStats(getSeasonLogs());

            ResortApp.broadcastAction(SEASON_LOGS_UPDATED_ACTION);
        }
    }

    /** The filtered points of a stored day log (loadFilteredLog), read as loadTrack. */
    public final JsonArray loadTrack(String fileName) {
        return loadFilteredLog(fileName);
    }
}
