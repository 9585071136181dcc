/*
 * Turns the bundled "Resort" dictionary into season state, theme colours and map projections. The
 * constructor reads the settings that do not depend on the season. loadResortConfig must run
 * before the map and season methods: it picks summer or winter from "pref_season" and fills the
 * colours, season months, currentSeason and the per-map grids and transforms. interpolateGridPoint
 * turns a LatLng into a map pixel by triangulating inside a grid cell, or else with the map's
 * linear transform, and gives (0, 0) off the map. The season helpers test months or days of the
 * year against the configured season dates.
 */
package app.core;

import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;

import androidx.appcompat.app.AppCompatDelegate;

import model.ConfigDictionary;
import model.StringValue;
import model.DateValue;
import model.JsonArray;
import model.JsonValue;
import model.NumberValue;
import model.DialogHolder;
import de.GridLocation;
import geo.LatLng;
import util.StringUtils;
import geo.LocatableRect;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Resort configuration: colors, maps, map grids and season dates.
 */
public class ResortConfig {
   public static boolean APP_AUTO_CLOSE;
   public boolean isOpen;
   /**
    * Start and end dates of the latest season (first and second), set by loadResortConfig through
    * buildSeasonForYear.
    */
   public DialogHolder currentSeason;
   /**
    * Months of the active season's "seasonDates" entry, read by buildSeasonForYear and
    * getSeasonYear; a start month greater than the end month marks a season that crosses the new
    * year.
    */
   public int seasonStartMonth;
   public int seasonEndMonth;
   public ConfigDictionary resort;
   public ConfigDictionary settings;
   public ConfigDictionary parameters;
   public ConfigDictionary masterViews;
   /**
    * True for the summer season, read from "pref_season" in loadResortConfig; it selects the
    * summer or winter maps, colours, master views and season dates.
    */
   public boolean summer;
   public boolean southernHemisphere;
   public double scale;
   public boolean hasTracks;
   public boolean hasLifts;
   public Location location;
   public int barTintColor;
   public int accentColor;
   /**
    * One MapGrid per map in getMaps order, or null when the map has no readable grid file; indexed
    * in step with transforms.
    */
   public ArrayList grids;
   public int tabBarSelectionColor;
   public boolean downhillLogging;
   public boolean hasSeasons;
   public int tintColor;
   public int themeColor;
   /**
    * One GridTransform per map, or null when the map lacks "gridXOrigin" or its keys fail to
    * parse; used only where the same index has no grid.
    */
   public ArrayList transforms;
   /**
    * Calendar year in which currentSeason starts, so a season that crosses the new year keeps its
    * first year.
    */
   public int currentYear;
   public int mapCount;
   public ZoneId timeZone;
   /**
    * Cache filled by the first getOverlayFont call that finds an "overlayFont" key.
    */
   public Typeface overlayFont;
   public int backgroundColor;
   public int fallbackColor;
   public boolean groomingHidden;
   public double magneticOffset;
   public boolean metric;
   public boolean shortcutsEnabled;
   public boolean showDistanceOnly;
   public boolean touchEnabled;
   public boolean trackingDisabled;

