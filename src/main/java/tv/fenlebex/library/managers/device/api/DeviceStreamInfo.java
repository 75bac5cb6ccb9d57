/*
 * Records one stream on a device: the content id, its media type, and a start and end time. All
 * four values are set once in the constructor and only read afterwards.
 */
package tv.fenlebex.library.managers.device.api;

import tv.fenlebex.library.managers.media.api.resource.MediaType2;

public class DeviceStreamInfo {

    /**
     * Times are boxed Longs, so either one may be null.
     */
    private Long startTime, endTime;
    private String contentId;
    private MediaType2 type;

    public DeviceStreamInfo(String contentId, MediaType2 type, Long startTime, Long endTime) {
        this.contentId = contentId;
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getContentId() {
        return contentId;
    }

    public Long getStartTime() {
        return startTime;
    }

    public MediaType2 getType() {
        return type;
    }

    public Long getEndTime() {
        return endTime;
    }
}
