package com.talverio.net;

/**
 * Request parameters posted with AsyncHttpClient.post(url, params, handler).
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
