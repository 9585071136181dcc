package app.core;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import model.ConfigDictionary;
import model.StringValue;
import model.DateValue;
import model.JsonArray;
import model.JsonValue;
import app.dispatch.ReceiverCallback;
import app.net.UrlCallback;
import app.util.SiteTypes;

import com.welriria.SNOWKING.R;
import com.welriria.apis.IndexPath;

import java.io.File;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Fetches event data from one or more URLs and exposes it as grouped sections.
 * Supports JSON and XML event feeds.  Listens for foreground, season switch and
 * network broadcasts. */
public final class EventsManager implements UrlCallback {

	public static final String eventImageLoadedAction = ResortApp.packageName + ".eventImageLoaded";
	public static final String eventsUpdatedAction = ResortApp.packageName + ".eventsUpdated";
	public static EventsManager instance = null;
	
	/** List of grouped event sections.  Each entry is a map with "sectionTitle" and "events" keys. */
	public JsonArray sections;
	/** Flat list of all fetched events. */
	public JsonArray eventList;
	/** Timestamp of the last successful data fetch.  Zero means never fetched. */
	public Date lastFetched;
	/** Parser for the date format defined in the events configuration. */
	public SimpleDateFormat dateParser;
	/** Day-of-month format. */
	public final SimpleDateFormat dayFormat = new SimpleDateFormat("d");
	/** Formatter for display-friendly date ranges (for example, "Sat, Dec 21"). */
	public final SimpleDateFormat dateRangeFormat = new SimpleDateFormat("EEE, MMM d");
	/** Events happening today. */
	public final JsonArray todayEvents = new JsonArray(3);
	public long refreshInterval;
	public boolean hadError, loading;
	public int urlIndex;
	/** Events configuration loaded from the stored objects. */
	public ConfigDictionary eventsData;
	/** The featured event, or null if none. */
	public ConfigDictionary featuredEvent;
	/** Working dictionary for the event currently being parsed. */
	public ConfigDictionary currentEvent;

	public EventsManager() {
		ResortApp.localBroadcaster.registerReceiver(
			new ReceiverCallback(this, 6), 
			new IntentFilter(".appToForeground") {{
				addAction(".switchSeason");
				addAction(".networkOn");
		}});
		loadEvents();
	}

	/** Loads an event image from cache or the network.  Checks for a cached file first.
	 * If not cached, starts a background download and returns the placeholder image for now.
	 * Returns null if the placeholder can't be loaded. */
	public static Bitmap loadEventImage(String url, int index, final IndexPath path) {
		Bitmap image = null;
	
		if (url != null) {
			String fileName = ConfigUtils.cacheFileName(url);
			File cacheFile = new File(ResortApp.appContext.getCacheDir(), fileName);
			if (cacheFile.exists()) {
				return BitmapFactory.decodeFile(cacheFile.getPath());
			}
			UrlCache.fetchUrl(url, new ImageDownloadCallback(fileName, index, path, 1));
		}
		try {
			image = BitmapFactory.decodeResource(ResortApp.resources, R.drawable.contact_placeholder);
		} catch (OutOfMemoryError e) {
		}
		return image;
	}

	/** Shared instance, created on first access. */
	public static EventsManager getInstance() {
		if (instance == null) {
			instance = new EventsManager();
		}
		return instance;
	}

	/** Called when a fetch fails.  Marks the fetch as failed and
	 * continues to the next URL. */
	@Override
	public final void onFetchFinished() {
		hadError = true;
		fetchNextUrl(++urlIndex);
	}

