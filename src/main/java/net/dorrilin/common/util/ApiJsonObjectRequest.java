/*
 * Volley request that decodes the response body as a single JSONObject, with the same charset
 * handling and error path as the array variant. Everything except parsing comes from
 * ApiJsonRequest.
 */
package net.dorrilin.common.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiJsonObjectRequest extends ApiJsonRequest<JSONObject> {

    public ApiJsonObjectRequest(VolleyListener<JSONObject> listener) {
        super(listener);
    }

    /**
     * The resource-only form defaults to GET.
     */
    public ApiJsonObjectRequest(PLUtil.Resource resource, String url, VolleyListener<JSONObject> listener) {
        this(PLUtil.HttpMethod.GET, resource, url, listener);
    }

    public ApiJsonObjectRequest(PLUtil.HttpMethod method, String url, VolleyListener<JSONObject> listener) {
        super(method, url, listener);
    }

    public ApiJsonObjectRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<JSONObject> listener) {
        super(method, resource, url, listener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        String json = "";
        try {
            // The charset comes from the Content-Type header, falling back to UTF-8.
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // An array body or an empty body fails here with a JSONException.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            PLLog.error("Could not decode response", e);
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            PLLog.error("Error parsing json response: " + json, je);
            return Response.error(new ParseError(je));
        }
    }

}
