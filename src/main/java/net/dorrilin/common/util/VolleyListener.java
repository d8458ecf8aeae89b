package net.dorrilin.common.util;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

/**
 * Success and error listener of an ApiRequest in one object. The optional pre-hooks run before the
 * listener itself (ApiRequest.deliverResponse / deliverError). Built with a Context, an error is
 * shown to the user in the app's error dialog.
 */
public class VolleyListener<T> implements Response.Listener<T>, Response.ErrorListener {
    /** A listener for requests whose answer nobody reads. */
    public static final VolleyListener<String> stringNoop = new VolleyListener<>();

    public Response.Listener<T> preResponseExtra;
    public Response.ErrorListener preErrorExtra;

    private final Context context;

    /**
     * Without a Context, onErrorResponse shows nothing.
     */
    public VolleyListener() {
        this(null);
    }

    public VolleyListener(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(T response) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only an Activity can host the dialog, and one that is finishing is skipped because a
        // dialog on it can no longer be shown.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            final Activity activity = (Activity) context;
            // runOnUiThread lets this run from any thread while the dialog is built on the UI
            // thread.
            activity.runOnUiThread(() -> PLUtil.getAlertDialogBuilder(activity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.error_occurred)
                    .setPositiveButton(android.R.string.ok, null)
                    .show());
        }
    }
}
