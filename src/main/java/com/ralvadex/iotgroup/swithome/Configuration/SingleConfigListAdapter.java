/*
 * Shows gadgets as rows, each with a name, a type icon and a checkbox, and keeps the checked
 * gadgets in shared preferences. A click on a row's checkbox adds that gadget to this adapter's
 * selection list or removes it. The whole list is then written with Gson as a JSON array under the
 * "gadgetsSelected" key and committed synchronously.
 */
package com.ralvadex.iotgroup.swithome.Configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.ralvadex.iotgroup.swithome.data.model.NotAsigned;
import com.ralvadex.iotgroup.swithome.data.remote.APIService;
import com.ralvadex.iotgroup.swithome.data.remote.ApiUtils;
import com.ralvadex.iotgroup.swithome.data.remote.RaspberryAPIService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class SingleConfigListAdapter extends ArrayAdapter{
    List<Gadget> itemList;

    List<Asigned> itemListAsigned;

    List<NotAsigned> itemListNotAsigned;

    CheckBox itemCheck;

    /**
     * The gadgets checked through this adapter, in click order. It starts empty, so the first
     * click overwrites whatever "gadgetsSelected" held before.
     */
    List<Gadget> itemsSelected;

    Context context;

    private APIService mAPIService;
    private RaspberryAPIService mRaspberryAPIService = ApiUtils.getRaspberryAPIService();
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    public SingleConfigListAdapter(@NonNull Context context, int resource, List<Gadget> itemList) {
        super(context, resource, itemList);
        this.itemList = itemList;
        this.context = context;
        itemsSelected = new ArrayList<Gadget>();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row and does not reuse convertView, so the checkbox state lives
        // only in this row view.
        View itemView  = mInflater.inflate(R.layout.singleconfig_list_adapter, parent, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
        Gson gson = new GsonBuilder().create();

        final Gadget listItem = itemList.get(position);

        TextView rowText = (TextView) itemView.findViewById(R.id.my_singleconfig_row_text);
        itemCheck = (CheckBox) itemView.findViewById(R.id.my_singleconfig_check);
        ImageView image = (ImageView) itemView.findViewById(R.id.my_singleconfig_image);
        rowText.setText(listItem.getName());
        // The box always starts unchecked, even for a gadget that is already in itemsSelected.
        itemCheck.setChecked(false);
        // The gadget id becomes the tag, and the click handler finds the box by that tag.
        itemCheck.setTag(listItem.getId());
        // The id prefix picks the icon: an id such as "03A1" gets the plug image. Prefixes other
        // than "01" and "03" keep the layout's own image.
        if(listItem.getId().startsWith("01")){
            image.setImageResource(R.drawable.menudispositivos);
        }else if(listItem.getId().startsWith("03")){
            image.setImageResource(R.drawable.menuenchufe);
        }
        mAPIService = ApiUtils.getAPIService();
        mRaspberryAPIService = ApiUtils.getRaspberryAPIService();

        itemCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // findViewWithTag checks the view itself first, so this returns the clicked
                // checkbox.
                CheckBox cb = (CheckBox) v.findViewWithTag(listItem.getId());
                if (cb.isChecked()) {
                    itemsSelected.add(listItem);
                    // The full selection is serialized on every click: two checked gadgets give a
                    // two-element JSON array.
                    JsonArray jArray = gson.toJsonTree(itemsSelected).getAsJsonArray();
                    editor.putString("gadgetsSelected", String.valueOf(jArray));
                    editor.commit();
                }else{
                    // remove drops the first element equal to listItem. Nothing happens if it is
                    // absent.
                    itemsSelected.remove(listItem);
                    JsonArray jArray = gson.toJsonTree(itemsSelected).getAsJsonArray();
                    editor.putString("gadgetsSelected", String.valueOf(jArray));
                    editor.commit();
                }

            }
        });

        return itemView;

    }
}
