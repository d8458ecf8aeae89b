package com.NY19000966.schoolwires.mobile;

import android.content.Context;

import com.NY19000966.schoolwires.mobile.SourceSelection.SourceType;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil.HttpMethod;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.ApiRequest;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's calls to the district's API server: home screen, feeds, calendars, links, inbox,
 * alerts, source lists, the activity stream, the module screens (directory, businesses,
 * resources, media, flyers, marketplace, menus, tip line, superintendent) and sign-in. The calls
 * shared with the common code (organizations, ads, push token, district directory, delivery
 * preferences) are inherited from net.dorrilin.common.Api.
 */
public class Api extends net.dorrilin.common.Api {
    /** The file the home screen's buttons are read from; each home screen answer is saved to it. */
    public static final String HOME_SCREEN_FILE = "home_screen.json";

    /** A home screen request: the answer is also written to home_screen.json before it is handed on. */
    private static class HomeScreenInfoRequest extends ApiJsonObjectRequest {
        HomeScreenInfoRequest(HttpMethod method, String url, VolleyListener<JSONObject> listener) {
            super(method, Resource.HOME_SCREEN, url, listener);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            // This runs on Volley's worker thread, so the file is written off the main thread
            // before the answer is delivered.
            Response<JSONObject> parsed = super.parseNetworkResponse(response);
            // Only an answer that parsed overwrites the file, so a bad answer never replaces the
            // last good home screen.
            if (parsed.isSuccess()) {
                try (OutputStream out = PLApplication.getContext().openFileOutput(HOME_SCREEN_FILE, Context.MODE_PRIVATE)) {
                    // The raw bytes are saved, not the parsed object, so the file holds exactly
                    // what the server sent.
                    out.write(response.data);
                } catch (IOException e) {
                    // A failed save is only logged; the parsed answer is still returned and
                    // delivered.
                    PLLog.error("Could not save " + HOME_SCREEN_FILE, e);
                }
            }
            return parsed;
        }
    }

    /*
     * Home screen
     */

    /**
     * The home screen info (buttons, account, default sources and the district's settings),
     * posting the time of the last answer.
     */
    public static ApiJsonObjectRequest HomeScreenInfoGet(VolleyFuture<JSONObject> future) {
        return HomeScreenInfoGet(HttpMethod.POST, future);
    }

    /**
     * The home screen info with the given method; a GET carries the time of the last answer in
     * its query.
     */
    public static ApiJsonObjectRequest HomeScreenInfoGet(HttpMethod method, VolleyFuture<JSONObject> future) {
        Parameters params = new Parameters()
                .add("lastRequestDateTime", SettingsManager.getString(Setting.LastHomeInfoRequestDateTime, ""));
        ApiJsonObjectRequest request;
        // GET and DELETE carry no body here, so the parameters go in the query; every other method
        // sends them as form fields.
        if (method == HttpMethod.GET || method == HttpMethod.DELETE) {
            request = new HomeScreenInfoRequest(method, url("home", params), future);
        } else {
            request = new HomeScreenInfoRequest(method, url("home"), future);
            request.setParams(params);
        }
        return send(request);
    }

    /**
     * The newest entries of the top-story feeds (the district's, else the selected news feeds),
     * as text: {"feedEntries": [...], "feeds": [...]}.
     */
    public static TextRequest TopStories(VolleyFuture<String> future) {
        Parameters query = new Parameters().add("feedIDs", PLUtil.join(SettingsManager.getIntegerSet(Setting.NewsSelected)));
        return send(new TextRequest(HttpMethod.GET, Resource.TOP_STORIES, url("topstories", query), future));
    }

    /*
     * Sources: which of the given ids still exist
     */

    public static ApiJsonArrayRequest FeedsGetValidity(Collection<Integer> feedIDs, VolleyFuture<JSONArray> future) {
        return validity("feeds", Resource.FEEDS, feedIDs, future);
    }

