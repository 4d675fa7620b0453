/*
 * Shows the signed-in user's gadget rows through three asynchronous calls, each of which starts
 * the next. onCreateView calls getUserServer, which stores the server id under "idServer" and only
 * then posts updateTimerThread. Each tick of that runnable reschedules itself and calls
 * getServerIP, which stores the address under "ipServer" and hands it to checkDevices, and
 * checkDevices replaces the list's adapter. All three calls read the sign-in token from the
 * default preferences, and the loop stays on customHandler until onDetach removes it.
 */
package com.ralvadex.iotgroup.swithome.Devices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvadex.iotgroup.swithome.R;
import com.ralvadex.iotgroup.swithome.data.model.Get;
import com.ralvadex.iotgroup.swithome.data.remote.APIService;
import com.ralvadex.iotgroup.swithome.data.remote.ApiUtils;
import com.ralvadex.iotgroup.swithome.data.remote.RaspberryAPIService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the gadgets of the user's Raspberry, one ListAdapter row each. Once the server is known it
 * reloads its address and the list every 2500 ms while attached, so changes on the server show.
 */
public class DevicesFragment extends Fragment {

    ListView devicesList;
    private APIService mAPIService;
    private RaspberryAPIService mRaspberryAPIService;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that creates the
     * fragment; MainInitialActivity creates it from onCreate and click listeners, which run on the
     * main thread.
     */
    Handler customHandler = new Handler();
    /**
     * Set in onAttach, which runs before onCreateView, so the preference lookup there has a
     * context.
     */
    public Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.devices_list_fragment, container, false);
        getActivity().setTitle("Mis dispositivos");

        // These are the same default preferences MainActivity writes "token" into and
        // MainInitialActivity reads "ipServer" from.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        devicesList = (ListView) view.findViewById(R.id.list_devices);

        mAPIService = ApiUtils.getAPIService();
        mRaspberryAPIService = ApiUtils.getRaspberryAPIService();

        // Starts the chain; the list stays empty until its last call answers.
        getUserServer();
        return view;
    }

    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            // Rescheduling before the call keeps the loop going when a call fails, and a new call
            // goes out every 2500 ms whether or not the previous one has answered.
            customHandler.postDelayed(this, 2500);
            getServerIP();
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops only the pending tick; calls already enqueued can still answer afterwards, which
        // is why checkDevices checks getActivity.
        customHandler.removeCallbacks(updateTimerThread);
    }

    /**
     * Stores the id of the user's server, then starts the reloading.
     */
    public void getUserServer() {
        mAPIService.userServer(prefs.getString("token", "")).enqueue(new Callback<Get>() {
            @Override
            public void onResponse(Call<Get> call, Response<Get> response) {
                if (response.body().getCode() == 200) {
                    // getServerIP reads this id on every tick; commit writes it before the loop is
                    // posted, so the first tick finds it.
                    editor.putString("idServer", response.body().getData().getRaspberry().getId());
                    editor.commit();
                    // A screen the user has already left does not start reloading
                    if (isAdded()) {
                        customHandler.post(updateTimerThread);
                    }
                } else {
                    // With any code other than 200 the loop is never started, so the list stays
                    // empty.
                    Toast.makeText(context, response.body().getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<Get> call, Throwable t) {
                Log.d("LLAMADA USUARIOS ERROR", "" + t);
            }
        });
    }

    public void getServerIP() {
        mAPIService.device(prefs.getString("token", ""), prefs.getString("idServer", "")).enqueue(new Callback<Get>() {
            @Override
            public void onResponse(Call<Get> call, Response<Get> response) {
                if (response.body().getCode() == 200) {
                    // MainInitialActivity reads "ipServer" for its beacon calls, so it has an
                    // address only once this answer has come at least once.
                    editor.putString("ipServer", response.body().getData().getIpDevice());
                    editor.commit();
                    // The address is passed straight on instead of being read back from the
                    // preferences.
                    checkDevices(response.body().getData().getIpDevice());
                }
            }

            @Override
            public void onFailure(Call<Get> call, Throwable t) {
                Log.d("IP SERVER", "" + t);
            }
        });
    }

    public void checkDevices(String ip) {
        mRaspberryAPIService.getAllDevices(ip, prefs.getString("token", "")).enqueue(new Callback<Get>() {
            @Override
            public void onResponse(Call<Get> call, Response<Get> response) {
                // The activity is the adapter's context: the rows open their dialogs on it
                if (response.body().getCode() == 200 && getActivity() != null) {
                    // Each answer builds a fresh adapter, so rows for gadgets the server no longer
                    // lists disappear on the next tick.
                    devicesList.setAdapter(new ListAdapter(getActivity(), R.layout.my_devices_list_adapter,
                            response.body().getData().getGadgets()));
                }
            }

            @Override
            public void onFailure(Call<Get> call, Throwable t) {
                Log.d("DISPOSITIVOS", "" + t);
            }
        });
    }
}
