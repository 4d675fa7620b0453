/*
 * Builds Retrofit implementations of the two API interfaces through RetrofitClient.
 */
package com.ralvadex.iotgroup.swithome.data.remote;

public class ApiUtils {

    public static final String BASE_URL = "https://api.homeserver.example/index.php/";

    private ApiUtils() {
    }

    public static APIService getAPIService() {

        return RetrofitClient.getClient(BASE_URL).create(APIService.class);
    }

    public static RaspberryAPIService getRaspberryAPIService() {

        // Raspberry endpoints carry absolute http URLs, so each request's host comes from the ip
        // argument of that call.
        return RetrofitClient.getClient("").create(RaspberryAPIService.class);
    }

}
