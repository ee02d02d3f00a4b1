/*
 * Stand-in for Fetch2's extras: string key/value pairs carried by a request and its download.
 */
package com.tonyodev.fetch2core;

import java.util.HashMap;
import java.util.Map;

public class Extras {
    private final Map<String, String> mMap;

    public Extras(Map<String, String> map) {
        mMap = new HashMap<>(map);
    }

    /** A copy of the pairs. */
    public Map<String, String> getMap() {
        return new HashMap<>(mMap);
    }
}
