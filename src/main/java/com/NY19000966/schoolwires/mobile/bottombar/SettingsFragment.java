/*
 * Shows the app's settings screen as a RecyclerView list of typed rows, and turns each tap into an
 * action such as toggling an alert, picking a threshold or language, logging out, or opening
 * another screen. onCreate builds the first rows from login state, app type and intent extras,
 * then starts background tasks that load translation languages and alert triggers; their results
 * are spliced into the list by row ID. The alertTriggers map, filled by FetchAlertTriggers, is the
 * shared state that the alert rows, the threshold dialogs and UpdateTrigger all read and change.
 * Row lookups go through the adapter's ID index, so rows must be added and removed through the
 * adapter methods that keep that index in step with the list.
 */
package com.NY19000966.schoolwires.mobile.bottombar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.NY19000966.schoolwires.mobile.Api;
import com.NY19000966.schoolwires.mobile.PLUtil;
import com.NY19000966.schoolwires.mobile.PushNotificationDetailsActivity;
import com.NY19000966.schoolwires.mobile.R;
import com.NY19000966.schoolwires.mobile.SetupWizard;
import com.NY19000966.schoolwires.mobile.SourceSelection;
import com.NY19000966.schoolwires.mobile.SplashScreen;
import com.android.volley.toolbox.NetworkImageView;
import com.innovattic.font.FontEditText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.MCAParentActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.PLRecyclerViewFragment;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.UserDeliveryPreferences;
import net.dorrilin.common.tos.PrivacyBottomSheetDialog;
import net.dorrilin.common.util.Function;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLRecyclerViewHolder;
import net.dorrilin.rewrite.util.SdkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the base recycler fragment for listView, setAdapter, showLoading and the
 * onItemSelected tap callback, which dispatches on the tapped row's ID.
 */
public class SettingsFragment extends PLRecyclerViewFragment {

    /** Returns a link to the Google Play Store page for this app */
    public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=" + PLApplication.getContext().getPackageName();
    /**
     * The market: scheme link that rateThisApp tries first. Both links are built once, when the
     * class loads, from the application context's package name, so that context must already exist
     * by then.
     */
    private static final String MARKET_LINK = "market://details?id=" + PLApplication.getContext().getPackageName();

    /**
     * Alert triggers keyed by their alertType string, e.g. "CafeteriaBalance". FetchAlertTriggers
     * fills the map on a background thread, and the display, toggle and threshold code then reads
     * and mutates the same JSON objects on the UI thread. A later trigger with the same alertType
     * replaces an earlier one.
     */
    private Map<String,JSONObject> alertTriggers = new HashMap<>();
    private SettingsAdapter adapter;
    /**
     * Kept so that onDestroy can cancel the alert load; stays null when the user is not logged in
     * or this is the parent app.
     */
    private FetchAlertTriggers fetchTriggers;
    /**
     * Kept so that onDestroy can cancel the language load.
     */
    private FetchLanguages fetchLanguages;
    /**
     * Each entry maps "id" and "name" to strings from the languages response. FetchLanguages
     * replaces the whole list, and while it is empty changeLanguage shows an error or ignores the
     * tap.
     */
    private List<Map> languages = new ArrayList<>();
    /**
     * Share text for the user's event notes. The background thread in onCreate sets it only when
     * at least one note exists, and sendNotes sends it.
     */
    private String notes;
    /**
     * Position to scroll to after the alert-message dialog. It is set to the number of rows added
     * before the alerts header, so it is the header's index; a value of 0 skips the scroll.
     */
    private int scrollToRow = 0;
    /**
     * Taps on the version row since the last reset; the fifth tap opens the hidden menu and sets
     * it back to 0.
     */
    private int versionTappedCount = 0;

    /**
     * onCreateViewHolder reads the view type int as an ordinal of this enum, so each constant's
     * position picks its layout.
     */
    private enum RowType {
        HEADER,
        TEXT,
        TEXT_IMAGE,
        CHECKBOX,
        THRESHOLD,
        DETAIL,
        LOADING,
        VERSION,
        PUSHNOTIFICATION,
    }

    /**
     * One list row. The inherited type and data fields hold the row kind and its main text; id is
     * an Android resource ID used as the row's key; detail holds a type-specific extra: a Boolean
     * for CHECKBOX, a CharSequence for DETAIL and THRESHOLD, and a drawable resource int for
     * TEXT_IMAGE.
     */
    private static class SettingRow extends RecyclerViewRow<RowType> {

        /**
         * Must be unique within the adapter, because the adapter's index maps each id to exactly
         * one row and the tap dispatch switches on it.
         */
        private int id;
        private Object detail;

        /**
         * The Boolean goes into detail; isChecked and toggleChecked only act when it is non-null.
         */
        public static SettingRow checkboxRow(int id, CharSequence text, Boolean checked) {
            return new SettingRow(id, RowType.CHECKBOX, text, checked);
        }

        /**
         * The detail text is shown on the right of the row, e.g. the selected language or the
         * login ID.
         */
        public static SettingRow detailRow(int id, CharSequence text, CharSequence detailText) {
            return new SettingRow(id, RowType.DETAIL, text, detailText);
        }

        public static SettingRow headerRow(int id, CharSequence text) {
            return new SettingRow(id, RowType.HEADER, text);
        }

        public static SettingRow loadingRow(int id, CharSequence text) {
            // A null text falls back to the localized loading string.
            if (text == null)
                text = PLApplication.getContext().getString(R.string.loading);
            return new SettingRow(id, RowType.LOADING, text);
        }

        public static SettingRow textRow(int id, CharSequence text) {
            return new SettingRow(id, RowType.TEXT, text);
        }

        /**
         * The drawable resource ID is boxed into detail and read back by getDrawable.
         */
        public static SettingRow textDrawableRow(int id, CharSequence text, int drawableId) {
            return new SettingRow(id, RowType.TEXT_IMAGE, text, drawableId);
        }

        /**
         * The threshold text is stored already formatted for display, e.g. "70%" or "$5", not in
         * the form sent to the server.
         */
        public static SettingRow thresholdRow(int id, CharSequence text, CharSequence threshold) {
            return new SettingRow(id, RowType.THRESHOLD, text, threshold);
        }

        public static SettingRow versionRow(int id, CharSequence text) {
            return new SettingRow(id, RowType.VERSION, text);
        }

        /**
         * Every factory funnels through these two constructors; rows without an extra leave detail
         * null.
         */
        private SettingRow(int id, RowType type, Object data) {
            super(type, data);
            this.id = id;
        }

        private SettingRow(int id, RowType type, Object data, Object detail) {
            this(id, type, data);
            this.detail = detail;
        }

        /**
         * Each accessor checks the row type before casting detail or data, returning null, false
         * or 0 for other types, so binding a row never casts a field of the wrong kind.
         */
        public CharSequence getDetailText() {
            if (type == RowType.DETAIL)
                return (CharSequence)detail;
            return null;
        }

