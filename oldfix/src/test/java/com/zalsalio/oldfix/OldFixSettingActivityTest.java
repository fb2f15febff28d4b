/*
 * Robolectric tests of the settings screen and of tap handling in an app page. Each test first
 * resets the shared engine through TestEngine.fresh with an address where no config server
 * answers, then builds an activity and drives its views by clicks. Results are checked on engine
 * state, toasts, text spoken through ShadowTextToSpeech and background strokes through
 * ShadowGradientDrawable. Because the engine is one singleton for all tests, starting each test
 * with fresh keeps state from leaking between them.
 */
package com.zalsalio.oldfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalio.oldfix.constant.FontSize;
import com.zalsalio.oldfix.engine.OldFixEngine;
import com.zalsalio.oldfix.layout.adapter.ThemeSelectAdapter;
import com.zalsalio.oldfix.manager.HookSetOnClickListenerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGradientDrawable;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OldFixSettingActivityTest {
    /**
     * Same singleton that TestEngine.fresh re-initialises, so reads here see the current test's
     * state.
     */
    private final OldFixEngine engine = OldFixEngine.getInstance();

    @Test
    public void floatingButtonOpensSettingsOnce() throws Exception {
        TestEngine.fresh(TestEngine.builder(TestEngine.closedUrl()));
        // A plain Activity with no layout of its own, so the fold and unfold buttons found below
        // were added by the engine.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View fold = host.findViewById(R.id.img_fold);
        View unFold = host.findViewById(R.id.img_unFold);
        assertEquals(View.GONE, unFold.getVisibility());
        fold.performClick();
        assertEquals(View.VISIBLE, unFold.getVisibility());
        unFold.performClick();
        // The first unfold tap starts the settings activity; the second starts nothing more, which
        // is the "once" being tested.
        assertEquals(OldFixSettingActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        unFold.performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
        fold.performClick();
        // A second fold tap hides unfold again, so the pair toggles.
        assertEquals(View.GONE, unFold.getVisibility());
    }

    @Test
    public void screenShowsStoredState() throws Exception {
        TestEngine.fresh(TestEngine.builder(TestEngine.closedUrl()));
        // Stored values set before the screen opens: speed 0.75, text scale MID and theme black;
        // the screen must show them on create.
        engine.setVoiceSpeed(0.75f);
        engine.setTextScale(FontSize.MID);
        engine.setDefaultTheme("black");
        Activity activity = Robolectric.buildActivity(OldFixSettingActivity.class).setup().get();
        assertTrue(checked(activity, R.id.switch_oldfix));
        assertTrue(checked(activity, R.id.switch_voice));
        // Speed 0.75 shows as the low-speed choice and MID as the larger size.
        assertTrue(checked(activity, R.id.switch_voice_low));
        assertFalse(checked(activity, R.id.switch_voice_mid));
        assertTrue(checked(activity, R.id.switch_size_larger));
        assertFalse(checked(activity, R.id.switch_size_normal));
        RecyclerView themes = activity.findViewById(R.id.recycler_theme);
        // The builder's two themes, white then black, laid out two per row.
        assertEquals(2, ((GridLayoutManager) themes.getLayoutManager()).getSpanCount());
        assertFalse(themeBox(themes, 0).isChecked());
        assertTrue(themeBox(themes, 1).isChecked());
        // a recycled item bound to another theme changes no choice
        ((ThemeSelectAdapter) themes.getAdapter()).onBindViewHolder(
                (ThemeSelectAdapter.ViewHolder) themes.findViewHolderForAdapterPosition(0), 1);
        // Lets anything the rebind posted run before checking that the theme is still black.
        ShadowLooper.idleMainLooper();
        assertEquals("black", engine.getThemeEntity().getName());
    }

    @Test
    public void settingsChangeTheEngine() throws Exception {
        // Starts with the fix view off, so the size choices are not clickable until the switch is
        // turned on.
        TestEngine.fresh(TestEngine.builder(TestEngine.closedUrl()).setOpenFixView(false));
        Activity activity = Robolectric.buildActivity(OldFixSettingActivity.class).setup().get();
        View larger = activity.findViewById(R.id.switch_size_larger);
        assertFalse(larger.isClickable());
        activity.findViewById(R.id.switch_oldfix).performClick();
        assertTrue(engine.isOldFixEnable());
        assertTrue(larger.isClickable());
        larger.performClick();
        // MID is the larger size, and choosing it unchecks the normal one.
        assertEquals(FontSize.MID, engine.getTextScale(), 0);
        assertFalse(checked(activity, R.id.switch_size_normal));
        activity.findViewById(R.id.switch_voice_fast).performClick();
        // The fast choice sets speed 1.25, and a toast confirms the change took effect.
        assertEquals(1.25f, engine.getVoiceSpeed(), 0);
        assertEquals("已生效", ShadowToast.getTextOfLatestToast());

        RecyclerView themes = activity.findViewById(R.id.recycler_theme);
        // Checking black at position 1 makes it the engine theme and unchecks white.
        themeBox(themes, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("black", engine.getThemeEntity().getName());
        assertFalse(themeBox(themes, 0).isChecked());
        // the last checked theme stays checked
        themeBox(themes, 1).performClick();
        ShadowLooper.idleMainLooper();
        // Unchecking the only checked theme is refused with a toast, and the box stays checked.
        assertEquals("至少选择一个主题", ShadowToast.getTextOfLatestToast());
        assertTrue(themeBox(themes, 1).isChecked());

        // refreshing applied the page, so its views now read on the first tap and act on the second
        doubleTap(activity, R.id.rl_help);
        assertEquals("帮助正在开发中", ShadowToast.getTextOfLatestToast());
        doubleTap(activity, R.id.rl_about);
        assertEquals("关于我们正在开发中", ShadowToast.getTextOfLatestToast());
        doubleTap(activity, R.id.iv_back);
        // Back finishes the activity only on the second tap.
        assertTrue(activity.isFinishing());
        Activity again = Robolectric.buildActivity(OldFixSettingActivity.class).setup().get();
        // A new screen still shows the larger size, so the choice outlives the activity.
        assertTrue(checked(again, R.id.switch_size_larger));
        again.findViewById(R.id.btn_back).performClick();
        // This screen was not idled for two seconds like the ones in the next tests, and one tap
        // finishes it.
        assertTrue(again.isFinishing());
    }

    @Test
    public void tapOutlinesAndReadsThenSecondTapActs() throws Exception {
        TestEngine.fresh(TestEngine.builder(TestEngine.closedUrl()));
        Activity activity = Robolectric.buildActivity(OldFixSettingActivity.class).setup().get();
        // Two seconds of main-looper time let the delayed page setup run; after it, taps outline
        // and read before acting.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        View back = activity.findViewById(R.id.btn_back);
        back.performClick();
        // The voice is made ready only after the tap: VoiceUtil held the text and speaks it once
        // onInit reports success.
        ShadowTextToSpeech tts = readyVoice();
        assertEquals("按钮:返回", tts.getLastSpokenText());
        // The background is now a GradientDrawable whose stroke carries the outline colour.
        assertEquals(Color.parseColor("#FF018786"), stroke(back).getStrokeColor());
        assertFalse(activity.isFinishing());
        back.performClick();
        assertTrue(activity.isFinishing());

        View help = activity.findViewById(R.id.rl_help);
        help.performClick();
        // No toast yet: the first help tap only outlines and reads.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(Color.parseColor("#FF018786"), stroke(help).getStrokeColor());
        // Outlining help clears the stroke on back, so one view is outlined at a time.
        assertEquals(0, stroke(back).getStrokeWidth());
        help.performClick();
        assertEquals("帮助正在开发中", ShadowToast.getTextOfLatestToast());
        // the outlined view leaves the page; the next tap still outlines
        ((ViewGroup) help.getParent()).removeView(help);
        View about = activity.findViewById(R.id.rl_about);
        about.performClick();
        // With the previously outlined view gone from the page, a new view is still outlined on
        // its first tap.
        assertEquals(Color.parseColor("#FF018786"), stroke(about).getStrokeColor());

        // while off, a tap acts at once and a quick repeat is dropped
        engine.closeOldFix();
        // Real time has to pass before the next tap counts, since a quick repeat is dropped.
        Thread.sleep(900);
        help.performClick();
        // Two toasts: the earlier help toast plus this one; the detached view still handles its
        // click, and at once.
        assertEquals(2, ShadowToast.shownToastCount());
        help.performClick();
        // The immediate repeat falls inside the repeat window and shows no toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void gesturesMoveTheReadingAndVoiceOffReadsNothing() throws Exception {
        TestEngine.fresh(TestEngine.builder(TestEngine.closedUrl()));
        Activity activity = Robolectric.buildActivity(OldFixSettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        HookSetOnClickListenerHelper.doStrokeAndSpeakView(activity.findViewById(R.id.switch_voice_mid));
        ShadowTextToSpeech tts = readyVoice();
        // Reads the view's kind and its text, joined by a colon.
        assertEquals("单选按钮:正常", tts.getLastSpokenText());
        // a view with a content description is read by it, once
        activity.findViewById(R.id.switch_voice_fast).setContentDescription("较快语速");
        HookSetOnClickListenerHelper.chooseViewByGesture(activity, 7);
        // The two gesture codes move the reading from the mid choice to the fast one, read by its
        // description, and back again.
        assertEquals("单选按钮:较快语速", tts.getLastSpokenText());
        HookSetOnClickListenerHelper.chooseViewByGesture(activity, 5);
        assertEquals("单选按钮:正常", tts.getLastSpokenText());
        // a layered background shared with another view is outlined on the chosen view alone
        LayerDrawable shared = new LayerDrawable(new Drawable[]{new GradientDrawable()});
        View one = new View(activity);
        View two = new View(activity);
        one.setClickable(true);
        // Both backgrounds come from one constant state, so their inner drawables start out
        // sharing state.
        one.setBackground(shared.getConstantState().newDrawable());
        two.setBackground(shared.getConstantState().newDrawable());
        ViewGroup container = activity.findViewById(R.id.rl_container);
        container.addView(one);
        container.addView(two);
        HookSetOnClickListenerHelper.doStrokeAndSpeakView(one);
        // The chosen view's inner drawable has a stroke width above zero, while the other keeps
        // -1, the GradientDrawable state's value when no stroke is set.
        assertTrue((int) ReflectionHelpers.getField(layerState(one), "mStrokeWidth") > 0);
        assertEquals(-1, (int) ReflectionHelpers.getField(layerState(two), "mStrokeWidth"));

        engine.closeVoice();
        // Cleared so that a null spoken text afterwards shows nothing new was read.
        tts.clearLastSpokenText();
        View help = activity.findViewById(R.id.rl_help);
        help.performClick();
        assertNull(tts.getLastSpokenText());
        // With voice off, the tap neither speaks nor outlines, so help keeps its ColorDrawable
        // background.
        assertTrue(help.getBackground() instanceof ColorDrawable);
    }

    /**
     * The engine behind TextToSpeech reports ready, as it does on a device once bound.
     */
    private static ShadowTextToSpeech readyVoice() {
        // The last TextToSpeech created is the one VoiceUtil built; its listener is VoiceUtil, so
        // SUCCESS runs onInit, which speaks any held text.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private static Object layerState(View view) {
        // The first layer's constant state holds the stroke fields the tests read by reflection.
        return ((LayerDrawable) view.getBackground()).getDrawable(0).getConstantState();
    }

    private static ShadowGradientDrawable stroke(View view) {
        // The cast fails the test if outlining did not leave a GradientDrawable as the background.
        return Shadow.extract((GradientDrawable) view.getBackground());
    }

    private static void doubleTap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // On an applied page the first tap outlines and reads, and the second acts.
        activity.findViewById(id).performClick();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static CheckBox themeBox(RecyclerView themes, int position) {
        // lets the list lay out again after a change
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // Returns null if the item is not laid out, which fails the test with a
        // NullPointerException here.
        return themes.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.themeSelect);
    }
}
