/*
 * Decides at startup which screen to open, based on a token saved in the default shared
 * preferences. An empty or missing token goes straight to the data-entry screen (MainActivity).
 * Otherwise the token is sent to defaultAuth asynchronously, and only a response body whose code
 * is 200 opens MainInitialActivity. Each route closes this launcher.
 */
package com.ralvadex.iotgroup.swithome.Login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvadex.iotgroup.swithome.Main.MainInitialActivity;
import com.ralvadex.iotgroup.swithome.R;
import com.ralvadex.iotgroup.swithome.data.model.Get;
import com.ralvadex.iotgroup.swithome.data.remote.APIService;
import com.ralvadex.iotgroup.swithome.data.remote.ApiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LauncherActivity extends AppCompatActivity {
    View layout;
    Toast toast;
    TextView textToast;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private APIService mAPIService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        mAPIService = ApiUtils.getAPIService();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        // Runs last because checkLogin reads both prefs and mAPIService, which are set just above.
        checkLogin();
    }


    public void checkLogin(){
        // A missing key returns the "" default, so a never-saved token and an empty one take the
        // same else branch.
        String tokenUser = prefs.getString("token","");
        if(!tokenUser.isEmpty()){
            // enqueue returns at once, and Retrofit on Android delivers the callbacks on the main
            // thread, so the launcher layout stays visible until the reply or failure arrives.
            mAPIService.defaultAuth(tokenUser).enqueue(new Callback<Get>() {
                @Override
                public void onResponse(Call<Get> call, Response<Get> response) {
                    // Error responses carry no body; treat them as a rejected token
                    if(response.body() == null){
                        changeToInputData();
                        return;
                    }
                    Integer code = response.body().getCode();
                    Log.i("code",code+"");
                    // The body's code, not the HTTP status, decides the route; for example, a body
                    // code of 401 goes to changeToInputData.
                    if(code == 200){
                        changeToLogin();
                    }else{
                        changeToInputData();
                    }
                }

                // A network failure opens the data-entry screen, as a rejected token does
                @Override
                public void onFailure(Call<Get> call, Throwable t) {
                    changeToInputData();
                }
            });
        }
        else{
            changeToInputData();
        }
    }

    public void changeToLogin(){
        Intent intent = new Intent(this,MainInitialActivity.class);
        startActivity(intent);
        // finish removes the launcher from the back stack, so pressing back does not reopen it and
        // repeat the token check.
        finish();
    }

    public void changeToInputData(){
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
        finish();
    }
}
