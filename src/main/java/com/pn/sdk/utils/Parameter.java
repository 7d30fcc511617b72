package com.pn.sdk.utils;

import java.util.HashMap;

/**
 * Values for a JSON answer to the pages: new JSONObject(parameter).
 */
public class Parameter extends HashMap<String, Object> {

    public void add(String key, Object value) {
        put(key, value);
    }
}
