package net.dorrilin.common;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.model.Advertisement;
import net.dorrilin.common.util.ApiJsonArrayRequest;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.ApiRequest;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.rewrite.util.SdkUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The calls to the district's API server. Each builds its request against the API's base URL and
 * puts it on the app's request queue; callers wait on a VolleyFuture or get a listener called.
 * The app's own calls are in the app's Api, which extends this one.
 */
public class Api
{
	/**
	 * The district directory's server, used while no ApiBaseUrl is set (no district has been
	 * chosen yet, so there is no district host to ask).
	 */
	private static final String DIRECTORY_BASE_URL = SdkUtil.DISTRICT_HOST_NAME + "/api";

	/**
	 * The queue is created lazily in getRequestQueue and shared by every call.
	 */
	private static RequestQueue requestQueue;

	/** The ads whose impression was reported since the ads were last loaded. */
	private static final Set<Integer> adImpressions = new HashSet<>();

	/** Form parameters of a request, in the order they are added. */
	public static class Parameters implements Iterable<NameValuePair>
	{
		private final List<NameValuePair> pairs = new ArrayList<>();

		public Parameters add(String name, Object value)
		{
			// The value is sent as String.valueOf: true becomes "true", null becomes "null", and a
			// JSONObject becomes its JSON text.
			pairs.add(new BasicNameValuePair(name, String.valueOf(value)));
			return this;
		}

		@Override
		public Iterator<NameValuePair> iterator()
		{
			// Pairs come back in the order added, and duplicate names are kept.
			return pairs.iterator();
		}
	}

