/*
 * Holds every member that any answer's "data" object may carry; Gson fills fields by name, and the
 * SerializedName ones take the snake_case keys. Members an answer leaves out stay null, so each
 * caller reads only the member for its own call: the token after login, raspberry for the user's
 * server, ipDevice for the device call, gadgets for the device list and beacons for the paired
 * beacons.
 */
package com.ralvadex.iotgroup.swithome.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "data" part of an answer; each call fills only the members it is about.
 */
public class Data {

    private String token;
    @SerializedName("ip_device")
    private String ipDevice;
    private Raspberry raspberry;
    private Gadget gadget;
    private List<Gadget> gadgets;
    private List<Configuration> configurations;
    private Configuration config;
    private List<Asigned> asigned;
    @SerializedName("not_asigned")
    private List<NotAsigned> notAsigned;
    private Boolean paired;
    private List<Beacon> beacons;

    public String getToken() {
        return token;
    }

    public String getIpDevice() {
        return ipDevice;
    }

    public Raspberry getRaspberry() {
        return raspberry;
    }

    public Gadget getGadget() {
        return gadget;
    }

    public List<Gadget> getGadgets() {
        return gadgets;
    }

    public List<Configuration> getConfigurations() {
        return configurations;
    }

    public Configuration getConfig() {
        return config;
    }

    public List<Asigned> getAsigned() {
        return asigned;
    }

    public List<NotAsigned> getNotAsigned() {
        return notAsigned;
    }

    public Boolean getPaired() {
        return paired;
    }

    public List<Beacon> getBeacons() {
        return beacons;
    }
}
