package com.ralvadex.iotgroup.swithome.data.model;

/**
 * A named group of gadgets, switched together, with its timer.
 */
public class Configuration {

    private String id;
    private String name;
    private String state;
    /**
     * Gson leaves this null when the answer has no timer member.
     */
    private Timer timer;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public Timer getTimer() {
        return timer;
    }
}
