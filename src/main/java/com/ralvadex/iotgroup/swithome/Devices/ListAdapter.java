/*
 * Shows each Gadget as a list row and turns row actions into asynchronous calls to the Raspberry
 * server API. getView builds a row: the gadget's state string picks which of two switches is
 * visible, and switch clicks or the edit button lead to turnOn, turnOff, turnOnSegui or
 * popupWindow. Each request reads the server address and token from default SharedPreferences
 * through the prefs field, which only getView assigns, so the request and dialog methods need at
 * least one row to have been built first. The popup menu opens dialogs that lead to deleteDevice,
 * changeNameDevice, showInfoGadget and createDialog, and the beacon dialog in turn calls
 * asignarBeaconAGadget or desvincularBeacon. Results reach the user only through log lines and
 * toasts from motherOfToast.
 */
package com.ralvadex.iotgroup.swithome.Devices;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvadex.iotgroup.swithome.Main.MainInitialActivity;
import com.ralvadex.iotgroup.swithome.R;
import com.ralvadex.iotgroup.swithome.data.model.Gadget;
import com.ralvadex.iotgroup.swithome.data.model.Get;
import com.ralvadex.iotgroup.swithome.data.model.Post;
import com.ralvadex.iotgroup.swithome.data.remote.ApiUtils;
import com.ralvadex.iotgroup.swithome.data.remote.RaspberryAPIService;
import com.google.gson.Gson;

import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the same list passed to the superclass, so itemList.get(position) in getView matches the
 * rows that ArrayAdapter counts.
 */
public class ListAdapter extends ArrayAdapter {

    protected final String TAG = this.getClass().getSimpleName();


    private static final String ALL_BEACONS_REGION = "AllBeaconsRegion";
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private static final long DEFAULT_SCAN_PERIOD_MS = 500l;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    List<Gadget> itemList;
    Context context;
    private BeaconManager mBeaconManager;
    /**
     * Built once in the constructor and shared by every request method below.
     */
    private RaspberryAPIService mRaspberryAPIService;
    /**
     * Both are reassigned on every getView call and read by the request and dialog methods, so
     * they stay null until the first row has been drawn.
     */
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    /**
     * Hands the list to ArrayAdapter and keeps the same reference for getView; the API service is
     * fetched from ApiUtils once per adapter.
     */
    public ListAdapter(@NonNull Context context, int resource, List<Gadget> itemList) {
        super(context, resource, itemList);
        mRaspberryAPIService = ApiUtils.getRaspberryAPIService();
        this.itemList = itemList;
        this.context = context;
    }


    /**
     * Inflates a fresh row on every call and leaves convertView unused, so each row gets its own
     * listeners bound to the gadget at position. A gadget whose state is none of "0" to "3" runs
     * no branch and leaves both switches as the layout defines them.
     */
    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View listView = LayoutInflater.from(getContext()).inflate(R.layout.my_devices_list_adapter,parent,false);
        // Reassigned each time a row is built; clicks on any row later use whatever was assigned
        // last, always the default preferences of the same context.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        // getInstanceForApplication returns the one application-wide manager, so every row works
        // with the same instance.
        mBeaconManager = BeaconManager.getInstanceForApplication(getContext());
        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        // Declared final so the anonymous listeners below capture this row's gadget rather than a
        // position that may later point elsewhere.
        final Gadget listItem = itemList.get(position);

        TextView mDeviceIdText = (TextView) listView.findViewById(R.id.my_devices_row_text);

        Button buttonEdit = (Button) listView.findViewById(R.id.editDeviceButton);
        final ProgressBar progressBar = (ProgressBar) listView.findViewById(R.id.chargeBarDevices);

        final Switch itemSwitch = (Switch) listView.findViewById(R.id.my_devices_row_switch);
        final Switch itemSwitchSeguimiento = (Switch) listView.findViewById(R.id.my_devices_row_switch_seg);

