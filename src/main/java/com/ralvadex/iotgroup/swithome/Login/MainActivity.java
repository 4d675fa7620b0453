/*
 * Signs in with one call: the button reads both fields and passes their text to login, whose
 * callback either saves the token and moves on or tells the user why not.
 */
package com.ralvadex.iotgroup.swithome.Login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvadex.iotgroup.swithome.Main.MainInitialActivity;
import com.ralvadex.iotgroup.swithome.R;
import com.ralvadex.iotgroup.swithome.data.model.Get;
import com.ralvadex.iotgroup.swithome.data.remote.APIService;
import com.ralvadex.iotgroup.swithome.data.remote.ApiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-in screen: sends the name and password to the account server, stores the token it answers
 * under "token" and opens the main screen; any other answer shows the server's message.
 */
public class MainActivity extends AppCompatActivity {

    EditText nameInput;
    EditText passInput;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private APIService mAPIService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("Iniciar sesión");
        mAPIService = ApiUtils.getAPIService();

        // These are the same default preferences the other screens read "token" from.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        nameInput = (EditText) findViewById(R.id.login_name);
        passInput = (EditText) findViewById(R.id.login_pass);
        Button loginButton = (Button) findViewById(R.id.login_button);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time, so empty fields are sent as empty strings.
                login(nameInput.getText().toString(), passInput.getText().toString());
            }
        });
    }

    public void login(String name, String pass) {
        mAPIService.loginUser(name, pass).enqueue(new Callback<Get>() {
            @Override
            public void onResponse(Call<Get> call, Response<Get> response) {
                // Retrofit leaves the body null when the HTTP status is not 2xx, so such an answer
                // is only logged with its status code and the user sees nothing.
                if (response.body() == null) {
                    Log.d("LOGIN", "" + response.code());
                } else if (response.body().getCode() == 200) {
                    editor.putString("token", response.body().getData().getToken());
                    // commit writes synchronously, so the token is stored before the main screen's
                    // first call reads it.
                    editor.commit();
                    startActivity(new Intent(MainActivity.this, MainInitialActivity.class));
                    // Finishing takes the login screen off the back stack, so Back from the main
                    // screen does not return to it.
                    finish();
                } else {
                    Toast.makeText(MainActivity.this, response.body().getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Get> call, Throwable t) {
                // Network failures are only logged; the screen stays as it was.
                Log.d("LOGIN", "" + t);
            }
        });
    }
}
