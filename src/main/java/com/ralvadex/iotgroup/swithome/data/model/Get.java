package com.ralvadex.iotgroup.swithome.data.model;

/**
 * Answer of a GET call to either server: a result code, a message for the user and the data.
 */
public class Get {

    /**
     * The server's own result code, apart from the HTTP status; the screens act only on 200.
     */
    private Integer code;
    private String message;
    private Data data;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }
}
