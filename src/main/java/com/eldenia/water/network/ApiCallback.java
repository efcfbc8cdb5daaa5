/*
 * Receives the outcome of an API call: the response body text, or the throwable that ended it.
 */
package com.eldenia.water.network;

/**
 * API 请求回调
 */
public interface ApiCallback {

    void onSuccess(String response);

    void onFailure(Throwable throwable);
}
