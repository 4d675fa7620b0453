package com.ralvadex.iotgroup.swithome.data.model;

/**
 * A gadget not assigned to the configuration being edited.
 */
public class NotAsigned {

    private String id;

    /**
     * The id stands for the whole object, so an adapter showing these lists their ids.
     */
    @Override
    public String toString() {
        return id;
    }
}
