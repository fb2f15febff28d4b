package com.zalsalio.oldfix.engine;

import android.app.Activity;
import android.view.View;

/**
 * Receives activity events from ActivityLifecycleDelegate. register and notifyPageChange are
 * called when an activity is created, and unregister is called just before it is destroyed (just
 * after, below API 29).
 */
public interface IActivityLifecycle {
    /**
     * 注册
     *
     * @param activity 当前Activity
     */
    void register(Activity activity);

    /**
     * 反注册
     *
     * @param activity 当前Activity
     */
    void unregister(Activity activity);

    /**
     * 当界面发生变化时通知
     *
     * @param activity 当前Activity
     */
    void notifyPageChange(Activity activity);


    /**
     * 通知所有界面进行更新
     */
    void notifyAllPageChange();

    /**
     * 以js插件的方式进行界面更新
     */
    void notifyAllPageChangeByJsPlugin();

    /**
     * 以样式变更的方式进行界面更新
     */
    void notifyAllPageChangeByStyleChange();

    /**
     * 重启系统
     */
    void restartSystem();

    /**
     * 初始化
     * @param view 视图
     */
    void initView(View view);

}
