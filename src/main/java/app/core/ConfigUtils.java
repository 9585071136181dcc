package app.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.JsonArray;
import model.JsonValue;
import model.JsonWriter;
import model.XmlParser;

/**
 * Static helpers shared by the app: property lists from assets and the cache folder, JSON, dates,
 * units, colours and small text rules.
 *
 * The unit formatters take a value and whether that value is in SI units (metres, kilometres,
 * km/h, cm); they show it in the units the settings choose ({@link #metricUnits}).
 * A dir argument of null names a bundled asset (".plist" added when the name has no extension);
 * otherwise the name is a file in that folder.
 */
public final class ConfigUtils {
    public static final double FEET_PER_METER = 3.28084;
    public static final double KM_PER_MILE = 1.609344;
    public static final double CM_PER_INCH = 2.54;

    /** True when the settings choose metric units ("pref_units" is "1"). */
    public static boolean metricUnits = readMetricSetting();

    public static final GregorianCalendar calendar = new GregorianCalendar();
    /** Month names ("LLLL"), built on first use by its callers. */
    public static SimpleDateFormat monthFormat;
    public static final Object bitmapLock = new Object();

    public static final Pattern DIGIT_PATTERN = Pattern.compile("\\d+");
    /** An unsigned number: "12 of 40" gives 12 and 40, "30-45" gives 30 and 45. */
    public static final Pattern numberPattern = Pattern.compile("\\d+(?:\\.\\d+)?");
    private static final Pattern SIGNED_NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?");
    /** Initials: the first letters of the first and the last word. */
    public static final Pattern namePattern = Pattern.compile("^\\s*(\\p{L})\\S*\\s+(?:\\S+\\s+)*(\\p{L})");
    /** Initials when the name is one word: its first letter. */
    public static final Pattern fallbackNamePattern = Pattern.compile("(\\p{L})");

