/*
 * Drives the configurations screen of the main activity under Robolectric against an account stub
 * and a Raspberry stub, then checks what the Raspberry stub ends up storing. Each test reaches the
 * screen through openConfigurations, or through the server dialog in one case, and works the list,
 * the create screen and the edit screen through their views, dialogs and pickers. The helpers all
 * read the shared main field, so one of those entry points must run before configuration, screen,
 * check or edit are used. timer and pick fill the date and time pickers, and utc turns the same
 * picked fields into the UTC minute string the stored timer should start with. Several tests set
 * failingEndpoint on a stub so that a request fails, and check that the screen stays in place.
 */
package com.ralvadex.iotgroup.swithome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.ralvadex.iotgroup.swithome.Configuration.ConfigurationFragment;
import com.ralvadex.iotgroup.swithome.Main.MainInitialActivity;
import com.ralvadex.iotgroup.swithome.stubs.AccountServer;
import com.ralvadex.iotgroup.swithome.stubs.RaspberryServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

/** The configurations list, linking a Raspberry, switching, deleting, creating and editing. */
public class ConfigurationsTest extends AppTestBase {
    /**
     * Set by openConfigurations or mainScreen; every row and screen helper reads it, so a test
     * must open a screen before using them.
     */
    MainInitialActivity main;

    private void openConfigurations() throws Exception {
        main = signIn();
        // settle after the click lets the fragment switch and its first load run before any row is
        // looked up.
        main.findViewById(R.id.menu_configurations).performClick();
        settle();
    }

    /**
     * Returns the list_config row whose name matches, through the base class's row helper.
     */
    private View configuration(String name) {
        return row(main, R.id.list_config, name);
    }