    public static ApiJsonArrayRequest CalendarsGetValidity(Collection<Integer> calendarIDs, VolleyFuture<JSONArray> future) {
        return validity("calendars", Resource.CALENDARS, calendarIDs, future);
    }

    public static ApiJsonArrayRequest LinksGetValidity(Collection<Integer> linkIDs, VolleyFuture<JSONArray> future) {
        return validity("links", Resource.LINKS, linkIDs, future);
    }

    /**
     * The endpoint answers with the subset of the given ids that still exist, so callers can drop
     * selections that are gone.
     */
    private static ApiJsonArrayRequest validity(String path, Resource resource, Collection<Integer> ids, VolleyFuture<JSONArray> future) {
        Parameters query = new Parameters().add("ids", PLUtil.join(ids));
        return send(new ApiJsonArrayRequest(resource, url(path + "/validity", query), future));
    }

    /**
     * The district's custom links of a type (SPORTSCORE, SPORTWEBSITE).
     */
    public static ApiJsonArrayRequest LinksGet(String type, VolleyFuture<JSONArray> future) {
        return send(new ApiJsonArrayRequest(Resource.LINKS, url("links", new Parameters().add("type", type)), future));
    }

    /*
     * Organizations and their sources
     */

    /**
     * The organization's feeds, media sources, calendars and cafeteria menus.
     */
    public static ApiJsonObjectRequest OrganizationSourcesGet(Integer organizationID, VolleyFuture<JSONObject> future) {
        return send(new ApiJsonObjectRequest(Resource.ORG_SOURCES, url("organizations/" + organizationID + "/sources"), future));
    }

    /** The ids of the organizations with news feeds. */
    public static ApiJsonArrayRequest OrganizationsWithNews(VolleyFuture<JSONArray> future) {
        // Mash 1 is the same id StreamGetPage uses for news feeds, and 2 the one it uses for
        // sports.
        return organizationsWithFeeds(1, future);
    }

    /** The ids of the organizations with sports feeds. */
    public static ApiJsonArrayRequest OrganizationsWithSports(VolleyFuture<JSONArray> future) {
        return organizationsWithFeeds(2, future);
    }

    private static ApiJsonArrayRequest organizationsWithFeeds(int mashID, VolleyFuture<JSONArray> future) {
        Parameters query = new Parameters().add("mashID", mashID);
        return send(new ApiJsonArrayRequest(Resource.FEEDS_ORGS, url("organizations/withfeeds", query), future));
    }

    /** {"organizationIDs": [...]}: the organizations with community media sources. */
    public static ApiJsonObjectRequest OrganizationsWithCommunityMediaSources(VolleyFuture<JSONObject> future) {
        return send(new ApiJsonObjectRequest(Resource.COMMUNITY_MEDIA_ORGS, url("organizations/withmedia"), future));
    }

    /**
     * The ids of the organizations with native calendars of the category (DEFAULT, CAFETERIA).
     */
    public static ApiJsonArrayRequest OrganizationsWithCalendars(String category, VolleyFuture<JSONArray> future) {
        Parameters query = new Parameters().add("category", category);
        return send(new ApiJsonArrayRequest(Resource.CALENDAR_ORGS, url("organizations/withcalendars", query), future));
    }

    /** {"organizationIDs": [...]}: the organizations with cafeteria menus. */
    public static ApiJsonObjectRequest OrganizationsWithCafeteriaMenus(VolleyFuture<JSONObject> future) {
        return send(new ApiJsonObjectRequest(Resource.CAFETERIA_MENU_ORGS, url("organizations/withmenus"), future));
    }

    /*
     * Calendars
     */

    /** The calendars of a type (NATIVE, WEB) in a category (DEFAULT, CAFETERIA). */
    public static ApiJsonArrayRequest CalendarsGet(String type, String category, VolleyListener<JSONArray> listener) {
        Parameters query = new Parameters().add("type", type).add("category", category);
        return send(new ApiJsonArrayRequest(HttpMethod.GET, null, url("calendars", query), listener));
    }

