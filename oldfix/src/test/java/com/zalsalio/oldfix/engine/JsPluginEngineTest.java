/*
 * Robolectric tests of how the engine drives WebViews. It puts its own WebViewClient on a page's
 * WebView, injects the plugin script with theme, voice and font settings when a page finishes
 * loading, and sends them again on refresh. Closing the fix sends an end call and reloads the
 * page. A second test builds a uni-app setup and checks that the engine polls for a WebView added
 * later, injects the script into it once, and stops polling when the activity is destroyed.
 */
package com.zalsalio.oldfix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsalio.oldfix.TestEngine;
import com.zalsalio.oldfix.constant.FontSize;
import com.zalsalio.oldfix.manager.PageViewFind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JsPluginEngineTest {
    /**
     * Exact script expected whenever the fix is closed, compared character for character.
     */
    private static final String END_JS = "javascript:if (typeof ariaDev != 'undefined'){aria.appEvents.end();}";
    private final OldFixEngine engine = OldFixEngine.getInstance();

    @Test
    public void pageFinishedRunsPluginScripts() throws Exception {
        // Black theme, MID scale and rate 0.75 must appear in the injected script, MID as font
        // scale 1.25.
        TestEngine.fresh(TestEngine.builder(TestEngine.closedUrl()).setDefaultTheme("black")
                .setScale(FontSize.MID).setVoiceRate(0.75f));
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        WebView web = new WebView(controller.get());
        controller.get().setContentView(web);
        controller.start().resume().visible();
        // Gives the engine time to find the WebView and replace its client.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client instanceof PageViewFind.HookWebViewClient);
        // a tapped link opens the linked page
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://site.example/next"));
        assertTrue(client.shouldOverrideUrlLoading(web, linkTo("https://site.example/next")));
        // The client loaded the link itself, so it is the last URL loaded.
        assertEquals("https://site.example/next", shadowOf(web).getLastLoadedUrl());

        client.onPageFinished(web, "https://site.example/");
        ShadowLooper.idleMainLooper();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js.contains("script.src = \"" + TestEngine.PLUGIN_URL + "\""));
        assertTrue(js.contains("setTheme('black');aria.appEvents.setVoiceEnable(true);aria.appEvents.setVoiceRate(0.75);aria.appEvents.setFontScale(1.25);"));
        // Default display filters: full brightness and contrast, no grayscale or sepia.
        assertTrue(js.contains("brightness:100,contrast:100,grayscale:0,sepia:0"));

        engine.setTextScale(FontSize.MAX);
        engine.refreshConfig(engine.getConfig());
        ShadowLooper.idleMainLooper();
        // After raising the scale to MAX and refreshing, the settings are sent again, now with
        // font scale 1.5.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("setFontScale(1.5)"));

        engine.closeOldFix();
        ShadowLooper.idleMainLooper();
        assertEquals(END_JS, shadowOf(web).getLastEvaluatedJavascript());
        // Closing sends the end call and reloads the page exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Overwrites the last evaluated script, so the next assert proves onPageFinished sent the
        // end call again rather than seeing the old one.
        web.evaluateJavascript("", null);
        client.onPageFinished(web, "https://site.example/");
        ShadowLooper.idleMainLooper();
        assertEquals(END_JS, shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void uniAppPollingStartsPluginInNewWebViewOnce() throws Exception {
        TestEngine.fresh(TestEngine.builder(TestEngine.closedUrl()).setUniApp(true));
        ActivityController<PandoraEntryActivity> controller = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        Activity activity = controller.get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Added after the activity is up, so only polling can find it; every evaluated script is
        // counted.
        CountingWebView web = new CountingWebView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(web);
        // About a second of real time with looper pumps gives the polling thread several chances
        // to find the view.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // One script despite repeated polling, so the view is handled only once.
        assertEquals(1, web.scripts);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains(TestEngine.PLUGIN_URL));

        // the polling thread ends with its activity
        assertEquals(1, pollingThreads());
        controller.pause().stop().destroy();
        // Gives the polling thread time to notice the destroy and exit.
        Thread.sleep(1000);
        assertEquals(0, pollingThreads());
    }

    private static long pollingThreads() {
        // Counts live threads with a stack frame from PageDo or any nested or anonymous class of
        // it, since those class names start with PageDo's name.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(PageDo.class.getName()))).count();
    }

    /**
     * Minimal request for shouldOverrideUrlLoading: a main-frame GET to the given URL, made with a
     * user gesture and not a redirect.
     */
    private static WebResourceRequest linkTo(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    public static class PandoraEntryActivity extends Activity {
    }

    /**
     * Counts scripts evaluated on this view, then passes each on so the shadow still records it.
     */
    private static class CountingWebView extends WebView {
        int scripts;

        CountingWebView(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            scripts++;
            super.evaluateJavascript(script, resultCallback);
        }
    }
}
