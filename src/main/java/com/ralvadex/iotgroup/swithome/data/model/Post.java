package com.ralvadex.iotgroup.swithome.data.model;

/**
 * Answer of a POST call to either server: the same code, message and data as a Get.
 */
public class Post extends Get {
}