	/** Handles fetch results.  Parses JSON responses in one of three layouts
	 * chosen by the site type, and anything else as XML. */
	@Override
	public final void onFetched(String result, String urlString) {
		if (result != null) {
			if (ConfigUtils.isJson(result)) {
				JsonValue data = ConfigUtils.parseJson(result);
				if (SiteTypes.matches(ResortApp.arAvailability, 28)) {
					ConfigDictionary dict = (ConfigDictionary) data;
					JsonArray images = (JsonArray) dict.get("images");
					for (Object inner : ((JsonArray) dict.get("events")).items) {
						ConfigDictionary dictX = (ConfigDictionary) inner;
						currentEvent = new ConfigDictionary();
						currentEvent.putString(dictX.getString("title"), "eventTitle");
						currentEvent.putString(dictX.getString("url"), "eventLink");
						currentEvent.putString(dictX.getString("description"), "eventDescription");
						JsonArray imageRef = (JsonArray) dictX.get("image");
						if (imageRef.items.size() > 0) {
							int imageRefId = ((StringValue) imageRef.get(0)).intValue();
							for (Object inner2 : images.items) {
								ConfigDictionary image = (ConfigDictionary) inner2;
								if (image.getInt("id") == imageRefId) {
									currentEvent.putString("https://www.resort.example" + image.getString("url"), "eventImageURL");
									break;
								}
							}
						}
						putParsedDate("eventStart", dictX.getString("start"));
						putParsedDate("eventEnd", dictX.getString("end"));
						addEvent(currentEvent);
					}
				} else if (!SiteTypes.matches(ResortApp.arAvailability, 7)) {
					// Map of sites: use the events of the one matching the resort ID
					ConfigDictionary dict = (ConfigDictionary) data;
					ConfigDictionary inner = null;
					for (Object obj : ((JsonArray) dict.get("events")).items) {
						ConfigDictionary site = (ConfigDictionary) obj;
						String siteName = site.getString("Site");
						if (siteName.equals(eventsData.getString("resortID"))) {
							inner = site;
							break;
						}
					}
					if (inner != null) {
						for (Object event : ((JsonArray) inner.get("Events")).items) {
							ConfigDictionary dictX = (ConfigDictionary) event;
							currentEvent = new ConfigDictionary();
							putParsedDate("eventStart", dictX.getString("StartDate"));
							putParsedDate("eventEnd", dictX.getString("EndDate"));
							currentEvent.put("eventTitle", dictX.get("Title"));
							currentEvent.put("eventLink", dictX.get("Link"));
							currentEvent.put("eventDescription", dictX.get("Description"));
							currentEvent.putString(ResortApp.resortApi.resort.getString("urlBase") + dictX.get("ImageLink"), "eventImageURL");
							addEvent(currentEvent);
						}
					}
				} else {
					// JSON array format: each item is a flat map
					JsonArray array = (JsonArray) data;
					for (Object inner : array.items) {
						ConfigDictionary dictX = (ConfigDictionary) inner;
						currentEvent = new ConfigDictionary();
						currentEvent.putString(dictX.getString("title"), "eventTitle");
						currentEvent.putString(dictX.getString("url"), "eventLink");
						currentEvent.putString(dictX.getString("short_description"), "eventDescription");
						currentEvent.putString(dictX.getString("long_description"), "eventDetail");
						currentEvent.putString(dictX.getString("featured_image"), "eventImageURL");
						putParsedDate("eventStart", dictX.getString("start_date"));
						putParsedDate("eventEnd", dictX.getString("end_date"));
						addEvent(currentEvent);
					}
				}
			} else {
				SAXParser parser;
				try {
					parser = SAXParserFactory.newInstance().newSAXParser();
					XMLReader xmlReader = parser.getXMLReader();
					xmlReader.setContentHandler(new EventsXmlHandler(this));
					xmlReader.parse(new InputSource(new StringReader(result)));
				} catch (Exception e) {
					// Parsing error
					e.printStackTrace();
					hadError = true;
					fetchNextUrl(++urlIndex);
					return;
				}
			}
		} else {
			// No response: mark the fetch as failed
			hadError = true;
		}
		fetchNextUrl(++urlIndex);
	}

