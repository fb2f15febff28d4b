/*
 * Callback for an HTTP call's response text or failure message.
 */
package com.zalsalio.oldfix.callback;

public interface HttpCallbackListener {
    void onSuccess(String response);

    void onFailed(String error);
}