	/** A request whose answer is the body as text. */
	public static class TextRequest extends ApiRequest<String>
	{
		public TextRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<String> listener)
		{
			super(method, resource, url, listener);
		}

		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response)
		{
			try
			{
				// The charset comes from Content-Type and falls back to utf-8 when none is given.
				String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
				return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
			}
			catch (UnsupportedEncodingException e)
			{
				PLLog.error("Could not decode response", e);
				// An unknown charset reaches the listener as a ParseError.
				return Response.error(new ParseError(e));
			}
		}
	}

	/**
	 * A download: the body is written to a file, which is the answer. The file's name is the given
	 * base name with an extension that fits the answer's Content-Type.
	 */
	public static class FileRequest extends ApiRequest<File>
	{
		private final File directory;
		private final String baseName;

		public FileRequest(PLUtil.Resource resource, String url, File directory, String baseName, VolleyListener<File> listener)
		{
			super(PLUtil.HttpMethod.GET, resource, url, listener);
			this.directory = directory;
			this.baseName = baseName;
		}

		@Override
		protected Response<File> parseNetworkResponse(NetworkResponse response)
		{
			// For example, the base name "x" with "audio/mpeg" gives "x.mp3". An existing file of
			// that name is overwritten.
			File file = new File(directory, baseName + extensionFor(response.headers.get("Content-Type")));
			try (OutputStream out = new FileOutputStream(file))
			{
				out.write(response.data);
				return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
			}
			catch (IOException e)
			{
				PLLog.error("Could not write " + file, e);
				return Response.error(new ParseError(e));
			}
		}

		private static String extensionFor(String contentType)
		{
			// The type is matched by prefix in lower case, so parameters after ";" do not matter.
			// A missing or unknown type gives no extension.
			String type = contentType == null ? "" : contentType.toLowerCase();
			if (type.startsWith("audio/wav") || type.startsWith("audio/x-wav") || type.startsWith("audio/wave"))
			{
				return ".wav";
			}
			if (type.startsWith("audio/mpeg"))
			{
				return ".mp3";
			}
			if (type.startsWith("audio/mp4") || type.startsWith("audio/aac"))
			{
				return ".m4a";
			}
			return "";
		}
	}

	/**
	 * The method is synchronized so two threads cannot create two queues. The application context
	 * keeps no activity alive.
	 */
	public static synchronized RequestQueue getRequestQueue()
	{
		if (requestQueue == null)
		{
			requestQueue = Volley.newRequestQueue(PLApplication.getContext());
		}
		return requestQueue;
	}

	/**
	 * The API's base URL: the setting ApiBaseUrl where one is set, else the district's own host.
	 */
	public static String getBaseUrl()
	{
		String base = SettingsManager.getString(Setting.ApiBaseUrl, null);
		return PLUtil.validateString(base) ? base : "https://" + PLUtil.getVirtualHost() + "/api";
	}

	protected static String url(String path)
	{
		// The path must not start with "/", or the URL would contain "//".
		return getBaseUrl() + "/" + path;
	}

	/**
	 * The URL of the path with the parameters as its query, for the GET and DELETE requests,
	 * which carry no form body.
	 */
	protected static String url(String path, Parameters query)
	{
		return withQuery(url(path), query);
	}

	protected static String withQuery(String url, Parameters query)
	{
		StringBuilder builder = new StringBuilder(url);
		// '&' is used when the URL already has a query. For example, x=1 and y=2 give
		// "...?x=1&y=2". An empty query leaves the URL unchanged.
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		for (NameValuePair pair : query)
		{
			// Names and values are percent-encoded, so "&", "=" and spaces cannot split a pair.
			builder.append(separator).append(Uri.encode(pair.getName())).append('=').append(Uri.encode(pair.getValue()));
			separator = '&';
		}
		return builder.toString();
	}

	/**
	 * The directory's URL: the setting ApiBaseUrl where one is set, as for every call, else the
	 * default directory server.
	 */
	protected static String directoryUrl(String path)
	{
		String base = SettingsManager.getString(Setting.ApiBaseUrl, null);
		return (PLUtil.validateString(base) ? base : DIRECTORY_BASE_URL) + "/" + path;
	}

	/**
	 * Queues the request. The answers depend on the signed-in account, so they are not kept in
	 * Volley's cache.
	 */
	protected static <T, Q extends ApiRequest<T>> Q send(Q request)
	{
		// This is set before add, because the queue decides on add whether a request goes through
		// the cache.
		request.setShouldCache(false);
		getRequestQueue().add(request);
		return request;
	}

	/**
	 * Whether the server requires a newer build than this one. Blocks: call it off the UI thread.
	 */
	public static boolean Deprecated()
	{
		JSONObject answer = send(new ApiJsonObjectRequest(PLUtil.Resource.DEPRECATED, url("deprecated"),
				new VolleyFuture<JSONObject>())).getOrNull();
		// No answer, whether an error or a timeout, counts as not deprecated.
		return answer != null && answer.optBoolean("deprecated");
	}

	/**
	 * Removes this device's push token from the server. Waits for the answer unless async.
	 */
	public static void GcmTokenDelete(boolean async)
	{
		String token = SettingsManager.getString(Setting.GcmToken, null);
		// Without a token or a district host there is nothing to remove.
		if (!PLUtil.validateString(token) || !PLUtil.validateString(PLUtil.getVirtualHost()))
		{
			return;
		}
		ApiJsonObjectRequest request = send(new ApiJsonObjectRequest(PLUtil.HttpMethod.DELETE,
				url("devices/" + Uri.encode(token)), new VolleyFuture<JSONObject>()));
		if (!async)
		{
			// getOrNull blocks until the answer; an error yields null, which is ignored.
			request.getOrNull();
		}
	}

	/**
	 * Registers this device's push token (Setting.GcmToken) with the server, for the signed-in
	 * account when there is one. Waits for the answer unless async.
	 */
	public static void GcmTokenPut(boolean async)
	{
		String token = SettingsManager.getString(Setting.GcmToken, null);
		if (!PLUtil.validateString(token) || !PLUtil.validateString(PLUtil.getVirtualHost()))
		{
			return;
		}
		ApiJsonObjectRequest request = new ApiJsonObjectRequest(PLUtil.HttpMethod.PUT,
				url("devices/" + Uri.encode(token)), new VolleyFuture<JSONObject>());
		// The parameters are set before sending so they go in the body.
		request.setParams(new Parameters().add("platform", "android"));
		send(request);
		if (!async)
		{
			request.getOrNull();
		}
	}

	/**
	 * After a logout: registers the push token again with no account, so the account's pushes no
	 * longer reach this device. Blocks: call it off the UI thread.
	 */
	public static void GcmTokenLogout()
	{
		String token = SettingsManager.getString(Setting.GcmToken, null);
		if (!PLUtil.validateString(token) || !PLUtil.validateString(PLUtil.getVirtualHost()))
		{
			return;
		}
		ApiJsonObjectRequest request = new ApiJsonObjectRequest(PLUtil.HttpMethod.PUT,
				url("devices/" + Uri.encode(token)), new VolleyFuture<JSONObject>())
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError
			{
				Map<String, String> headers = super.getHeaders();
				// No account: the device keeps only its anonymous follows.
				headers.put("AUTH_TOKEN", "");
				return headers;
			}
		};
		request.setParams(new Parameters().add("platform", "android"));
		send(request).getOrNull();
	}

	/**
	 * The district's organizations: all of them, or only the login organization (the signed-in
	 * account's, else the district's), which is then the first element.
	 */
	public static ApiJsonArrayRequest OrganizationsGet(boolean loginOrganizationOnly, VolleyFuture<JSONArray> future)
	{
		Parameters query = new Parameters();
		if (loginOrganizationOnly)
		{
			// The parameter is sent only when true; otherwise the query is empty.
			query.add("loginOrganizationOnly", true);
		}
		return send(new ApiJsonArrayRequest(PLUtil.Resource.SCHOOLS, url("organizations", query), future));
	}

	/**
	 * The ads of a location with how often they appear: {"advertisements": [...], "frequency": n}.
	 */
	public static ApiJsonObjectRequest AdvertisementsGet(Advertisement.Location location, VolleyListener<JSONObject> listener)
	{
		// The location is sent as the enum's name in lower case.
		Parameters query = new Parameters().add("location", location.name().toLowerCase());
		return send(new ApiJsonObjectRequest(PLUtil.HttpMethod.GET, null, url("advertisements", query), listener));
	}

	/**
	 * Reports an ad event. An impression counts once per ad until the ads are loaded again (see
	 * clearAdImpressions), however often its view is bound; taps and conversions always count.
	 */
	public static void AdvertisementTrackEvent(Advertisement.Event event, int advertisementID)
	{
		if (event == Advertisement.Event.IMPRESSION)
		{
			synchronized (adImpressions)
			{
				// add returns false for an ad already reported. The lock makes the check and the
				// add one step across threads.
				if (!adImpressions.add(advertisementID))
				{
					return;
				}
			}
		}
		TextRequest request = new TextRequest(PLUtil.HttpMethod.POST, null,
				url("advertisements/" + advertisementID + "/events"), VolleyListener.stringNoop);
		request.setParams(new Parameters().add("event", event.name()));
		send(request);
	}

	/**
	 * Forgets the impressions reported, so the ads shown next count again.
	 */
	public static void clearAdImpressions()
	{
		synchronized (adImpressions)
		{
			adImpressions.clear();
		}
	}

	/**
	 * The account's unread Reach messages, from the Reach server (PLUtil.getReachDomainUrl()):
	 * {"body": {"unreadCount": n}}. ApiRequest adds the Reach cookie headers while
	 * PLUtil.isBadgeCountUpdate().
	 */
	public static ApiJsonObjectRequest getBadgeCount(String accountID, VolleyFuture<JSONObject> future)
	{
		String base = PLUtil.getReachDomainUrl();
		// A "/" is added only when the base lacks one.
		String url = base + (base.endsWith("/") ? "" : "/") + "unreadCount";
		return send(new ApiJsonObjectRequest(PLUtil.HttpMethod.GET, null,
				withQuery(url, new Parameters().add("personID", accountID)), future));
	}

	/**
	 * The district directory: every district with its host, name and the settings the app takes
	 * on when it is chosen (loginForced, publicInfoEnabled, skin colours, org label ...).
	 */
	public static ApiJsonArrayRequest DistrictsGet(VolleyListener<JSONArray> listener)
	{
		// The directory URL is used here, since a district host may not be chosen yet.
		return send(new ApiJsonArrayRequest(PLUtil.HttpMethod.GET, null, directoryUrl("districts"), listener));
	}

	/**
	 * The account's delivery addresses by kind ("Email addresses", "Phone numbers", "Addresses"),
	 * each on or off ("enable") for deliveries.
	 */
	public static ApiJsonObjectRequest DeliveryPreferencesGet(int accountID, VolleyListener<JSONObject> listener)
	{
		return send(new ApiJsonObjectRequest(PLUtil.HttpMethod.GET, null,
				url("accounts/" + accountID + "/deliverypreferences"), listener));
	}

	/**
	 * Saves the account's delivery choices: the object DeliveryPreferencesGet gave, with the
	 * addresses turned on or off. The answer is the choices as saved.
	 */
	public static ApiJsonObjectRequest DeliveryPreferencesPut(int accountID, JSONObject preferences, VolleyListener<JSONObject> listener)
	{
		ApiJsonObjectRequest request = new ApiJsonObjectRequest(PLUtil.HttpMethod.PUT, null,
				url("accounts/" + accountID + "/deliverypreferences"), listener);
		// The preferences are sent as their JSON text in one form field.
		request.setParams(new Parameters().add("preferences", preferences));
		return send(request);
	}

	/** The signed-in account as the home screen's accountInfo gives it (name, profilePicUrl ...). */
	public static ApiJsonObjectRequest AccountGet(int accountID, VolleyListener<JSONObject> listener)
	{
		return send(new ApiJsonObjectRequest(PLUtil.HttpMethod.GET, null, url("accounts/" + accountID), listener));
	}
}
