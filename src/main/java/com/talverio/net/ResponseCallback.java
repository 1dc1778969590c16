/*
 * Adapts TextHttpResponseHandler's status-and-headers callbacks to shorter ones that carry only
 * the body text. Success goes to onSuccess(String); failure goes to onFailure and, unless that is
 * overridden, on to onError. Subclasses override only the short forms.
 */
package com.talverio.net;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Text response handler for AsyncHttpClient; results arrive on the thread that started the request
 * (the main thread for the screens).
 */
public class ResponseCallback extends TextHttpResponseHandler {

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        onSuccess(responseString);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onFailure(throwable, responseString);
    }

    public void onSuccess(String content) {
    }

    /**
     * By default this forwards to onError, so a subclass may override either hook.
     */
    public void onFailure(Throwable error, String content) {
        onError(error, content);
    }

    public void onError(Throwable error, String content) {
    }
}
