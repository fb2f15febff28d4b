/*
 * Gives views spoken feedback and a focus border. hook swaps a view's click listener, read through
 * the hidden View$ListenerInfo, for a ProxyOnClickListener wrapping it. doStrokeAndSpeakView picks
 * a target among the view and its nearest ancestors, borders it by editing or replacing its
 * background, and speaks text built from a class-name prefix, the view's text and its content
 * description. chooseViewByGesture flattens the activity's content tree and steps forward or back
 * from the last spoken view. The static weak references carry that position and the bordered view
 * between calls; HookWebViewClient loads a JS plugin after each page.
 */
package com.zalsalio.oldfix.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.zalsalio.oldfix.R;
import com.zalsalio.oldfix.engine.CacheEngine;
import com.zalsalio.oldfix.engine.JsPluginEngine;
import com.zalsalio.oldfix.engine.OldFixEngine;
import com.zalsalio.oldfix.entity.ConfigEntity;
import com.zalsalio.oldfix.utils.DesUtils;
import com.zalsalio.oldfix.utils.PLog;
import com.zalsalio.oldfix.utils.ScreenUtils;
import com.zalsalio.oldfix.utils.VoiceUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static members; the three weak references are state shared between the border, speech
 * and gesture paths, and being weak they do not keep a closed screen's views alive.
 */
@SuppressWarnings("all")
public class HookSetOnClickListenerHelper {

    /**
     * View visited just before the one being checked in chooseViewToNextOrToLast;
     * doStrokeAndSpeakView also sets it to each spoken view.
     */
    private static WeakReference<View> lastSingleView;
    /**
     * Most recently spoken view; gesture navigation starts from it, and gestures 4 and 6 use it
     * when it is a ViewGroup.
     */
    private static WeakReference<View> currentSingleView;
    /**
     * View whose background last got a border, read by resetStroke to clear it before the next one
     * is drawn.
     */
    static WeakReference<View> viewWeakReference;

