/*
 * Starts the oldfix engine once per process from the Application: two themes with white as the
 * default, adaptation and voice reading on, a plugin URL, and a base URL read from resources.
 */
package com.zalsalio.example;

import android.app.Application;
import android.util.Log;

import com.zalsalio.oldfix.engine.OldFixEngine;
import com.zalsalio.oldfix.entity.ConfigBuilder;

/**
 * The host's part: start the SDK once, from the Application.
 */
public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The callback runs after the server fetch, so if that fetch returned a config, the logged
        // count is the server's theme list rather than the two themes added here.
        OldFixEngine.getInstance().init(this, new ConfigBuilder()
                .addTheme("white", "#FFFFFF", "#212121")
                .addTheme("black", "#000000", "#FFFFFF")
                .setDefaultTheme("white")
                .setOpenFixView(true)
                .setVoiceEnable(true)
                .setPubKey("demo-app-id")
                .setPriKey("demo-private-key")
                .setPluginUrl("https://plugin.example/aria.js")
                .setBaseUrl(getString(R.string.config_base_url))
                .setInitCallBack(() -> Log.i("example", "oldfix ready, themes: "
                        + OldFixEngine.getInstance().getConfig().getTheme().size())));
    }
}
