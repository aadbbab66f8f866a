/*
 * Holds an Ad, a version string and a map of extra named properties; Ad starts null and the map
 * starts empty.
 */
package com.ixrario.sdk.json;

import java.util.HashMap;
import java.util.Map;

public class VideoFeed {

    /**
     * The field shares its type's name; in expressions such as return Ad, the name resolves to
     * this field.
     */
    private Ad Ad;

    private Map<String, Object> additionalProperties = new HashMap<>();

    private String version;

    public Ad getAd() {
        return Ad;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public String getVersion() {
        return version;
    }

    public void setAd(Ad ad) {
        Ad = ad;
    }

    public void setAdditionalProperty(String key, Object value) {
        additionalProperties.put(key, value);
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
