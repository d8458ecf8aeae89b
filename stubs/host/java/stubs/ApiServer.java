package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the district's API server, which can't be had here: a small HTTP server on
 * 127.0.0.1 and a free port that answers the app's API calls from its own data (stubs/host/data/
 * api.json, copied into memory so that writes are seen by later reads). Point the app at it with
 * the setting ApiBaseUrl = baseUrl(). The data's dates are written as of its "dataDate"; on start
 * every date in it is moved by as many days as lie between that day and today, so the demo
 * district's news, events and messages stay recent.
 *
 * A request's AUTH_TOKEN header names the signed-in account (a token that POST login gave); an
 * empty one is no account. An unknown one gets a 401 on every endpoint but sign-in, and so do
 * the account's own endpoints (alerts, triggers, marking and deleting messages) without one.
 *
 * Endpoints (under /api): deprecated; districts; login, login/google; devices/{token};
 * organizations, organizations/{id}/sources, organizations/with{feeds,media,calendars,menus};
 * home; topstories; {feeds,calendars,links}/validity; links; feedentries, feedentries/ids;
 * calendars, calendars/events; calendartracks/{id}/events; stream; inbox/messages[/{id}[/audio]],
 * inbox/attachments/{id}/{name},
 * inbox/messages/read; alerts, alerts/count, alerts/viewed; alerttriggers[/{type}|/anonymous];
 * advertisements, advertisements/{id}/events; translationlanguages; reach/unreadCount;
 * accounts/{id}[/picture|/deliverypreferences]; superintendent; feeds/{id}/entries;
 * directories/{id}/organizations; businesstypes[/{id}/businesses]; organizations/{id}/resources;
 * mediasources/{id}/items; flyers, flyers/{id}.pdf; marketplace/items, marketplace/sso;
 * cafeteriamenus/days; tips.
 */
public class ApiServer implements AutoCloseable {
    /** One endpoint: computes the answer from the request and the data. */
    public interface Handler {
        Object handle(Request request) throws IOException;
    }

    /** What a handler sees of a request. */
    public static class Request {
        public final HttpExchange exchange;
        public final Matcher path;
        public final String body;
        private Map<String, String> params;

        Request(HttpExchange exchange, Matcher path, String body) {
            this.exchange = exchange;
            this.path = path;
            this.body = body;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** A parameter of the query or of the form body; null when absent. */
        public String param(String name) {
            if (params == null) {
                params = new LinkedHashMap<>();
                parse(exchange.getRequestURI().getRawQuery());
                String type = header("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    parse(body);
                }
            }
            return params.get(name);
        }

        /** All the parameters, query and form. */
        public Map<String, String> params() {
            param("");
            return params;
        }

        public int intParam(String name, int fallback) {
            String value = param(name);
            return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim());
        }

        /** A comma-separated list of ids; empty when absent. */
        public Set<Integer> ids(String name) {
            Set<Integer> ids = new LinkedHashSet<>();
            for (String part : strings(name)) {
                ids.add(Integer.parseInt(part));
            }
            return ids;
        }

        /** A comma-separated list; empty when absent. */
        public List<String> strings(String name) {
            List<String> values = new ArrayList<>();
            String value = param(name);
            if (value != null) {
                for (String part : value.split(",")) {
                    if (!part.trim().isEmpty()) {
                        values.add(part.trim());
                    }
                }
            }
            return values;
        }

        private void parse(String text) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /** An answer with a status other than 200. */
    public static class Status {
        public final int code;
        public final Object body;

        public Status(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    /** An answer that is not JSON: bytes of a content type. */
    public static class Raw {
        public final String contentType;
        public final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** Thrown by a handler to answer an error status. */
    public static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int code;

        public HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter ZONED_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z");
    private static final Pattern DATE = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})((?: \\d{2}:\\d{2}:\\d{2})?(?: [+-]\\d{4})?)");
    /** Items in a page of the activity stream. */
    private static final int STREAM_PAGE_SIZE = 10;
    /** Entries among the top stories. */
    private static final int TOP_STORIES = 5;

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final JsonObject data;

    private ApiServer() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/stubs/api.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        LocalDate dataDate = LocalDate.parse(data.get("dataDate").getAsString());
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        shiftDates(data, ChronoUnit.DAYS.between(dataDate, today));
        data.addProperty("dataDate", today.toString());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", this::serve);
        routes();
        server.start();
    }

