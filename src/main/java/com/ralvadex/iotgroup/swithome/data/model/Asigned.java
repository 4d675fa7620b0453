package com.ralvadex.iotgroup.swithome.data.model;

/**
 * A gadget assigned to the configuration being edited.
 */
public class Asigned {

    /**
     * Only the id is read from the answer.
     */
    private String id;

    public String getId() {
        return id;
    }
}