   /**
    * Reads the resort's bundled plist, "Resort", and the settings that stay the same in every
    * season. loadResortConfig then applies the season.
    */
   public ResortConfig() {
      this.resort = (ConfigDictionary)ConfigUtils.loadDictionary((String)null, "Resort");
      // settings and parameters are the same object as resort, so a value put through any of the
      // three shows in all of them.
      this.settings = this.resort;
      this.parameters = this.resort;
      this.hasSeasons = this.resort.getBoolean("hasSeasons");
      // isInSummerSeason reads the same "hemisphere" flag as the southern one.
      this.southernHemisphere = this.resort.getBoolean("hemisphere");
      String zone = this.resort.getString("timeZone");
      // Falls back to the device's zone when the resort names none; an unknown zone id makes
      // ZoneId.of throw.
      this.timeZone = zone != null ? ZoneId.of(zone) : ZoneId.systemDefault();
      this.location = new Location("resort");
      this.location.setLatitude(this.resort.getDouble("latitude"));
      this.location.setLongitude(this.resort.getDouble("longitude"));
      // Metres per degree along the axis the track code calls latitude; the other axis is taken as
      // 111111 m per degree.
      this.magneticOffset = 111111.0D * Math.cos(Math.toRadians(this.location.getLatitude()));
      this.groomingHidden = this.resort.getBoolean("groomingHidden");
      this.metric = this.resort.getBoolean("metric");
      this.shortcutsEnabled = this.resort.getBoolean("shortcutsEnabled");
      this.showDistanceOnly = this.resort.getBoolean("showDistanceOnly");
      this.touchEnabled = this.resort.getBoolean("touchEnabled");
      this.trackingDisabled = this.resort.getBoolean("trackingDisabled");
   }

   /**
    * The resort's id in the server's URLs, such as resorts/<id>/... and getResortConfig?resortId=.
    */
   public final String getResortId() {
      return this.resort.getString("resortId");
   }

   /**
    * The map and pixel where a shared user's position falls; mapIndex is -1 when it is on no map.
    */
   public final LocatableRect boundsFor(LatLng point) {
      GridLocation location = this.locateGrid(point);
      LocatableRect rect = new LocatableRect();
      rect.mapIndex = location.gridRef;
      rect.center = location.point;
      return rect;
   }

   /**
    * Default statistics choice, stored as key to Boolean; when ResortApp.arAvailability is 17 only
    * the days key (on) and the track count key (off) are set.
    */
   public static ConfigDictionary createDefaultTrackStats() {
      ConfigDictionary stats = new ConfigDictionary();
      if(ResortApp.arAvailability == 17) {
         stats.put(Boolean.TRUE, "total_days_skied");
         stats.put(Boolean.FALSE, "total_tracks");
         return stats;
      }

      Boolean enabled = Boolean.TRUE;
      stats.put(enabled, "total_distance_vertical");
      stats.put(enabled, "total_distance_surface");
      Boolean disabled = Boolean.FALSE;
      stats.put(disabled, "speed_max");
      stats.put(disabled, "speed_average");
      stats.put(enabled, "total_days_skied");
      stats.put(enabled, "total_tracks");
      return stats;
   }

   /**
    * Linear projection for maps without a grid: the offset from the grid origin is scaled by the
    * pixels-per-meter factors, with a larger longitude giving a smaller y, then rotated and
    * shifted by the base point. Example: origin (0, 0), both factors 2, rotation 0, base (10, 10)
    * and a point with latitude 5 and longitude -3 give dx 10, dy 6 and the pixel (20, 16),
    * returned if it lies strictly inside the map rectangle's width and height.
    */
   public static PointF projectPoint(LatLng point, GridTransform transform) {
      double dx = (point.latitude - transform.originX) * transform.pixelsPerMeterX;
      double dy = -(point.longitude - transform.originY) * transform.pixelsPerMeterY;
      double rotatedX = Math.cos(transform.rotation) * dx + Math.sin(transform.rotation) * dy;
      double rotatedY = Math.cos(transform.rotation) * dy + Math.sin(transform.rotation) * -dx;
      double x = rotatedX + transform.baseX;
      double y = rotatedY + transform.baseY;
      if(x > 0.0D) {
         RectF bounds = transform.bounds;
         if(x < (double)(bounds.right - bounds.left) && y > 0.0D && y < (double)(bounds.bottom - bounds.top)) {
            return new PointF((float)x, (float)y);
         }
      }

      // An empty PointF is (0, 0), which locateGrid reads as no position on this map.
      return new PointF();
   }