    public static ApiServer start() throws IOException {
        return new ApiServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** The server's data; a test may change it to set up a case. */
    public JsonObject data() {
        return data;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    private void routes() {
        // The required-update check: the app's build (header APP_BUILD) against the minimum build.
        route("GET", "/api/deprecated", request -> {
            int build = Integer.parseInt(request.header("APP_BUILD"));
            JsonObject answer = new JsonObject();
            answer.addProperty("deprecated", build < data.get("minimumBuild").getAsInt());
            return answer;
        });

        // The district directory.
        route("GET", "/api/districts", request -> list("districts"));
        // Sign-in with Basic credentials (login id and password): a new token for the account.
        route("POST", "/api/login", request -> {
            String[] credentials = basicCredentials(request);
            JsonObject account = first(list("accounts"), a -> credentials != null
                    && credentials[0].equalsIgnoreCase(text(a, "loginID")) && credentials[1].equals(text(a, "password")));
            return signIn(account);
        });
        // Sign-in with the code of Google's consent page.
        route("POST", "/api/login/google", request -> {
            String code = request.param("code");
            return signIn(first(list("accounts"), a -> code != null && code.equals(text(a, "googleAuthCode"))));
        });

        // Push tokens: a device's token with the account signed in on it (none after a logout).
        route("PUT", "/api/devices/([^/]+)", request -> {
            JsonObject account = account(request);
            JsonObject device = device(request.path.group(1), true);
            device.addProperty("platform", request.param("platform"));
            if (account == null) {
                device.remove("accountID");
            } else {
                device.add("accountID", account.get("id"));
            }
            return device;
        });
        // Forgets a device's push token.
        route("DELETE", "/api/devices/([^/]+)", request -> {
            JsonObject device = device(request.path.group(1), false);
            if (device != null) {
                list("devices").remove(device);
            }
            return new JsonObject();
        });

        // Organizations: all, or the login organization alone.
        route("GET", "/api/organizations", request -> {
            if ("true".equals(request.param("loginOrganizationOnly"))) {
                JsonArray answer = new JsonArray();
                answer.add(find("organizations", "id", loginOrgID(account(request))));
                return answer;
            }
            return list("organizations");
        });
        route("GET", "/api/organizations/withfeeds", request -> {
            int mashID = request.intParam("mashID", 0);
            return orgIDsOf(list("feeds"), "organizationID", f -> integer(f, "mashID") == mashID);
        });
        route("GET", "/api/organizations/withmedia", request ->
                organizationIDs(orgIDsOf(list("mediaSources"), "organizationID", m -> true)));
        route("GET", "/api/organizations/withcalendars", request -> {
            String category = request.param("category") == null ? "DEFAULT" : request.param("category");
            return orgIDsOf(list("calendars"), "organizationID",
                    c -> "NATIVE".equals(text(c, "calendarType")) && category.equals(text(c, "category")));
        });
        route("GET", "/api/organizations/withmenus", request ->
                organizationIDs(orgIDsOf(list("cafeteriaMenus"), "organizationID", m -> true)));
        // An organization's sources.
        route("GET", "/api/organizations/(\\d+)/sources", request -> {
            int orgID = Integer.parseInt(request.path.group(1));
            if (find("organizations", "id", orgID) == null) {
                throw new HttpError(404, "no organization " + orgID);
            }
            JsonObject answer = new JsonObject();
            answer.add("feeds", filter(list("feeds"), f -> integer(f, "organizationID") == orgID));
            answer.add("media", filter(list("mediaSources"), m -> integer(m, "organizationID") == orgID));
            answer.add("calendars", filter(list("calendars"), c -> integer(c, "organizationID") == orgID));
            answer.add("menus", filter(list("cafeteriaMenus"), m -> integer(m, "organizationID") == orgID));
            return answer;
        });

        // The home screen.
        route("POST", "/api/home", this::home);
        route("GET", "/api/home", this::home);
        route("GET", "/api/topstories", request -> {
            JsonObject answer = new JsonObject();
            Set<Integer> feedIDs = topStoryFeedIDs(request.ids("feedIDs"));
            answer.add("feedEntries", topStories(feedIDs));
            answer.add("feeds", filter(list("feeds"), f -> feedIDs.contains(integer(f, "feedID"))));
            return answer;
        });
        // Which of the ids still name a feed, calendar or link.
        route("GET", "/api/(feeds|calendars|links)/validity", request -> {
            String kind = request.path.group(1);
            String key = kind.equals("feeds") ? "feedID" : kind.equals("calendars") ? "calendarID" : "customLinkID";
            JsonArray answer = new JsonArray();
            for (int id : request.ids("ids")) {
                if (find(kind, key, id) != null) {
                    answer.add(id);
                }
            }
            return answer;
        });
        route("GET", "/api/links", request -> {
            String type = request.param("type");
            JsonArray answer = new JsonArray();
            for (JsonObject link : objects(list("links"))) {
                if (type == null || type.equals(text(link, "type"))) {
                    answer.add(withOrgName(link, "orgID"));
                }
            }
            return answer;
        });

        // The entry ids of a mash's feeds within the age the server keeps, newest first.
        route("GET", "/api/feedentries/ids", request -> {
            int mashID = request.intParam("mashID", 0);
            Set<Integer> feedIDs = request.ids("feedIDs");
            int maxAgeDays = data.get("feedEntryMaxAgeDays").getAsInt();
            LocalDateTime oldest = LocalDateTime.now(ZoneOffset.UTC).minusDays(maxAgeDays);
            List<JsonObject> entries = new ArrayList<>();
            for (JsonObject entry : objects(list("feedEntries"))) {
                JsonObject feed = find("feeds", "feedID", integer(entry, "feedID"));
                if (feed != null && integer(feed, "mashID") == mashID && feedIDs.contains(integer(feed, "feedID"))
                        && !time(text(entry, "dateTime")).isBefore(oldest)) {
                    entries.add(entry);
                }
            }
            entries.sort(newestFirst("dateTime"));
            JsonArray ids = new JsonArray();
            entries.forEach(e -> ids.add(integer(e, "feedEntryID")));
            JsonObject answer = new JsonObject();
            answer.add("feedEntryIDs", ids);
            answer.addProperty("maxAge", maxAgeDays + " days");
            return answer;
        });
        // The entries asked for (id = modified time the app holds, or "0") that changed since.
        route("POST", "/api/feedentries", request -> {
            JsonArray answer = new JsonArray();
            for (Map.Entry<String, String> held : request.params().entrySet()) {
                if (!held.getKey().matches("\\d+")) {
                    continue;
                }
                JsonObject entry = find("feedEntries", "feedEntryID", Integer.parseInt(held.getKey()));
                if (entry == null) {
                    continue;
                }
                String modified = text(entry, "lastModified") != null ? text(entry, "lastModified") : text(entry, "dateTime");
                if ("0".equals(held.getValue()) || time(modified).isAfter(time(held.getValue()))) {
                    answer.add(entryWithFeed(entry));
                }
            }
            return answer;
        });

        // One feed's entries, newest first.
        route("GET", "/api/feeds/(\\d+)/entries", request -> {
            int feedID = Integer.parseInt(request.path.group(1));
            if (find("feeds", "feedID", feedID) == null) {
                throw new HttpError(404, "no feed " + feedID);
            }
            List<JsonObject> entries = new ArrayList<>();
            for (JsonObject entry : objects(list("feedEntries"))) {
                if (integer(entry, "feedID") == feedID) {
                    entries.add(entryWithFeed(entry));
                }
            }
            entries.sort(newestFirst("dateTime"));
            return toArray(entries);
        });
        route("GET", "/api/calendars", request -> filter(list("calendars"), c ->
                text(c, "calendarType").equals(request.param("type")) && text(c, "category").equals(request.param("category"))));
        // The events of the calendars that fall in the months.
        route("GET", "/api/calendars/events", request -> {
            List<LocalDateTime[]> months = new ArrayList<>();
            for (String month : request.strings("months")) {
                LocalDateTime start = LocalDate.parse(month + "-01").atStartOfDay();
                months.add(new LocalDateTime[] {start, start.plusMonths(1)});
            }
            JsonObject instanceIDs = new JsonObject();
            JsonObject events = new JsonObject();
            for (int calendarID : request.ids("calendarIDs")) {
                if (find("calendars", "calendarID", calendarID) == null) {
                    continue;
                }
                JsonArray ids = new JsonArray();
                for (JsonObject event : objects(list("calendarEvents"))) {
                    if (integer(event, "calendarID") == calendarID && inAnyMonth(event, months)) {
                        ids.add(text(event, "eventInstanceID"));
                        events.add(text(event, "eventInstanceID"), eventWithCalendar(event));
                    }
                }
                instanceIDs.add(String.valueOf(calendarID), ids);
            }
            JsonObject answer = new JsonObject();
            answer.add("eventInstanceIDs", instanceIDs);
            answer.add("events", events);
            return answer;
        });
        // A track's calendars and their events, by start.
        route("GET", "/api/calendartracks/(\\d+)/events", request -> {
            JsonObject track = find("calendarTracks", "id", Integer.parseInt(request.path.group(1)));
            if (track == null) {
                throw new HttpError(404, "no calendar track " + request.path.group(1));
            }
            Set<Integer> calendarIDs = idSet(track.getAsJsonArray("calendarIDs"));
            JsonObject calendars = new JsonObject();
            for (int calendarID : calendarIDs) {
                JsonObject calendar = find("calendars", "calendarID", calendarID);
                if (calendar != null) {
                    calendars.add(String.valueOf(calendarID), calendar);
                }
            }
            List<JsonObject> events = new ArrayList<>();
            for (JsonObject event : objects(list("calendarEvents"))) {
                if (calendarIDs.contains(integer(event, "calendarID"))) {
                    events.add(eventWithCalendar(event));
                }
            }
            events.sort(Comparator.comparing(e -> time(text(e, "startDateTime"))));
            JsonObject answer = new JsonObject();
            answer.add("calendars", calendars);
            answer.add("calendarEvents", toArray(events));
            return answer;
        });

        // A page of the activity stream.
        route("POST", "/api/stream", this::streamPage);

        // The inbox: the account's messages and those of the organizations followed, no bodies.
        route("GET", "/api/inbox/messages", request -> {
            JsonObject account = account(request);
            Set<Integer> orgIDs = request.ids("organizationIDs");
            List<JsonObject> messages = new ArrayList<>();
            for (JsonObject message : objects(list("inboxMessages"))) {
                if (visible(message, account, orgIDs)) {
                    JsonObject listed = message.deepCopy();
                    for (String body : new String[] {"accountID", "message", "plaintext", "attachments", "audioLength"}) {
                        listed.remove(body);
                    }
                    listed.addProperty("hasAttachment", message.getAsJsonArray("attachments").size() > 0);
                    messages.add(listed);
                }
            }
            messages.sort(newestFirst("date"));
            return toArray(messages);
        });
        route("GET", "/api/inbox/messages/(\\d+)", request -> {
            JsonObject message = message(request, Integer.parseInt(request.path.group(1)));
            JsonObject answer = message.deepCopy();
            answer.remove("accountID");
            return resolve(answer);
        });
        // A message's audio: a tone of the message's audioLength, as a WAV file.
        route("GET", "/api/inbox/messages/(\\d+)/audio", request -> {
            JsonObject message = message(request, Integer.parseInt(request.path.group(1)));
            double seconds = message.get("audioLength").getAsDouble();
            if (seconds <= 0) {
                throw new HttpError(404, "message has no audio");
            }
            return new Raw("audio/wav", wav(seconds));
        });
        // A message's attachment, by its id, as its text (the download manager sends no token).
        route("GET", "/api/inbox/attachments/(\\d+)/[^/]+", request -> {
            int id = Integer.parseInt(request.path.group(1));
            for (JsonObject message : objects(list("inboxMessages"))) {
                JsonObject attachment = first(message.getAsJsonArray("attachments"), a -> integer(a, "id") == id);
                if (attachment != null) {
                    return new Raw(text(attachment, "contentType"), text(attachment, "text").getBytes(StandardCharsets.UTF_8));
                }
            }
            throw new HttpError(404, "no attachment " + request.path.group(1));
        });
        route("PUT", "/api/inbox/messages/read", request -> {
            JsonObject account = signedIn(request);
            int updated = 0;
            for (int id : request.ids("messageIDs")) {
                JsonObject message = find("inboxMessages", "messageID", id);
                if (message != null && ownedBy(message, account)) {
                    message.addProperty("read", true);
                    updated++;
                }
            }
            return count("updated", updated);
        });
        route("DELETE", "/api/inbox/messages", request -> {
            JsonObject account = signedIn(request);
            int deleted = 0;
            for (int id : request.ids("messageIDs")) {
                JsonObject message = find("inboxMessages", "messageID", id);
                if (message != null && ownedBy(message, account)) {
                    list("inboxMessages").remove(message);
                    data.getAsJsonObject("removedStreamItems").getAsJsonArray("messages").add(id);
                    deleted++;
                }
            }
            return count("deleted", deleted);
        });

        // The signed-in account's alerts of a type, narrowed as for alerts/viewed.
        route("GET", "/api/alerts", request -> {
            JsonObject account = signedIn(request);
            String type = String.valueOf(request.param("alertType"));
            int student = request.intParam("studentPersonID", 0);
            String section = request.param("sectionID") == null ? "" : request.param("sectionID");
            int orgID = request.intParam("organizationID", 0);
            List<JsonObject> alerts = new ArrayList<>();
            for (JsonObject alert : objects(list("alerts"))) {
                if (integer(alert, "accountID") == integer(account, "id") && type.equals(text(alert, "alertType"))
                        && (student == 0 || integer(alert, "studentPersonID") == student)
                        && (section.isEmpty() || section.equals(text(alert, "sectionID")))
                        && (orgID == 0 || integer(alert, "organizationID") == orgID)) {
                    JsonObject listed = alert.deepCopy();
                    listed.remove("accountID");
                    alerts.add(listed);
                }
            }
            alerts.sort(newestFirst("time"));
            return toArray(alerts);
        });

        // Alerts of the signed-in account, counted by type.
        route("GET", "/api/alerts/count", request -> {
            JsonObject account = signedIn(request);
            Map<String, int[]> counts = new LinkedHashMap<>();
            for (JsonObject alert : objects(list("alerts"))) {
                if (integer(alert, "accountID") == integer(account, "id")) {
                    int[] count = counts.computeIfAbsent(text(alert, "alertType"), t -> new int[1]);
                    if (!bool(alert, "viewed")) {
                        count[0]++;
                    }
                }
            }
            JsonArray detail = new JsonArray();
            for (Map.Entry<String, int[]> count : counts.entrySet()) {
                JsonObject row = new JsonObject();
                row.addProperty("alertType", count.getKey());
                JsonElement description = data.getAsJsonObject("alertTypes").get(count.getKey());
                row.addProperty("description", description != null ? description.getAsString() : count.getKey());
                row.addProperty("unviewedCount", count.getValue()[0]);
                detail.add(row);
            }
            JsonObject answer = new JsonObject();
            answer.add("alertDetail", detail);
            return answer;
        });
        // Marks the alerts of the types viewed (or not), narrowed by student, section and
        // organization where those are given.
        route("PUT", "/api/alerts/viewed", request -> {
            JsonObject account = signedIn(request);
            List<String> types = request.strings("alertTypes");
            boolean viewed = !"false".equals(request.param("viewed"));
            int student = request.intParam("studentPersonID", 0);
            String section = request.param("sectionID") == null ? "" : request.param("sectionID");
            int orgID = request.intParam("organizationID", 0);
            int updated = 0;
            for (JsonObject alert : objects(list("alerts"))) {
                if (integer(alert, "accountID") == integer(account, "id") && types.contains(text(alert, "alertType"))
                        && (student == 0 || integer(alert, "studentPersonID") == student)
                        && (section.isEmpty() || section.equals(text(alert, "sectionID")))
                        && (orgID == 0 || integer(alert, "organizationID") == orgID)) {
                    alert.addProperty("viewed", viewed);
                    updated++;
                }
            }
            return count("updated", updated);
        });
        route("DELETE", "/api/alerts", request -> {
            JsonObject account = signedIn(request);
            List<String> types = request.strings("alertTypes");
            List<JsonObject> gone = new ArrayList<>();
            for (JsonObject alert : objects(list("alerts"))) {
                if (integer(alert, "accountID") == integer(account, "id") && types.contains(text(alert, "alertType"))) {
                    gone.add(alert);
                }
            }
            for (JsonObject alert : gone) {
                list("alerts").remove(alert);
                data.getAsJsonObject("removedStreamItems").getAsJsonArray("alerts").add(integer(alert, "id"));
            }
            return count("deleted", gone.size());
        });

        // The signed-in account's alert triggers.
        route("GET", "/api/alerttriggers", request -> {
            JsonObject account = signedIn(request);
            JsonArray answer = new JsonArray();
            for (JsonObject trigger : objects(list("alertTriggers"))) {
                if (integer(trigger, "accountID") == integer(account, "id")) {
                    JsonObject listed = trigger.deepCopy();
                    listed.remove("accountID");
                    answer.add(listed);
                }
            }
            return answer;
        });
        // A device's follows without an account, keyed by its push token.
        route("PUT", "/api/alerttriggers/anonymous", request -> {
            JsonObject device = device(deviceToken(request), true);
            JsonArray followed = device.getAsJsonArray("followedOrganizationIDs");
            for (int orgID : request.ids("organizationIDs")) {
                followed.remove(new JsonPrimitive(orgID));
                if ("true".equals(request.param("enabled"))) {
                    followed.add(orgID);
                }
            }
            return device;
        });
        route("DELETE", "/api/alerttriggers/anonymous", request -> {
            JsonObject device = device(deviceToken(request), false);
            if (device != null) {
                device.add("followedOrganizationIDs", new JsonArray());
            }
            return new JsonObject();
        });
        route("PUT", "/api/alerttriggers/([A-Za-z]+)", request -> {
            JsonObject account = signedIn(request);
            String type = request.path.group(1);
            JsonObject trigger = first(list("alertTriggers"),
                    t -> integer(t, "accountID") == integer(account, "id") && type.equals(text(t, "alertType")));
            if (trigger == null) {
                trigger = new JsonObject();
                trigger.add("accountID", account.get("id"));
                trigger.addProperty("alertType", type);
                trigger.addProperty("shortDescription", type);
                list("alertTriggers").add(trigger);
            }
            trigger.addProperty("mobile", "true".equals(request.param("mobile")));
            if (request.param("threshold") != null) {
                trigger.addProperty("threshold", request.param("threshold"));
            }
            if (request.param("organizationIDs") != null) {
                trigger.add("organizationIDs", toIdArray(request.ids("organizationIDs")));
            }
            return trigger;
        });

        // Ads of a location, with how often they appear there.
        route("GET", "/api/advertisements", request -> {
            String location = request.param("location") == null ? "" : request.param("location");
            JsonArray ads = new JsonArray();
            for (JsonObject ad : objects(list("advertisements"))) {
                if (ad.getAsJsonArray("locations").contains(new JsonPrimitive(location))) {
                    JsonObject listed = ad.deepCopy();
                    for (String counter : new String[] {"locations", "impressions", "taps", "conversions"}) {
                        listed.remove(counter);
                    }
                    ads.add(listed);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("advertisements", ads);
            JsonElement frequency = data.getAsJsonObject("advertisementFrequencies").get(location);
            answer.addProperty("frequency", frequency == null ? 0 : frequency.getAsInt());
            return answer;
        });
        // Counts an ad's impression, tap or conversion.
        route("POST", "/api/advertisements/(\\d+)/events", request -> {
            JsonObject ad = find("advertisements", "id", Integer.parseInt(request.path.group(1)));
            if (ad == null) {
                throw new HttpError(404, "no advertisement " + request.path.group(1));
            }
            String counter;
            switch (String.valueOf(request.param("event"))) {
                case "IMPRESSION":
                    counter = "impressions";
                    break;
                case "TAP":
                    counter = "taps";
                    break;
                case "CONVERSION":
                    counter = "conversions";
                    break;
                default:
                    throw new HttpError(400, "unknown event " + request.param("event"));
            }
            ad.addProperty(counter, integer(ad, counter) + 1);
            return count(counter, integer(ad, counter));
        });

        route("GET", "/api/translationlanguages", request -> list("translationLanguages"));

        // The account's delivery addresses, each on or off; the signed-in account's or a
        // related one's.
        route("GET", "/api/accounts/(\\d+)/deliverypreferences", request ->
                deliveryAccount(request).get("deliveryPreferences"));
        // Takes the on/off choices of the addresses that may be changed; the rest stays.
        route("PUT", "/api/accounts/(\\d+)/deliverypreferences", request -> {
            JsonObject saved = deliveryAccount(request).getAsJsonObject("deliveryPreferences");
            JsonObject sent = JsonParser.parseString(String.valueOf(request.param("preferences"))).getAsJsonObject();
            for (String kind : saved.keySet()) {
                JsonArray sentAddresses = sent.has(kind) ? sent.getAsJsonArray(kind) : new JsonArray();
                for (JsonObject address : objects(saved.getAsJsonArray(kind))) {
                    JsonObject choice = first(sentAddresses, a -> integer(a, "id") == integer(address, "id"));
                    JsonObject permissions = address.getAsJsonObject("permissions");
                    boolean changeable = permissions == null || !permissions.has("enable") || bool(permissions, "enable");
                    if (choice != null && choice.has("enable") && changeable) {
                        address.addProperty("enable", bool(choice, "enable"));
                    }
                }
            }
            return saved;
        });

        // The signed-in account, as the home screen's accountInfo.
        route("GET", "/api/accounts/(\\d+)", request -> {
            JsonObject account = signedIn(request);
            if (integer(account, "id") != Integer.parseInt(request.path.group(1))) {
                throw new HttpError(404, "no account " + request.path.group(1));
            }
            return resolve(publicAccount(account));
        });
        // An account's profile picture: a square of the colour its name gives, as a PNG.
        route("GET", "/api/accounts/(\\d+)/picture", request -> {
            JsonObject account = find("accounts", "id", Integer.parseInt(request.path.group(1)));
            if (account == null) {
                throw new HttpError(404, "no account " + request.path.group(1));
            }
            BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = picture.createGraphics();
            graphics.setColor(new Color(String.valueOf(text(account, "name")).hashCode() & 0xFFFFFF));
            graphics.fillRect(0, 0, 64, 64);
            graphics.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            return new Raw("image/png", png.toByteArray());
        });

        // The superintendent's page.
        route("GET", "/api/superintendent", request -> data.get("superintendent"));
        // A directory's organizations.
        route("GET", "/api/directories/(\\d+)/organizations", request -> {
            JsonObject directory = find("directories", "id", Integer.parseInt(request.path.group(1)));
            if (directory == null) {
                throw new HttpError(404, "no directory " + request.path.group(1));
            }
            Set<Integer> orgIDs = idSet(directory.getAsJsonArray("organizationIDs"));
            return filter(list("organizations"), o -> orgIDs.contains(integer(o, "id")));
        });
        route("GET", "/api/businesstypes", request -> list("businessTypes"));
        route("GET", "/api/businesstypes/(\\d+)/businesses", request -> {
            int typeID = Integer.parseInt(request.path.group(1));
            return filter(list("businesses"), b -> integer(b, "businessTypeID") == typeID);
        });
        // An organization's resource links under a folder (parentID 0: the top).
        route("GET", "/api/organizations/(\\d+)/resources", request -> {
            int orgID = Integer.parseInt(request.path.group(1));
            int parentID = request.intParam("parentID", 0);
            return filter(list("resourceLinks"), l -> integer(l, "orgID") == orgID && integer(l, "parentID") == parentID);
        });
        route("GET", "/api/mediasources/(\\d+)/items", request -> {
            int sourceID = Integer.parseInt(request.path.group(1));
            List<JsonObject> items = objects(filter(list("mediaItems"), m -> integer(m, "mediaSourceID") == sourceID));
            items.sort(newestFirst("time"));
            return toArray(items);
        });
        route("GET", "/api/flyers", request -> {
            Set<Integer> orgIDs = request.ids("organizationIDs");
            List<JsonObject> flyers = objects(filter(list("flyers"), f -> orgIDs.contains(integer(f, "orgID"))));
            flyers.sort(newestFirst("time"));
            return resolve(toArray(flyers).deepCopy());
        });
        // A flyer as a PDF: a page for each of its pages' texts.
        route("GET", "/api/flyers/(\\d+)\\.pdf", request -> {
            JsonObject flyer = find("flyers", "id", Integer.parseInt(request.path.group(1)));
            if (flyer == null) {
                throw new HttpError(404, "no flyer " + request.path.group(1));
            }
            List<String> pages = new ArrayList<>();
            flyer.getAsJsonArray("pages").forEach(page -> pages.add(page.getAsString()));
            return new Raw("application/pdf", pdf(pages));
        });
        // The marketplace's sign-on for a signed-in user: on to the item's page.
        route("GET", "/api/marketplace/sso", request -> {
            if (accountOfToken(request.param("authorization")) == null || request.param("url") == null) {
                throw new HttpError(401, "sign-in required");
            }
            request.exchange.getResponseHeaders().set("Location", request.param("url"));
            return new Status(302, new JsonObject());
        });
        route("GET", "/api/marketplace/items", request -> {
            Set<Integer> orgIDs = request.ids("organizationIDs");
            List<JsonObject> items = objects(filter(list("marketplaceItems"), m -> orgIDs.contains(integer(m, "organizationID"))));
            items.sort(newestFirst("time"));
            return toArray(items);
        });
        // The days of the menus, by date, each with its menu's name.
        route("GET", "/api/cafeteriamenus/days", request -> {
            Set<Integer> menuIDs = request.ids("menuIDs");
            List<JsonObject> days = new ArrayList<>();
            for (JsonObject day : objects(list("cafeteriaMenuDays"))) {
                JsonObject menu = find("cafeteriaMenus", "id", integer(day, "menuID"));
                if (menu != null && menuIDs.contains(integer(day, "menuID"))) {
                    JsonObject listed = day.deepCopy();
                    put(listed, "name", menu.get("name"));
                    days.add(listed);
                }
            }
            days.sort(Comparator.comparing((JsonObject d) -> text(d, "date")).thenComparing(d -> integer(d, "menuID")));
            return toArray(days);
        });
        // A tip (or service request): kept with the account that sent it, if any; a tip needs a
        // message.
        route("POST", "/api/tips", request -> {
            String message = request.param("message");
            if (message == null || message.trim().isEmpty()) {
                throw new HttpError(400, "a tip needs a message");
            }
            JsonObject account = account(request);
            JsonObject tip = new JsonObject();
            tip.addProperty("id", list("tips").size() + 1);
            for (Map.Entry<String, String> field : request.params().entrySet()) {
                tip.addProperty(field.getKey(), field.getValue());
            }
            if (account != null && !"true".equals(request.param("anonymous"))) {
                tip.add("accountID", account.get("id"));
            }
            tip.addProperty("time", LocalDateTime.now(ZoneOffset.UTC).format(TIME));
            list("tips").add(tip);
            return count("id", integer(tip, "id"));
        });

        // The Reach server's unread count for a person; the token comes as the cookie
        // Authorization=<token>.
        route("GET", "/api/reach/unreadCount", request -> {
            int personID = request.intParam("personID", 0);
            JsonObject account = reachAccount(request);
            if (account == null || integer(account, "id") != personID) {
                throw new HttpError(401, "not signed in as person " + personID);
            }
            int unread = 0;
            for (JsonObject message : objects(list("reachMessages"))) {
                if (integer(message, "accountID") == personID && !bool(message, "read")) {
                    unread++;
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("body", count("unreadCount", unread));
            return answer;
        });
    }

    /*
     * Home screen
     */

    /**
     * The home screen: the district's settings and buttons, with what depends on the account
     * (account info, login organization, the login or account button, badge counts) and on the
     * district's sources (default feeds, calendars, menus, media, links, top stories).
     */
    private Object home(Request request) {
        JsonObject account = account(request);
        JsonObject home = data.getAsJsonObject("homeScreen").deepCopy();
        int loginOrgID = loginOrgID(account);
        home.addProperty("loginOrgID", loginOrgID);
        if (account != null) {
            home.add("accountInfo", publicAccount(account));
        }
        LocalDateTime lastRequest = null;
        String last = request.param("lastRequestDateTime");
        if (last != null && DATE.matcher(last).matches()) {
            lastRequest = time(last);
        }
        JsonArray buttons = new JsonArray();
        for (JsonObject button : objects(home.getAsJsonArray("buttons"))) {
            String type = text(button, "type");
            boolean accountButton = "MYACCOUNT".equals(type) || "ACCOUNT".equals(type);
            if ("LOGIN".equals(type) && account != null || accountButton && account == null) {
                continue;
            }
            if (accountButton) {
                button.add("accountID", account.get("id"));
                put(button, "imageUrl", account.get("profilePicUrl"));
            }
            int badge = 0;
            if ("NOTIFICATIONS".equals(type) && account != null) {
                for (JsonObject message : objects(list("inboxMessages"))) {
                    badge += ownedBy(message, account) && !bool(message, "read") ? 1 : 0;
                }
            } else if ("NEWS".equals(type) && lastRequest != null) {
                for (JsonObject entry : objects(list("feedEntries"))) {
                    JsonObject feed = find("feeds", "feedID", integer(entry, "feedID"));
                    badge += feed != null && integer(feed, "mashID") == 1 && time(text(entry, "dateTime")).isAfter(lastRequest) ? 1 : 0;
                }
            }
            button.addProperty("badgeCount", String.valueOf(badge));
            buttons.add(button);
        }
        home.add("buttons", buttons);

        // The news, sports and superintendent feeds, all followed by default.
        home.add("feeds", withOrgNames(filter(list("feeds"), f -> integer(f, "mashID") >= 1 && integer(f, "mashID") <= 3), "organizationID"));
        home.addProperty("superHasFeeds", filter(list("feeds"), f -> integer(f, "mashID") == 3).size() > 0);
        Set<Integer> topStoryFeedIDs = idSet(data.getAsJsonArray("topStoryFeedIDs"));
        home.add("topStoryFeeds", filter(list("feeds"), f -> topStoryFeedIDs.contains(integer(f, "feedID"))));
        home.add("latestNewsFeedEntries", topStories(topStoryFeedIDs));
        for (String social : new String[] {"Facebook", "Twitter", "YouTube"}) {
            JsonArray feeds = withOrgNames(filter(list("feeds"), f -> social.equalsIgnoreCase(text(f, "type"))), "organizationID");
            home.addProperty("hasMultiple" + social + "Feeds", feeds.size() > 1);
            if (feeds.size() > 0) {
                home.add("default" + social + "Feed", preferLoginOrg(feeds, "organizationID", loginOrgID));
            }
        }

        home.addProperty("hasSportsFeeds", filter(list("feeds"), f -> integer(f, "mashID") == 2).size() > 0);
        String[][] linkKinds = {{"SPORTSCORE", "SportsScoreLink"}, {"SPORTWEBSITE", "SportsWebSite"}};
        for (String[] kind : linkKinds) {
            JsonArray links = withOrgNames(filter(list("links"), l -> kind[0].equals(text(l, "type"))), "orgID");
            home.addProperty("has" + kind[1], links.size() > 0);
            home.addProperty("hasMultiple" + kind[1] + "s", links.size() > 1);
            if (links.size() > 0) {
                home.add("default" + kind[1], preferLoginOrg(links, "orgID", loginOrgID));
            }
        }

        String[][] calendarKinds = {{"", "DEFAULT"}, {"_CAFETERIA", "CAFETERIA"}};
        for (String[] kind : calendarKinds) {
            JsonArray nativeCals = withOrgNames(filter(list("calendars"),
                    c -> kind[1].equals(text(c, "category")) && "NATIVE".equals(text(c, "calendarType"))), "organizationID");
            JsonArray webCals = withOrgNames(filter(list("calendars"),
                    c -> kind[1].equals(text(c, "category")) && "WEB".equals(text(c, "calendarType"))), "organizationID");
            home.addProperty("hasNativeCals" + kind[0], nativeCals.size() > 0);
            home.addProperty("hasWebCals" + kind[0], webCals.size() > 0);
            home.addProperty("hasMultipleWebCals" + kind[0], webCals.size() > 1);
            if (webCals.size() > 0) {
                home.add("defaultWebCalendar" + kind[0], preferLoginOrg(webCals, "organizationID", loginOrgID));
            }
            home.add("calendars" + kind[0], nativeCals);
        }
        home.add("cafeteriaMenus", list("cafeteriaMenus"));
        home.add("mediaSources", withOrgNames(list("mediaSources"), "organizationID"));
        JsonArray tracks = new JsonArray();
        for (JsonObject track : objects(list("calendarTracks"))) {
            JsonObject listed = track.deepCopy();
            Set<Integer> calendarIDs = idSet(track.getAsJsonArray("calendarIDs"));
            listed.remove("calendarIDs");
            listed.addProperty("eventCount", filter(list("calendarEvents"), e -> calendarIDs.contains(integer(e, "calendarID"))).size());
            tracks.add(listed);
        }
        home.add("calendarTracks", tracks);
        JsonObject directoryInfo = new JsonObject();
        for (JsonObject directory : objects(list("directories"))) {
            JsonObject info = new JsonObject();
            info.addProperty("hasMultipleOrgs", directory.getAsJsonArray("organizationIDs").size() > 1);
            info.add("type", directory.get("type"));
            directoryInfo.add(String.valueOf(integer(directory, "id")), info);
        }
        home.add("directoryInfo", directoryInfo);
        home.add("advertisementFrequencies", data.get("advertisementFrequencies"));
        home.addProperty("lastRequestDateTime", LocalDateTime.now(ZoneOffset.UTC).format(TIME));
        return resolve(home);
    }

    /** The district's top-story feeds, else the feeds the app sent (its selected news). */
    private Set<Integer> topStoryFeedIDs(Set<Integer> selected) {
        Set<Integer> custom = idSet(data.getAsJsonArray("topStoryFeedIDs"));
        return custom.isEmpty() ? selected : custom;
    }

    /** The newest entries of the feeds, with their feed's and organization's names. */
    private JsonArray topStories(Set<Integer> feedIDs) {
        List<JsonObject> entries = new ArrayList<>();
        for (JsonObject entry : objects(list("feedEntries"))) {
            if (feedIDs.contains(integer(entry, "feedID"))) {
                entries.add(entryWithFeed(entry));
            }
        }
        entries.sort(newestFirst("dateTime"));
        return toArray(entries.subList(0, Math.min(TOP_STORIES, entries.size())));
    }

    /*
     * Activity stream
     */

    /**
     * A page of the stream: the items of the sources sent that are at or before maxTime and not
     * among the exclusions ({group: [key ...]}, the items the app has at that time), newest
     * first, with the organizations' current statuses, which the app takes from every page.
     */
    private Object streamPage(Request request) {
        JsonObject account = account(request);
        LocalDateTime maxTime = null;
        if (request.param("maxTime") != null && !request.param("maxTime").isEmpty()) {
            maxTime = OffsetDateTime.parse(request.param("maxTime"), ZONED_TIME).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
        }
        Map<String, Set<String>> excluded = new HashMap<>();
        if (request.param("exclusions") != null) {
            JsonObject exclusions = JsonParser.parseString(request.param("exclusions")).getAsJsonObject();
            for (String group : exclusions.keySet()) {
                Set<String> keys = new LinkedHashSet<>();
                for (JsonElement key : exclusions.getAsJsonArray(group)) {
                    keys.add(key.isJsonObject()
                            ? integer(key.getAsJsonObject(), "menuID") + "|" + text(key.getAsJsonObject(), "date")
                            : key.isJsonPrimitive() ? key.getAsString() : key.toString());
                }
                excluded.put(group, keys);
            }
        }

        List<JsonObject> items = new ArrayList<>();
        for (JsonObject item : streamItems(request, account)) {
            String group = text(item, "group");
            if (maxTime != null && time(text(item, "time")).isAfter(maxTime)
                    || excluded.getOrDefault(group, Set.of()).contains(streamKey(item))) {
                continue;
            }
            items.add(item);
        }
        items.sort(newestFirst("time").thenComparing(ApiServer::streamKey));
        List<JsonObject> page = items.subList(0, Math.min(STREAM_PAGE_SIZE, items.size()));

        JsonObject answer = new JsonObject();
        answer.add("items", toArray(page));
        JsonArray statuses = new JsonArray();
        for (JsonObject org : objects(list("organizations"))) {
            if (text(org, "statusName") != null && !text(org, "statusName").isEmpty()) {
                JsonObject status = new JsonObject();
                status.add("orgIDs", toIdArray(List.of(integer(org, "id"))));
                put(status, "displayOrgID", org.get("id"));
                put(status, "displayOrgName", org.get("name"));
                put(status, "displayOrgThumbnail", org.get("picThumbnailUrl"));
                put(status, "name", org.get("statusName"));
                put(status, "description", org.get("statusDescription"));
                put(status, "time", org.get("statusStartTime"));
                statuses.add(status);
            }
        }
        answer.add("status", statuses);
        LocalDateTime next = page.isEmpty() ? (maxTime != null ? maxTime : LocalDateTime.now(ZoneOffset.UTC))
                : time(text(page.get(page.size() - 1), "time"));
        answer.addProperty("nextMaxTime", next.atOffset(ZoneOffset.UTC).format(ZONED_TIME));
        answer.addProperty("limit", STREAM_PAGE_SIZE);
        answer.addProperty("maxAge", data.get("feedEntryMaxAgeDays").getAsInt() + " days");
        JsonObject organizations = new JsonObject();
        for (JsonObject item : page) {
            JsonObject org = find("organizations", "id", integer(item, "organizationID"));
            if (org != null) {
                organizations.add(String.valueOf(integer(org, "id")), org);
            }
        }
        JsonObject sources = new JsonObject();
        sources.add("organizations", organizations);
        answer.add("sources", sources);
        answer.add("invalidItems", data.get("removedStreamItems"));
        return resolve(answer);
    }

    /** Every stream item of the sources the request names, each with its group and time. */
    private List<JsonObject> streamItems(Request request, JsonObject account) {
        Set<Integer> feedIDs = request.ids("feedIDs");
        Set<Integer> calendarIDs = request.ids("calendarIDs");
        Set<Integer> mediaSourceIDs = request.ids("mediaSourceIDs");
        Set<Integer> menuIDs = request.ids("cafeteriaMenuIDs");
        Set<Integer> flyerOrgIDs = request.ids("flyerOrganizationIDs");
        Set<Integer> marketplaceOrgIDs = request.ids("marketplaceOrganizationIDs");
        Set<Integer> orgIDs = request.ids("organizationIDs");
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject entry : objects(list("feedEntries"))) {
            if (feedIDs.contains(integer(entry, "feedID"))) {
                JsonObject item = entryWithFeed(entry);
                item.addProperty("group", "feedEntries");
                item.add("id", entry.get("feedEntryID"));
                item.add("time", entry.get("dateTime"));
                items.add(item);
            }
        }
        for (JsonObject event : objects(list("calendarEvents"))) {
            if (calendarIDs.contains(integer(event, "calendarID"))) {
                JsonObject item = eventWithCalendar(event);
                item.addProperty("group", "calendarEvents");
                item.add("id", event.get("eventInstanceID"));
                item.add("time", event.get("startDateTime"));
                items.add(item);
            }
        }
        for (JsonObject message : objects(list("inboxMessages"))) {
            if (visible(message, account, orgIDs)) {
                JsonObject item = message.deepCopy();
                item.remove("accountID");
                item.addProperty("group", "messages");
                item.add("time", message.get("date"));
                item.addProperty("private", !bool(message, "anonymous"));
                item.addProperty("hasAttachment", message.getAsJsonArray("attachments").size() > 0);
                items.add(item);
            }
        }
        for (JsonObject alert : objects(list("alerts"))) {
            if (account != null && integer(alert, "accountID") == integer(account, "id")) {
                JsonObject item = alert.deepCopy();
                item.remove("accountID");
                item.addProperty("group", "alerts");
                item.addProperty("private", true);
                items.add(item);
            }
        }
        for (JsonObject day : objects(list("cafeteriaMenuDays"))) {
            JsonObject menu = find("cafeteriaMenus", "id", integer(day, "menuID"));
            if (menu != null && menuIDs.contains(integer(day, "menuID"))) {
                JsonObject item = day.deepCopy();
                item.addProperty("group", "menuDays");
                item.addProperty("time", text(day, "date") + " 00:00:00");
                put(item, "name", menu.get("name"));
                put(item, "organizationID", menu.get("organizationID"));
                items.add(item);
            }
        }
        for (JsonObject media : objects(list("mediaItems"))) {
            if (mediaSourceIDs.contains(integer(media, "mediaSourceID"))) {
                items.add(withGroup(media, "media"));
            }
        }
        for (JsonObject flyer : objects(list("flyers"))) {
            if (flyerOrgIDs.contains(integer(flyer, "orgID"))) {
                JsonObject item = withGroup(flyer, "flyers");
                item.add("organizationID", flyer.get("orgID"));
                items.add(item);
            }
        }
        for (JsonObject sale : objects(list("marketplaceItems"))) {
            if (marketplaceOrgIDs.contains(integer(sale, "organizationID"))) {
                items.add(withGroup(sale, "marketplace"));
            }
        }
        return items;
    }

    private static JsonObject withGroup(JsonObject object, String group) {
        JsonObject item = object.deepCopy();
        item.addProperty("group", group);
        return item;
    }

    /** The key the app sends back for an item among the exclusions, as text. */
    private static String streamKey(JsonObject item) {
        String group = text(item, "group");
        if ("menuDays".equals(group)) {
            return integer(item, "menuID") + "|" + text(item, "date");
        }
        JsonElement key = "messages".equals(group) ? item.get("messageID") : item.get("id");
        return key == null ? String.valueOf(text(item, "time")) : key.isJsonPrimitive() ? key.getAsString() : key.toString();
    }

    /*
     * Accounts, devices and messages
     */

    /** The account of the request's AUTH_TOKEN: null when empty, a 401 when unknown. */
    private JsonObject account(Request request) {
        return accountOfToken(request.header("AUTH_TOKEN"));
    }

    private JsonObject accountOfToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        JsonElement accountID = data.getAsJsonObject("sessions").get(token);
        if (accountID == null) {
            throw new HttpError(401, "unknown AUTH_TOKEN");
        }
        return find("accounts", "id", accountID.getAsInt());
    }

    /** The signed-in account; a 401 when nobody is signed in. */
    private JsonObject signedIn(Request request) {
        JsonObject account = account(request);
        if (account == null) {
            throw new HttpError(401, "sign-in required");
        }
        return account;
    }

    /**
     * The account of the path whose delivery preferences are asked for: the signed-in account or
     * one of its relationships (which keep theirs on the signed-in account's record).
     */
    private JsonObject deliveryAccount(Request request) {
        JsonObject account = signedIn(request);
        int accountID = Integer.parseInt(request.path.group(1));
        if (integer(account, "id") != accountID) {
            throw new HttpError(404, "no delivery preferences for account " + accountID);
        }
        return account;
    }

    /** The account of the Reach cookie (Authorization=<token>), else of AUTH_TOKEN. */
    private JsonObject reachAccount(Request request) {
        String cookie = request.header("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("Authorization=")) {
                    return accountOfToken(part.trim().substring("Authorization=".length()));
                }
            }
        }
        return account(request);
    }

    /** A new token for the account: {authToken, accountID, loginID, name}; 401 for none. */
    private JsonObject signIn(JsonObject account) {
        if (account == null) {
            throw new HttpError(401, "wrong login id or password");
        }
        String token = UUID.randomUUID().toString();
        data.getAsJsonObject("sessions").add(token, account.get("id"));
        JsonObject answer = new JsonObject();
        answer.addProperty("authToken", token);
        put(answer, "accountID", account.get("id"));
        put(answer, "loginID", account.get("loginID"));
        put(answer, "name", account.get("name"));
        return answer;
    }

    private static String[] basicCredentials(Request request) {
        String header = request.header("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    /** The account as the home screen's accountInfo shows it: no password or sign-in codes. */
    private static JsonObject publicAccount(JsonObject account) {
        JsonObject info = account.deepCopy();
        info.remove("password");
        info.remove("googleAuthCode");
        return info;
    }

    /** The signed-in account's login organization, else the district's. */
    private int loginOrgID(JsonObject account) {
        if (account != null && integer(account, "loginOrgID") > 0) {
            return integer(account, "loginOrgID");
        }
        return integer(data.getAsJsonObject("homeScreen"), "loginOrgID");
    }

    private static String deviceToken(Request request) {
        String token = request.param("deviceToken");
        if (token == null || token.isEmpty()) {
            throw new HttpError(400, "no deviceToken");
        }
        return token;
    }

    /** The device with the push token; a new one when asked to create it. */
    private JsonObject device(String token, boolean create) {
        JsonObject device = first(list("devices"), d -> token.equals(text(d, "token")));
        if (device == null && create) {
            device = new JsonObject();
            device.addProperty("token", token);
            device.addProperty("platform", "android");
            device.add("followedOrganizationIDs", new JsonArray());
            list("devices").add(device);
        }
        return device;
    }

    /** An account's own message, or an anonymous one of an organization followed. */
    private static boolean visible(JsonObject message, JsonObject account, Set<Integer> orgIDs) {
        return bool(message, "anonymous") ? orgIDs.contains(integer(message, "organizationID")) : ownedBy(message, account);
    }

    private static boolean ownedBy(JsonObject message, JsonObject account) {
        return account != null && !bool(message, "anonymous") && integer(message, "accountID") == integer(account, "id");
    }

    /** A message that the request may read: anonymous ones are public, others the account's. */
    private JsonObject message(Request request, int messageID) {
        JsonObject message = find("inboxMessages", "messageID", messageID);
        if (message == null) {
            throw new HttpError(404, "no message " + messageID);
        }
        if (!bool(message, "anonymous") && !ownedBy(message, signedIn(request))) {
            throw new HttpError(404, "no message " + messageID);
        }
        return message;
    }

    /** A WAV file (8 kHz, 8-bit mono) of a 440 Hz tone lasting the seconds. */
    private static byte[] wav(double seconds) throws IOException {
        int rate = 8000;
        int samples = (int) Math.round(seconds * rate);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(out, 36 + samples, 4);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(out, 16, 4);
        writeLittleEndian(out, 1, 2);
        writeLittleEndian(out, 1, 2);
        writeLittleEndian(out, rate, 4);
        writeLittleEndian(out, rate, 4);
        writeLittleEndian(out, 1, 2);
        writeLittleEndian(out, 8, 2);
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) Math.round(60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return out.toByteArray();
    }

    /** A PDF of letter-size pages, each showing its text. */
    private static byte[] pdf(List<String> pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages.size(); i++) {
            String text = pages.get(i).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            String content = "BT /F1 24 Tf 72 700 Td (" + text + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xFF);
        }
    }

    /*
     * Sources
     */

    /** The entry with its feed's type and mash and its organization's names and picture. */
    private JsonObject entryWithFeed(JsonObject entry) {
        JsonObject answer = entry.deepCopy();
        JsonObject feed = find("feeds", "feedID", integer(entry, "feedID"));
        if (feed != null) {
            put(answer, "feedType", feed.get("type"));
            put(answer, "mashID", feed.get("mashID"));
            put(answer, "organizationID", feed.get("organizationID"));
            JsonObject org = find("organizations", "id", integer(feed, "organizationID"));
            if (org != null) {
                put(answer, "orgName", org.get("name"));
                put(answer, "orgShortName", org.get("shortName"));
                put(answer, "orgThumbnailUrl", org.get("picThumbnailUrl"));
            }
        }
        return answer;
    }

    /** The event with its calendar's name and organization. */
    private JsonObject eventWithCalendar(JsonObject event) {
        JsonObject answer = event.deepCopy();
        JsonObject calendar = find("calendars", "calendarID", integer(event, "calendarID"));
        if (calendar != null) {
            put(answer, "calendarName", calendar.get("name"));
            put(answer, "organizationID", calendar.get("organizationID"));
        }
        return answer;
    }

    private static boolean inAnyMonth(JsonObject event, List<LocalDateTime[]> months) {
        LocalDateTime start = time(text(event, "startDateTime"));
        LocalDateTime end = text(event, "endDateTime") != null ? time(text(event, "endDateTime")) : start;
        for (LocalDateTime[] month : months) {
            if (start.isBefore(month[1]) && !end.isBefore(month[0])) {
                return true;
            }
        }
        return false;
    }

    /** The organization ids of the objects that pass, in order, each once. */
    private static JsonArray orgIDsOf(JsonArray objects, String key, Predicate<JsonObject> test) {
        Set<Integer> ids = new TreeSet<>();
        for (JsonObject object : objects(objects)) {
            if (test.test(object)) {
                ids.add(integer(object, key));
            }
        }
        return toIdArray(ids);
    }

    private static JsonObject organizationIDs(JsonArray ids) {
        JsonObject answer = new JsonObject();
        answer.add("organizationIDs", ids);
        return answer;
    }

    /** Copies of the objects with their organization's name as orgName. */
    private JsonArray withOrgNames(JsonArray objects, String orgKey) {
        JsonArray answer = new JsonArray();
        for (JsonObject object : objects(objects)) {
            answer.add(withOrgName(object, orgKey));
        }
        return answer;
    }

    private JsonObject withOrgName(JsonObject object, String orgKey) {
        JsonObject answer = object.deepCopy();
        JsonObject org = find("organizations", "id", integer(object, orgKey));
        if (org != null) {
            put(answer, "orgName", org.get("name"));
        }
        return answer;
    }

    /** The first of the objects that belongs to the login organization, else the first. */
    private static JsonObject preferLoginOrg(JsonArray objects, String orgKey, int loginOrgID) {
        JsonObject preferred = first(objects, o -> integer(o, orgKey) == loginOrgID);
        return preferred != null ? preferred : objects.get(0).getAsJsonObject();
    }

    /*
     * JSON and time helpers
     */

    private JsonArray list(String name) {
        return data.getAsJsonArray(name);
    }

    /** The object of the named list whose key is the id; null when none. */
    private JsonObject find(String list, String key, int id) {
        return first(list(list), o -> integer(o, key) == id);
    }

    private static JsonObject first(JsonArray objects, Predicate<JsonObject> test) {
        for (JsonObject object : objects(objects)) {
            if (test.test(object)) {
                return object;
            }
        }
        return null;
    }

    private static JsonArray filter(JsonArray objects, Predicate<JsonObject> test) {
        JsonArray answer = new JsonArray();
        for (JsonObject object : objects(objects)) {
            if (test.test(object)) {
                answer.add(object);
            }
        }
        return answer;
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> objects = new ArrayList<>();
        for (JsonElement element : array) {
            objects.add(element.getAsJsonObject());
        }
        return objects;
    }

    private static JsonArray toArray(Collection<JsonObject> objects) {
        JsonArray array = new JsonArray();
        objects.forEach(array::add);
        return array;
    }

    private static JsonArray toIdArray(Collection<Integer> ids) {
        JsonArray array = new JsonArray();
        ids.forEach(array::add);
        return array;
    }

    private static Set<Integer> idSet(JsonArray ids) {
        Set<Integer> set = new LinkedHashSet<>();
        if (ids != null) {
            ids.forEach(id -> set.add(id.getAsInt()));
        }
        return set;
    }

    private static JsonObject count(String name, int value) {
        JsonObject answer = new JsonObject();
        answer.addProperty(name, value);
        return answer;
    }

    /** Sets the key unless the value is missing or null, so the app never reads a "null" text. */
    private static void put(JsonObject object, String key, JsonElement value) {
        if (value != null && !value.isJsonNull()) {
            object.add(key, value);
        }
    }

    private static int integer(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    /** A time of the data: "yyyy-MM-dd HH:mm:ss" (UTC) or a bare "yyyy-MM-dd". */
    private static LocalDateTime time(String text) {
        return text.length() == 10 ? LocalDate.parse(text).atStartOfDay() : LocalDateTime.parse(text.substring(0, 19), TIME);
    }

    private static Comparator<JsonObject> newestFirst(String key) {
        return Comparator.comparing((JsonObject o) -> time(text(o, key))).reversed();
    }

    /** Moves every date of the tree by the days. */
    private static void shiftDates(JsonElement element, long days) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            for (String key : object.keySet()) {
                JsonElement value = object.get(key);
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    object.addProperty(key, shiftDate(value.getAsString(), days));
                } else {
                    shiftDates(value, days);
                }
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonElement value = array.get(i);
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    array.set(i, new JsonPrimitive(shiftDate(value.getAsString(), days)));
                } else {
                    shiftDates(value, days);
                }
            }
        }
    }

