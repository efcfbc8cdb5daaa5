/*
 * Collects request body values and extra headers in insertion order for EncryptedApiClient.
 * Entries with a null name or value are dropped without notice, and a repeated name replaces the
 * earlier value but keeps its first position.
 */
package com.eldenia.water.network;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ApiRequestParams {
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();

    public ApiRequestParams put(String name, String value) {
        if (name != null && value != null) {
            values.put(name, value);
        }
        return this;
    }

    public ApiRequestParams addHeader(String name, String value) {
        if (name != null && value != null) {
            headers.put(name, value);
        }
        return this;
    }

    Map<String, String> values() {
        return values;
    }

    Map<String, String> headers() {
        return headers;
    }
}
