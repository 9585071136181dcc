/*
 * Handles the outcome of an HTTP call by kind, casting owner and payload to match: kind 0 adds a
 * stream URL to a webcam dictionary of a WebcamRepository, kind 1 finishes a UrlCache feed request
 * held in a map, and any other kind completes a CloudApi sign-in whose payload is the caller's
 * ActionCallback. On errors a webcam lookup does nothing, a feed request is finished as failed and
 * a sign-in clears activeCall and passes an error on.
 */
package app.core;

import android.util.Log;

import model.ConfigDictionary;
import ee.UrlCacheDelegate;
import ee.ActionCallback;
import results.ResultCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class ResponseListener extends ResultCallback {
   public final int kind;
   public final Object owner;
   public final Object payload;

   public ResponseListener(Object owner, Object payload, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.payload = payload;
   }

   private void ignoreStatus(int status) {
   }

   private void ignoreError(Exception error) {
   }

   @Override
   public final void onStatusError(int status) {
      switch(this.kind) {
      case 0:
         break;
      case 1:
         HashMap request = (HashMap)this.payload;
         // A 401 from the API host also starts a token refresh; the request is still finished as
         // failed.
         if(status == 401 && ((String)request.get("url")).contains("api.service.example")) {
            ResortApp.refreshAuthToken(true, (ActionCallback)null);
         }

         Log.e("FeedLoader", String.format("HTTP error: status %d", Integer.valueOf(status)));
         UrlCache.finishRequest((UrlCache)this.owner, request, false);
         break;
      // Any status error of a sign-in reaches the caller as an authentication error.
      default:
         ((CloudApi)this.owner).activeCall = null;
         ((ActionCallback)this.payload).onResult((Object)null, ConfigUtils.createError("Authentication error", "Unable to authorize the user"));
      }
   }

   @Override
   public final void onFailure(Exception error) {
      switch(this.kind) {
      case 0:
         break;
      case 1:
         UrlCache.finishRequest((UrlCache)this.owner, (HashMap)this.payload, false);
         break;
      default:
         ((CloudApi)this.owner).activeCall = null;
         ((ActionCallback)this.payload).onResult((Object)null, error);
      }
   }

   @Override
   public final void onSuccess(Object result) {
      switch(this.kind) {
      case 0:
         ConfigDictionary camera = (ConfigDictionary)this.payload;

         try {
            // The URL is stored only while the camera is still in the repository's list; parse
            // errors, OutOfMemoryError included, are only printed.
            if(((WebcamRepository)this.owner).cams.items.indexOf(camera) >= 0) {
               JSONObject stream = new JSONObject((String)result).getJSONArray("cameras").getJSONObject(0);
               // Builds a relay playlist URL from the first camera's server and id and stores it
               // under "videoURL".
               camera.put("http://" + stream.getString("server") + "/camera/" + stream.getString("id") + "/relay/playlist.m3u8", "videoURL");
            }
         } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
         }
         break;
      case 1:
         HashMap request = (HashMap)this.payload;
         String text = (String)result;
         if(!text.isEmpty()) {
            ArrayList delegates = (ArrayList)request.get("delegates");
            // Plain feeds (not calendar or markup) are cleaned up before parsing
            if(!text.startsWith("BEGIN:") && !ConfigUtils.isMarkup(text)) {
               Pattern whitespace = UrlCache.NBSP_OR_NEWLINE;
               if(whitespace.matcher(text).find()) {
                  text = whitespace.matcher(text).replaceAll(" ");
               }

               if(!text.contains("<![CDATA[")) {
                  // A bare "& " is escaped only when the text has no CDATA section.
                  text = text.replace("& ", "&amp; ");
               }
            }

            // Text and time are stored on the request before the delegates run; a delegate that
            // throws is logged and the rest still get the text.
            request.put("lastUpdate", new Date());
            request.put("data", text);
            int size = delegates.size();

            for(int i = 0; i < size; ++i) {
               UrlCacheDelegate delegate = (UrlCacheDelegate)delegates.get(i);

               try {
                  delegate.onResponse(text, (String)request.get("url"));
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }

         // An empty body reaches no delegate and finishes the request as failed.
         UrlCache.finishRequest((UrlCache)this.owner, request, !text.isEmpty());
         break;
      default:
         CloudApi api = (CloudApi)this.owner;
         api.activeCall = null;
         // Saves the token and its expiration and sets the user; the log flush and membership
         // fetch run only when no pending command was resent, and then the caller hears of
         // success.
         ConfigDictionary response = (ConfigDictionary)ConfigUtils.parseJson((String)result);
         AppPreferences.putString("userToken", response.getString("token"));
         AppPreferences.putString("userTokenDate", response.getString("expiration"));
         api.setCurrentUser((ConfigDictionary)response.get("user"));
         if(!api.resendPendingCommand()) {
            api.flushPendingLog();
            api.fetchGroupMemberships((ActionCallback)null);
         }

         ((ActionCallback)this.payload).onResult((Object)null, (Exception)null);
      }
   }
}
