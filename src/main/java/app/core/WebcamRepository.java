/*
 * Keeps the app's webcam list and the images shown for it, as one shared instance from
 * getInstance. loadCams reads the bundled camera config, using the summer variant when
 * resortApi.summer is set. It then either takes the config's fixed cams or, when the config names
 * feed URLs, starts from the cached CamsList.plist and fetches the feed. parseCamsData turns a
 * feed answer, JSON or XML, into displayCams, and useFeedCams makes those the listed cameras.
 * getImage serves bitmaps from a cache keyed by row and starts a download when one is missing or
 * too old.
 */
package app.core;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import app.dispatch.ReceiverCallback;
import model.ConfigDictionary;
import model.JsonArray;
import model.JsonValue;
import util.StringUtils;
import okhttp3.Request;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import app.notify.NotificationHelper;

public final class WebcamRepository {
  public static final String camsUpdatedAction =
      StringUtils.concat(new StringBuilder(), ResortApp.packageName, ".camsUpdated");
  /**
   * getImage broadcasts this with the row when it cannot download because the network is down.
   */
  public static final String camUpdatedAction =
      StringUtils.concat(new StringBuilder(), ResortApp.packageName, ".camUpdated");
  public static WebcamRepository instance = null;
  public JsonArray cams;
  /**
   * Cameras appended by parseCamsData; useFeedCams makes this the listed cams.
   */
  public JsonArray displayCams;
  public ConfigDictionary camList;
  public String feedUrl;
  /**
   * Bitmaps are keyed by "cam_image" plus the row number, so entries belong to rows, not to
   * cameras.
   */
  public final SizedLruCache imageCache = new SizedLruCache(20);
  /**
   * Set while a feed request is in flight; fetchFeed starts no new request while it is true and
   * never clears it itself.
   */
  public boolean fetching;
  /**
   * Modification time of the cached CamsList.plist, or null when no cached list was found; it
   * gates the If-None-Match header.
   */
  public Date lastModified;

  public WebcamRepository() {
    // The receiver is registered for the app coming to the foreground, a season switch and the
    // network returning.
    ReceiverCallback receiver = new ReceiverCallback(this, 2);
    IntentFilter filter = new IntentFilter(".appToForeground");
    filter.addAction(".switchSeason");
    filter.addAction(".networkOn");
    ResortApp.localBroadcaster.registerReceiver(receiver, filter);
    loadCams();
    // lastModified is read after loadCams, because loadCams resets it to null.
    File file = new File(ResortApp.cacheDir, "CamsList.plist");
    if (file.exists()) {
      lastModified = new Date(file.lastModified());
    }
  }

