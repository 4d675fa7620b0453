/*
 * Declares the Retrofit endpoints of a server reached by IP address rather than through a fixed
 * base URL, covering gadgets (lights and plugs), configurations, timers, beacons and a reboot.
 * Each request URL is assembled at compile time from the HTTP scheme, an {ip} placeholder,
 * DIRECTORY_BASE and an endpoint constant, so the caller picks the host on every call. Reads use
 * GET with query parameters, writes use form-encoded POST bodies, and most methods also take an
 * Authorization header value. Callers get an implementation from ApiUtils.getRaspberryAPIService.
 */
package com.ralvadex.iotgroup.swithome.data.remote;

import com.ralvadex.iotgroup.swithome.data.model.Get;
import com.ralvadex.iotgroup.swithome.data.model.Post;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interface fields are implicitly public static final, and as compile-time constants their
 * concatenations are allowed inside the annotation values below.
 */
public interface RaspberryAPIService {

    //REQUIRED TO BUILD A COMPLETE CALL
    String HTTP = "http://";
    String DIRECTORY_BASE = "/prodserverswitchome/public/index.php/";

    // Gadgets directories
    String GET_ALL_DEVICES = "switchgadget/showAll.json";
    String GET_DEVICES_PLUGS = "switchgadget/allPlug.json";
    String GET_DEVICES_LIGHT = "switchgadget/allLight.json";
    /**
     * Used by getInfoGadget together with an id query parameter.
     */
    String GET_GADGET_INFO = "switchgadget/gadget.json";
    /**
     * Posted by changeDeviceName with name and id form fields.
     */
    String CHANGE_DEVICES_NAME = "switchgadget/updateName.json";

    // Control pins
    String POWER_ON_ENDPOINT = "switchome/turnOnLight.json";
    /**
     * Lights and plugs have separate on and off endpoints, so each kind is switched through its
     * own pair of methods even though both take the same id parameter.
     */
    String POWER_OFF_ENDPOINT = "switchome/turnOffLight.json";
    String POWER_ON_PLUG = "switchome/turnOnPlug.json";
    String POWER_OFF_PLUG = "switchome/turnOffPlug.json";
    /**
     * turnOffAllLights sends no id, only the host and the header.
     */
    String POWER_OFF_ALL = "switchome/turnOffAllLights.json";

    //Adding & deleting gadgets
    String ADD_GADGET = "switchgadget/create.json";
    /**
     * Takes the same id form field as ADD_GADGET, and in both methods the caller passes the value
     * named mac.
     */
    String DELETE_DEVICE = "switchgadget/deleteGadget.json";

    // Status
    String REBOOT_SYSTEM = "base/reboot.json";

    //Configurations
    String GET_CONFIGURATIONS = "configurations/configurations.json";
    /**
     * getSingleConfig sends id_configuration as a query parameter, whereas the configuration POST
     * calls send it as a form field.
     */
    String GET_SINGLE_CONFIGURATIONS = "configurations/editingConfiguration.json";
    String CREATE_NEW_CONFIGURATION = "configurations/create.json";
    String UPDATE_NAME_CONFIGURATION = "configurations/update.json";
    /**
     * addGadgetToConfiguration posts the gadgets as one string field, so the caller must serialize
     * any list before the call.
     */
    String ADD_GADGET_CONFIGURATION = "configurations/addGadgets.json";
    /**
     * updateConfiguration sends two string fields, newAsigned and newNotAsigned, alongside
     * id_configuration.
     */
    String UPDATE_CONFIGURATION = "configurations/updateGadgets.json";
    String POWER_ON_CONFIGURATION = "configurations/turnOnConfiguration.json";
    String POWER_OFF_CONFIGURATION = "configurations/turnOffConfiguration.json";
    /**
     * deleteConfiguration posts the key under the name id, not id_configuration.
     */
    String DELETE_CONFIGURATION = "configurations/delete.json";