    /**
     * The events of the selected native calendars of the category ("" or "_CAFETERIA") in the
     * months that start on the given days: {"eventInstanceIDs": {calendarID: [id ...]},
     * "events": {id: event}}.
     */
    public static ApiJsonObjectRequest CalendarEventsForMonthsGet(List<LocalDate> months, String category, VolleyFuture<JSONObject> future) {
        StringBuilder monthList = new StringBuilder();
        for (LocalDate month : months) {
            // Each day gives its year and month, so the day within the month is ignored. Two days
            // of one month give the same entry twice, since duplicates are not removed.
            monthList.append(monthList.length() > 0 ? "," : "").append(month.toString("yyyy-MM"));
        }
        // Only the exact category "_CAFETERIA" picks the cafeteria selection; "" or any other
        // value picks the default calendars.
        Set<Integer> calendarIDs = PLUtil.getSelectedCalendarIDs("_CAFETERIA".equals(category));
        Parameters query = new Parameters()
                .add("months", monthList)
                .add("calendarIDs", PLUtil.join(calendarIDs));
        return send(new ApiJsonObjectRequest(Resource.CALENDAR_EVENTS, url("calendars/events", query), future));
    }

    /**
     * The events of a calendar track with their calendars: {"calendars": {calendarID: calendar},
     * "calendarEvents": [...]}.
     */
    public static ApiJsonObjectRequest CalendarTracksEventsGet(int trackID, VolleyFuture<JSONObject> future) {
        return send(new ApiJsonObjectRequest(Resource.CALENDAR_TRACKS_EVENTS, url("calendartracks/" + trackID + "/events"), future));
    }

    /*
     * News, sports and superintendent feeds
     */

    /**
     * The ids of the entries of the mash's selected feeds, newest first, with the age they go back
     * to: {"feedEntryIDs": [...], "maxAge": "..."}.
     */
    public static ApiJsonObjectRequest FeedEntryIDsGet(int mashID, VolleyFuture<JSONObject> future) {
        // The settings key is the mash's name plus "_selected", so each mash keeps its own
        // selection.
        Set<Integer> feedIDs = SettingsManager.getIntegerSet(Setting.fromKey(PLUtil.MashName(mashID) + "_selected"));
        Parameters query = new Parameters()
                .add("mashID", mashID)
                .add("feedIDs", PLUtil.join(feedIDs));
        return send(new ApiJsonObjectRequest(Resource.FEED_ENTRY_IDS, url("feedentries/ids", query), future));
    }

