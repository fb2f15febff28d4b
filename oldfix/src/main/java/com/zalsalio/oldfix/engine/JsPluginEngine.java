package com.zalsalio.oldfix.engine;

import android.webkit.WebView;

/**
 * 网页插件：runs PageDo's plugin scripts in one WebView.
 */
public class JsPluginEngine {
    /**
     * Starts the plugin with the current style.
     */
    public static final int TYPE_START = 3;
    /**
     * Ends the plugin.
     */
    public static final int TYPE_END = 1;

    private final PageDo pageDo;
    private final WebView view;

    JsPluginEngine(PageDo pageDo, WebView view) {
        this.pageDo = pageDo;
        this.view = view;
    }

    public void inflate(int type) {
        if (type == TYPE_START) {
            pageDo.inflateStartJs(view);
        } else if (type == TYPE_END) {
            pageDo.inflateEndJs(view);
        }
    }
}
