package com.ralvadex.iotgroup.swithome.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * A configuration's timer; the times come as "yyyy-MM-dd HH:mm:ss" and are null when not set.
 */
public class Timer {

    private String id;
    /**
     * Kept as text; nothing here parses the date form, and either time may be null.
     */
    @SerializedName("start_time")
    private String startTime;
    @SerializedName("end_time")
    private String endTime;

    public String getId() {
        return id;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
