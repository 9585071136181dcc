package app.core;

import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;

import app.dispatch.ReceiverCallback;
import parcel.ConfigDictionary;

import java.util.Date;

public final class NoticeManager {
   public static NoticeManager sharedInstance;
   public ConfigDictionary popupDictionary;
   public String noticeUrl;
   public ConfigDictionary tileDictionary;
   public boolean initialized;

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
         manager.popupDictionary = (ConfigDictionary)AppPreferences.parseStoredXml("popupDictionary");
         sharedInstance.tileDictionary = (ConfigDictionary)AppPreferences.parseStoredXml("tileDictionary");
         ColorDrawable transparent = ResortApp.transparentDrawable;
         sharedInstance.noticeUrl = "https://functions.service.example/getNoticeDictionary?resortId=%s";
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
}
