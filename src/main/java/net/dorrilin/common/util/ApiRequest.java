/*
 * Base Volley request for the app's API. It stamps every call with auth, app and device headers.
 * It supplies the body from a MIME content body, an HTTP entity, or form params, in that order of
 * precedence. It records timing for analytics when a resource is given. Responses and errors go
 * through a VolleyListener whose optional pre-hooks run before the main callback; an auth failure,
 * unless exempted, also broadcasts a logout. When the listener is a VolleyFuture, the caller can
 * block on get. Subclasses supply only parseNetworkResponse.
 */
package net.dorrilin.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dorrilin.common.Api;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.ContentBody;

public abstract class ApiRequest<T> extends Request<T> {
    /**
     * Every constructor installs a 15-second timeout with zero retries; only setMaxRetryCount
     * changes the retry count.
     */
    public static final int TIMEOUT_MS = 15000;

    /**
     * Wraps the upload stream and reports a running byte total after each write. The array write
     * is overridden so each chunk is counted once, instead of going through FilterOutputStream's
     * per-byte fallback and being counted twice.
     */
    public static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            // Reports the cumulative total, not a delta: writes of 4096 and then 1000 bytes report
            // 4096 and then 5096.
            this.listener.transferred(this.transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }

    /**
     * When set, getHeaders sends HTTP Basic auth instead of the AUTH_TOKEN header.
     */
    public static class Credentials {
        public final String username;
        public final String password;

        public Credentials(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }

    public interface ProgressListener {
        void transferred(long transferred);
    }

    protected ContentBody contentBody;
    protected HttpEntity entityBody;
    protected Map<String, String> params;
    protected ProgressListener uploadProgressListener;
    protected Credentials credentials;
    protected boolean streamUpload = false;
    protected boolean exemptAuthError;
    protected final PLUtil.Resource resource;
    /**
     * Construction time in milliseconds, used as the start of the analytics timing. It is 0 for
     * the listener-only constructor.
     */
    protected final long created;
    protected long finished;

    protected VolleyListener<T> listener;

    protected String url;

    /**
     * This form leaves resource null, so no timing is sent. It also logs nothing, and
     * exemptAuthError stays false.
     */
    public ApiRequest(PLUtil.HttpMethod method, String url, VolleyListener<T> listener) {
        super(method.volleyMethod(), url, listener);
        this.listener = listener;
        this.resource = null;
        this.created = System.currentTimeMillis();
        this.url = url;
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public ApiRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<T> listener) {
        this(method, resource, url, listener, false);
    }

