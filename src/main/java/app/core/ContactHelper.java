package app.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import app.dispatch.BaseMainActivity;
import app.notify.NotificationHelper;

import com.welriria.SNOWKING.R;
import com.welriria.apis.IndexPath;
import com.welriria.apis.MapScrollViewController;
import com.welriria.apis.WebViewController;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.Request;
import model.ConfigDictionary;
import model.JsonArray;

/**
 * The resort's contacts. The contacts root (ContactsRoot.plist, bundled, and the copy the contacts
 * feed last returned, cached as ContactsRoot.plist) holds "contactGroups": each group has a "tag",
 * a "section" title and a "list" of contacts (name, number, sms, mailto, url, placeId, rect, menu,
 * online_ordering, z_reservations, z_detail, image/imageUrl, hoursOfOperation: one {isOpen, open,
 * close, additionalHours} per day from Sunday, emergency, message). A contacts page names its
 * configuration (cellType, keys, tags, ...), whose "tags" pick the groups it shows. The bundled
 * root's "url" is the feed, fetched through NotificationHelper type 8.
 */
public final class ContactHelper {
    public static final String contactsLoadedAction = ResortApp.packageName + ".contactsLoaded";
    public static final String contactImageLoadedAction = ResortApp.packageName + ".contactImageLoaded";

    /** The contact methods a row offers as buttons, in this order, with their labels and icons. */
    public static final String[] KEYS = { "number", "sms", "mailto", "url", "placeId", "rect", "menu", "online_ordering", "z_reservations" };
    public static final String[] LABELS = { "Call", "Text", "Email", "Web", "Directions", "Map", "Menu", "Order Online", "Reservations" };
    public static final int[] ICON_IDS = {
        android.R.drawable.sym_action_call, android.R.drawable.sym_action_chat, android.R.drawable.sym_action_email,
        android.R.drawable.ic_menu_view, android.R.drawable.ic_menu_directions, android.R.drawable.ic_dialog_map,
        android.R.drawable.ic_menu_agenda, android.R.drawable.ic_menu_send, android.R.drawable.ic_menu_my_calendar
    };
    /** The day each hoursOfOperation entry stands for. */
    public static final String[] dayNames = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

    public static ContactHelper instance;

    public JsonArray contactGroups;
    public String feedUrl;
    public boolean fetching;
    public Date lastModified;
    public ConfigDictionary activeContact;

    public static ContactHelper getInstance() {
        if (instance == null) {
            instance = new ContactHelper();
        }
        return instance;
    }

    private ContactHelper() {
        ConfigDictionary bundled = (ConfigDictionary) ConfigUtils.loadConfig(null, "ContactsRoot");
        ConfigDictionary root = (ConfigDictionary) ConfigUtils.loadConfig(ResortApp.cacheDir, "ContactsRoot.plist");
        if (root == null) {
            root = bundled;
        }
        if (root != null) {
            contactGroups = root.getArray("contactGroups");
            processGroups(contactGroups);
        }
        if (bundled != null) {
            feedUrl = bundled.getString("url");
        }
        fetchContacts();
    }

    /** Asks the contacts feed for a newer root (If-None-Match the last ETag), at most once a day. */
    public void fetchContacts() {
        if (feedUrl != null && !fetching && ResortApp.isNetworkAvailable()
                && !ConfigUtils.isStale(AppPreferences.getDate("lastContactsCheck"))) {
            fetching = true;
            Request.Builder builder = new Request.Builder().url(feedUrl);
            if (lastModified != null && AppPreferences.prefs.contains("lastContactsETag")) {
                builder.header("If-None-Match", AppPreferences.getString("lastContactsETag"));
            }
            UrlCache.enqueueCall(builder.build(), new NotificationHelper(this, 8));
        }
    }

    /** Marks the contacts whose opening hours can be shown (hoursAreActive). */
    public static void processGroups(JsonArray groups) {
        if (groups == null) {
            return;
        }
        for (Object group : groups.items) {
            for (Object item : ((ConfigDictionary) group).getArray("list").items) {
                ConfigDictionary contact = (ConfigDictionary) item;
                JsonArray hours = contact.getArray("hoursOfOperation");
                if (contact.get("hoursAreActive") == null) {
                    contact.putBoolean(hours != null && hours.items.size() == dayNames.length, "hoursAreActive");
                }
            }
        }
    }

    /** Keeps the helper's groups whose tag the fetched groups lack, after the fetched ones. */
    public static void mergeGroups(ContactHelper helper, JsonArray groups) {
        if (groups == null || helper.contactGroups == null) {
            return;
        }
        for (Object old : helper.contactGroups.items) {
            String tag = ((ConfigDictionary) old).getString("tag");
            if (findGroup(groups, tag) == null) {
                groups.add(old);
            }
        }
    }

    /** Downloads the contact images not yet in the cache folder. */
    public static void cacheGroups(JsonArray groups) {
        if (groups == null) {
            return;
        }
        for (Object group : groups.items) {
            for (Object item : ((ConfigDictionary) group).getArray("list").items) {
                String url = ((ConfigDictionary) item).getString("imageUrl");
                if (url != null && !new File(ResortApp.appContext.getCacheDir(), ConfigUtils.cacheFileName(url)).exists()) {
                    UrlCache.fetchUrl(url, new ImageDownloadCallback(ConfigUtils.cacheFileName(url), -1, null, 0));
                }
            }
        }
    }

