package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.Api;
import net.dorrilin.common.CustomLink;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sponsor's advertisement, shown among top stories, news and the stream. The ads of each
 * location and how often they appear are fetched once and kept in memory until
 * removeCachedAds (login, logout, change of district). Everything static here is touched from
 * the main thread only.
 */
public class Advertisement
{
	/** Where ads are shown. */
	public enum Location
	{
		TOP_STORIES,
		NEWS,
		STREAM
	}

	/** What is reported to the server about an ad. */
	public enum Event
	{
		IMPRESSION,
		TAP,
		CONVERSION
	}

	/**
	 * A location with a list, even an empty one, counts as loaded and is not fetched again until
	 * removeCachedAds.
	 */
	private static final Map<Location, List<Advertisement>> cachedAds = new EnumMap<Location, List<Advertisement>>(Location.class);
	private static final Map<Location, Integer> frequencies = new EnumMap<Location, Integer>(Location.class);
	/** Locations whose request is under way. */
	private static final Set<Location> loading = new HashSet<Location>();
	/** The waiting callers, by key. */
	private static final Map<String, Request> callbacks = new HashMap<String, Request>();

	private int id;
	private String title;
	private String content;
	private String imageUrl;
	private String thumbnailImageUrl;
	private String link;
	private String sponsorName;
	private String sponsorThumbnailImageUrl;

	private Advertisement(JSONObject json)
	{
		id = json.optInt("id");
		title = json.optString("title", "");
		content = json.optString("content", "");
		imageUrl = json.optString("imageUrl", null);
		thumbnailImageUrl = json.optString("thumbnailImageUrl", null);
		link = json.optString("link", null);
		sponsorName = json.optString("sponsorName", "");
		sponsorThumbnailImageUrl = json.optString("sponsorThumbnailImageUrl", "");
	}

	private static class Request
	{
		final Location location;
		final PLUtil.Callback<List<Advertisement>> callback;

		Request(Location location, PLUtil.Callback<List<Advertisement>> callback)
		{
			this.location = location;
			this.callback = callback;
		}
	}

	/**
	 * Hands the ads of the location to the callback on the main thread: at once when they are
	 * cached, else when the server answers (onError if it fails). A second callback with the same
	 * key replaces the first. The list handed over is the cached one itself.
	 */
	public static void loadAdvertisementsFromServer(PLUtil.Callback<List<Advertisement>> callback, final Location location, String key)
	{
		List<Advertisement> cached = cachedAds.get(location);
		if (cached != null)
		{
			// Drops any request still waiting under this key, so it is not called later as well.
			callbacks.remove(key);
			callback.onSuccess(cached);
			return;
		}
		// Replaces any earlier waiting request with this key, even one for another location.
		callbacks.put(key, new Request(location, callback));
		// false when a request is already under way; this caller then just waits for it.
		if (loading.add(location))
		{
			Api.AdvertisementsGet(location, new VolleyListener<JSONObject>()
			{
				@Override
				public void onResponse(JSONObject response)
				{
					loading.remove(location);
					List<Advertisement> ads = new ArrayList<Advertisement>();
					// A null response or no "advertisements" array caches an empty list, so the
					// location shows no ads until the cache is cleared.
					JSONArray adsJSON = response != null ? response.optJSONArray("advertisements") : null;
					for (int i = 0; adsJSON != null && i < adsJSON.length(); i++)
					{
						JSONObject adJSON = adsJSON.optJSONObject(i);
						if (adJSON != null)
						{
							ads.add(new Advertisement(adJSON));
						}
					}
					cachedAds.put(location, ads);
					// 0 (no ads) when the server sends no frequency.
					frequencies.put(location, response != null ? response.optInt("frequency", 0) : 0);
					// The requests are taken out before any is called, so callbacks may register
					// or cancel keys meanwhile.
					for (Request request : takeRequests(location))
					{
						request.callback.onSuccess(ads);
					}
				}

				@Override
				public void onErrorResponse(VolleyError error)
				{
					// Cleared before the callbacks run, so one that tries again starts a new
					// request.
					loading.remove(location);
					for (Request request : takeRequests(location))
					{
						request.callback.onError(error);
					}
				}
			});
		}
	}

	/**
	 * Removes and returns the waiting requests for the location.
	 */
	private static List<Request> takeRequests(Location location)
	{
		List<Request> taken = new ArrayList<Request>();
		// Loops over a copy because entries are removed during the loop.
		for (Map.Entry<String, Request> entry : new ArrayList<Map.Entry<String, Request>>(callbacks.entrySet()))
		{
			if (entry.getValue().location == location)
			{
				taken.add(entry.getValue());
				callbacks.remove(entry.getKey());
			}
		}
		return taken;
	}

	public static void cancelLoadAdvertisementsCallback(String key)
	{
		// The request itself keeps running and still fills the cache.
		callbacks.remove(key);
	}

	/**
	 * How many items go between two ads at the location, as the server last said; 0 (no ads)
	 * before the ads are loaded.
	 */
	public static int getFrequency(Location location)
	{
		Integer frequency = frequencies.get(location);
		return frequency != null ? frequency : 0;
	}

	/**
	 * Forgets the cached ads and frequencies, so the next load asks the server again.
	 */
	public static void removeCachedAds()
	{
		// loading and callbacks are untouched, so a request under way still stores its result
		// afterwards.
		cachedAds.clear();
		frequencies.clear();
	}

	/**
	 * Opens the ad's link in the in-app browser, titled with the ad's title.
	 */
	public static Intent viewDetailIntent(Context context, Advertisement ad)
	{
		Intent intent = new Intent(context, CustomLink.class);
		// May be null, since link defaults to null when absent.
		intent.putExtra("url", ad.getLink());
		intent.putExtra("title", ad.getTitle());
		return intent;
	}

	public String getContent()
	{
		return content;
	}

	public int getId()
	{
		return id;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public String getLink()
	{
		return link;
	}

	public String getSponsorName()
	{
		return sponsorName;
	}

	public String getSponsorThumbnailImageUrl()
	{
		return sponsorThumbnailImageUrl;
	}

	public String getThumbnailImageUrl()
	{
		return thumbnailImageUrl;
	}

	public String getTitle()
	{
		return title;
	}
}
