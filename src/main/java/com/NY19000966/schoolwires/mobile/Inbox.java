/*
 * Builds and runs a notifications screen that lists alert-type rows and inbox messages in one
 * RecyclerView, with a multi-select mode for marking items read or deleting them. A background
 * LoadInboxTask calls getInboxRows. That method fetches alert counts and, when the inbox resource
 * is stale, syncs messages from the Api into the local database, then wraps everything as typed
 * rows for a fresh InboxAdapter. The fragment holds the shared state that the adapter reads while
 * binding: the editing flag, the toBeReadOrDeleted selection set and the set of message ids whose
 * full content is being fetched. Results from the detail activities and two broadcast receivers
 * update rows in place or start a reload through reloadInbox.
 */
package com.NY19000966.schoolwires.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.PLRecyclerViewFragment;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.ActiveNotification;
import net.dorrilin.common.model.AlertTrigger;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;
import net.dorrilin.widget.ProfileIcon;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment behind the notifications list; it owns the adapter, the edit-mode menu items and the
 * load task, and must be attached to a context for its receivers and dialogs to work.
 */
public class Inbox extends PLRecyclerViewFragment {
    /**
     * Request code for AlertList; onActivityResult reads the per-type unviewed counts that
     * AlertList returns under this code.
     */
    private static final int REQUEST_ALERT_DETAIL = 11;
    /**
     * Request code for MessageViewPager; onActivityResult reads readIndices and deletedIndex from
     * the result under this code.
     */
    private static final int REQUEST_INBOX_DETAIL = 10;

    /**
     * onCreateViewHolder turns the adapter's view type back into this enum by ordinal, so the
     * order of the constants is part of that mapping.
     */
    private enum InboxRowType {HEADER, EMPTY, ALERT, MESSAGE}

    /**
     * One entry from the alert count response's alertDetail array; onActivityResult changes
     * unviewedCount in place when AlertList reports new counts.
     */
    private static class AlertTypeRow {
        public String alertType;
        public String description;
        public String preview;
        public Integer unviewedCount;
    }

    /**
     * Looks up only the child views that its row type's layout holds, so fields that belong to
     * other types stay null and must not be read for this row.
     */
    private static class InboxViewHolder extends PLRecyclerViewHolder {
        public final InboxRowType type;

        public TextView subject;
        public TextView regarding;
        public TextView preview;
        public TextView date;
        public CheckBox selected;
        private TextView initials;
        private ProfileIcon inboxIcon;
        public TextView alertType;
        public TextView detail;
        public ImageView icon; //alert only.
        private View topSeparator; //header only

        public InboxViewHolder(View itemView, InboxRowType type) {
            super(itemView);
            this.type = type;

            switch (type) {
                case HEADER:
                    this.detail = itemView.findViewById(R.id.header_text);
                    this.topSeparator = itemView.findViewById(R.id.header_top_separator);
                    break;
                case EMPTY:
                    // The EMPTY layout's root view is itself the TextView, so the root is cast
                    // rather than searched.
                    this.detail = (TextView) itemView;
                    break;
                case ALERT:
                    this.alertType = itemView.findViewById(R.id.alert_type);
                    this.detail = itemView.findViewById(R.id.alert_new_count);
                    this.selected = itemView.findViewById(R.id.msg_selected);
                    this.preview = itemView.findViewById(R.id.alert_preview);
                    this.icon = itemView.findViewById(R.id.alert_icon);
                    break;
                case MESSAGE:
                    this.subject = itemView.findViewById(R.id.msg_subject);
                    this.regarding = itemView.findViewById(R.id.msg_regarding);
                    this.preview = itemView.findViewById(R.id.msg_preview);
                    this.date = itemView.findViewById(R.id.msg_date);
                    this.selected = itemView.findViewById(R.id.msg_selected);
                    this.initials = itemView.findViewById(R.id.message_initials);
                    this.inboxIcon = itemView.findViewById(R.id.inbox_profile_icon);
                    break;
            }
        }

        @Override
        public boolean shouldDecorate() {
            // Header and empty rows get no decoration, so only selectable content rows carry it.
            return (type == InboxRowType.ALERT || type == InboxRowType.MESSAGE);
        }
    }

    /**
     * Binds the four row kinds and reads the fragment's editing flag and selection set, so
     * rebinding with notifyDataSetChanged is how changes to those show up on screen.
     */
    private class InboxAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<InboxRowType>, InboxViewHolder> {
        /**
         * Filled by updateViewHolder on each bind and cleared when editing starts; checkAll walks
         * this list to tick or untick the boxes that are on screen.
         */
        private List<InboxViewHolder> viewHolders; // keeps track of which viewHolders are currently attached to this adapter.