    //Timers
    String CREATE_TIMER = "timers/create.json";
    /**
     * A timer is created with an id_configuration field, but it is read, updated and deleted
     * through a parameter named id.
     */
    String GET_TIMER = "timers/timer.json";
    String UPDATE_TIMER = "timers/update.json";
    String DELETE_TIMER = "timers/delete.json";

    //Beacons
    String CREATE_BEACON = "/beacons/create.json";
    /**
     * Beacon calls select a beacon by the identifier field, except unpairBeacon, which selects by
     * id_switchgadget.
     */
    String GET_BEACON = "/beacons/beacons.json";
    String UPDATE_BEACON = "/beacons/update.json";
    String UNPAIR_BEACON = "/beacons/unpairBeacon.json";
    String DELETE_BEACON = "/beacons/delete.json";
    String IS_PAIRED_BEACON = "/beacons/isPaired.json";
    String GET_ALL_PAIRED_BEACONS = "/beacons/pairedBeacons.json";
    String TURN_OFF_BEACON = "/beacons/turnOffBeacon.json";
    String TURN_ON_BEACON = "/beacons/turnOnBeacon.json";

    //DEVICES
    @GET(HTTP + "{ip}" + DIRECTORY_BASE + GET_ALL_DEVICES)
    Call<Get> getAllDevices(@Path(value = "ip", encoded = true) String ip, @Header("Authorization") String authKey);

    /**
     * Same host and header pattern as getAllDevices, where only the endpoint constant differs.
     */
    @GET(HTTP + "{ip}" + DIRECTORY_BASE + GET_DEVICES_PLUGS)
    Call<Get> plugDevices(@Path(value = "ip", encoded = true) String ip, @Header("Authorization") String authKey);

    @GET(HTTP + "{ip}" + DIRECTORY_BASE + GET_DEVICES_LIGHT)
    Call<Get> lightDevices(@Path(value = "ip", encoded = true) String ip, @Header("Authorization") String authKey);

    /**
     * Retrofit leaves a null id out of the query string rather than sending it.
     */
    @GET(HTTP + "{ip}" + DIRECTORY_BASE + GET_GADGET_INFO)
    Call<Get> getInfoGadget(@Path(value = "ip", encoded = true) String ip, @Query("id") String id, @Header("Authorization") String authKey);

    @GET(HTTP + "{ip}" + DIRECTORY_BASE + POWER_ON_ENDPOINT)
    Call<Get> turnOnLight(@Path(value = "ip", encoded = true) String ip, @Query("id") String pinNumber, @Header("Authorization") String authKey);

    /**
     * Mirrors turnOnLight but targets the plug endpoint, so passing a light's pin here reaches a
     * different route.
     */
    @GET(HTTP + "{ip}" + DIRECTORY_BASE + POWER_ON_PLUG)
    Call<Get> turnOnPlug(@Path(value = "ip", encoded = true) String ip, @Query("id") String pinNumber, @Header("Authorization") String authKey);

    /**
     * Counterpart of turnOnLight, with the same id query parameter.
     */
    @GET(HTTP + "{ip}" + DIRECTORY_BASE + POWER_OFF_ENDPOINT)
    Call<Get> turnOffLight(@Path(value = "ip", encoded = true) String ip, @Query("id") String pinNumber, @Header("Authorization") String authKey);

    /**
     * Counterpart of turnOnPlug, with the same id query parameter.
     */
    @GET(HTTP + "{ip}" + DIRECTORY_BASE + POWER_OFF_PLUG)
    Call<Get> turnOffPlug(@Path(value = "ip", encoded = true) String ip, @Query("id") String pinNumber, @Header("Authorization") String authKey);

