/*
 * Receives a list of WebSitEntity on success, or an error call.
 */
package com.zalsalio.oldfix.engine;

import com.zalsalio.oldfix.entity.WebSitEntity;

import java.util.List;

public interface ApiCallBack<T> {
    void success(List<WebSitEntity> data);

    void error();
}