        /**
         * Ignored for rows that are not DETAIL, so a caller can pass any row without a type check.
         */
        public void setDetailText(CharSequence detailText) {
            if (type == RowType.DETAIL) {
                detail = detailText;
            }
        }

        /**
         * Unboxes detail for TEXT_IMAGE rows; other types give 0, which onBindViewHolder passes on
         * as the default image resource.
         */
        public int getDrawable() {
            if (type == RowType.TEXT_IMAGE)
                return (Integer)detail;
            return 0;
        }

        public CharSequence getHeader() {
            if (type == RowType.HEADER)
                return (CharSequence)data;
            return null;
        }

        public int getId() {
            return id;
        }

        /**
         * Returns data for every type except HEADER, whose text is read through getHeader instead.
         */
        public CharSequence getText() {
            if (type != RowType.HEADER)
                return (CharSequence)data;
            return null;
        }

        /**
         * Unlike the other setters, this one does not check the row type.
         */
        public void setText(CharSequence text) {
            data = text;
        }

        public CharSequence getThreshold() {
            if (type == RowType.THRESHOLD)
                return (CharSequence)detail;
            return null;
        }

        /**
         * Ignored for rows that are not THRESHOLD.
         */
        public void setThreshold(CharSequence threshold) {
            if (type == RowType.THRESHOLD) {
                detail = threshold;
            }
        }

        /**
         * False unless this is a CHECKBOX row whose detail holds a Boolean.
         */
        public boolean isChecked() {
            if (type == RowType.CHECKBOX && detail != null && detail instanceof Boolean)
                return (Boolean)detail;
            return false;
        }

        /**
         * Flips the stored Boolean, e.g. true becomes false; other rows are left unchanged. It
         * does not touch the alert trigger, which toggleAlertUpdate flips separately.
         */
        public void toggleChecked() {
            if (type == RowType.CHECKBOX && detail != null && detail instanceof Boolean)
                detail = !(Boolean)detail;
        }
    }

    /**
     * Keeps rowIDs, an id-to-row index, in step with the base list. Every add and remove override
     * updates both, and the add overrides also report the insertion to the RecyclerView.
     */
    private class SettingsAdapter extends PLRecyclerViewAdapter<SettingRow, SettingsViewHolder> {

        /**
         * Maps row id to row object. A second row with the same id replaces the first here while
         * both stay in the list.
         */
        private SparseArray<SettingRow> rowIDs = new SparseArray<>();

        /**
         * Indexes the starting rows by id before the adapter is used.
         */
        public SettingsAdapter(List<SettingRow> rows) {
            super(rows);
            for (SettingRow row : rows) {
                rowIDs.put(row.getId(), row);
            }
        }

        @Override
        public void add(SettingRow row) {
            super.add(row);
            rowIDs.put(row.getId(), row);
            // Reports the insertion at the list's last position, where the appended row now sits.
            notifyItemInserted(rows.size()-1);
        }

        @Override
        protected void add(int index, SettingRow row) {
            super.add(index, row);
            rowIDs.put(row.getId(), row);
            notifyItemInserted(index);
        }

        /**
         * Inserts the row directly below the row with afterRowId; e.g. a heading at index 3 puts
         * the new row at 4. When that id is unknown the row is appended at the end instead, and
         * false is returned.
         */
        public boolean addRowAfterId(SettingRow row, int afterRowId) {
            int header = indexOfId(afterRowId);
            if (header != -1) {
                add(header+1, row);
                return true;
            }
            else {
                add(row);
                return false;
            }
        }

        /**
         * Returns null for an id that was never added or has been removed.
         */
        public SettingRow getRowById(int id) {
            return rowIDs.get(id);
        }

        /**
         * Finds the row object by id and then scans the list for it, so the cost is linear. An
         * unknown id gives a null row, and with no null entries in the list indexOf returns -1.
         */
        public int indexOfId(int rowId) {
            SettingRow r = getRowById(rowId);
            return rows.indexOf(r);
        }

        /**
         * Header rows cannot be tapped; every other row type can.
         */
        @Override
        public boolean isRowEnabled(int i) {
            return getRow(i).type != RowType.HEADER;
        }

        /**
         * Fills only the views that the holder looked up for this row type; a view the holder did
         * not find stays null and is never touched here.
         */
        @Override
        public void onBindViewHolder(SettingsViewHolder viewHolder, int i) {
            SettingRow row = getRow(i);
            switch (row.type) {
                case CHECKBOX:
                    viewHolder.checkedTextView.setText(row.getText());
                    viewHolder.checkedTextView.setChecked(row.isChecked());
                    break;
                case DETAIL:
                    viewHolder.text1.setText(row.getText());
                    viewHolder.text2.setText(row.getDetailText());
                    break;
                case HEADER:
                    viewHolder.text1.setText(row.getHeader());
                    break;
                case LOADING:
                    viewHolder.text1.setText(row.getText());
                    break;
                case PUSHNOTIFICATION:
                    viewHolder.text1.setText(row.getText());
                    viewHolder.imageView.setDefaultImageResId(row.getDrawable());
                case TEXT:
                    viewHolder.text1.setText(row.getText());
                    break;
                case TEXT_IMAGE:
                    viewHolder.text1.setText(row.getText());
                    viewHolder.imageView.setDefaultImageResId(row.getDrawable());
                    // A null URL makes NetworkImageView show the default resource set just above,
                    // and drops any image a recycled view still held.
                    viewHolder.imageView.setImageUrl(null, null);
                    break;
                case THRESHOLD:
                    viewHolder.text1.setText(row.getText());
                    viewHolder.text2.setText(row.getThreshold());
                    break;
                case VERSION:
                    viewHolder.text1.setText(row.getText());
                    break;
            }
        }

        /**
         * Picks the layout for the row type read back from the view type ordinal; DETAIL and
         * PUSHNOTIFICATION share the right-detail layout.
         */
        @Override
        public SettingsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            SettingsViewHolder viewHolder = null;
            RowType type = PLUtil.enumFromOrdinal(i, RowType.class);
            LayoutInflater li = LayoutInflater.from(viewGroup.getContext());

