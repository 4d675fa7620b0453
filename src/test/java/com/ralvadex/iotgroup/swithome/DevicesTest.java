/*
 * Drives the devices list of the main activity against the stub servers: the row switches, the
 * rename, delete, info and beacon items of the context menu, and the activity's beacon ranging
 * callbacks. The @Before signs in, so each test starts on the devices list with main set. The
 * beacon dialog lists the addresses in the beaconsList preference, which beaconDialog writes
 * before opening it, and a picked beacon is recorded in beaconSelected. The tests assert on the
 * gadgets and beacons of the Raspberry stub, and the last one fails each endpoint in turn to check
 * that nothing stored changes.
 */
package com.ralvadex.iotgroup.swithome;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvadex.iotgroup.swithome.Main.MainInitialActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** What a device row offers, the beacon dialogs and the ranging behind them. */
public class DevicesTest extends AppTestBase {
    MainInitialActivity main;

    /**
     * signIn lands on the devices list, which every helper here reads through main.
     */
    @Before
    public void openDevices() throws Exception {
        main = signIn();
    }

    private View device(String name) {
        return row(main, R.id.list_devices, name);
    }

    /**
     * Opens the row's context menu through its edit button, then picks the item.
     */
    private void openMenu(String name, int itemId) {
        device(name).findViewById(R.id.editDeviceButton).performClick();
        menu(itemId);
    }

    private String state(String id) {
        return raspberry.gadget(id).state;
    }

    @Test
    public void rowSwitchTurnsALightOnAndAPlugOff() throws Exception {
        device("Luz salón").findViewById(R.id.my_devices_row_switch).performClick();
        device("Enchufe televisión").findViewById(R.id.my_devices_row_switch).performClick();

        // Both taps are awaited together because each request answers on its own.
        waitUntil(() -> state("0100000001").equals("1") && state("0300000001").equals("0"));
    }

    @Test
    public void trackingSwitchAsksAndOnlyAcceptTurnsTheGadgetOn() throws Exception {
        View tracking = device("Luz entrada").findViewById(R.id.my_devices_row_switch_seg);
        tracking.performClick();
        // Cancel writes nothing to seguimientoHabilitado and leaves gadget 0100000002 at its
        // stored state 2.
        click(dialog(), R.id.cancel_seguimiento);
        Thread.sleep(200);
        assertFalse(dialog().isShowing());
        assertNull(prefs().getString("seguimientoHabilitado", null));
        assertEquals("2", state("0100000002"));

        // Cancel leaves the switch as the user left it, until the reload shows the server's state
        reload();
        device("Luz entrada").findViewById(R.id.my_devices_row_switch_seg).performClick();
        // Accept writes 0 to seguimientoHabilitado and sends the gadget to state 1.
        click(dialog(), R.id.accept_seguimiento);
        assertEquals("0", prefs().getString("seguimientoHabilitado", null));
        waitUntil(() -> state("0100000002").equals("1"));
    }

    @Test
    public void renameShowsTheNewNameAfterReload() throws Exception {
        openMenu("Luz salón", R.id.contextMenuEdit);
        ((EditText) dialog().findViewById(R.id.devices_newname_input)).setText("Luz comedor");
        click(dialog(), R.id.accept_newname_device);

        // The toast comes at once, but the row shows the new name only after a reload.
        waitUntil(() -> "Nombre cambiado a Luz comedor".equals(ShadowToast.getTextOfLatestToast()));
        reload();
        waitUntil(() -> rowNames(main, R.id.list_devices).contains("Luz comedor"));
    }

    @Test
    public void deleteRemovesTheRowAfterReload() throws Exception {
        openMenu("Enchufe cafetera", R.id.contextMenuDelete);
        click(dialog(), R.id.accept_delete);

        waitUntil(() -> raspberry.gadget("0300000002") == null);
        reload();
        waitUntil(() -> !rowNames(main, R.id.list_devices).contains("Enchufe cafetera"));
    }

