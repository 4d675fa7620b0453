package com.ralvadex.iotgroup.swithome.data.model;

/**
 * The user's home server, known by an id starting "00".
 */
public class Raspberry {

    /**
     * The id DevicesFragment stores as idServer.
     */
    private String id;

    public String getId() {
        return id;
    }
}
