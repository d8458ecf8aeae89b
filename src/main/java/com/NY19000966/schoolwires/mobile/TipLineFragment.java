/*
 * Builds the tip form from settings, checks it and posts it as one JSON object. onCreateView binds
 * the views, applies the alert, the placeholder, the organization and category lists and the
 * anonymity settings, then wires the send button. send indexes the same organizations and
 * categories lists with the spinners' positions, so each list's order must match its spinner's
 * adapter. send checks the input, builds the JSON, and disables the button while Api.TipLinePost
 * runs, enabling it again after either outcome. After a success the message box is cleared.
 * Closing the confirmation ends the activity only when the host is TipLine.
 */
package com.NY19000966.schoolwires.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.NY19000966.schoolwires.mobile.bottombar.BottomBarActivity;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tip line form, shown by TipLine and by the bottom bar's tip-line tab: a message to the
 * district with a category (TipCategories), the organization it is about (when
 * TipLineShowOrgSelection), and the sender's name, phone and e-mail unless it is sent anonymously
 * (TipLineDefaultAnonymous; TipLineForceIdentity always asks for them). The 911 notice
 * (TipLineShow911Alert, TipLineAlertText) shows above the form. An empty message or a phone
 * number of a length not in ValidPhoneLengths is refused with the app's error dialog. The
 * argument "type" (TIPLINE or SERVICEREQUEST) is sent with the tip.
 */
public class TipLineFragment extends Fragment {

    /**
     * Bound in onCreateView and read by send and the request callbacks.
     */
    private Spinner organizationSpinner;
    private Spinner categorySpinner;
    private EditText messageText;
    private CheckBox anonymousBox;
    private View identityView;
    private EditText nameText;
    private EditText phoneText;
    private EditText emailText;
    private Button sendButton;

