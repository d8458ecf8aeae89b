package com.NY19000966.schoolwires.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.ListRecyclerView;

import org.joda.time.LocalDate;

import com.NY19000966.schoolwires.mobile.Calendar.CalendarEventRow;
import com.NY19000966.schoolwires.mobile.Calendar.CalendarEventRowType;
import com.NY19000966.schoolwires.mobile.Calendar.CalendarEventViewHolder;

/**
 * The scrolling list of calendar events: for each date of eventMap, in order, a header (today's
 * own header for today) followed by that date's events, and a loading row at the end while more
 * months are loading. The rows are rebuilt from eventMap only when update() is called. Binding a
 * row tells the scrollObserver, so that it can load more months near the end of the list.
 */
public class CalendarEventListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<CalendarEventRowType>, CalendarEventViewHolder> {

    /**
     * Told of every row about to be displayed, with the list's row count.
     */
    public interface CalendarScrollObserver {
        void calendarEventListWillDisplayItem(CalendarEventListAdapter adapter, int displayedPosition, int totalItemCount);
    }

    /**
     * A TreeMap, so dates come out ascending; dates with no events get no rows.
     */
    public TreeMap<LocalDate, List<CalendarEvent>> eventMap = new TreeMap<>();
    public CalendarScrollObserver scrollObserver;
    /** The list showing this adapter; needed to keep the scroll position (restoreScrollPosition). */
    public ListRecyclerView listView;
    /** When set, the next update() keeps the row at the top of the list where it is. */
    public boolean restoreScrollPosition = false;
    /** While set, a loading row ends the list. */
    public boolean loading = false;
    /** The row of today's header, -1 when today has no events. */
    public int todaysIndex = -1;

    private final Context context;
    /** The date each row is shown under, by row. */
    private final List<LocalDate> rowDates = new ArrayList<>();

    public CalendarEventListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Rebuilds the rows from eventMap and redraws the list.
     */
    public void update() {
        // The row at the top of the list is remembered by its date and data (an event by its id,
        // as reloaded events are new objects), to be found again among the new rows.
        LocalDate topDate = null;
        Object topData = null;
        int topOffset = 0;
        // Only a LinearLayoutManager can tell the first visible row.
        if (restoreScrollPosition && listView != null && listView.getLayoutManager() instanceof LinearLayoutManager) {
            int top = ((LinearLayoutManager) listView.getLayoutManager()).findFirstVisibleItemPosition();
            View topView = listView.getLayoutManager().findViewByPosition(top);
            // top is RecyclerView.NO_POSITION (-1) when nothing is visible, so the row and its
            // view are checked before use.
            if (getRow(top) != null && topView != null) {
                topDate = rowDates.get(top);
                topData = getRow(top).data instanceof CalendarEvent ? ((CalendarEvent) getRow(top).data).getId() : getRow(top).data;
                // Pixel offset of that row from the top of the list, kept on restore.
                topOffset = topView.getTop();
            }
        }

        LocalDate today = LocalDate.now();
        List<RecyclerViewRow<CalendarEventRowType>> newRows = new ArrayList<>();
        rowDates.clear();
        todaysIndex = -1;

        for (Map.Entry<LocalDate, List<CalendarEvent>> entry : eventMap.entrySet()) {
            LocalDate date = entry.getKey();
            // A copy, so sorting leaves the lists in eventMap in their own order.
            List<CalendarEvent> events = new ArrayList<>(entry.getValue());
            if (events.isEmpty()) {
                continue;
            }
            Collections.sort(events);

            if (date.equals(today)) {
                // The size before adding is the header's own position.
                todaysIndex = newRows.size();
                newRows.add(CalendarEventRow.todayHeaderRow(date));
            } else {
                newRows.add(CalendarEventRow.headerRow(date));
            }
            // rowDates gets one entry per row, in step with newRows; onBindViewHolder reads it by
            // position.
            rowDates.add(date);

            for (CalendarEvent event : events) {
                newRows.add(CalendarEventRow.eventRow(event));
                rowDates.add(date);
            }
        }

        if (loading) {
            newRows.add(CalendarEventRow.loadingRow());
            // The loading row has no date; null keeps rowDates in step and never matches a
            // remembered date.
            rowDates.add(null);
        }

        clear();
        addAll(newRows);
        // Every row is replaced, so the whole list is redrawn.
        notifyDataSetChanged();

        if (topDate != null) {
            for (int i = 0; i < rows.size(); i++) {
                Object data = rows.get(i).data instanceof CalendarEvent ? ((CalendarEvent) rows.get(i).data).getId() : rows.get(i).data;
                // Both date and data must match, as the same event id may sit under more than one
                // date.
                if (topDate.equals(rowDates.get(i)) && topData.equals(data)) {
                    // When nothing matches, the list is left where the redraw put it.
                    listView.scrollToPositionWithOffset(i, topOffset);
                    break;
                }
            }
        }
        // The flag is used once; each restore must set it again.
        restoreScrollPosition = false;
    }

    @Override
    public CalendarEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is taken as the ordinal of CalendarEventRowType.
        CalendarEventRowType type = CalendarEventRowType.values()[viewType];
        int layout;
        switch (type) {
            case HEADER:
            case HEADER_TODAY:
                layout = R.layout.calendar_event_list_header;
                break;
            case LOADING:
                layout = R.layout.calendar_event_list_loading;
                break;
            // EVENT rows, and any other type, use the event layout.
            default:
                layout = R.layout.event_row;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new CalendarEventViewHolder(view, type, this);
    }

    @Override
    public void onBindViewHolder(CalendarEventViewHolder holder, int position) {
        RecyclerViewRow<CalendarEventRowType> row = getRow(position);
        LocalDate date = rowDates.get(position);

        switch (row.type) {
            case HEADER_TODAY:
                holder.headerLeadingTextView.setText(context.getString(R.string.today));
                holder.headerTrailingTextView.setText(date.toString("MMMM d, yyyy", Locale.getDefault()));
                break;
            case HEADER:
                holder.headerLeadingTextView.setText(date.toString("EEEE", Locale.getDefault()));
                holder.headerTrailingTextView.setText(date.toString("MMMM d, yyyy", Locale.getDefault()));
                break;
            case EVENT:
                CalendarEvent event = (CalendarEvent) row.data;
                // The calendar color is set only when it is valid.
                if (PLUtil.validateInteger(event.getCalendarColor())) {
                    holder.circle.setBackgroundColor(event.getCalendarColor());
                }

                // The row's date is passed along with the event.
                Calendar.setupEventTimes(holder, event, date);
                holder.summary.setText(event.getSummary());

                String location = event.getLocation();
                if (PLUtil.validateString(location)) {
                    holder.location.setVisibility(View.VISIBLE);
                    holder.location.setText(location);
                } else {
                    holder.location.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

        // Called on every bind, rebinding included, with the current row count.
        if (scrollObserver != null) {
            scrollObserver.calendarEventListWillDisplayItem(this, position, getItemCount());
        }
    }
}
