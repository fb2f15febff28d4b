/*
 * Wraps an OnClickListener and changes click handling according to the OldFixEngine mode, using
 * one static map of last-click times keyed by view.toString() and shared by all instances. With
 * the mode off, clicks within 800 ms of the last accepted click are dropped and the rest reach the
 * wrapped listener. With the mode on, a first tap only triggers doStrokeAndSpeakView, and a second
 * tap within 800 ms runs the wrapped listener.
 */
package com.zalsalio.oldfix.manager;

import android.view.View;

import com.zalsalio.oldfix.engine.OldFixEngine;

import java.util.HashMap;

public class ProxyOnClickListener implements View.OnClickListener {

    private static final long mistiming = 800; //如果控件被重复点击的时间间隔小于800ms，则不理会

    private static final HashMap<String, Long> clickTime = new HashMap<>();
    View.OnClickListener listener;

    public ProxyOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only accepted clicks update the stored time, so a burst of taps is measured from its first
     * tap.
     */
    public static boolean isFastClick(View view) {

        // 一次点击事件。
        // 判断这一次点击事件距离上一次点击事件是否小于mistiming的值
        long lastClickTime = clickTime.get(view.toString()) == null ? 0 : clickTime.get(view.toString());
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime <= mistiming) {
            // 两次点击的时间小于mistiming的值，视为重复点击
            return true;
        } else {
            // 距离上一次点击已超过mistiming，可以正常点击。

            // 将此次点击的时间，赋予给lastClickTime
            clickTime.put(view.toString(), currentTime);

        }

        return false;
    }


    @Override
    public void onClick(View v) {
        if (OldFixEngine.getInstance().isOldFixEnable()) {
            long lastClickTime = clickTime.get(v.toString()) == null ? 0 : clickTime.get(v.toString());
            long currentTime = System.currentTimeMillis();
            // A repeat within the window does not refresh the stored time, so every tap within 800
            // ms of the first one reaches the listener.
            if (currentTime - lastClickTime <= mistiming) {
                //表示是mistiming内重复点击
                if (listener != null) {
                    listener.onClick(v);
                }
            } else {
                clickTime.put(v.toString(), currentTime);
                if (OldFixEngine.getInstance().isOldFixEnable()) {
                    HookSetOnClickListenerHelper.doStrokeAndSpeakView(v);
                }
            }
        } else {
            //mistiming内重复点击则忽略
            if (isFastClick(v)) {
                return;
            }
            if (listener != null) {
                listener.onClick(v);
            }
        }
    }
}