    /**
     * config is not read; context is only checked for null, and a null context throws an exception
     * that is caught and printed, so the view keeps its original listener.
     */
    public static void hook(Context context, View view, ConfigEntity config) {
        try {
            if (context == null) {
                throw new NullPointerException("context is not init");
            }
            HookSetOnClickListenerHelper.hook(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * hook 方法
     *
     * @param view
     */
    public static void hook(View view) {
        // Any reflection failure, such as the hidden method or field being absent or blocked, is
        // caught and printed and the listener stays as it was. The original listener may be null
        // and is passed on as is; hooking the same view twice wraps the proxy in a second proxy.
        try {
            // get the View.getListenerInfo() by reflection
            Method getListenerInfo = View.class.getDeclaredMethod("getListenerInfo");
            getListenerInfo.setAccessible(true);
            Object listenerInfo = getListenerInfo.invoke(view);
            // listener
            Class<?> listenerInfoClz = Class.forName("android.view.View$ListenerInfo");
            Field mOnClickListener = listenerInfoClz.getDeclaredField("mOnClickListener");
            mOnClickListener.setAccessible(true);
            View.OnClickListener originOnClickListener = (View.OnClickListener) mOnClickListener
                    .get(listenerInfo);
            // wrap the original listener in the proxy
            mOnClickListener.set(listenerInfo, new ProxyOnClickListener(originOnClickListener));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * dp转px
     *
     * @param dpVal 的dp值
     * @return px值
     */
    public static int dip2px(Context context, float dpVal) {
        // Rounds to the nearest pixel by adding 0.5 before truncating: 2dp at density 2.75 gives
        // 5.5 + 0.5 = 6.0, so 6 px.
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
    }


    /**
     * Prefers the skin tag, which must be a String or the cast throws, and falls back to the plain
     * tag's toString; true only when the parsed tag has aria_atomic equal to exactly "1".
     */
    private static boolean isShowInGroup(View v) {
        String tag = (String) v.getTag(R.id.skin_tag_id);
        if (TextUtils.isEmpty(tag) && v.getTag() != null) {
            tag = v.getTag().toString();
        }
        if (!TextUtils.isEmpty(tag)) {
            HashMap<String, String> tagMap = PageViewFind.parseTag(tag);
            if (tagMap.containsKey("aria_atomic")) {
                return "1".equals(tagMap.get("aria_atomic"));
            }
        }
        return false;
    }

    /**
     * depth is checked before it is incremented, so a call starting at 0 tests the view at depths
     * 0, 1, 2 and 3, which is the view itself plus three ancestors, and the fifth call returns
     * null. The first match going upward wins.
     */
    private static View doStrokeByView(View view, int depth) {

        if (depth > 3) { //最多向上找3级，防止找不到
            return null;
        }
        depth++;
        if (isShowInGroup(view)) {
            return view;
        }

        if (view.getParent() instanceof View) {
            return doStrokeByView((View) view.getParent(), depth);
        }

        return null;
    }

    /**
     * Same bounded climb as doStrokeByView, but returns the first clickable view among the view
     * and its three nearest ancestors.
     */
    private static View doStrokeByViewDisClickAble(View view, int depth) {
        if (depth > 3) { //最多向上找3级，防止找不到
            return null;
        }
        depth++;
        if (view.isClickable()) {
            return view;
        }

        if (view.getParent() instanceof View) {
            return doStrokeByViewDisClickAble((View) view.getParent(), depth);
        }

        return null;
    }

    /**
     * Border is 2dp wide with a 5 px corner radius in the configured color. Color.parseColor
     * throws on an unparseable string; only the ColorDrawable branch catches that, and in the
     * other branches it reaches the caller.
     */
    private static void realDoStrokeByView(View view, ConfigEntity config) {

        final String focusBorderColor = config.getFocusBorderColor();

        // Runs before the voice check so the previous border is cleared even when no new one is
        // drawn.
        resetStroke();
        Drawable drawable = view.getBackground();


        if (!config.getVoice().isOpen()) { //语音关了，不走描边逻辑
            return;
        }

        // 对于特殊的控件，不做描边的处理
        if (view.getClass().getSimpleName().equals("NativeView")) {
            return;
        }
        if (view.getParent().getClass().getSimpleName().equals("NativeView")) {
            return;
        }
        // A plain color background is replaced by a GradientDrawable that keeps the fill color;
        // resetStroke later zeroes its stroke, but the view keeps this new drawable and its
        // rounded corners.
        if (drawable instanceof ColorDrawable) { //background 是颜色
            try {
                //转换成shape
                GradientDrawable newDrawable = new GradientDrawable();
                newDrawable.setColor(((ColorDrawable) drawable).getColor());
                newDrawable.setStroke(dip2px(view.getContext(), 2), Color.parseColor(focusBorderColor));
                newDrawable.setCornerRadius(5);
                view.setBackground(newDrawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable.mutate()).setStroke(dip2px(view.getContext(), 2), Color.parseColor(focusBorderColor));
            // API 24+: give a corner radius when none is set
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // getCornerRadius exists only from API 24, so older devices keep their radius; the
                // 5 px default is applied only when the radius is zero or less.
                if (((GradientDrawable) drawable).getCornerRadius() <= 0) {
                    ((GradientDrawable) drawable.mutate()).setCornerRadius(5);
                }
            }
        } else if (drawable instanceof StateListDrawable) {
            // Only the drawable for the current state gets the border; after a state change, such
            // as pressed, a different child is drawn without it.
            Drawable current = ((StateListDrawable) drawable).getCurrent();
            if (current instanceof GradientDrawable) {
                ((GradientDrawable) current.mutate()).
                        setStroke(dip2px(view.getContext(), 2), Color.parseColor(focusBorderColor));
                ((GradientDrawable) current.mutate()).setCornerRadius(5);
            }
        } else if (drawable instanceof LayerDrawable) {
            // The loop keeps the last GradientDrawable layer, so for layers [gradient, bitmap,
            // gradient] index 2 gets the border; with no such layer nothing is drawn.
            GradientDrawable newDrawable = null;
            //获取LayerDrawable; mutate() keeps the border off views that share the resource
            LayerDrawable layerDrawable = (LayerDrawable) drawable.mutate();
            //遍历，取出GradientDrawable
            int count = layerDrawable.getNumberOfLayers();
            for (int i = 0; i < count; ++i) {
                //取出一个图层，判断是否是GradientDrawable
                if (layerDrawable.getDrawable(i) instanceof GradientDrawable) {
                    newDrawable = (GradientDrawable) layerDrawable.getDrawable(i);
                }
            }
            if (newDrawable != null) {
                newDrawable.setStroke(dip2px(view.getContext(), 2), Color.parseColor(focusBorderColor));
                newDrawable.setCornerRadius(5);
            }
        } else if (drawable != null) {
            // 其他自定义类型
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setStroke(dip2px(view.getContext(), 2), Color.parseColor(focusBorderColor));
            gradientDrawable.setCornerRadius(5);
            // Any other background type is wrapped in a new two-layer drawable, the original below
            // and a stroke-only GradientDrawable on top; resetStroke later zeroes that top layer's
            // stroke but leaves the wrapper in place.
            Drawable[] lays = new Drawable[2];
            lays[0] = drawable;
            lays[1] = gradientDrawable;
            LayerDrawable layerDrawable = new LayerDrawable(lays);
            view.setBackground(layerDrawable);
        }

        //drawable为空的情况
        if (drawable == null) {
            // Fill color 0 is fully transparent, so a view without a background shows only the
            // border.
            OldGradientDrawable gradientDrawable = new OldGradientDrawable();
            gradientDrawable.setStroke(dip2px(view.getContext(), 2), Color.parseColor(focusBorderColor));
            gradientDrawable.setCornerRadius(5);
            gradientDrawable.setColor(0);
            view.setBackground(gradientDrawable);
        }
        // Reached only when no early return fired; this is the view resetStroke clears on the next
        // call.
        viewWeakReference = new WeakReference<>(view);
    }

    /**
     * Sets the stroke width to 0 instead of restoring the old background, and handles only
     * GradientDrawable, the current child of a StateListDrawable, and the last GradientDrawable
     * layer of a LayerDrawable, whose radius is also forced to 5; other types are left alone. The
     * reference is not cleared, so repeated calls repeat the same work.
     */
    public static void resetStroke() {
        if (viewWeakReference != null && viewWeakReference.get() != null) {
            // 对于特殊的控件，不做描边的处理
            if (viewWeakReference.get().getClass().getSimpleName().equals("NativeView")) {
                return;
            }
            // A bordered view that has since been taken out of its layout has no parent.
            if (viewWeakReference.get().getParent() != null && viewWeakReference.get().getParent().getClass().getSimpleName().equals("NativeView")) {
                return;
            }
            Drawable drawable = viewWeakReference.get().getBackground();
            if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable.mutate()).setStroke(0, Color.WHITE);
            } else if (drawable instanceof StateListDrawable) {
                Drawable current = ((StateListDrawable) drawable).getCurrent();
                if (current instanceof GradientDrawable) {
                    ((GradientDrawable) current.mutate()).setStroke(0, Color.WHITE);
                }
            } else if (drawable instanceof LayerDrawable) {
                GradientDrawable newDrawable = null;
                //获取LayerDrawable
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                //遍历，取出GradientDrawable
                int count = layerDrawable.getNumberOfLayers();
                for (int i = 0; i < count; ++i) {
                    //取出一个图层，判断是否是GradientDrawable
                    if (layerDrawable.getDrawable(i) instanceof GradientDrawable) {
                        newDrawable = (GradientDrawable) layerDrawable.getDrawable(i);
                    }
                }
                if (newDrawable != null) {
                    newDrawable.setStroke(0, Color.WHITE);
                    newDrawable.setCornerRadius(5);
                }
            }
        }
    }

    /**
     * Border target, in order of preference: a view tagged aria_atomic within the view and its
     * three nearest ancestors, then a clickable one in the same range, then the view itself.
     * Speech and both position references always use the original view, not the bordered one.
     */
    public static void doStrokeAndSpeakView(View view) {
        if (!(OldFixEngine.getInstance().isVoiceEnable())) {
            return;
        }
        View strokeView = doStrokeByView(view, 0);
        if (strokeView == null) {
            strokeView = doStrokeByViewDisClickAble(view, 0);
        }
        if (strokeView == null) {
            realDoStrokeByView(view, OldFixEngine.getInstance().getConfig());
        } else {
            realDoStrokeByView(strokeView, OldFixEngine.getInstance().getConfig());
        }
        currentSingleView = new WeakReference(view);
        lastSingleView = new WeakReference(view);

        operateView(view);
    }

    /**
     * The prefix is looked up by the lowercase simple class name, so a Button uses the key
     * "button". EditText is tested before the TextView branches because it is itself a TextView
     * subclass.
     */
    private static void operateView(View view) {
        if (!(OldFixEngine.getInstance().isVoiceEnable())) {
            return;
        }
        String prefix = CacheEngine.getInstance().getLanguages(view.getClass().getSimpleName().toLowerCase());
        String text = "";
        // With a content description, P and "Save" become "P:Save": only "P:" is set here and the
        // description is appended at the end.
        if (!TextUtils.isEmpty(view.getContentDescription())) {
            // the description itself is appended once, below
            text = prefix + ":";
        } else {
            // An empty EditText reads its hint; when the hint is empty too, only "prefix:" is
            // spoken.
            if (view instanceof EditText || view instanceof AppCompatEditText) {
                CharSequence editTextText = ((EditText) view).getText();
                if (!TextUtils.isEmpty(editTextText)) {
                    text = prefix + ":" + editTextText.toString();
                } else {
                    text = prefix + ":" + (TextUtils.isEmpty(((EditText) view).getHint()) ? "" : ((EditText) view).getHint());
                }
            } else if (view instanceof Button || view instanceof AppCompatButton) {
                CharSequence buttonText = ((Button) view).getText();
                // A null text gives an empty string, and since there is no description here,
                // nothing but an empty string reaches the voice call.
                text = buttonText != null ? prefix + ":" + buttonText.toString() : "";
            } else if (view instanceof CheckBox || view instanceof AppCompatCheckBox) {
                CharSequence chkText = ((CheckBox) view).getText();
                text = chkText != null ? prefix + ":" + chkText.toString() : "";
            } else if (view instanceof RadioButton || view instanceof AppCompatRadioButton) {
                CharSequence radioText = ((RadioButton) view).getText();
                text = radioText != null ? prefix + ":" + radioText.toString() : "";
            } else if (view instanceof Switch) {
                CharSequence switchText = ((Switch) view).getText();
                text = switchText != null ? prefix + ":" + switchText.toString() : "";
            } else if (view instanceof ToggleButton) {
                CharSequence toggleText = ((ToggleButton) view).getText();
                text = toggleText != null ? prefix + ":" + toggleText.toString() : "";
            } else if (view instanceof TextView || view instanceof AppCompatTextView) {
                CharSequence textViewText = ((TextView) view).getText();
                text = textViewText != null ? prefix + ":" + textViewText.toString() : "";
            } else {
                // native view
                if (view.getClass().getSimpleName().equals("NativeView") ||
                        view.getParent().getClass().getSimpleName().equals("NativeView")) {
                    // touches near the bottom edge speak the tab under the finger
                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Distance from the touch to the view's bottom edge; only ACTION_DOWN
                            // within 100 px of it counts. The screen width is split evenly between
                            // the tabs: width 1080 with 4 tabs gives 270 px per tab, x = 600 gives
                            // index 2, and the min keeps the index within the last tab.
                            float height = view.getHeight() - event.getY();
                            if (event.getAction() == MotionEvent.ACTION_DOWN && height <= 100) {
                                int width = ScreenUtils.widthPixels(view.getContext());
                                int index = (int) ((event.getX()) /
                                        (width / OldFixEngine.getInstance().getUniTabList().size()));
                                index = Math.min(index, OldFixEngine.getInstance().getUniTabList().size() - 1);
                                VoiceUtil.getInstance().inputText(DesUtils
                                                .text2Base64(OldFixEngine.getInstance().getUniTabList().get(index)),
                                        OldFixEngine.getInstance().getUniTabList().get(index));
                            }
                            // Returning false leaves the touch to the view's own handling; setting
                            // this listener replaces any touch listener the view already had.
                            return false;
                        }
                    });
                    // Nothing is spoken for the native view now; speech happens only on later
                    // touches near its bottom edge.
                    return;
                }
            }
        }
        // 拼合可描述信息: a view with a content description is read as "prefix:description"
        text += view.getContentDescription() != null ? view.getContentDescription().toString() :
                "";
        // Passes both the Base64 form and the plain text to VoiceUtil.
        VoiceUtil.getInstance().inputText(DesUtils.text2Base64(text), text);
    }

