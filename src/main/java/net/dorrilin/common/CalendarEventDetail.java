package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.NY19000966.schoolwires.mobile.Calendar;

import java.util.Locale;

import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.StreamItem;

/**
 * Shows one calendar event (extra eventID): its title, day, times, place and the user's notes.
 * An event with notes is one of "my events": saving notes stores the event with them and tells
 * the calendar (BROADCAST_MY_EVENTS_CHANGED); saving empty notes takes it out again. The event is
 * read from the stored calendar events, else from the stored stream cards.
 */
public class CalendarEventDetail extends PLActivity
{
	private CalendarEvent event;
	private EditText notesView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final String eventID = getIntent().getStringExtra("eventID");
		// The lookup gives null both when no event has this id and when the database block fails;
		// either way the screen closes.
		event = DatabaseUtil.executeBlock(data ->
		{
			CalendarEvent stored = data.getEvents().queryForId(eventID);
			if (stored != null)
			{
				return stored;
			}
			// An event known only from a stream card gets its own row in the events table the
			// first time its notes are saved, through createOrUpdate.
			for (StreamItem item : data.getStreamItems().queryForEq("group", "calendarEvents"))
			{
				CalendarEvent streamEvent = item.getCalendarEvent();
				if (streamEvent != null && streamEvent.getId() != null && streamEvent.getId().equals(eventID))
				{
					return streamEvent;
				}
			}
			return null;
		});

		// The screen finishes before any layout is set, so nothing is drawn for an unknown id.
		if (event == null)
		{
			finish();
			return;
		}

		setContentView(R.layout.calendar_event_detail);

		((TextView) findViewById(R.id.event_detail_title)).setText(event.getSummary());
		((TextView) findViewById(R.id.event_detail_day)).setText(event.getStart().toString("EEEE, MMMM d, yyyy", Locale.getDefault()));
		((TextView) findViewById(R.id.event_detail_date)).setText(Calendar.getEventDateString(this, event));

		TextView location = findViewById(R.id.event_detail_location);
		location.setText(event.getLocation());
		location.setVisibility(PLUtil.validateString(event.getLocation()) ? View.VISIBLE : View.GONE);

		notesView = findViewById(R.id.event_detail_notes);
		notesView.setText(event.getNotes());

		findViewById(R.id.event_detail_save).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				saveNotes();
			}
		});
	}

	private void saveNotes()
	{
		// Trimmed, so notes of only spaces count as empty and the toast says the event was
		// removed.
		String notes = notesView.getText().toString().trim();
		event.setNotes(notes);
		DatabaseUtil.executeBlock(data -> data.getEvents().createOrUpdate(event));

		Intent changed = new Intent("BROADCAST_MY_EVENTS_CHANGED");
		// setPackage keeps the broadcast inside this app's receivers.
		changed.setPackage(getPackageName());
		sendBroadcast(changed);

		Toast.makeText(this, notes.isEmpty() ? R.string.event_detail_removed_from_my_events : R.string.event_detail_added_to_my_events, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Calendar - Event Detail";
	}
}
