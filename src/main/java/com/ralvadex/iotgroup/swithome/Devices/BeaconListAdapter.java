/*
 * Lists beacon identifiers as numbered rows with checkboxes and lets the user select one beacon.
 * The choice is kept in shared preferences as "beaconSelected" (the identifier) and
 * "beaconSelectedText" (its 1-based row number). The constructor clears both keys. A click asks
 * the Raspberry service, using the stored "ipServer" and "token", whether that beacon is already
 * paired. An unpaired beacon is stored at once. A paired beacon opens a dialog naming its gadget,
 * and the beacon is stored only on accept. After storing, the visible row checkboxes are reset so
 * that only the chosen one stays checked.
 */
package com.ralvadex.iotgroup.swithome.Devices;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralvadex.iotgroup.swithome.R;
import com.ralvadex.iotgroup.swithome.data.model.Get;
import com.ralvadex.iotgroup.swithome.data.remote.ApiUtils;
import com.ralvadex.iotgroup.swithome.data.remote.RaspberryAPIService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BeaconListAdapter extends ArrayAdapter{
    List<String> itemList;

    /**
     * The tags of the rows built so far, appended on each getView call. The single-selection loops
     * walk this list to reach every row's checkbox.
     */
    ArrayList<String> listChecks;

    List<String> itemsSelected;

    Context context;

    private RaspberryAPIService mRaspberryAPIService = ApiUtils.getRaspberryAPIService();
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public BeaconListAdapter(@NonNull Context context, int resource, List<String> itemList) {
        super(context, resource, itemList);
        this.itemList = itemList;
        this.context = context;
        listChecks = new ArrayList<>();

        // The stored selection is cleared once, when the dialog's list is built.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        // Putting null removes the key, so later reads fall back to their "" default.
        editor.putString("beaconSelected", null);
        editor.putString("beaconSelectedText", null);
        editor.commit();

    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View itemView  = mInflater.inflate(R.layout.beaconsingle_list_adapter, parent, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();


        final String listItem = itemList.get(position);

        TextView rowText = (TextView) itemView.findViewById(R.id.my_singlebeacon_row_text);
        final CheckBox itemButton = (CheckBox) itemView.findViewById(R.id.beaconAddNew);
        // The label is position plus one: position 0 shows "Beacon nº: 1". That same number is
        // saved as beaconSelectedText.
        rowText.setText("Beacon nº: "+ (position+1));
        itemButton.setTag(listItem);
        listChecks.add(listItem);
        itemsSelected = new ArrayList<String>();


        itemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("Beacon a asignar: ", ""+itemButton.getTag());
                // The box has already toggled on the click itself. Its final state is set by the
                // server's answer, or by the dialog.
                checkIsPaired(itemButton.getTag().toString(),String.valueOf(position+1), itemButton, itemView );

            }
        });

        return itemView;
    }

    public void checkIsPaired(final String identifier, final String nameIdentifier, final CheckBox itemButton, final View itemView){
        // The request runs asynchronously, and Retrofit delivers the callback on the main thread,
        // so the UI can be changed inside it.
        mRaspberryAPIService.getIsPaired(prefs.getString("ipServer", ""), identifier, prefs.getString("token" , "")).enqueue(new Callback<Get>() {
            @Override
            public void onResponse(Call<Get> call, final Response<Get> response) {
                // An error status carries no body, and changes nothing, as a failure does.
                if(response.body() == null) return;
                // This branch needs getData() and, for a paired beacon, getGadget() in the body to
                // build the dialog text.
                if(response.body().getData().getPaired()){     //si isPaired esta asignado ya a un dispositivo

                    final Dialog dialogIsPaired = new Dialog(context);
                    dialogIsPaired.getWindow().setContentView(R.layout.alert_is_paired);
                    final TextView text = (TextView) dialogIsPaired.findViewById(R.id.text_is_paired);
                    Button accept = (Button) dialogIsPaired.findViewById(R.id.accept_is_paired);
                    Button cancel = (Button)dialogIsPaired.findViewById(R.id.cancel_is_paired);
                    // nameIdentifier is the row number, not the identifier, so the user sees the
                    // same number as in the list.
                    text.setText("Este beacon nº "+nameIdentifier+
                            " ya está asignado al gadget: "+response.body().getData().getGadget().getName()+", si asigna este nuevo gadget, el anterior se desvinculara.");

                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Cancel leaves checked only the box of the stored selection, which
                            // keeps whatever it held before the dialog.
                            for(int i=0; i<listChecks.size(); i++){
                                // The lookup climbs two parents from the row to reach a view that
                                // holds every row; a checkbox scrolled out of view is not found.
                                CheckBox cb = (CheckBox) ((View) itemView.getParent().getParent()).findViewWithTag(listChecks.get(i));
                                if (cb != null)
                                    cb.setChecked(listChecks.get(i).equals(prefs.getString("beaconSelected", "")));
                            }

                            dialogIsPaired.dismiss();

                        }
                    });


                    // Accept stores the beacon even though it is paired, as the dialog text warns.
                    accept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            editor.putString("beaconSelected", identifier);
                            editor.putString("beaconSelectedText", nameIdentifier);
                            editor.commit();

                            // The clicked row's tag is the only one set to checked, so at most one
                            // visible box stays checked after a selection.
                            for(int i=0; i<listChecks.size(); i++){
                                if(!listChecks.get(i).equals(itemButton.getTag().toString())) {
                                    CheckBox cb1 = (CheckBox) ((View) itemView.getParent().getParent()).findViewWithTag(listChecks .get(i));
                                    if (cb1 != null)
                                        cb1.setChecked(false);
                                }else{
                                    CheckBox cb2 = (CheckBox) ((View) itemView.getParent().getParent()).findViewWithTag(listChecks.get(i));
                                    if (cb2 != null)
                                        cb2.setChecked(true);
                                }
                            }


                            dialogIsPaired.dismiss();

                        }
                    });

                    dialogIsPaired.show();

                }else{ //si isPaired no esta asignado a ningun gadget

                    // An unpaired beacon is stored without a dialog, and the same single-check
                    // pass runs as after accept.
                    editor.putString("beaconSelected", identifier);
                    editor.putString("beaconSelectedText", nameIdentifier);
                    editor.commit();

                    for(int i=0; i<listChecks.size(); i++){
                        if(!listChecks.get(i).equals(itemButton.getTag().toString())) {
                            CheckBox cb1 = (CheckBox) ((View) itemView.getParent().getParent()).findViewWithTag(listChecks .get(i));
                            if (cb1 != null)
                                cb1.setChecked(false);
                        }else{
                            CheckBox cb2 = (CheckBox) ((View) itemView.getParent().getParent()).findViewWithTag(listChecks.get(i));
                            if (cb2 != null)
                                cb2.setChecked(true);
                        }
                    }


                }


            }

            @Override
            public void onFailure(Call<Get> call, Throwable t) {

                // On failure preferences are not changed, and the box goes back to showing them.
                Log.i("Response after beacon e", "error" +t.getMessage());
                // The box shows checked only if this identifier is the stored one. For example,
                // with "A" stored, a failed click on "B" leaves B unchecked.
                itemButton.setChecked(identifier.equals(prefs.getString("beaconSelected", "")));

            }
        });
    }


}
