package com.ralvadex.iotgroup.swithome.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * A light (id "01...") or a plug (id "03..."). State "0"/"1" is off/on; "2"/"3" is off/on while a
 * paired beacon drives it.
 */
public class Gadget {

    private String id;
    private String name;
    /**
     * State is text: compare it with "0" to "3" as strings, not numbers.
     */
    private String state;
    @SerializedName("last_update")
    private String lastUpdate;
    @SerializedName("ip_device")
    private String ipDevice;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getIpDevice() {
        return ipDevice;
    }
}
