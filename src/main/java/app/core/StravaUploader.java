/*
 * Posts a recorded track to Strava as a GPX file, through one shared instance. postActivity is the
 * entry point: it checks the stored token's expiry and then either opens OAuth authorization,
 * requests a token refresh, or builds and sends the multipart upload. sendRequest serves both the
 * refresh and the upload, choosing the content type and auth header by whether the endpoint
 * contains "uploads". State shared across calls is the current activity, tokenData loaded from
 * preferences, and lastPost.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;

import com.welriria.SNOWKING.R;

import java.text.DateFormat;
import java.util.Date;

import model.ConfigDictionary;
import model.DateValue;
import model.JsonArray;
import model.DataValue;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import geo.SampleBuffer;

public final class StravaUploader
{
    /**
     * Created lazily by getInstance(); the constructor reads stored token and last-post data.
     */
    public static StravaUploader instance = null;
    public static final String stravaErrorAction = ResortApp.packageName + ".stravaError";
    public static final String stravaAuthorizedAction = ResortApp.packageName + ".stravaAuthorized";

    /**
     * The stored "state" index selects from these arrays by position, so reordering them changes
     * what saved settings mean; state 1 in summer gives "Hike".
     */
    public static final String[] winterSportTypes = { "AlpineSki", "Snowboard", "BackcountrySki" };
    public static final String[] summerSportTypes = { "Walk", "Hike", "TrailRun", "Ride", "MountainBikeRide" };

    public final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    public final String clientId = ResortApp.resources.getString(R.string.clientID);
    public final String clientSecret = ResortApp.resources.getString(R.string.clientSecret);
    public ConfigDictionary activity;
    /**
     * Holds access_token, refresh_token and expires_at, with expires_at in epoch seconds; it may
     * be null when nothing was stored.
     */
    public ConfigDictionary tokenData;



    /**
     * Holds only the name of the most recently sent upload.
     */
    public ConfigDictionary lastPost;

    public static StravaUploader getInstance()
    {
        if (instance == null)
            instance = new StravaUploader();
        return instance;
    }

    public StravaUploader()
    {
        tokenData = (ConfigDictionary)AppPreferences.getStoredXml("stravaData");
        lastPost = (ConfigDictionary)AppPreferences.getStoredXml("stravaLastPost");
        // The activity types an upload sends (and the detail page's accessory picks) start at the first.
        AppPreferences.initDefault("stravaWinterType", "StravaWinterType");
        AppPreferences.initDefault("stravaSummerType", "StravaSummerType");
    }

    public void openAuthorization()
    {
        String scheme = ResortApp.resources.getString(R.string.app_urlScheme);
        Uri uri = Uri.parse("https://www.strava.com/oauth/mobile/authorize");
        // Requests an authorization code with write and read scopes; the redirect uses the app's
        // own URL scheme so the result comes back to the app.
        uri = uri.buildUpon()
            .appendQueryParameter("client_id", clientId)
            .appendQueryParameter("redirect_uri", scheme + "://summitapps.example")
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("approval_prompt", "auto")
            .appendQueryParameter("scope", "activity:write,read")
            .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try
        {
            ResortApp.hostActivity.startActivity(intent);
        }
        catch (Exception e)
        {
            // Any failure to start the activity is reported as Strava not being installed.
            ResortApp.showWarning("Unable to Open Strava", "Strava is not installed.");
        }
    }

    public void uploadActivity(ConfigDictionary activity)
    {
        Date logDate = activity.getDate("logDate");
        // Joins the medium-format date, " at " and the resort display name; the same text is the
        // upload name, external_id and GPX file name.
        String dateText = dateFormat.format(logDate) + " at " + ResortApp.resortApi.getDisplayName();

        ConfigDictionary sportSetting = (ConfigDictionary)AppPreferences.getStoredXml(ResortApp.resortApi.summer ? "stravaSummerType" : "stravaWinterType");
        // An index beyond the type array throws ArrayIndexOutOfBoundsException on the next line.
        int index = sportSetting.getInt("state");

        ConfigDictionary params = new ConfigDictionary();
        String type = ResortApp.resortApi.summer ? summerSportTypes[index] : winterSportTypes[index];
        params.setValue(type, "sport_type");
        params.setValue(dateText, "name");
        params.setValue(0, "trainer");
        params.setValue("gpx", "data_type");
        params.setValue(dateText, "external_id");

        StringBuilder builder = new StringBuilder();
        // The delimiter carries the leading "--" that multipart requires before the boundary named
        // in the Content-Type header in sendRequest.
        String boundary = "--rt_multipart_boundary\r\n";

        for (String key : params.allKeys())
        {
            // Each parameter becomes its own form part, ahead of the file part.
            builder.append(boundary).append("Content-Disposition: form-data; name=" + key + "\r\n\r\n").append(params.getString(key) + "\r\n");
        }

        builder.
            append(boundary).
            append("Content-Disposition: form-data; name=\"file\"; filename=\"" + dateText + ".gpx\"\r\n").
            append("Content-Type: application/octet-stream\r\n\r\n");

        TrackLogManager tracker = TrackLogManager.INSTANCE;
        JsonArray list = tracker.loadTrack(activity.getString("name"));
        StringBuilder xmlBuilder = new StringBuilder(ConfigUtils.readAsset("gpx_prefix.txt"));
        String format = ConfigUtils.readAsset("gpx_trackpoint.txt");
        // Pre-sizes the buffer at about 100 characters per point.
        StringBuilder pointBuilder = new StringBuilder(list.items.size() * 100);

        // All points go into a single track with one segment.
        pointBuilder.append(String.format("<trk><name>%s</name><number>%d</number><trkseg>\n", "All points", 1));
        SampleBuffer buffer = new SampleBuffer();

        for (int i = 0; i < list.items.size(); i++)
        {
            // One buffer is reused, so each decode overwrites the previous point's fields before
            // they are formatted.
            buffer.decode((DataValue)list.get(i));

            String line = String.format(format,
                buffer.location.latitude,
                buffer.location.longitude,
                buffer.altitude,
                DateParser.format(DateValue.toDate(buffer.timestamp)),
                buffer.accuracy / 32.0);
                pointBuilder.append(line);
        }

        xmlBuilder.append(pointBuilder);
        xmlBuilder.append("</trkseg></trk>\n</gpx>");

        String xml = xmlBuilder.toString();
        // Strips every newline, including those in the asset templates and the trk header line.
        xml = xml.replace("\n", "");
        // The closing delimiter ends in "--", which marks the end of the multipart body.
        builder.append(xml).append("\r\n--rt_multipart_boundary--\r\n");

        // Replaced when the request is queued, not after Strava accepts it.
        lastPost = new ConfigDictionary();
        lastPost.setValue(dateText, "name");

        sendRequest(builder.toString(), "https://www.strava.com/api/v3/uploads");
    }

    public void sendRequest(String post, String endpoint)
    {
        // The token refresh sends an empty JSON body because its parameters travel in the query
        // string.
        String type = endpoint.contains("uploads") ? "multipart/form-data; boundary=rt_multipart_boundary" :
            "application/json; charset=UTF-8";


        RequestBody requestBody = RequestBody.create(post, MediaType.get(type));
        Request.Builder builder = new Request.Builder();
        builder.url(endpoint);
        builder.method("POST", requestBody);

        if (endpoint.contains("uploads"))
        {
            // Only uploads carry the bearer token; the refresh call authenticates with the client
            // credentials in its URL.
            String value = "Bearer " + tokenData.getString("access_token");
            builder.addHeader("Authorization", value);
        }

        Request request = builder.build();
        StravaResponseCallback listener = new StravaResponseCallback(this, endpoint, 1);
        ResortApp.httpClient.enqueueCall(request, listener);
    }

    public static void postError(StravaUploader uploader, Exception e)
    {
        // Hands the exception to the main thread, where the UI can be touched.
        ResortApp.mainHandler.post(new MainHandlerTask(e, 10));
    }

    public void postActivity(ConfigDictionary activity)
    {
        this.activity = activity;

        // A null tokenData yields 0, so delta comes out negative and the token is treated as
        // expired.
        long ms = tokenData != null ? tokenData.getLong("expires_at") : 0;
        long now = System.currentTimeMillis() / 1000;
        long delta = ms - now;

        // A margin of 5 seconds: with expires_at = now + 3, delta is 3 and a refresh is requested.
        if (delta < 5) //Strava token expired or about to expire
        {
            // Without a refresh token, only a full authorization can obtain new tokens.
            if (tokenData == null || tokenData.getString("refresh_token") == null)
            {
                openAuthorization();
            }
            else
            {
                String endpoint = "https://www.strava.com/oauth/token" +
                    "?client_id=" + clientId +
                    "&client_secret=" + clientSecret +
                    "&grant_type=refresh_token" +
                    "&refresh_token=" + tokenData.getString("refresh_token");

                sendRequest("", endpoint);
            }
        }
        else
        {
            uploadActivity(activity);
            String name = "Tracks: Post to Strava";
            // Logged as soon as the upload is queued, whatever its outcome.
            ResortApp.logScreenView("Activity", name);
        }
    }
}
