package com.ralvadex.iotgroup.swithome.data.model;

/**
 * A beacon paired with a gadget: its Bluetooth address and the distance in metres under which
 * the gadget is turned on.
 */
public class Beacon {

    private String identifier;
    /**
     * Compared in metres with the ranged distance; equal counts as far.
     */
    private Float distance;

    public String getIdentifier() {
        return identifier;
    }

    public Float getDistance() {
        return distance;
    }
}
