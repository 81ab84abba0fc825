/*
 * Tests RestInvoker against a StubServer shared by the class. A successful call returns the body.
 * A server error fills in the status, the error code and the invoker's last exception message. A
 * refused connection gives the app's network hint. Cas declares two Retrofit GET endpoints that
 * the tests call by method name. The last test runs a ParamJob through the app's JobManager and
 * receives its result on the default EventBus through this class's onEvent.
 */
package com.selroria.lubanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.common.AppStrings;
import com.selroria.lubanmobile.job.ParamJob;
import com.selroria.lubanmobile.job.RestInvoker;

import de.greenrobot.event.EventBus;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.http.GET;
import server.StubServer;

/** REST calls through RestInvoker, and a ParamJob run by the app's JobManager, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RestJobTest {
    /**
     * Retrofit interface whose paths resolve against the endpoint passed to each call.
     */
    public interface Cas {
        @GET("rs/casLogin/serverUrl")
        Call<String> serverUrl();

        @GET("rs/casLogin/heartBeat")
        Call<String> heartBeat();
    }

    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Looks up the no-argument method of Cas by name and calls it on the given endpoint, with null
     * as the argument list.
     */
    static RestInvoker.RestResult call(String endpoint, String method) {
        return RestInvoker.callMethod(endpoint, Cas.class, null, RestInvoker.getMethod(Cas.class, method, (Class<?>) null));
    }

    @Test
    public void callReturnsTheBody() {
        RestInvoker.RestResult result = call(server.getBaseUrl(), "serverUrl");
        assertTrue(result.isSucc);
        assertTrue(((String) result.result).contains(server.urlOf("pdscommon")));
    }

    @Test
    public void serverErrorGivesTheExceptionInfo() {
        RestInvoker invoker = new RestInvoker(server.getBaseUrl());
        // The instance run is used instead of the static callMethod so that the invoker's last
        // exception can be read back and compared with the result's message.
        RestInvoker.RestResult result = invoker.run(Cas.class, null, RestInvoker.getMethod(Cas.class, "heartBeat", (Class<?>) null));
        assertFalse(result.isSucc);
        assertEquals(500, result.httpStatusCode);
        // heartBeat answers with HTTP 500, which the invoker reports as error code 1002.
        assertEquals(1002, result.errCode);
        assertEquals(invoker.getLastException().message, result.getErrMsg());
    }

    @Test
    public void refusedConnectionGivesTheNetworkMessage() throws Exception {
        int port;
        // Binding port 0 gets a free port from the OS; the socket is closed again before the call,
        // so nothing listens there and the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        RestInvoker.RestResult result = call("http://127.0.0.1:" + port, "serverUrl");
        assertFalse(result.isSucc);
        assertEquals(AppStrings.NET_ERROR_HINT, result.getErrMsg());
    }

    /**
     * ParamJob hands its constructor argument to doExecute; the test expects the returned string
     * to arrive on EventBus.
     */
    static class ServerUrlJob extends ParamJob<String> {
        ServerUrlJob(String endpoint) {
            super(endpoint);
        }

        @Override
        protected String doExecute(Object endpoint) {
            return (String) call((String) endpoint, "serverUrl").result;
        }
    }

    /**
     * Capacity 1: add throws if a second string arrives before the first is polled.
     */
    final BlockingQueue<String> posted = new ArrayBlockingQueue<>(1);

    /**
     * EventBus, once register is called, delivers posted String events to this method by its name
     * onEvent and its parameter type.
     */
    public void onEvent(String result) {
        posted.add(result);
    }

    @Test
    public void paramJobPostsItsResult() throws Exception {
        // Unregistering in finally keeps this test instance from receiving events after the test
        // ends, even when an assertion fails.
        EventBus.getDefault().register(this);
        try {
            AppContext.getJobManager().addJobInBackground(new ServerUrlJob(server.getBaseUrl()));
            String result = posted.poll(20, TimeUnit.SECONDS);
            assertTrue(result.contains(server.urlOf("CAS")));
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }
}