    private static String shiftDate(String text, long days) {
        Matcher matcher = DATE.matcher(text);
        return matcher.matches() ? LocalDate.parse(matcher.group(1)).plusDays(days) + matcher.group(2) : text;
    }

    /** The tree with "{api}" in its texts replaced by this server's base URL. */
    private JsonElement resolve(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            for (String key : object.keySet()) {
                object.add(key, resolve(object.get(key)));
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, resolve(array.get(i)));
            }
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().contains("{api}")) {
            return new JsonPrimitive(element.getAsString().replace("{api}", baseUrl()));
        }
        return element;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object answer = new Status(404, error("no such endpoint"));
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    try {
                        synchronized (data) {
                            // A token the server did not give is refused everywhere but at sign-in.
                            if (!path.startsWith("/api/login")) {
                                accountOfToken(exchange.getRequestHeaders().getFirst("AUTH_TOKEN"));
                            }
                            answer = route.handler.handle(new Request(exchange, matcher, body));
                        }
                    } catch (HttpError e) {
                        answer = new Status(e.code, error(e.getMessage()));
                    }
                    break;
                }
            }
            int code = 200;
            if (answer instanceof Status) {
                code = ((Status) answer).code;
                answer = ((Status) answer).body;
            }
            String contentType = "application/json; charset=utf-8";
            byte[] bytes;
            if (answer instanceof Raw) {
                contentType = ((Raw) answer).contentType;
                bytes = ((Raw) answer).bytes;
            } else {
                bytes = (answer instanceof JsonElement ? answer.toString() : new Gson().toJson(answer))
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (RuntimeException e) {
            byte[] bytes = error(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(400, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }
}