        /**
         * Flipped by the Done item and by row taps in onItemSelected; updateViewHolder and
         * checkAll read it to keep checkboxes in step.
         */
        private boolean allSelected; // the state of the select all checkbox.

        public InboxAdapter(List<RecyclerViewRow<InboxRowType>> rows) {
            super(rows);
            this.viewHolders = new ArrayList<>();
            this.allSelected = false;
        }

        @NonNull
        @Override
        public InboxViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            InboxViewHolder viewHolder;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            InboxRowType type = PLUtil.enumFromOrdinal(viewType, InboxRowType.class);

            View view = null;
            switch (type) {
                case HEADER:
                    view = inflater.inflate(R.layout.inbox_list_header, parent, false);
                    break;
                case EMPTY:
                    view = inflater.inflate(R.layout.list_row_empty, parent, false);
                    break;
                case ALERT:
                    view = inflater.inflate(R.layout.list_row_alert, parent, false);
                    break;
                case MESSAGE:
                    view = inflater.inflate(R.layout.list_row_inbox, parent, false);
                    break;
            }

            // Return a new holder instance
            if (view != null) {
                viewHolder = new InboxViewHolder(view, type);
            } else{
                viewHolder = null;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull InboxViewHolder holder, int position) {
            // Get the data model based on position
            RecyclerViewRow<InboxRowType> row = getRow(position);
            InboxMessage inboxMessage;
            AlertTypeRow alertTypeRow;

            // Set item views based on your views and data model
            switch (row.type) {
                case HEADER:
                    CharSequence text = row.getAsCharSequence();
                    holder.detail.setText(text);
                    // The separator is hidden only on a header whose text equals the Alerts
                    // string.
                    holder.topSeparator.setVisibility(text.equals(getString(R.string.Alerts)) ? View.GONE : View.VISIBLE);
                case EMPTY:
                    holder.detail.setText(row.getAsCharSequence());
                    break;
                case ALERT:
                    alertTypeRow = (AlertTypeRow) row.data;
                    holder.alertType.setText(alertTypeRow.description);

                    // Each of the six known alert type keys picks its own icon and hides the
                    // preview; any other key shows the description as the preview with the
                    // assignment-graded icon.
                    switch (alertTypeRow.alertType){
                        case "AssignmentGraded":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.assignment_graded);
                            break;
                        case "ClassGradeUpdate":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.grade_update);
                            break;
                        case "ClassGradeDropped":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.grade_dropped);
                            break;
                        case "LowAssignmentScore":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.low_assignment);
                            break;
                        case "MissingAssignment":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.missing_assignment);
                            break;
                        case "CafeteriaBalance":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.lunch_balance);
                            break;
                        default:
                            holder.preview.setVisibility(View.VISIBLE);
                            holder.preview.setText(alertTypeRow.description);
                            holder.icon.setImageResource(R.drawable.assignment_graded);
                            break;
                    }

                    // A null or zero count leaves the badge blank, so only a positive count such
                    // as 3 shows as "3".
                    if (alertTypeRow.unviewedCount == null || alertTypeRow.unviewedCount == 0) {
                        holder.detail.setText("");
                    } else {
                        holder.detail.setText(String.valueOf(alertTypeRow.unviewedCount));
                    }

                    // In edit mode the box shows whether this row object is in toBeReadOrDeleted;
                    // outside edit mode it is unticked and hidden, so recycled holders carry no
                    // stale ticks.
                    if (editing) {
                        holder.selected.setChecked(toBeReadOrDeleted.contains(row));
                        holder.selected.setVisibility(View.VISIBLE);
                    } else {
                        holder.selected.setChecked(false);
                        holder.selected.setVisibility(View.GONE);
                    }

                    // Records the holder so checkAll can reach it, and reapplies select-all to it
                    // if that is on.
                    updateViewHolder(viewHolders, holder);
                    break;
                case MESSAGE:
                    inboxMessage = (InboxMessage) row.data;

                    // A message with no content yet is fetched once; mInboxLoadingSet holds its id
                    // until the reply arrives, so repeated binds during scrolling do not start
                    // more requests.
                    if (!PLUtil.validateString(inboxMessage.getContent())) {
                        if (!mInboxLoadingSet.contains(inboxMessage.getId())){
                            getMessage(inboxMessage, position);
                        }
                    }

                    holder.subject.setText(inboxMessage.getSubject());
                    if (PLUtil.validateString(inboxMessage.getPlainText())) {
                        // Runs of blank lines collapse to one newline, so a text like "a\n\n\nb"
                        // previews as "a\nb".
                        holder.preview.setText(inboxMessage.getPlainText().replaceAll("\n+", "\n"));
                    } else {
                        holder.preview.setText("");
                    }

                    DateTime date = inboxMessage.getDate();
                    // The Joda pattern gives a short month name, the day, a literal " at ", a
                    // 12-hour time and the AM/PM marker.
                    holder.date.setText(date.toString("MMM d' at 'h:mm aaa"));

                    // Read messages get a normal grey subject and unread ones a bold dark subject;
                    // both set the background to white, so a recycled holder always ends up white.
                    if (inboxMessage.getRead()) {
                        holder.subject.setTypeface(null, Typeface.NORMAL);
                        holder.subject.setTextColor(0xFF767676);
                        holder.itemView.setBackgroundColor(PLUtil.getColor(R.color.White));
                    } else {
                        holder.subject.setTypeface(null, Typeface.BOLD);
                        holder.subject.setTextColor(0xFF333333);
                        holder.itemView.setBackgroundColor(PLUtil.getColor(R.color.White));
                    }

                    if (editing) {
                        holder.selected.setChecked(toBeReadOrDeleted.contains(row));
                        holder.selected.setVisibility(View.VISIBLE);
                    } else {
                        holder.selected.setChecked(false);
                        holder.selected.setVisibility(View.GONE);
                    }

                    // The profile icon is built from the regarding party's initials and picture
                    // URL and the organisation thumbnail URL.
                    holder.inboxIcon.init(
                            inboxMessage.getRegardingInitials(),
                            inboxMessage.getRegardingPictureUrl(),
                            inboxMessage.getOrgThumbnailUrl());

                    updateViewHolder(viewHolders, holder);
                    break;
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; it shows or hides the Edit and Refresh
     * items as connectivity changes.
     */
    private ConnectionUpdateReceiver connectionUpdateReceiver = new ConnectionUpdateReceiver();
    private InboxAdapter adapter;
    /**
     * True while multi-select is on; it changes how taps, binding and the menu behave, and only
     * cancelEditing sets it back to false.
     */
    private boolean editing = false;
    private MenuItem mCheckAllMenuItem;
    private MenuItem mDeleteMenuItem;
    private MenuItem mEditMenuItem;
    private MenuItem mRefreshMenuItem;
    private MenuItem mReadMenuItem;
    private MenuItem mSettingMenuItem;
    private LoadInboxTask mLoadInboxTask;
    /**
     * Ids of messages whose full content request is in flight, added by getMessage and removed
     * when its response is handled.
     */
    private Set<Integer> mInboxLoadingSet = new HashSet<>();
    private ReloadInboxBroadcastReceiver reloadInboxBroadcastReceiver = new ReloadInboxBroadcastReceiver();
    /**
     * Holds row objects, not positions, so a selection is matched by contains() on the rows the
     * adapter currently holds.
     */
    private Set<RecyclerViewRow<InboxRowType>> toBeReadOrDeleted = new HashSet<>(); // contains the rows selected to be marked read or deleted.
    /**
     * Static flag set true in onResume and false in onPause, so other code can tell whether this
     * screen is in the foreground.
     */
    public static boolean isOnScreen = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The first load starts here rather than in a view callback, with the loading spinner
        // shown until LoadInboxTask's onPostExecute hides it.
        super.onCreate(savedInstanceState);
        requireActivity().setTitle("NOTIFICATIONS");
        setEmptyText(getString(R.string.no_messages));
        showLoading(true);
        mLoadInboxTask = new LoadInboxTask();
        mLoadInboxTask.execute();
        // The inbox-changed action is an app-internal broadcast, so it is registered not exported;
        // the connectivity action comes from the system, so that receiver is exported.
        ContextCompat.registerReceiver(requireContext(), reloadInboxBroadcastReceiver, new IntentFilter("BROADCAST_INBOX_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(requireContext(), connectionUpdateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onCreateOptionsMenu(Menu action_menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(action_menu, inflater);
        if (requireActivity() instanceof BottomBarActivity) {
            ((BottomBarActivity) requireActivity()).action_menu = action_menu;
        }

        if(PLUtil.isNetworkOn()) {
            mEditMenuItem = action_menu.add(0, R.id.ab_edit, 0, R.string.Edit).setIcon(R.drawable.ic_menu_edit);
            mEditMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            mCheckAllMenuItem = action_menu.add(0, R.id.ab_done, 0, R.string.Done).setIcon(R.drawable.ic_action_done);
            mCheckAllMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            mRefreshMenuItem = action_menu.add(0, R.id.ab_refresh, 0, R.string.Refresh).setIcon(R.drawable.ic_menu_refresh);
            mRefreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            // Edit is shown only once a loaded adapter has at least one row; onPostExecute sets it
            // again after each load.
            mEditMenuItem.setVisible(adapter != null && adapter.getItemCount() != 0);

            // These last three only show up when editing.
            mDeleteMenuItem = action_menu.add(0, R.id.menu_trash, 0, R.string.delete );
            mDeleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            mReadMenuItem = action_menu.add(0, R.id.menu_edit, 0, R.string.mark_read);
            mReadMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            mCheckAllMenuItem.setVisible(false);
            mReadMenuItem.setVisible(false);
            mDeleteMenuItem.setVisible(false);
        }

        // Logged-in users who may configure alerts go to Settings in setup mode; otherwise, when
        // public info is enabled, they go to source selection limited to notification sources;
        // with neither there is no Settings item.
        Intent settingsIntent = null;
        if(PLUtil.isLoggedIn() && SettingsManager.getBoolean(Setting.CanConfigureAlerts, false)) {
            settingsIntent = new Intent(requireContext(), Settings.class);
            settingsIntent.putExtra("fromInbox", true); //show setup screens
        } else if(PLUtil.isPublicInfoEnabled()) {
            settingsIntent = new Intent(requireContext(), SourceSelection.class);
            settingsIntent.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.NOTIFICATIONS}));
        }
        if(settingsIntent != null) {
            String settingTitle = getString(R.string.Setup_placeholder, getResources().getString(R.string.notifications));
            settingsIntent.putExtra("title", settingTitle);
            mSettingMenuItem = action_menu.add(0, R.id.ab_settings, 0, R.string.Settings);
            mSettingMenuItem.setIcon(R.drawable.ic_menu_preferences);
            mSettingMenuItem.setIntent(settingsIntent);
            mSettingMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public void onDestroy() {
        if(mLoadInboxTask != null) {
            mLoadInboxTask.cancel(true);
        }
        try {
            requireContext().unregisterReceiver(reloadInboxBroadcastReceiver);
            requireContext().unregisterReceiver(connectionUpdateReceiver);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_INBOX_DETAIL && data != null) {
            // With no adapter yet there are no rows to patch, so a full reload is done instead.
            if(adapter == null) {
                reloadInbox();
            } else {
                // The returned indices count from the first message row, so the offset is added;
                // with a header, two alerts and an inbox header the offset is 4, and index 0 maps
                // to row 4.
                int offset = getInboxOffset();
                List<Integer> indexList = data.getIntegerArrayListExtra("readIndices");
                if(PLUtil.validateCollection(indexList)) {
                    for(int index: indexList) {
                        InboxMessage message = ((InboxMessage)adapter.getRow(index + offset).data);
                        message.setRead(true);
                    }
                }

                // A value of -1 means no message was deleted in the pager.
                int deletedIndex = data.getIntExtra("deletedIndex", -1);
                if(deletedIndex != -1) {
                    adapter.removeRowAtIndex(deletedIndex + offset);
                }
                adapter.notifyDataSetChanged();
            }
        } else if(requestCode == REQUEST_ALERT_DETAIL && data != null) {
            Bundle extras = data.getExtras();
            // Before the first load has set the adapter there are no rows to update; that load
            // brings the counts as they are now.
            if(extras != null && adapter != null) {
                boolean didUpdate = false;
                // Maps each alert type key to its row so the result extras, which are keyed by
                // alert type, can be matched directly.
                Map<String, RecyclerViewRow<InboxRowType>> alertTypeHash = new HashMap<>();
                for(RecyclerViewRow<InboxRowType> listRow: adapter.getRows()) {
                    if(listRow.type == InboxRowType.ALERT) {
                        alertTypeHash.put(((AlertTypeRow)listRow.get()).alertType, listRow);
                    }
                }

                // Each extra is an alert type key with its new unviewed count: -1 removes that
                // row, any other value replaces the count, and keys with no matching row are
                // ignored.
                for(String rowKey: extras.keySet()) {
                    int unviewedCount = extras.getInt(rowKey);
                    RecyclerViewRow<InboxRowType> updateRow = alertTypeHash.get(rowKey);
                    if(updateRow != null) {
                        if(unviewedCount == -1) {
                            adapter.remove(updateRow);
                        } else {
                            ((AlertTypeRow)updateRow.get()).unviewedCount = unviewedCount;
                        }
                        didUpdate = true;
                    }
                }

                if(didUpdate) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ab_refresh:
                reloadInbox();
                return true;

            case R.id.ab_edit:
                // Tapping Edit again while editing leaves edit mode; otherwise it swaps the icon,
                // hides Refresh and Settings and shows the selection actions.
                if (editing) {
                    item.setIcon(R.drawable.ic_menu_edit);
                    cancelEditing();
                } else {
                    item.setIcon(R.drawable.ic_menu_edit_dark);
                    mRefreshMenuItem.setVisible(false);
                    mCheckAllMenuItem.setVisible(true);
                    mDeleteMenuItem.setVisible(true);
                    mReadMenuItem.setVisible(true);
                    if (mSettingMenuItem != null) {
                        mSettingMenuItem.setVisible(false);
                    }
                    // Select-all is reset and the holder list emptied before the rebind, which
                    // refills the list through updateViewHolder as each visible row binds.
                    adapter.allSelected = false;
                    adapter.viewHolders.clear();
                    editing = true;

                    adapter.notifyDataSetChanged();
                }
                return true;
            // Done acts as a select-all toggle; it falls through to the superclass call instead of
            // returning true here.
            case R.id.ab_done:
                adapter.allSelected = !adapter.allSelected;
                checkAll();
                break;

            case R.id.ab_settings:
                startActivity(item.getIntent());
                return true;

            case R.id.menu_edit:
                // Alert rows are marked viewed on the server by type, non-anonymous messages are
                // marked read on the server by id, and every selected message is also marked read
                // in the local database.
                StringBuilder messagesToMarkAsRead = new StringBuilder();
                StringBuilder alertsToMarkAsViewed = new StringBuilder();
                HashSet<Integer> messagesToDelete = new HashSet<>();
                getSelectedRecords(messagesToMarkAsRead, alertsToMarkAsViewed, messagesToDelete);

                // The dialog shows only when no alert is selected and the selection set is empty.
                if (alertsToMarkAsViewed.length() <= 0 && toBeReadOrDeleted.size() <= 0) {
                    showNothingSelectedDialogWindow(requireContext());
                } else {
                    if (alertsToMarkAsViewed.length() > 0) {
                        // The server calls are fire-and-forget with a no-op listener, so a failed
                        // call is not reported here.
                        Api.AlertsSetViewed(alertsToMarkAsViewed.toString(), true, 0, "", 0, VolleyListener.stringNoop);
                    }
                    if (messagesToMarkAsRead.length() > 0) {
                        Api.InboxMessagesMarkAsRead(messagesToMarkAsRead.toString(), VolleyListener.stringNoop);
                    }

                    for(RecyclerViewRow<InboxRowType> row: toBeReadOrDeleted) {
                        if(row.type == InboxRowType.MESSAGE) {
                            InboxMessage message = ((InboxMessage)row.data);
                            message.setRead(true);
                            DatabaseUtil.update(row.data);
                        }
                    }

                    // Editing ends before the reload so the rebind hides the checkboxes;
                    // reloadInbox clears the inbox's updated time, so the next load fetches from
                    // the server again.
                    cancelEditing();
                    reloadInbox();
                }
                return true;
            case R.id.menu_trash:
                // The same collector that builds the mark-read lists builds the delete lists, and
                // the comma list of alert types is split into a set for removing local stream
                // items.
                StringBuilder messagesToDeleteString = new StringBuilder();
                StringBuilder alertList = new StringBuilder();
                HashSet<Integer> messageIDsToDelete = new HashSet<>();
                HashSet<String> alertTypes = new HashSet<>();

                getSelectedRecords( messagesToDeleteString, alertList,  messageIDsToDelete);
                alertTypes.addAll(Arrays.asList(alertList.toString().split(",")));
                confirmationDialog(messagesToDeleteString, alertList, messageIDsToDelete, alertTypes);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id) {
        RecyclerViewRow<InboxRowType> row = adapter.getRow(position);

        if (row.type != InboxRowType.HEADER && row.type != InboxRowType.EMPTY) {
            if (!editing) {
                if(row.type == InboxRowType.ALERT) {
                    Intent intent = new Intent(requireContext(), AlertList.class);
                    intent.putExtra("alertType", ((AlertTypeRow)row.data).alertType);
                    startActivityForResult(intent, REQUEST_ALERT_DETAIL);
                } else if(row.type == InboxRowType.MESSAGE) {
                    Intent intent = new Intent(requireContext(), MessageViewPager.class);
                    intent.putExtra("id", ((InboxMessage)row.data).getId());
                    startActivityForResult(intent, REQUEST_INBOX_DETAIL);
                }
            } else {
                // The checkbox state decides the toggle; unticking any row also turns select-all
                // off, so the Done toggle starts from a consistent state.
                InboxViewHolder holder = (InboxViewHolder) viewHolder;
                if (holder.selected.isChecked()) {
                    holder.selected.setChecked(false);
                    toBeReadOrDeleted.remove(row);
                    adapter.allSelected = false;
                } else {
                    holder.selected.setChecked(true);
                    toBeReadOrDeleted.add(row);
                    // Select-all turns on only when the selection holds as many rows as the
                    // adapter has.
                    if (adapter.getRows().size() == toBeReadOrDeleted.size()) {
                        adapter.allSelected = true;
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the screen as visible while resumed.
        isOnScreen = true;
    }

    @Override
    public void onPause() {
        // Cleared before the superclass pause runs.
        isOnScreen = false;
        super.onPause();
    }

    /**
     * Asks for confirmation, then deletes the selected alert types and messages on the server and
     * locally, and ends with the same cancel-then-reload steps as mark read.
     */
    private void confirmationDialog(final StringBuilder messagesToDelete, final StringBuilder alerts,
                                    final HashSet<Integer> messageIDsToDelete, final Set<String> alertTypesToDelete) {
        // Checks that at least one alert type or message was chosen.
        if (alerts.length() <= 0 && messageIDsToDelete.size() <= 0) {
            showNothingSelectedDialogWindow(requireContext());
        } else {
            PLUtil.getAlertDialogBuilder(requireContext())
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.Confirm_delete_selected_alerts)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                // Alert types are deleted on the server and their local stream items removed;
                // message ids are sent to the server as a comma list and removed from the local
                // database as a set.
                public void onClick(DialogInterface dialog, int which) {
                    if (alerts.length() > 0) {
                        Api.AlertTypeDelete(alerts.toString(), VolleyListener.stringNoop);

                        for (String alertType : alertTypesToDelete) {
                            StreamItem.deleteItemsForAlertType( alertType);
                        }
                    }

                    if (messagesToDelete.length() > 0) {
                        Api.InboxMessagesDelete(messagesToDelete.toString(),VolleyListener.stringNoop);
                    }

                    if (messageIDsToDelete.size() > 0) {
                        DatabaseUtil.deleteInboxMessages(messageIDsToDelete);
                    }

                    cancelEditing();
                    reloadInbox();
                }
            })
                    .create().show();
        }
    }

    /**
     * Shows a one-button notice that no item was chosen; dismissing it has no other effect.
     */
    private void showNothingSelectedDialogWindow(Context context) {
        PLUtil.getAlertDialogBuilder(context)
                .setTitle(R.string.nothing_selected)
                .setMessage(R.string.please_select_messages)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .create().show();
    }

    /**
     * Collects the selection into output parameters. For example, alert rows A and B give "A,B";
     * message ids 7 and 9, where 9 is anonymous, give "7" for marking read and {7, 9} in the id
     * set. The order follows the set's iteration, not the list order, and header or empty rows in
     * the set are passed over.
     */
    private void getSelectedRecords(StringBuilder messagesToMarkAsRead, StringBuilder alertsToMarkAsViewed,
                                    HashSet<Integer> messagesToDelete) {
        for (RecyclerViewRow<InboxRowType> row : toBeReadOrDeleted) {
            if (row.type == InboxRowType.ALERT) {
                String alertType = ((AlertTypeRow)row.data).alertType;

                if(alertsToMarkAsViewed.length() > 0) {
                    alertsToMarkAsViewed.append(",");
                }
                alertsToMarkAsViewed.append(alertType);
            } else if(row.type == InboxRowType.MESSAGE) {
                InboxMessage inboxMessage = (InboxMessage) row.data;
                Integer id = inboxMessage.getId();
                messagesToDelete.add(id);
                if (!inboxMessage.getAnonymous()) {
                    if(messagesToMarkAsRead.length() > 0) {
                        messagesToMarkAsRead.append(",");
                    }

                    messagesToMarkAsRead.append(id);
                }
            }
        }
    }

    /**
     * Called on the load task's thread, since it blocks on the Api future. It does nothing and
     * returns true when the inbox is not stale; it returns false only when the request is
     * interrupted or fails.
     */
    public boolean updateInbox() {
        if(PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.INBOX)) {
            try {
                VolleyFuture<JSONArray> future = new VolleyFuture<>();
                JSONArray messages = Api.InboxMessagesGet(future).get();

                // Inserts run in one transaction together with the delete of stale rows and the
                // timestamp update, so a failure part-way leaves none of them applied.
                DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Override
                    public Object databaseTransaction(Data db) throws SQLException {
                        Dao<InboxMessage, Integer> inboxDao = db.getInboxMessages();

                        List<Integer> idList = new ArrayList<>();
                        for(int index = 0; index < messages.length(); index++) {
                            JSONObject inboxJSON = messages.optJSONObject(index);
                            if(inboxJSON != null) {
                                idList.add(inboxJSON.optInt("messageID"));
                                CommunityDataUtil.insertInboxMessage(inboxJSON, db);
                            }
                        }

                        DeleteBuilder<InboxMessage, Integer> deleteBuilder = inboxDao.deleteBuilder();
                        // Deletes local messages whose id is missing from the response; with ids 3
                        // and 5 returned, a stored message 4 is removed.
                        deleteBuilder.where().notIn("_id", idList);
                        deleteBuilder.delete();

                        // The updated time is set only after a successful sync, so a failed fetch
                        // leaves the inbox stale and the next load retries.
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
                        return null;
                    }
                });

            } catch (InterruptedException | ExecutionException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the index of the first message row, for example 4 after a header, two alerts and an
     * inbox header; it returns 0 when there is no message row.
     */
    public int getInboxOffset() {
        int offset = 0;
        for(int index = 0; index < adapter.getItemCount(); index++) {
            RecyclerViewRow row = adapter.getRow(index);
            if(row.type == InboxRowType.MESSAGE) {
                return index;
            }
        }
        return offset;
    }

    /**
     * Builds rows in this order: an Alerts header with alert or notice rows, then an Inbox header,
     * notice rows and messages. Runs on a background thread.
     */
    public List<RecyclerViewRow<InboxRowType>> getInboxRows() {
        List<RecyclerViewRow<InboxRowType>> rows = new ArrayList<>();

        if (PLUtil.isLoggedIn() && SettingsManager.getBoolean(Setting.CanConfigureAlerts, false)) {
            rows.add(RecyclerViewRow.wrap(InboxRowType.HEADER, getString(R.string.Alerts)));

            // When the alert count resource is not stale, no request is made and no alert rows are
            // added here.
            if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ALERTS_COUNT)) {
                try {
                    // Blocks this background thread until the alert count response arrives.
                    JSONObject alertsCountObject = Api.AlertsCountGet(new VolleyFuture<JSONObject>(PLApplication.getContext())).get();

                    if(alertsCountObject == null) {
                        throw new JSONException("Alerts JSONArray was null.");
                    }

                    JSONArray alertsCountArray = alertsCountObject.getJSONArray("alertDetail");

                    for (int index = 0; index < alertsCountArray.length(); index++) {
                        JSONObject alertCountObject = alertsCountArray.getJSONObject(index);

                        AlertTypeRow typeRow = new AlertTypeRow();
                        typeRow.alertType = alertCountObject.optString("alertType");
                        typeRow.description = alertCountObject.optString("description");
                        // optInt gives 0 for a missing count, which the bind step shows as a blank
                        // badge.
                        typeRow.unviewedCount = alertCountObject.optInt("unviewedCount");

                        rows.add(RecyclerViewRow.wrap(InboxRowType.ALERT, typeRow));
                    }
                } catch(InterruptedException | ExecutionException | JSONException e) {
                    PLLog.error("Error retrieving alerts", e);
                    rows.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, getString(R.string.unable_to_retrieve, PLApplication.getContext().getString(R.string.academic_alerts))));
                }
            }

            // A size of one means only the Alerts header was added, so a "no alerts" row fills the
            // section.
            if(rows.size() == 1) {
                rows.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, getString(R.string.no_alerts)));
            }
        }

        boolean successfulUpdate = updateInbox();
        List<InboxMessage> inboxMessages = DatabaseUtil.getInboxMessages();

        // The Inbox header is added only when an alert section exists above it; without one the
        // messages start the list directly.
        if(!rows.isEmpty()) {
            rows.add(RecyclerViewRow.wrap(InboxRowType.HEADER, getString(R.string.inbox)));
        }

        if(inboxMessages.isEmpty()) {
            String text = getString(R.string.no_messages);
            if(!rows.isEmpty()) {
                rows.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, text));
            } else {
                // With no section rows, the empty text is set instead; it is posted to the main
                // looper because this method runs off the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> setEmptyText(text));
            }
        }

        if(!successfulUpdate) {
            String text = getString(R.string.unable_to_retrieve, getString(R.string.new_messages));
            if(!rows.isEmpty()) {
                rows.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, text));
            } else {
                new Handler(Looper.getMainLooper()).post(() -> setEmptyText(text));
            }
        }

        // Message rows always come last, which is why getInboxOffset can find them by scanning for
        // the first one.
        rows.addAll(RecyclerViewRow.wrapList(InboxRowType.MESSAGE, inboxMessages));
        return rows;
    }

    /**
     * Runs getInboxRows off the UI thread and installs the result as a new adapter on the UI
     * thread.
     */
    private class LoadInboxTask extends AsyncTask<Void, Void, List<RecyclerViewRow<InboxRowType>>> {
        @Override
        protected void onPreExecute() {
            // Nothing to do
        }

        @Override
        protected List<RecyclerViewRow<InboxRowType>> doInBackground(Void... params) {
            return getInboxRows();
        }

        @Override
        protected void onPostExecute(List<RecyclerViewRow<InboxRowType>> rows) {
            // Each load replaces the adapter, so the old adapter's holder list and select-all flag
            // are dropped with it.
            adapter = new InboxAdapter(rows);
            setAdapter(adapter);
            showLoading(false);
            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(null);
            }

            if(mEditMenuItem != null) {
                mEditMenuItem.setVisible(rows.size() != 0);
            }
            // After the list loads, active notifications of the inbox alert types are removed.
            ActiveNotification.deleteNotificationsWithTypes(AlertTrigger.AlertType.inboxAlertTypes());
        }
    }

    /**
     * Does nothing while a load is running, so repeated refreshes or broadcasts do not stack
     * tasks. It clears the inbox timestamp so updateInbox fetches again.
     */
    public void reloadInbox() {
        if(!PLUtil.asyncTaskIsRunning(mLoadInboxTask)) {
            if(mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            }
            PLUtil.clearUpdatedTime(net.dorrilin.common.PLUtil.Resource.INBOX);
            mLoadInboxTask = new LoadInboxTask();
            mLoadInboxTask.execute();
        }
    }

    /**
     * A no-op outside edit mode; otherwise it empties the selection, restores the normal menu
     * items and rebinds so the checkboxes hide.
     */
    public void cancelEditing() {
        if(editing) {
            toBeReadOrDeleted.clear();
            mEditMenuItem.setIcon(R.drawable.ic_menu_edit);
            mRefreshMenuItem.setVisible(true);
            mCheckAllMenuItem.setVisible(false);
            mReadMenuItem.setVisible(false);
            mDeleteMenuItem.setVisible(false);
            if(mSettingMenuItem != null) {
                mSettingMenuItem.setVisible(true);
            }
            editing = false;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches one message's full content and stores it. The position captured at bind time is the
     * one refreshed when the reply comes back.
     */
    private void getMessage(final InboxMessage message, final int position) {
        mInboxLoadingSet.add(message.getId());
        Api.InboxMessageGet(message.getId(), new VolleyListener<JSONObject>(requireContext()){
            @Override
            public void onResponse(final JSONObject messageJSON) {
                super.onResponse(messageJSON);
                DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Override
                    public Object databaseTransaction(Data db) throws SQLException {
                        message.setContent(messageJSON.optString("message"));
                        message.setPlainText(messageJSON.optString("plaintext"));
                        message.setAudioLength(messageJSON.optDouble("audioLength", 0));
                        message.setAttachments(messageJSON.optJSONArray("attachments"));
                        db.getInboxMessages().update(message);
                        return null;
                    }
                });

                // The id is released and the captured position rebound, which now finds content
                // and does not fetch again.
                mInboxLoadingSet.remove(message.getId());
                adapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * The selection is rebuilt from scratch: the on-screen boxes follow allSelected, and when it
     * is on every adapter row is added to the set.
     */
    public void checkAll() {
        this.toBeReadOrDeleted.clear();

        for(InboxViewHolder holder: adapter.viewHolders) {
            if(adapter.allSelected) {
                holder.selected.setChecked(true);
            }
            else {
                holder.selected.setChecked(false);
            }
        }

        if(adapter.allSelected) {
            List<RecyclerViewRow<InboxRowType>> rows = adapter.getRows();
            toBeReadOrDeleted.addAll(rows);
        }
    }

    /**
     * Adds a holder to the list once, and while select-all and editing are both on it reapplies
     * checkAll so newly bound rows come up ticked.
     */
    private void updateViewHolder(List<InboxViewHolder> holders, InboxViewHolder holder){
        if(!holders.contains(holder)) {
            holders.add(holder);
        }

        if(adapter.allSelected && editing){
            this.checkAll();
        }
    }

    /**
     * Reacts only to the connectivity action and re-checks the network itself rather than reading
     * the intent's extras.
     */
    private class ConnectionUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if((intent.getAction() != null) && (intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))) {
                boolean on = PLUtil.isNetworkOn();
                if(mEditMenuItem != null) {
                    mEditMenuItem.setVisible(on);
                }
                if(mRefreshMenuItem != null) {
                    // Refresh stays hidden while editing, as entering editing hides it.
                    mRefreshMenuItem.setVisible(on && !editing);
                }
            }
        }
    }

    /**
     * Any component sending the inbox-changed action triggers a reload, which reloadInbox skips if
     * a load is already running.
     */
    private class ReloadInboxBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if((intent.getAction() != null) && (intent.getAction().equalsIgnoreCase("BROADCAST_INBOX_CHANGED"))) {
                reloadInbox();
            }
        }
    }
}