    @GET(HTTP + "{ip}" + DIRECTORY_BASE + POWER_OFF_ALL)
    Call<Get> turnOffAllLights(@Path(value = "ip", encoded = true) String ip, @Header("Authorization") String authKey);

    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + UPDATE_NAME_CONFIGURATION)
    Call<Post> updateNameConfig(@Path(value = "ip", encoded = true) String ip, @Field("id") String id,
                                @Field("name") String name, @Header("Authorization") String authKey);

    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + ADD_GADGET_CONFIGURATION)
    Call<Post> addGadgetToConfiguration(@Path(value = "ip", encoded = true) String ip, @Field("id_configuration") String configurationId,
                                        @Field("gadgets") String gadgets, @Header("Authorization") String authKey);

    /**
     * Form encoding percent-encodes characters such as colons in the value, so a MAC string like
     * aa:bb is sent as aa%3Abb in the body.
     */
    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + ADD_GADGET)
    Call<Post> addGadget(@Path(value = "ip", encoded = true) String ip, @Field("id") String mac, @Header("Authorization") String authKey);

    /**
     * Uses the same id field as addGadget, so a gadget is removed by the same value it was added
     * with.
     */
    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + DELETE_DEVICE)
    Call<Post> deleteGadget(@Path(value = "ip", encoded = true) String ip, @Field("id") String mac, @Header("Authorization") String authKey);

    /**
     * The arguments come as name then id, the reverse of updateNameConfig, so swapped positional
     * strings would still compile.
     */
    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + CHANGE_DEVICES_NAME)
    Call<Post> changeDeviceName(@Path(value = "ip", encoded = true) String ip, @Field("name") String name,
                                @Field("id") String id, @Header("Authorization") String authKey);
    //REBOOT
    @GET(HTTP + "{ip}" + DIRECTORY_BASE + REBOOT_SYSTEM)
    Call<Get> rebootSystem(@Path(value = "ip", encoded = true) String ip, @Header("Authorization") String authKey);

    // CONFIGURATION

    @GET(HTTP + "{ip}" + DIRECTORY_BASE + GET_CONFIGURATIONS)
    Call<Get> getConfigurations(@Path(value = "ip", encoded = true) String ip, @Header("Authorization") String authKey);

    /**
     * Like every GET method here it returns Call<Get>, while every POST method returns Call<Post>.
     */
    @GET(HTTP + "{ip}" + DIRECTORY_BASE + GET_SINGLE_CONFIGURATIONS)
    Call<Get> getSingleConfig(@Path(value = "ip", encoded = true) String ip, @Query("id_configuration") String configurationId,
                              @Header("Authorization") String authKey);

    /**
     * Sends only a name and has no id parameter.
     */
    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + CREATE_NEW_CONFIGURATION)
    Call<Post> addConfiguration(@Path(value = "ip", encoded = true) String ip, @Field("name") String name,
                                @Header("Authorization") String authKey);

    /**
     * Both assignment values are single strings, and Retrofit omits a null one from the body.
     */
    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + UPDATE_CONFIGURATION)
    Call<Post> updateConfiguration(@Path(value = "ip", encoded = true) String ip, @Field("id_configuration") String configurationId,
                                   @Field("newAsigned") String newAsigned, @Field("newNotAsigned") String newNotAsigned,
                                   @Header("Authorization") String authKey);

    /**
     * A configuration is switched by posting its id_configuration, whereas single lights and plugs
     * are switched with GET requests.
     */
    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + POWER_ON_CONFIGURATION)
    Call<Post> turnOnConfiguration(@Path(value = "ip", encoded = true) String ip, @Field("id_configuration") String configurationId,
                                   @Header("Authorization") String authKey);

    /**
     * Counterpart of turnOnConfiguration, with the same single field.
     */
    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + POWER_OFF_CONFIGURATION)
    Call<Post> turnOffConfiguration(@Path(value = "ip", encoded = true) String ip, @Field("id_configuration") String configurationId,
                                    @Header("Authorization") String authKey);

    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + DELETE_CONFIGURATION)
    Call<Post> deleteConfiguration(@Path(value = "ip", encoded = true) String ip, @Field("id") String id,
                                   @Header("Authorization") String authKey);

    // TIMERS

    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + CREATE_TIMER)
    Call<Post> createNewTimer(@Path(value = "ip", encoded = true) String ip, @Field("id_configuration") String id,
                              @Field("start_time") String startTime, @Field("end_time") String endTime,
                              @Header("Authorization") String authKey);

    /**
     * The configuration id goes out as the query parameter id.
     */
    @GET(HTTP + "{ip}" + DIRECTORY_BASE + GET_TIMER)
    Call<Get> getTimer(@Path(value = "ip", encoded = true) String ip, @Query("id") String configurationId);

    /**
     * start_time and end_time are passed through as given, so their format is whatever the caller
     * builds; no conversion happens here.
     */
    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + UPDATE_TIMER)
    Call<Post> updateTimer(@Path(value = "ip", encoded = true) String ip, @Field("id") String id,
                           @Field("start_time") String startTime, @Field("end_time") String endTime,
                           @Header("Authorization") String authKey);

    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + DELETE_TIMER)
    Call<Post> deleteTimer(@Path(value = "ip", encoded = true) String ip, @Field("id") String id);

    // BEACONS

    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + CREATE_BEACON)
    Call<Post> createNewBeacon(@Path(value = "ip", encoded = true) String ip, @Field("identifier") String macIdentifier,
                               @Field("id_switchgadget") String idSwitchgadget, @Field("distance") Float distance,
                               @Header("Authorization") String authKey);

    @GET(HTTP + "{ip}" + DIRECTORY_BASE + GET_BEACON)
    Call<Get> getBeacons(@Path(value = "ip", encoded = true) String ip, @Header("Authorization") String authKey);

    /**
     * Tests one beacon by identifier in the query string, since it is a GET request.
     */
    @GET(HTTP + "{ip}" + DIRECTORY_BASE + IS_PAIRED_BEACON)
    Call<Get> getIsPaired(@Path(value = "ip", encoded = true) String ip, @Query("identifier") String macIdentifier,
                          @Header("Authorization") String authKey);

    /**
     * Takes the same fields as createNewBeacon; the Float distance is sent in its toString form,
     * so 2.5f goes out as distance=2.5, and a null distance is left out.
     */
    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + UPDATE_BEACON)
    Call<Post> updateBeacon(@Path(value = "ip", encoded = true) String ip, @Field("identifier") String macIdentifier,
                            @Field("id_switchgadget") String idSwitchgadget, @Field("distance") Float distance,
                            @Header("Authorization") String authKey);

    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + UNPAIR_BEACON)
    Call<Post> unpairBeacon(@Path(value = "ip", encoded = true) String ip, @Field("id_switchgadget") String idGadget,
                            @Header("Authorization") String authKey);

    /**
     * Selects the beacon by its identifier field; turnOnBeacon below takes the same one.
     */
    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + TURN_OFF_BEACON)
    Call<Post> turnOffBeacon(@Path(value = "ip", encoded = true) String ip, @Field("identifier") String idIdentifier,
                             @Header("Authorization") String authKey);

    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + TURN_ON_BEACON)
    Call<Post> turnOnBeacon(@Path(value = "ip", encoded = true) String ip, @Field("identifier") String idIdentifier,
                            @Header("Authorization") String authKey);

    /**
     * Deletes by identifier, unlike unpairBeacon, which uses the gadget id.
     */
    @FormUrlEncoded
    @POST(HTTP + "{ip}" + DIRECTORY_BASE + DELETE_BEACON)
    Call<Post> deleteBeacon(@Path(value = "ip", encoded = true) String ip, @Field("identifier") String macId,
                            @Header("Authorization") String authKey);

    /**
     * Lists all paired beacons in one request, unlike getIsPaired, which checks a single
     * identifier.
     */
    @GET(HTTP + "{ip}" + DIRECTORY_BASE + GET_ALL_PAIRED_BEACONS)
    Call<Get> getAllPairedBeacon(@Path(value = "ip", encoded = true) String ip, @Header("Authorization") String authKey);
}
