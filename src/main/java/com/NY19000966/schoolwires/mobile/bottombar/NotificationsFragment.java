/*
 * Shows one list that combines alert categories with inbox messages, and lets the user open, mark
 * read or delete them. LoadInboxTask calls getInboxRows off the main thread. That method fetches
 * alert counts and, through updateInbox, syncs messages into the local database before wrapping
 * everything as typed rows, and onPostExecute then installs a fresh InboxAdapter. Menu items
 * switch an editing mode in which taps collect rows into toBeReadOrDeleted; the read and delete
 * actions send that selection to the server, update the database and reload. Detail screens report
 * changes back through onActivityResult, and broadcasts trigger reloads or change which menu items
 * are visible.
 */
package com.NY19000966.schoolwires.mobile.bottombar;

import android.app.Dialog;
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.NY19000966.schoolwires.mobile.AlertList;
import com.NY19000966.schoolwires.mobile.Api;
import com.NY19000966.schoolwires.mobile.CommunityDataUtil;
import com.NY19000966.schoolwires.mobile.MessageViewPager;
import com.NY19000966.schoolwires.mobile.PLUtil;
import com.NY19000966.schoolwires.mobile.R;
import com.NY19000966.schoolwires.mobile.Settings;
import com.NY19000966.schoolwires.mobile.SourceSelection;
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
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.PLRecyclerViewFragment;
import net.dorrilin.common.PLUtil.Resource;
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

public class NotificationsFragment extends PLRecyclerViewFragment
{
    /**
     * Request code for AlertList; only for this code does onActivityResult read the returned
     * extras as per-alert-type unviewed counts.
     */
    private static final int REQUEST_ALERT_DETAIL = 11;

    /**
     * Request code for MessageViewPager, whose result carries read indices and a deleted index
     * counted from the first message row.
     */
    private static final int REQUEST_INBOX_DETAIL = 10;
    /**
     * Set true in onResume and false in onPause, so it tells whether this fragment is currently
     * resumed; being static, it is shared by every instance.
     */
    public static boolean isOnScreen;
    /**
     * Replaced by a new adapter each time a load completes, and null until the first LoadInboxTask
     * finishes, which onActivityResult checks for.
     */
    private InboxAdapter adapter;
    private MenuItem mCheckAllMenuItem;
    private MenuItem mDeleteMenuItem;
    private MenuItem mEditMenuItem;
    /**
     * The running or most recent load; reloadInbox starts a new one only when this one is not
     * running, and onDestroy cancels it.
     */
    private LoadInboxTask mLoadInboxTask;
    private MenuItem mReadMenuItem;
    private MenuItem mRefreshMenuItem;
    private MenuItem mSettingMenuItem;
    private ConnectionUpdateReceiver connectionUpdateReceiver = new ConnectionUpdateReceiver();
    /**
     * True while selection mode is on: binding shows checkboxes, and taps toggle selection instead
     * of opening details.
     */
    private boolean                                  editing                 = false;
    /**
     * Ids of messages whose full content has been requested but not yet stored, so rebinding a row
     * does not start a second request for it.
     */
    private Set<Integer>                             mInboxLoadingSet        = new HashSet<>();

    private ReloadInboxBroadcastReceiver reloadInboxBroadcastReceiver = new ReloadInboxBroadcastReceiver();
    /**
     * Rows picked in editing mode; after checkAll it can also hold header and empty rows, which
     * getSelectedRecords passes over because it reads only ALERT and MESSAGE rows.
     */
    private Set<RecyclerViewRow<InboxRowType>> toBeReadOrDeleted       = new HashSet<>();

    public NotificationsFragment() {
    }

