/*
 * Sends real Volley requests through HttpClientStack, backed by a DefaultHttpClient, on a
 * RequestQueue with NoCache and BasicNetwork. An interceptor records the request that reaches the
 * client, and the listeners store the reply or the error text. Each test adds a request, waits for
 * the reply, then inspects what was sent. The queue is started before each test and stopped after
 * it.
 */
package com.zenvavo.ma8asel.laundrydelegate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.a.a.http.HttpClientStack;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.zenvavo.ma8asel.laundrydelegate.util.ApiUrls;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/* Volley requests sent over the stack with an Apache client, as Volley's network dispatcher runs them */
public class HttpClientStackTest extends AppTest {

    private RequestQueue queue;
    /* The request the stack handed to the client, as the client executes it */
    private volatile HttpUriRequest sent;
    /**
     * Written from the request callbacks and polled by the test; volatile keeps those writes
     * visible across threads.
     */
    private volatile String reply;

    @Before
    public void startQueue() {
        DefaultHttpClient client = new DefaultHttpClient();
        // DefaultHttpClient hands the interceptor a RequestWrapper. getOriginal() returns the
        // request the stack built, which carries the timeout params.
        client.addRequestInterceptor((request, context) ->
                sent = (HttpUriRequest) ((RequestWrapper) request).getOriginal());
        // NoCache means every request goes to the network.
        queue = new RequestQueue(new NoCache(), new BasicNetwork(new HttpClientStack(client)));
        queue.start();
    }

    @After
    public void stopQueue() {
        queue.stop();
    }

    private void send(Request<String> request) throws Exception {
        queue.add(request);
        TestSupport.waitUntil(() -> reply != null);
    }

    @Test
    public void getReachesBackendWithTimeoutsSet() throws Exception {
        StringRequest lookup = new StringRequest(Request.Method.GET, ApiUrls.chargeUrl + "/966500000011",
                response -> reply = response, error -> reply = "failed: " + error);
        // The retry policy allows no retries; its 7000 ms timeout becomes the socket timeout,
        // while the stack sets the 5000 ms connection timeout itself.
        lookup.setRetryPolicy(new DefaultRetryPolicy(7000, 0, 1f));
        send(lookup);
        // The reply is used as the failure message, so an error shows its text.
        assertTrue(reply, reply.contains("\"username\":\"Ahmed Ali\""));
        assertEquals("GET", sent.getMethod());
        assertEquals(5000, HttpConnectionParams.getConnectionTimeout(sent.getParams()));
        assertEquals(7000, HttpConnectionParams.getSoTimeout(sent.getParams()));
    }

    @Test
    public void postCarriesHeadersAndParams() throws Exception {
        final String token = login("966511111111", "pass1234");
        // A POST with a bearer header and a form param containing "&". Volley encodes the param
        // into the body, and the backend must receive the original text.
        StringRequest suggestion = new StringRequest(Request.Method.POST, ApiUrls.suggestionUrl,
                response -> reply = response, error -> reply = "failed: " + error) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("content", "Pick up on Fridays & later");
                return params;
            }
        };
        send(suggestion);
        assertTrue(reply, reply.contains("\"error\":false"));
        assertEquals("[Pick up on Fridays & later]", backend.suggestions().toString());
        assertEquals("POST", sent.getMethod());
        assertEquals("Bearer " + token, sent.getFirstHeader("Authorization").getValue());
        // The Content-Type header and the entity bytes must equal what the Volley request reports
        // for its body.
        assertEquals(suggestion.getBodyContentType(), sent.getFirstHeader("Content-Type").getValue());
        assertArrayEquals(suggestion.getBody(),
                EntityUtils.toByteArray(((HttpEntityEnclosingRequest) sent).getEntity()));
    }
}
