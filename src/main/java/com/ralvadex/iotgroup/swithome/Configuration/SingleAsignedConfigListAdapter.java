/*
 * Lists gadgets with a checkbox and an icon, and records which ones the user ticks for the
 * configuration being edited. Each getView asks the Raspberry service for the configuration stored
 * under "idEditConfig" and ticks the row if its gadget is among the assigned ones. Each click
 * moves the gadget between itemsSelected and itemsNotSelected and stores both lists as JSON arrays
 * under "gadgetsSelectedAsigned" and "gadgetsSelectedNotAsigned".
 */
package com.ralvadex.iotgroup.swithome.Configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvadex.iotgroup.swithome.R;
import com.ralvadex.iotgroup.swithome.data.model.Asigned;
import com.ralvadex.iotgroup.swithome.data.model.Gadget;
import com.ralvadex.iotgroup.swithome.data.model.Get;
import com.ralvadex.iotgroup.swithome.data.remote.APIService;
import com.ralvadex.iotgroup.swithome.data.remote.ApiUtils;
import com.ralvadex.iotgroup.swithome.data.remote.RaspberryAPIService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SingleAsignedConfigListAdapter extends ArrayAdapter {

    private RaspberryAPIService mRaspberryAPIService;
    private APIService mAPIService;
    List<Gadget> itemList;
    /**
     * Both lists live as long as the adapter and gather clicks from every row, so they hold only
     * the gadgets the user has clicked, not the full set of ticked boxes.
     */
    List<Gadget> itemsSelected;
    List<Gadget> itemsNotSelected;
    Context context;
    /**
     * Overwritten by each getView; the click listener and checkConfigsMod work on the row's own
     * checkbox, not on this field.
     */
    CheckBox itemCheck;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public SingleAsignedConfigListAdapter(@NonNull Context context, int resource, List<Gadget> itemList) {
        super(context, resource, itemList);

        this.mRaspberryAPIService = ApiUtils.getRaspberryAPIService();
        this.itemList = itemList;
        this.context = context;
        itemsSelected = new ArrayList<>();
        itemsNotSelected = new ArrayList<>();
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.singleconfig_list_adapter, parent, false);

        //Preferencias
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        Gson gson = new GsonBuilder().create();

        final Gadget listItem = itemList.get(position);

        TextView rowText = (TextView) row.findViewById(R.id.my_singleconfig_row_text);
        itemCheck = (CheckBox) row.findViewById(R.id.my_singleconfig_check);
        ImageView image = (ImageView) row.findViewById(R.id.my_singleconfig_image);

        // The row starts unticked; checkConfigsMod ticks it later, when the server's answer
        // arrives.
        itemCheck.setChecked(false);
        rowText.setText(listItem.getName());
        // The gadget id is set as the tag so the click listener can find this checkbox by it.
        itemCheck.setTag(listItem.getId());


        checkConfigsMod(listItem, itemCheck);

        // The icon is chosen by id prefix: ids starting with "01" and "03" get their own
        // drawables, and other ids keep the layout's default image.
        if(listItem.getId().startsWith("01")){
            image.setImageResource(R.drawable.menudispositivos);
        }else if(listItem.getId().startsWith("03")){
            image.setImageResource(R.drawable.menuenchufe);
        }


        mAPIService = ApiUtils.getAPIService();
        mRaspberryAPIService = ApiUtils.getRaspberryAPIService();


        itemCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // v is the checkbox itself, and findViewWithTag returns the view itself when its
                // tag matches, so this reads the state after the tap.
                if(((CheckBox) v.findViewWithTag(listItem.getId())).isChecked()) {

                    itemsSelected.add(listItem);
                    // A gadget is only in the list of its last click, and both lists gather the
                    // clicks of all rows; both are stored after each click.
                    itemsNotSelected.remove(listItem);

                }else {
                    itemsNotSelected.add(listItem);
                    itemsSelected.remove(listItem);
                }
                // Both keys are rewritten in full on every click, so storage matches the current
                // lists.
                editor.putString("gadgetsSelectedAsigned", String.valueOf(gson.toJsonTree(itemsSelected).getAsJsonArray()));
                editor.putString("gadgetsSelectedNotAsigned", String.valueOf(gson.toJsonTree(itemsNotSelected).getAsJsonArray()));
                editor.commit();
            }
        });

        return row;
    }


    public void checkConfigsMod(final Gadget listItem, final CheckBox itemCheck){

        // Sends one request per row drawn. "idEditConfig" falls back to "0" when the key is
        // absent, and the string "null" stored by the add button is sent as it stands.
        mRaspberryAPIService.getSingleConfig(prefs.getString("ipServer",""), prefs.getString("idEditConfig","0"),prefs.getString("token","")).enqueue(new Callback<Get>() {
            @Override
            public void onResponse(Call<Get> call, Response<Get> response) {
                // Al recibir la respuesta, recogemos los gadgets del edit
                // creamos un bucle for para recorrerlos y modificar los values de los que están en uso

                // Error statuses carry no body.
                if (response.body() == null) return;
                Log.i("RESPUESTA SERVER", response.body().getMessage());

                List<Asigned> asigneds = response.body().getData().getAsigned();

                // Ticks the box when any assigned entry has this gadget's id; with no match, or an
                // empty list, the box stays unticked.
                for(int i = 0; i < asigneds.size(); i++){

                    Asigned aux = asigneds.get(i);

                    if(listItem.getId().equals(aux.getId())){
                        itemCheck.setChecked(true);
                    }
                }
            }

            // On a network failure the box stays unticked.
            @Override
            public void onFailure(Call<Get> call, Throwable t) {

            }
        });

    }

}
