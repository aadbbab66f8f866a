package com.ixrario.sdk.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lists start empty, so their getters return an empty list, not null, unless a setter was
 * given null.
 */
public class InLine {

    /**
     * Text that identifies the ad server name the VAST was pulled from
     */
    private String AdSystem;

    /**
     * A name attributed to the VAST document that is returned from the VAST response
     */
    private List<Object> AdTitle = new ArrayList<>();

    private Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * A list of creatives, containing media & tracking properties
     */
    private List<Creative> Creatives = new ArrayList<>();

    /**
     * A list of impression entries
     */
    private List<String> Impression = new ArrayList<>();

    /**
     * Getters return the live lists and map, and setters store the caller's list without copying.
     * Changes on either side are visible to the other.
     */
    public String getAdSystem() {
        return AdSystem;
    }

    public List<Object> getAdTitle() {
        return AdTitle;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public List<Creative> getCreatives() {
        return Creatives;
    }

    public List<String> getImpression() {
        return Impression;
    }

    public void setAdSystem(String adSystem) {
        AdSystem = adSystem;
    }

    public void setAdTitle(List<Object> adTitle) {
        AdTitle = adTitle;
    }

    public void setAdditionalProperty(String key, Object value) {
        additionalProperties.put(key, value);
    }

    public void setCreatives(List<Creative> creatives) {
        Creatives = creatives;
    }

    public void setImpression(List<String> impression) {
        Impression = impression;
    }
}
