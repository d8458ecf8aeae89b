/*
 * Each constructor passes its arguments unchanged to the matching ApiRequest constructor; T is the
 * type the answer becomes.
 */
package net.dorrilin.common.util;

import net.dorrilin.common.PLUtil;

/**
 * Base of the requests whose answer is parsed as JSON.
 */
public abstract class ApiJsonRequest<T> extends ApiRequest<T> {

    public ApiJsonRequest(VolleyListener<T> listener) {
        super(listener);
    }

    public ApiJsonRequest(PLUtil.HttpMethod method, String url, VolleyListener<T> listener) {
        super(method, url, listener);
    }

    public ApiJsonRequest(PLUtil.HttpMethod method, PLUtil.Resource resource, String url, VolleyListener<T> listener) {
        super(method, resource, url, listener);
    }
}
