package net.dorrilin.common;

import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.ApiRequest;
import net.dorrilin.common.util.VolleyFuture;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The calls to the district's API server. Each builds its request against the API's base URL and
 * puts it on the app's request queue; callers wait on a VolleyFuture or get a listener called.
 */
public class Api
{
	private static RequestQueue requestQueue;

	/** Form parameters of a request, in the order they are added. */
	public static class Parameters implements Iterable<NameValuePair>
	{
		private final List<NameValuePair> pairs = new ArrayList<>();

		public Parameters add(String name, Object value)
		{
			pairs.add(new BasicNameValuePair(name, String.valueOf(value)));
			return this;
		}

		@Override
		public Iterator<NameValuePair> iterator()
		{
			return pairs.iterator();
		}
	}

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
		return getBaseUrl() + "/" + path;
	}

	protected static <T, Q extends ApiRequest<T>> Q send(Q request)
	{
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
		return answer != null && answer.optBoolean("deprecated");
	}

	/**
	 * Removes this device's push token from the server. Waits for the answer unless async.
	 */
	public static void GcmTokenDelete(boolean async)
	{
		String token = SettingsManager.getString(Setting.GcmToken, null);
		if (!PLUtil.validateString(token) || !PLUtil.validateString(PLUtil.getVirtualHost()))
		{
			return;
		}
		ApiJsonObjectRequest request = send(new ApiJsonObjectRequest(PLUtil.HttpMethod.DELETE,
				url("devices/" + Uri.encode(token)), new VolleyFuture<JSONObject>()));
		if (!async)
		{
			request.getOrNull();
		}
	}
}
