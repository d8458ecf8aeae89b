/*
 * Lists calendar tracks from the stored CalendarTracks JSON array, one row per element, showing
 * each track's name and event count. Tapping a row opens CalendarTracksEvents for that track.
 * Nothing is fetched here, so the list reflects only the array last saved, and the loading
 * indicator is cleared as soon as the adapter is set.
 */
package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarTracks extends PLRecyclerViewActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setEmptyText(getString(R.string.No_calendar_tracks_found));

        List<JSONObject> rows = new ArrayList<>();
        JSONArray tracks = SettingsManager.getJsonArray(Setting.CalendarTracks);

        // With no stored array, rows stays empty and the empty text set above is what the list
        // shows.
        if(tracks != null)
        {
            for(int i = 0; i < tracks.length(); i++)
            {
                // Row positions match the stored array's indices one to one, which onItemSelected
                // relies on when it calls getRow(position).
                rows.add(tracks.optJSONObject(i));
            }
        }

        setAdapter(new TracksListAdapter(rows));
        showLoading(false);
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder childView, int position, long id)
    {
        JSONObject row = ((TracksListAdapter) getAdapter()).getRow(position);
        Intent intent = new Intent(this, CalendarTracksEvents.class);
        // The track name becomes the next screen's title. optInt gives 0 when id is missing or not
        // numeric, so the -1 default in CalendarTracksEvents applies only when the extra is absent
        // altogether.
        intent.putExtra("title", row.optString("name"));
        intent.putExtra("trackID", row.optInt("id"));
        startActivity(intent);
    }

    @Override
    protected String getAnalyticsViewTitle()
    {
        return "Tracks";
    }

    private static class TrackViewHolder extends PLRecyclerViewHolder
    {
        TextView line1, line2;

        public TrackViewHolder(View itemView)
        {
            super(itemView);
            // Relies on the inflated two-line layout carrying the standard framework ids text1 and
            // text2.
            line1 = itemView.findViewById(android.R.id.text1);
            line2 = itemView.findViewById(android.R.id.text2);
        }
    }

    private class TracksListAdapter extends PLRecyclerViewAdapter<JSONObject, TrackViewHolder>
    {
        public TracksListAdapter(List<JSONObject> rows)
        {
            super(rows);
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_twoline_rightdetail, parent, false);
            return new TrackViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackViewHolder holder, int position)
        {
            JSONObject row = getRow(position);

            holder.line1.setText(row.optString("name"));
            // eventCount is read as a string and formatted into the events_placeholder resource. A
            // missing key yields optString's default rather than an exception.
            holder.line2.setText(getString(R.string.events_placeholder, row.optString("eventCount")));
        }
    }
}
