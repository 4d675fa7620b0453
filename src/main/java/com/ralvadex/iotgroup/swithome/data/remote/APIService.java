package com.ralvadex.iotgroup.swithome.data.remote;

import com.ralvadex.iotgroup.swithome.data.model.Get;
import com.ralvadex.iotgroup.swithome.data.model.Post;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface APIService {

    //SWITCHOME CALL

    @GET("base/default_auth.json")
    Call<Get> defaultAuth(@Header("Authorization") String authKey);

    @FormUrlEncoded
    @POST("users/login.json")
    Call<Get> loginUser(@Field("name") String email, @Field("pass") String pass);

    /**
     * Sends two query parameters, name and email, each filled from its own argument.
     */
    @GET("users/recover_pass.json")
    Call<Get> recoverUser(@Query("name") String email, @Query("email") String emailAgain);

    @GET("switchome/userServer.json")
    Call<Get> userServer(@Header("Authorization") String authorization);

    @FormUrlEncoded
    @POST("switchome/addUSER.json")
    Call<Post> addUserId(@Field("id") String id, @Header("Authorization") String authorization);

    @GET("switchome/singleIp.json")
    Call<Get> device(@Header("Authorization") String authorization, @Query("id") String deviceID);

    @Multipart
    @POST("users/updateData.json")
    Call<Post> updateUser(@Part("pass") RequestBody pass,
                         @Part("passOld") RequestBody passOld,
                         @Part("email") RequestBody email,
                         @Part MultipartBody.Part userfile,
                         @Header("Authorization") String authorization);

    @FormUrlEncoded
    @POST("users/create.json")
    Call<Post> registerUser(@Field("name") String name,
                            @Field("pass") String pass,
                            @Field("email") String email);

    @FormUrlEncoded
    @POST("users/update_pass.json")
    Call<Post> updatePass(@Field("pass") String pass, @Header("Authorization") String authorization);
}
