/*
 * Each screen goes through show(), which idles the main looper, prints a recursive tree of the
 * content views through print(), then draws the decor view into a bitmap. Console output and PNG
 * files are the only results. Nothing is asserted, so the run fails only on an exception, such as
 * a missing view or a target directory that cannot be written.
 */
package com.zalsalio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsalio.oldfix.OldFixSettingActivity;
import com.zalsalio.oldfix.engine.OldFixEngine;
import com.zalsalio.oldfix.entity.ConfigEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs the example app with Robolectric as its host (README: "Start the example"): the
 * Application starts the engine, the launcher activity opens, then the settings screen from the
 * floating button. It prints what a user sees and writes PNGs of both screens to target/.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds plus idle time, until the
        // InitCallback's log under the tag "example" appears. Sleeping gives the background fetch
        // time to finish, and idling runs the main-thread post that calls the callback.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("example").isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // This prints even if the wait ran out, noting that no callback came; the themes listed
        // are whatever the config holds at that moment.
        System.out.println("== engine started, " + (ShadowLog.getLogsForTag("example").isEmpty()
                ? "no InitCallback yet" : "InitCallback ran") + "; themes:");
        for (ConfigEntity.ThemeEntity theme : OldFixEngine.getInstance().getConfig().getTheme()) {
            System.out.println("   theme " + theme.getName() + " background " + theme.getBackgroundColor() + " text " + theme.getColor());
        }
        System.out.println("   current theme: " + OldFixEngine.getInstance().getThemeEntity().getName()
                + ", text scale " + OldFixEngine.getInstance().getTextScale());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(main, "main");
        System.out.println("   floating settings button: "
                + (main.findViewById(com.zalsalio.oldfix.R.id.img_fold) != null ? "shown" : "missing"));
        // Same click order as ExampleAppTest: fold first, then unFold, which starts the settings
        // activity.
        main.findViewById(com.zalsalio.oldfix.R.id.img_fold).performClick();
        main.findViewById(com.zalsalio.oldfix.R.id.img_unFold).performClick();
        // getNextStartedActivity returns null when no activity was started, and then the next line
        // throws.
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("== floating button opened " + next.getComponent().getShortClassName());
        // The captured intent is passed to buildActivity, so the settings screen starts the way
        // the click asked for it.
        show(Robolectric.buildActivity(OldFixSettingActivity.class, next).setup().get(), "settings");
    }

    private static void show(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + name + " screen (" + activity.getClass().getSimpleName() + ")");
        print(activity.findViewById(android.R.id.content), "   ");
        // createBitmap throws if the decor width or height is 0, so the screen must already be
        // laid out; setup() plus the idle above provide that in native graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved against the test's working directory; the printed line assumes
        // that directory is the example module.
        String file = "target/example-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: example/" + file);
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only views with an id get a name, and an id with no resource entry makes
        // getResourceEntryName throw.
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(" (hidden)");
        }
        if (view.getBackground() instanceof ColorDrawable) {
            // Masking with 0xFFFFFF drops the alpha byte so six hex digits print; for example,
            // 0xFF212121 prints as #212121.
            line.append(String.format(" background #%06X", ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF));
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, which prints as "null" when none is set; the size
            // is in pixels with one decimal.
            line.append(" \"").append(text.getText().length() > 0 ? text.getText() : text.getHint()).append('"')
                    .append(String.format(" %.1fpx #%06X", text.getTextSize(), text.getCurrentTextColor() & 0xFFFFFF));
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
