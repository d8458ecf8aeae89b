package com.NY19000966.schoolwires.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.SimpleListAdapter;
import net.dorrilin.common.model.MediaSource;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The media screen (MEDIA button): the followed media sources (MediaSourcesSelected) by name with
 * their organization; a source shows its photos and videos from the server. A video opens its
 * video address and a photo the image, in the apps that show them, as the stream's media taps do.
 * Back from a source's items returns to the sources.
 */
public class Media extends PLRecyclerViewActivity {

    private SimpleListAdapter sourcesAdapter;
    private CharSequence sourcesTitle;
    private boolean showingItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sourcesTitle = getTitle();

        List<MediaSource> sources = new ArrayList<>();
        List<MediaSource> stored = DatabaseUtil.queryByIntegerIDs(MediaSource.class, new ArrayList<>(PLUtil.getSelectedMediaSources()));
        if (stored != null) {
            sources.addAll(stored);
        }
        Collections.sort(sources, (a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())));

        List<SimpleListAdapter.Row> rows = new ArrayList<>();
        for (MediaSource source : sources) {
            Organization organization = source.getOrganization() != null ? Organization.get(source.getOrganization().getId()) : null;
            rows.add(SimpleListAdapter.Row.item(source.getName(), organization != null ? organization.getName() : null, source));
        }
        sourcesAdapter = new SimpleListAdapter(rows);
        setEmptyText(R.string.media_no_sources);
        setAdapter(sourcesAdapter);
    }

    private void loadItems(MediaSource source) {
        showingItems = true;
        setTitle(source.getName());
        setAdapter(null);
        showLoading(true);
        Api.MediaItemsGet(source.getId(), new VolleyListener<JSONArray>() {
            @Override
            public void onResponse(JSONArray items) {
                showLoading(false);
                if (!showingItems) {
                    return;
                }
                List<SimpleListAdapter.Row> rows = new ArrayList<>();
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    String image = item.optString("url_small", "");
                    if (image.isEmpty()) {
                        image = item.optString("url", "");
                    }
                    String description = PLUtil.stripHTMLFromString(item.optString("combinedDescription", ""));
                    rows.add(SimpleListAdapter.Row.item(description, null, image, 0, item));
                }
                setEmptyText(R.string.media_no_items);
                setAdapter(new SimpleListAdapter(rows));
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                if (showingItems) {
                    showError(getString(R.string.unable_to_retrieve, getString(R.string.media)));
                }
            }
        });
    }

    /**
     * A video opens its address; a photo opens as an image.
     */
    private void openItem(JSONObject item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String video = item.optString("videoUrl", "");
        String image = item.optString("url", "");
        if (image.isEmpty()) {
            image = item.optString("url_small", "");
        }

        if (PLUtil.validateString(video)) {
            intent.setData(Uri.parse(video));
        } else if (PLUtil.validateString(image)) {
            intent.setDataAndType(Uri.parse(image), "image/*");
        } else {
            return;
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            PLLog.error("No app to show " + intent.getData(), e);
        }
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        Object data = ((SimpleListAdapter) getAdapter()).getData(position);
        if (data instanceof MediaSource) {
            loadItems((MediaSource) data);
        } else if (data instanceof JSONObject) {
            openItem((JSONObject) data);
        }
    }

    @Override
    public void onBackPressed() {
        if (showingItems) {
            showingItems = false;
            showLoading(false);
            setTitle(sourcesTitle);
            setEmptyText(R.string.media_no_sources);
            setAdapter(sourcesAdapter);
            return;
        }
        super.onBackPressed();
    }
}