  public static boolean parseCamsData(WebcamRepository repo, String data) {
    // Returns false when the JSON cannot be parsed or XML parsing throws. Entries are appended to
    // repo.displayCams, which must be non-null, and nothing is cleared first.
    boolean success = true;
    if (ConfigUtils.isJsonString(data)) {
      JsonValue json = ConfigUtils.parseConfig(data);
      if (json != null) {
        int field = ResortApp.arAvailability;
        // Availability 14 or 12 means a dictionary whose WebCams array holds Title, FullImageUrl,
        // ThumbnailUrl and IframeUrl; any other value means a top-level array of camera objects.
        if (field == 14 || field == 12) {
          ConfigDictionary jsonDict = (ConfigDictionary) json;
          JsonArray wcams = (JsonArray) jsonDict.get("WebCams");
          ArrayList wcamItems = wcams.items;
          int wcamsTotal = wcamItems.size();
          for (int wcamIndex = 0; wcamIndex < wcamsTotal; wcamIndex++) {
            Object wobj = wcamItems.get(wcamIndex);
            ConfigDictionary wcamDict = (ConfigDictionary) wobj;
            ConfigDictionary cam = new ConfigDictionary();

            // Title
            cam.putValue("name", wcamDict.get("Title"));

            // Full image URL, falling back to the thumbnail
            String url = wcamDict.getString("FullImageUrl");
            // The thumbnail is used whenever the full URL is not valid, including when it is
            // missing, and the thumbnail itself is not checked.
            if (URLUtil.isValidUrl(url)) {
              // putString takes the value first and the key second, unlike putValue.
              cam.putString(url, "camURL");
            } else {
              url = wcamDict.getString("ThumbnailUrl");
              cam.putString(url, "camURL");
            }

            // IframeUrl
            cam.putValue("controlURL", wcamDict.get("IframeUrl"));

            repo.displayCams.add(cam);
          }
        } else {
          JsonArray wcams = (JsonArray) json;
          ArrayList wcamItems = wcams.items;
          int wcamsTotal = wcamItems.size();
          for (int wcamIndex = 0; wcamIndex < wcamsTotal; wcamIndex++) {
            Object wobj = wcamItems.get(wcamIndex);
            ConfigDictionary wcamDict = (ConfigDictionary) wobj;
            // Only the presence of isActive is checked, not its value; objects without the key are
            // skipped.
            if (wcamDict.containsKey("isActive")) {
              ConfigDictionary cam = new ConfigDictionary();

              // Name
              cam.putValue("name", wcamDict.get("name"));

              // Short name
              String shortName = wcamDict.getString("shortName");
              if (shortName != null && !shortName.isEmpty())
                cam.putValue("camShortName", wcamDict.get("shortName"));

              // URL of the image (staticImageUrl)
              cam.putString(wcamDict.getString("staticImageUrl"), "camURL");

              // Placeholder image
              String url = wcamDict.getString("placeholderUrl");
              if (url != null && !url.isEmpty())
                cam.putValue("placeholderURL", wcamDict.get("placeholderUrl"));

              // URL of the streaming video (streamingUrl)
              String videoURL = wcamDict.getString("streamingUrl");
              if (videoURL != null && !videoURL.isEmpty()) {
                // A streaming URL containing m3u8 is kept as videoURL; any other non-empty one
                // becomes controlURL.
                String key =
                    (videoURL.contains("m3u8") ? "videoURL" : "controlURL");
                cam.putString(videoURL, key);
              }

              repo.displayCams.add(cam);
            }
          }
        }
      }
      // A JSON answer counts as parsed whenever the parser returned a value, even if no camera was
      // added.
      if (json != null) {
        return true;
      }
      return false;
    } else {
      SAXParserFactory factory;
      SAXParser parser;
      XMLReader xmlreader;
      // Anything that is not JSON is parsed as XML by CamsXmlHandler, which adds to the same
      // displayCams list.
      factory = SAXParserFactory.newInstance();
      try {
        parser = factory.newSAXParser();
        xmlreader = parser.getXMLReader();
        xmlreader.setContentHandler(new CamsXmlHandler(repo));
        xmlreader.parse(new InputSource(new StringReader(data)));
      } catch (Exception e) {
        e.printStackTrace();
        success = false;
      }
    }

    return success;
  }

  public static WebcamRepository getInstance() {
    if (instance == null) {
      instance = new WebcamRepository();
    }

    return instance;
  }

  public final Bitmap getImage(int camRow) {
    // Rows past the end of the list give null without starting a download.
    if (camRow < cams.items.size()) {
      ConfigDictionary cameraRecord = (ConfigDictionary) cams.get(camRow);
      String key = String.format("cam_image%d", camRow);
      Bitmap image =
          (System.currentTimeMillis() - cameraRecord.getLong("date")
                  < AppPreferences.getRefreshInterval("pref_refreshCams"))
              ? (Bitmap) imageCache.get(key)
              : null;
      // The request key marks a download in progress, so repeated calls for a row waiting on its
      // image start only one fetch.
      if (image == null && cameraRecord.get("request") == null) {
        if (ResortApp.isNetworkAvailable()) {
          cameraRecord.putString("active", "request");
          loadImage(camRow, false);
        } else {
          // When offline, listeners get the row with bit 256 set, so row 3 is sent as 259, and the
          // record is not marked as requested.
          ResortApp.broadcastWithExtras(camUpdatedAction, 256 | camRow, null);
        }
      }
      return image;
    }
    return null;
  }

  public final void loadImage(int camRow, boolean setup) {
    if (camRow < cams.items.size()) {
      ConfigDictionary camDict = (ConfigDictionary) cams.get(camRow);
      // setup selects the placeholder image instead of the camera image.
      String urlField = setup ? "placeholderURL" : "camURL";
      String url = camDict.getString(urlField);
      CameraImageCallback callback = new CameraImageCallback(this, camRow, camDict, url);
      UrlCache.fetchUrl(url, callback);
    }
  }