            switch (type) {
                case CHECKBOX:
                    viewHolder = new SettingsViewHolder(li.inflate(R.layout.new_list_row_checkable_right, viewGroup, false), type);
                    break;
                case DETAIL:
                    viewHolder = new SettingsViewHolder(li.inflate(R.layout.new_list_row_oneline_rightdetail, viewGroup, false), type);
                    break;
                case HEADER:
                    viewHolder = new SettingsViewHolder(li.inflate(R.layout.new_list_header_light, viewGroup, false), type);
                    break;
                case LOADING:
                    viewHolder = new SettingsViewHolder(li.inflate(R.layout.list_row_loading, viewGroup, false), type);
                    break;
                case PUSHNOTIFICATION:
                    viewHolder = new SettingsViewHolder(li.inflate(R.layout.new_list_row_oneline_rightdetail, viewGroup, false), type);
                    break;
                case TEXT:
                    viewHolder = new SettingsViewHolder(li.inflate(R.layout.new_list_row_oneline, viewGroup, false), type);
                    break;
                case TEXT_IMAGE:
                    viewHolder = new SettingsViewHolder(li.inflate(R.layout.new_list_row_oneline_rightimage, viewGroup, false), type);
                    break;
                case THRESHOLD:
                    viewHolder = new SettingsViewHolder(li.inflate(R.layout.settings_threshold_row, viewGroup, false), type);
                    break;
                case VERSION:
                    viewHolder = new SettingsViewHolder(li.inflate(R.layout.list_row_centered_wrap, viewGroup, false), type);
                    break;
            }
            return viewHolder;
        }

        @Override
        public boolean remove(SettingRow settingRow) {
            // Drops the row from the id index before the base list removes it.
            rowIDs.remove(settingRow.getId());
            return super.remove(settingRow);
        }

        @Override
        public boolean removeAll(Collection<SettingRow> settingRows) {
            // Each row's id is dropped from the index before the base list removes the rows.
            for (SettingRow r : settingRows) {
                rowIDs.remove(r.getId());
            }
            return super.removeAll(settingRows);
        }