    /** The fetched root on the main thread: its groups replace the shown ones. */
    public void contactsLoaded(ConfigDictionary root) {
        contactGroups = root.getArray("contactGroups");
        ResortApp.broadcastAction(contactsLoadedAction);
    }

    private static ConfigDictionary findGroup(JsonArray groups, String tag) {
        for (Object group : groups.items) {
            if (tag != null && tag.equals(((ConfigDictionary) group).getString("tag"))) {
                return (ConfigDictionary) group;
            }
        }
        return null;
    }

    /**
     * The configuration of a contacts page (named propertyList, "Contacts" when null) with its
     * "contactGroups": the groups of its tags.
     */
    public ConfigDictionary load(String propertyList) {
        ConfigDictionary master = (ConfigDictionary) ConfigUtils.loadConfig(null, propertyList != null ? propertyList : "Contacts");
        JsonArray groups = groupContacts(master.getArray("tags"), null);
        master.setObject("contactGroups", groups != null ? groups : new JsonArray(0));
        return master;
    }

    /**
     * One section per tag, in the order of tags, holding the group's contacts that have every
     * required key (a section left empty is dropped); null while no contacts are loaded.
     */
    public JsonArray groupContacts(JsonArray tags, List requiredKeys) {
        if (contactGroups == null || tags == null) {
            return null;
        }
        JsonArray sections = new JsonArray(tags.items.size());
        for (Object tag : tags.items) {
            ConfigDictionary group = findGroup(contactGroups, tag.toString());
            if (group == null) {
                continue;
            }
            JsonArray list = new JsonArray(group.getArray("list").items.size());
            for (Object item : group.getArray("list").items) {
                ConfigDictionary contact = (ConfigDictionary) item;
                boolean complete = true;
                if (requiredKeys != null) {
                    for (Object key : requiredKeys) {
                        complete &= contact.get((String) key) != null;
                    }
                }
                if (complete) {
                    list.add(contact);
                }
            }
            if (!list.items.isEmpty()) {
                ConfigDictionary section = new ConfigDictionary();
                section.putString(group.getString("section"), "section");
                section.put("list", list);
                sections.add(section);
            }
        }
        return sections;
    }

    /** The first contact marked "emergency", or null. */
    public ConfigDictionary getEmergencyContact() {
        if (contactGroups != null) {
            for (Object group : contactGroups.items) {
                for (Object item : ((ConfigDictionary) group).getArray("list").items) {
                    if (((ConfigDictionary) item).getBoolean("emergency")) {
                        return (ConfigDictionary) item;
                    }
                }
            }
        }
        return null;
    }

    public void setActiveContact(ConfigDictionary contact) {
        activeContact = contact;
    }

    /** The contact's hours on the day of date, or null when its hours are not shown. */
    public String formatHours(ConfigDictionary contact, Date date) {
        if (!contact.getBoolean("hoursAreActive")) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return formatHours(contact.getArray("hoursOfOperation").getDictionary(calendar.get(Calendar.DAY_OF_WEEK) - 1));
    }

    /** One day's opening hours ("9:00 AM–4:00 PM"), or "Closed". */
    public static String formatHours(ConfigDictionary day) {
        if (!day.getBoolean("isOpen")) {
            return "Closed";
        }
        return ConfigUtils.formatTime(day.getString("open")) + "\u2013" + ConfigUtils.formatTime(day.getString("close"));
    }

    /**
     * The contact's image from the cache folder, or the placeholder while it downloads; the
     * download then broadcasts contactImageLoadedAction with noteIndex and the row's path.
     */
    public Bitmap loadImage(String url, int noteIndex, IndexPath path) {
        if (url != null) {
            String fileName = ConfigUtils.cacheFileName(url);
            File cacheFile = new File(ResortApp.appContext.getCacheDir(), fileName);
            if (cacheFile.exists()) {
                return BitmapFactory.decodeFile(cacheFile.getPath());
            }
            UrlCache.fetchUrl(url, new ImageDownloadCallback(fileName, noteIndex, path, 0));
        }
        return BitmapFactory.decodeResource(ResortApp.resources, R.drawable.contact_placeholder);
    }

    /**
     * The action of one of the contact's keys: call, text, e-mail, its web page, directions, its
     * place on the base area map, its menu; other keys do nothing.
     */
    public void launch(String key, ConfigDictionary contact, BaseMainActivity activity) {
        String value = contact.getString(key);
        String name = contact.getString("name");
        Intent intent = null;
        switch (key) {
            case "number":
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value));
                break;
            case "sms":
                intent = ConfigUtils.smsIntent(value);
                break;
            case "mailto":
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value));
                break;
            case "url": case "online_ordering": case "z_reservations":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                break;
            case "placeId":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination="
                        + Uri.encode(name) + "&destination_place_id=" + Uri.encode(value)));
                break;
            case "menu":
                activity.showFragment(WebViewController.newInstance(value, name));
                return;
            case "rect":
                // the place's rect on its map, outlined and centred
                activity.showFragmentWithTitle(MapScrollViewController.newInstance(contact, MapScrollViewController.VMODE_TRAILS), name);
                return;
            default:
                return;
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "No app can open this", Toast.LENGTH_SHORT).show();
        }
    }
}
