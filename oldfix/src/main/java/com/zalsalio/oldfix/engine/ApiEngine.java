/*
 * An eager, process-wide holder; setEngine is package-private, so only the engine package can set
 * the builder.
 */
package com.zalsalio.oldfix.engine;

import com.zalsalio.oldfix.entity.ConfigBuilder;

/**
 * Holds the ConfigBuilder given to OldFixEngine.init, for the server calls.
 */
public class ApiEngine {
    private static final ApiEngine instance = new ApiEngine();
    private ConfigBuilder engine;

    public static ApiEngine getInstance() {
        return instance;
    }

    void setEngine(ConfigBuilder engine) {
        this.engine = engine;
    }

    public ConfigBuilder getEngine() {
        return engine;
    }

    /**
     * Plain concatenation, so any slash between base and path comes from the caller; engine is
     * null until setEngine runs.
     */
    public String getUrl(String path) {
        return engine.getBaseUrl() + path;
    }
}
