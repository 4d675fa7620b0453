/*
 * Shows each configuration as a row with its name, an on/off switch and an edit button, and sends
 * switch and delete actions to the Raspberry service. getView builds a fresh row for each position
 * and wires two paths. The switch calls turnOnConfig or turnOffConfig after falsearTodo hides it
 * for two seconds. The button opens popupWindow, whose edit entry stores the configuration's
 * fields in shared preferences before opening the edit fragment, and whose delete entry asks for
 * confirmation and drops the row on a 200 code. Every request reads "ipServer" and "token" from
 * prefs, which getView loads, so getView must have run before any other method here.
 */
package com.ralvadex.iotgroup.swithome.Configuration;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ralvadex.iotgroup.swithome.R;
import com.ralvadex.iotgroup.swithome.data.model.Configuration;
import com.ralvadex.iotgroup.swithome.data.model.Post;
import com.ralvadex.iotgroup.swithome.data.remote.ApiUtils;
import com.ralvadex.iotgroup.swithome.data.remote.RaspberryAPIService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *  Adaptador personalizado con los diseños del switch y el progress bar
 */

public class ConfigListAdapter extends ArrayAdapter {

    /**
     * Client for the Raspberry endpoints, taken from ApiUtils in the constructor and shared by the
     * on, off and delete calls.
     */
    private RaspberryAPIService mRaspberryAPIService;
    /**
     * The same list handed to the ArrayAdapter superclass, so remove in the delete path shrinks
     * this list too and getView's index lookups stay in step with the rows.
     */
    List<Configuration> itemList;
    Context context;
    /**
     * Reloaded on each getView call; the request methods read "ipServer" and "token" from it, and
     * the edit menu writes through editor.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;



    public ConfigListAdapter(@NonNull Context context, int resource, List<Configuration>  itemList) {

        super(context, resource, itemList);

        this.mRaspberryAPIService = ApiUtils.getRaspberryAPIService();
        this.itemList = itemList;
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable final View convertView, @NonNull ViewGroup parent) {

        // A new row is inflated on every call, so the switch always starts unchecked and is set
        // only when the state reads "1".
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = inflater.inflate(R.layout.config_list_adapter, parent, false);

        //Preferencias
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        // position indexes itemList directly, which matches the rows the superclass counts because
        // both use the same list.
        final Configuration listItem = itemList.get(position);

        TextView rowText = (TextView) row.findViewById(R.id.my_config_row_text);
        final Switch itemSwitch = (Switch) row.findViewById(R.id.my_config_row_switch);
        Button button = (Button) row.findViewById(R.id.editConfigurationButton);
        final ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.chargeBarConfiguration);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // A configuration without a timer sends "0" for the timer id, start and end, so
                // the edit screen always gets all five strings.
                if(listItem.getTimer() != null){
                    popupWindow(listItem.getId(), v, listItem.getName(), listItem.getTimer().getId(), listItem.getTimer().getStartTime(),listItem.getTimer().getEndTime());
                }else {
                    popupWindow(listItem.getId(), v, listItem.getName(), "0", "0","0");
                }

            }
        });

        rowText.setText(listItem.getName());
        // State is compared by its string form, so any value other than "1" leaves the switch off:
        // state 1 checks it, while 0 leaves it unchecked.
        if(listItem.getState().toString().equals("1")){
            itemSwitch.setChecked(true);
        }

        itemSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isChecked already reflects the tap, so a checked switch means the user turned it
                // on. The request goes out right after the switch is hidden, and the switch comes
                // back after two seconds whatever the server replies.
                if(itemSwitch.isChecked()){
                    falsearTodo(progressBar,itemSwitch);
                    turnOnConfig(listItem.getId());

                }else{
                    falsearTodo(progressBar,itemSwitch);
                    turnOffConfig(listItem.getId());
                }
            }
        });


        return row;
    }

    /**
     * Anchors the menu to the title_config view found from the row's root view, not to the tapped
     * button. id, name and the timer strings are captured by the menu listener for later use.
     */
    public void popupWindow(final String id, View view, final String name, final String idTimer, final String startTime, final String endTime){

        PopupMenu popup = new PopupMenu(getContext(), view.getRootView().findViewById(R.id.title_config));

        popup.inflate(R.menu.popup_menu);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.contextMenuEdit:
                        // These keys are committed before the fragment replace, so they are in
                        // storage when the edit screen loads. SingleAsignedConfigListAdapter reads
                        // "idEditConfig" to fetch this configuration's assigned gadgets.
                        editor.putString("idEditConfig", id);
                        editor.putString("idEditTimer", idTimer);
                        editor.putString("idEditStartTime", startTime);
                        editor.putString("idEditEndTime", endTime);
                        editor.putString("nameEditConfig", name);
                        editor.commit();

                        // The button's context must be a FragmentActivity for this cast. The edit
                        // fragment replaces main_frame_layout and is pushed on the back stack, so
                        // Back returns to the list.
                        FragmentManager fragmentManager = ((FragmentActivity)view.getContext()).getSupportFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.main_frame_layout, new Add_configuration_wAsigNAsig_fragment()).
                                addToBackStack(null).commit();


