/*
 * Hosts the two screens and runs beacon ranging beside them. onCreate shows the devices screen,
 * asks for location permission and binds the beacon manager. Once the service connects,
 * onBeaconServiceConnect registers this activity for ranging results, loads the paired beacons and
 * starts ranging. Each ranging result overwrites "beaconsList", and for every ranged beacon whose
 * address matches a paired one it sends an on or off call through reportBeacon. The "ipServer" and
 * "token" entries it uses are the ones DevicesFragment and MainActivity write.
 */
package com.ralvadex.iotgroup.swithome.Main;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ralvadex.iotgroup.swithome.Configuration.ConfigurationFragment;
import com.ralvadex.iotgroup.swithome.Devices.DevicesFragment;
import com.ralvadex.iotgroup.swithome.R;
import com.ralvadex.iotgroup.swithome.data.model.Beacon;
import com.ralvadex.iotgroup.swithome.data.model.Get;
import com.ralvadex.iotgroup.swithome.data.model.Post;
import com.ralvadex.iotgroup.swithome.data.remote.ApiUtils;
import com.ralvadex.iotgroup.swithome.data.remote.RaspberryAPIService;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main screen: hosts the devices and configurations screens in main_frame_layout and ranges the
 * beacons around, storing their addresses under "beaconsList" and reporting to the Raspberry
 * whether each paired beacon is nearer than its distance.
 */
public class MainInitialActivity extends AppCompatActivity implements BeaconConsumer, RangeNotifier {

    private static final String ALL_BEACONS_REGION = "AllBeaconsRegion";
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    private BeaconManager mBeaconManager;
    private RaspberryAPIService mRaspberryAPIService;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Empty until getBeaconsOfUser answers, so ranging results before then report nothing; the
     * answer replaces the whole list.
     */
    List<Beacon> pairedBeacons = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_initial);
        mRaspberryAPIService = ApiUtils.getRaspberryAPIService();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        findViewById(R.id.menu_devices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new DevicesFragment());
            }
        });
        findViewById(R.id.menu_configurations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(new ConfigurationFragment());
            }
        });
        // True only on first creation; after recreation the FragmentManager restores the fragment
        // it was already showing.
        if (savedInstanceState == null) {
            showScreen(new DevicesFragment());
        }

        // Ranging needs location permission; nothing waits for the user's answer, and binding goes
        // ahead at once.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
        mBeaconManager = BeaconManager.getInstanceForApplication(this);
        // Adds a parser so the manager also recognises advertisements in this layout, besides the
        // parsers already in its list.
        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        // Binding is asynchronous; onBeaconServiceConnect runs once the service is connected.
        mBeaconManager.bind(this);
    }

    void showScreen(Fragment fragment) {
        // Replace removes the fragment shown before, so leaving the devices screen detaches it and
        // stops its reload.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_frame_layout, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding stops ranging callbacks to this activity once it is gone.
        mBeaconManager.unbind(this);
    }

    @Override
    public void onBeaconServiceConnect() {
        mBeaconManager.addRangeNotifier(this);
        // Loaded once per connection with whatever "ipServer" is stored at that moment; before
        // DevicesFragment has stored one, "" is passed as the address.
        getBeaconsOfUser();
        try {
            // A Region whose three ids are all null matches every beacon in range.
            mBeaconManager.startRangingBeaconsInRegion(new Region(ALL_BEACONS_REGION, null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<org.altbeacon.beacon.Beacon> beacons, Region region) {
        // No stored list makes the beacon dialog say that none is in range
        if (beacons.isEmpty()) {
            editor.remove("beaconsList");
            editor.commit();
            return;
        }
        List<String> addresses = new ArrayList<>();
        for (org.altbeacon.beacon.Beacon beacon : beacons) {
            addresses.add(beacon.getBluetoothAddress());
            // Every paired entry with the same address reports, so a beacon paired twice sends two
            // calls.
            for (Beacon paired : pairedBeacons) {
                if (paired.getIdentifier().equals(beacon.getBluetoothAddress())) {
                    // With a paired distance of 2.0, a beacon ranged at 1.4 m sends turnOnBeacon
                    // and one at 3.1 m sends turnOffBeacon; a call goes out on every ranging
                    // result, whether or not the side has changed.
                    reportBeacon(paired.getIdentifier(), beacon.getDistance() < paired.getDistance());
                }
            }
        }
        // Rewritten with each result as a JSON array of address strings; two beacons in range give
        // a two-element array.
        editor.putString("beaconsList", new Gson().toJson(addresses));
        editor.commit();
    }

    /**
     * Loads the beacons the user has paired with gadgets, which ranging then reports on.
     */
    public void getBeaconsOfUser() {
        mRaspberryAPIService.getAllPairedBeacon(prefs.getString("ipServer", ""), prefs.getString("token", ""))
                .enqueue(new Callback<Get>() {
                    @Override
                    public void onResponse(Call<Get> call, Response<Get> response) {
                        if (response.body().getCode() == 200) {
                            pairedBeacons = response.body().getData().getBeacons();
                        }
                    }

                    @Override
                    public void onFailure(Call<Get> call, Throwable t) {
                        Log.d("BEACONS", "" + t);
                    }
                });
    }

    void reportBeacon(String identifier, boolean near) {
        String ip = prefs.getString("ipServer", "");
        String token = prefs.getString("token", "");
        // near only picks the endpoint; both calls take the same server address, beacon address
        // and token.
        Call<Post> call = near ? mRaspberryAPIService.turnOnBeacon(ip, identifier, token)
                : mRaspberryAPIService.turnOffBeacon(ip, identifier, token);
        call.enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {
                Log.d("BEACON", response.body().getMessage());
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                Log.d("BEACON", "" + t);
            }
        });
    }

    /**
     * The QR scanner started from ConfigurationFragment's server dialog answers here; its text goes
     * into that dialog's id field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns null for request codes other than the scanner's, so other activity results fall
        // through.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // This is the fragment shown now; if the user has switched to the devices screen
        // meanwhile, the scanned text is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_frame_layout);
        if (result != null && fragment instanceof ConfigurationFragment) {
            ((ConfigurationFragment) fragment).id.setText(result.getContents());
        }
    }
}
