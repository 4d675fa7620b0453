/*
 * Lets the user edit or create a configuration on a local server: it lists devices, renames the
 * configuration, sets an optional start/end timer and sends the changes. onCreateView wires the
 * buttons, then getServerIP fetches the server address, stores it as "ipServer" and hands it to
 * checkConfigs, which fills the device list. The timer button loads the stored times into
 * startTimeToSend/finishTimeToSend and the two calendars, then opens dialogTimer, whose accept
 * button writes the chosen instants back to those fields. Confirm runs addConfig, which reads the
 * same preference keys and the two millisecond fields to build up to three server requests.
 */
package com.ralvadex.iotgroup.swithome.Configuration;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Add_configuration_wAsigNAsig_fragment extends Fragment {
    private RaspberryAPIService mRaspberryAPIService;
    private APIService mAPIService;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    Button confirmButton;
    Button cancelButton;
    public EditText nameConfig;
    ListView gadgetListAsig;
    ArrayAdapter adapter;
    public View view;
    public Context context;

    /**
     * Rebuilt on every timer-button click and handed to the TimersGS pickers, so picks made in one
     * dialog do not carry over once the button is pressed again.
     */
    Calendar cFinish;
    Calendar cStart;

    /**
     * Epoch milliseconds, where 0 means "not set": a zero start makes addConfig skip the timer
     * request, and a zero finish means no end time.
     */
    long startTimeToSend;
    long finishTimeToSend;

    View layout;
    TextView textToast;
    Toast toast;

    ArrayList<String> newDatas;
    Button timerAdd;

    private final String CERO = "0";
    private final String DOS_PUNTOS = ":";
    private final String BARRA = "/";

    // Obtener fecha actual
    public final Calendar c = Calendar.getInstance();

    /**
     * Read once from c when the fragment object is built, not when the view is created.
     */
    final int hora = c.get(Calendar.HOUR_OF_DAY);
    final int minuto = c.get(Calendar.MINUTE);
    final int mes = c.get(Calendar.MONTH);
    final int dia = c.get(Calendar.DAY_OF_MONTH);
    final int anio = c.get(Calendar.YEAR);

    DatePickerDialog recogerFecha;
    TimePickerDialog recogerHora;

    /**
     * Mirrors the range switch in the timer dialog and is read by its accept button to decide
     * whether the end time is kept.
     */
    Boolean endTime= false;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Kept because onCreateView and dialogTimer use it for preferences and the Dialog, before
        // or without going through getActivity().
        this.context = context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_add_asignednot_configuration, container, false);
        getActivity().setTitle("Modifica una configuración");
        newDatas = new ArrayList<String>();

        confirmButton = (Button) view.findViewById(R.id.accept_createConfigNEW);
        cancelButton = (Button) view.findViewById(R.id.decline_configNEW);

        nameConfig = (EditText) view.findViewById(R.id.singleConfigNameNEW);
        gadgetListAsig = (ListView) view.findViewById(R.id.list_asignedNEW);
        timerAdd = (Button) view.findViewById(R.id.timerAddAsOrNot);

        // Every key this screen reads or writes lives in the default preferences, shared with the
        // screens that set the "idEdit…" and "token" values.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        // Both selections reset to "[]", the same default addConfig uses. An Editor only holds
        // these as pending edits, so prefs still returns the old values until a commit, such as
        // the one in getServerIP, writes them.
        editor.putString("gadgetsSelectedAsigned", "[]");
        editor.putString("gadgetsSelectedNotAsigned", "[]");
        // Inflated once and reused by motherOfToast for every message.
        layout = getLayoutInflater().inflate(R.layout.toast, (ViewGroup) view.findViewById(R.id.toastlinear));

        textToast = (TextView) layout.findViewById(R.id.toastapp);
        toast = new Toast(getActivity());

        gadgetListAsig.setClickable(false);

        mAPIService = ApiUtils.getAPIService();
        mRaspberryAPIService = ApiUtils.getRaspberryAPIService();


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the exact empty string is rejected; a name of spaces passes and is saved.
                if (nameConfig.getText().toString().equals("")) {
                    nameConfig.setError("No puede estar vacio");

                } else {
                    addConfig();


                }
            }
        });
        // Captured when the view is created, so the daylight check below uses that moment, not the
        // date being converted.
        final TimeZone timezone = TimeZone.getDefault();
        final Date nowDate = new Date();

        timerAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both calendars start at "now" on every click and are moved to the stored times
                // below, so a picker that is never touched keeps the stored time.
                cFinish = Calendar.getInstance();
                cStart = Calendar.getInstance();

                // Stored as "yyyy-MM-dd HH:mm:ss"; an empty value leaves the field with whatever
                // an earlier dialog or parse put there.
                String startValue = prefs.getString("idEditStartTime", "");
                String endValue = prefs.getString("idEditEndTime", "");

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {

                    Date dat;
                    if (!startValue.equals("")) {
                        dat = formatter.parse(startValue);
                        startTimeToSend = dat.getTime();
                    }

                    if (!endValue.equals("")) {
                        dat = formatter.parse(endValue);
                        finishTimeToSend = dat.getTime();

                    }


                } catch (ParseException e) {
                    // A parse failure is only logged; the field keeps its previous value.
                    e.printStackTrace();
                }

                Log.i("TIEMPO DESDE EL SERVER1", startTimeToSend + " +++ " + finishTimeToSend);
                // The stored times are parsed as local time and then shifted forward by the zone's
                // raw offset, plus a fixed hour when the current date is in
                // daylight time. In a zone at UTC+1 during daylight time, a stored "2017-05-01
                // 10:00:00" ends up 2 hours later than its parsed instant. Only a time just parsed
                // is shifted; one kept from an earlier dialog is already an instant.
                if (timezone.inDaylightTime(nowDate) && !startValue.equals("")) {
                    startTimeToSend = startTimeToSend + timezone.getRawOffset() + DateUtils.HOUR_IN_MILLIS;
                } else if (!startValue.equals("")) {
                    startTimeToSend = startTimeToSend + timezone.getRawOffset();
                }

                if (timezone.inDaylightTime(nowDate) && !endValue.equals("")) {
                    finishTimeToSend = finishTimeToSend + timezone.getRawOffset() + DateUtils.HOUR_IN_MILLIS;
                } else if (!endValue.equals(""))
                    finishTimeToSend = finishTimeToSend + timezone.getRawOffset();

                // Zero means no time, so the calendar is left at the current moment for the
                // picker.
                if (startTimeToSend != 0)
                    cStart.setTimeInMillis(startTimeToSend);
                if (finishTimeToSend != 0)
                    cFinish.setTimeInMillis(finishTimeToSend);

                // Opened only after both calendars are set, because the dialog's pickers and
                // accept button read them.
                dialogTimer();

            }



        });


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without sending anything; the "[]" selections and timer fields stay only
                // in memory or pending edits.
                getFragmentManager().popBackStack();
            }
        });

        // The literal "null" default marks a new configuration. Only the button label differs, and
        // addConfig still passes "null" as the configuration id.
        if (prefs.getString("idEditConfig", "null").equals("null")) {
            Log.i("CONFIGURACION NUEVA", "NEW ALL");
            confirmButton.setText("CREAR");
        } else {
            Log.i("CONFIGURAR LA ID", prefs.getString("idEditConfig", "null"));
            nameConfig.setText(prefs.getString("nameEditConfig", ""));
            confirmButton.setText("MODIFICAR");// edit texto de configuración.


        }

        // Starts the address-then-list chain; the device list appears only after both calls
        // return.
        getServerIP();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sends up to three independent asynchronous requests with no ordering between them. The
     * device update's 201 can close the screen before the rename or timer replies arrive.
     */
    public void addConfig() {

        addDevicesToConfig(prefs.getString("idEditConfig", "null"), prefs.getString("gadgetsSelectedAsigned", "[]"), prefs.getString("gadgetsSelectedNotAsigned", "[]"));

        // Compared with the name stored when editing began; a new configuration has "" stored, so
        // any non-empty name triggers a rename. Here the id default is "0", not "null".
        if (!nameConfig.getText().toString().equals(prefs.getString("nameEditConfig", "")))
            changeNameConfig(prefs.getString("idEditConfig", "0"),nameConfig.getText().toString());

        // The end time may be 0 here, which is sent as "0" for no end.
        if (startTimeToSend != 0) {
            Log.i("DATOS ENVIADOS: ", startTimeToSend + "----" + finishTimeToSend);
            addTimerToConfiguration(prefs.getString("idEditTimer", "null"), String.valueOf(startTimeToSend), String.valueOf(finishTimeToSend));
        }
    }

    // METODO QUE ENVIA CAMBIOS A LAS CONFIGURACIONES.
    public void addDevicesToConfig(String idConfig, String dataAsig, String dataNOAsig) {
        Log.i("dataAsig", dataAsig);
        Log.i("dataNOAsig", dataNOAsig);

        // Uses the address saved by getServerIP; if that call has not finished, the stored value
        // from an earlier run, or "", is passed.
        mRaspberryAPIService.updateConfiguration(prefs.getString("ipServer", ""),
                idConfig,
                dataAsig,
                dataNOAsig,
                prefs.getString("token", ""))

                .enqueue(new Callback<Post>() {

                    @Override
                    public void onResponse(Call<Post> call, Response<Post> response) {
                        // A 201 code closes this screen, if the user has not left it already; any
                        // other code shows the server message and stays. Error statuses carry no
                        // body.
                        if (response.body() == null) return;
                        if (response.body().getCode() == 201) {
                            if (isAdded())
                                getFragmentManager().popBackStack();

                        } else {
                            motherOfToast(response.body().getMessage());

                        }

                    }

                    @Override
                    public void onFailure(Call<Post> call, Throwable t) {
                        Log.d("ID asociado", "" + t.getLocalizedMessage());

                    }

                });


    }

    // Obtiene la lista de dispositivos asignados y no asignados a la configuración actual
    public void checkConfigs(String ip) {

        // Takes the address as an argument, straight from getServerIP's response, instead of
        // reading "ipServer" back.
        mRaspberryAPIService.getAllDevices(ip, prefs.getString("token", "")).enqueue(new Callback<Get>() {

            @Override
            public void onResponse(Call<Get> call, Response<Get> response) {

                // The list is filled with every device returned, not only those of this
                // configuration, while the screen is still shown.
                if (response.body() == null || !isAdded()) return;
                if (response.body().getCode() == 200) {
                    List<Gadget> data = response.body().getData().getGadgets();

                    // A new adapter is built on each successful reply and replaces any earlier
                    // one.
                    adapter = new SingleAsignedConfigListAdapter(getActivity(), R.layout.singleconfig_list_adapter, data);
                    gadgetListAsig.setAdapter(adapter);

                } else {
                    Log.i("error", response.body().getMessage());
                    Log.i("error", response.body().getCode().toString());
                }

            }

            @Override
            public void onFailure(Call<Get> call, Throwable t) {
                Log.d("ERROR DE CONFIGURACION", "" + t.getMessage());
            }
        });

    }

    // Método que permite cambiar el nombre de la configuración
    public void changeNameConfig(String idConfig, String name) {
        mRaspberryAPIService.updateNameConfig(prefs.getString("ipServer", ""),
                idConfig,
                name,
                prefs.getString("token", ""))

                .enqueue(new Callback<Post>() {
                    @Override
                    public void onResponse(Call<Post> call, Response<Post> response) {

                        if (response.body() == null) return;
                        // Both outcomes show the server's message; only the device update closes
                        // the screen.
                        if (response.body().getCode() == 201) {
                            motherOfToast(response.body().getMessage());

                        } else {
                            motherOfToast(response.body().getMessage());

                        }

                    }

                    @Override
                    public void onFailure(Call<Post> call, Throwable t) {
                        Log.d("ID asociado", "" + t.getLocalizedMessage());

                    }
                });


    }

    public void getServerIP() {

        // Asks the remote service for the device registered under "idServer", whose address is
        // then used for every request to the local server.
        mAPIService.device(prefs.getString("token", ""), prefs.getString("idServer", "")).enqueue(new Callback<Get>() {
            @Override
            public void onResponse(Call<Get> call, Response<Get> response) {

                if (response.body() == null) return;
                if (response.body().getCode() == 200) {
                    editor.putString("ipServer", response.body().getData().getIpDevice());
                    // commit() writes synchronously and also flushes the pending "[]" resets made
                    // in onCreateView.
                    editor.commit();
                    Log.i("TESTEO DE DATOS", prefs.getString("idEditConfig", "null"));
                    checkConfigs(response.body().getData().getIpDevice());

                } else {
                    motherOfToast(response.body().getMessage());
                }

            }

            // A failure is ignored, so the list stays empty and "ipServer" keeps its previous
            // value.
            @Override
            public void onFailure(Call<Get> call, Throwable t) {

            }

        });

    }

    // Método que cambia el layout del toast
    public void motherOfToast(String message) {
        // The single Toast object is reconfigured on each call: long duration, at the top with a
        // 50-pixel vertical offset.
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 50);
        textToast.setText(message);
        toast.setView(layout);
        toast.show();

    }

    // Crea un Dialog que le permite al usuario programar el temporizador de la configuración
    public void dialogTimer() {
        // A fresh helper per dialog; every picker button below shares it and the fragment's two
        // calendars.
        final TimersGS dialogFields= new TimersGS();

        // Views are looked up on the Dialog because they belong to its window, not to the fragment
        // view.
        final Dialog alertTimer = new Dialog(context);
        alertTimer.getWindow().setContentView(R.layout.alert_timer);

        // The end-time widgets start hidden and are shown only when the range switch is on.
        TextView dateFinishTag = (TextView) alertTimer.findViewById(R.id.dateFinishText);
        dateFinishTag.setVisibility(View.GONE);
        TextView hourFinishTag = (TextView) alertTimer.findViewById(R.id.hourFinishText);
        hourFinishTag.setVisibility(View.GONE);
        final EditText dateFinish = (EditText) alertTimer.findViewById(R.id.dateFinishData);
        dateFinish.setVisibility(View.GONE);
        final EditText hourFinish = (EditText) alertTimer.findViewById(R.id.hourFinishData);
        hourFinish.setVisibility(View.GONE);
        final EditText dateStart = (EditText) alertTimer.findViewById(R.id.dateStartData);
        final EditText hourStart = (EditText) alertTimer.findViewById(R.id.hourStartData);


        Button buttonDateFinishIcon = (Button) alertTimer.findViewById(R.id.dateFinishIcon);
        buttonDateFinishIcon.setVisibility(View.GONE);
        Button buttonHourFinishIcon= (Button) alertTimer.findViewById(R.id.hourFinishIcon);
        buttonHourFinishIcon.setVisibility(View.GONE);
        Button buttonDateStartIcon = (Button) alertTimer.findViewById(R.id.dateStartIcon);
        Button buttonHourStartIcon = (Button) alertTimer.findViewById(R.id.hourStartIcon);

        Button acceptTimer= (Button) alertTimer.findViewById(R.id.accept_timer);
        Button cancelTimer= (Button) alertTimer.findViewById(R.id.cancel_timer);
        final Switch hourRange = (Switch) alertTimer.findViewById(R.id.rangeSelector);



        // Formatted in the device's zone from the already shifted value, so the fields show the
        // shifted time; a zero start leaves them blank.
        if(startTimeToSend!= 0){
            dateStart.setText(convertDate(String.valueOf(startTimeToSend), "dd/MM/yyyy"));
            hourStart.setText(convertDate(String.valueOf(startTimeToSend), "HH:mm"));
        }

        // An existing end time turns the range switch on before its checked-change listener is
        // attached, so endTime is set here to match the switch.
        endTime = finishTimeToSend != 0;
        // setChecked runs before the listener is attached, so it does not fire here; that is why
        // visibility and endTime are set directly.
        if (finishTimeToSend != 0)
        {
            setVisibleFields(dateFinish,hourFinish,buttonDateFinishIcon,buttonHourFinishIcon,dateFinishTag,hourFinishTag, View.VISIBLE);
            hourRange.setChecked(true);

            dateFinish.setText(convertDate(String.valueOf(finishTimeToSend), "dd/MM/yyyy"));
            hourFinish.setText(convertDate(String.valueOf(finishTimeToSend), "HH:mm"));

        }

        acceptTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both values are taken from the calendars, which hold the stored times until a
                // picker changes them.
                startTimeToSend = cStart.getTimeInMillis();
                finishTimeToSend = cFinish.getTimeInMillis();

                // Equal instants or a switched-off range drop the end time. For example, a start
                // and finish both at 10:00 give finishTimeToSend = 0, and only a start is sent.
                if(startTimeToSend == finishTimeToSend || endTime==false)
                    finishTimeToSend = 0;

                alertTimer.dismiss();
            }
        });
        // Closes without touching the millisecond fields, although a picker may already have moved
        // the calendars; the next timer-button click rebuilds them.
        cancelTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertTimer.dismiss();
            }
        });

        buttonDateStartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each picker receives the text field to fill and both calendars.
                dialogFields.obtenerFecha(dateStart,getContext(),cStart,cFinish);
            }
        });

        buttonDateFinishIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogFields.obtenerFecha(dateFinish,getContext(),cStart,cFinish);
            }
        });

        buttonHourStartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogFields.obtenerHora(hourStart,getContext(),cStart,cFinish);
            }
        });

        buttonHourFinishIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFields.obtenerHora(hourFinish,getContext(),cStart,cFinish);
            }
        });
        // Turning the switch off hides the end fields but leaves cFinish as it is; the accept
        // button then discards it through endTime.
        hourRange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    endTime = true;

                    setVisibleFields(dateFinish,hourFinish,buttonDateFinishIcon,buttonHourFinishIcon,dateFinishTag,hourFinishTag,View.VISIBLE);
                }

                else
                {
                    endTime = false;
                    setVisibleFields(dateFinish,hourFinish,buttonDateFinishIcon,buttonHourFinishIcon,dateFinishTag,hourFinishTag,View.GONE);
                }
            }
        });


        alertTimer.show();

    }

    // Modifica la visiblilidad de las views internas que le correspondan
    public void setVisibleFields(EditText date, EditText hour, Button dateIcon, Button hourIcon, TextView dateTag, TextView hourTag, int visibility) {
        date.setVisibility(visibility);
        hour.setVisibility(visibility);

        dateTag.setVisibility(visibility);
        hourTag.setVisibility(visibility);

        dateIcon.setVisibility(visibility);
        hourIcon.setVisibility(visibility);
    }

    // Envia la programación del timer al servidor.
    public void addTimerToConfiguration(String idTimer,String startTime,String finishTime)
    {

        // Times travel as decimal millisecond strings; the reply is only logged and does not
        // affect the screen.
        mRaspberryAPIService.updateTimer(prefs.getString("ipServer", ""),
                idTimer,
                startTime,
                finishTime,
                prefs.getString("token", "")).enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {
                if (response.body() != null)
                    Log.i("Respuesta server: ", "" + response.body().getMessage());
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                Log.i("Error","Error al crear nueva configuracion");
            }
        });

    }

    /**
     * Parses a decimal millisecond string and formats it in the device's default zone; a
     * non-numeric string throws NumberFormatException. For example, "0" with "dd/MM/yyyy" gives
     * 01/01/1970 in UTC.
     */
    public static String convertDate(String datetime, String pattern) {
        return DateFormat.format(pattern, Long.parseLong(datetime)).toString();
    }

}