    /**
     * Filled by setUpOrganizations in spinner order; empty when organization choice is off or none
     * are stored.
     */
    private final List<Organization> organizations = new ArrayList<>();
    /**
     * Replaced in onCreateView; when empty, no category is sent.
     */
    private List<String> categories = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tip_line, container, false);

        TextView alertView = view.findViewById(R.id.tip_line_alert);
        organizationSpinner = view.findViewById(R.id.tip_line_organization);
        categorySpinner = view.findViewById(R.id.tip_line_category);
        messageText = view.findViewById(R.id.tip_line_message);
        anonymousBox = view.findViewById(R.id.tip_line_anonymous);
        identityView = view.findViewById(R.id.tip_line_identity);
        nameText = view.findViewById(R.id.tip_line_name);
        phoneText = view.findViewById(R.id.tip_line_phone);
        emailText = view.findViewById(R.id.tip_line_email);
        sendButton = view.findViewById(R.id.tip_line_send);

        // Only the bottom bar's tab gets this title; inside TipLine the activity keeps its own.
        if (getActivity() instanceof BottomBarActivity) {
            ((BottomBarActivity) getActivity()).setActionBarTitle(SettingsManager.getString(Setting.TipLineTitle, getString(R.string.tab_tipline)));
        }

        String alertText = SettingsManager.getString(Setting.TipLineAlertText, "");
        // Needs both the flag and non-empty text; otherwise the alert view keeps its layout's
        // visibility.
        if (SettingsManager.getBoolean(Setting.TipLineShow911Alert, false) && PLUtil.validateString(alertText)) {
            alertView.setText(alertText);
            alertView.setVisibility(View.VISIBLE);
        }

        String placeholder = SettingsManager.getString(Setting.TipLinePlaceholder, "");
        if (PLUtil.validateString(placeholder)) {
            messageText.setHint(placeholder);
        }

        setUpOrganizations(view);

        categories = SettingsManager.getStringList(Setting.TipCategories);
        if (categories.isEmpty()) {
            view.findViewById(R.id.tip_line_category_label).setVisibility(View.GONE);
            categorySpinner.setVisibility(View.GONE);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, categories);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categorySpinner.setAdapter(adapter);
        }

        // Forcing identity unchecks and hides the box, so the identity fields always show and are
        // always sent.
        if (SettingsManager.getBoolean(Setting.TipLineForceIdentity, false)) {
            anonymousBox.setChecked(false);
            anonymousBox.setVisibility(View.GONE);
        } else {
            // Anonymous by default when the setting is missing.
            anonymousBox.setChecked(SettingsManager.getBoolean(Setting.TipLineDefaultAnonymous, true));
        }
        // Set here because the listener below is attached after setChecked and only reacts to
        // later changes.
        identityView.setVisibility(anonymousBox.isChecked() ? View.GONE : View.VISIBLE);
        anonymousBox.setOnCheckedChangeListener((button, checked) -> identityView.setVisibility(checked ? View.GONE : View.VISIBLE));

        sendButton.setOnClickListener(v -> send());

        return view;
    }

    private void setUpOrganizations(View view) {
        // Organization choice is on by default when the setting is missing.
        if (SettingsManager.getBoolean(Setting.TipLineShowOrgSelection, true)) {
            List<Organization> stored = DatabaseUtil.queryForAll(Organization.class);
            if (stored != null) {
                organizations.addAll(stored);
            }
            // This order is both the spinner's order and the order send indexes by position.
            Organization.sortOrganizationsByNameLoginOrgFirst(organizations);
        }

        // With no list, the label and spinner are hidden and send falls back to the login
        // organization.
        if (organizations.isEmpty()) {
            view.findViewById(R.id.tip_line_organization_label).setVisibility(View.GONE);
            organizationSpinner.setVisibility(View.GONE);
            return;
        }

        List<String> names = new ArrayList<>();
        for (Organization organization : organizations) {
            names.add(organization.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        organizationSpinner.setAdapter(adapter);
    }

    /**
     * Checks the form and sends the tip; the error dialog names the first problem.
     */
    private void send() {
        // Trimmed, so a message of only spaces counts as empty.
        String message = messageText.getText().toString().trim();
        if (message.isEmpty()) {
            showError(R.string.tip_line_message_required);
            return;
        }

        boolean anonymous = anonymousBox.isChecked();
        String phone = phoneText.getText().toString().trim();
        // The phone is checked only when identity is sent and a number was typed; an empty phone
        // passes.
        if (!anonymous && !phone.isEmpty() && !isValidPhone(phone)) {
            showError(R.string.tip_line_phone_invalid);
            return;
        }

        JSONObject tip = new JSONObject();
        try {
            Bundle args = getArguments();
            // Without a "type" argument, "TIPLINE" is sent.
            tip.put("type", args != null && args.getString("type") != null ? args.getString("type") : "TIPLINE");
            tip.put("message", message);
            tip.put("anonymous", anonymous);
            if (!categories.isEmpty()) {
                // Spinner returns INVALID_POSITION (-1) when nothing is selected; max clamps that
                // to the first category.
                tip.put("category", categories.get(Math.max(0, categorySpinner.getSelectedItemPosition())));
            }
            // With no organization list the login organization is used; a null id leaves
            // organizationID out of the tip.
            Integer organizationID = organizations.isEmpty()
                    ? PLUtil.getLoginOrgID()
                    : organizations.get(Math.max(0, organizationSpinner.getSelectedItemPosition())).getId();
            if (organizationID != null) {
                tip.put("organizationID", organizationID);
            }
            // Name and email are sent even when empty, as long as the tip is not anonymous.
            if (!anonymous) {
                tip.put("name", nameText.getText().toString().trim());
                tip.put("phone", phone);
                tip.put("email", emailText.getText().toString().trim());
            }
        } catch (JSONException e) {
            // Nothing is sent when building the JSON fails.
            showError(R.string.error_occurred);
            return;
        }

        // Disabled so repeated taps cannot post the same tip again while the request is running.
        sendButton.setEnabled(false);
        Api.TipLinePost(tip, new VolleyListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Enabled again before the isAdded check, so the button works again after either
                // outcome.
                sendButton.setEnabled(true);
                // Once detached, requireContext would throw IllegalStateException, so no dialog is
                // shown.
                if (!isAdded()) {
                    return;
                }
                // Only the message is cleared; category, organization and identity stay for a next
                // tip.
                messageText.setText("");
                PLUtil.getAlertDialogBuilder(requireContext())
                        .setMessage(R.string.tip_line_sent)
                        .setPositiveButton(R.string.ok, null)
                        .setOnDismissListener(dialog -> {
                            Activity activity = getActivity();
                            // In the bottom bar tab the form stays open for another tip.
                            if (activity instanceof TipLine) {
                                activity.finish();
                            }
                        })
                        .show();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                sendButton.setEnabled(true);
                if (isAdded()) {
                    showError(R.string.tip_line_not_sent);
                }
            }
        });
    }

    /**
     * Whether the number of digits is one of ValidPhoneLengths; any length when none are given.
     */
    private boolean isValidPhone(String phone) {
        JSONArray lengths = SettingsManager.getJsonArray(Setting.ValidPhoneLengths);
        // A missing or empty ValidPhoneLengths accepts any number.
        if (lengths == null || lengths.length() == 0) {
            return true;
        }
        // Counts digits only: "(123) 456-7890" gives 10.
        int digits = phone.replaceAll("[^0-9]", "").length();
        for (int i = 0; i < lengths.length(); i++) {
            // Entries that are not numbers read as -1, which no digit count equals.
            if (lengths.optInt(i, -1) == digits) {
                return true;
            }
        }
        return false;
    }

    /**
     * Error dialog with the standard title and a single OK button that just closes it.
     */
    private void showError(int message) {
        PLUtil.getAlertDialogBuilder(requireContext())
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
