/*
 * Robolectric tests that open the settings activity against a freshly initialised engine
 * singleton. They check that the controls show the stored settings and write changes back to the
 * engine. One test drives the font slider, voice switches, theme list and main switch. The other
 * opens both colour pickers and checks that the theme, a swatch and the screen background take the
 * picked colour.
 */
package com.zalsalio.oldui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsalio.oldfix.constant.FontSize;
import com.zalsalio.oldfix.engine.OldFixEngine;
import com.zalsalio.oldfix.entity.ConfigBuilder;
import com.zalsalio.oldfix.entity.ConfigEntity;
import com.zalsalio.oldui.widget.FontResizeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class OldFixSettingActivityTest {
    /**
     * A single shared instance serves every test, which is why it is reset before each one.
     */
    private final OldFixEngine engine = OldFixEngine.getInstance();
    private OldFixSettingActivity activity;

    @Before
    public void startEngine() throws Exception {
        SharedPreferences sp = engine.getSp();
        if (sp != null) {
            // commit writes synchronously, so the old settings are gone before init reads them.
            sp.edit().clear().commit();
        }
        // no config server: the builder's themes stay
        engine.init(RuntimeEnvironment.getApplication(), new ConfigBuilder()
                .addTheme("white", "#FFFFFF", "#000000")
                .addTheme("black", "#000000", "#FFFFFF")
                .setDefaultTheme("white")
                .setOpenFixView(true)
                .setVoiceEnable(true)
                .setVoiceRate(1.25f)
                .setBaseUrl("http://127.0.0.1:1"));
    }

    @Test
    public void screenShowsStoredStateAndChangesTheEngine() {
        // Set before the activity is built, so the slider opens on the stored scale. The builder's
        // voice rate of 1.25 is what leaves the fast switch checked and the mid switch unchecked.
        engine.setTextScale(FontSize.MID);
        activity = Robolectric.buildActivity(OldFixSettingActivity.class).setup().get();
        assertTrue(checked(R.id.switch_oldfix));
        assertTrue(checked(R.id.switch_voice));
        assertTrue(checked(R.id.switch_voice_fast));
        assertFalse(checked(R.id.switch_voice_mid));

        // the slider rests on grade 2 of 3, in the middle
        FontResizeView slider = activity.findViewById(R.id.font_resize_view);
        Canvas canvas = new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888));
        slider.draw(canvas);
        // The shadow canvas records drawn circles. A centre at half the width means grade 2,
        // because the ticks are inset equally at both ends.
        assertEquals(slider.getWidth() / 2f, ((ShadowCanvas) Shadow.extract(canvas)).getDrawnCircle(0).centerX, 0.5);
        // Ending 10 px from the left clamps to grade 1. Ending 10 px right of the middle is 1 +
        // 20/(width − 2·radius) gaps from the first tick, which rounds to grade 2 once the width
        // exceeds 2·radius + 40. Ending at the full width clamps to grade 3.
        drag(slider, slider.getWidth() / 2f, 10);
        assertEquals(FontSize.NORMAL, engine.getTextScale(), 0);
        drag(slider, 0, slider.getWidth() / 2f + 10);
        assertEquals(FontSize.MID, engine.getTextScale(), 0);
        drag(slider, slider.getWidth() / 2f, slider.getWidth());
        assertEquals(FontSize.MAX, engine.getTextScale(), 0);

        // The speed switches act as a group, so choosing one unchecks the previous choice.
        activity.findViewById(R.id.switch_voice_low).performClick();
        assertEquals(0.75f, engine.getVoiceSpeed(), 0);
        assertFalse(checked(R.id.switch_voice_fast));
        activity.findViewById(R.id.switch_voice_mid).performClick();
        assertEquals(1.0f, engine.getVoiceSpeed(), 0);
        assertFalse(checked(R.id.switch_voice_low));

        activity.findViewById(R.id.switch_voice).performClick();
        assertFalse(engine.isVoiceEnable());
        assertEquals("配置已重置，请重启应用", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.switch_voice).performClick();
        assertTrue(engine.isVoiceEnable());

        RecyclerView themes = activity.findViewById(R.id.recycler_theme);
        // Lets the list lay out so that a holder exists at position 1, the second theme added,
        // "black".
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        themes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.themeSelect).performClick();
        assertEquals("black", engine.getThemeEntity().getName());

        // turning it off restarts the app at its launch activity
        ComponentName launcher = new ComponentName(activity, "com.zalsalio.oldui.Launcher");
        // Registers an activity with a MAIN/LAUNCHER filter so the restart has a launch activity
        // to resolve. The shadows then record the started intent and the killed process.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        activity.findViewById(R.id.switch_oldfix).performClick();
        assertFalse(engine.isOldFixEnable());
        assertEquals(launcher, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void colourPickersRecolourTheTheme() {
        activity = Robolectric.buildActivity(OldFixSettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ConfigEntity.ThemeEntity theme = engine.getThemeEntity();
        TextView swatch = new TextView(activity);
        activity.showColorSelectedBackground(theme, swatch);
        pick(0x12, 0x34, 0x56);
        // The stored colour is "#" followed by hex digits. parseUnsignedInt accepts FF123456,
        // which is too large for a signed int, and returns the same bits as the literal.
        assertEquals(0xFF123456, Integer.parseUnsignedInt(theme.getBackgroundColor().substring(1), 16));
        assertEquals(0xFF123456, ((ColorDrawable) swatch.getBackground()).getColor());
        assertEquals(0xFF123456, ((ColorDrawable) activity.findViewById(R.id.rl_container).getBackground()).getColor());

        activity.showColorSelectedFont(theme, swatch);
        pick(0xAB, 0xCD, 0xEF);
        assertEquals(0xFFABCDEF, Integer.parseUnsignedInt(theme.getColor().substring(1), 16));
        assertEquals(0xFFABCDEF, ((ColorDrawable) swatch.getBackground()).getColor());
    }

    private boolean checked(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {fromX, (fromX + toX) / 2, toX};
        for (int i = 0; i < actions.length; i++) {
            // All three events share one timestamp and sit at mid height. For example, fromX 0 and
            // toX 200 send down at 0, move at 100 and up at 200.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], xs[i], view.getHeight() / 2f, 0));
        }
    }

    /**
     * Moves the picker's red, green and blue sliders and confirms.
     */
    private static void pick(int red, int green, int blue) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<SeekBar> bars = new ArrayList<>();
        seekBars(dialog.getWindow().getDecorView(), bars);
        // setProgress alone fires the picker's change listener, so each byte of its colour is
        // rewritten.
        bars.get(0).setProgress(red);
        bars.get(1).setProgress(green);
        bars.get(2).setProgress(blue);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirm click queued on the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Walks depth-first in child order, so the bars come out in layout order: red, green, blue.
     */
    private static void seekBars(View view, List<SeekBar> bars) {
        if (view instanceof SeekBar) {
            bars.add((SeekBar) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                seekBars(((ViewGroup) view).getChildAt(i), bars);
            }
        }
    }
}