  public final String getCamName(int camRow) {
    if (camRow < cams.items.size()) {
      ConfigDictionary camDict = (ConfigDictionary) cams.get(camRow);
      return camDict.getString("name");
    }
    return null;
  }

  public final void fetchFeed() {
    // The feed is fetched only when a feed URL is known, no fetch is running, the network is up
    // and ConfigUtils.isStale is false for the lastCamsCheck date.
    if (feedUrl != null
        && !fetching
        && ResortApp.isNetworkAvailable()
        && !ConfigUtils.isStale(AppPreferences.getDate("lastCamsCheck"))) {
      fetching = true;
      Request.Builder builder = new Request.Builder();
      builder.url(feedUrl);
      // The stored ETag is sent only when a cached list was found, so a not-modified answer is
      // asked for only then.
      if (lastModified != null && AppPreferences.prefs.contains("lastCamsETag")) {
        builder.header("If-None-Match", AppPreferences.getString("lastCamsETag"));
      }
      Request request = builder.build();
      NotificationHelper callback = new NotificationHelper(this, 7);
      UrlCache.enqueueCall(request, callback);
    }
  }

  public final void loadCams() {
    // Cleared on every reload; the constructor restores it from the cache file after calling this.
    lastModified = null;

    ConfigDictionary camDefaults = null;
    // In summer the summer config is tried first, and the general Cams config is used when it is
    // missing.
    if (ResortApp.resortApi.summer) {
      camDefaults = (ConfigDictionary) ConfigUtils.loadConfig(null, "Cams_summer");
    }
    if (camDefaults == null) {
      camDefaults = (ConfigDictionary) ConfigUtils.loadConfig(null, "Cams");
    }
    camList = camDefaults;

    // Without any config the method stops before touching cams, the feed URL or the image cache.
    if (camList == null) {
      return;
    }

    JsonArray urlList = (JsonArray) camList.get("urls");
    // A urls array means feed mode: the first entry's url is the feed, or an address is built from
    // the resort id when the array is empty.
    if (urlList != null) {
      if (urlList.items.size() > 0) {
        ConfigDictionary urlEntry = (ConfigDictionary) urlList.get(0);
        feedUrl = urlEntry.getString("url");
      } else {
        feedUrl =
            StringUtils.concat(new StringBuilder(),
                "https://functions.example/getWebcamFeed?resortId=",
                ResortApp.resortApi.getResortId());
      }

      // Until the feed answers, the cameras come from the cached CamsList.plist, or an empty list
      // when there is none.
      cams = (JsonArray) ConfigUtils.loadConfig(ResortApp.cacheDir, "CamsList.plist");
      if (cams == null) {
        cams = new JsonArray(new JsonValue[0]);
      }
    } else {
      // Without urls the config's own cams array is the fixed list, and feedUrl keeps whatever
      // value it had.
      cams = (JsonArray) camList.get("cams");
    }
    fetchSetups();
    // Old bitmaps are dropped because cache keys are row numbers, which may now point to other
    // cameras.
    imageCache.evictAll();
    fetchFeed();
  }

  public final void fetchSetups() {
    // Fetch the setup URL of every cam that has one
    if (!ResortApp.isNetworkAvailable()) {
      return;
    }
    ArrayList ccams = cams.items;
    int ccamsTotal = ccams.size();
    for (int ccamIndex = 0; ccamIndex < ccamsTotal; ccamIndex++) {
      Object cobj = ccams.get(ccamIndex);
      ConfigDictionary ccam = (ConfigDictionary) cobj;
      if (ccam.getString("setupURL") != null) {
        String url = ccam.getString("setupURL");
        ResponseListener listener = new ResponseListener(this, ccam, 0);
        // A malformed setup URL makes the request builder throw; catching it per camera lets the
        // other setups still be fetched.
        try {
          Request.Builder builder = new Request.Builder();
          builder.url(url);
          Request request = builder.build();
          UrlCache.startCall(0, request, listener);
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
    }
  }

  /**
   * After a feed answer that changed the list (saved as CamsList.plist): the feed's cameras become
   * the listed ones, with their setups fetched and their old images dropped.
   */
  public final void useFeedCams() {
    cams = displayCams;
    fetchSetups();
    // Evicting here keeps rows of the new list from showing bitmaps of the old one.
    imageCache.evictAll();
  }
}
