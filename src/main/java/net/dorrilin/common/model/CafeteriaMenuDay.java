package net.dorrilin.common.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One day of a cafeteria menu, as a stream item carries it (menuID, date, name, url, items). The
 * items object maps each station or category name to its foods: names, or objects with a name
 * and an imageUrl.
 */
public class CafeteriaMenuDay
{
	private final JSONObject detail;

	CafeteriaMenuDay(JSONObject detail)
	{
		this.detail = detail;
	}

	/**
	 * The web page of the day's full menu.
	 */
	public String fullMenuUrl()
	{
		// "" when the day has no url.
		return detail.optString("url", "");
	}

	/**
	 * The image URLs of the foods, in menu order.
	 */
	public static List<String> getImages(JSONObject items)
	{
		List<String> images = new ArrayList<String>();
		if (items == null)
		{
			return images;
		}
		Iterator<String> categories = items.keys();
		while (categories.hasNext())
		{
			JSONArray foods = items.optJSONArray(categories.next());
			for (int i = 0; foods != null && i < foods.length(); i++)
			{
				JSONObject food = foods.optJSONObject(i);
				String image = food != null ? food.optString("imageUrl", "") : "";
				// Skips the text "null", which optString gives for a JSON null.
				if (image.length() > 0 && !"null".equals(image))
				{
					images.add(image);
				}
			}
		}
		return images;
	}

	/**
	 * The menu as text, a line a category: "Entrees: Pizza, Salad".
	 */
	public static CharSequence getItemsText(JSONObject items)
	{
		StringBuilder text = new StringBuilder();
		if (items == null)
		{
			return text;
		}
		Iterator<String> categories = items.keys();
		while (categories.hasNext())
		{
			String category = categories.next();
			JSONArray foods = items.optJSONArray(category);
			StringBuilder names = new StringBuilder();
			for (int i = 0; foods != null && i < foods.length(); i++)
			{
				JSONObject food = foods.optJSONObject(i);
				// Plain string entries give only a name; they have no image, so getImages passes
				// over them.
				String foodName = food != null ? food.optString("name", "") : foods.optString(i, "");
				if (foodName.length() > 0)
				{
					names.append(names.length() > 0 ? ", " : "").append(foodName);
				}
			}
			if (names.length() > 0)
			{
				// A category without named foods is left out. For example,
				// {"Entrees":["Pizza","Salad"],"Sides":[]} gives "Entrees: Pizza, Salad".
				text.append(text.length() > 0 ? "\n" : "").append(category).append(": ").append(names);
			}
		}
		return text;
	}
}