    /**
     * The view of whichever fragment fills main_frame_layout, which is the list, the create screen
     * or the edit screen, so callers must look up only ids that exist on the screen they expect.
     */
    private View screen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout).getView();
    }

    /**
     * Reads the Raspberry stub directly, so tests assert on what the app sent rather than on what
     * it shows; it gives null once a configuration is deleted.
     */
    private RaspberryServer.Configuration stored(String name) {
        return raspberry.configuration(name);
    }

    @Test
    public void listShowsTheConfigurationsAndReloadsTheirState() throws Exception {
        openConfigurations();
        Switch state = configuration("Noche").findViewById(R.id.my_config_row_switch);
        assertFalse(state.isChecked());

        // Changing the stub behind the app's back shows that the switch follows the server's
        // state, and that only after a reload.
        stored("Noche").state = "1";
        reload();
        // The row is looked up again on each poll because the list may rebuild its views on
        // reload.
        waitUntil(() -> ((Switch) configuration("Noche").findViewById(R.id.my_config_row_switch)).isChecked());
    }

    @Test
    public void serverDialogLinksAnIdStartingWith00FromTheScanner() throws Exception {
        // Replaces the signed-in account stub with one built with false; with it the
        // configurations menu opens the server-id dialog instead of the list.
        account.stop();
        account = new AccountServer(raspberry, false).usingAsProxy();
        main = mainScreen();
        main.findViewById(R.id.menu_configurations).performClick();
        // The dialog appears asynchronously, so the test waits for its input view before reading
        // it.
        waitUntil(() -> dialog() != null && dialog().findViewById(R.id.devices_add_input) != null);
        settle();
        Dialog server = dialog();
        assertEquals("Introduzca la ID del servidor", ((TextView) server.findViewById(R.id.devices_add_title)).getText().toString());

        ((EditText) server.findViewById(R.id.devices_add_input)).setText("12345678");
        click(server, R.id.accept_add_device);
        assertEquals("el número debe empezar por 00", toastText());
        assertTrue(server.isShowing());

        click(server, R.id.buttonScan);
        // The scan button starts CaptureActivity for a result; receiveResult hands back a
        // SCAN_RESULT extra as the scanner would, and the dialog's input shows it.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", RaspberryServer.ID));
        assertEquals(RaspberryServer.ID, ((EditText) server.findViewById(R.id.devices_add_input)).getText().toString());

        click(server, R.id.accept_add_device);
        // Linking both stores idServer in preferences and registers the link for USER on the
        // account stub.
        waitUntil(() -> RaspberryServer.ID.equals(prefs().getString("idServer", null)));
        assertEquals(RaspberryServer.ID, account.linkedServer(AccountServer.USER));
        assertEquals("Servidor asociado", toastText());
    }

    @Test
    public void rowSwitchTurnsTheConfigurationAndItsGadgetsOnAndOff() throws Exception {
        openConfigurations();
        configuration("Noche").findViewById(R.id.my_config_row_switch).performClick();
        // One tap switches both the stored configuration and its gadget 0100000001, so the wait
        // covers both.
        waitUntil(() -> stored("Noche").state.equals("1") && raspberry.gadget("0100000001").state.equals("1"));
        reload();
        assertTrue(((Switch) configuration("Noche").findViewById(R.id.my_config_row_switch)).isChecked());

        // A second tap on the row, now shown checked after the reload, turns both back to 0.
        configuration("Noche").findViewById(R.id.my_config_row_switch).performClick();
        waitUntil(() -> stored("Noche").state.equals("0") && raspberry.gadget("0100000001").state.equals("0"));
    }

    @Test
    public void deleteRemovesTheConfigurationAndClosesTheDialog() throws Exception {
        openConfigurations();
        configuration("Noche").findViewById(R.id.editConfigurationButton).performClick();
        // menu picks an item from the context menu that editConfigurationButton opens; delete then
        // asks for confirmation in a dialog.
        menu(R.id.contextMenuDelete);
        Dialog delete = dialog();
        click(delete, R.id.accept_delete);

        // The dialog closes when the request answers, so waiting on it also waits for the server
        // call.
        waitUntil(() -> !delete.isShowing());
        assertNull(stored("Noche"));
        assertFalse(rowNames(main, R.id.list_config).contains("Noche"));
    }

    /**
     * Toggles a gadget's checkbox on the create list, list_singleconfig, or on the edit list,
     * list_asignedNEW, whichever the current screen has; calling it twice on one gadget unticks it
     * again.
     */
    private void check(String gadget) {
        View row = row(main, screen().findViewById(R.id.list_singleconfig) != null ? R.id.list_singleconfig : R.id.list_asignedNEW, gadget);
        row.findViewById(R.id.my_singleconfig_check).performClick();
    }

    /** Fills the timer dialog through its pickers; a null end leaves the range switch off. */
    private void timer(int[] start, int[] end) {
        Dialog timer = dialog();
        pick(timer, R.id.dateStartIcon, R.id.hourStartIcon, start);
        if (end != null) {
            // rangeSelector turns on the end pickers, so it is clicked only when an end is given.
            timer.findViewById(R.id.rangeSelector).performClick();
            pick(timer, R.id.dateFinishIcon, R.id.hourFinishIcon, end);
        }
        click(timer, R.id.accept_timer);
    }

    /**
     * when holds year, month from 1 to 12, day, hour and minute; the month is lowered by one
     * because DatePickerDialog counts months from 0, and idling the looper lets the timer dialog
     * show the picked values.
     */
    private static void pick(Dialog timer, int dateButton, int hourButton, int[] when) {
        click(timer, dateButton);
        // At this point dialog() gives the picker the button just opened, not the timer dialog.
        DatePickerDialog date = (DatePickerDialog) dialog();
        date.updateDate(when[0], when[1] - 1, when[2]);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(timer, hourButton);
        TimePickerDialog hour = (TimePickerDialog) dialog();
        hour.updateTime(when[3], when[4]);
        hour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How the server writes a time picked on the phone, in UTC, to the minute. */
    private static String utc(int[] when) {
        // Uses the JVM default zone, as the pickers do, so a test that changes the default changes
        // the expected string too: START read in UTC gives "2030-05-10 21:30", and read in
        // Asia/Tokyo (UTC+9) it gives "2030-05-10 12:30"; seconds left over from getInstance fall
        // outside the format.
        Calendar local = Calendar.getInstance();
        local.set(when[0], when[1] - 1, when[2], when[3], when[4]);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(local.getTime());
    }

    private void openCreateScreen() throws Exception {
        openConfigurations();
        screen().findViewById(R.id.add_config_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stub holds four gadgets, so four rows mean the create screen has finished loading.
        waitUntil(() -> rowNames(main, R.id.list_singleconfig).size() == 4);
    }

    /**
     * Fields are year, month, day, hour and minute, as pick and utc read them; END is the next
     * morning, so the range ends after it starts.
     */
    private static final int[] START = {2030, 5, 10, 21, 30};
    private static final int[] END = {2030, 5, 11, 7, 15};

    @Test
    public void createChecksTheNameAndGadgetsThenSendsThemWithATimer() throws Exception {
        openCreateScreen();
        EditText name = screen().findViewById(R.id.singleConfigName);

        // Accepting with no name sets an error on the field, and accepting with a name but no
        // gadget ticked shows a toast, so both checks run before any gadget is ticked.
        screen().findViewById(R.id.accept_createConfig).performClick();
        assertEquals("No puede estar vacio", name.getError().toString());
        name.setText("Mañana");
        screen().findViewById(R.id.accept_createConfig).performClick();
        assertEquals("No se puede crear una configuración vacia", toastText());

        check("Luz salón");
        check("Enchufe cafetera");
        screen().findViewById(R.id.timerAdd).performClick();
        timer(START, END);
        screen().findViewById(R.id.accept_createConfig).performClick();

        waitUntil(() -> rowNames(main, R.id.list_config).contains("Mañana"));
        // The configuration can appear in the list before its timer is stored, so the end time is
        // awaited separately.
        waitUntil(() -> stored("Mañana").timer.end_time != null);
        // Only the two ticked gadgets are stored; startsWith lets the stored times carry seconds
        // after the minute.
        assertEquals(Arrays.asList("0100000001", "0300000002"), Arrays.asList(stored("Mañana").gadgets.toArray()));
        assertTrue(stored("Mañana").timer.start_time.startsWith(utc(START)));
        assertTrue(stored("Mañana").timer.end_time.startsWith(utc(END)));
    }

    @Test
    public void timerWithoutAnEndSendsNone() throws Exception {
        openCreateScreen();
        ((EditText) screen().findViewById(R.id.singleConfigName)).setText("Tarde");
        check("Enchufe televisión");
        screen().findViewById(R.id.timerAdd).performClick();
        timer(START, null);
        screen().findViewById(R.id.accept_createConfig).performClick();

        waitUntil(() -> stored("Tarde") != null && stored("Tarde").timer.start_time != null);
        assertTrue(stored("Tarde").timer.start_time.startsWith(utc(START)));
        // With the range switch left off, no end time is sent and the stub keeps null.
        assertNull(stored("Tarde").timer.end_time);
    }

    /**
     * Opens the edit screen from the row's context menu and waits until its list holds all four
     * gadgets, so later checks land on loaded rows.
     */
    private void edit(String configuration) throws Exception {
        configuration(configuration).findViewById(R.id.editConfigurationButton).performClick();
        menu(R.id.contextMenuEdit);
        waitUntil(() -> screen() != null && screen().findViewById(R.id.list_asignedNEW) != null
                && rowNames(main, R.id.list_asignedNEW).size() == 4);
    }

    /**
     * Reads only the edit list, so it works only while the edit screen is shown.
     */
    private boolean checked(String gadget) {
        return ((CheckBox) row(main, R.id.list_asignedNEW, gadget).findViewById(R.id.my_singleconfig_check)).isChecked();
    }

    @Test
    public void editChecksTheAssignedGadgetsAndSendsTheChanges() throws Exception {
        openConfigurations();
        edit("Noche");
        // The assigned gadgets are ticked after loading, so the first read waits.
        waitUntil(() -> checked("Luz salón"));
        assertFalse(checked("Enchufe televisión"));
        assertEquals("Noche", ((EditText) screen().findViewById(R.id.singleConfigNameNEW)).getText().toString());

        // Luz salón starts ticked, so this unticks it while Enchufe televisión gets ticked,
        // leaving 0300000001 alone.
        check("Luz salón");
        check("Enchufe televisión");
        ((EditText) screen().findViewById(R.id.singleConfigNameNEW)).setText("Noche larga");
        screen().findViewById(R.id.timerAddAsOrNot).performClick();
        timer(START, null);
        screen().findViewById(R.id.accept_createConfigNEW).performClick();

        // A changed name brings a rename toast.
        waitUntil(() -> "Configuración renombrada a Noche larga".equals(toastText()));
        waitUntil(() -> stored("Noche larga").timer.start_time != null);
        assertEquals(Collections.singletonList("0300000001"), Arrays.asList(stored("Noche larga").gadgets.toArray()));
        assertTrue(stored("Noche larga").timer.start_time.startsWith(utc(START)));
        waitUntil(() -> rowNames(main, R.id.list_config).contains("Noche larga"));
    }

    @Test
    public void editTimerShowsTheStoredTimesAndKeepsThemWhenAcceptedUntouched() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // With the default zone at UTC, the stored times show unchanged, so 19:45:29 reads 19:45;
        // finally restores the zone for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            stored("Noche").timer.start_time = "2031-03-02 19:45:29";
            stored("Noche").timer.end_time = "2031-03-02 23:30:29";
            openConfigurations();
            edit("Noche");
            screen().findViewById(R.id.timerAddAsOrNot).performClick();
            Dialog timer = dialog();
            assertEquals("19:45", ((EditText) timer.findViewById(R.id.hourStartData)).getText().toString());
            assertEquals("23:30", ((EditText) timer.findViewById(R.id.hourFinishData)).getText().toString());

            // Accepting without touching the pickers must keep the stored seconds, 29, which the
            // startsWith checks elsewhere do not cover.
            click(timer, R.id.accept_timer);
            screen().findViewById(R.id.accept_createConfigNEW).performClick();
            waitUntil(() -> screen().findViewById(R.id.list_config) != null);
            settle();
            assertEquals("2031-03-02 19:45:29", stored("Noche").timer.start_time);
            assertEquals("2031-03-02 23:30:29", stored("Noche").timer.end_time);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void editWithTheSameNameSendsNoRename() throws Exception {
        openConfigurations();
        edit("Noche");
        check("Enchufe cafetera");
        screen().findViewById(R.id.accept_createConfigNEW).performClick();

        waitUntil(() -> stored("Noche").gadgets.contains("0300000002"));
        waitUntil(() -> screen().findViewById(R.id.list_config) != null);
        // The sleep and the idle give a late rename toast time to appear before the test asserts
        // that none did.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("Configuración renombrada a Noche", toastText());
        assertNotNull(stored("Noche"));
    }

    private void scrollToEnd(int listId) {
        android.widget.ListView list = main.findViewById(listId);
        // Selecting the last item scrolls the ListView and makes it reuse row views, so a tick
        // tied to a reused view instead of to its gadget would show.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checksKeepWhenTheListScrolls() throws Exception {
        for (int i = 10; i < 30; i++) {
            // Twenty more gadgets, 0300000010 to 0300000029, make the list longer than the screen.
            raspberry.add(new RaspberryServer.Gadget("03000000" + i, "Enchufe " + i, "0", "192.168.1." + i));
        }
        openConfigurations();
        screen().findViewById(R.id.add_config_button).performClick();
        waitUntil(() -> screen().findViewById(R.id.list_singleconfig) != null && rowNames(main, R.id.list_singleconfig).contains("Luz salón"));
        ((EditText) screen().findViewById(R.id.singleConfigName)).setText("Todo");
        check("Luz salón");
        scrollToEnd(R.id.list_singleconfig);
        check("Enchufe 29");
        screen().findViewById(R.id.accept_createConfig).performClick();
        waitUntil(() -> rowNames(main, R.id.list_config).contains("Todo"));
        // Only the first and the last gadgets may be stored; a tick carried over by a reused row
        // would add another id.
        assertEquals(Arrays.asList("0100000001", "0300000029"), Arrays.asList(stored("Todo").gadgets.toArray()));

        configuration("Noche").findViewById(R.id.editConfigurationButton).performClick();
        menu(R.id.contextMenuEdit);
        waitUntil(() -> screen().findViewById(R.id.list_asignedNEW) != null && rowNames(main, R.id.list_asignedNEW).contains("Enchufe televisión"));
        check("Enchufe televisión");
        scrollToEnd(R.id.list_asignedNEW);
        check("Enchufe 28");
        screen().findViewById(R.id.accept_createConfigNEW).performClick();
        waitUntil(() -> screen().findViewById(R.id.list_config) != null);
        // Noche keeps 0100000001 and gains 0300000001 and 0300000028.
        assertEquals(Arrays.asList("0100000001", "0300000001", "0300000028"), Arrays.asList(stored("Noche").gadgets.toArray()));
    }

    @Test
    public void editUncheckedThenCheckedAgainKeepsTheGadget() throws Exception {
        openConfigurations();
        edit("Noche");
        waitUntil(() -> checked("Luz salón"));
        // Two clicks leave the box as it started, so the assigned gadget stays.
        check("Luz salón");
        check("Luz salón");
        screen().findViewById(R.id.accept_createConfigNEW).performClick();

        waitUntil(() -> screen().findViewById(R.id.list_config) != null);
        assertEquals(Collections.singletonList("0100000001"), Arrays.asList(stored("Noche").gadgets.toArray()));
    }

    @Test
    public void editTimerReopenedKeepsThePickedTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone other than UTC makes a faulty conversion on reopening show up as a changed start
        // time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            openConfigurations();
            edit("Noche");
            screen().findViewById(R.id.timerAddAsOrNot).performClick();
            timer(START, null);
            // Reopening the timer and accepting it untouched must keep the time picked the first
            // time.
            screen().findViewById(R.id.timerAddAsOrNot).performClick();
            click(dialog(), R.id.accept_timer);
            screen().findViewById(R.id.accept_createConfigNEW).performClick();

            waitUntil(() -> stored("Noche").timer.start_time != null);
            assertTrue(stored("Noche").timer.start_time.startsWith(utc(START)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void leavingBeforeTheAnswerCrashesNothing() throws Exception {
        openConfigurations();
        edit("Noche");
        check("Enchufe cafetera");
        screen().findViewById(R.id.accept_createConfigNEW).performClick();
        // Declining right after accepting leaves the screen before the server answers; the late
        // answer must cause no crash, and the list returns.
        screen().findViewById(R.id.decline_configNEW).performClick();
        settle();
        waitUntil(() -> stored("Noche").gadgets.contains("0300000002"));
        settle();
        assertNotNull(screen().findViewById(R.id.list_config));
    }

    @Test
    public void serverErrorsOnTheEditScreensCrashNothing() throws Exception {
        openCreateScreen();
        ((EditText) screen().findViewById(R.id.singleConfigName)).setText("Rota");
        check("Luz salón");
        // failingEndpoint makes the stub fail requests to that path; the create screen must stay
        // open.
        raspberry.failingEndpoint = "configurations/create.json";
        screen().findViewById(R.id.accept_createConfig).performClick();
        settle();
        assertNotNull(screen().findViewById(R.id.list_singleconfig));

        screen().findViewById(R.id.decline_config).performClick();
        settle();
        // The edit screen's load fails too, yet the update is still tried, and with updateGadgets
        // failing the gadget is not stored.
        raspberry.failingEndpoint = "configurations/editingConfiguration.json";
        edit("Noche");
        settle();
        check("Enchufe cafetera");
        raspberry.failingEndpoint = "configurations/updateGadgets.json";
        screen().findViewById(R.id.accept_createConfigNEW).performClick();
        settle();
        assertNotNull(screen().findViewById(R.id.list_asignedNEW));
        assertFalse(stored("Noche").gadgets.contains("0300000002"));
    }

    @Test
    public void listPollsOnceAfterComingBackFromTheAddScreen() throws Exception {
        openConfigurations();
        screen().findViewById(R.id.add_config_button).performClick();
        settle();
        screen().findViewById(R.id.decline_config).performClick();
        settle();
        waitUntil(() -> screen().findViewById(R.id.list_config) != null);

        // Clearing the recorded URIs limits the count to this reload; one singleIp request means
        // only one poll is left running after coming back from the add screen.
        account.requestUris.clear();
        reload();
        assertEquals(1, account.requestUris.stream().filter(uri -> uri.contains("singleIp.json")).count());
    }

    @Test
    public void serverErrorsOnTheListCrashNothing() throws Exception {
        openConfigurations();
        // Each list action in turn meets a failing endpoint; the delete dialog still closes, and
        // Noche stays stored.
        raspberry.failingEndpoint = "configurations/turnOnConfiguration.json";
        configuration("Noche").findViewById(R.id.my_config_row_switch).performClick();
        settle();
        stored("Noche").state = "1";
        reload();
        raspberry.failingEndpoint = "configurations/turnOffConfiguration.json";
        configuration("Noche").findViewById(R.id.my_config_row_switch).performClick();
        settle();
        raspberry.failingEndpoint = "configurations/delete.json";
        configuration("Noche").findViewById(R.id.editConfigurationButton).performClick();
        menu(R.id.contextMenuDelete);
        Dialog delete = dialog();
        click(delete, R.id.accept_delete);
        waitUntil(() -> !delete.isShowing());
        assertNotNull(stored("Noche"));

        // The list load fails first on the Raspberry's configurations, then on the account's
        // singleIp, then on userServer when the menu is opened again; with the Raspberry stub
        // restored, the list still shows Noche.
        raspberry.failingEndpoint = "configurations/configurations.json";
        reload();
        account.failingEndpoint = "switchome/singleIp.json";
        reload();
        raspberry.failingEndpoint = null;
        account.failingEndpoint = "switchome/userServer.json";
        main.findViewById(R.id.menu_configurations).performClick();
        settle();
        assertTrue(rowNames(main, R.id.list_config).contains("Noche"));
    }
}