    @Test
    public void infoDialogShowsTheServersCopy() throws Exception {
        openMenu("Enchufe televisión", R.id.contextMenuInfo);
        Dialog info = dialog();

        // The info dialog fills from a request, so the first field is awaited and the others are
        // read after it.
        waitUntil(() -> text(info, R.id.infoID).equals("ID: 0300000001"));
        assertEquals("Nombre actual: Enchufe televisión", text(info, R.id.infoName));
        assertEquals("Estado actual: encendido", text(info, R.id.infoState));
        assertEquals("Ultima modificación hecha por: usuario", text(info, R.id.infoLastUpdate));
        assertEquals("IP del dispositivo: 192.168.1.31", text(info, R.id.infoIP));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Stores the addresses as a JSON array in beaconsList, opens the dialog from the beacon menu
     * item and waits for one row per address.
     */
    private Dialog beaconDialog(String device, String... inRange) throws Exception {
        prefs().edit().putString("beaconsList", new com.google.gson.Gson().toJson(inRange)).commit();
        openMenu(device, R.id.contextMenuBeacon);
        Dialog beacons = dialog();
        ListView list = beacons.findViewById(R.id.list_beacon);
        waitUntil(() -> list.getChildCount() == inRange.length);
        return beacons;
    }

    /**
     * position counts the list's visible children, not its adapter items.
     */
    private static void pick(Dialog beacons, int position) {
        ((ListView) beacons.findViewById(R.id.list_beacon)).getChildAt(position).findViewById(R.id.beaconAddNew).performClick();
    }

    @Test
    public void freeBeaconPairsWithTheLightAtTheChosenDistance() throws Exception {
        Dialog beacons = beaconDialog("Luz salón", "AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02");
        pick(beacons, 1);
        waitUntil(() -> "AA:BB:CC:DD:EE:02".equals(prefs().getString("beaconSelected", null)));
        ((SeekBar) beacons.findViewById(R.id.seekBarBeacon)).setProgress(2);
        assertEquals("3m", text(beacons, R.id.seekBarBeaconValue));
        click(beacons, R.id.accept_beacon);

        waitUntil(() -> raspberry.beacon("AA:BB:CC:DD:EE:02") != null);
        assertEquals("0100000001", raspberry.beacon("AA:BB:CC:DD:EE:02").id_switchgadget);
        assertEquals(3f, raspberry.beacon("AA:BB:CC:DD:EE:02").distance, 0);
        // After pairing, the stub holds the light at state 2.
        assertEquals("2", state("0100000001"));
    }

    @Test
    public void pairedBeaconAsksBeforeMovingToThisLight() throws Exception {
        Dialog beacons = beaconDialog("Luz salón", "AA:BB:CC:DD:EE:01");
        pick(beacons, 0);
        // AA:BB:CC:DD:EE:01 is already paired with Luz entrada, so picking it opens a second
        // dialog, and beaconSelected is written only on accept_is_paired.
        waitUntil(() -> dialog() != beacons);
        Dialog confirm = dialog();
        assertTrue(text(confirm, R.id.text_is_paired).contains("ya está asignado al gadget: Luz entrada"));
        assertNull(prefs().getString("beaconSelected", null));
        click(confirm, R.id.accept_is_paired);
        assertEquals("AA:BB:CC:DD:EE:01", prefs().getString("beaconSelected", null));
        click(beacons, R.id.accept_beacon);

        waitUntil(() -> "0100000001".equals(raspberry.beacon("AA:BB:CC:DD:EE:01").id_switchgadget));
        // Moving the beacon sets the gadget it left, Luz entrada, to state 0.
        assertEquals("0", state("0100000002"));
    }

    @Test
    public void detachUnpairsAndUpdateRebuildsTheDialog() throws Exception {
        Dialog beacons = beaconDialog("Luz entrada", "AA:BB:CC:DD:EE:02");
        // update_beacon writes 1 to updateBeacon, closes this dialog and opens a new one.
        click(beacons, R.id.update_beacon);
        assertEquals("1", prefs().getString("updateBeacon", null));
        assertFalse(beacons.isShowing());
        Dialog rebuilt = dialog();
        assertTrue(rebuilt != beacons && rebuilt.isShowing());

        // Detach unpairs the beacon tied to Luz entrada, AA:BB:CC:DD:EE:01, not the address listed
        // in range.
        click(rebuilt, R.id.detach_beacon);
        waitUntil(() -> "Beacon desvinculado de Luz entrada".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(raspberry.beacon("AA:BB:CC:DD:EE:01"));
    }

    @Test
    public void noBeaconInRangeShowsTheToast() throws Exception {
        // With no beaconsList stored, no dialog opens; only the toast is shown.
        openMenu("Luz salón", R.id.contextMenuBeacon);

        assertEquals("No se han detectado beacons cerca, intentelo mas tarde", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a beacon with fixed ids and a tx power of -59 at the given RSSI and address.
     */
    private static Beacon inRange(String address, int rssi) {
        return new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2")
                .setTxPower(-59).setRssi(rssi).setBluetoothAddress(address).build();
    }

    @Test
    public void rangingStoresBeaconsInRangeAndReportsThePairedOne() throws Exception {
        // What the radio measures: a signal at the beacon's own power is about 1 m away, -80 about 4 m
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        Region region = new Region("AllBeaconsRegion", null, null, null);
        // As on the phone: the paired beacons load when the service connects, then one report per ranging
        main.onBeaconServiceConnect();
        settle();

        // beaconsList takes the addresses of this report as JSON; the paired beacon at its own
        // power moves its gadget to state 3, and at -80 in the next report it moves it to 2.
        main.didRangeBeaconsInRegion(Arrays.asList(inRange("AA:BB:CC:DD:EE:01", -59), inRange("AA:BB:CC:DD:EE:07", -70)), region);
        assertEquals("[\"AA:BB:CC:DD:EE:01\",\"AA:BB:CC:DD:EE:07\"]", prefs().getString("beaconsList", null));
        waitUntil(() -> state("0100000002").equals("3"));

        main.didRangeBeaconsInRegion(Collections.singletonList(inRange("AA:BB:CC:DD:EE:01", -80)), region);
        waitUntil(() -> state("0100000002").equals("2"));

        // An empty report removes beaconsList.
        main.didRangeBeaconsInRegion(Collections.emptyList(), region);
        assertNull(prefs().getString("beaconsList", null));
    }

    @Test
    public void trackingSwitchOffTurnsTheFollowedLightOff() throws Exception {
        // With the followed light at state 3, switching tracking off sends it to 0.
        raspberry.gadget("0100000002").state = "3";
        reload();
        device("Luz entrada").findViewById(R.id.my_devices_row_switch_seg).performClick();

        waitUntil(() -> state("0100000002").equals("0"));
    }

    @Test
    public void beaconChosenInALongListStaysChosenWhenItScrolls() throws Exception {
        // Forty addresses give more rows than fit, so the list shows fewer children than entries.
        String[] inRange = new String[40];
        for (int i = 0; i < inRange.length; i++) {
            inRange[i] = String.format("AA:BB:CC:DD:EF:%02d", i);
        }
        prefs().edit().putString("beaconsList", new com.google.gson.Gson().toJson(inRange)).commit();
        openMenu("Luz salón", R.id.contextMenuBeacon);
        Dialog beacons = dialog();
        ListView list = beacons.findViewById(R.id.list_beacon);
        waitUntil(() -> list.getChildCount() > 0);
        assertTrue(list.getChildCount() < inRange.length);

        // After scrolling to the end, the last visible child holds the last address; the pick must
        // survive scrolling back to the top.
        list.setSelection(inRange.length - 1);
        settle();
        pick(beacons, list.getChildCount() - 1);
        settle();
        assertEquals(inRange[39], prefs().getString("beaconSelected", null));
        list.setSelection(0);
        settle();
        click(beacons, R.id.accept_beacon);

        waitUntil(() -> raspberry.beacon(inRange[39]) != null);
        assertEquals("0100000001", raspberry.beacon(inRange[39]).id_switchgadget);
    }

    @Test
    public void serverErrorsOnTheDevicesCrashNothing() throws Exception {
        // Each endpoint fails in turn, and the asserts at the end check that the stub kept its
        // earlier data.
        raspberry.failingEndpoint = "switchome/turnOnLight.json";
        device("Luz salón").findViewById(R.id.my_devices_row_switch).performClick();
        settle();
        raspberry.failingEndpoint = "switchgadget/updateName.json";
        openMenu("Luz salón", R.id.contextMenuEdit);
        ((EditText) dialog().findViewById(R.id.devices_newname_input)).setText("Luz comedor");
        click(dialog(), R.id.accept_newname_device);
        settle();
        raspberry.failingEndpoint = "switchgadget/gadget.json";
        openMenu("Enchufe televisión", R.id.contextMenuInfo);
        settle();
        raspberry.failingEndpoint = "switchgadget/deleteGadget.json";
        openMenu("Enchufe cafetera", R.id.contextMenuDelete);
        click(dialog(), R.id.accept_delete);
        settle();

        raspberry.failingEndpoint = null;
        Dialog beacons = beaconDialog("Luz salón", "AA:BB:CC:DD:EE:02");
        pick(beacons, 0);
        settle();
        raspberry.failingEndpoint = "beacons/create.json";
        click(beacons, R.id.accept_beacon);
        settle();
        raspberry.failingEndpoint = "beacons/isPaired.json";
        // With isPaired failing, the pick leaves beacons and gadgets as they were.
        pick(beaconDialog("Luz salón", "AA:BB:CC:DD:EE:02"), 0);
        settle();
        raspberry.failingEndpoint = "beacons/unpairBeacon.json";
        click(beaconDialog("Luz entrada", "AA:BB:CC:DD:EE:02"), R.id.detach_beacon);
        settle();

        // The light stays at 0 with its old name, the coffee-maker plug is not deleted, EE:02 is
        // never created, and EE:01 is still paired.
        assertEquals("0", state("0100000001"));
        assertEquals("Luz salón", raspberry.gadget("0100000001").name);
        assertNotNull(raspberry.gadget("0300000002"));
        assertNull(raspberry.beacon("AA:BB:CC:DD:EE:02"));
        assertNotNull(raspberry.beacon("AA:BB:CC:DD:EE:01"));
    }
}
