package com.zalsalio.oldfix.callback;

/**
 * Called once on the main thread when init has read the server config (or failed to).
 */
public interface InitCallback {
    void onInitComplete();
}
