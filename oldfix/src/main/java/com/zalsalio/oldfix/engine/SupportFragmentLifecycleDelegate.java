/*
 * Hands each androidx fragment's newly created root view to the shared IActivityLifecycle's
 * initView, the same entry activities use. The callback fires only for fragments of a
 * FragmentManager this delegate has been registered on.
 */
package com.zalsalio.oldfix.engine;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * androidx fragments: a created fragment view is applied like a page.
 */
public class SupportFragmentLifecycleDelegate extends FragmentManager.FragmentLifecycleCallbacks {
    /**
     * Supplied once by the constructor; every created fragment view goes to it.
     */
    private final IActivityLifecycle activityLifecycle;

    public SupportFragmentLifecycleDelegate(IActivityLifecycle activityLifecycle) {
        this.activityLifecycle = activityLifecycle;
    }

    @Override
    public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
        activityLifecycle.initView(v);
    }
}
