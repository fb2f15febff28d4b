/*
 * Robolectric tests that drive OldFixEngine through TestEngine helpers against a stub URL, a
 * closed URL or a local HttpServer, then check the resulting config, themes, stored settings, site
 * list and page theming. Every test calls TestEngine.fresh before it touches the engine.
 * TestEngine.start follows where a test checks what a second start keeps. All state lives in the
 * OldFixEngine singleton, so what one call sets, such as the default theme, text scale or voice
 * settings, is what the next start or assertion sees. View tests build activities with Robolectric
 * and advance the main looper by hand to reach posted or delayed work.
 */
package com.zalsalio.oldfix.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;
import com.zalsalio.oldfix.R;
import com.zalsalio.oldfix.TestEngine;
import com.zalsalio.oldfix.constant.FontSize;
import com.zalsalio.oldfix.entity.ConfigEntity;
import com.zalsalio.oldfix.entity.ContentEntity;
import com.zalsalio.oldfix.entity.WebSitEntity;
import com.zalsalio.oldfix.helper.OldFixDBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OldFixEngineTest {
    /**
     * Only a shortcut to the singleton. The field keeps no state of its own.
     */
    private final OldFixEngine engine = OldFixEngine.getInstance();

    @Test
    public void startReadsServerConfigThenCallsBack() throws Exception {
        TestEngine.fresh(TestEngine.builder(TestEngine.stubUrl()));
        // A start that reached the stub server reports back exactly once through the builder's
        // callback.
        assertEquals(1, TestEngine.callbacks.get());
        List<ConfigEntity.ThemeEntity> themes = engine.getConfig().getTheme();
        // The stub's three server themes replace the builder's themes. The theme at index 1 is
        // checked with its colours kept as the hex strings that were sent.
        assertEquals(3, themes.size());
        assertEquals("#121212", themes.get(1).getBackgroundColor());
        assertEquals("#FFEB3B", themes.get(1).getColor());
        // the user chose no theme: the server's order-0 theme becomes the default
        assertEquals("default", engine.getThemeEntity().getName());
        assertEquals("#212121", engine.getThemeEntity().getColor());
        // Polling, the webview language string, one stored content row and the extended app config
        // are all expected from the same stub response.
        assertTrue(engine.getPolling());
        assertEquals("网页", CacheEngine.getInstance().getLanguages("webview"));
        List<ContentEntity> contents = new OldFixDBManager(RuntimeEnvironment.getApplication()).getContents();
        assertEquals(1, contents.size());
        assertEquals("提交订单", contents.get(0).getDesContent());
        assertTrue(CacheEngine.getInstance().getNormal(ConfigEngine.extAppConfig, "").contains("btn_submit"));

        // a theme the user chose stays the default
        engine.setDefaultTheme("green");
        // A second start on the same stub leaves the stored user choice in place instead of
        // falling back to the server's order-0 theme.
        TestEngine.start(TestEngine.builder(TestEngine.stubUrl()));
        assertEquals("green", engine.getThemeEntity().getName());
    }

    @Test
    public void wrongKeyOrNoServerKeepsBuilderThemes() throws Exception {
        // With a wrong private key the app config comes back null, and the engine keeps the
        // builder's two themes with white as the default.
        TestEngine.fresh(TestEngine.builder(TestEngine.stubUrl()).setPriKey("wrong-key"));
        assertNull(new ConfigEngine().getAppConfig());
        assertEquals(2, engine.getConfig().getTheme().size());
        assertEquals("white", engine.getThemeEntity().getName());

        // An unreachable server still leads to exactly one callback and again leaves the two
        // builder themes.
        TestEngine.fresh(TestEngine.builder(TestEngine.closedUrl()));
        assertEquals(1, TestEngine.callbacks.get());
        assertEquals(2, engine.getConfig().getTheme().size());
    }

    @Test
    public void configWithoutAppSettingsStillGivesThemes() throws Exception {
        // A response that has themes but no app settings. The rgba colours are expected as hex:
        // rgba(250, 240, 230, 1) gives FA, F0 and E6, so #FAF0E6, and the alpha of 1 does not
        // appear in the string.
        byte[] body = ("{\"success\":true,\"result\":{\"themes\":[{\"name\":\"sepia\",\"order\":0,"
                + "\"backgroundColor\":\"rgba(250, 240, 230, 1)\",\"color\":\"rgba(60, 40, 20, 1)\"}]}}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free loopback port. The URL below is built from the port
        // that was actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            TestEngine.fresh(TestEngine.builder("http://127.0.0.1:" + server.getAddress().getPort()));
            assertEquals("sepia", engine.getThemeEntity().getName());
            assertEquals("#FAF0E6", engine.getThemeEntity().getBackgroundColor());
            // With no app settings in the response, polling stays off.
            assertFalse(engine.getPolling());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running for
            // later tests.
            server.stop(0);
        }
    }

    @Test
    public void storedSettingsWinOverBuilderAtNextStart() throws Exception {
        TestEngine.fresh(TestEngine.builder(TestEngine.closedUrl()));
        // No server is reachable, so the scale starts at FontSize.NORMAL.
        assertEquals(FontSize.NORMAL, engine.getTextScale(), 0);
        engine.setTextScale(FontSize.MID);
        engine.setVoiceSpeed(0.75f);
        engine.setDefaultTheme("black");
        engine.closeVoice();
        engine.closeOldFix();

        // A second start with the same builder reads back the values set above instead of the
        // builder's. The scale also shows up in the config.
        TestEngine.start(TestEngine.builder(TestEngine.closedUrl()));
        assertEquals(FontSize.MID, engine.getTextScale(), 0);
        assertEquals(FontSize.MID, engine.getConfig().getScale(), 0);
        assertEquals(0.75f, engine.getVoiceSpeed(), 0);
        assertEquals("black", engine.getThemeEntity().getName());
        assertFalse(engine.isVoiceEnable());
        assertFalse(engine.isOldFixEnable());
    }

    @Test
    public void siteListArrivesOnUiThread() throws Exception {
        TestEngine.fresh(TestEngine.builder(TestEngine.stubUrl()));
        // setup runs the activity through to resumed, so there is an Activity context whose main
        // thread results can be posted to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SiteCallback callback = new SiteCallback();
        callback.load(activity);
        // load has already joined the request thread, yet nothing has arrived: the result waits on
        // the main looper.
        assertNull(callback.sites);
        ShadowLooper.idleMainLooper();
        // Idling the main looper delivers the list on the main thread.
        assertSame(Looper.getMainLooper().getThread(), callback.thread);
        assertEquals(2, callback.sites.size());
        assertEquals("政务服务", callback.sites.get(0).getDisplayName());
        List<WebSitEntity.WebDetail> details = callback.sites.get(0).getSiteLists();
        assertEquals("gov", details.get(0).getCode());
        // The first detail of the first site is active and the second is not.
        assertTrue(details.get(0).isActive());
        assertFalse(details.get(1).isActive());

        // a context with no UI thread, or no server, gets error()
        SiteCallback noActivity = new SiteCallback();
        // The application context is not an Activity, and the test expects error() for it.
        noActivity.load(RuntimeEnvironment.getApplication());
        assertTrue(noActivity.error);
        TestEngine.fresh(TestEngine.builder(TestEngine.closedUrl()));
        SiteCallback down = new SiteCallback();
        down.load(activity);
        assertTrue(down.error);
        assertNull(down.sites);
    }

    @Test
    public void tapAreaGivesViewsTheirStoredDescriptions() throws Exception {
        TestEngine.fresh(TestEngine.builder(TestEngine.stubUrl()));
        // A stored row whose id name is btn_back, matching R.id.btn_back given to the button
        // below.
        new OldFixDBManager(RuntimeEnvironment.getApplication()).insertContent(
                new ContentEntity("Android", "btn_back", "button", "按钮", "", "返回上一页", false, true));
        org.robolectric.android.controller.ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        Button button = new Button(activity);
        button.setId(R.id.btn_back);
        activity.setContentView(button);
        // The button is set as the content before start and resume run.
        controller.start().resume();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The click goes to the topmost child of the decor view, not to the button. The
        // description is then expected to come from the stored row.
        decor.getChildAt(decor.getChildCount() - 1).performClick();
        assertEquals("返回上一页", button.getContentDescription());
    }

    @Test
    public void pageIsThemedTwoSecondsAfterCreate() throws Exception {
        // Black theme and mid scale come from the builder, since the closed URL returns no server
        // config.
        TestEngine.fresh(TestEngine.builder(TestEngine.closedUrl()).setDefaultTheme("black").setScale(FontSize.MID));
        Activity activity = Robolectric.buildActivity(com.zalsalio.oldfix.OldFixSettingActivity.class).setup().get();
        View container = activity.findViewById(R.id.rl_container);
        TextView title = activity.findViewById(R.id.iv_back);
        // The unscaled size, taken before the delayed pass runs.
        float size = title.getTextSize();
        TextView ignored = new TextView(activity);
        // This tag is expected to exempt the view from scaling but not from the text colour.
        ignored.setTag("old:ignore_scale:1");
        ignored.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
        ((ViewGroup) container).addView(ignored);
        // a list made with a themed wrapper of the activity
        ((ViewGroup) container).addView(new ListView(new ContextThemeWrapper(activity, android.R.style.Theme_Material)));

        // At 1900 ms nothing is themed yet. The next 100 ms crosses the two-second mark.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertEquals(Color.WHITE, ((ColorDrawable) container.getBackground()).getColor());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Color.BLACK, ((ColorDrawable) container.getBackground()).getColor());
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        assertEquals(size * FontSize.MID, title.getTextSize(), 0.01);
        assertEquals(Color.WHITE, ignored.getCurrentTextColor());
        assertEquals(20, ignored.getTextSize(), 0.01);

        engine.setTextScale(FontSize.MAX);
        engine.refreshConfig(engine.getConfig());
        // After refreshConfig with MAX, the title is size × MAX, not size × MID × MAX, so each
        // pass scales from the original size.
        assertEquals(size * FontSize.MAX, title.getTextSize(), 0.01);
    }

    @Test
    public void fragmentViewIsThemed() throws Exception {
        TestEngine.fresh(TestEngine.builder(TestEngine.closedUrl()).setDefaultTheme("black"));
        FragmentActivity activity = Robolectric.buildActivity(OldFixSettingActivity.class).setup().get();
        PageFragment fragment = new PageFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Checked straight after commitNow with no looper idle, so a fragment's view is themed
        // without the two-second wait.
        assertEquals(Color.BLACK, ((ColorDrawable) fragment.getView().getBackground()).getColor());
    }

    /**
     * Named like the settings screen, whose views PageDo themes.
     */
    public static class OldFixSettingActivity extends FragmentActivity {
    }

    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout root = new LinearLayout(inflater.getContext());
            TextView text = new TextView(inflater.getContext());
            text.setText("片段");
            root.addView(text);
            return root;
        }
    }

    /**
     * Records what getWebSiteList reports back and on which thread. The fields stay null or false
     * until a callback runs.
     */
    private static class SiteCallback implements ApiCallBack<Object> {
        List<WebSitEntity> sites;
        boolean error;
        Thread thread;

        /**
         * Asks for the list off the main thread, as a host must.
         */
        void load(Context context) throws InterruptedException {
            // The request runs on its own thread and is joined. Any work it posts to the main
            // looper is still pending when load returns.
            Thread request = new Thread(() -> new ConfigEngine().getWebSiteList(context, this));
            request.start();
            request.join();
        }

        @Override
        public void success(List<WebSitEntity> data) {
            sites = data;
            thread = Thread.currentThread();
        }

        @Override
        public void error() {
            error = true;
        }
    }
}