	/** Adds the event to the list if it has a start date and hasn't ended. */
	public final void addEvent(ConfigDictionary currentEvent) {
		DateValue dateStart = (DateValue) currentEvent.get("eventStart");
		DateValue dateEnd = (DateValue) currentEvent.get("eventEnd");
		long now = System.currentTimeMillis();
		if (dateStart != null && (dateEnd == null || dateEnd.date.getTime() + ResortApp.dayMillis >= now)) {
			eventList.add(currentEvent);
		}
		this.currentEvent = null;
	}

	/** Fetches the next URL in the events list.  If no more URLs remain,
	 * groups the fetched events into sections and notifies listeners. */
	public final void fetchNextUrl(int index) {
		JsonArray urls = (JsonArray) eventsData.get("urls");
		if (index < urls.items.size()) {
			String url = ((ConfigDictionary) urls.get(index)).getString("url");
			ResortApp.httpClient.load(this, url, null, refreshInterval);
		} else {
			loading = false;
			if (hadError) {
				ResortApp.showToast(0, "Event information may be incomplete");
			} else {
				lastFetched = new Date();
			}
			Date now = new Date();
			String todayString = dateParser.format(now);
			sections.clear();
			todayEvents.clear();
			ArrayList today = todayEvents.items;
			eventList.sortBy(true, "eventStart");
			featuredEvent = null;
			ArrayList events = eventList.items;
			for (Object obj : events) {
				ConfigDictionary eventDict = (ConfigDictionary) obj;
				Date startDate = ((DateValue) eventDict.get("eventStart")).date, endDate;
				{
					DateValue endValue = (DateValue) eventDict.get("eventEnd");
					endDate = endValue != null ? endValue.date : null;
				}
				boolean active = (endDate != null && endDate.after(now) && !startDate.after(now))
						|| ConfigUtils.isSameDay(null, startDate);
				if ((active || startDate.after(now)) &&
					(!eventsData.getBoolean("limitToSeason") || startDate.before((Date) ResortApp.resortApi.currentSeason.second))
				) {
					Calendar calendar = ConfigUtils.calendar;
					if (ConfigUtils.monthFormat == null) {
						ConfigUtils.monthFormat = new SimpleDateFormat("LLLL");
					}
					ArrayList<String> dates = new ArrayList<>(12);
					calendar.setTime(startDate);
					int startMonth = calendar.get(Calendar.MONTH);
					int endMonth = startMonth;
					if (endDate != null) {
						calendar.setTime(endDate);
						endMonth = calendar.get(Calendar.MONTH);
					}
					// An event that runs into the next year ends in a month of the following year
					if (endMonth < startMonth) endMonth += 12;
					calendar.setTime(startDate);
					for (int monthIndex = 0; monthIndex + startMonth <= endMonth; ++monthIndex) {
						calendar.set(Calendar.MONTH, monthIndex + startMonth);
						dates.add(ConfigUtils.monthFormat.format(calendar.getTime()));
					}
					JsonValue eventLink = eventDict.get("eventLink");
					JsonValue eventDetail = eventDict.get("eventDetail");
					// Event happening today?  Add it to the Today list and to a "Today" section
					if (active) {
						String recurring = eventDict.getString("recurringDates");
						if (recurring == null || recurring.isEmpty() || recurring.contains(todayString)) {
							todayEvents.add(eventDict);
							dates.add(0, "Today");
						}
					}
					for (String dateStr : dates) {
						boolean found = false;
						for (Object obj2 : sections.items) {
							ConfigDictionary section = (ConfigDictionary) obj2;
							if (dateStr.equals(section.getString("sectionTitle"))) {
								found = true;
								JsonArray sectionEvents = (JsonArray) section.get("events");
								sectionEvents.add(eventDict);
								break;
							}
						}
						if (!found) {
							// No section with this title yet: create one
							ConfigDictionary section = new ConfigDictionary();
							JsonArray al = new JsonArray(20);
							al.add(eventDict);
							section.putString(dateStr, "sectionTitle");
							section.put("events", al);
							sections.add(section);
						}
					}
					DateFormat dateFormat = dateRangeFormat;
					String dateString = dateFormat.format(startDate);
					// If the range is more than one day, append a "to" clause
					if (endDate != null && !ConfigUtils.isSameDay(startDate, endDate)) {
						dateString = dateString + " to " + dateFormat.format(endDate);
					}
					eventDict.putString(dateString, "eventDisplayDate");
					// Remove empty links and details
					if (eventLink != null && eventLink.toString().isEmpty()) eventDict.remove("eventLink");
					if (eventDetail != null && eventDetail.toString().isEmpty()) eventDict.remove("eventDetail");
					eventDict.remove("eventStart");
					eventDict.remove("eventEnd");
					if (featuredEvent == null && eventDict.get("eventFeatured") != null) {
						featuredEvent = eventDict;
					}
				}
			}
			// Remove today's events from the second section
			if (today.size() > 0) {
				ConfigDictionary todaySection = (ConfigDictionary) sections.get(1);
				JsonArray sectionEvents = (JsonArray) todaySection.get("events");
				for (Object obj : today) sectionEvents.remove((ConfigDictionary) obj);
				// Drop the section if nothing is left in it
				if (sectionEvents.items.size() == 0) sections.remove(todaySection);
			}
			// Put the event digest section at the top of the list
			ConfigDictionary eventDigest = (ConfigDictionary) eventsData.get("eventDigest");
			if (eventDigest != null) {
				JsonArray digestEvents = new JsonArray(1);
				ConfigDictionary digestSection = new ConfigDictionary();
				digestSection.put("events", digestEvents);
				digestSection.put("sectionTitle", eventDigest.get("title"));
				ConfigDictionary digestEvent = new ConfigDictionary();
				digestEvent.put("eventDisplayDate", eventDigest.get("summary"));
				digestEvents.add(digestEvent);
				sections.items.add(0, digestSection);
			}
			ResortApp.broadcastAction(eventsUpdatedAction);
		}
	}

