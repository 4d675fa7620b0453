/*
 * Builds the screen where a user names a new configuration, ticks gadgets from a list and may
 * attach a start time or a start-to-finish range, then sends it all to the server. On creation it
 * asks the main API for the server device's IP, stores it as ipServer in the default shared
 * preferences, and then loads either every gadget (new configuration) or the configuration named
 * by idEditConfig. Confirming chains calls: addConfig creates the configuration, and its 201 reply
 * triggers addDevicesToConfig with the gadgetsSelected string and, when a timer was accepted,
 * addTimerToConfiguration with the returned timer id. The timer dialog leaves its result in
 * startTimeToSend and finishTimeToSend, which addConfig reads later, so the dialog must be
 * accepted before confirming for a timer to be sent.
 */
package com.ralvadex.iotgroup.swithome.Configuration;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvadex.iotgroup.swithome.R;
import com.ralvadex.iotgroup.swithome.data.model.Gadget;
import com.ralvadex.iotgroup.swithome.data.model.Get;
import com.ralvadex.iotgroup.swithome.data.model.Post;
import com.ralvadex.iotgroup.swithome.data.remote.APIService;
import com.ralvadex.iotgroup.swithome.data.remote.ApiUtils;
import com.ralvadex.iotgroup.swithome.data.remote.RaspberryAPIService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Its fields are shared by onCreateView, the Retrofit callbacks and the timer dialog, so a value
 * set in one is read in another.
 */
public class Add_configuration_fragment extends Fragment {
    public View view;
    public Context context;
    private APIService mAPIService;
    private RaspberryAPIService mRaspberryAPIService;
    ListView gadgetList;
    Calendar cStart;
    Calendar cFinish;

    public EditText nameConfig;
    ArrayAdapter adapter;
    Button confirmButton ;
    Button timerAdd;
    /**
     * Default preferences used as shared state with the keys gadgetsSelected, idEditConfig,
     * nameEditConfig, ipServer, token and idServer.
     */
    SharedPreferences prefs;
    ArrayList<String> newDatas;
    /**
     * One editor for the whole fragment; anything put on it stays staged until commit is called on
     * this same editor.
     */
    SharedPreferences.Editor editor;
    Toast toast;
    View layout;
    TextView textToast;
    /**
     * Start of the timer in epoch milliseconds; 0 means no timer, and addConfig sends a timer only
     * when this is nonzero.
     */
    long startTimeToSend;
    /**
     * End of the range in epoch milliseconds, or 0 when there is no end time.
     */
    long finishTimeToSend;
    Button cancelButton;
    /**
     * Mirrors the range switch in the timer dialog; accept uses it to decide whether an end time
     * is sent.
     */
    Boolean endTime = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept because onCreateView needs it for the preferences and dialogTimer needs it to build
        // the Dialog.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =  inflater.inflate(R.layout.fragment_add_configuration, container, false);

        getActivity().setTitle("Crea una configuración");
        newDatas = new ArrayList<>();
        //componentes
        confirmButton = (Button)view.findViewById(R.id.accept_createConfig);
        cancelButton  = (Button) view.findViewById(R.id.decline_config);
        timerAdd = (Button)view.findViewById(R.id.timerAdd);
        nameConfig = (EditText)view.findViewById(R.id.singleConfigName);
        gadgetList = (ListView)view.findViewById(R.id.list_singleconfig);
        //Preferencias de la aplicacion
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The gadgetsSelected reset staged on the next line, like every put on this editor,
        // reaches storage only when this editor is committed, which happens in getServerIP after a
        // 200 reply.
        editor = prefs.edit();
        //inicia o borra lo selecciondo por el usario
        editor.putString("gadgetsSelected","");
        //TOAST
        layout = getLayoutInflater().inflate(R.layout.toast,(ViewGroup)view.findViewById(R.id.toastlinear));
        textToast = (TextView) layout.findViewById(R.id.toastapp);
        // One Toast and one inflated layout are built here and reused by every motherOfToast call.
        toast = new Toast(getActivity());
        gadgetList.setClickable(false);