    /**
     * Collects the content view's descendants, then dispatches on the gesture code: 5 steps back,
     * 7 steps forward, 4 and 6 act on the current view when it is a ViewGroup, and any other code
     * is only logged.
     */
    public static void chooseViewByGesture(Activity activity, int gestureType) {
        View rootView = activity.findViewById(android.R.id.content);
        List<View> viewsGroup = new ArrayList<>();
        PageViewFind.findAllByRoot((ViewGroup) rootView, viewsGroup);
        viewsGroup.remove(rootView);

        switch (gestureType) {
            case 5:
                chooseViewToNextOrToLast(viewsGroup, false); // 上一个
                break;
            case 4:
            case 6:
                if (currentSingleView != null && currentSingleView.get() != null &&
                        currentSingleView.get() instanceof ViewGroup) {
                    chooseViewToInside((ViewGroup) currentSingleView.get());
                }
                break;
            case 7:
                chooseViewToNextOrToLast(viewsGroup, true); // 下一个
                break;
            default:
                PLog.e("无定义操作手势");
                break;
        }
    }


    /**
     * Walks depth-first and adds each child before its own descendants, so a root with children
     * A(A1, A2) and B gives A, A1, A2, B; the root itself is never added.
     */
    public static void findAllByRoot(ViewGroup viewGroup, List<View> list) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            list.add(viewGroup.getChildAt(i));
            if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                findAllByRoot((ViewGroup) viewGroup.getChildAt(i), list);
            }
        }
    }

    private static void chooseViewToInside(ViewGroup viewGroup) {
    }

    private static void chooseViewToNextOrToLast(List<View> view, boolean isNext) {
        boolean isStarted = false;
        // When there is no current view, or it is no longer on screen, the search starts at the
        // top: going forward speaks the first view, and going back speaks view.get(0) because
        // lastSingleView was cleared.
        if ((currentSingleView == null || currentSingleView.get() == null) ||
                !findView(view, currentSingleView)) {
            isStarted = true;
            lastSingleView = null;
            currentSingleView = null;
        }

        // lastSingleView holds the view before the one being checked, so going back speaks the
        // view before the current one (the first view when the current one is first). When the
        // current view is the last one in the list, going forward speaks nothing.
        for (View v : view) {
            // The null check is needed because the reset above may have cleared currentSingleView.
            if (currentSingleView != null) {
                if(v == currentSingleView.get()) {
                    isStarted = true;
                    // Going forward skips the current view so the loop speaks the one after it;
                    // going back falls through and speaks lastSingleView instead.
                    if (isNext) {
                        continue;
                    }
                }
            }
            // While old-fix is disabled the loop never speaks or breaks and only walks the list.
            // doStrokeAndSpeakView then sets both references to the spoken view, so the next
            // gesture starts from it.
            if (isStarted && OldFixEngine.getInstance().isOldFixEnable()) {
                if (isNext) {
                    doStrokeAndSpeakView(v);
                } else {
                    doStrokeAndSpeakView(lastSingleView != null && lastSingleView.get() != null ?
                            lastSingleView.get() : view.get(0));
                }
                break;
            }
            // Updated after the current-view check, so when going back it still holds the view
            // before the current one.
            lastSingleView = new WeakReference<>(v);
        }
    }


    /**
     * Matches by identity, not equals; returns false for an empty list or a cleared reference.
     */
    private static boolean findView(List<View> view, WeakReference<View> weakView) {
        for (View v : view) {
            if (v == weakView.get()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the JS plugin after each finished page and routes taps on links through this WebView.
     */
    public static class HookWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            PLog.e("====> onPageStarted() <====");
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A null or UNKNOWN_TYPE hit test means the last touch hit nothing the WebView could
            // classify, so the WebView loads the URL itself; otherwise the URL is loaded
            // explicitly in the same WebView and true is returned.
            WebView.HitTestResult hitTestResult = view.getHitTestResult();
            if (hitTestResult == null) {
                return false;
            }
            if (hitTestResult.getType() == WebView.HitTestResult.UNKNOWN_TYPE) {
                return false;
            }
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // TYPE_START when old-fix is enabled and TYPE_END otherwise; the same type is passed
            // both when creating the engine and when inflating it, on every finished page.
            int engineType = OldFixEngine.getInstance().isOldFixEnable() ?
                    JsPluginEngine.TYPE_START : JsPluginEngine.TYPE_END;
            OldFixEngine.getInstance().createJsPluginEngine(view, url, engineType)
                    .inflate(engineType);
            PLog.e(url);
        }
    }
}