    /** Head of the HTML pages built from text, with the table classes the hours rows use. */
    public static final String htmlPrefix = "<!DOCTYPE html><html><head>"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<style>body{font-family:sans-serif;margin:8px;color:#222;}img{max-width:100%;}"
            + ".rTable{display:table;width:100%;}.rTableRow{display:table-row;}"
            + ".rTableCell{display:table-cell;padding:2px 8px 2px 0;}</style></head><body>";
    public static final String htmlHeader = htmlPrefix;

    private static final String CACHE_PREFIX = "cache_";

    private ConfigUtils() {}

    private static boolean readMetricSetting() {
        Context context = ResortApp.appContext;
        return context != null
                && "1".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_units", "0"));
    }

    // ---- property lists and JSON ----

    /** The property list named by dir and name, or null when it is missing or unreadable. */
    public static JsonValue loadConfig(Object dir, String name) {
        try {
            InputStream in;
            if (dir == null) {
                in = ResortApp.appContext.getAssets().open(name.contains(".") ? name : name + ".plist");
            } else {
                File file = new File(dir.toString(), name);
                if (!file.exists()) {
                    return null;
                }
                in = new FileInputStream(file);
            }
            try {
                return XmlParser.parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static JsonValue loadPlist(Object dir, String name) { return loadConfig(dir, name); }
    public static JsonValue loadDictionary(Object dir, String name) { return loadConfig(dir, name); }
    public static JsonValue pageConfig(Object dir, String name) { return loadConfig(dir, name); }
    public static JsonValue findConfig(Object dir, String name) { return loadConfig(dir, name); }
    public static JsonValue getConfigItem(Object dir, String name) { return loadConfig(dir, name); }
    public static JsonValue loadParameters(Object dir, String name) { return loadConfig(dir, name); }
    public static JsonValue getStoredObject(Object dir, String name) { return loadConfig(dir, name); }
    public static JsonValue readObject(Object dir, String name) { return loadConfig(dir, name); }
    public static JsonValue parse(Object dir, String name) { return loadConfig(dir, name); }
    public static JsonValue parsePropertyList(Object dir, String name) { return loadConfig(dir, name); }

    /** Writes value as an XML property list to the cache folder under name. */
    public static void writeObject(String name, JsonValue value) {
        try {
            OutputStream out = new FileOutputStream(new File(ResortApp.cacheDir, name));
            try {
                JsonWriter.write(out, value);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeLog(String name, JsonArray value) { writeObject(name, value); }
    public static void savePlist(String name, JsonValue value) { writeObject(name, value); }

    public static void deleteFile(String name) {
        new File(ResortApp.cacheDir, name).delete();
    }

    /** Deletes the downloads cached under {@link #cacheFileName} names. */
    public static void clearCache() {
        File[] files = ResortApp.appContext.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(CACHE_PREFIX)) {
                    file.delete();
                }
            }
        }
    }

    /** A stable file name for a downloaded URL. */
    public static String cacheFileName(String url) {
        try {
            StringBuilder sb = new StringBuilder(CACHE_PREFIX);
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return CACHE_PREFIX + Integer.toHexString(url.hashCode());
        }
    }

    /** Makes sure the data folder exists, so that a folder named name can be made in it. */
    public static void prepareDirectory(String name) {
        new File(ResortApp.dataDir, name).getParentFile().mkdirs();
    }

    /** Writes contents to the cache folder and returns its FileProvider URI, or null on failure. */
    public static Uri writeShareFile(String name, String contents) {
        try {
            Context context = ResortApp.appContext;
            File file = new File(context.getCacheDir(), name);
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(contents.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The text of an asset, or null when it is missing. */
    public static String readAsset(String path) {
        try {
            InputStream in = ResortApp.appContext.getAssets().open(path);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, read);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static String loadText(String path) { return readAsset(path); }
    public static String loadTextAsset(String path) { return readAsset(path); }

    /** A font from the assets (as named, or under fonts/, with .ttf or .otf added), or null. */
    public static Typeface getFace(String name) {
        if (name == null) {
            return null;
        }
        String[] candidates = name.contains(".")
                ? new String[] {name, "fonts/" + name}
                : new String[] {name + ".ttf", name + ".otf", "fonts/" + name + ".ttf", "fonts/" + name + ".otf"};
        for (String path : candidates) {
            try {
                InputStream in = ResortApp.appContext.getAssets().open(path);
                in.close();
                return Typeface.createFromAsset(ResortApp.appContext.getAssets(), path);
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    public static Typeface loadTypeface(String name) { return getFace(name); }

    public static boolean isJson(String text) {
        if (text == null) {
            return false;
        }
        String trimmed = text.trim();
        return trimmed.startsWith("{") || trimmed.startsWith("[");
    }

    public static boolean isJsonString(String text) { return isJson(text); }
    public static boolean looksLikeJson(String text) { return isJson(text); }

    public static boolean isMarkup(String text) {
        return text != null && text.trim().startsWith("<");
    }

    /** A JSON object or array as a value tree, or null when text is not one. */
    public static JsonValue parseJson(String text) {
        if (!isJson(text)) {
            return null;
        }
        try {
            return XmlParser.parseJson(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** JSON or an XML property list as a value tree, or null. */
    public static JsonValue parseConfig(String text) {
        if (isMarkup(text)) {
            try {
                return XmlParser.parse(new ByteArrayInputStream(text.trim().getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                return null;
            }
        }
        return parseJson(text);
    }

    public static JsonValue parse(String text) { return parseConfig(text); }

    /** value as JSON text, or null for null. */
    public static String toJson(JsonValue value) {
        return value == null ? null : JsonWriter.toJson(value);
    }

    // ---- dates ----

    /** Whether d falls on the same calendar day as ref (now when ref is null); false for null d. */
    public static boolean isSameDay(Date ref, Date d) {
        if (d == null) {
            return false;
        }
        Calendar a = Calendar.getInstance();
        if (ref != null) {
            a.setTime(ref);
        }
        Calendar b = Calendar.getInstance();
        b.setTime(d);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** A date stored at a check stays valid for the rest of that day. */
    public static boolean isDateValid(Date ref, Date d) { return isSameDay(ref, d); }
    public static boolean isDateCurrent(Date ref, Date d) { return isSameDay(ref, d); }
    public static boolean isStale(Date d) { return isSameDay(null, d); }

    /** Midnight at the start of d's day. */
    public static Date normalizeDate(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return makeDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    /** Midnight at the start of the day after d. */
    public static Date nextDay(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return makeDate(c.get(Calendar.DAY_OF_MONTH) + 1, c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    public static Date saveTimeAfter(Date d) { return nextDay(d); }

    /** Midnight of the given day; month is 1-based, and overflowing days and months roll on. */
    public static Date makeDate(int day, int month, int year) {
        GregorianCalendar c = new GregorianCalendar();
        c.setLenient(true);
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    public static Date createDate(int day, int month, int year) { return makeDate(day, month, year); }
    public static Date formatDate(int day, int month, int year) { return makeDate(day, month, year); }

    /** The time of d, with its day when d is not today. */
    public static String formatDate(Date d) {
        String pattern = isSameDay(null, d) ? "h:mm a" : "MMM d, h:mm a";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(d);
    }

    /** A title with the time it was updated. */
    public static String formatDate(String title, Date d) {
        return title + " (" + formatDate(d) + ")";
    }

    public static String formatHeader(String title, Date d) { return formatDate(title, d); }

    /** "HH:mm" as a display time ("08:30" gives "8:30 AM"); other text is returned as it is. */
    public static String formatTime(String time) {
        try {
            Date d = new SimpleDateFormat("HH:mm", Locale.US).parse(time);
            return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(d);
        } catch (Exception e) {
            return time;
        }
    }

    // ---- units ----

    /** A height or vertical drop (metres when si, else feet) in feet or metres. */
    public static String formatVertical(float value, boolean si) {
        double shown = convert(value, si, FEET_PER_METER);
        return String.format(metricUnits ? "%,d m" : "%,d ft", Math.round(shown));
    }

    public static String formatDrop(float value, boolean si) { return formatVertical(value, si); }
    public static String formatElevation(float value, boolean si) { return formatVertical(value, si); }
    public static String formatMeasure(float value, boolean si) { return formatVertical(value, si); }

    public static String formatHeight(Object value, boolean si) {
        if (value == null) {
            return null;
        }
        float number = value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(value.toString());
        return formatVertical(number, si);
    }

    /** A distance (kilometres when si, else miles) in km or mi. */
    public static String formatDistance(float value, boolean si) {
        double shown = convert(value, si, 1 / KM_PER_MILE);
        return String.format(metricUnits ? "%.1f km" : "%.1f mi", shown);
    }

    /** The first number in value as a distance; value itself when it holds none. */
    public static String formatDistance(String value, boolean si) {
        float[] numbers = parseNumbers(value);
        return numbers.length == 0 ? value : formatDistance(numbers[0], si);
    }

    /** A speed in km/h shown in km/h or mph. */
    public static String formatSpeed(float kmh) {
        return String.format(metricUnits ? "%.1f km/h" : "%.1f mph", convert(kmh, true, 1 / KM_PER_MILE));
    }

    /** A wind speed (km/h when si, else mph). */
    public static String formatWindSpeed(float value, boolean si) {
        return String.format(metricUnits ? "%.0f km/h" : "%.0f mph", convert(value, si, 1 / KM_PER_MILE));
    }

    /** A snow depth (cm when si, else inches). */
    public static String formatSnowAmount(float value, boolean si) {
        return String.format(metricUnits ? "%.0f cm" : "%.0f in", convert(value, si, 1 / CM_PER_INCH));
    }

    /** value (SI when si) in the chosen units; imperialPerSi converts SI to imperial. */
    private static double convert(double value, boolean si, double imperialPerSi) {
        if (si == metricUnits) {
            return value;
        }
        return si ? value * imperialPerSi : value / imperialPerSi;
    }

    // ---- text and numbers ----

    /** The numbers in text ("10-15 cm" gives 10 and 15). */
    public static float[] parseNumbers(String text) {
        ArrayList<Float> found = new ArrayList<>();
        if (text != null) {
            Matcher m = numberPattern.matcher(text);
            while (m.find()) {
                found.add(Float.parseFloat(m.group()));
            }
        }
        float[] numbers = new float[found.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = found.get(i);
        }
        return numbers;
    }

    public static float[] parseRange(String text) { return parseNumbers(text); }

    public static int findBlockStart(String marker, String html) {
        return html.indexOf(marker);
    }

    private static double[] signedNumbers(Object value) {
        ArrayList<Double> found = new ArrayList<>();
        if (value != null) {
            Matcher m = SIGNED_NUMBER.matcher(value.toString());
            while (m.find()) {
                found.add(Double.parseDouble(m.group()));
            }
        }
        double[] numbers = new double[found.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = found.get(i);
        }
        return numbers;
    }

    /** "{x,y}" as a point; (0,0) when it holds fewer than two numbers. */
    public static PointF parsePoint(Object value) {
        double[] n = signedNumbers(value);
        return n.length < 2 ? new PointF() : new PointF((float) n[0], (float) n[1]);
    }

    /** "{{x,y},{w,h}}" as a rectangle, or null. */
    public static RectF parseRect(Object value) {
        double[] n = signedNumbers(value);
        if (n.length < 4) {
            return null;
        }
        return new RectF((float) n[0], (float) n[1], (float) (n[0] + n[2]), (float) (n[1] + n[3]));
    }

    /** A map coordinate "{x,y}" as a point on its map. */
    public static PointF toScreenPoint(Object coordinate) { return parsePoint(coordinate); }

    /** The distance from p to the segment from a to b. */
    public static double distanceToSegment(PointF a, PointF b, PointF p) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double lengthSquared = dx * dx + dy * dy;
        double t = lengthSquared == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy));
    }

    /** A display name: markup entities decoded and surrounding spaces trimmed. */
    public static String formatName(String name) {
        return name == null ? null : Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    public static String formatTitle(String name) { return formatName(name); }
    public static String cleanName(String name) { return formatName(name); }

    public static int parseColor(String color) {
        return Color.parseColor(color.trim());
    }

    public static int colorFromHex(String color) { return parseColor(color); }

    /** Relative luminance of color, 0 (black) to 1 (white). */
    public static double luminance(int color) {
        return ColorUtils.calculateLuminance(color);
    }

    // ---- errors, intents, views, keys ----

    /** An error whose message is the title and whose cause's message is the text shown. */
    public static Exception makeError(String title, String message) {
        return new Exception(title, new Exception(message));
    }

    public static Exception createError(String title, String message) { return makeError(title, message); }
    public static Exception buildError(String title, String message) { return makeError(title, message); }

    public static Intent smsIntent(Object number) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
    }

    /** Enables or disables a button, dimming it while disabled. */
    public static void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.5f);
    }

    public static void setViewEnabled(View button, boolean enabled) { setButtonEnabled(button, enabled); }

    /**
     * Stand-in for the request-key generator, whose algorithm the code does not hold: the seed
     * as eight or more digits. Callers overwrite characters 4 and 7; the local server accepts any
     * key.
     */
    public static StringBuilder buildKey(int seed, boolean flag) {
        return new StringBuilder(String.format(Locale.US, "%08d", seed));
    }

    public static StringBuilder buildToken(int seed, boolean flag) { return buildKey(seed, flag); }
}