        //api
        mAPIService = ApiUtils.getAPIService();
        mRaspberryAPIService = ApiUtils.getRaspberryAPIService();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameConfig.getText().toString();
                // Only an entirely empty name is rejected; a name made of spaces passes.
                if(name.equals("")){
                    nameConfig.setError("No puede estar vacio");
                }else if(prefs.getString("gadgetsSelected","").equals("")){
                    motherOfToast("No se puede crear una configuración vacia");

                }else if(prefs.getString("idEditConfig","null").equals("null")){
                    // Only reached when idEditConfig holds the "null" sentinel; in edit mode a
                    // click that passes both checks sends nothing.
                    addConfig(name);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the previous screen without any request, discarding name, gadgets and
                // timer.
                getFragmentManager().popBackStack();
            }
        });

        // The literal string "null" (also the default) marks create mode; any other stored id
        // switches to edit mode and pre-fills the name from nameEditConfig.
        if (prefs.getString("idEditConfig","null").equals("null")){
            Log.i("CONFIGURACION NUEVA","NEW ALL");
            confirmButton.setText("CREAR");
        }else{
            Log.i("CONFIGURAR LA ID",prefs.getString("idEditConfig","null"));
            nameConfig.setText(prefs.getString("nameEditConfig",""));
            confirmButton.setText("MODIFICAR");
        }

        timerAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //iniciacio de los calendarios
                cFinish = Calendar.getInstance();
                // Both calendars start at the current time, so a dialog accepted without picking
                // anything still yields a nonzero start.
                cStart = Calendar.getInstance();
                // Cleared so that a dialog closed with cancel leaves no timer to send, and each
                // dialog starts with its range switch off.
                startTimeToSend = 0;
                finishTimeToSend = 0;
                endTime = false;

                //se muestra el Dialog del timer
                dialogTimer();
            }
        });

        //me traigo la Ip del servidor
        getServerIP();
        return view;
    }



    @Override
    public void onDetach() {
        super.onDetach();
        
    }

    /**
     * Creates the configuration on the server at ipServer, which getServerIP must already have
     * stored; devices and timer are only sent after the server answers 201, because both need ids
     * from that reply.
     */
    public void addConfig(final String name){
        mRaspberryAPIService.addConfiguration(prefs.getString("ipServer",""),name,prefs.getString("token","")).enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {
                // Error statuses carry no body.
                if (response.body() == null) return;
                if (response.body().getCode() == 201){
                    //añado el timer en los casos en que haya timer creado
                    motherOfToast(response.body().getMessage());
                    Log.i("data recieved",response.body().getData().getConfig().getId());
                    addDevicesToConfig(response.body().getData().getConfig().getId(),prefs.getString("gadgetsSelected",""));
                    // Nonzero only after the timer dialog was accepted, since opening the dialog
                    // clears it and cancel leaves it at 0.
                    if (startTimeToSend != 0){
                        Log.i("DATOS ENVIADOS: ",startTimeToSend+"----"+finishTimeToSend);
                        // The timer id comes from the configuration the server just created; times
                        // go as decimal strings of epoch milliseconds, with "0" for finish when no
                        // end time was chosen.
                        addTimerToConfiguration(response.body().getData().getConfig().getTimer().getId(),String.valueOf(startTimeToSend),String.valueOf(finishTimeToSend));
                    }

                }else{
                    motherOfToast(response.body().getMessage());
                }
                Log.d("RESPUESTA SERVIDOR",response.body().getMessage());
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                Log.d("ID asociado","error");
            }
        });
    }

    /**
     * Attaches the selected gadgets, passed as the raw gadgetsSelected string, to the
     * configuration with configId; a 201 reply closes this screen, any other code shows the server
     * message.
     */
    public void addDevicesToConfig(String configId,String gadgetsJson){
        Log.i("JSON ENVIADO",gadgetsJson);
        mRaspberryAPIService.addGadgetToConfiguration(prefs.getString("ipServer",""),configId,gadgetsJson,prefs.getString("token","")).enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {
                if (response.body() == null) return;
                // The pop is skipped when the fragment is no longer added, because
                // getFragmentManager is unusable once detached.
                if (response.body().getCode() == 201){
                    //acaba en fragment de Configuración, si el usuario no ha salido ya
                    if (isAdded())
                        getFragmentManager().popBackStack();
                }else{
                    motherOfToast(response.body().getMessage());
                }
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                Log.d("ID asociado",""+t.getLocalizedMessage());
            }
        });
    }

    /**
     * Fetches every device from the server at ip and shows them through SingleConfigListAdapter;
     * used only in create mode.
     */
    public void checkConfigs(String ip){
        mRaspberryAPIService.getAllDevices(ip,prefs.getString("token","")).enqueue(new Callback<Get>() {
            @Override
            public void onResponse(Call<Get> call, Response<Get> response) {
                // Also returns when the fragment was removed, because getActivity is null then and
                // the adapter and list could not be built.
                if (response.body() == null || !isAdded()) return;
                if (response.body().getCode() == 200){
                    List<Gadget> gadgets = response.body().getData().getGadgets();
                    adapter = new SingleConfigListAdapter(getActivity(),R.layout.singleconfig_list_adapter,gadgets);
                    gadgetList.setAdapter(adapter);
                }else{
                    Log.i("error",response.body().getMessage());
                    Log.i("error",response.body().getCode().toString());
                }
            }

            @Override
            public void onFailure(Call<Get> call, Throwable t) {
                Log.d("ERROR DE CONFIGURACION",""+t.getMessage());
            }
        });
    }

    /**
     * Edit mode path: requests the configuration stored under idEditConfig (default "0") and only
     * logs its assigned and not-assigned gadgets, so the list stays without an adapter in this
     * mode.
     */
    public void checkConfigsMod(String ip){
        mRaspberryAPIService.getSingleConfig(ip,prefs.getString("idEditConfig","0"),prefs.getString("token","")).enqueue(new Callback<Get>() {
            @Override
            public void onResponse(Call<Get> call, Response<Get> response) {
                if (response.body() == null) return;
                Log.i("RESPUESTA SERVER",response.body().getMessage());
                Log.i("RESPUESTA SERVER",response.body().getData().getAsigned().toString());
                Log.i("RESPUESTA SERVER",response.body().getData().getNotAsigned().toString());

            }

            @Override
            public void onFailure(Call<Get> call, Throwable t) {

            }
        });
    }

    /**
     * First request of the screen: looks up the server device by idServer with the user token and
     * caches its IP before any call to that server is made.
     */
    public void getServerIP(){
        mAPIService.device(prefs.getString("token",""), prefs.getString("idServer","")).enqueue(new Callback<Get>() {
            @Override
            public void onResponse(Call<Get> call, Response<Get> response) {
                if (response.body() == null) return;
                if (response.body().getCode() == 200) {

                    //ip del servidor
                    editor.putString("ipServer", response.body().getData().getIpDevice());
                    // commit writes synchronously, so later calls reading ipServer see the new
                    // value; it also stores the gadgetsSelected reset staged in onCreateView.
                    editor.commit();
                    //necesito saber si har va a ser update o new
                    Log.i("TESTEO DE DATOS",prefs.getString("idEditConfig","null"));
                    // The same sentinel as in onCreateView picks the follow-up: all gadgets for a
                    // new configuration, or the stored configuration in edit mode.
                    if (prefs.getString("idEditConfig","null").equals("null")){
                        //Load de todos los gadgets
                        checkConfigs(response.body().getData().getIpDevice());
                    }else{
                        //me devuelve los gadgets ya asociados a la configuración
                        checkConfigsMod(response.body().getData().getIpDevice());
                    }
                } else {
                    motherOfToast(response.body().getMessage());
                }

            }

            @Override
            public void onFailure(Call<Get> call, Throwable t) {

            }
        });
    }

    /**
     * Sends start and finish times for the timer that belongs to a configuration; the reply and
     * any failure are only logged, so the user gets no feedback either way.
     */
    public void addTimerToConfiguration(String timerId, String startTime,String finishTime){
        mRaspberryAPIService.updateTimer(prefs.getString("ipServer",""),timerId,startTime,finishTime,prefs.getString("token","")).enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {
                Log.i("Respuesta server: ","");
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                Log.i("Error","Error al crear nueva configuracion");
            }
        });
    }

    /**
     * Shows the message in the shared custom toast, long duration, at the top with a 50 pixel
     * vertical offset.
     */
    public void motherOfToast(String message){
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP,0,50);
        textToast.setText(message);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Builds a fresh dialog on each call; the pickers work on the fragment's cStart and cFinish,
     * and only accept copies them into startTimeToSend and finishTimeToSend.
     */
    public void dialogTimer(){
        final TimersGS timersGS = new TimersGS();
        final Dialog dialog = new Dialog(context);
        dialog.getWindow().setContentView(R.layout.alert_timer);
        //componentes
        TextView dateFinishedText = (TextView)dialog.findViewById(R.id.dateFinishText);
        // The end time fields start hidden to match the range switch starting off.
        dateFinishedText.setVisibility(View.GONE);
        TextView hourFinishedText = (TextView)dialog.findViewById(R.id.hourFinishText);
        hourFinishedText.setVisibility(View.GONE);
        EditText dateFinishedData = (EditText)dialog.findViewById(R.id.dateFinishData);
        dateFinishedData.setVisibility(View.GONE);
        EditText hourFinishedData = (EditText)dialog.findViewById(R.id.hourFinishData);
        hourFinishedData.setVisibility(View.GONE);
        EditText dateStartData = (EditText)dialog.findViewById(R.id.dateStartData);
        EditText hourStartData = (EditText)dialog.findViewById(R.id.hourStartData);
        Button dateFinishedIcon = (Button) dialog.findViewById(R.id.dateFinishIcon);
        dateFinishedIcon.setVisibility(View.GONE);
        Button hourFinishedIcon = (Button)dialog.findViewById(R.id.hourFinishIcon);
        hourFinishedIcon.setVisibility(View.GONE);
        Button dateStartIcon = (Button) dialog.findViewById(R.id.dateStartIcon);
        Button hourStartIcon = (Button)dialog.findViewById(R.id.hourStartIcon);

        Button acceptTimer = (Button)dialog.findViewById(R.id.accept_timer);
        Button cancelTimer = (Button)dialog.findViewById(R.id.cancel_timer);


        acceptTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //enviamos los datos en los casos
                startTimeToSend = cStart.getTimeInMillis();
                finishTimeToSend = cFinish.getTimeInMillis();
                //controlo que no sean iguales las fechas visibles
                if (startTimeToSend == finishTimeToSend || endTime== false ){
                    finishTimeToSend = 0;
                }
                //cierra el dialog
                dialog.dismiss();
            }
        });

        cancelTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dateStartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both calendars go to the helper along with the field, so whatever it sets on
                // them is what accept reads back.
                timersGS.obtenerFecha(dateStartData,getContext(),cStart,cFinish);
            }
        });

        dateFinishedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timersGS.obtenerFecha(dateFinishedData,getContext(),cStart,cFinish);
            }
        });

        hourStartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timersGS.obtenerHora(hourStartData,getContext(),cStart,cFinish);
            }
        });

        hourFinishedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timersGS.obtenerHora(hourFinishedData,getContext(),cStart,cFinish);
            }
        });

        Switch onSwitch = (Switch)dialog.findViewById(R.id.rangeSelector);
        onSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //mostrar los otros compoentes o ocultarlos
                if (isChecked){
                    //esta activado
                    //cambiamos los compoenentes a visibles
                    endTime =true;
                    // Turning the switch on both shows the end fields and lets accept keep the
                    // finish time.
                    setVisibleFields(dateFinishedData,hourFinishedData,dateFinishedIcon,hourFinishedIcon,dateFinishedText,hourFinishedText, View.VISIBLE);
                }else{
                    //esta desactivado
                    //cambiamos los compoenentes a invisibles
                    endTime =false;
                    setVisibleFields(dateFinishedData,hourFinishedData,dateFinishedIcon,hourFinishedIcon,dateFinishedText,hourFinishedText, View.GONE);

                }
            }
        });

        dialog.show();

    }

    /**
     * Applies one visibility value to all six end time views; the argument order is two inputs,
     * two picker buttons, then two labels.
     */
    public void setVisibleFields(EditText dateData,EditText hourData,Button datePicker,Button hourPicker,TextView dateText,TextView hourText,int visible){
        dateData.setVisibility(visible);
        hourData.setVisibility(visible);
        dateText.setVisibility(visible);
        hourText.setVisibility(visible);
        datePicker.setVisibility(visible);
        hourPicker.setVisibility(visible);
    }
}
