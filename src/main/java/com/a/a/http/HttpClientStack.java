/*
 * Sends Volley requests through an Apache HttpClient. performRequest has createHttpRequest build
 * an HttpUriRequest whose class matches the request's method code, with a Content-Type and body
 * for POST, PUT and PATCH. It then layers on the two header maps and calls the onPrepareRequest
 * hook. Last, it sets timeouts on that request's own params and executes it on the shared client.
 * The nested HttpPatch provides an entity-carrying PATCH request, since none of the imported
 * Apache method classes covers PATCH.
 */
package com.a.a.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A request stack based on {@link HttpClient}.
 */
public class HttpClientStack implements HttpStack {

    /**
     * Shared by every call to performRequest; this class only calls execute on it and never
     * configures or closes it.
     */
    protected final HttpClient client;

    public HttpClientStack(HttpClient client) {
        this.client = client;
    }

    /**
     * Wraps the bytes from getBody in a ByteArrayEntity; when getBody returns null no entity is
     * set, so the request goes out with its Content-Type header but without a body.
     */
    private static void setBody(HttpEntityEnclosingRequestBase entityRequest,
            Request<?> request) throws AuthFailureError {
        // Set body
        final byte[] body = request.getBody();
        if (body != null) {
            HttpEntity entity;
            entity = new ByteArrayEntity(body);
            entityRequest.setEntity(entity);
        }
    }

    /**
     * Uses setHeader rather than addHeader, so a key already on the request is replaced instead of
     * duplicated; this is the mechanism behind the later-map-wins ordering in performRequest.
     */
    private static void addHeaders(HttpUriRequest httpRequest,
            Map<String, String> headers) {
        for (final String key : headers.keySet()) {
            httpRequest.setHeader(key, headers.get(key));
        }
    }

    /**
     * Builds a fresh request aimed at request.getUrl(). GET, DELETE, HEAD, OPTIONS and TRACE carry
     * no body, while POST, PUT and PATCH take Content-Type from getBodyContentType and then the
     * body. Any code without a case throws IllegalStateException, so a new method constant needs
     * its own branch here.
     */
    static HttpUriRequest createHttpRequest(final Request<?> request,
            final Map<String, String> additionalHeaders) throws AuthFailureError {
        HttpUriRequest httpRequest;
        switch (request.getMethod()) {
            // Unlike the other body-carrying cases, this one reads the body from getPostBody() and the type
            // from getPostBodyContentType(), not from getBody() and getBodyContentType().
            case Request.Method.DEPRECATED_GET_OR_POST:
                // If the request's post body is null, then the request is
                // sent as a GET. Otherwise, it is sent as a POST.
                final byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    final HttpPost postRequest = new HttpPost(
                            request.getUrl());
                    postRequest.addHeader("Content-Type",
                            request.getPostBodyContentType());
                    final HttpEntity entity = new ByteArrayEntity(
                            postBody);
                    postRequest.setEntity(entity);
                    httpRequest = postRequest;
                } else {
                    httpRequest = new HttpGet(
                            request.getUrl());
                }
                break;
            case Request.Method.GET:
                httpRequest = new HttpGet(
                        request.getUrl());
                break;
            case Request.Method.DELETE:
                httpRequest = new HttpDelete(
                        request.getUrl());
                break;
            case Request.Method.POST:
                httpRequest = new HttpPost(
                        request.getUrl());
                httpRequest.addHeader("Content-Type",
                        request.getBodyContentType());
                // The cast holds because httpRequest was just assigned an HttpPost; setBody needs
                // the entity-enclosing base type to attach the body.
                setBody((HttpPost) httpRequest, request);
                break;
            case Request.Method.PUT:
                httpRequest = new HttpPut(
                        request.getUrl());
                httpRequest.addHeader("Content-Type",
                        request.getBodyContentType());
                setBody((HttpPut) httpRequest, request);
                break;
            case Request.Method.HEAD:
                httpRequest = new HttpHead(
                        request.getUrl());
                break;
            case Request.Method.OPTIONS:
                httpRequest = new HttpOptions(
                        request.getUrl());
                break;
            case Request.Method.TRACE:
                httpRequest = new HttpTrace(
                        request.getUrl());
                break;
            case Request.Method.PATCH:
                httpRequest = new HttpPatch(
                        request.getUrl());
                httpRequest.addHeader("Content-Type",
                        request.getBodyContentType());
                setBody((HttpPatch) httpRequest, request);
                break;
            default:
                throw new IllegalStateException("Unknown request method.");
        }
        return httpRequest;
    }

    /**
     * Called before the request is executed using the underlying HttpClient.
     * <p/>
     * <p>
     * Overwrite in subclasses to augment the request.
     * </p>
     */
    protected void onPrepareRequest(HttpUriRequest request) {
        // Nothing.
    }

    @Override
    public HttpResponse performRequest(Request<?> request,
            Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
        final HttpUriRequest httpRequest = createHttpRequest(request,
                additionalHeaders);
        // Order matters: headers from request.getHeaders() are applied last and override additionalHeaders.
        // Either map can also replace the Content-Type set in createHttpRequest.
        addHeaders(httpRequest, additionalHeaders);
        addHeaders(httpRequest, request.getHeaders());
        // Runs after both header maps are applied, so an override sees, and can still change, the
        // final headers before timeouts are set and the request is sent.
        onPrepareRequest(httpRequest);

        // Timeouts go into this request's own params, not the client's, so each call gets its own
        // read timeout. Connecting is capped at 5000 ms, while the socket read timeout follows
        // getTimeoutMs, e.g. 2500 ms for a request that reports 2500.
        final HttpParams httpParams = httpRequest.getParams();
        final int timeoutMs = request.getTimeoutMs();
        HttpConnectionParams.setConnectionTimeout(httpParams,
                5000);
        HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
        return client.execute(httpRequest);
    }

    /**
     * A Request method to use when the body of the HttpRequest is expected.
     */
    public static final class HttpPatch extends HttpEntityEnclosingRequestBase {

	public HttpPatch() {
	    super();
	}

	/**
	 * URI.create throws IllegalArgumentException for a string that isn't a valid URI, so a
	 * malformed URL fails while the request is being built, before anything is sent.
	 */
	public HttpPatch(final String uri) {
	    super();
	    setURI(URI.create(uri));
	}

	/**
	 * Reporting PATCH as the method name is what makes the client send a PATCH request line;
	 * entity support comes from HttpEntityEnclosingRequestBase.
	 */
	@Override
	public String getMethod() {
	    return "PATCH";
	}

    }
}
