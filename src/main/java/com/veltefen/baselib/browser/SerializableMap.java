/*
 * Wraps a header map so it can be put into a Bundle as a Serializable; the map is kept by
 * reference.
 */
package com.veltefen.baselib.browser;

import java.io.Serializable;
import java.util.Map;

/**
 * 可放入 Bundle 的请求头 Map
 */
public class SerializableMap implements Serializable {
    private Map<String, String> map;

    public SerializableMap(Map<String, String> map) {
        this.map = map;
    }

    public Map<String, String> getMap() {
        return map;
    }
}
