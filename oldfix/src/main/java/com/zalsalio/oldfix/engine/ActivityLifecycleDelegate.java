/*
 * Hooks into every activity's lifecycle to pass activity and fragment events to an
 * IActivityLifecycle and to add on-screen controls. On create it registers the activity and
 * notifies a page change. It also attaches a fragment callback delegate, which is kept in
 * fragmentLifecycles until destroy detaches it. On resume it may add a transparent tap area that
 * scans the page's views, and it adds a floating settings button once per activity, tracked in
 * activityList. On pause the tap area is removed, and on destroy the activity is unregistered and
 * dropped from activityList; the other callbacks only log.
 */
package com.zalsalio.oldfix.engine;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.zalsalio.oldfix.OldFixSettingActivity;
import com.zalsalio.oldfix.R;
import com.zalsalio.oldfix.manager.PageViewFind;
import com.zalsalio.oldfix.manager.ProxyOnClickListener;
import com.zalsalio.oldfix.utils.PLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityLifecycleDelegate implements Application.ActivityLifecycleCallbacks {

    /**
     * Fragment callback delegates keyed by activity.toString(), so onActivityDestroyed can find
     * and unregister the same instance that was registered at creation. Values are Object because
     * two unrelated delegate types share the map.
     */
    HashMap<String, Object> fragmentLifecycles = new HashMap<>();
    /**
     * Activities that already carry the floating settings button; checked on each resume so a
     * second button is never added.
     */
    List<Activity> activityList = new ArrayList<>();
    IActivityLifecycle activityLifecycle;

    /**
     * Holds only the tap area from the most recent resume; each resume replaces it, and pause
     * removes it from the pausing activity's decor view.
     */
    TextView customMoveButton;
    /**
     * Overwritten by each createFloatActionButtons call, so it refers only to the last inflated
     * settings layout.
     */
    View setLayout;

    /**
     * The receiver gets every register, unregister and page-change call, and is also handed to
     * each fragment delegate created here.
     */
    public ActivityLifecycleDelegate(IActivityLifecycle activityLifecycle) {
        this.activityLifecycle = activityLifecycle;
    }

    /**
     * The Pre and Post callbacks are only delivered on API 29 and above; in this class they just
     * log.
     */
    @Override
    public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityPreCreated()");
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityCreated()");
        // register comes before notifyPageChange, so the receiver knows the activity before it is
        // asked to update it.
        activityLifecycle.register(activity);
        activityLifecycle.notifyPageChange(activity);

        // Support activities use the support fragment manager. Other activities get framework
        // callbacks only on API 26 and above, where registerFragmentLifecycleCallbacks exists, so
        // older plain activities get no fragment delegate. The true flag also reports child
        // fragments nested inside other fragments.
        if (activity instanceof FragmentActivity) {
            SupportFragmentLifecycleDelegate supportFragmentLifecycleDelegate = new SupportFragmentLifecycleDelegate(activityLifecycle);
            this.fragmentLifecycles.put(activity.toString(), supportFragmentLifecycleDelegate);
            ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(supportFragmentLifecycleDelegate, true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FragmentLifecycleDelegate fragmentLifecycle = new FragmentLifecycleDelegate(activityLifecycle);
            this.fragmentLifecycles.put(activity.toString(), fragmentLifecycle);
            activity.getFragmentManager().registerFragmentLifecycleCallbacks(fragmentLifecycle, true);
        }
    }

    @Override
    public void onActivityPostCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityPostCreated()");
    }

    @Override
    public void onActivityPreStarted(@NonNull Activity activity) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityPreStarted()");
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityStarted()");
    }

    @Override
    public void onActivityPostStarted(@NonNull Activity activity) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityPostStarted()");
    }

    @Override
    public void onActivityPreResumed(@NonNull Activity activity) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityPreResumed()");
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityResumed()");
        // The tap area needs both the engine switch and the polling flag, which ConfigEngine sets
        // from the server's appSettings.
        if (OldFixEngine.getInstance().isOldFixEnable()) {
            if (OldFixEngine.getInstance().getPolling()) {
                // A new view on each resume. The one from the previous resume was removed in
                // onActivityPaused, so they do not pile up in the decor view.
                customMoveButton = new TextView(activity.getApplicationContext());
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Fixed at 300 by 200 pixels and pinned to the top center of the window.
                layoutParams.width = 300;
                layoutParams.height = 200;
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                customMoveButton.setBackgroundColor(Color.TRANSPARENT);
                customMoveButton.setGravity(Gravity.CENTER);
                customMoveButton.setLayoutParams(layoutParams);
                // Each tap collects every view on this activity's page and hands the list to the
                // engine to query.
                customMoveButton.setOnClickListener(v -> {
                    List<View> viewArrayList = PageViewFind.checkAllViewInPage(activity);
                    OldFixEngine.getInstance().queryPageWidget(viewArrayList);
                });
                // Added to the decor view rather than the content view, so it sits above the
                // activity's own layout.
                ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
                parent.addView(customMoveButton);
            }

        }

        // Compared by simple class name, so the settings page never gets a button that would open
        // another settings page.
        if (!activity.getClass().getSimpleName().equals(OldFixSettingActivity.class.getSimpleName())) {
            createFloatActionButtons(activity);
        }
    }

    /**
     * 创建悬浮设置按钮
     *
     * @param activity activity
     */
    private void createFloatActionButtons(Activity activity) {
        // Later resumes of the same activity return here. The entry is removed in
        // onActivityPreDestroyed (from onActivityDestroyed below API 29).
        if (activityList.contains(activity)) return;
        activityList.add(activity);
        LayoutInflater inflater = activity.getWindow().getLayoutInflater();
        // Inflated with no parent, so placement comes from the FrameLayout params built below
        // rather than from the XML root.
        setLayout = inflater.inflate(R.layout.layout_set, null);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Places the layout at the right edge, 300 pixels above the bottom.
        layoutParams.bottomMargin = 300;
        activity.addContentView(setLayout, layoutParams);
        ImageView imgFold = setLayout.findViewById(R.id.img_fold);
        ImageView imgUnFold = setLayout.findViewById(R.id.img_unFold);
        // The fold icon only toggles the second icon between visible and gone; the second icon is
        // the one that opens settings.
        imgFold.setOnClickListener(v -> {
            imgUnFold.setVisibility(imgUnFold.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        });
        imgUnFold.setOnClickListener(v->{
            // When ProxyOnClickListener.isFastClick reports a fast repeat tap, the tap is ignored
            // so a burst of taps does not start several settings activities.
            if (ProxyOnClickListener.isFastClick(v)) return;
            Intent intent = new Intent(activity, OldFixSettingActivity.class);
            activity.startActivity(intent);
        });

    }

    @Override
    public void onActivityPostResumed(@NonNull Activity activity) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityPostResumed()");
    }

    @Override
    public void onActivityPrePaused(@NonNull Activity activity) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityPrePaused()");
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Removes the view from the pausing activity's decor view; removeView does nothing if the
        // view is not a child there.
        if (null != customMoveButton) {
            ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView();
            parent.removeView(customMoveButton);
        }


        PLog.e(activity.getClass().getSimpleName() + "   onActivityPaused()");
    }

    @Override
    public void onActivityPostPaused(@NonNull Activity activity) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityPostPaused()");
    }

    @Override
    public void onActivityPreStopped(@NonNull Activity activity) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityPreStopped()");
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityStopped()");
    }

    @Override
    public void onActivityPostStopped(@NonNull Activity activity) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityPostStopped()");
    }

    @Override
    public void onActivityPreSaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityPreSaveInstanceState()");
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivitySaveInstanceState()");
    }

    @Override
    public void onActivityPostSaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityPostSaveInstanceState()");
    }

    @Override
    public void onActivityPreDestroyed(@NonNull Activity activity) {
        // Undoes what creation and resume recorded for the activity; below API 29 this is reached
        // through onActivityDestroyed instead.
        activityLifecycle.unregister(activity);
        activityList.remove(activity);
        PLog.e(activity.getClass().getSimpleName() + "   onActivityPreDestroyed()");
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Mirrors the branch in onActivityCreated. remove both drops the map entry and returns the
        // delegate, and the instanceof checks skip activities that never got one.
        if (activity instanceof FragmentActivity) {
            Object fragmentLifecycle = fragmentLifecycles.remove(activity.toString());
            if (fragmentLifecycle instanceof SupportFragmentLifecycleDelegate) {
                ((FragmentActivity) activity).getSupportFragmentManager()
                        .unregisterFragmentLifecycleCallbacks((SupportFragmentLifecycleDelegate) fragmentLifecycle);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Object fragmentLifecycle = fragmentLifecycles.remove(activity.toString());
            if (fragmentLifecycle instanceof FragmentLifecycleDelegate) {
                activity.getFragmentManager()
                        .unregisterFragmentLifecycleCallbacks((FragmentLifecycleDelegate) fragmentLifecycle);
            }
        }
        // Below API 29 onActivityPreDestroyed is never called, so it is run from here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onActivityPreDestroyed(activity);
        }
        PLog.e(activity.getClass().getSimpleName() + "   onActivityDestroyed()");
    }

    @Override
    public void onActivityPostDestroyed(@NonNull Activity activity) {
        PLog.e(activity.getClass().getSimpleName() + "   onActivityPostDestroyed()");
    }
}
