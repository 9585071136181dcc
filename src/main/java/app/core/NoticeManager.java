package app.core;

import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;

import app.dispatch.ReceiverCallback;
import app.notify.NotificationHelper;
import model.ConfigDictionary;


import java.util.Date;
import java.util.Objects;

import okhttp3.Request;

public final class NoticeManager {
   public static NoticeManager sharedInstance;
   public ConfigDictionary popupDictionary;
   public String noticeUrl;
   public ConfigDictionary tileDictionary;
   public boolean initialized;
   public boolean fetching;
   /** A notice fetch is skipped while the last answer is younger than this. */
   public static final long CHECK_INTERVAL = 10 * 60 * 1000;

   public static NoticeManager getInstance() {
      if(sharedInstance == null) {
         NoticeManager manager = new NoticeManager();
         // The manager is registered for foreground and network-on broadcasts only once, when the
         // singleton is first built.
         ReceiverCallback receiver = new ReceiverCallback(manager, 10);
         IntentFilter filter = new IntentFilter(".appToForeground");
         filter.addAction(".networkOn");
         ResortApp.localBroadcaster.registerReceiver(receiver, filter);
         // The singleton is published before the stored dictionaries are parsed, so the lines
         // below fill fields of the shared instance.
         sharedInstance = manager;
         manager.popupDictionary = (ConfigDictionary)AppPreferences.getStoredXml("popupDictionary");
         sharedInstance.tileDictionary = (ConfigDictionary)AppPreferences.getStoredXml("tileDictionary");
         ColorDrawable transparent = ResortApp.transparentDrawable;
         sharedInstance.noticeUrl = "https://functions.service.example/getNoticeDictionary?resortId=%s";
         manager.fetchNotices();
      }

      return sharedInstance;
   }

   public final boolean isPopupActive() {
      if(this.popupDictionary != null) {
         try {
            Date now = new Date();
            Date startDate = DateParser.parse(this.popupDictionary.getString("startDate"));
            Date endDate = DateParser.parse(this.popupDictionary.getString("endDate"));
            // The popup is active only strictly between start and end. Any exception, including
            // one from a missing or unparsable date, reports it as inactive.
            if(now.after(startDate) && now.before(endDate)) {
               return true;
            }
         } catch (Exception e) {
         }
      }

      return false;
   }

   /**
    * Asks the server for the notice dictionary, with the ETag of the last answer, unless a fetch is
    * running or the last answer is recent. NotificationHelper's notice callback stores the ETag and
    * posts the parsed dictionary to applyNotices on the main thread.
    */
   public final void fetchNotices() {
      Date lastCheck = AppPreferences.getDate("lastNoticeCheck");
      if(this.fetching || !ResortApp.isNetworkAvailable()
            || (lastCheck != null && System.currentTimeMillis() - lastCheck.getTime() < CHECK_INTERVAL)) {
         return;
      }
      this.fetching = true;
      Request.Builder builder = new Request.Builder().url(String.format(this.noticeUrl, ResortApp.resortApi.getResortId()));
      String etag = AppPreferences.getString("lastNoticeETag");
      if(etag != null) {
         builder.header("If-None-Match", etag);
      }
      UrlCache.enqueueCall(builder.build(), new NotificationHelper(this, 6));
   }

   /**
    * Takes the server's "tile" (banner) and "popup" dictionaries. Each one that changed is stored
    * and announced; a changed popup that is active is also shown once as a popup window.
    */
   public final void applyNotices(ConfigDictionary notices) {
      if(notices == null) {
         return;
      }
      ConfigDictionary tile = notices.getDictionary("tile");
      if(!Objects.equals(tile, this.tileDictionary)) {
         this.tileDictionary = tile;
         store("tileDictionary", tile);
         ResortApp.broadcastAction(".tileMessageUpdated");
      }
      ConfigDictionary popup = notices.getDictionary("popup");
      if(!Objects.equals(popup, this.popupDictionary)) {
         this.popupDictionary = popup;
         store("popupDictionary", popup);
         ResortApp.broadcastAction(".popupMessageUpdated");
         if(this.isPopupActive() && ResortApp.hostActivity != null) {
            new NoticePopup(ResortApp.hostActivity, popup);
         }
      }
   }

   private static void store(String key, ConfigDictionary value) {
      if(value != null) {
         AppPreferences.putXml(key, value);
      } else {
         AppPreferences.remove(key);
      }
   }
}
