/*
 * Holds a click-through address, a list of click-tracking strings and a map of extra named
 * properties; each getter returns the stored object itself.
 */
package com.ixrario.sdk.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoClick {

    /**
     * The address to navigate to when wanting to visit the advertiser site
     */
    private String ClickThrough;

    /**
     * Starts empty; setClickTracking swaps in the given list reference, which may be null.
     */
    private List<String> ClickTracking = new ArrayList<>();

    private Map<String, Object> additionalProperties = new HashMap<>();

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public String getClickThrough() {
        return ClickThrough;
    }

    public List<String> getClickTracking() {
        return ClickTracking;
    }

    /**
     * Adds an entry, overwriting any earlier value under the same key.
     */
    public void setAdditionalProperty(String key, Object value) {
        additionalProperties.put(key, value);
    }

    public void setClickThrough(String clickThrough) {
        ClickThrough = clickThrough;
    }

    public void setClickTracking(List<String> clickTracking) {
        ClickTracking = clickTracking;
    }
}