    /**
     * The entries named by the keys of the map (entry id to the modified time held here, or "0");
     * the server leaves out the ones that did not change since.
     */
    public static ApiJsonArrayRequest FeedEntriesGet(Map<String, Object> entries, VolleyFuture<JSONArray> future) {
        Parameters params = new Parameters();
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            // Each entry becomes its own form field keyed by entry id. An empty map posts no
            // fields.
            params.add(entry.getKey(), entry.getValue());
        }
        ApiJsonArrayRequest request = new ApiJsonArrayRequest(HttpMethod.POST, Resource.FEED_ENTRIES, url("feedentries"), future);
        request.setParams(params);
        return send(request);
    }

    /** The entries of one feed (a Facebook, Twitter or YouTube feed, say), newest first. */
    public static ApiJsonArrayRequest FeedEntriesForFeedGet(int feedID, VolleyListener<JSONArray> listener) {
        return send(new ApiJsonArrayRequest(HttpMethod.GET, Resource.FEED_ENTRIES, url("feeds/" + feedID + "/entries"), listener));
    }

    /*
     * Superintendent
     */

    /**
     * The superintendent's page: bio (html, plainText, personalDetailName, personalDetailTitle,
     * images, social links), highlightMedia, galleryMedia and which parts are enabled.
     */
    public static ApiJsonObjectRequest SuperintendentBioGet(VolleyFuture<JSONObject> future) {
        return send(new ApiJsonObjectRequest(HttpMethod.GET, null, url("superintendent"), future));
    }

    /*
     * Activity stream
     */

    /**
     * A page of the activity stream for the sources the user follows: the items at or before
     * maxTime (null for the newest), leaving out the ones already shown at that time
     * (exclusions: {group: [key ...]}).
     */
    public static ApiJsonObjectRequest StreamGetPage(DateTime maxTime, JSONObject exclusions, VolleyFuture<JSONObject> future) {
        // The same sources the stream's cached items are chosen by.
        Set<Integer> feedIDs = new HashSet<>();
        // News and sports feeds are included only while their source types are enabled. The feeds
        // of mash 3 are always sent.
        if (PLUtil.sourceTypeIsEnabled(SourceType.NEWS)) {
            feedIDs.addAll(PLUtil.getSelectedFeedIDs(1));
        }
        if (PLUtil.sourceTypeIsEnabled(SourceType.SPORTS)) {
            feedIDs.addAll(PLUtil.getSelectedFeedIDs(2));
        }
        feedIDs.addAll(PLUtil.getSelectedFeedIDs(3));
        // A disabled source type is still sent, as an empty value, rather than left out.
        Parameters params = new Parameters()
                .add("feedIDs", PLUtil.join(feedIDs))
                .add("calendarIDs", PLUtil.sourceTypeIsEnabled(SourceType.CALENDAR) ? PLUtil.join(PLUtil.getSelectedCalendarIDs(false)) : "")
                .add("mediaSourceIDs", PLUtil.sourceTypeIsEnabled(SourceType.MEDIA) ? PLUtil.join(PLUtil.getSelectedMediaSources()) : "")
                .add("cafeteriaMenuIDs", PLUtil.sourceTypeIsEnabled(SourceType.MENUS) ? PLUtil.join(SettingsManager.getIntegerSet(Setting.CafeteriaMenusSelected)) : "")
                .add("flyerOrganizationIDs", PLUtil.sourceTypeIsEnabled(SourceType.FLYERS) ? PLUtil.join(SettingsManager.getIntegerSet(Setting.FlyerOrgIDs)) : "")
                .add("marketplaceOrganizationIDs", PLUtil.sourceTypeIsEnabled(SourceType.MARKETPLACE) ? PLUtil.join(SettingsManager.getIntegerSet(Setting.MarketplaceOrgIDs)) : "")
                .add("organizationIDs", PLUtil.join(PLUtil.getInboxOrganizationIDs()));
        if (maxTime != null) {
            // Converting to UTC first makes Z print an offset of +0000 whatever the device's zone,
            // so the server always gets the same form.
            params.add("maxTime", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z").print(maxTime.withZone(DateTimeZone.UTC)));
        }
        if (exclusions != null) {
            // The exclusions travel as JSON text in a single form field.
            params.add("exclusions", exclusions.toString());
        }
        ApiJsonObjectRequest request = new ApiJsonObjectRequest(HttpMethod.POST, null, url("stream"), future);
        request.setParams(params);
        return send(request);
    }

    /*
     * Inbox
     */

    /**
     * The inbox: the account's messages and those of the organizations followed, without their
     * bodies.
     */
    public static ApiJsonArrayRequest InboxMessagesGet(VolleyFuture<JSONArray> future) {
        Parameters query = new Parameters().add("organizationIDs", PLUtil.join(PLUtil.getInboxOrganizationIDs()));
        return send(new ApiJsonArrayRequest(Resource.INBOX, url("inbox/messages", query), future));
    }

    /** One message with its body: message, plaintext, audioLength, attachments. */
    public static ApiJsonObjectRequest InboxMessageGet(int messageID, VolleyListener<JSONObject> listener) {
        return send(new ApiJsonObjectRequest(HttpMethod.GET, Resource.INBOX, url("inbox/messages/" + messageID), listener));
    }

    /** Marks the messages read; messageIDs is a comma-separated list. */
    public static TextRequest InboxMessagesMarkAsRead(String messageIDs, VolleyListener<String> listener) {
        // Marking read sends the ids in the PUT body, while InboxMessagesDelete puts them in the
        // DELETE query.
        TextRequest request = new TextRequest(HttpMethod.PUT, null, url("inbox/messages/read"), listener);
        request.setParams(new Parameters().add("messageIDs", messageIDs));
        return send(request);
    }

    /** Deletes the messages; messageIDs is a comma-separated list. */
    public static TextRequest InboxMessagesDelete(String messageIDs, VolleyListener<String> listener) {
        Parameters query = new Parameters().add("messageIDs", messageIDs);
        return send(new TextRequest(HttpMethod.DELETE, null, url("inbox/messages", query), listener));
    }

    /**
     * Downloads a message's audio into the app's cache; the answer is the file.
     */
    public static FileRequest InboxAudioGet(int messageID, VolleyFuture<File> future) {
        File directory = PLApplication.getContext().getCacheDir();
        // The file name depends only on the message id, so fetching the same message again uses
        // the same cache file. The cache directory can be cleared by the system.
        return send(new FileRequest(Resource.INBOX, url("inbox/messages/" + messageID + "/audio"), directory,
                "inbox_audio_" + messageID, future));
    }

    /*
     * Alerts (signed-in accounts)
     */

    /**
     * The account's alerts of a type, narrowed to a student, a section and an organization where
     * those are not 0 / "", newest first.
     */
    public static ApiJsonArrayRequest AlertsGet(String alertType, int studentPersonID, String sectionID, int organizationID, VolleyListener<JSONArray> listener) {
        Parameters query = new Parameters()
                .add("alertType", alertType)
                .add("studentPersonID", studentPersonID)
                .add("sectionID", sectionID == null ? "" : sectionID)
                .add("organizationID", organizationID);
        return send(new ApiJsonArrayRequest(HttpMethod.GET, null, url("alerts", query), listener));
    }

    /** {"alertDetail": [{alertType, description, unviewedCount}]}: the account's alerts by type. */
    public static ApiJsonObjectRequest AlertsCountGet(VolleyFuture<JSONObject> future) {
        return send(new ApiJsonObjectRequest(Resource.ALERTS_COUNT, url("alerts/count"), future));
    }

    /**
     * Marks the alerts of the types (comma-separated) viewed or not, narrowed to a student, a
     * section and an organization where those are not 0 / "".
     */
    public static TextRequest AlertsSetViewed(String alertTypes, boolean viewed, int studentPersonID, String sectionID, int organizationID, VolleyListener<String> listener) {
        TextRequest request = new TextRequest(HttpMethod.PUT, null, url("alerts/viewed"), listener);
        request.setParams(new Parameters()
                .add("alertTypes", alertTypes)
                .add("viewed", viewed)
                .add("studentPersonID", studentPersonID)
                .add("sectionID", sectionID == null ? "" : sectionID)
                .add("organizationID", organizationID));
        return send(request);
    }

    /** Deletes the account's alerts of the types (comma-separated). */
    public static TextRequest AlertTypeDelete(String alertTypes, VolleyListener<String> listener) {
        Parameters query = new Parameters().add("alertTypes", alertTypes);
        return send(new TextRequest(HttpMethod.DELETE, null, url("alerts", query), listener));
    }

    /** The account's alert triggers: alertType, shortDescription, mobile, threshold, thresholds. */
    public static ApiJsonArrayRequest AlertTriggersGet(VolleyFuture<JSONArray> future) {
        return send(new ApiJsonArrayRequest(Resource.ALERT_TRIGGERS, url("alerttriggers"), future));
    }

    /**
     * Turns the account's trigger of the type on or off for mobile, with its threshold and the
     * organizations it follows where given (null leaves them as they are).
     */
    public static TextRequest AlertTriggersPut(String alertType, boolean mobile, String threshold, Collection<Integer> organizationIDs) {
        // mobile is always sent; threshold and organizationIDs only when not null. An empty
        // collection is still sent, which differs from null.
        Parameters params = new Parameters().add("mobile", mobile);
        if (threshold != null) {
            params.add("threshold", threshold);
        }
        if (organizationIDs != null) {
            params.add("organizationIDs", PLUtil.join(organizationIDs));
        }
        // No listener is taken. The answer goes to a future created here and not returned, so
        // callers get only the request.
        TextRequest request = new TextRequest(HttpMethod.PUT, Resource.ALERT_TRIGGERS, url("alerttriggers/" + alertType),
                new VolleyFuture<String>());
        request.setParams(params);
        return send(request);
    }

    /**
     * Starts or stops this device's notifications from the organizations, with no account (keyed
     * by the push token).
     */
    public static TextRequest AlertTriggersPutAnonymous(Collection<Integer> organizationIDs, boolean enabled, VolleyListener<String> listener) {
        TextRequest request = new TextRequest(HttpMethod.PUT, Resource.ALERT_TRIGGERS, url("alerttriggers/anonymous"), listener);
        // The device is named by its stored push token rather than an account.
        request.setParams(new Parameters()
                .add("deviceToken", SettingsManager.getString(Setting.GcmToken, ""))
                .add("organizationIDs", PLUtil.join(organizationIDs))
                .add("enabled", enabled));
        return send(request);
    }

    /** Stops all of this device's notifications that have no account. */
    public static TextRequest AlertTriggersDeleteAnonymous(VolleyListener<String> listener) {
        Parameters query = new Parameters().add("deviceToken", SettingsManager.getString(Setting.GcmToken, ""));
        return send(new TextRequest(HttpMethod.DELETE, Resource.ALERT_TRIGGERS, url("alerttriggers/anonymous", query), listener));
    }

    /*
     * Module screens
     */

    /** The organizations of a directory (the DIRECTORY button's extraID). */
    public static ApiJsonArrayRequest DirectoryGet(int directoryID, VolleyListener<JSONArray> listener) {
        return send(new ApiJsonArrayRequest(HttpMethod.GET, Resource.SCHOOLS, url("directories/" + directoryID + "/organizations"), listener));
    }

    /** The business types: id, name. */
    public static ApiJsonArrayRequest BusinessTypesGet(VolleyListener<JSONArray> listener) {
        return send(new ApiJsonArrayRequest(HttpMethod.GET, null, url("businesstypes"), listener));
    }

    /** The businesses of a type, as organizations. */
    public static ApiJsonArrayRequest BusinessesGet(int businessTypeID, VolleyListener<JSONArray> listener) {
        return send(new ApiJsonArrayRequest(HttpMethod.GET, null, url("businesstypes/" + businessTypeID + "/businesses"), listener));
    }

    /**
     * An organization's resource links under the folder parentID (0 for the top): links and
     * folders (type FOLDER).
     */
    public static ApiJsonArrayRequest ResourcesGet(int organizationID, int parentID, VolleyListener<JSONArray> listener) {
        Parameters query = new Parameters().add("parentID", parentID);
        return send(new ApiJsonArrayRequest(HttpMethod.GET, null, url("organizations/" + organizationID + "/resources", query), listener));
    }

    /** The photos and videos of a community media source, newest first. */
    public static ApiJsonArrayRequest MediaItemsGet(int mediaSourceID, VolleyListener<JSONArray> listener) {
        return send(new ApiJsonArrayRequest(HttpMethod.GET, Resource.COMMUNITY_MEDIA, url("mediasources/" + mediaSourceID + "/items"), listener));
    }

    /** The flyers of the organizations, newest first. */
    public static ApiJsonArrayRequest FlyersGet(Collection<Integer> organizationIDs, VolleyListener<JSONArray> listener) {
        Parameters query = new Parameters().add("organizationIDs", PLUtil.join(organizationIDs));
        return send(new ApiJsonArrayRequest(HttpMethod.GET, null, url("flyers", query), listener));
    }

    /** The marketplace items of the organizations, newest first. */
    public static ApiJsonArrayRequest MarketplaceItemsGet(Collection<Integer> organizationIDs, VolleyListener<JSONArray> listener) {
        Parameters query = new Parameters().add("organizationIDs", PLUtil.join(organizationIDs));
        return send(new ApiJsonArrayRequest(HttpMethod.GET, null, url("marketplace/items", query), listener));
    }

    /** The days of the cafeteria menus, by date: menuID, date, name, url, items. */
    public static ApiJsonArrayRequest CafeteriaMenuDaysGet(Collection<Integer> menuIDs, VolleyListener<JSONArray> listener) {
        Parameters query = new Parameters().add("menuIDs", PLUtil.join(menuIDs));
        return send(new ApiJsonArrayRequest(HttpMethod.GET, Resource.CAFETERIA_MENU_DAYS, url("cafeteriamenus/days", query), listener));
    }

    /**
     * Sends a tip (or a service request), each of the tip's keys as a form field: type, message,
     * anonymous, category, organizationID, and name, phone and email unless anonymous.
     */
    public static ApiJsonObjectRequest TipLinePost(JSONObject tip, VolleyListener<JSONObject> listener) {
        Parameters params = new Parameters();
        // Every key of the tip becomes a form field as it stands; nothing is added, renamed or
        // checked here.
        Iterator<String> keys = tip.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            params.add(key, tip.opt(key));
        }
        ApiJsonObjectRequest request = new ApiJsonObjectRequest(HttpMethod.POST, null, url("tips"), listener);
        request.setParams(params);
        return send(request);
    }

    /*
     * Settings
     */

    /** The languages the district's content can be translated to: id, name. */
    public static VolleyFuture<JSONArray> TranslationLanguages(VolleyFuture<JSONArray> future) {
        // The future is returned instead of the request, so the caller can wait on it directly.
        send(new ApiJsonArrayRequest(Resource.TRANSLATION_LANGUAGES, url("translationlanguages"), future));
        return future;
    }

    /*
     * Sign-in
     */

    /**
     * Signs in with login id and password (sent as Basic credentials): {"authToken", "accountID",
     * "loginID", "name"}. Wrong ones give a 401, which does not log anybody out.
     */
    public static ApiJsonObjectRequest Login(String loginID, String password, VolleyListener<JSONObject> listener) {
        // The flag is set in the anonymous subclass's initializer, so it is in place before send
        // queues the request.
        ApiJsonObjectRequest request = new ApiJsonObjectRequest(HttpMethod.POST, null, url("login"), listener) {
            {
                exemptAuthError = true;
            }
        };
        // The login id and password go only as credentials, never as form fields.
        request.setCredentials(new ApiRequest.Credentials(loginID, password));
        return send(request);
    }

    /**
     * Signs in with the code Google's consent page gave (GoogleLoginWebView's auth_code); the
     * answer is Login's.
     */
    public static ApiJsonObjectRequest LoginWithGoogle(String authCode, VolleyListener<JSONObject> listener) {
        // Like Login, a rejected code must not log out whoever is signed in.
        ApiJsonObjectRequest request = new ApiJsonObjectRequest(HttpMethod.POST, null, url("login/google"), listener) {
            {
                exemptAuthError = true;
            }
        };
        request.setParams(new Parameters().add("code", authCode));
        return send(request);
    }
}
