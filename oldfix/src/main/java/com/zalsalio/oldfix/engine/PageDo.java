/*
 * Restyles the views of registered activities from the engine's theme, text scale and config, and
 * injects a remote plugin script into their web views. Activities join a shared list through
 * register and unregister. notifyPageChange waits 2000 ms and then styles the page. For the
 * uni-app entry activity it also starts a background thread that asks the UI thread every 500 ms
 * to inject the script into any web view not yet in mUniWebs. Styling runs each found view through
 * realApplyView, which filters views by activity and view type, hooks click listeners, recolors
 * backgrounds and text, and rescales text from an original size stored in the view's tag.
 * openOldFix and closeOldFix clear the record of injected web views, and closeOldFix also ends the
 * plugin and reloads each web view.
 */
package com.zalsalio.oldfix.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalsalio.oldfix.R;
import com.zalsalio.oldfix.entity.ConfigEntity;
import com.zalsalio.oldfix.manager.HookSetOnClickListenerHelper;
import com.zalsalio.oldfix.manager.OldGradientDrawable;
import com.zalsalio.oldfix.manager.PageViewFind;
import com.zalsalio.oldfix.utils.PLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PageDo implements IActivityLifecycle {
    private IEngine engine;
    /**
     * Registered activities, iterated by every notify method and checked before a polling thread
     * starts.
     */
    private List<Activity> activityList = new ArrayList<>();
    /**
     * Web views that already got the plugin script, so the poller injects each one only once until
     * openOldFix or closeOldFix clears the list.
     */
    private List<WebView> mUniWebs = new ArrayList<>();
    /**
     * The entry activity whose polling thread is running, or null.
     */
    private volatile Activity jsPluginActivity;

    public PageDo(IEngine engine) {
        this.engine = engine;
    }


    @Override
    public void register(Activity activity) {
        activityList.add(activity);
    }

    @Override
    public void unregister(Activity activity) {
        activityList.remove(activity);
        if (jsPluginActivity == activity) {
            jsPluginActivity = null;
        }
    }

    @Override
    public void notifyPageChange(final Activity activity) {
        // PandoraEntryActivity gets through even while the fix is disabled, so its polling thread
        // still starts, once per activity. apply checks the flag again itself.
        if (!engine.isOldFixEnable() && !activity.getClass().getSimpleName().equals("PandoraEntryActivity")) {
            return;
        }
        // The content view only supplies a UI-thread queue, and the work runs 2000 ms after the
        // call.
        activity.findViewById(android.R.id.content).postDelayed(new Runnable() {
            @Override
            public void run() {
                apply(activity);
                // activityList.contains skips an activity unregistered during the delay, and the
                // jsPluginActivity check keeps a second thread from starting for the same
                // activity.
                if (OldFixEngine.getInstance().isUniApp() && activity.getClass().getSimpleName().equals("PandoraEntryActivity")
                        && activityList.contains(activity) && jsPluginActivity != activity) {
                    jsPluginActivity = activity;
                    // Periodically inject the plugin script into newly appearing web views
                    new Thread(() -> {
                        // Polls every 500 ms until this activity is unregistered or another entry
                        // activity takes over. The enable flag is checked on each pass, so
                        // disabling stops injection but leaves the loop running. The lists and
                        // views are read on the UI thread.
                        while (jsPluginActivity == activity) {
                            try {
                                if (OldFixEngine.getInstance().isOldFixEnable()) {
                                    activity.runOnUiThread(() -> notifyAllPageChangeByJsPlugin());
                                }
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }).start();
                }
            }
        }, 2000);

    }

    /**
     * Collects every view of the page through PageViewFind and styles each one, doing nothing
     * while the fix is disabled.
     */
    private void apply(Activity activity) {
        if (!engine.isOldFixEnable()) {
            return;
        }
        ConfigEntity.ThemeEntity theme = engine.getThemeEntity();
        ConfigEntity config = engine.getConfig();
        List<View> views = PageViewFind.getAllViewByPage(activity);
        for (View view : views) {
            realApplyView(theme, config, view, activity);
        }
    }

    /**
     * Works like apply but starts from a single view, whose context must be an Activity because
     * realApplyView casts it.
     */
    public void applyByView(View view) {
        if (!engine.isOldFixEnable()) {
            return;
        }
        ConfigEntity.ThemeEntity theme = engine.getThemeEntity();
        ConfigEntity config = engine.getConfig();
        List<View> views = PageViewFind.getAllViewByPage(view);
        for (View childView : views) {
            realApplyView(theme, config, childView, view.getContext());
        }
    }

    private void realApplyView(ConfigEntity.ThemeEntity theme, ConfigEntity config, View view, Context context) {
        Activity activity = ((Activity) context);
        PLog.e(activity.getClass().getSimpleName() + "===>" + view.getClass().getSimpleName());
        // Outside OldFixSettingActivity, only web views, NativeView views and direct children of a
        // NativeView go further; in that settings activity every view passes this check.
        if (!activity.getClass().getSimpleName().equals("OldFixSettingActivity") && !(view instanceof WebView) && !view.getClass().getSimpleName().equals("NativeView") && !view.getParent().getClass().getSimpleName().equals("NativeView")) {
            return;
        }
        PLog.e(view.getClass().getSimpleName() + "<===");
        // A plain FrameLayout is skipped even in the settings activity, unless it is a NativeView
        // or a direct child of one.
        if (view instanceof FrameLayout && !view.getClass().getSimpleName().equals("NativeView") && !view.getParent().getClass().getSimpleName().equals("NativeView")) {
            return;
        }
        HookSetOnClickListenerHelper.hook(context, view, config);
        if (view instanceof IViewOldFix) {
            // fitUI runs 100 ms later and reads the enable flag, theme and scale from the engine
            // at that moment, not the theme passed in.
            view.postDelayed(() -> ((IViewOldFix) view).fitUI(engine.isOldFixEnable(), engine.getThemeEntity(), engine.getTextScale()), 100);
        }
        // The skin_tag_id tag is used first, and the plain tag's toString only when the first is
        // null or empty.
        String tag = (String) view.getTag(R.id.skin_tag_id);
        if (TextUtils.isEmpty(tag)) {
            Object tag2 = view.getTag();
            if (tag2 != null) {
                tag = tag2.toString();
            }
        }
        boolean ignoreColor = false;
        boolean ignoreScale = false;
        if (!TextUtils.isEmpty(tag)) {
            HashMap<String, String> tagMap = PageViewFind.parseTag(tag);
            // Each flag is true only when its value is exactly "1", so a tag parsed to
            // {ignore_color=1} keeps the view's colors.
            ignoreColor = tagMap.containsKey("ignore_color") ? "1".equals(tagMap.get("ignore_color")) : false;
            ignoreScale = tagMap.containsKey("ignore_scale") ? "1".equals(tagMap.get("ignore_scale")) : false;
        }
        // NativeView views and their direct children keep their background, though their text can
        // still be recolored below.
        if (theme != null && !view.getClass().getSimpleName().equals("NativeView") && !view.getParent().getClass().getSimpleName().equals("NativeView")) {
            changeBackground(theme, view, ignoreColor);
        }
        if (view instanceof TextView) {
            TextView textView = changeTextViewSize((TextView) view, ignoreScale, tag);
            if (theme != null && !ignoreColor) {
                textView.setTextColor(Color.parseColor(theme.getColor()));
            }

        }
    }

    /**
     * Keeps the text size found on the first pass under font_size in the tag, so scaling always
     * starts from it. With 40 px stored, a scale of 1.5 gives 60 px, and a later scale of 1.2
     * gives 48 px rather than 72. The size is recorded even when ignoreScale is set.
     */
    private TextView changeTextViewSize(TextView view, boolean ignoreScale, String tag) {
        float textSize = view.getTextSize();
        String fontSizeStr;

        // Remember the original font size in the tag so scaling is always applied to it
        if (tag == null) {
            fontSizeStr = textSize + "";
            view.setTag(R.id.skin_tag_id, "old:font_size:" + fontSizeStr);
        } else {
            // An empty, non-null tag also lands here, and the parsed map gets font_size added and
            // is written back under skin_tag_id.
            HashMap<String, String> tagMap = PageViewFind.parseTag(tag);
            if (!tagMap.containsKey("font_size")) {
                fontSizeStr = textSize + "";
                tagMap.put("font_size", fontSizeStr);
                view.setTag(R.id.skin_tag_id, PageViewFind.tagToStr(tagMap));
            } else {
                fontSizeStr = tagMap.get("font_size");
            }
        }
        if (!ignoreScale) {

            // Pixel units are used because getTextSize returns pixels, so the stored value scales
            // directly.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Float.parseFloat(fontSizeStr) * engine.getTextScale());

        }

        return view;
    }

    /**
     * ColorDrawable and GradientDrawable backgrounds are recolored after mutate, so drawable state
     * shared with other views is not changed. OldGradientDrawable backgrounds are left as they
     * are, a missing background gets a plain color, and other drawable types are untouched.
     */
    private void changeBackground(ConfigEntity.ThemeEntity theme, View view, boolean ignoreColor) {
        Drawable background = view.getBackground();
        if (!ignoreColor) {
            if (background instanceof ColorDrawable) {
                try {
                    ((ColorDrawable) background.mutate()).setColor(Color.parseColor(theme.getBackgroundColor()));
                } catch (Exception e) {
                    // Only this branch catches a failure in parsing or setting the color, and it
                    // logs the failure.
                    e.printStackTrace();
                }

            } else if (background instanceof GradientDrawable) {
                if (background instanceof OldGradientDrawable) {
                    return;
                }
                ((GradientDrawable) background.mutate()).setColor(Color.parseColor(theme.getBackgroundColor()));

            } else if (background == null) {
                view.setBackgroundColor(Color.parseColor(theme.getBackgroundColor()));
            }
        }
    }

    @Override
    public void notifyAllPageChange() {
        for (Activity activity : this.activityList) {
            apply(activity);
        }
    }

    @Override
    public void notifyAllPageChangeByJsPlugin() {
        for (Activity activity : this.activityList) {
            List<View> views = PageViewFind.getAllViewByPage(activity);
            for (View view : views) {
                if (view instanceof WebView) {
                    if (!mUniWebs.contains(view)) {
                        if (OldFixEngine.getInstance().isOldFixEnable()) {
                            inflateStartJs((WebView) view);
                            mUniWebs.add((WebView) view);
                        }
                    }

                }

            }
        }
    }

    /**
     * Builds a javascript: URL from the config. Without a config or current theme it falls back to
     * theme "default", voice on, rate 1 and scale 1. The script loads the plugin from getPluginUrl
     * only when aria is undefined, then ends the plugin, applies the settings and starts it again.
     */
    void inflateStartJs(final WebView view) {
        String themeName = null;
        ConfigEntity config = OldFixEngine.getInstance().getConfig();
        boolean voiceEnable = true;
        float rate = 1;
        float scale = 1;
        if (config != null && config.getThemeCur() != null) {
            ConfigEntity.VoiceEntity voice = config.getVoice();
            themeName = config.getThemeCur().getName();
            voiceEnable = voice.isOpen();
            rate = voice.getRate();
            scale = config.getScale();

        }
        // Booleans and floats are joined through their string form, so a rate of 1.5 becomes
        // setVoiceRate(1.5).
        String js = "javascript:" + "window.ariaDisableAutoStart=true;" +
                "window.ariaFromApp=true;" +
                "window.ariaHideToolbar=true;" +
                "function loadJS(callback) {\n" +
                "var script = document.createElement(\"script\"),\n" +
                "fn = callback || function() {};\n" +
                "if(typeof aria!=\"undefined\"){\n" +
                "\tfn()\n" +
                "\treturn;\n" +
                "}" +
                "script.type = \"text/javascript\";\n" +
                "script.setAttribute(\"aria-autofixedbtn\", \"true\");\n" +
                "if (script.readyState) {\n" +
                "script.onreadystatechange = function() {\n" +
                "if (script.readyState == \"loaded\" || script.readyState == \"complete\") {\n" +
                "script.onreadystatechange = null;\n" +
                "fn();\n" +
                "}\n" +
                "};\n" +
                "} else {\n" +
                "script.onload = function() {\n" +
                "fn();\n" +
                "};\n" +
                "}\n" +
                "script.setAttribute(\"charset\", \"utf-8\");\n" +
                "script.src = \"" + OldFixEngine.getInstance().getPluginUrl() + "\";\n" +
                "document.body.appendChild(script);\n" +
                "}\n" +
                "loadJS(function() {" +
                "aria.appEvents.end();" +
                "aria.appEvents.setTheme('" + (TextUtils.isEmpty(themeName) ? "default" : themeName) + "');" +
                "aria.appEvents.setVoiceEnable(" + voiceEnable + ");" +
                "aria.appEvents.setVoiceRate(" + rate + ");" +
                "aria.appEvents.setFontScale(" + scale + ");" +
                "aria.appEvents.PreventMode({" +
                "brightness:" + OldFixEngine.itemLiangDu + "," +
                "contrast:" + OldFixEngine.itemDuiBi + "," +
                "grayscale:" + OldFixEngine.itemHuiDu + "," +
                "sepia:" + OldFixEngine.itemLvJing +
                "});" +
                "aria.appEvents.start();" +
                "});";
        PLog.e(js);
        // Runs on the view's thread; evaluateJavascript is used on KitKat and later, loadUrl
        // before that, and the result is ignored.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {

                        }
                    });
                } else {
                    view.loadUrl(js);
                }
            }
        });
    }

    @Override
    public void notifyAllPageChangeByStyleChange() {
        for (Activity activity : this.activityList) {
            List<View> views = PageViewFind.getAllViewByPage(activity);
            for (View view : views) {
                if (view instanceof WebView) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {

                            if (OldFixEngine.getInstance().isOldFixEnable()) {
                                inflateStartJs((WebView) view);
                            }

                        }
                    });

                }
            }
        }
    }

    @Override
    public void initView(View view) {
        applyByView(view);
    }

    @Override
    public void restartSystem() {
        Intent i = engine.getContext().getPackageManager()
                .getLaunchIntentForPackage(engine.getContext().getPackageName());
        // The engine's context is the application's, which needs a new task to start an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        engine.getContext().startActivity(i);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void openOldFix() {
        // Clearing lets the poller inject into web views it has already handled.
        mUniWebs.clear();

    }

    public void closeOldFix() {
        // After clearing, each web view ends the plugin and reloads, so the page starts without
        // the injected script.
        mUniWebs.clear();
        for (Activity activity : this.activityList) {
            List<View> views = PageViewFind.getAllViewByPage(activity);
            for (View view : views) {
                if (view instanceof WebView) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            inflateEndJs(view);
                            ((WebView) view).reload();
                        }
                    });
                }
            }
        }
    }

    /**
     * Ends the plugin in one web view.
     */
    void inflateEndJs(View view) {
        // The end call runs only when the page defines ariaDev, and the result is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((WebView) view).evaluateJavascript("javascript:if (typeof ariaDev != 'undefined'){aria.appEvents.end();}", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        } else {
            ((WebView) view).loadUrl("javascript:if (typeof ariaDev != 'undefined'){aria.appEvents.end();}");
        }
    }
}
