package com.ixrario.sdk.json;

import java.util.HashMap;
import java.util.Map;

/**
 * Sequence is a String, so sorting on it compares text: "10" comes before "2" unless the value is
 * parsed as a number first.
 */
public class Creative {

    /**
     * A unique ID of the creative
     */
    private String id;

    /**
     * The sequential number rank of the creative, used to control creative order of display
     */
    private String sequence;

    /**
     * The linear creative content
     */
    private Linear Linear;

    /**
     * Holds keys not mapped to a field. Setting the same key again overwrites the earlier value.
     */
    private Map<String, Object> additionalProperties = new HashMap<>();

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public String getId() {
        return id;
    }

    public Linear getLinear() {
        return Linear;
    }

    public String getSequence() {
        return sequence;
    }

    public void setAdditionalProperty(String key, Object value) {
        additionalProperties.put(key, value);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLinear(Linear linear) {
        Linear = linear;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }
}