        // States "0"/"1" use the on/off switch, "2"/"3" use the tracking switch
        if(listItem.getState().equals("1")){
            itemSwitch.setVisibility(View.VISIBLE);
            itemSwitchSeguimiento.setVisibility(View.GONE);
            itemSwitch.setChecked(true);
        }else if(listItem.getState().equals("0")){
            itemSwitch.setVisibility(View.VISIBLE);
            itemSwitchSeguimiento.setVisibility(View.GONE);
            itemSwitch.setChecked(false);
        }else if(listItem.getState().equals("2")){
            itemSwitch.setVisibility(View.GONE);
            itemSwitchSeguimiento.setVisibility(View.VISIBLE);
            itemSwitchSeguimiento.setChecked(false);
        }else if(listItem.getState().equals("3")){
            itemSwitch.setVisibility(View.GONE);
            itemSwitchSeguimiento.setVisibility(View.VISIBLE);
            itemSwitchSeguimiento.setChecked(true);
        }

        // Android flips the switch's checked state before onClick runs, so checked here means the
        // user asked for on. The progress bar covers the switch for two seconds whatever the
        // request later returns.
        itemSwitch.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (itemSwitch.isChecked()){
                    falsearTodo(progressBar,itemSwitch);
                    turnOn(listItem);
                } else {
                    falsearTodo(progressBar,itemSwitch);
                    turnOff(listItem);
                }
            }
        });

        // Checking the tracking switch first asks for confirmation in a dialog, while unchecking
        // sends the off request at once with no dialog.
        itemSwitchSeguimiento.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (itemSwitchSeguimiento.isChecked()){
                    turnOnSegui(listItem);
                }else{
                    turnOff(listItem);
                }
            }
        });


        // Only the gadget id is passed on; the popup chooses its menu from the id's prefix.
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow(listItem.getId(),v);
            }
        });

        // The label shows the gadget's name, while every action on the row uses its id.
        mDeviceIdText.setText(listItem.getName());
        return listView;
    }

    /**
     * Disables and hides the switch and shows the progress bar, then restores both after 2000 ms
     * through a Handler. The Handler binds to the calling thread's Looper, which is the UI thread
     * when this runs from a click. The restore is purely time-based and does not wait for the
     * network call.
     */
    void falsearTodo(final ProgressBar progressBar, final Switch aSwitch){
        aSwitch.setEnabled(false);
        aSwitch.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        aSwitch.setVisibility(View.VISIBLE);
                        aSwitch.setEnabled(true);
                    }
                }, 2000);
    }

    /**
     * Sends the off request that matches the gadget type, using the stored ipServer and token with
     * empty-string defaults. An id that starts with neither "01" nor "03", for example "02...",
     * sends nothing. enqueue runs the call in the background, and Retrofit on Android delivers the
     * callbacks on the main thread.
     */
    public void turnOff(Gadget gadget){

        // Id prefix "01" is a light, "03" a plug
        if (gadget.getId().startsWith("01")){
            mRaspberryAPIService.turnOffLight(prefs.getString("ipServer",""), gadget.getId(),
                    prefs.getString("token","")).enqueue(new Callback<Get>() {
                @Override
                public void onResponse(Call<Get> call, Response<Get> response) {
                    // Both callbacks only log; the UI state is not changed by the result. Error
                    // statuses carry no body.
                    Log.d("RASPBERRY",""+response.headers());
                    if (response.body() != null)
                        Log.d("RESPUESTA",""+response.body().getMessage());
                }

                @Override
                public void onFailure(Call<Get> call, Throwable t) {
                    Log.d("RASPBERRY",""+t);
                    Log.d("CALL",""+call.request());
                }
            });
        }else if (gadget.getId().startsWith("03")){
            // The plug branch mirrors the light branch and differs only in the service method it
            // calls.
            mRaspberryAPIService.turnOffPlug(
                    prefs.getString("ipServer",""),gadget.getId(),
                    prefs.getString("token","")).enqueue(new Callback<Get>() {
                @Override
                public void onResponse(Call<Get> call, Response<Get> response) {
                    Log.d("RASPBERRY",""+response.headers());
                    if (response.body() != null)
                        Log.d("RESPUESTA",""+response.body().getMessage());
                }

                @Override
                public void onFailure(Call<Get> call, Throwable t) {
                    Log.d("RASPBERRY",""+t);
                    Log.d("CALL",""+call.request());
                }
            });
        }

    }

    /**
     * Uses the same prefix dispatch as turnOff but calls the on endpoints; any other prefix sends
     * nothing, and the callbacks only log.
     */
    public void turnOn(Gadget gadget){

        if (gadget.getId().startsWith("01")){
            mRaspberryAPIService.turnOnLight(prefs.getString("ipServer",""), gadget.getId(),
                    prefs.getString("token","")).enqueue(new Callback<Get>() {
                @Override
                public void onResponse(Call<Get> call, Response<Get> response) {
                    Log.d("RASPBERRY",""+response.headers());
                    if (response.body() != null)
                        Log.d("RESPUESTA",""+response.body().getMessage());
                }

                @Override
                public void onFailure(Call<Get> call, Throwable t) {
                    Log.d("RASPBERRY",""+t);
                    Log.d("CALL",""+call.request());
                }
            });
        }else if (gadget.getId().startsWith("03")){
            mRaspberryAPIService.turnOnPlug(
                    prefs.getString("ipServer",""),gadget.getId(),prefs.getString("token","")).enqueue(new Callback<Get>() {
                @Override
                public void onResponse(Call<Get> call, Response<Get> response) {
                    Log.d("RASPBERRY",""+response.headers());
                    if (response.body() != null)
                        Log.d("RESPUESTA",""+response.body().getMessage());
                }
                @Override
                public void onFailure(Call<Get> call, Throwable t) {
                    Log.d("RASPBERRY",""+t);
                    Log.d("CALL",""+call.request());
                }
            });
        }

    }

    /**
     * Shows a confirmation dialog in which only the accept button acts. Accept writes "0" under
     * seguimientoHabilitado with a synchronous commit before calling turnOn, so the preference is
     * stored before the request starts. Cancel only dismisses the dialog, so no request is sent
     * and the tracking switch keeps the checked state the click gave it.
     */
    public void turnOnSegui(final Gadget item){
        final Dialog dialogSeguimiento = new Dialog(context);
        dialogSeguimiento.getWindow().setContentView(R.layout.alert_seg_active);

        Button cancelSeguimiento = (Button) dialogSeguimiento.findViewById(R.id.cancel_seguimiento);
        Button acceptSeguimiento = (Button) dialogSeguimiento.findViewById(R.id.accept_seguimiento);

        cancelSeguimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSeguimiento.dismiss();
            }
        });
        acceptSeguimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("seguimientoHabilitado", "0");
                editor.commit();
                turnOn(item);
                dialogSeguimiento.dismiss();
            }
        });

        dialogSeguimiento.show();

    }


    /**
     * Anchors the menu to the title_devices_state view found through the row's root view, not to
     * the clicked button. Prefix "01" inflates the beacon menu and "03" the menu without beacons;
     * any other prefix leaves the menu empty.
     */
    public void popupWindow(final String id, View view){
        PopupMenu popup = new PopupMenu(getContext(), view.getRootView().findViewById(R.id.title_devices_state));
        if (id.startsWith("01")){
            popup.getMenuInflater().inflate(R.menu.popup_menu_beacon, popup.getMenu());
        }else if (id.startsWith("03")){
            popup.getMenuInflater().inflate(R.menu.popup_menu_no_beacon, popup.getMenu());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    // Delete goes through a confirmation dialog, and only its accept button calls
                    // deleteDevice.
                    case R.id.contextMenuDelete:
                        final Dialog dialogDelete = new Dialog(context);
                        dialogDelete.getWindow().setContentView(R.layout.alert_delete);

                        Button cancelDelete = (Button) dialogDelete.findViewById(R.id.cancel_delete);
                        Button acceptDelete = (Button) dialogDelete.findViewById(R.id.accept_delete);

                        cancelDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogDelete.dismiss();
                            }
                        });
                        acceptDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteDevice(id);
                                dialogDelete.dismiss();
                            }
                        });

                        dialogDelete.show();
                        break;
                    // The typed text is read only when accept is pressed, so an empty field sends
                    // an empty name.
                    case R.id.contextMenuEdit:
                        final Dialog dialogEdit = new Dialog(context);
                        dialogEdit.getWindow().setContentView(R.layout.alert_change_id_name);

                        final EditText idEdit = (EditText) dialogEdit.findViewById(R.id.devices_newname_input);

                        Button cancelEdit = (Button) dialogEdit.findViewById(R.id.cancel_newname_device);
                        Button acceptEdit = (Button) dialogEdit.findViewById(R.id.accept_newname_device);

                        cancelEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogEdit.dismiss();
                            }
                        });
                        acceptEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                changeNameDevice(id, String.valueOf(idEdit.getText()));
                                dialogEdit.dismiss();
                            }
                        });
                        dialogEdit.show();
                        break;


                    // The dialog is shown before the info request returns; showInfoGadget fills
                    // the text views later from its callback, and until then they hold the
                    // layout's own text.
                    case R.id.contextMenuInfo:
                        final Dialog dialogInfo = new Dialog(context);
                        dialogInfo.getWindow().setContentView(R.layout.alert_info_gadget);
                        Button acceptInfo = (Button) dialogInfo.findViewById(R.id.accept_info);
                        acceptInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogInfo.dismiss();
                            }
                        });
                        TextView infoIdView = (TextView) dialogInfo.findViewById(R.id.infoID);
                        TextView infoNameView = (TextView) dialogInfo.findViewById(R.id.infoName);
                        TextView infoStateView = (TextView) dialogInfo.findViewById(R.id.infoState);
                        TextView infoLastUpdateView = (TextView) dialogInfo.findViewById(R.id.infoLastUpdate);
                        TextView infoIpView = (TextView) dialogInfo.findViewById(R.id.infoIP);
                        showInfoGadget(id,infoIdView,infoNameView,infoLastUpdateView,infoStateView,infoIpView);
                        dialogInfo.show();

                        break;
                    // Opens the beacon pairing dialog for this gadget's id.
                    case R.id.contextMenuBeacon:
                        createDialog(id);
                        break;

                }

                // Returning true after the switch marks every click as handled, including item ids
                // that no case lists.
                return true;
                }
            });

        popup.show();
    }

    /**
     * Sends the new name for the gadget; the service takes the name before the id, the reverse of
     * this method's parameters.
     */
    public void changeNameDevice(final String id, String name){
        mRaspberryAPIService.changeDeviceName(
                prefs.getString("ipServer",""), name, id,
                prefs.getString("token","")).enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {
                // The toast shows only when the body reports code 200; the log line runs for any
                // body. Error statuses carry none.
                if (response.body() == null) return;
                if (response.body().getCode() == 200){
                    motherOfToast(response.body().getMessage());
                }
                Log.d("RESPUESTA RASPBERRY",response.body().getMessage() + "id " + id);
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                Log.i("error", "error");
            }
        });
    }

    /**
     * Fetches one gadget and writes its fields into the five given views. Only state "1" reads as
     * on; any other value, for example "0" or "3", shows apagado. A failure leaves the views
     * unchanged.
     */
    public void  showInfoGadget(String gadgetId, final TextView infoID,final TextView infoName,final TextView infoUpdate,final TextView infoState,final TextView infoIP){
        mRaspberryAPIService.getInfoGadget(
                prefs.getString("ipServer",""),gadgetId,
                prefs.getString("token","")).enqueue(new Callback<Get>() {
            @Override
            public void onResponse(Call<Get> call, Response<Get> response) {
                // An error status carries no body and leaves the layout text, as a failure does
                if (response.body() == null) return;
                infoID.setText("ID: " + response.body().getData().getGadget().getId());
                infoName.setText("Nombre actual: " + response.body().getData().getGadget().getName());
                infoUpdate.setText("Ultima modificación hecha por: " + response.body().getData().getGadget().getLastUpdate());
                if (response.body().getData().getGadget().getState().equals("1")){
                    infoState.setText("Estado actual: encendido");
                }else{
                    infoState.setText("Estado actual: apagado");
                }
                infoIP.setText("IP del dispositivo: " + response.body().getData().getGadget().getIpDevice());
            }

            @Override
            public void onFailure(Call<Get> call, Throwable t) {

            }
        });
    }

    /**
     * Builds the beacon pairing dialog for one gadget. It offers a list of beacons read from the
     * beaconsList preference, a seek bar for the distance, and buttons to refresh, unpair, cancel
     * or accept.
     */
    public void createDialog(final String id){
        final Dialog dialogBeacon = new Dialog(context);
        dialogBeacon.getWindow().setContentView(R.layout.alert_beacon_scaner);

        Button cancelBeacon = (Button) dialogBeacon.findViewById(R.id.cancel_beacon);
        Button acceptBeacon = (Button) dialogBeacon.findViewById(R.id.accept_beacon);
        ListView list = (ListView) dialogBeacon.findViewById(R.id.list_beacon);

        final SeekBar seekBar = (SeekBar) dialogBeacon.findViewById(R.id.seekBarBeacon);
        final TextView seekBarValue = (TextView) dialogBeacon.findViewById(R.id.seekBarBeaconValue);

        Button updateBeacons = (Button) dialogBeacon.findViewById(R.id.update_beacon);
        Button detachBeacons = (Button) dialogBeacon.findViewById(R.id.detach_beacon);

        // Refresh writes "1" under updateBeacon, commits synchronously, then closes this dialog
        // and builds a new one, so the new dialog parses beaconsList from preferences again.
        updateBeacons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("updateBeacon", "1");
                editor.commit();
                dialogBeacon.dismiss();
                createDialog(id);
            }
        });

        detachBeacons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unpairing is keyed by the gadget.
                desvincularBeacon(id);
            }
        });

        // The shown distance is progress plus one: progress 0 reads "1m" and progress 4 reads
        // "5m". The accept button applies the same offset.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seekBarValue.setText(seekBar.getProgress()+ 1 + "m");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Parses the stored JSON into a raw List; when the parse gives null, a toast reports no
        // beacons and the list view gets no adapter.
        List beaconsList = new Gson().fromJson(prefs.getString("beaconsList",""), List.class);
        if (beaconsList !=null){
            list.setAdapter(new BeaconListAdapter(getContext(),R.layout.beaconsingle_list_adapter,beaconsList));
        }else{
            motherOfToast("No se han detectado beacons cerca, intentelo mas tarde");
        }
        cancelBeacon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBeacon.dismiss();
            }
        });

        acceptBeacon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast appears before the request is sent and regardless of its result. The
                // distance is progress plus one as a float, so progress 2 sends 3.0. The cast
                // requires this adapter's context to be a MainInitialActivity; any other context
                // throws ClassCastException.
                motherOfToast("Beacon añadido");
                asignarBeaconAGadget(prefs.getString("beaconSelected",""),id, (float) (seekBar.getProgress()+ 1));
                ((MainInitialActivity)getContext()).getBeaconsOfUser();
                dialogBeacon.dismiss();
            }
        });

        dialogBeacon.show();
    }

    /**
     * Handles the response the same way changeNameDevice does: a toast only when the body's code
     * is 200, a log line for any body, and only a log on failure.
     */
    public void deleteDevice (final String id){
        mRaspberryAPIService.deleteGadget(
                prefs.getString("ipServer",""),id,prefs.getString("token","")
        ).enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {
                if (response.body() == null) return;
                if (response.body().getCode() == 200){
                    motherOfToast(response.body().getMessage());
                }
                Log.d("RESPUESTA RASPBERRY",response.body().getMessage() + "id " + id);
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                Log.i("error", "error");
            }
        });
    }
    /**
     * Uses the constructor's context with a long duration; its callers here are click handlers and
     * Retrofit callbacks, all on the main thread.
     */
    public void motherOfToast(String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Registers beaconId for id_gadget at the distance chosen on the seek bar. Both callbacks only
     * log, so the user sees no outcome beyond the earlier toast.
     */
    public void asignarBeaconAGadget (String beaconId,String id_gadget, Float distance){
        mRaspberryAPIService.createNewBeacon(prefs.getString("ipServer",""),beaconId,id_gadget,distance,prefs.getString("token",""))
                .enqueue(new Callback<Post>() {
                    @Override
                    public void onResponse(Call<Post> call, Response<Post> response) {
                        if (response.body() != null)
                            Log.i("Respuesta añadir beacon", ""+response.body().getMessage());
                        Log.i("DATOS ENVIADOS: ", id_gadget+ String.valueOf(distance));
                    }

                    @Override
                    public void onFailure(Call<Post> call, Throwable t) {
                        Log.e("Error", ""+t.getMessage());
                    }
                });
    }

    /**
     * Shows the server's message as a toast for any body, whatever its code; a failure only logs.
     * The beacon dialog stays open after the request.
     */
    public void desvincularBeacon (String gadgetId){
        mRaspberryAPIService.unpairBeacon(prefs.getString("ipServer",""),gadgetId,prefs.getString("token",""))
                .enqueue(new Callback<Post>() {
                    @Override
                    public void onResponse(Call<Post> call, Response<Post> response) {
                        if (response.body() != null)
                            motherOfToast(response.body().getMessage());
                    }

                    @Override
                    public void onFailure(Call<Post> call, Throwable t) {
                        Log.e("Error", ""+t.getMessage());
                    }
                });
    }

}