        /**
         * Removes by position straight from the backing list and reports that position. An unknown
         * id changes nothing and returns false.
         */
        public boolean removeRowById(int rowId) {
            int index = indexOfId(rowId);
            if (index != -1) {
                rows.remove(index);
                rowIDs.remove(rowId);
                notifyItemRemoved(index);
                return true;
            }
            return false;
        }
    }

    /**
     * Looks up only the views that its row type uses; fields for other types stay null, and
     * onBindViewHolder relies on the same type-to-field pairing.
     */
    private class SettingsViewHolder extends PLRecyclerViewHolder {

        CheckedTextView checkedTextView;
        final RowType rowType;
        TextView text1;
        TextView text2;
        ProgressBar progressBar;
        NetworkImageView imageView;

        SettingsViewHolder(View v, RowType type) {
            super(v);
            this.rowType = type;

            switch (type) {
                case CHECKBOX:
                    // For checkbox and plain text rows the inflated root is itself the widget, so
                    // it is cast rather than searched.
                    checkedTextView = (CheckedTextView)v;
                    break;
                case DETAIL:
                    text1 = (TextView)v.findViewById(android.R.id.text1);
                    text2 = (TextView)v.findViewById(R.id.detailText);
                    break;
                case HEADER:
                    text1 = (TextView)v;
                    break;
                case LOADING:
                    text1 = (TextView)v.findViewById(android.R.id.text1);
                    progressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
                    // Tints the loading spinner with the district primary color. requireContext
                    // needs the fragment to be attached when the holder is created.
                    progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(),R.color.district_primary_color), PorterDuff.Mode.SRC_IN);
                    break;
                case TEXT:
                    text1 = (TextView)v;
                    break;
                case TEXT_IMAGE:
                    text1 = (TextView)v.findViewById(android.R.id.text1);
                    imageView = (NetworkImageView)v.findViewById(R.id.image);
                    break;
                case THRESHOLD:
                    text1 = (TextView)v.findViewById(android.R.id.text1);
                    text2 = (TextView)v.findViewById(R.id.detailText);
                    break;
                case VERSION:
                    text1 = (TextView)v.findViewById(android.R.id.text1);
                    // Version rows get gray text on a transparent background, so they stand apart
                    // from the tappable rows.
                    text1.setTextColor(PLUtil.getColor(R.color.pl_gray));
                    v.setBackgroundColor(PLUtil.getColor(android.R.color.transparent));
            }
        }

        /**
         * Returns false for header and version rows, and for any row followed by a header or
         * threshold row. Otherwise it returns true, including for the last row. For example, an
         * enabled Low score checkbox followed by its threshold row is not decorated.
         */
        @Override
        public boolean shouldDecorate() {
            if (rowType == RowType.HEADER || rowType == RowType.VERSION)
                return false;
            SettingRow s = getNextItem(adapter);
            return (s == null || (s.type != RowType.HEADER && s.type != RowType.THRESHOLD));
        }
    }

    /**
     * Loads alert triggers off the UI thread into alertTriggers. Then, on the UI thread, it
     * replaces the loading row with either the alert rows or an error row.
     */
    private class FetchAlertTriggers extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONArray response;
            // Records whether the network was used; only a network load refreshes the stored
            // update time below.
            boolean fetched = true;
            try {
                // A stale cache always goes to the network. A fresh cache is used as is, unless
                // nothing is stored, in which case the network is called as well.
                if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS)) {
                    response = Api.AlertTriggersGet(new VolleyFuture<JSONArray>()).get();
                }
                else {
                    response = SettingsManager.getJsonArray(Setting.AlertTriggers);
                    fetched = response == null;
                    if (response == null) {
                        response = Api.AlertTriggersGet(new VolleyFuture<JSONArray>()).get();
                    }
                }
            }
            catch (InterruptedException | ExecutionException e) {
                // An interrupted or failed request ends the task with false and leaves both the
                // cache and the map untouched.
                return false;
            }

            // Whichever source was used, the list is written back to the cache; the update time is
            // refreshed only when the list came from the network.
            SettingsManager.setJsonArray(Setting.AlertTriggers, response);
            if (fetched) {
                PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.ALERT_TRIGGERS);
            }
            // Each trigger object is stored under its alertType, so a later duplicate alertType
            // overwrites an earlier one.
            for (int i=0; i<response.length(); i++) {
                JSONObject trigger = response.optJSONObject(i);
                alertTriggers.put(trigger.optString("alertType"), trigger);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The loading placeholder goes first in both outcomes. Because AsyncTask calls
            // onCancelled instead, this does not run after onDestroy has cancelled the task.
            adapter.removeRowById(R.id.loading);
            if (result) {
                displayAlertSettings();
            }
            else {
                // On failure, the error text row is placed directly under the Alerts heading.
                adapter.addRowAfterId(SettingRow.textRow(R.id.error,getString(R.string.error_loading_alerts)),R.id.heading_alerts);
            }
        }
    }

    /**
     * Loads translation languages into the languages list, reusing the cache unless it is missing
     * or stale. A failed network load ends the task with false and leaves the list as it was.
     */
    private class FetchLanguages extends AsyncTask<Void,Void,Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONArray response = SettingsManager.getJsonArray(Setting.TranslationLanguages);

            if (response == null || PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.TRANSLATION_LANGUAGES)) {
                // Reports progress before the blocking network call, so the translation row reads
                // as loading while it waits.
                publishProgress();
                VolleyFuture<JSONArray> future = Api.TranslationLanguages(new VolleyFuture<JSONArray>());
                response = future.getOrNull();
                if (response == null)
                    return false;

                // Only a successful network response is written to the cache and stamps the update
                // time.
                SettingsManager.setJsonArray(Setting.TranslationLanguages, response);
                PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.TRANSLATION_LANGUAGES);
            }

            // The list is replaced rather than appended to, so a repeated load never duplicates
            // entries.
            languages = new ArrayList<>();
            for (int i=0; i<response.length(); i++) {
                JSONObject language = response.optJSONObject(i);

                Map<String,String> map = new HashMap<>();
                map.put("id",language.optString("id"));
                map.put("name",language.optString("name"));
                languages.add(map);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs for both results, so the translation row's loading text is always replaced with
            // the saved or device language name.
            setLanguageName();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

            // Runs on the UI thread; it does nothing when the translation row is absent.
            int row = adapter.indexOfId(R.id.translation);
            if (row != -1) {
                adapter.getRow(row).setDetailText(getString(R.string.loading));
                adapter.notifyItemChanged(row);
            }
        }
    }

    /**
     * Run through PLUtil.execute after any toggle or threshold change. It rewrites the cached
     * trigger list from the whole map, then sends the one changed trigger to the server.
     */
    private class UpdateTrigger implements Runnable {

        JSONObject trigger;

        public UpdateTrigger(JSONObject trigger) {
            this.trigger = trigger;
        }

        @Override
        public void run() {
            // Update the cached version in SettingsManager
            JSONArray triggers = new JSONArray();
            // Iterates the HashMap's values, so the cached array follows map order, not the order
            // the server sent.
            for (JSONObject json : alertTriggers.values()) {
                triggers.put(json);
            }
            SettingsManager.setJsonArray(Setting.AlertTriggers,triggers);

            // Update the server
            PLUtil.analyticsTrackEvent("Alert Settings - " + trigger.optString("shortDescription"), "Toggle alert " + (trigger.optBoolean("mobile")? "on" : "off"));
            // Sends the trigger's enabled flag, and its threshold only when the trigger has that
            // key; otherwise the threshold is null.
            Api.AlertTriggersPut(trigger.optString("alertType"), trigger.optBoolean("mobile"), trigger.has("threshold")? trigger.optString("threshold") : null, null);
            // For these two alert types a second update also sends the followed inbox ID set,
            // converted to a list.
            if ("NewMessage".equals(trigger.optString("alertType")) || "OrgStatusChange".equals(trigger.optString("alertType"))) {
                Api.AlertTriggersPut(trigger.optString("alertType"), trigger.optBoolean("mobile"), null, PLUtil.newArrayList(SettingsManager.getIntegerSet(Setting.InboxFollowing)));
            }
        }
    }

    /**
     *  Launches the district change dialog when the "Change District" option is selected.
     */
    public void changeDistrict() {
        // On Yes, this resets the home-API flag and sets the interface skin and font color to
        // fixed values before PLUtil.changeDistrict takes over. No just closes the dialog.
        PLUtil.getAlertDialogBuilder(requireContext()).setTitle(R.string.are_you_sure).setMessage(R.string.Are_you_sure_you_want_change_districts).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PLUtil.analyticsTrackEvent((MCAParentActivity) requireActivity(), "Change district");
                PLUtil.setIsHomeApiCalled(false);
                PLUtil.setInterfaceSkin("#000000");
                PLUtil.setFontColor("#FFFFFFFF");
                PLUtil.changeDistrict((MCAParentActivity)requireActivity());
            }
        }).setNegativeButton(android.R.string.no, null).show();

    }

    /**
     * The settings_privacy argument is set to true for the bottom sheet, which is shown through
     * the child fragment manager so it belongs to this fragment.
     */
    public void showPrivacyPolicySheet() {

        final PrivacyBottomSheetDialog privacyBottomSheet = new PrivacyBottomSheetDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("settings_privacy", true);
        privacyBottomSheet.setArguments(bundle);
        privacyBottomSheet.show(getChildFragmentManager(),
                "PrivacyBottomSheetDialog");

    }
    /**
     * Displays a dialog of languages available for translation.
     */
    public void changeLanguage() {
        // With no languages, a tap is silently ignored while the translation row is missing or
        // still shows the loading text. Once loading has finished, an empty list means the load
        // failed, so an error dialog is shown instead.
        if (languages.size() == 0) {
            CharSequence languageName = getLanguageName();
            if (languageName == null || languageName.toString().equals(getString(R.string.loading)))
                return;

            PLUtil.getAlertDialogBuilder(requireContext()).setMessage(R.string.error_occurred).setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        // The locale is captured before the dialog opens; its language code is the fallback
        // current ID when none has been saved.
        final Locale curLocale = PLApplication.getContext().getResources().getConfiguration().locale;

        List<String> languageLabel = new ArrayList<>();
        for (Map language : languages) {
            languageLabel.add((String)language.get("name"));
        }

        // The labels keep the order of the languages list, so the dialog's which index picks the
        // matching entry.
        final String[] labels = languageLabel.toArray(new String[languageLabel.size()]);
        PLUtil.getAlertDialogBuilder(requireContext()).setTitle(getString(R.string.Select_language)).setItems(labels, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When no valid ID has been saved, the locale's language code is used instead,
                // e.g. "en".
                String curLanguageId = SettingsManager.getString(Setting.SelectedLanguageID, "");
                if (!PLUtil.validateString(curLanguageId))
                    curLanguageId = curLocale.getLanguage();

                Map language = languages.get(which);
                String newLanguageId = (String)language.get("id");
                // The choice is saved before the comparison, so picking the current language
                // rewrites the same values and skips the restart.
                SettingsManager.setString(Setting.SelectedLanguageID, newLanguageId);
                SettingsManager.setString(Setting.SelectedLanguageName, (String)language.get("name"));

                // A real change wipes the database, the cached home screen file, the update times
                // and the home-info settings, so all content reloads in the new language, and then
                // restarts the app.
                if (!curLanguageId.equals(newLanguageId)) {
                    // Refreshes the row and returns the new name, which is passed to analytics.
                    String translateTo = setLanguageName();
                    PLUtil.analyticsTrackEvent((MCAParentActivity) requireActivity(), "Auto translate", translateTo);
                    DatabaseUtil.clearDatabase();
                    PLApplication.getContext().deleteFile("home_screen.json");
                    PLUtil.clearUpdatedTimes();

                    SettingsManager.delete(Setting.LastHomeInfoRequestDateTime);
                    SettingsManager.delete(Setting.MarqueeEntryIDs);
                    SettingsManager.delete(Setting.RequestedHomeInfoAfterLoggingIn);

                    SettingsManager.setBoolean(Setting.ReturnSelectedSources, true);
                    SdkUtil.INSTANCE.setTranslationLanguage(newLanguageId);

                    restart();
                }
            }
        }).setNegativeButton(getString(R.string.cancel), null).create().show();

    }

    /** Restarts the app after language is selected */
    public void restart() {

        // Clears the home-API flag so the restarted flow calls it again. FLAG_ACTIVITY_CLEAR_TOP
        // finishes any activities above an existing splash screen in the task, and this activity
        // is finished explicitly.
        PLUtil.setIsHomeApiCalled(false);

        Intent restart = new Intent(requireActivity(), SplashScreen.class);
        restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(restart);
        requireActivity().finish();
    }

    /**
     * Displays alert settings section. Displays alert categories and whether it's enabled as well
     * as whether there are any threshold options available for that category.
     */
    public void displayAlertSettings() {
        // we need to insert alert triggers after this row
        int afterRowId = adapter.indexOfId(R.id.heading_alerts);
        // Stays false when neither the delivery row nor any trigger is present, and then the empty
        // Alerts heading is removed below.
        boolean hasAlertRows = false;

        // first, the delivery profile
        if (PLUtil.isLoggedIn() && PLUtil.checkPermission("editMyDeliveryPreferences")) {
            adapter.add(++afterRowId, SettingRow.textRow(R.id.edit_delivery_preferences, getString(R.string.edit_delivery_preferences)));
            hasAlertRows = true;
        }

        JSONObject trigger = alertTriggers.get("Attendance");
        if (trigger != null) {
            adapter.add(++afterRowId, SettingRow.checkboxRow(R.id.alert_attendance, getString(R.string.Attendance), trigger.optBoolean("mobile")));
            hasAlertRows = true;
        }

        trigger = alertTriggers.get("MissingAssignment");
        if (trigger != null) {
            adapter.add(++afterRowId, SettingRow.checkboxRow(R.id.alert_missing_assignment, getString(R.string.Missing_Assignments), trigger.optBoolean("mobile")));
            hasAlertRows = true;
        }

        trigger = alertTriggers.get("ClassGradeDropped");
        if (trigger != null) {
            boolean on = trigger.optBoolean("mobile");
            adapter.add(++afterRowId, SettingRow.checkboxRow(R.id.alert_class_grade_dropped, getString(R.string.Class_grade_drop), on));
            // A threshold row is added only when the alert is on, directly under its checkbox;
            // toggleAlertUpdate later adds or removes it as the alert is switched.
            if (on) adapter.add(++afterRowId, getAlertThresholdRow("ClassGradeDropped"));
            hasAlertRows = true;
        }

        trigger = alertTriggers.get("LowAssignmentScore");
        if (trigger != null) {
            boolean on = trigger.optBoolean("mobile");
            adapter.add(++afterRowId, SettingRow.checkboxRow(R.id.alert_low_score, getString(R.string.Low_score), on));
            if (on) adapter.add(++afterRowId, getAlertThresholdRow("LowAssignmentScore"));
            hasAlertRows = true;
        }

        trigger = alertTriggers.get("ClassGradeUpdate");
        if (trigger != null) {
            adapter.add(++afterRowId, SettingRow.checkboxRow(R.id.alert_class_grade_update, getString(R.string.Class_grade_update), trigger.optBoolean("mobile")));
            hasAlertRows = true;
        }

        trigger = alertTriggers.get("AssignmentGraded");
        if (trigger != null) {
            adapter.add(++afterRowId, SettingRow.checkboxRow(R.id.alert_assignment_graded, getString(R.string.Assignment_graded), trigger.optBoolean("mobile")));
            hasAlertRows = true;
        }

        trigger = alertTriggers.get("CafeteriaBalance");
        if (trigger != null) {
            boolean on = trigger.optBoolean("mobile");
            adapter.add(++afterRowId, SettingRow.checkboxRow(R.id.alert_cafeteria_balance, getString(R.string.Cafeteria_balance), on));
            if (on) adapter.add(++afterRowId, getAlertThresholdRow("CafeteriaBalance"));
            hasAlertRows = true;
        }

        trigger = alertTriggers.get("ReachNotification");
        if (trigger != null) {
            adapter.add(++afterRowId, SettingRow.checkboxRow(R.id.alert_two_way_communication, getString(R.string.Two_Way_Communication), trigger.optBoolean("mobile")));
            // This alert's threshold row carries an empty threshold text, and tapping it has no
            // case in onItemSelected.
            if (trigger.optBoolean("mobile"))
                adapter.add(++afterRowId, getAlertThresholdRow("ReachNotification"));
            hasAlertRows = true;
        }

        if (!hasAlertRows) {
            adapter.removeRowById(R.id.heading_alerts);
        }
    }

    /** Shows all available delivery settings for this user */
    public void editDeliverySettings() {
        // Passes the user's account ID so the preferences screen knows whose settings to edit.
        Intent edit = new Intent(requireContext(), UserDeliveryPreferences.class);
        edit.putExtra("accountID", PLUtil.getMyAccountID());
        startActivity(edit);
    }

    /**
     * Launches the Source Selection activity.
     */
    public void followSchools() {
        // When the hosting activity was opened from the inbox, only the NOTIFICATIONS source type
        // is offered; otherwise every SourceType name is passed. The title uses the lower-cased
        // org label.
        Intent intent = new Intent(requireContext(), SourceSelection.class);
        if (requireActivity().getIntent().hasExtra("fromInbox"))
            intent.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.NOTIFICATIONS}));
        else
            intent.putStringArrayListExtra("types", PLUtil.enumNames(SourceSelection.SourceType.class));
        intent.putExtra("title",getString(R.string.Follow_placeholder,PLUtil.getOrgLabel(true).toLowerCase()));
        startActivity(intent);
    }

    /**
     ** Returns the alert threshold row for a specific trigger if that trigger has threshold options.
     *
     * @param alertType Trigger to get threshold for
     * @return Alert threshold row or null if trigger is not in list or doesn't have threshold options
     */
    private SettingRow getAlertThresholdRow(String alertType) {
        // Formats the stored threshold for display: LowAssignmentScore "70" becomes "70%",
        // CafeteriaBalance "5" becomes "$5", and ClassGradeDropped is shown raw. An absent trigger
        // or an alert type with no case gives null.
        JSONObject trigger = alertTriggers.get(alertType);
        if (trigger != null) {
            switch (alertType) {
                case "ClassGradeDropped":
                    return SettingRow.thresholdRow(R.id.alert_threshold_cgd, getString(R.string.Grade_drops_below), trigger.optString("threshold"));

                case "LowAssignmentScore":
                    return SettingRow.thresholdRow(R.id.alert_threshold_ls, getString(R.string.Assignment_score_below), trigger.optString("threshold") + "%");

                case "CafeteriaBalance":
                    return SettingRow.thresholdRow(R.id.alert_threshold_cb, getString(R.string.Balance_drops_below), "$" + trigger.optString("threshold"));

                case "ReachNotification":
                    return SettingRow.thresholdRow(R.id.alert_threshold_twc, getString(R.string.Settings_All), "");
            }
        }
        return null;
    }

    /**
     * Returns the name of the currently selected language.
     *
     * @return The name of the currently selected language
     */
    public CharSequence getLanguageName() {
        // Reads the translation row's detail text, which may be the loading string. It is null
        // when there is no translation row, as in the parent app or when opened from the inbox.
        SettingRow row = adapter.getRowById(R.id.translation);
        return (row != null)?row.getDetailText() : null;
    }

    /**
     * Logs the user out and navigates to the home screen.
     */
    public void logout() {
        // On Yes, this clears the auth token, hands the cleared value to the SDK, broadcasts
        // BROADCAST_LOG_OUT and returns to the home screen. The log lines record only whether a
        // token is set, before and after.
        PLUtil.getAlertDialogBuilder(requireContext()).setTitle(R.string.are_you_sure).setMessage(R.string.Are_you_sure_you_want_to_log_out).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PLUtil.analyticsTrackEvent((MCAParentActivity) requireActivity(), "Log out");
                Log.e("SettingsFragment", "getAuthToken before - " + (PLUtil.getAuthToken() != null ? "set" : "null"));
                PLUtil.setAuthToken(null);
                // Passes the token as read back after clearing, so the SDK gets whatever PLUtil
                // now returns.
                SdkUtil.INSTANCE.setLoginToken(PLUtil.getAuthToken());
                // send a log out broadcast
                Intent intent = new Intent("BROADCAST_LOG_OUT");
                // setPackage limits delivery of the broadcast to receivers in this app.
                intent.setPackage(PLApplication.getContext().getPackageName());
                getActivity().sendBroadcast(intent);

                Log.e("SettingsFragment", "getAuthToken after - " + (PLUtil.getAuthToken() != null ? "set" : "null"));
                navigateToHomeScreen();
            }
        }).setNegativeButton(android.R.string.no, null).show();
    }

    /** Navigates to the Home Screen */
    public void navigateToHomeScreen() {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing BottomBarActivity forward by finishing the
        // activities above it; this method does not finish anything itself.
        Intent restart = new Intent(requireActivity(), BottomBarActivity.class);
        restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(restart);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set title to Settings
        if (requireActivity() instanceof BottomBarActivity)
            ((BottomBarActivity)requireActivity()).setActionBarTitle("Settings");

        // The loading state covers the building of the rows and is turned off once the adapter is
        // set.
        showLoading(true);
        setHasOptionsMenu(true);

        // Opening from the inbox hides the translation, misc, logout, district, app and version
        // rows, so only the follow and alert rows remain.
        final boolean fromInbox = requireActivity().getIntent().hasExtra("fromInbox");

        final boolean isParentApp = PLUtil.isParentApp();

        List<SettingRow> rows = new ArrayList<>();

        // The follow, setup wizard and alert rows exist only outside the parent app.
        if (!isParentApp) {
            if (PLUtil.isPublicInfoEnabled())
                rows.add(SettingRow.textRow(R.id.follow_schools, getString(R.string.Follow_placeholder, PLUtil.getOrgLabel(true).toLowerCase())));

            if (PLUtil.isDeveloperMode()) {
                rows.add(SettingRow.textRow(R.id.setup_wizard, getString(R.string.Setup_Wizard)));
            }

            if (PLUtil.isLoggedIn()) {
                // scrollToRow takes the index at which the Alerts heading is about to be added;
                // e.g. with the follow and setup wizard rows already present it is 2.
                if (requireActivity().getIntent().hasExtra("alertMessage")) {
                    scrollToRow = rows.size();
                    String alertMessage = requireActivity().getIntent().getStringExtra("alertMessage");
                    PLUtil.getAlertDialogBuilder(requireContext()).setMessage(alertMessage).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (scrollToRow != 0) {
                                listView.smoothScrollToPosition(scrollToRow);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }).show();
                }

                rows.add(SettingRow.headerRow(R.id.heading_alerts, getString(R.string.Alerts)));
                // A placeholder that FetchAlertTriggers removes when it finishes, replacing it
                // with alert rows or an error row.
                rows.add(SettingRow.loadingRow(R.id.loading, getString(R.string.loading)));
            }
        }

        if (!fromInbox) {
            if (!isParentApp) {
                rows.add(SettingRow.headerRow(R.id.heading_translation, getString(R.string.Auto_translate)));
                // Starts with empty detail text; setLanguageName fills it in later in onCreate.
                rows.add(SettingRow.detailRow(R.id.translation, getString(R.string.Select_language), ""));

                rows.add(SettingRow.headerRow(R.id.heading_misc, getString(R.string.misc)));
            }

            if (PLUtil.isLoggedIn())
                rows.add(SettingRow.detailRow(R.id.logout, getString(R.string.Log_out), PLUtil.getLoginID()));

            if (!PLUtil.isBranded())
                rows.add(SettingRow.textRow(R.id.change_district, getString(R.string.change_district)));

            // Check event notes in a separate thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int notesCount = PLUtil.getEventNotesCount();
                    if (notesCount > 0) {
                        notes = PLUtil.getEventNotesShareString();
                        final SettingRow notesRow = SettingRow.detailRow(R.id.notes, getString(R.string.Send_my_event_notes), getString(R.string.placeholder_notes, notesCount));
                        // The row goes into the adapter on the UI thread, before the rate row.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Inserting at the rate row's index places the notes row directly
                                // above it. Because the post goes to the main looper, it runs
                                // after onCreate has returned and the adapter has been assigned.
                                adapter.add(adapter.indexOfId(R.id.rate_app), notesRow);
                            }
                        });
                    }
                }
            }).start();

            // These icon rows, the privacy row and the version row are always the last rows when
            // not opened from the inbox.
            rows.add(SettingRow.textDrawableRow(R.id.rate_app, getString(R.string.Rate_this_app), R.drawable.star_bar));
            rows.add(SettingRow.textDrawableRow(R.id.share_app, getString(R.string.Share_this_app), R.drawable.ic_menu_share_dark));
            rows.add(SettingRow.textDrawableRow(R.id.manage_app, getString(R.string.Manage_App), R.drawable.ic_menu_edit_dark));
            rows.add(SettingRow.textDrawableRow(R.id.manage_app_push, getString(R.string.MENU_SETTINGS_TITLE_PUSHNOTIFICATIONS), R.drawable.ic_menu_push_dark));
            rows.add(SettingRow.textRow(R.id.privacy_policy, getString(R.string.privacy_policy_txt)));
            rows.add(SettingRow.versionRow(R.id.version, PLUtil.getFormattedVersionString()));
        }

        // From here on, rows change only through the adapter, which keeps its id index in step.
        adapter = new SettingsAdapter(rows);
        setAdapter(adapter);
        showLoading(false);

        // Load languages and alerts when this is not the parent app
        if (!isParentApp) {
            // network is not available, alert user
            if (!PLUtil.isNetworkOn()) {
                final Dialog dlg = PLUtil.getAlertDialogBuilder(requireContext()).setTitle(R.string.error).setMessage(getString(R.string.settings_not_available_without_internet)).setNeutralButton(R.string.ok, null).show();
                // The dialog cannot be closed by touching outside it, so the user must press OK or
                // back.
                dlg.setCanceledOnTouchOutside(false);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dlg.dismiss();
                    }
                });
            }

            // Shows the saved or device language at once, before the language task runs.
            setLanguageName();

            // Each task is assigned to its field as it starts, so onDestroy can cancel it.
            PLUtil.executePooledAsyncTask(fetchLanguages = new FetchLanguages());

            // Alert triggers are fetched only for a logged-in user, matching the Alerts heading
            // and loading row added above.
            if (PLUtil.isLoggedIn())
                PLUtil.executePooledAsyncTask(fetchTriggers = new FetchAlertTriggers());
        }
    }

    @Override
    public void onDestroy() {
        // cancel(false) lets a running background step finish but skips onPostExecute, so no rows
        // are changed after destruction.
        if (fetchTriggers != null)
            fetchTriggers.cancel(false);
        if (fetchLanguages != null)
            fetchLanguages.cancel(false);
        super.onDestroy();
    }


    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id) {

        // Dispatches on the row's ID, not its position. IDs without a case, such as headers, the
        // loading and error rows and the two-way communication threshold row, do nothing. A
        // thresholdRowId of 0 means the alert has no threshold row.
        SettingRow row = adapter.getRow(position);
        switch (row.id) {
            case R.id.alert_assignment_graded:
                toggleAlertUpdate(R.id.alert_assignment_graded, "AssignmentGraded", 0);
                break;

            case R.id.alert_attendance:
                toggleAlertUpdate(R.id.alert_attendance, "Attendance", 0);
                break;

            case R.id.alert_cafeteria_balance:
                toggleAlertUpdate(R.id.alert_cafeteria_balance, "CafeteriaBalance", R.id.alert_threshold_cb);
                break;

            case R.id.alert_class_grade_dropped:
                toggleAlertUpdate(R.id.alert_class_grade_dropped, "ClassGradeDropped", R.id.alert_threshold_cgd);
                break;

            case R.id.alert_class_grade_update:
                toggleAlertUpdate(R.id.alert_class_grade_update, "ClassGradeUpdate", 0);
                break;

            case R.id.alert_low_score:
                toggleAlertUpdate(R.id.alert_low_score, "LowAssignmentScore", R.id.alert_threshold_ls);
                break;

            case R.id.alert_missing_assignment:
                toggleAlertUpdate(R.id.alert_missing_assignment, "MissingAssignment", 0);
                break;

            case R.id.alert_threshold_cb:
                setCafeteriaBalanceThreshold();
                break;

            case R.id.alert_threshold_cgd:
                setClassGradeDropThreshold();
                break;

            case R.id.alert_two_way_communication:
                toggleAlertUpdate(R.id.alert_two_way_communication, "ReachNotification", R.id.alert_threshold_twc);
                break;

            case R.id.alert_threshold_ls:
                setLowScoreThreshold();
                break;

            case R.id.change_district:
                changeDistrict();
                break;

            case R.id.edit_delivery_preferences:
                editDeliverySettings();
                break;

            case R.id.follow_schools:
                followSchools();
                break;

            case R.id.logout:
                logout();
                break;

            case R.id.manage_app:
                openDeviceSettings();
                break;

            case R.id.manage_app_push:
                manageAppPush();
                break;

            case R.id.notes:
                sendNotes();
                break;

            case R.id.privacy_policy:
                showPrivacyPolicySheet();
                break;

            case R.id.rate_app:
                rateThisApp();
                break;

            case R.id.setup_wizard:
                startSetupWizard();
                break;

            case R.id.share_app:
                shareThisApp();
                break;

            case R.id.translation:
                changeLanguage();
                break;

            case R.id.version:
                versionTapped();
                break;
        }
    }

    /**
     * Launches the device settings menu for the app.
     */
    public void openDeviceSettings() {
        // The package: URI opens this app's page in the system application settings.
        String packageName = PLApplication.getContext().getPackageName();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
    }

    /**
     * Launching the push notification Activity
     */
    public void manageAppPush() {
        String packageName = PLApplication.getContext().getPackageName();
        // Opens the in-app push notification details screen.
        Intent intent = new Intent(requireContext(), PushNotificationDetailsActivity.class);
        startActivity(intent);
    }

    /**
     * Launches the Google Play Store to rate the app.
     */
    public void rateThisApp() {
        // Tries the market: link first; when no installed app handles it, startActivity throws
        // ActivityNotFoundException and the web link is opened instead.
        PLUtil.analyticsTrackEvent((MCAParentActivity) requireActivity(), "Rate this app");
        try {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK));
            startActivity(rateIntent);
        }
        catch (ActivityNotFoundException e) {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_LINK));
            startActivity(rateIntent);
        }
    }

    /**
     * Displays selectable options for alert triggers.
     * @param trigger The trigger
     * @param titleResId Resource ID of dialog title
     * @param items List of items in the dialog
     * @param rowId ID of the row on the setting activity
     * @param sub Function to call with threshold value to transform it to store as threshold in backend
     * @see #setCafeteriaBalanceThreshold()
     * @see #setClassGradeDropThreshold()
     * @see #setLowScoreThreshold()
     */
    public void selectAlertThreshold(final JSONObject trigger, int titleResId, final String[] items, final int rowId, final Function<String,String> sub) {
        // On a pick, the row shows the label as chosen, sub converts it to the stored form, e.g.
        // "$5" becomes "5", and UpdateTrigger runs via PLUtil.execute. A JSONException is logged
        // and the update still runs with the trigger as it stands.
        PLUtil.getAlertDialogBuilder(requireContext()).setTitle(titleResId).setNegativeButton(android.R.string.cancel, null).setItems((CharSequence[])items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String threshold = items[which];
                    setThreshold(rowId, threshold);

                    if (sub != null)
                        threshold = sub.apply(threshold);

                    trigger.put("threshold", threshold);
                }
                catch (JSONException e) {
                    PLLog.error("Error saving threshold", e);
                }
                PLUtil.execute(new UpdateTrigger(trigger));
            }
        }).show();
    }

    /**
     * Shares a user's set of notes from the parent portal with another app.
     */
    public void sendNotes() {
        // Shares the notes as plain text through a chooser; FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        // marks the target activity to be cleared when the task is reset.
        PLUtil.analyticsTrackEvent((MCAParentActivity) requireActivity(), "Share notes");
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.putExtra(Intent.EXTRA_TEXT,notes);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.Send_using)));
    }

    /** Displays cafeteria balance threshold options in a dialog */
    public void setCafeteriaBalanceThreshold() {
        JSONObject trigger = alertTriggers.get("CafeteriaBalance");
        // The options are fixed, and the function below strips the "$" so that e.g. "$10" is
        // stored as "10".
        String[] items = {"$0","$1","$2","$5","$10","$20"};
        selectAlertThreshold(trigger, R.string.Balance_drops_below, items, R.id.alert_threshold_cb, new Function<String,String>() {

            @Override
            public String apply(String s) {
                return (s != null)? s.replace("$","") : null;
            }
        });
    }

    /** Displays class grade drop threshold options in a dialog */
    public void setClassGradeDropThreshold() {
        JSONObject trigger = alertTriggers.get("ClassGradeDropped");
        // The options come from the trigger's own "thresholds" array, and a null sub stores the
        // picked label unchanged.
        JSONArray array = trigger.optJSONArray("thresholds");
        List<String> thresholds = PLUtil.stringListFromJSONArray(array);
        String[] items = thresholds.toArray(new String[thresholds.size()]);
        selectAlertThreshold(trigger, R.string.threshold_grade, items, R.id.alert_threshold_cgd, null);
    }

    /**
     * Sets the display string for the language setting.
     * @return The display name's value
     */
    public String setLanguageName() {
        // Uses the saved language name, or else the device locale's display language, e.g.
        // "English". The row is updated when present, and the name is returned either way.
        String languageName = SettingsManager.getString(Setting.SelectedLanguageName, "");
        if (languageName.length() == 0) {
            Locale defaultLocale = Locale.getDefault();
            languageName = defaultLocale.getDisplayLanguage();
        }
        int translation = adapter.indexOfId(R.id.translation);
        if (translation != -1) {
            SettingRow translationRow = adapter.getRow(translation);
            translationRow.setDetailText(languageName);
            adapter.notifyItemChanged(translation);
        }
        return languageName;
    }

    /** Displays low assignment score threshold options in a dialog */
    public void setLowScoreThreshold() {
        JSONObject trigger = alertTriggers.get("LowAssignmentScore");
        List<String> items = new ArrayList<>();
        // Builds 51 options from 100% down to 50% in steps of one; the function below strips "%"
        // so that e.g. "85%" is stored as "85".
        for (int i = 0; i < 51; i++) {
            items.add((100 - i) + "%");
        }
        selectAlertThreshold(trigger, R.string.threshold_score, items.toArray(new String[items.size()]), R.id.alert_threshold_ls, new Function<String,String>() {

            @Override
            public String apply(String s) {
                return (s != null)? s.replace("%","") : null;
            }
        });
    }

    /**
     * Sets the threshold value for an alert trigger
     * @param rowId The original row ID for the alert trigger in the setting activity
     * @param text Text describing the threshold value
     */
    private void setThreshold(int rowId, CharSequence text) {
        // Does nothing when no row with that ID is currently shown.
        SettingRow row = adapter.getRowById(rowId);
        if (row != null) {
            row.setThreshold(text);
            adapter.notifyItemChanged(adapter.indexOfId(rowId));
        }
    }

    /** Launches share dialog to send app link to another app */
    public void shareThisApp() {
        PLUtil.analyticsTrackEvent((MCAParentActivity) requireActivity(), "Share this app");
        // The share content comes from PLUtil.createShareIntent and is offered through a chooser.
        Intent currentSharingIntent = PLUtil.createShareIntent(requireContext());
        startActivity(Intent.createChooser(currentSharingIntent, getString(R.string.Share_using)));
    }

    /**
     * Launches the Setup Wizard activity.
     */
    public void startSetupWizard() {
        // The setup wizard row, and so this entry point, appears only in developer mode.
        Intent setupWizard = new Intent(requireContext(), SetupWizard.class);
        startActivity(setupWizard);
    }

    /**
     ** Toggles the alert trigger for the selected setting row and update server and local copy. If trigger has threshold options, threshold option will be added/removed as needed.
     *
     * @param rowId Original ID of setting row in setting activity for the trigger
     * @param name Trigger name to toggle
     * @param thresholdRowId Original ID of row on setting activity with trigger threshold options. Will be ignored if there are no threshold options associated with this trigger.
     */
    public boolean toggleAlertUpdate(int rowId, String name, int thresholdRowId) {
        // Flips the row's checkbox and the trigger's mobile flag separately. Both start from the
        // same value because displayAlertSettings built the row from mobile. The new state is read
        // from the trigger, not from the row.
        int position = adapter.indexOfId(rowId);
        SettingRow row = adapter.getRow(position);
        row.toggleChecked();
        adapter.notifyItemChanged(position);

        JSONObject trigger = alertTriggers.get(name);
        boolean isChecked = !trigger.optBoolean("mobile");
        try {
            trigger.put("mobile", isChecked);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When enabled, the threshold row is inserted directly under the checkbox; when disabled,
        // it is removed by its ID. A thresholdRowId of 0 skips this step.
        if (thresholdRowId != 0) {
            if (isChecked)
                adapter.addRowAfterId(getAlertThresholdRow(name), rowId);
            else
                adapter.removeRowById(thresholdRowId);
        }

        // The server and cache update runs through PLUtil.execute, not on the UI thread.
        PLUtil.execute(new UpdateTrigger(trigger));

        // Returns the trigger's new enabled state.
        return isChecked;
    }

    /**
     * Taps 1 to 4 only count; the fifth resets the count and opens a hidden menu with a cache-time
     * override and a developer mode toggle.
     */
    public void versionTapped() {
        versionTappedCount++;
        if (versionTappedCount == 5) {
            versionTappedCount = 0;
            String devModeLabel = (PLUtil.isDeveloperMode())? "Disable developer mode" : "Enable developer mode";
            new AlertDialog.Builder(requireContext()).setTitle("Misc").setNegativeButton(android.R.string.cancel, null).setItems(new String[]{"Change cache time", devModeLabel}, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                        builder.setTitle("Enter cache time in seconds");
                        // Shows the current override in seconds, or "Default" when none is stored.
                        builder.setMessage("Current: "+(SettingsManager.exists(Setting.OverriddenStaleThreshold)? SettingsManager.getInteger(Setting.OverriddenStaleThreshold, -1) : "Default"));

                        final EditText input = new FontEditText(requireContext());
                        // TYPE_CLASS_NUMBER gives a digits keyboard; an empty entry deletes the
                        // override instead of saving one.
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        builder.setView(input);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String seconds = input.getText().toString();
                                if (PLUtil.validateString(seconds))
                                    SettingsManager.setInteger(Setting.OverriddenStaleThreshold, Integer.parseInt(seconds));
                                else
                                    SettingsManager.delete(Setting.OverriddenStaleThreshold);
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setNeutralButton("Default", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SettingsManager.delete(Setting.OverriddenStaleThreshold);
                            }
                        });
                        builder.show();
                    }
                    else if (which == 1) {
                        // Flips developer mode; the setup wizard row only appears or disappears
                        // the next time onCreate builds the list.
                        PLUtil.setDeveloperMode(!PLUtil.isDeveloperMode());
                    }
                }
            }).show();
        }
    }
}