   // Maps a point inside a grid cell to pixels from the cell's origin corner and its two neighbours
   public static TriangulationResult triangulatePoint(LatLng point, GridPoint origin, GridPoint xNeighbor, GridPoint yNeighbor) {
      TriangulationResult result = new TriangulationResult();
      LatLng mapped = new LatLng();
      result.point = mapped;
      // dx and dy are the point's offset from the origin corner; edgeX and edgeY are the cell
      // sides toward the two neighbours, negative when the origin is the cell's far corner, as in
      // the lower triangle.
      double dx = point.latitude - origin.lat;
      double dy = point.longitude - origin.lon;
      double edgeX = xNeighbor.lat - origin.lat;
      double edgeY = yNeighbor.lon - origin.lon;
      double distance = Math.sqrt(dy * dy + dx * dx);
      // sin(135° − θ) / sin(45°) equals cos θ + sin θ for the direction θ from origin to point, so
      // factor says how many times farther along that ray the line joining the two neighbours
      // lies. Example: a point halfway along the x side of a cell of side 10 has θ 0, distance 5
      // and factor 2.
      double sineRatio = Math.sin(Math.toRadians(135.0D) - Math.atan2(point.longitude - origin.lon, point.latitude - origin.lat)) / Math.sin(Math.toRadians(45.0D));
      double factor = (xNeighbor.lat - origin.lat) / (sineRatio * distance);
      // The projected point is where the ray from the origin through the point meets the line
      // between the two neighbours.
      double projectedX = (point.latitude - origin.lat) * factor + origin.lat;
      double projectedY = (point.longitude - origin.lon) * factor + origin.lon;
      double offsetX = xNeighbor.lat - projectedX;
      double offsetY = projectedY - xNeighbor.lon;
      // ratio is the meeting point's distance from xNeighbor divided by the distance between the
      // neighbours: 0 at xNeighbor, 1 at yNeighbor.
      double ratio = Math.sqrt(offsetY * offsetY + offsetX * offsetX) / Math.sqrt(edgeY * edgeY + edgeX * edgeX);
      double startX = xNeighbor.pixelX;
      // pixelX and pixelY hold the pixel position read from the grid file. The pixel found on the
      // diagonal is scaled back toward the origin by factor.
      double interpolatedX = startX - (startX - yNeighbor.pixelX) * ratio;
      mapped.latitude = (interpolatedX - origin.pixelX) / factor + origin.pixelX;
      mapped.longitude = ((yNeighbor.pixelY - xNeighbor.pixelY) * ratio + xNeighbor.pixelY - origin.pixelY) / factor + origin.pixelY;
      // The scale grows as the point nears the origin corner and serves as the triangle's weight.
      // Continuing the example with origin pixel (100, 100), xNeighbor pixel (200, 100) and
      // yNeighbor pixel (100, 200): ratio 0, interpolated x 200, result (150, 100), scale 2.
      result.scale = Math.abs(factor);
      return result;
   }

   /**
    * Tries maps from last to first and keeps the first whose pixel has both coordinates non-zero,
    * so a later map wins where maps overlap; with no match the GridLocation is returned as
    * constructed.
    */
   public final GridLocation locateGrid(LatLng point) {
      GridLocation location = new GridLocation();
      int index = this.grids.size();

      while(--index >= 0) {
         PointF pixel = this.interpolateGridPoint(point, index);
         if(pixel.x != 0.0F && pixel.y != 0.0F) {
            location.point = pixel;
            location.gridRef = index;
            break;
         }
      }

      return location;
   }

