/*
 * Checks under Robolectric that the manifest's Application has started the engine. It expects
 * adaptation on, white as the current theme, and the floating fold and unfold buttons on
 * MainActivity opening OldFixSettingActivity. It also expects the page's WebView to carry the
 * engine's hooking client. Settings stored by an earlier run would replace the builder's values
 * that these asserts expect.
 */
package com.zalsalio.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.zalsalio.oldfix.OldFixSettingActivity;
import com.zalsalio.oldfix.engine.OldFixEngine;
import com.zalsalio.oldfix.manager.PageViewFind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExampleAppTest {
    @Test
    public void hostAppStartsTheEngineOnEveryPage() {
        // the manifest's Application has run init
        assertTrue(OldFixEngine.getInstance().isOldFixEnable());
        assertEquals("white", OldFixEngine.getInstance().getThemeEntity().getName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // These ids come from the library's R class, not the example's.
        View fold = activity.findViewById(com.zalsalio.oldfix.R.id.img_fold);
        fold.performClick();
        activity.findViewById(com.zalsalio.oldfix.R.id.img_unFold).performClick();
        assertEquals(OldFixSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Advances the main looper by two seconds so that delayed engine work has run before the
        // WebView's client is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        WebView webView = activity.findViewById(R.id.web_view);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof PageViewFind.HookWebViewClient);
    }
}
