/*
 * Lists the user's configurations by chaining three requests and keeps the list current by
 * polling. getUserServer stores the server's id under "idServer". getServerIP uses that id to look
 * up the device's address and stores it under "ipServer", and checkConfigs fetches the
 * configurations from that address and installs a fresh ConfigListAdapter. A Handler repeats
 * getServerIP every 2.5 seconds from onCreateView until onDestroyView or onDetach removes it. When
 * the user has no server, dialogServer asks for its id, typed or scanned, and registers it.
 */
package com.ralvadex.iotgroup.swithome.Configuration;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvadex.iotgroup.swithome.R;
import com.ralvadex.iotgroup.swithome.data.model.Configuration;
import com.ralvadex.iotgroup.swithome.data.model.Get;
import com.ralvadex.iotgroup.swithome.data.model.Post;
import com.ralvadex.iotgroup.swithome.data.remote.APIService;
import com.ralvadex.iotgroup.swithome.data.remote.ApiUtils;
import com.ralvadex.iotgroup.swithome.data.remote.RaspberryAPIService;
import com.google.zxing.integration.android.IntentIntegrator;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfigurationFragment extends Fragment{

    public View view;
    ListView configsList;
    ImageButton addButton;
    /**
     * Holds the adapter most recently installed by checkConfigs; each successful poll replaces it.
     */
    ArrayAdapter adapter;
    ConfigListAdapter configListAdapter;
    private APIService mAPIService;
    private RaspberryAPIService mRaspberryAPIService;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Created in onCreateView on the main thread, so updateTimerThread and its requests are
     * started there.
     */
    Handler customHandler;
    Toast toast;
    View layout;
    TextView textToast;
    FragmentTransaction fragmentTransaction;
    /**
     * Set in onAttach and used for preferences and dialogs, so those steps need the fragment
     * attached.
     */
    public Context context;
    public EditText id;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.configuration_list_fragment, container, false);

        //título de la actividad
        getActivity().setTitle("Configuraciones");

        //preferencias
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        //declaro el botón para añadir configuraciones
        addButton = (ImageButton) view.findViewById(R.id.add_config_button);
        //declaro el listview que contendrá los nombres de las configuraciones
        configsList = (ListView) view.findViewById(R.id.list_config);
        //declaro el toast
        layout = getLayoutInflater().inflate(R.layout.toast,
                (ViewGroup) view.findViewById(R.id.toastlinear));

        // One Toast with a custom layout is built here and reused by motherOfToast for every
        // message.
        textToast = (TextView) layout.findViewById(R.id.toastapp);
        toast  = new Toast(getActivity());

        configListAdapter = new ConfigListAdapter(getActivity(), 0, null);

        //servicios remotos
        mAPIService = ApiUtils.getAPIService();
        mRaspberryAPIService = ApiUtils.getRaspberryAPIService();

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Replaces any id left under this key by the edit menu of ConfigListAdapter with
                // the string "null" before the add screen opens.
                editor.putString("idEditConfig", "null");
                editor.commit();

                //Cambio el fragment por add_configuration_fragment
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                        R.anim.enter_from_right, R.anim.exit_to_left);
                fragmentTransaction.replace(R.id.main_frame_layout, new Add_configuration_fragment()).
                        addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        //Handler para la llamada al server remoto (thread)
        customHandler = new Handler();
        // A delay of 0 runs the first poll on the next pass of the message loop; the runnable then
        // reschedules itself.
        customHandler.postDelayed(updateTimerThread, 0);


        // Both requests are enqueued together, so on a first run getServerIP can read an empty
        // "idServer". The poll retries with the stored id 2.5 seconds later.
        getUserServer();
        getServerIP();

        return view;
    }


    //HANDLER (THREAD)
    private Runnable updateTimerThread = new Runnable()
    {

        public void run()
        {

            try{
                // Reposts before calling getServerIP, so an exception in that call does not end
                // the polling. The interval is 2500 ms.
                customHandler.postDelayed(this, 2500);
                getServerIP();
            }catch (Exception e){
                e.printStackTrace();
            }


        }

    };
    //FIN HANDLER

    /**
     * Método para cargar las configuraciones del servidor
     */
    public void checkConfigs(String ip){

        // Called from getServerIP's response with the freshly stored address, so it runs once per
        // successful poll.
        try{
            mRaspberryAPIService.getConfigurations(ip, prefs.getString("token", "")).enqueue(new Callback<Get>() {
                @Override
                public void onResponse(Call<Get> call, Response<Get> response) {

                    // body() is null on non-2xx HTTP codes; the outer try only covers enqueue, so
                    // such an answer is dropped here.
                    if(response.body() == null) return;
                    // A 200 code replaces the adapter with one over the new list. Any other code
                    // is only logged, and the old list stays on screen.
                    if(response.body().getCode() == 200){

                        List<Configuration> configurations =
                                response.body().getData().getConfigurations();

                        try{
                            // A new adapter on each poll makes the list view redraw every row. Any
                            // exception while building it is only printed.
                            adapter = new ConfigListAdapter(getActivity(),R.layout.config_list_adapter, configurations);
                            configsList.setAdapter(adapter);

                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }else{
                        Log.i("error", response.body().getMessage());
                        Log.i("error", response.body().getCode().toString());
                    }
                }

                @Override
                public void onFailure(Call<Get> call, Throwable t) {

                    // t.getMessage() can be null, which Log.d does not take as a message.
                    Log.d("ERROR DE CONFIGURACION", ""+t.getMessage());
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Método para obtener la ip del servidor
     */
    public void getServerIP(){

        try{
            // The device lookup is keyed by the server id stored by getUserServer or by the add
            // dialog; with no id stored yet, an empty string is sent.
            mAPIService.device(prefs.getString("token", ""),prefs.getString("idServer","")).enqueue(new Callback<Get>() {
                @Override
                public void onResponse(Call<Get> call, Response<Get> response) {

                    if(response.body() == null) return;
                    if(response.body().getCode() == 200){

                        // Stored before checkConfigs runs, so ConfigListAdapter's on, off and
                        // delete requests go to the same address.
                        editor.putString("ipServer", response.body().getData().getIpDevice());
                        editor.commit();

                        checkConfigs(response.body().getData().getIpDevice());

                    }else{

                        // A non-200 code shows the server's message as a toast, once per failed
                        // poll.
                        motherOfToast(response.body().getMessage());

                    }



                }

                // Network failures are ignored here; the next poll tries again.
                @Override
                public void onFailure(Call<Get> call, Throwable t) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reuses the single Toast and its inflated layout: long duration, top gravity with a 50 px
     * vertical offset, then the new text.
     */
    public void motherOfToast(String message){

        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 50);
        textToast.setText(message);
        toast.setView(layout);
        toast.show();
    }

    // Polling stops with the view; onCreateView starts it again when the list comes back.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        customHandler.removeCallbacks(updateTimerThread);
    }

    /**
     * Removes the poll a second time; the try keeps an exception from removeCallbacks, such as a
     * handler that was never created, from escaping onDetach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try{
            customHandler.removeCallbacks(updateTimerThread);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void getUserServer(){

        try{
            mAPIService.userServer(prefs.getString("token", "")).enqueue(new Callback<Get>() {
                @Override
                public void onResponse(Call<Get> call, Response<Get> response) {

                    if(response.body() == null) return;
                    // On 200 the raspberry id is stored for getServerIP; any other code opens
                    // dialogServer.
                    if(response.body().getCode() == 200){

                        editor.putString("idServer", response.body().getData().getRaspberry().getId());
                        editor.commit();

                    }else if(response.body().getCode() != 200){

                        // Only while the screen is still shown
                        if (isAdded())
                            dialogServer();
                    }

                    // Logged for every answer with a body, after either branch.
                    Log.d("LLAMADA USUARIOS SERVER", ""+response.body().getCode());

                }

                @Override
                public void onFailure(Call<Get> call, Throwable t) {
                    Log.d("LLAMADA USUARIOS ERROR", ""+ t.getStackTrace());
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Dialog to link a server to the user, where the id can be typed or read with startScan. The
     * input is kept in the public id field, and the accept handler reads it from there.
     */
    public void dialogServer(){
        final Dialog dialogServer = new Dialog(context);
        dialogServer.getWindow().setContentView(R.layout.alert_add_device);

        id = (EditText) dialogServer.findViewById(R.id.devices_add_input);
        Button buttonScan = (Button) dialogServer.findViewById(R.id.buttonScan);

        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        TextView title = (TextView) dialogServer.findViewById(R.id.devices_add_title);
        title.setText("Introduzca la ID del servidor");

        Button buttonCancel = (Button) dialogServer.findViewById(R.id.cancel_add_device);
        Button buttonAccept = (Button) dialogServer.findViewById(R.id.accept_add_device);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogServer.dismiss();
            }
        });

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Only ids starting with "00" are sent: "0012" passes, while "1200" shows a toast
                // and keeps the dialog open.
                if(id.getText().toString().startsWith("00")){
                    try{
                        mAPIService.addUserId(id.getText().toString(),prefs.getString("token", "")).enqueue(new Callback<Post>() {
                            @Override
                            public void onResponse(Call<Post> call, Response<Post> response) {

                                if(response.body() == null) return;
                                if(response.body().getCode() == 200) {

                                    // On 200 the returned raspberry id is stored as "idServer", so
                                    // the next getServerIP poll uses it.
                                    editor.putString("idServer", response.body().getData().getRaspberry().getId());
                                    editor.commit();
                                    motherOfToast(response.body().getMessage());
                                }else{
                                    motherOfToast(response.body().getMessage());
                                }
                            }

                            @Override
                            public void onFailure(Call<Post> call, Throwable t) {
                                Log.d("ID asociado", "error");
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The dialog closes right after the request is enqueued, before its answer
                    // arrives.
                    dialogServer.dismiss();
                }else{
                    motherOfToast("el número debe empezar por 00");
                }
            }
        });

        dialogServer.show();
    }

    public void startScan(){

        try{
            // The ZXing IntentIntegrator starts the scanner from the activity; the scan result is
            // delivered to the activity, not returned here.
            IntentIntegrator integrator = new IntentIntegrator(getActivity());
            integrator.initiateScan();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