   public final PointF interpolateGridPoint(LatLng point, int index) {
      MapGrid grid = (MapGrid)this.grids.get(index);
      if(grid != null && point != null) {
         GridPoint[] points = grid.points;
         // Points are stored column by column, so column c, row r sits at c * rows + r; columns
         // step along latitude and rows along longitude from the first point.
         GridPoint first = points[0];
         double spacing = grid.spacing;
         int column = (int)((point.latitude - first.lat) / spacing);
         int row = (int)((point.longitude - first.lon) / spacing);
         int rows = grid.rows;
         // A cell needs its right and lower neighbours, so the last column and row cannot start
         // one; a point outside the cells gives (0, 0) and the map's transform is not tried.
         if(column >= 0 && column + 1 < grid.columns && row >= 0 && row + 1 < rows) {
            int corner = column * rows + row;
            int below = corner + 1;
            int right = rows + corner;
            int diagonal = right + 1;
            // A corner with pixel x 0 has no pixel in the grid file, so a cell touching one gives
            // (0, 0).
            if(points[corner].pixelX != 0.0D && points[right].pixelX != 0.0D && points[below].pixelX != 0.0D && points[diagonal].pixelX != 0.0D) {
               // The cell is split along the line from the right corner to the lower one: upper
               // works from the top corner, lower from the diagonal corner, each toward that
               // shared line.
               TriangulationResult upper = triangulatePoint(point, points[corner], points[right], points[below]);
               TriangulationResult lower = triangulatePoint(point, points[diagonal], points[below], points[right]);
               // Each result is weighted by its own scale, so the triangle whose origin corner is
               // nearer dominates; a point on the shared line gives scale 1 for both and an even
               // blend.
               double weight = upper.scale / (lower.scale + upper.scale);
               double rest = 1.0D - weight;
               LatLng upperPoint = upper.point;
               LatLng lowerPoint = lower.point;
               return new PointF((float)(lowerPoint.latitude * rest + upperPoint.latitude * weight), (float)(lowerPoint.longitude * rest + upperPoint.longitude * weight));
            }
         }
      } else if(this.transforms.get(index) != null) {
         return projectPoint(point, (GridTransform)this.transforms.get(index));
      }

      return new PointF();
   }

