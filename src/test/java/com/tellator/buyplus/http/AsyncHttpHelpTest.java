/*
 * Robolectric tests of AsyncHttpHelp.post through its callback. post clears the shared response
 * field, sends, and waits until the callback has stored the answer, which the tests then check for
 * status, error flags and message. One test removes the active network, and one starts a local
 * HttpServer that answers 201. The third compares a correctly signed request, one with a replaced
 * sign, and a call to an endpoint read from a system property.
 */
package com.tellator.buyplus.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tellator.buyplus.AppTestBase;
import com.tellator.buyplus.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The error paths every backend call rests on: no network, a non-200 answer, a body that is no success.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncHttpHelpTest extends AppTestBase {

    /**
     * Written only by the callback. post resets it to null before each send, so an answer left
     * from an earlier call cannot end the wait.
     */
    private Response response;

    private final HttpResponseCallback callback = new HttpResponseCallback() {
        @Override
        public void OnResponseCallback(Response r) {
            response = r;
        }
    };

    private Response post(String url, RequestParams params) throws Exception {
        response = null;
        AsyncHttpHelp.post(false, url, params, callback);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return response != null;
            }
        });
        return response;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void withoutNetworkNothingIsSentAndTheStatusIsMinus100() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the call reports ENETUNREACH with the network error flag
        // and the network_not_available text.
        shadowOf(cm).setActiveNetworkInfo(null);
        Response r = post(HttpUtils.ROUTER_URL, new RequestParams());
        assertEquals(Response.ENETUNREACH, r.getResponseStatus());
        assertTrue(r.isNetError());
        assertEquals(string(R.string.network_not_available), r.getErrorMessage());
    }

    @Test
    public void anAnswerOtherThan200IsStatus400() throws Exception {
        // Port 0 binds a free port, which is read back below to build the URL; a backlog of 0
        // leaves the system default.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The declared length 2 matches the two bytes written next. The test expects a
                // status other than 200 to map to NORESPONSE even though the body is valid JSON.
                ex.sendResponseHeaders(201, 2);
                ex.getResponseBody().write("{}".getBytes());
                ex.close();
            }
        });
        other.start();
        try {
            Response r = post("http://127.0.0.1:" + other.getAddress().getPort() + "/", new RequestParams());
            assertEquals(Response.NORESPONSE, r.getResponseStatus());
            assertEquals(string(R.string.servicer_unresponse), r.getErrorMessage());
            assertFalse(Response.isSuccessful(r));
        } finally {
            // Stopped with no delay in finally, so a failed assertion does not leave the server
            // bound.
            other.stop(0);
        }
    }

    @Test
    public void aBodyWithoutSuccessIsNoSuccess() throws Exception {
        // signed as the app signs: success
        Response r = post(HttpUtils.ROUTER_URL,
                AsyncHttpHelp.buildRequestParams(new HashMap<String, String>(), "get.country.list.info", null));
        assertTrue(Response.isSuccessful(r));

        // a wrong sign: 200 with an error entry, whose text becomes the message
        RequestParams params = AsyncHttpHelp.buildRequestParams(new HashMap<String, String>(), "get.country.list.info", null);
        // Overwriting the sign after signing makes the backend reject the request while still
        // answering 200.
        params.put(AsyncHttpHelp.PARAM_KEY_SIGN, "0");
        r = post(HttpUtils.ROUTER_URL, params);
        assertEquals(Response.SUCCESS, r.getResponseStatus());
        assertEquals(1, r.getErrorCount());
        assertEquals("E_SIGN", r.getErrorCode());
        assertEquals("invalid signature", r.getErrorMessage());
        // A SUCCESS status alone does not make isSuccessful true; the single error entry makes it
        // false.
        assertFalse(Response.isSuccessful(r));

        // a 200 body without errInfoList
        r = post(System.getProperty("buyplus.translate"), new RequestParams("q", "hi", "to", "zh"));
        assertEquals(Response.NORESPONSE, r.getResponseStatus());
        assertEquals(string(R.string.service_connect_error), r.getErrorMessage());
        assertFalse(Response.isSuccessful(r));
    }
}