    /**
     * Leaves editing mode: drops the selection, restores the normal menu items and redraws so
     * every checkbox is hidden; it does nothing when editing is already off.
     */
    public void cancelEditing() {
        if (editing) {
            toBeReadOrDeleted.clear();
            mEditMenuItem.setIcon(R.drawable.rewrite_ic_menu_edit);
            mRefreshMenuItem.setVisible(true);
            mCheckAllMenuItem.setVisible(false);
            mReadMenuItem.setVisible(false);
            mDeleteMenuItem.setVisible(false);
            // The settings item exists only where onCreateOptionsMenu found a screen for it.
            if (mSettingMenuItem != null) {
                mSettingMenuItem.setVisible(true);
            }
            editing = false;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter index of the first MESSAGE row, where detail-screen indices begin, or 0
     * when there is no message row. For example, an Alerts header, two alert rows and the Inbox
     * header put the first message at 4.
     */
    public int getInboxOffset() {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getRow(i).type == InboxRowType.MESSAGE) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Builds the full row list. It runs from LoadInboxTask on a background thread because the
     * network calls here block on their futures. Row order is an Alerts header with its alert rows
     * (only for logged-in users who may configure alerts), an Inbox header when anything came
     * before, any status rows, then the stored messages.
     */
    public List<RecyclerViewRow<InboxRowType>> getInboxRows() {
        List<RecyclerViewRow<InboxRowType>> rows = new ArrayList<>();

        if (PLUtil.isLoggedIn() && SettingsManager.getBoolean(Setting.CanConfigureAlerts, false)) {
            rows.add(RecyclerViewRow.wrap(InboxRowType.HEADER, PLApplication.getContext().getString(R.string.Alerts)));

            // Alert counts are fetched only when the cached resource is stale; otherwise no alert
            // rows are added here, and the lone header then gets the no-alerts row below.
            if (PLUtil.isResourceStale(Resource.ALERTS_COUNT)) {
                try {
                    // get the alerts list
                    JSONObject result = Api.AlertsCountGet(
                            new VolleyFuture<JSONObject>(PLApplication.getContext())).get();
                    // A null result takes the same error path as a failed request.
                    if (result == null) {
                        throw new JSONException("Alerts JSONArray was null.");
                    }

                    JSONArray alertDetailJSONArray = result.getJSONArray("alertDetail");
                    for (int i = 0; i < alertDetailJSONArray.length(); i++) {
                        JSONObject alertTypeJSON = alertDetailJSONArray.getJSONObject(i);

                        AlertTypeRow alertTypeRow = new AlertTypeRow();
                        alertTypeRow.alertType = alertTypeJSON.optString("alertType");
                        alertTypeRow.description = alertTypeJSON.optString("description");
                        // optString and optInt fall back to defaults for missing keys instead of
                        // throwing, so one incomplete entry does not drop the others.
                        alertTypeRow.unviewedCount = alertTypeJSON.optInt("unviewedCount");

                        rows.add(RecyclerViewRow.wrap(InboxRowType.ALERT, alertTypeRow));
                    }
                } catch (InterruptedException | ExecutionException | JSONException e) {
                    // On failure a single EMPTY row says the alerts could not be retrieved; alert
                    // rows added before the failure stay in the list.
                    PLLog.error("Error retrieving alerts", e);
                    rows.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, PLApplication.getContext().getString(
                            R.string.unable_to_retrieve, PLApplication.getContext().getString(
                                    R.string.academic_alerts))));
                }
            }

            // if only the alerts header was added, add a "no alerts" row
            if (rows.size() == 1) {
                rows.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, PLApplication.getContext().getString(R.string.no_alerts)));
            }
        }

        // get the inbox messages list
        boolean messagesStatus = updateInbox();
        // Messages are read back from the database whether or not the sync succeeded, so the
        // stored copy is still shown when the request fails.
        List<InboxMessage> messages = DatabaseUtil.getInboxMessages();

        // The Inbox header is added only when alert rows come before it; without them the messages
        // start the list.
        if (!rows.isEmpty()) {
            rows.add(RecyclerViewRow.wrap(InboxRowType.HEADER, PLApplication.getContext().getString(R.string.inbox)));
        }

        // if there are no messages, show the "no messages" text as a row or as the empty text
        if (messages.isEmpty()) {
            final CharSequence text = PLApplication.getContext().getString(R.string.no_messages);
            if (!rows.isEmpty()) {
                rows.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, text));
            } else {
                // With no rows at all, the text goes into the fragment's empty text instead. It is
                // posted to the main looper because this method runs on a background thread and
                // views may only be changed on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        setEmptyText(text);
                    }
                });
            }
        }

        // updateInbox returns false only when the fetch was interrupted or failed; the
        // retrieval-error row or empty text is then added after any no-messages text.
        if (!messagesStatus) {
            final CharSequence text = PLApplication.getContext().getString(R.string.unable_to_retrieve, PLApplication.getContext().getString(R.string.new_messages));

            if (!rows.isEmpty()) {
                rows.add(RecyclerViewRow.wrap(InboxRowType.EMPTY, text));
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        setEmptyText(text);
                    }
                });
            }
        }

        // Messages are added last, so every MESSAGE row comes after all header, alert and status
        // rows, which getInboxOffset relies on.
        rows.addAll(RecyclerViewRow.wrapList(InboxRowType.MESSAGE, messages));

        return rows;
    }

    /**
     * Fetches one message's full content asynchronously and saves it into the stored row. The id
     * stays in mInboxLoadingSet until the response arrives, so onBindViewHolder does not request
     * it again meanwhile.
     */
    private void getMessage(final InboxMessage message) {
        mInboxLoadingSet.add(message.getId());
        Api.InboxMessageGet(message.getId(), new VolleyListener<JSONObject>(requireContext()) {

            @Override
            public void onResponse(final JSONObject msg) {
                super.onResponse(msg);
                DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {

                    @Override
                    public Object databaseTransaction(Data data) throws SQLException {
                        // This is the same object the adapter row holds, so setting its fields
                        // here also changes what the next bind shows.
                        message.setContent(msg.optString("message"));
                        message.setPlainText(msg.optString("plaintext"));
                        message.setAudioLength(msg.optDouble("audioLength", 0));
                        message.setAttachments(msg.optJSONArray("attachments"));

                        data.getInboxMessages().update(message);

                        return null;
                    }
                });
                mInboxLoadingSet.remove(message.getId());
                // The list is redrawn as a whole: rows may have moved, or the list been reloaded,
                // since the request started.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Applies changes made in a detail screen to the current rows without reloading; when no
     * adapter exists yet, the whole list is rebuilt instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_INBOX_DETAIL && intent != null) {
            if (adapter == null) {
                reloadInbox();
                return;
            }

            // Indices from MessageViewPager count messages only, so adding the offset of the first
            // message row turns them into adapter positions.
            int offset = getInboxOffset();
            List<Integer> readIndices = intent.getIntegerArrayListExtra("readIndices");
            if (PLUtil.validateCollection(readIndices)) {
                for (Integer i : readIndices) {
                    ((InboxMessage) adapter.getRow(i + offset).data).setRead(true);
                }
            }

            // -1 is the default when no message was deleted; in that case only read flags changed.
            Integer deletedIndex = intent.getIntExtra("deletedIndex", -1);
            if (deletedIndex == -1) {
                adapter.notifyDataSetChanged();
                return;
            }

            // The removal comes after the read flags are set, so the read indices still refer to
            // positions from before the deletion.
            adapter.removeRowAtIndex(deletedIndex + offset);
            adapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_ALERT_DETAIL && intent != null) {
            // With no adapter yet, the counts cannot be applied, so the whole list is rebuilt
            // instead.
            if (adapter == null) {
                reloadInbox();
                return;
            }

            boolean dataChanged = false;
            Bundle extras = intent.getExtras();

            if (extras != null) {
                // Maps each alert type name to its row so that each returned extra key can be
                // looked up directly.
                Map<String, RecyclerViewRow<InboxRowType>> alertMap = new HashMap<>();
                for (RecyclerViewRow<InboxRowType> row : adapter.getRows()) {
                    if (row.type == InboxRowType.ALERT) {
                        alertMap.put(((AlertTypeRow) row.get()).alertType, row);
                    }
                }

                for (String key : extras.keySet()) {
                    // Each extra is an alert type name with its new unviewed count. A count of -1
                    // removes that alert row, any other value replaces the count, and keys with no
                    // matching row are ignored.
                    int count = extras.getInt(key);
                    RecyclerViewRow<InboxRowType> row = alertMap.get(key);

                    if (row != null) {
                        if (count == -1) {
                            adapter.remove(row);
                        } else {
                            ((AlertTypeRow) row.get()).unviewedCount = count;
                        }
                        dataChanged = true;
                    }
                }
            }

            if (dataChanged) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Starts the first load only when the network is on and otherwise shows the no-internet
     * dialog; it also registers the two receivers that onDestroy later unregisters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BottomBarActivity) requireActivity()).setActionBarTitle("Notifications");
        setEmptyText(getString(R.string.no_messages));
        setHasOptionsMenu(true);

        if (PLUtil.isNetworkOn()) {
            showLoading(true);
            mLoadInboxTask = new LoadInboxTask();
            mLoadInboxTask.execute();
        } else {
            showInternetAlert();
        }

        // The inbox-changed broadcast is registered as not exported, so only this app can deliver
        // it; the connectivity broadcast comes from the system and is registered as exported.
        ContextCompat.registerReceiver(requireContext(), reloadInboxBroadcastReceiver, new IntentFilter("BROADCAST_INBOX_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(requireContext(),connectionUpdateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Shows a modal error only when there is no network; touching outside the dialog does not
     * close it.
     */
    private void showInternetAlert() {
        if (!PLUtil.isNetworkOn()) {
            Dialog alertDialog;
            alertDialog = PLUtil.getAlertDialogBuilder(requireContext()).setTitle(
                    R.string.error).setMessage(getString(
                    R.string.internet_not_available)).setNeutralButton(R.string.ok, null).show();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setOnDismissListener(
                    dialogInterface -> alertDialog.dismiss());

        }
    }

    /**
     * Builds the action bar. The edit, check-all, refresh, delete and read items are created only
     * if the network is on at this moment, so code elsewhere checks some of them for null.
     */
    @Override
    public void onCreateOptionsMenu(Menu action_menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(action_menu, inflater);

        ((BottomBarActivity) requireActivity()).action_menu = action_menu;

        if (PLUtil.isNetworkOn()) {
            mEditMenuItem = action_menu.add(Menu.NONE, R.id.ab_edit, Menu.NONE, R.string.Edit).setIcon(R.drawable.rewrite_ic_menu_edit);
            mEditMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            mCheckAllMenuItem = action_menu.add(Menu.NONE, R.id.ab_done, Menu.NONE, R.string.Done).setIcon(R.drawable.rewrite_ic_tick);
            mCheckAllMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            mRefreshMenuItem = action_menu.add(Menu.NONE, R.id.ab_refresh, Menu.NONE, R.string.Refresh).setIcon(R.drawable.rewrite_ic_refresh);
            mRefreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            // Edit is shown only once a load has produced at least one row; onPostExecute updates
            // this again after each load.
            mEditMenuItem.setVisible(adapter != null && adapter.getItemCount() != 0);

            mDeleteMenuItem = action_menu.add(Menu.NONE, R.id.menu_trash, Menu.NONE, R.string.delete);
            mDeleteMenuItem.setShowAsAction(0);

            mReadMenuItem = action_menu.add(Menu.NONE, R.id.menu_edit, Menu.NONE, R.string.mark_read);
            mReadMenuItem.setShowAsAction(0);

            // The selection actions start hidden, and only entering editing mode shows them.
            mCheckAllMenuItem.setVisible(false);
            mReadMenuItem.setVisible(false);
            mDeleteMenuItem.setVisible(false);
        }

        // set up the settings menu item
        Intent intent = null;
        // Users who may configure alerts get the Settings screen, other users a public-info source
        // chooser limited to notifications; when neither applies, no settings item is added.
        if (PLUtil.isLoggedIn() && SettingsManager.getBoolean(Setting.CanConfigureAlerts,false)) {
            intent = new Intent(requireContext(), Settings.class);
            intent.putExtra("fromInbox", true);
            intent.putExtra("callFrom", "notification_screen");

        } else if (PLUtil.isPublicInfoEnabled()) {
            intent = new Intent(requireContext(), SourceSelection.class);
            intent.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.NOTIFICATIONS}));
        }

        if (intent != null) {
            intent.putExtra("title", getString(R.string.Setup_placeholder, getResources().getString(R.string.notifications)));
            mSettingMenuItem = action_menu.add(Menu.NONE, R.id.ab_settings, Menu.NONE, R.string.Settings);
            mSettingMenuItem.setIcon(R.drawable.rewrite_ic_menu_settings);
            mSettingMenuItem.setIntent(intent);
            mSettingMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Cancels any running load and unregisters both receivers; an exception while unregistering is
     * printed and ignored, so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        if (mLoadInboxTask != null) {
            mLoadInboxTask.cancel(true);
        }

        try {
            requireContext().unregisterReceiver(reloadInboxBroadcastReceiver);
            requireContext().unregisterReceiver(connectionUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Header and empty rows never react to taps. Outside editing mode, alert and message rows open
     * their detail screens for a result; in editing mode a tap toggles the row's checkbox and its
     * membership in toBeReadOrDeleted.
     */
    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
        RecyclerViewRow<InboxRowType> row = adapter.getRow(position);

        if (row.type == InboxRowType.HEADER || row.type == InboxRowType.EMPTY) {
            return;
        }

        if (!editing) {
            if (row.type == InboxRowType.ALERT) {
                Intent intent = new Intent(requireContext(), AlertList.class);
                intent.putExtra("alertType", ((AlertTypeRow) row.data).alertType);
                startActivityForResult(intent, REQUEST_ALERT_DETAIL);

            } else if (row.type == InboxRowType.MESSAGE) {
                Intent intent = new Intent(requireContext(), MessageViewPager.class);
                intent.putExtra("id", ((InboxMessage) row.data).getId());
                startActivityForResult(intent, REQUEST_INBOX_DETAIL);
            }
            return;
        }

        InboxViewHolder holder = (InboxViewHolder) view;
        if (holder.selected.isChecked()) {
            holder.selected.setChecked(false);
            toBeReadOrDeleted.remove(row);
            // Unchecking any row clears the all-selected flag, so the next check-all press selects
            // everything again.
            adapter.allSelected = false;
        } else {
            holder.selected.setChecked(true);
            toBeReadOrDeleted.add(row);
            // The flag is set only when the selection matches the count of all adapter rows,
            // headers and status rows included.
            if (adapter.getRows().size() == toBeReadOrDeleted.size()) {
                adapter.allSelected = true;
            }
        }
    }

    /**
     * Asks for confirmation before deleting; if neither an alert type nor a message id was
     * collected, it shows the nothing-selected dialog instead.
     */
    private void confirmationDialog(final StringBuilder messagesToReadOrDelete,
                                    final StringBuilder alertsToReadOrDelete,
                                    final HashSet<Integer> idsToDelete, final Set<String> alertTypesToDelete) {

        if (alertsToReadOrDelete.length() <= 0 && idsToDelete.size() <= 0) {
            showNothingSelectedDialogWindow(requireContext());
            return;
        }

        PLUtil.getAlertDialogBuilder(requireContext())
                .setTitle(R.string.confirm)
                .setMessage(R.string.Confirm_delete_selected_alerts)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        }).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Alert types go to the server as one comma-separated string, and each type's
                // stream items are also removed locally.
                if (alertsToReadOrDelete.length() > 0) {
                    Api.AlertTypeDelete(alertsToReadOrDelete.toString(), VolleyListener.stringNoop);
                    for (String alertTypeDeleted : alertTypesToDelete) {
                        PLUtil.analyticsTrackEvent((PLActivity) requireActivity(), "Delete alert type", alertTypeDeleted);
                        StreamItem.deleteItemsForAlertType(alertTypeDeleted);
                    }
                }

                // Only non-anonymous message ids are sent to the server, while every selected id
                // is deleted from the local database.
                if (messagesToReadOrDelete.length() > 0) {
                    Api.InboxMessagesDelete(messagesToReadOrDelete.toString(), VolleyListener.stringNoop);
                }
                if (idsToDelete.size() > 0) {
                    DatabaseUtil.deleteInboxMessages(idsToDelete);
                }

                // Editing ends before the reload so that the new rows bind without checkboxes.
                cancelEditing();
                reloadInbox();
            }
        }).create().show();
    }

    /**
     * Shows an informational dialog whose OK button only closes it.
     */
    private void showNothingSelectedDialogWindow(Context context) {
        PLUtil.getAlertDialogBuilder(context)
                .setTitle(R.string.nothing_selected)
                .setMessage(R.string.please_select_messages)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        }).create().show();
    }

    /**
     * Fills the three outputs from the current selection: comma-separated alert types,
     * comma-separated ids of non-anonymous messages for the server, and all selected message ids
     * for the local database.
     */
    private void getSelectedRecords(StringBuilder messagesToReadOrDelete,
                                    StringBuilder alertsToReadOrDelete, HashSet<Integer> idsToDelete) {
        // Example: selecting alert type A and messages 7 (anonymous) and 9 gives alerts "A",
        // server ids "9" and local ids {7, 9}. Rows come out in hash-set order, so the joined
        // order is not fixed.
        for (RecyclerViewRow<InboxRowType> i : toBeReadOrDeleted) {
            if (i.type == InboxRowType.ALERT) {
                String alertType = ((AlertTypeRow) i.data).alertType;
                // One analytics event is sent per selected alert type here, before the read or
                // delete action is carried out.
                PLUtil.analyticsTrackEvent((PLActivity) requireActivity(), "Delete or Mark alert type 'Read'", alertType);

                if (alertsToReadOrDelete.length() > 0) {
                    alertsToReadOrDelete.append(",");
                }
                alertsToReadOrDelete.append(alertType);

            } else if (i.type == InboxRowType.MESSAGE) {
                InboxMessage message = (InboxMessage) i.data;
                Integer id = message.getId();
                idsToDelete.add(id);

                if (!message.getAnonymous()) {
                    if (messagesToReadOrDelete.length() > 0) {
                        messagesToReadOrDelete.append(",");
                    }
                    messagesToReadOrDelete.append(id);
                }
            }
        }
    }

    /**
     * The four collectors are filled only by the read and delete actions; the other cases ignore
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        StringBuilder messagesToReadOrDelete = new StringBuilder();
        StringBuilder alertsToReadOrDelete = new StringBuilder();
        HashSet<Integer> idsToDelete = new HashSet<>();
        HashSet<String> alertTypesToDelete = new HashSet<>();

        switch (item.getItemId()) {
            case R.id.ab_done:
                // Check-all works as a toggle: a second press clears every checkbox.
                adapter.allSelected = !adapter.allSelected;
                checkAll();
                break;

            case R.id.ab_edit:
                if (editing) {
                    item.setIcon(R.drawable.rewrite_ic_menu_edit);
                    cancelEditing();
                } else {
                    // Entering editing mode swaps the edit icon, hides refresh and settings, and
                    // shows the selection actions. It also forgets the tracked view holders, so
                    // checkAll only updates holders bound from this point on.
                    item.setIcon(R.drawable.ic_menu_edit_dark);
                    mRefreshMenuItem.setVisible(false);
                    mCheckAllMenuItem.setVisible(true);
                    mDeleteMenuItem.setVisible(true);
                    mReadMenuItem.setVisible(true);
                    if (mSettingMenuItem != null) {
                        mSettingMenuItem.setVisible(false);
                    }
                    adapter.allSelected = false;
                    adapter.viewHolders.clear();
                    editing = true;
                    adapter.notifyDataSetChanged();
                }
                return true;

            case R.id.ab_refresh:
                reloadInbox();
                return true;

            case R.id.ab_settings:
                // The settings item carries the intent that onCreateOptionsMenu built for it.
                startActivity(item.getIntent());
                return true;

            case R.id.menu_edit:
                getSelectedRecords(messagesToReadOrDelete, alertsToReadOrDelete, idsToDelete);

                // The nothing-selected dialog appears only when the selection set is empty; a
                // selection holding only header or status rows still takes this branch.
                if (alertsToReadOrDelete.length() > 0 || toBeReadOrDeleted.size() > 0) {
                    if (alertsToReadOrDelete.length() > 0) {
                        // Marks the selected alert types as viewed on the server; the response is
                        // ignored.
                        Api.AlertsSetViewed(alertsToReadOrDelete.toString(), true, 0, "", 0, VolleyListener.stringNoop);
                    }
                    if (messagesToReadOrDelete.length() > 0) {
                        Api.InboxMessagesMarkAsRead(messagesToReadOrDelete.toString(), VolleyListener.stringNoop);
                    }

                    // Selected messages are also marked read and saved to the local database.
                    for (RecyclerViewRow<InboxRowType> row : toBeReadOrDeleted) {
                        if (row.type == InboxRowType.MESSAGE) {
                            ((InboxMessage) row.data).setRead(true);
                            DatabaseUtil.update(row.data);
                        }
                    }

                    cancelEditing();
                    reloadInbox();

                } else {
                    showNothingSelectedDialogWindow(requireContext());
                }
                return true;

            case R.id.menu_trash:
                getSelectedRecords(messagesToReadOrDelete, alertsToReadOrDelete, idsToDelete);
                // Splitting an empty alert string yields one empty entry, but confirmationDialog
                // reads this set only when the alert string is non-empty.
                alertTypesToDelete.addAll(Arrays.asList(alertsToReadOrDelete.toString().split(",")));
                confirmationDialog(messagesToReadOrDelete, alertsToReadOrDelete, idsToDelete, alertTypesToDelete);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        isOnScreen = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isOnScreen = true;
    }

    /**
     * Starts a fresh load unless one is already running. Clearing the inbox update time makes
     * updateInbox fetch from the server again, and the refresh item shows a progress view until
     * onPostExecute removes it.
     */
    public void reloadInbox() {
        if (!PLUtil.asyncTaskIsRunning(mLoadInboxTask)) {
            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(R.layout.abs_refresh);
            }
            PLUtil.clearUpdatedTime(Resource.INBOX);
            mLoadInboxTask = new LoadInboxTask();
            mLoadInboxTask.execute();
        }
    }


    /**
     * Rebuilds the selection from allSelected: it checks or unchecks every tracked holder and,
     * when all are selected, adds every adapter row. Holders that are not tracked take their
     * checkbox state from toBeReadOrDeleted when they are bound.
     */
    public void checkAll() {
        toBeReadOrDeleted.clear();

        for (InboxViewHolder holder : adapter.viewHolders) {
            if (adapter.allSelected) {
                holder.selected.setChecked(true);
            } else {
                holder.selected.setChecked(false);
            }
        }

        if (adapter.allSelected) {
            List<RecyclerViewRow<InboxRowType>> rows = adapter.getRows();
            toBeReadOrDeleted.addAll(rows);
        }
    }

    /**
     * Called on each bind of an alert or message row. It tracks the holder once and, while editing
     * with all rows selected, runs checkAll again so a newly bound holder shows as checked.
     */
    private void updateViewHolder(List<InboxViewHolder> viewHolders, InboxViewHolder viewHolder) {
        if (!viewHolders.contains(viewHolder)) {
            viewHolders.add(viewHolder);
        }

        if (adapter.allSelected && editing) {
            checkAll();
        }
    }

    /**
     * Refreshes the stored messages from the server when the inbox resource is stale and reports
     * success. It blocks on the request, so it must run off the main thread; when the resource is
     * fresh it does nothing and returns true.
     */
    public boolean updateInbox() {
        if (PLUtil.isResourceStale(Resource.INBOX)) {
            try {
                // get message list
                final JSONArray messages = Api.InboxMessagesGet(new VolleyFuture<JSONArray>()).get();
                // save into database
                DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {

                    @Override
                    public Object databaseTransaction(Data data) throws SQLException {
                        Dao<InboxMessage, Integer> messageDao = data.getInboxMessages();

                        List<Integer> ids = new ArrayList<>();
                        JSONObject object;

                        // Null entries are skipped; for every other entry its messageID is
                        // collected and the object is passed to
                        // CommunityDataUtil.insertInboxMessage within the same transaction.
                        for (int i = 0; i < messages.length(); i++) {
                            object = messages.optJSONObject(i);
                            if (object != null) {
                                ids.add(object.optInt("messageID"));
                                CommunityDataUtil.insertInboxMessage(object, data);
                            }
                        }

                        // delete stored messages that are no longer in the fetched list
                        DeleteBuilder<InboxMessage, Integer> deleteBuilder = messageDao.deleteBuilder();
                        // Together with the inserts, this makes the stored table follow the
                        // fetched list: rows whose id is missing from the fetched list are
                        // deleted.
                        deleteBuilder.where().notIn("_id", ids);
                        deleteBuilder.delete();

                        // An SQLException thrown earlier in the block skips this line, so the
                        // resource stays stale.
                        PLUtil.setUpdatedTime(Resource.INBOX);
                        return null;
                    }
                });
            } catch (InterruptedException | ExecutionException e) {
                // Interruption or a failed request makes getInboxRows add the retrieval-error
                // text.
                return false;
            }
        }

        return true;
    }

    /**
     * Row kinds; onCreateViewHolder turns a view type back into one of these by ordinal.
     */
    private enum InboxRowType {
        HEADER, EMPTY, ALERT, MESSAGE
    }

    /**
     * Holds one alert category parsed from the alerts response; unviewedCount is shown as the
     * row's badge number.
     */
    private static class AlertTypeRow {

        public String alertType;
        public String description;
        public Integer unviewedCount;
        public String preview;
    }

    /**
     * Looks up only the views of its own row type, so the fields for other types stay null and
     * binding must not touch them.
     */
    private static class InboxViewHolder extends PLRecyclerViewHolder {
        public final InboxRowType type;
        public           TextView   alertType, detail, regarding, preview, date;
        public           CheckBox   selected;
        public           TextView   subject;
        public           ImageView  icon;
        private          View       topSeparator;
        private          ProfileIcon inboxIcon;
        private TextView initials;

        public InboxViewHolder(View itemView, InboxRowType type) {
            super(itemView);

            this.type = type;

            switch (type) {
                case HEADER:
                    detail = itemView.findViewById(R.id.header_text);
                    topSeparator = itemView.findViewById(R.id.header_top_separator);
                    break;

                case EMPTY:
                    detail = (TextView) itemView;
                    break;

                case ALERT:
                    alertType = itemView.findViewById(R.id.alert_type);
                    detail = itemView.findViewById(R.id.alert_new_count);
                    selected = itemView.findViewById(R.id.msg_selected);
                    preview = itemView.findViewById(R.id.alert_preview);
                    icon = itemView.findViewById(R.id.alert_icon);
                    break;

                case MESSAGE:
                    subject = itemView.findViewById(R.id.msg_subject);
                    regarding = itemView.findViewById(R.id.msg_regarding);
                    preview = itemView.findViewById(R.id.msg_preview);
                    date = itemView.findViewById(R.id.msg_date);
                    selected = itemView.findViewById(R.id.msg_selected);
                    initials = itemView.findViewById(R.id.message_initials);
                    inboxIcon = itemView.findViewById(R.id.inbox_profile_icon);
                    break;
            }
        }

        @Override
        public boolean shouldDecorate() {
            // Only alert and message rows get the list decoration; header and status rows do not.
            return type == InboxRowType.ALERT || type == InboxRowType.MESSAGE;
        }
    }

    /**
     * Keeps every bound alert and message holder in viewHolders so checkAll can flip their
     * checkboxes directly; allSelected records whether check-all is active.
     */
    private class InboxAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<InboxRowType>, InboxViewHolder> {
        private List<InboxViewHolder> viewHolders = new ArrayList<>();
        private boolean allSelected = false;

        public InboxAdapter(List<RecyclerViewRow<InboxRowType>> elements) {
            super(elements);
        }

        @Override
        public void onBindViewHolder(final InboxViewHolder holder, int position) {
            RecyclerViewRow<InboxRowType> row = getRow(position);

            switch (row.type) {
                case HEADER:
                    CharSequence headerText = row.getAsCharSequence();
                    holder.detail.setText(headerText);
                    // The top separator is hidden on the Alerts header, which comes first, and
                    // shown on the Inbox header that follows the alert rows.
                    holder.topSeparator.setVisibility(headerText.equals(getString(R.string.Alerts)) ? View.GONE : View.VISIBLE);

                case EMPTY:
                    holder.detail.setText(row.getAsCharSequence());
                    break;

                case ALERT:
                    AlertTypeRow data = (AlertTypeRow) row.data;
                    
                    holder.alertType.setText(data.description);

                    // Each known alert type gets its own icon and no preview line; any other type
                    // shows its description as the preview, with the graded icon.
                    switch(data.alertType) {
                        case "AssignmentGraded":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.assignment_graded);
                            break;
                        case "CafeteriaBalance":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.lunch_balance);
                            break;
                        case "ClassGradeDropped":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.grade_dropped);
                            break;
                        case "ClassGradeUpdate":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.grade_update);
                            break;
                        case "LowAssignmentScore":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.low_assignment);
                            break;
                        case "MissingAssignment":
                            holder.preview.setVisibility(View.GONE);
                            holder.icon.setImageResource(R.drawable.missing_assignment);
                            break;
                        default:
                            holder.preview.setVisibility(View.VISIBLE);
                            holder.preview.setText(data.description);
                            holder.icon.setImageResource(R.drawable.assignment_graded);
                            break;
                    }

                    // A null or zero count leaves the badge blank instead of showing 0.
                    if (data.unviewedCount == null || data.unviewedCount == 0) {
                        holder.detail.setText("");
                    } else {
                        holder.detail.setText(String.valueOf(data.unviewedCount));
                    }


                    // The checkbox state comes from toBeReadOrDeleted because holders are recycled
                    // between rows; outside editing mode the checkbox is cleared and hidden.
                    if (editing) {
                        holder.selected.setChecked(toBeReadOrDeleted.contains(row));
                        holder.selected.setVisibility(View.VISIBLE);
                    } else {
                        holder.selected.setChecked(false);
                        holder.selected.setVisibility(View.GONE);
                    }

                    updateViewHolder(viewHolders, holder);
                    break;

                case MESSAGE:
                    InboxMessage message = (InboxMessage) row.data;

                    // A message with no stored content triggers a single fetch; the row binds now
                    // with what is stored and redraws when getMessage finishes.
                    if (!PLUtil.validateString(message.getContent()) && !mInboxLoadingSet.contains(message.getId())) {
                        getMessage(message);
                    }

                    // bind the subject
                    holder.subject.setText(message.getSubject());

                    if (PLUtil.validateString(message.getPlainText())) {
                        // Runs of line breaks collapse into one, so "a\n\n\nb" previews as "a\nb".
                        holder.preview.setText(message.getPlainText().replaceAll("\n+", "\n"));
                    } else {
                        holder.preview.setText("");
                    }

                    DateTime messageDate = message.getDate();
                    // Joda pattern: abbreviated month, day of month, the literal " at ", then
                    // 12-hour time followed by the AM or PM marker.
                    holder.date.setText(messageDate.toString("MMM d' at 'h:mm aaa"));

                    // Read messages get a gray, normal-weight subject and unread ones a darker
                    // bold subject; both keep a white background.
                    if (message.getRead()) {
                        holder.subject.setTypeface(null, Typeface.NORMAL);
                        holder.subject.setTextColor(0xff767676);
                        holder.itemView.setBackgroundColor(PLUtil.getColor( R.color.White));
                    } else {
                        holder.subject.setTypeface(null, Typeface.BOLD);
                        holder.subject.setTextColor(0xff333333);
                        holder.itemView.setBackgroundColor(PLUtil.getColor( R.color.White));
                    }

                    // Same checkbox rule as for alert rows.
                    if (editing) {
                        holder.selected.setChecked(toBeReadOrDeleted.contains(row));
                        holder.selected.setVisibility(View.VISIBLE);
                    } else {
                        holder.selected.setChecked(false);
                        holder.selected.setVisibility(View.GONE);
                    }

                    // to set the pfp and initials
                    holder.inboxIcon.init(message.getRegardingInitials(), message.getRegardingPictureUrl(), message.getOrgThumbnailUrl());

                    updateViewHolder(viewHolders, holder);
                    break;
            }
        }

        @Override
        public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = null;
            // The view type is the ordinal of the row's InboxRowType.
            InboxRowType type = PLUtil.enumFromOrdinal(viewType, InboxRowType.class);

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

            if (view != null) {
                return new InboxViewHolder(view, type);
            }

            return null;
        }
    }

    /**
     * Runs getInboxRows in the background and installs the result as a new adapter on the main
     * thread.
     */
    private class LoadInboxTask extends AsyncTask<Void, Void, List<RecyclerViewRow<InboxRowType>>> {

        @Override
        protected List<RecyclerViewRow<InboxRowType>> doInBackground(Void... voids) {
            return getInboxRows();
        }

        @Override
        protected void onPostExecute(List<RecyclerViewRow<InboxRowType>> rows) {
            // Every load replaces the adapter, so its tracked view holders and allSelected flag
            // start fresh.
            adapter = new InboxAdapter(rows);
            setAdapter(adapter);
            showLoading(false);

            if (mRefreshMenuItem != null) {
                mRefreshMenuItem.setActionView(null);
            }

            if (mEditMenuItem != null) {
                mEditMenuItem.setVisible(rows.size() != 0);
            }

            // Removes active notifications whose type is one of the inbox alert types.
            ActiveNotification.deleteNotificationsWithTypes(AlertTrigger.AlertType.inboxAlertTypes());
        }

        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * Reloads the list whenever the inbox-changed broadcast arrives.
     */
    private class ReloadInboxBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("BROADCAST_INBOX_CHANGED")) {
                reloadInbox();
            }
        }
    }

    /**
     * Shows the edit and refresh items only while connected; items that were never created,
     * because the network was off when the menu was built, stay absent.
     */
    private class ConnectionUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean connected = PLUtil.isNetworkOn();

                if (mEditMenuItem != null) {
                    mEditMenuItem.setVisible(connected);
                }

                if (mRefreshMenuItem != null) {
                    mRefreshMenuItem.setVisible(connected);
                }
            }
        }
    }
}