    public ApiRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<T> listener, boolean exemptAuthError) {
        super(method.volleyMethod(), url, listener);
        this.listener = listener;
        this.resource = resource;
        this.url = url;
        this.exemptAuthError = exemptAuthError;
        PLLog.debug("API", ">>> " + method + " " + url);
        this.created = System.currentTimeMillis();
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Listener-only form: a GET with an empty URL and a null Volley error listener. The url field
     * stays null. Errors still reach the listener because deliverError is overridden.
     */
    public ApiRequest(VolleyListener<T> listener) {
        super(Method.GET, "", null);
        this.created = 0;
        this.resource = null;
        this.listener = listener;
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public void deliverError(VolleyError err) {
        // The duration is measured from construction, so it includes time spent in the queue.
        finished = System.currentTimeMillis();

        if (resource != null) {
            PLUtil.analyticsSendTiming("api", finished - created, resource.name(), "error");
        }

        // The pre-hook sees the error before it is logged, before any logout broadcast, and before
        // the listener's own handler.
        if (listener.preErrorExtra != null) {
            listener.preErrorExtra.onErrorResponse(err);
        }

        PLLog.error("Volley error", err);
        // The error body is decoded only for the log; if the charset is unsupported, that log line
        // is skipped.
        if (err.networkResponse != null) {
            try {
                String data = new String(err.networkResponse.data, HttpHeaderParser.parseCharset(err.networkResponse.headers, "utf-8"));
                PLLog.error("Error Response:\n" + data);
            } catch (UnsupportedEncodingException ignored) { }
        }

        // Volley reports HTTP 401 and 403 as AuthFailureError. The logout broadcast is limited to
        // this app's package, and exempt requests skip it.
        if (!exemptAuthError && (err instanceof AuthFailureError)) {
            Intent loggedOutIntent = new Intent("BROADCAST_LOG_OUT");
            loggedOutIntent.setPackage(PLApplication.getContext().getPackageName());
            PLApplication.getContext().sendBroadcast(loggedOutIntent);
        }

        listener.onErrorResponse(err);
    }

    @Override
    protected void deliverResponse(T response) {
        finished = System.currentTimeMillis();

        if (resource != null) {
            PLUtil.analyticsSendTiming("api", finished - created, resource.name(), "success");
        }

        if (listener.preResponseExtra != null) {
            listener.preResponseExtra.onResponse(response);
        }

        listener.onResponse(response);
    }

    /**
     * Throws AssertionError unless the listener is a VolleyFuture, so get, get with a timeout, and
     * getOrNull only work with a future listener.
     */
    public VolleyFuture<T> getFuture() {
        if (listener instanceof VolleyFuture) {
            return (VolleyFuture<T>) listener;
        }

        throw new AssertionError("This method requires a VolleyFuture.");
    }

    public T get() throws InterruptedException, ExecutionException {
        return getFuture().get();
    }

    public T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return getFuture().get(timeout, unit);
    }

    /**
     * contentBody wins over entityBody, and both win over form params. An IOException fails the
     * request: Volley delivers it to the listener as the request's error.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        // Builds the whole body in memory; writeTo streams it instead.
        if (contentBody != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                contentBody.writeTo(bytes);
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else if (entityBody != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                entityBody.writeTo(bytes);
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        // Volley URL-encodes getParams here and returns null when params is null or empty.
        return super.getBody();
    }

    @Override
    public String getBodyContentType() {
        // Follows the same precedence as getBody, so the header always matches the body actually
        // sent.
        if (contentBody != null) {
            return contentBody.getMimeType();
        } else if (entityBody != null) {
            return entityBody.getContentType().getValue();
        }

        return super.getBodyContentType();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();

        // Basic credentials replace the token header. For example, user "a" with password "b"
        // encodes "a:b" to "YTpi". NO_WRAP keeps a newline out of the header value.
        if (credentials == null) {
            headers.put("AUTH_TOKEN", PLUtil.getAuthToken());
        } else {
            String encodedCredentials = Base64.encodeToString((credentials.username + ":" + credentials.password).getBytes(), Base64.NO_WRAP);
            headers.put("Authorization", "Basic " + encodedCredentials);
        }

        headers.put("APP_VERSION", PLApplication.getContext().getPackageName() + "-" + PLUtil.getBuildNumber());
        headers.put("APP_BUILD", String.valueOf(PLUtil.getBuildNumber()));
        headers.put("APP_VERSION_STRING", PLUtil.getVersionName());
        headers.put("ANDROID_VERSION", Build.VERSION.RELEASE);
        headers.put("PL_TRANSLATION_LANGUAGE", PLUtil.getLanguageID());
        headers.put("User-Agent", "Android/"+Build.MODEL+"/"+ Build.VERSION.RELEASE +"/"
                +PLApplication.getContext().getResources().getString(R.string.app_name)+"/"
                + getVersionName(PLApplication.getContext()));
        // Badge-count calls also carry the token as a cookie, plus domain and organisation
        // headers.
        if (PLUtil.isBadgeCountUpdate()) {
            headers.put("Cookie", "Authorization=" + PLUtil.getAuthToken());
            headers.put("bbdomain", "https://"+ PLUtil.getVirtualHost()+"/");
            headers.put("orgname", PLUtil.getOrgName());
        }

        // Runs last, so for OTP requests it overwrites any Basic Authorization header set above.
        if(PLUtil.isOTPRequest()){
            headers.put("Authorization", PLUtil.getPasscodeAuthToken());
        }

        return headers;
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            PLLog.error(e.getMessage());
        }
        return versionName;
    }

    public T getOrNull() {
        return getFuture().getOrNull();
    }

    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Null until setParams is called, which leaves Volley with no form body.
        return params;
    }

    /**
     * Builds a new map on each call, discarding earlier params. Repeated names keep the last
     * value.
     */
    public void setParams(Api.Parameters parameters) {
        params = new HashMap<>();
        for (NameValuePair pair: parameters) {
            params.put(pair.getName(), pair.getValue());
        }
    }

    public void setContentBody(ContentBody body) {
        contentBody = body;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setEntityBody(HttpEntity body) {
        entityBody = body;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        // Retries reuse the same 15-second initial timeout and the default backoff multiplier.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, maxRetryCount, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public void setStreamUpload(boolean streamUpload) {
        this.streamUpload = streamUpload;
    }

    public void setUploadProgressListener(ProgressListener uploadProgressListener) {
        this.uploadProgressListener = uploadProgressListener;
    }

    /**
     * Only reports the flag; the streaming itself happens in writeTo.
     */
    public boolean useStreamingUpload() {
        return streamUpload;
    }

    /**
     * Writes the body straight to the connection with the same precedence as getBody. When an
     * upload listener is set, the stream is wrapped so progress is reported. The params fallback
     * still goes through the buffered getBody.
     */
    public void writeTo(OutputStream out) throws IOException, AuthFailureError {
        if (uploadProgressListener != null) {
            out = new CountingOutputStream(out, uploadProgressListener);
        }

        if (contentBody != null) {
            contentBody.writeTo(out);
        } else if (entityBody != null) {
            entityBody.writeTo(out);
        } else {
            out.write(getBody());
        }
    }

}
