package net.dorrilin.common.util;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Success and error listener of an ApiRequest in one object. The optional pre-hooks run before the
 * listener itself (ApiRequest.deliverResponse / deliverError).
 */
public abstract class VolleyListener<T> implements Response.Listener<T>, Response.ErrorListener {
    /** A listener for requests whose answer nobody reads. */
    public static final VolleyListener<String> stringNoop = new VolleyListener<String>() {
        @Override
        public void onResponse(String response) { }

        @Override
        public void onErrorResponse(VolleyError error) { }
    };

    public Response.Listener<T> preResponseExtra;
    public Response.ErrorListener preErrorExtra;
}