	/** Refreshes event data when forced or stale.  Returns whether a fetch is in progress. */
	public final boolean refreshIfStale(boolean forced) {
		if (eventsData == null) return false;
		if (lastFetched == null) return loading;
		refreshInterval = forced ? 0 : AppPreferences.getRefreshInterval("pref_refreshEvents");
		if (!loading && System.currentTimeMillis() - lastFetched.getTime() > refreshInterval) {
			if (ResortApp.isNetworkAvailable()) {
				eventList = new JsonArray(100);
				hadError = false;
				loading = true;
				fetchNextUrl(urlIndex = 0);
			} else {
				ResortApp.showNoInternetAlert("Event information not available");
			}
		}
		return loading;
	}

	/** Loads the stored events configuration and kicks off a refresh. */
	public final void loadEvents() {
		lastFetched = new Date(0);
		ConfigDictionary stored = null;
		if (ResortApp.resortApi.summer) stored = (ConfigDictionary) ConfigUtils.getStoredObject(null, "Events_summer");
		if (stored == null) stored = (ConfigDictionary) ConfigUtils.getStoredObject(null, "Events");
		eventsData = stored;
		if (eventsData != null) {
			sections = (JsonArray) eventsData.get("eventGroups");
			eventsData.getBoolean("eventTypeICS");
			dateParser = new SimpleDateFormat(eventsData.getString("dateFormat"));
			refreshIfStale(true);
		}
	}

	/** Parses a date string and stores it in the current event with the given key. */
	public final void putParsedDate(String key, String dateString) {
		// an event without this date (no end, say) keeps none
		if (dateString == null) return;
		try {
			Date date = dateParser.parse(dateString);
			if (date.getTime() > 0) {
				currentEvent.put(key, new DateValue(date));
			}
		} catch (ParseException e) {}
	}
}
