/*
 * Test setup that starts the engine the way a host app does and waits for its init callback.
 * builder gives a two-theme configuration pointed at a chosen base URL, fresh clears stored
 * preferences before start, and start counts callback runs while pumping the main looper.
 * closedUrl yields a loopback address with no listener, while stubUrl launches a separate config
 * server process once per JVM and hands every later caller the same URL.
 */
package com.zalsalio.oldfix;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.zalsalio.oldfix.engine.OldFixEngine;
import com.zalsalio.oldfix.entity.ConfigBuilder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the engine as a host app does, and the config server stand-in of stubs/ once per run.
 */
public final class TestEngine {
    public static final String PLUGIN_URL = "https://plugin.example/aria.js";
    private static String stubUrl;

    /**
     * How often the InitCallback of the last start ran.
     */
    public static final AtomicInteger callbacks = new AtomicInteger();

    public static ConfigBuilder builder(String baseUrl) {
        return new ConfigBuilder()
                .addTheme("white", "#FFFFFF", "#000000")
                .addTheme("black", "#000000", "#FFFFFF")
                .setDefaultTheme("white")
                .setPubKey("demo-app-id")
                .setPriKey("demo-private-key")
                .setPluginUrl(PLUGIN_URL)
                .setOpenFixView(true)
                .setVoiceEnable(true)
                .setBaseUrl(baseUrl);
    }

    /**
     * Init on cleared preferences, with no server.
     */
    public static void fresh(ConfigBuilder builder) throws Exception {
        SharedPreferences sp = OldFixEngine.getInstance().getSp();
        if (sp != null) {
            // Null-checked because the engine may hold no preferences yet; commit clears them
            // synchronously before init reads them.
            sp.edit().clear().commit();
        }
        start(builder);
    }

    /**
     * Init, then run the main looper until the InitCallback has run.
     */
    public static void start(ConfigBuilder builder) throws Exception {
        // Reset before init so that only callbacks from this start are counted.
        callbacks.set(0);
        builder.setInitCallBack(callbacks::incrementAndGet);
        OldFixEngine.getInstance().init(RuntimeEnvironment.getApplication(), builder);
        // Polls up to 1000 times with a 10 ms sleep and a main-looper pump, about 10 seconds,
        // stopping as soon as the callback has run.
        for (int i = 0; i < 1000 && callbacks.get() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("InitCallback ran", callbacks.get() > 0);
    }

    public static String closedUrl() throws Exception {
        // Uses a port freePort has just released, so after it returns nothing listens there.
        return "http://127.0.0.1:" + freePort();
    }

    public static synchronized String stubUrl() throws Exception {
        // The null check runs under the class lock, so concurrent callers start only one process.
        if (stubUrl == null) {
            int port = freePort();
            Path stubs = Paths.get("..", "stubs").toAbsolutePath().normalize();
            // Runs ConfigServer.java as a single-file source program on the current JVM, passing
            // the data folder as a system property and the port as its argument.
            Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dstub.data=" + stubs.resolve("data"), stubs.resolve("ConfigServer.java").toString(), String.valueOf(port))
                    .redirectErrorStream(true).start();
            // Kills the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // the stand-in prints one line once it listens
            new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            stubUrl = "http://127.0.0.1:" + port;
        }
        return stubUrl;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a free loopback port; the socket closes on return, releasing it
        // for the caller.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