   /**
    * The rotation is the negated "northRotation" in radians; a missing or wrongly typed value
    * among the other keys throws inside the try and yields null, as does a map without
    * "gridXOrigin".
    */
   public static GridTransform createGridTransform(ConfigDictionary map) {
      if(map.get("gridXOrigin") != null) {
         try {
            GridTransform transform = new GridTransform();
            transform.bounds = ConfigUtils.parseRect(map.get("mapRect"));
            transform.rotation = Math.toRadians(-map.getDouble("northRotation"));
            transform.originX = ((StringValue)map.get("gridXOrigin")).getValue();
            transform.originY = ((StringValue)map.get("gridYOrigin")).getValue();
            transform.pixelsPerMeterX = ((NumberValue)map.get("hPixelsPerMeter")).value;
            transform.pixelsPerMeterY = ((NumberValue)map.get("vPixelsPerMeter")).value;
            transform.baseX = ((StringValue)map.get("basePointX")).getValue();
            transform.baseY = ((StringValue)map.get("basePointY")).getValue();
            return transform;
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      } else {
         return null;
      }
   }

   public final DialogHolder buildSeasonForYear(int year) {
      // A season ending in an earlier month than it starts runs into the next year
      int yearOffset = this.seasonEndMonth < this.seasonStartMonth ? 1 : 0;
      // When the start date built for the given year is still ahead, the latest season began the
      // year before, so year moves back one.
      if(ConfigUtils.makeDate(1, this.seasonStartMonth, year).after(new Date())) {
         --year;
      }

      Date startDate = ConfigUtils.makeDate(1, this.seasonStartMonth, year);
      // The end uses the month after seasonEndMonth, in the following year when the season crosses
      // the new year. Example: start month 11 and end month 4 give yearOffset 1, so the end is
      // built from month 5 of the year after the start.
      Date endDate = ConfigUtils.makeDate(1, this.seasonEndMonth + 1, year + yearOffset);
      DialogHolder season = new DialogHolder(17, false);
      season.first = startDate;
      season.second = endDate;
      return season;
   }

   public final String getContactsId() {
      return this.resort.getString("contactsID");
   }

   public final String getDisplayName() {
      return this.resort.get("displayName").toString();
   }

   public final boolean isSeasonExpired() {
      long endTime = ((DateValue)this.resort.get("endDate")).date.getTime();
      // 45 days after the resort's end date
      Date graceEnd = new Date(3888000000L + endTime);
      // When DateParser gives null the grace end is used. Example: with the resort's end date E, a
      // configured E + 60 days applies, while E + 10 or E + 400 days is ignored and E + 45 days
      // applies.
      Date configuredEnd = DateParser.parse(ResortApp.configuration.getString("endDate"));
      // A configured end date counts when it lies between the grace end and one year after the resort's end date
      return (configuredEnd != null && configuredEnd.before(new Date(endTime + 31536000000L)) && configuredEnd.after(graceEnd) ? configuredEnd : graceEnd).before(new Date());
   }

   /** isSeasonExpired under the shell's name. */
   public final boolean requiresUpdate() {
      return isSeasonExpired();
   }

   public final JsonArray getMaps() {
      // Its size fixes mapCount and the lengths of grids and transforms in loadResortConfig.
      return (JsonArray)this.resort.get(this.summer ? "summerMaps" : "winterMaps");
   }

   /**
    * Loads the typeface on the first call that finds an "overlayFont" key and returns the cached
    * one after; null when the resort has none.
    */
   public final Typeface getOverlayFont() {
      ConfigDictionary resort = this.resort;
      if(resort.get("overlayFont") != null && this.overlayFont == null) {
         this.overlayFont = ConfigUtils.loadTypeface(resort.getString("overlayFont"));
      }

      return this.overlayFont;
   }

   public final boolean isInSummerSeason() {
      ConfigDictionary resort = this.resort;
      if(this.hasSeasons) {
         Calendar calendar = Calendar.getInstance();
         Date winterStart = DateParser.parse(ResortApp.configuration.getString("winterSeasonStart"));
         Date summerStart = DateParser.parse(ResortApp.configuration.getString("summerSeasonStart"));
         if(winterStart != null && summerStart != null) {
            // Calendar field 6 is DAY_OF_YEAR, so only the day within the year of each configured
            // date counts.
            int today = calendar.get(6);
            calendar.setTime(winterStart);
            int winterDay = calendar.get(6);
            calendar.setTime(summerStart);
            int summerDay = calendar.get(6);
            // In the north summer is the days after summerDay and before winterDay; with the flag
            // set it is the days outside the span from summerDay to winterDay. Example: summer
            // start day 150 and winter start day 300 make day 200 summer in the north.
            if(resort.getBoolean("hemisphere")) {
               return today < winterDay || today > summerDay;
            }

            return today < winterDay && today > summerDay;
         }

         // Without both configured dates, the month 15 days ahead (field 5 is DAY_OF_MONTH, field
         // 2 the zero-based MONTH) is tested against the first "seasonDates" entry, so summer
         // begins 15 days before its month. Example: an entry from 11 to 4 makes months 5 to 10
         // summer in the north.
         calendar.add(5, 15);
         int month = calendar.get(2) + 1;
         ConfigDictionary seasonDates = (ConfigDictionary)((JsonArray)resort.get("seasonDates")).get(0);
         if(this.southernHemisphere) {
            return month < ((StringValue)seasonDates.get("startMonth")).intValue() || month > ((StringValue)seasonDates.get("endMonth")).intValue();
         }

         return month < ((StringValue)seasonDates.get("startMonth")).intValue() && month > ((StringValue)seasonDates.get("endMonth")).intValue();
      }

      // A resort without seasons is summer exactly when it has a "fixedSummer" key, whatever its
      // value.
      return resort.get("fixedSummer") != null;
   }

   public final String getPrivacyPolicy() {
      String template = ConfigUtils.loadText("help/Privacy_lb.html");
      ConfigDictionary resort = this.resort;
      // The help template's placeholders "%$$$" and "%###" take the resort name and the privacy
      // policy text.
      return template.replace("%$$$", resort.getString("resortName")).replace("%###", resort.getString("privacyPolicy"));
   }

   public final String getResortName() {
      return this.resort.get("resortName").toString();
   }

   public final String getCountryCode() {
      return StringUtils.concat(this.summer ? "Code_summer" : "Code", "_", this.resort.getString("country"));
   }

   /**
    * Returns 0 for a date outside the active season, else the year that season started. Northern
    * winter and southern summer use the && test, so their season wraps past the new year; the
    * other two use a plain month range. Example: northern winter from 11 to 4 gives 0 for month 7,
    * and for month 2 the start in that year lies ahead, so the previous year is returned.
    */
   public final int getSeasonYear(Date date) {
      // ConfigUtils.calendar is a shared instance that loadResortConfig also moves, so its time is
      // set here before each read.
      Calendar calendar = ConfigUtils.calendar;
      calendar.setTime(date);
      int month = calendar.get(2) + 1;
      boolean outOfSeason;
      if(this.southernHemisphere) {
         if(this.summer) {
            outOfSeason = month < this.seasonStartMonth && month > this.seasonEndMonth;
         } else {
            outOfSeason = month < this.seasonStartMonth || month > this.seasonEndMonth;
         }
      } else if(this.summer) {
         outOfSeason = month < this.seasonStartMonth || month > this.seasonEndMonth;
      } else {
         outOfSeason = month < this.seasonStartMonth && month > this.seasonEndMonth;
      }

      if(outOfSeason) {
         return 0;
      }

      calendar.setTime(date);
      int year = calendar.get(1);
      return ConfigUtils.makeDate(1, this.seasonStartMonth, year).after(date) ? year - 1 : year;
   }

   public final void loadResortConfig() {
      // Every field set below depends on the season chosen here.
      boolean summerSeason = AppPreferences.getNumericStringPref("pref_season");
      this.summer = summerSeason;
      String color;
      // In summer a "...Summer" colour key wins; when it is absent, or in winter, the plain key is
      // used.
      if(summerSeason) {
         color = this.resort.getString("themeColorSummer");
      } else {
         color = null;
      }

      if(color == null) {
         color = this.resort.getString("themeColor");
      }

      this.themeColor = ConfigUtils.parseColor(color);
      if(this.summer) {
         color = this.resort.getString("tintColorSummer");
      } else {
         color = null;
      }

      if(color == null) {
         color = this.resort.getString("tintColor");
      }

      this.tintColor = ConfigUtils.parseColor(color);
      color = this.resort.getString("myTracksAccentColor");
      if(color != null) {
         this.accentColor = ConfigUtils.parseColor(color);
      } else {
         // Without "myTracksAccentColor" a fixed default accent is used.
         this.accentColor = ConfigUtils.parseColor("#f15b22");
      }

      if(this.summer) {
         color = this.resort.getString("barThemeColorSummer");
      } else {
         color = null;
      }

      if(color == null) {
         color = this.resort.getString("barThemeColor");
      }

      if(color != null) {
         ConfigUtils.parseColor(color);
      }

      if(this.summer) {
         color = this.resort.getString("barTintColorSummer");
      } else {
         color = null;
      }

      if(color == null) {
         color = this.resort.getString("barTintColor");
      }

      if(color != null) {
         this.barTintColor = ConfigUtils.parseColor(color);
      } else {
         this.barTintColor = this.tintColor;
      }

      color = this.resort.getString("tabBarSelectionColor");
      if(color != null) {
         this.tabBarSelectionColor = ConfigUtils.parseColor(color);
      } else {
         // Without its own key the selection colour is the bar tint with its RGB kept and its
         // alpha byte ANDed with 0x88; an opaque 0xFF336699 becomes 0x88336699.
         this.tabBarSelectionColor = this.barTintColor & 0x88ffffff;
      }

      // grids and transforms get exactly one entry per map, null included, so an index into
      // getMaps indexes both lists.
      this.mapCount = this.getMaps().items.size();
      this.grids = new ArrayList(this.mapCount);
      this.transforms = new ArrayList(this.mapCount);
      int count = this.mapCount;

      for(int mapIndex = 0; mapIndex < count; ++mapIndex) {
         ConfigDictionary map = (ConfigDictionary)this.getMaps().get(mapIndex);
         JsonValue gridFile = map.get("gridFile");
         MapGrid grid = null;
         if(gridFile != null) {
            try {
               if(!gridFile.toString().isEmpty()) {
                  InputStream stream = ResortApp.appContext.getAssets().open("grids/" + gridFile + ".txt");
                  BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                  // The "grid" point holds the column count in x and the row count in y; the
                  // points array has columns * rows slots.
                  PointF gridSize = ConfigUtils.parsePoint(map.get("grid"));
                  double originX = ((StringValue)map.get("gridXOrigin")).getValue();
                  double originY = ((StringValue)map.get("gridYOrigin")).getValue();
                  MapGrid loaded = new MapGrid();
                  loaded.columns = (int)gridSize.x;
                  loaded.rows = (int)gridSize.y;
                  loaded.spacing = ((NumberValue)map.get("gridSpacing")).value;
                  loaded.points = new GridPoint[(int)gridSize.x * (int)gridSize.y];
                  int pointIndex = 0;
                  String line;

                  // Each line holds the tab separated pixel position of the next grid point
                  while((line = reader.readLine()) != null) {
                     String[] values = line.split("\t");
                     // Lines without exactly two fields are skipped and take no slot.
                     if(values.length != 2) {
                        continue;
                     }

                     GridPoint gridPoint = new GridPoint();
                     double spacing = loaded.spacing;
                     int rows = loaded.rows;
                     // A point's grid coordinates come from its slot: column pointIndex / rows
                     // along latitude, row pointIndex % rows along longitude. Example: with 4
                     // rows, slot 6 is column 1, row 2, at originX + spacing and originY + 2 *
                     // spacing.
                     gridPoint.lat = (pointIndex / rows) * spacing + originX;
                     gridPoint.lon = spacing * (pointIndex % rows) + originY;
                     gridPoint.pixelX = Double.parseDouble(values[0]);
                     gridPoint.pixelY = Double.parseDouble(values[1]);
                     loaded.points[pointIndex++] = gridPoint;
                  }
                  reader.close();

                  grid = loaded;
               }
            } catch (Exception e) {
               // Any failure, such as a missing asset, a bad number or more lines than slots,
               // drops the whole grid so that map falls back to its transform.
               e.printStackTrace();
               grid = null;
            }
         }

         this.grids.add(grid);
         this.transforms.add(createGridTransform(map));
      }

      // In cloud mode lifts and tracks are always offered and no master views are loaded.
      if(ResortApp.useCloud) {
         this.hasLifts = true;
         this.hasTracks = true;
      } else {
         // Summer uses the night theme, winter the day theme
         int nightMode;
         if(this.summer) {
            nightMode = AppCompatDelegate.MODE_NIGHT_YES;
         } else {
            nightMode = AppCompatDelegate.MODE_NIGHT_NO;
         }

         AppCompatDelegate.setDefaultNightMode(nightMode);
         this.masterViews = (ConfigDictionary)ConfigUtils.loadDictionary((String)null, this.summer ? "MasterViews_summer" : "MasterViews");
         JsonArray viewItems = (JsonArray)this.masterViews.get("viewItems");
         this.hasLifts = false;
         this.hasTracks = false;
         int index = viewItems.items.size();

         // Walking from the end lets an item be removed without shifting those still to visit; the
         // info item goes unless "emergencyButtonSingle" is set, and hasTracks and hasLifts record
         // whether those controllers remain.
         while(--index >= 0) {
            String controllerName = ((ConfigDictionary)viewItems.get(index)).getString("controllerName");
            if(controllerName.equals("InfoViewController") && !this.masterViews.getBoolean("emergencyButtonSingle")) {
               viewItems.remove(index);
               continue;
            }

            if(controllerName.equals("TrackViewController")) {
               this.hasTracks = true;
               continue;
            }

            if(controllerName.equals("LiftsViewController")) {
               this.hasLifts = true;
            }
         }

         ResortApp.refreshMasterViews();
      }

      // Downhill logging is on only in summer when "summerLoggingDownhill" is not set.
      this.downhillLogging = this.summer && !this.resort.getBoolean("summerLoggingDownhill");
      // Index 0 holds the winter entry and index 1 the summer entry; the months must be set before
      // buildSeasonForYear reads them.
      ConfigDictionary seasonDates = this.resort.getArray("seasonDates").getDictionary(this.summer ? 1 : 0);
      this.seasonStartMonth = seasonDates.getInt("startMonth");
      this.seasonEndMonth = seasonDates.getInt("endMonth");
      Date now = new Date();
      Calendar calendar = ConfigUtils.calendar;
      calendar.setTime(now);
      // currentSeason is the latest season whose start has passed, even if it has already ended.
      this.currentSeason = this.buildSeasonForYear(calendar.get(1));
      calendar.setTime((Date)this.currentSeason.first);
      this.currentYear = calendar.get(1);
      // Home tiles without their own colour use the resort's, else the season's theme colour;
      // inactive map icons use the bar's tint, so they show on the bar.
      color = this.resort.getString("backgroundColor");
      this.backgroundColor = color != null ? ConfigUtils.parseColor(color) : this.themeColor;
      this.fallbackColor = this.barTintColor;
   }

   /**
    * Maps keys "0", "1", ... to labels: "0" is the all-seasons entry when includeAll is set, and
    * each year takes the next key. Northern winter and southern summer show both years. Example:
    * northern winter, includeAll and years [Y] give "0" for "All Winter Seasons" and "1" for
    * "Winter Y–Y+1".
    */
   public final ConfigDictionary buildSeasonOptions(ArrayList years, boolean includeAll) {
      ConfigDictionary options = new ConfigDictionary();
      String prefix;
      if(this.hasSeasons) {
         if(this.summer) {
            prefix = "Summer ";
         } else {
            prefix = "Winter ";
         }
      } else {
         prefix = "";
      }

      int key = 0;
      if(includeAll) {
         options.put("All " + prefix + "Seasons", "0");
         key = 1;
      }

      int size = years.size();

      for(int i = 0; i < size; ++i) {
         String keyText = String.format("%d", Integer.valueOf(key));
         ++key;
         Integer year = (Integer)years.get(i);
         int nextYear = year;
         String label = String.format("%d", year);
         if(this.southernHemisphere) {
            if(this.summer) {
               label = label.concat(String.format("\u2013%d", nextYear + 1));
            }
         } else if(!this.summer) {
            label = label.concat(String.format("\u2013%d", nextYear + 1));
         }

         options.put(prefix + label, keyText);
      }

      return options;
   }

   public final JsonArray getVillageMaps() {
      ConfigDictionary resort = this.resort;
      JsonArray maps;
      if(this.summer) {
         maps = (JsonArray)resort.get("summerVillageMaps");
      } else {
         maps = null;
      }

      // Summer village maps apply only in summer and only when present and non-empty; otherwise
      // "villageMaps" is returned.
      if(maps != null && maps.items.size() != 0) {
         return maps;
      }

      return (JsonArray)resort.get("villageMaps");
   }

   /**
    * The point's pixel on map mapIndex, from the map's grid or else its transform; (0, 0) when the
    * point is off that map.
    */
   public final PointF projectPoint(LatLng point, int mapIndex) {
      return this.interpolateGridPoint(point, mapIndex);
   }

   /** The resort's own typeface for list rows (its overlay font), or null when it has none. */
   public final Typeface getTypeface() {
      return getOverlayFont();
   }

   /** The point's pixel on map mapIndex (the tracker's name for projectPoint). */
   public final PointF mapPointFor(LatLng point, int mapIndex) {
      return this.interpolateGridPoint(point, mapIndex);
   }
}
