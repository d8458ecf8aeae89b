/*
 * Volley request that decodes the response body into a JSONArray. It can optionally accept a
 * single JSON object and wrap it as a one-element array. Everything except parsing is inherited
 * through ApiJsonRequest.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiJsonArrayRequest extends ApiJsonRequest<JSONArray> {
    /**
     * False by default. When true, the body must be a JSON object, not an array.
     */
    private boolean wrapObject;

    public ApiJsonArrayRequest(VolleyListener<JSONArray> listener) {
        super(listener);
    }

    /**
     * The resource-only form defaults to GET.
     */
    public ApiJsonArrayRequest(PLUtil.Resource resource, String url, VolleyListener<JSONArray> listener) {
        this(PLUtil.HttpMethod.GET, resource, url, listener);
    }

    public ApiJsonArrayRequest(PLUtil.HttpMethod method, String url, VolleyListener<JSONArray> listener) {
        super(method, url, listener);
    }

    public ApiJsonArrayRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<JSONArray> listener) {
        super(method, resource, url, listener);
    }

    public void setWrapObject(boolean wrapObject) {
        this.wrapObject = wrapObject;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        // Starts empty, so the JSONException log always has a string to print. It holds the
        // decoded body once decoding succeeds.
        String json = "";
        try {
            // The charset comes from the Content-Type header, falling back to UTF-8.
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONArray result;
            if(wrapObject) {
                // For example, the body {"id":1} becomes [{"id":1}]. An array body in this mode
                // fails with a JSONException.
                result = new JSONArray().put(new JSONObject(json));
            }
            else {
                result = new JSONArray(json);
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            PLLog.error("Could not decode response", e);
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            PLLog.error("Error parsing json response: " + json, e);
            return Response.error(new ParseError(e));
        }
    }

}
