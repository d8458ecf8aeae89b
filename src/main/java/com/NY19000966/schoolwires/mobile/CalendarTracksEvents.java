/*
 * Shows the events of one calendar track, chosen by the trackID extra. A pooled background task
 * fetches the track's events from the API when the cached copy is stale, or reads the cached JSON
 * otherwise. Inside one database transaction it stores each calendar and event, then builds a
 * CalendarEventListAdapter from them and passes it back to the UI thread. A null result stands for
 * a failed fetch or unusable JSON and is shown as an error. Event rows open the event detail
 * screen, and other row types do nothing.
 */
package com.NY19000966.schoolwires.mobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarTracksEvents extends PLRecyclerViewActivity
{
    /**
     * Set once in onCreate before LoadEvents starts. It is -1 when the launching intent carried no
     * trackID.
     */
    private int trackID;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setEmptyText(R.string.No_events);

        Intent intent = getIntent();
        trackID = intent.getIntExtra("trackID", -1);

        // The task runs on a pooled executor, and its result reaches onPostExecute on the UI
        // thread.
        addTask(PLUtil.executePooledAsyncTask(new LoadEvents()));
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder childView, int position, long id)
    {
        CalendarEventListAdapter adapter = (CalendarEventListAdapter) parent.getAdapter();
        RecyclerViewRow row = adapter.getRow(position);
        // Only EVENT rows hold a CalendarEvent in data, so the type is checked before the cast
        // below.
        if(row.type == Calendar.CalendarEventRowType.EVENT)
        {
            Intent intent = new Intent(this, CalendarEventDetail.class);
            CalendarEvent event = (CalendarEvent) row.data;
            intent.putExtra("eventID", event.getId());
            startActivity(intent);
        }
    }

    @Override
    protected String getAnalyticsViewTitle()
    {
        return "Tracks - Events";
    }

    private class LoadEvents extends AsyncTask<Integer, List, CalendarEventListAdapter>
    {
        @Override
        protected CalendarEventListAdapter doInBackground(final Integer... params)
        {
            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<CalendarEventListAdapter>()
            {
                @Override
                public CalendarEventListAdapter databaseTransaction(Data data) throws SQLException
                {
                    JSONObject eventsObject = null;
                    // Staleness is tracked per track ID, so each track's cache ages on its own.
                    if(PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDAR_TRACKS_EVENTS, trackID))
                    {
                        ApiJsonObjectRequest request = Api.CalendarTracksEventsGet(trackID, new VolleyFuture<JSONObject>());
                        try
                        {
                            // Blocks this background thread until the Volley request finishes. The
                            // response is cached and time-stamped only after it arrives, so a
                            // failed fetch leaves the previous cache and timestamp as they were.
                            eventsObject = request.get();
                            SettingsManager.setJsonObjectV(Setting.TracksEventsV, trackID, eventsObject);
                            PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDAR_TRACKS_EVENTS, trackID);
                        }
                        catch(InterruptedException | ExecutionException e)
                        {
                            // An interrupted or failed request returns null without reading the
                            // cached copy, and onPostExecute then shows an error.
                            return null;
                        }
                    }
                    else
                    {
                        eventsObject = SettingsManager.getJsonObjectV(Setting.TracksEventsV, trackID);
                    }

                    if(eventsObject != null)
                    {
                        JSONObject calsObject = eventsObject.optJSONObject("calendars");
                        JSONArray calEvents = eventsObject.optJSONArray("calendarEvents");
                        // Both keys must be present; otherwise control falls through to return
                        // null.
                        if(calsObject != null && calEvents != null)
                        {
                            Dao<Cal, Integer> calendarDao = data.getCalendars();
                            Dao<CalendarEvent, String> eventDao = data.getEvents();

                            // Holds the calendars already stored during this run, keyed by
                            // calendar ID. This writes each calendar to the database once, even
                            // when many events share it.
                            Map<String, Cal> calendars = new HashMap<>();

                            CalendarEventListAdapter eventListAdapter = new CalendarEventListAdapter(CalendarTracksEvents.this);
                            eventListAdapter.eventMap = new TreeMap<>();

                            for(int i = 0; i < calEvents.length(); ++i)
                            {
                                JSONObject eventObject = calEvents.optJSONObject(i);
                                if(eventObject != null)
                                {
                                    String calID = eventObject.optString("calendarID");
                                    Cal cal = calendars.get(calID);
                                    if(cal == null)
                                    {
                                        // The calendar's JSON is looked up in the calendars object
                                        // using the event's calendarID.
                                        cal = Cal.insertOrUpdate(calsObject.optJSONObject(calID), calendarDao);
                                        calendars.put(calID, cal);
                                    }

                                    CalendarEvent event = CalendarEvent.fromJSON(eventObject, cal);
                                    // Notes already stored locally for this event are copied onto
                                    // the new object, so createOrUpdate below does not overwrite
                                    // them.
                                    CalendarEvent prevEvent = eventDao.queryForId(event.getId());
                                    if(prevEvent != null)
                                    {
                                        event.setNotes(prevEvent.getNotes());
                                    }
                                    eventDao.createOrUpdate(event);

                                    // Each event adds its entries to the adapter's sorted TreeMap.
                                    // update() is called only after every event has been added.
                                    event.populateEventMap(eventListAdapter.eventMap);
                                }
                            }
                            eventListAdapter.update();
                            return eventListAdapter;
                        }
                    }

                    return null;
                }
            });
        }

        @Override
        protected void onPostExecute(CalendarEventListAdapter result)
        {
            // A null result covers a failed fetch, a missing cache, or JSON lacking calendars or
            // calendarEvents.
            if(result == null)
            {
                showError(getString(R.string.error_occurred));
            }
            else
            {
                setAdapter(result);
            }

            showLoading(false);
        }
    }
}
