/*
 * Forwards each framework fragment's newly created view to IActivityLifecycle.initView, so
 * fragment content goes through the same adaptation path as a page.
 */
package com.zalsalio.oldfix.engine;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

/**
 * Framework fragments (API 26+): a created fragment view is applied like a page.
 */
@SuppressWarnings("deprecation")
public class FragmentLifecycleDelegate extends FragmentManager.FragmentLifecycleCallbacks {
    private final IActivityLifecycle activityLifecycle;

    public FragmentLifecycleDelegate(IActivityLifecycle activityLifecycle) {
        this.activityLifecycle = activityLifecycle;
    }

    @Override
    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
        // Called each time a fragment's view is created, so a recreated view is adapted again.
        activityLifecycle.initView(v);
    }
}
