package com.ixrario.sdk.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MediaFiles and TrackingEvents start as empty lists. VideoClick stays null until it is set, so
 * check it before use.
 */
public class Linear {

    /**
     * The length of the ad
     */
    private String Duration;

    /**
     * List of the assets that may be used by the player to present the ad.
     */
    private List<MediaFile> MediaFiles = new ArrayList<>();

    /**
     * A list of tracking events for the video
     */
    private List<TrackingEvent> TrackingEvents = new ArrayList<>();

    private Map<String, Object> additionalProperties = new HashMap<>();

    /**
     * The click-through and click-tracking data of the video
     */
    private VideoClick VideoClick;

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public String getDuration() {
        return Duration;
    }

    public List<MediaFile> getMediaFiles() {
        return MediaFiles;
    }

    public List<TrackingEvent> getTrackingEvents() {
        return TrackingEvents;
    }

    public VideoClick getVideoClick() {
        return VideoClick;
    }

    public void setAdditionalProperty(String key, Object value) {
        additionalProperties.put(key, value);
    }

    public void setDuration(String duration) {
        Duration = duration;
    }

    public void setMediaFiles(List<MediaFile> mediaFiles) {
        MediaFiles = mediaFiles;
    }

    public void setTrackingEvents(List<TrackingEvent> trackingEvents) {
        TrackingEvents = trackingEvents;
    }

    public void setVideoClick(VideoClick videoClick) {
        VideoClick = videoClick;
    }
}
