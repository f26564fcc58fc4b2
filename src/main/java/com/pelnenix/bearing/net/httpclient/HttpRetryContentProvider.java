/*
 * Binds EventBasedContentProvider to the http_retry table, with oid as its id column, and builds
 * URI builders for the httpretry authority from an event name.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {

    public static Uri.Builder getUri(String eventName) {
        return getUri("com.pelnenix.app1YTdeXJVDG.httpretry.provider", eventName, "httpRetry");
    }

    @Override
    public String getTableName() {
        return "http_retry";
    }

    @Override
    public String getOidColumn() {
        return "oid";
    }
}
