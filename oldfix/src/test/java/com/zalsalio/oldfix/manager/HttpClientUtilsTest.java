/*
 * Tests HttpClientUtils get and post against a loopback HttpServer that is started before each
 * test and stopped after it. The server echoes the request body on /echo, answers 404 on /missing
 * and sends hello on any other path. Each call is given a Result, whose latch lets the test thread
 * wait up to ten seconds for the one callback.
 */
package com.zalsalio.oldfix.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalsalio.oldfix.callback.HttpCallbackListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class HttpClientUtilsTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port. base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/echo")
                    ? exchange.getRequestBody().readAllBytes() : "hello".getBytes();
            // /missing still sends the hello body, only with status 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getDeliversBodyOffMainThread() throws Exception {
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        Result result = new Result();
        HttpClientUtils.get(base + "/hello", result);
        result.await();
        assertEquals("hello", result.success);
        // Delivered on a worker thread. The main looper is never idled here, so delivery cannot
        // depend on it.
        assertNotSame(Looper.getMainLooper().getThread(), result.thread);
        // the app's other HTTPS connections keep their certificate and host checks
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void postSendsJsonBody() throws Exception {
        Result result = new Result();
        HttpClientUtils.post(base + "/echo", "{\"appId\":\"demo\"}", result);
        result.await();
        assertEquals("{\"appId\":\"demo\"}", result.success);
    }

    @Test
    public void errorsGoToOnFailed() throws Exception {
        Result missing = new Result();
        HttpClientUtils.get(base + "/missing", missing);
        missing.await();
        // A 404 goes to onFailed with the status code in the message, and onSuccess is never
        // called.
        assertEquals("请求失败 code:404", missing.failed);
        assertNull(missing.success);

        // With the server stopped the connection is refused, and the error text passed on includes
        // that reason.
        server.stop(0);
        Result closed = new Result();
        HttpClientUtils.post(base + "/echo", "{}", closed);
        closed.await();
        assertTrue(closed.failed, closed.failed.contains("refused"));
    }

    /**
     * Each callback counts the latch down once. Only onSuccess records the thread.
     */
    private static class Result implements HttpCallbackListener {
        final CountDownLatch done = new CountDownLatch(1);
        String success;
        String failed;
        Thread thread;

        void await() throws InterruptedException {
            // Fails the test if no callback arrives within ten seconds, rather than letting it
            // hang.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }

        @Override
        public void onSuccess(String response) {
            success = response;
            thread = Thread.currentThread();
            done.countDown();
        }

        @Override
        public void onFailed(String error) {
            failed = error;
            done.countDown();
        }
    }
}