                        break;


                    case R.id.contextMenuDelete:

                        // Confirmation dialog with its own layout; nothing is sent until the
                        // accept button is pressed.
                        final Dialog dialogDelete = new Dialog(context);
                        dialogDelete.getWindow().setContentView(R.layout.alert_delete);
                        Button buttonDelCancel = (Button) dialogDelete.findViewById(R.id.cancel_delete);
                        Button buttonDelAccept= (Button) dialogDelete.findViewById(R.id.accept_delete);

                        buttonDelCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogDelete.dismiss();
                            }
                        });
                        buttonDelAccept.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                mRaspberryAPIService.deleteConfiguration(prefs.getString("ipServer",""), id,prefs.getString("token", "")).enqueue(new Callback<Post>() {
                                    @Override
                                    public void onResponse(Call<Post> call, Response<Post> response) {

                                        Log.d("RASPBERRY", ""+response.headers());
                                        // body() is null on non-2xx responses. A deleted
                                        // configuration leaves the list at once.
                                        if (response.body() != null && response.body().getCode() == 200) {
                                            Log.d("RESPUESTA", ""+response.body().getMessage());
                                            // ArrayAdapter.remove changes itemList itself and
                                            // refreshes the list view. Leaving the loop at the
                                            // first match keeps the iterator from going on over
                                            // the changed list. If no id matches, nothing is
                                            // removed.
                                            for (Configuration each : itemList) {
                                                if (each.getId().equals(id)) {
                                                    remove(each);
                                                    break;
                                                }
                                            }
                                        }

                                        // The dialog closes on any HTTP answer, including a
                                        // refusal; on a network failure it stays open.
                                        dialogDelete.dismiss();
                                    }

                                    @Override
                                    public void onFailure(Call<Post> call, Throwable t) {
                                        Log.d("RASPBERRY", "" + t);
                                        Log.d("CALL", "" + call.request());
                                    }
                                });
                            }
                        });
                        dialogDelete.show();


                        break;

                }
                return true;
            }

        });
        try{
            popup.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the off request for the given id without waiting for it. The result is only logged,
     * and the switch is not turned back on failure.
     */
    public void turnOffConfig(String configId){

        mRaspberryAPIService.turnOffConfiguration(prefs.getString("ipServer",""), configId,prefs.getString("token", "")).enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {

                // A non-2xx response has a null body; the switch keeps its optimistic state.
                if (response.body() != null)
                    Log.d("RESPUESTA", ""+response.body().getMessage());
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                Log.d("CALL", "" + call.request());
            }
        });
    }

    /**
     * Works like turnOffConfig against the on endpoint, with the same preference keys and the same
     * logging.
     */
    public void turnOnConfig(String configId){

        mRaspberryAPIService.turnOnConfiguration(prefs.getString("ipServer",""), configId,prefs.getString("token", "")).enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {

                if (response.body() != null)
                    Log.d("RESPUESTA", ""+response.body().getMessage());
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                Log.d("CALL", "" + call.request());
            }
        });
    }

    /**
     * Hides and disables the switch and shows the progress bar for a fixed 2000 ms, independent of
     * when the request answers, so repeated taps can't land in that time. The Handler binds to the
     * calling thread, so when this is called from a click the views are restored on the UI thread.
     */
    void falsearTodo(final ProgressBar progressBar, final Switch aSwitch){
        aSwitch.setEnabled(false);
        aSwitch.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                aSwitch.setVisibility(View.VISIBLE);
                aSwitch.setEnabled(true);
            }
        }, 2000);

    }
}
