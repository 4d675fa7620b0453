package com.ralvadex.iotgroup.swithome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralvadex.iotgroup.swithome.Login.LauncherActivity;
import com.ralvadex.iotgroup.swithome.Main.MainInitialActivity;
import com.ralvadex.iotgroup.swithome.data.remote.RetrofitClient;
import com.ralvadex.iotgroup.swithome.stubs.AccountServer;
import com.ralvadex.iotgroup.swithome.stubs.RaspberryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Runs the app from its start against fresh stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected RaspberryServer raspberry;
    protected AccountServer account;

    @Before
    public void startServers() throws Exception {
        raspberry = new RaspberryServer();
        account = new AccountServer(raspberry, true).usingAsProxy();
    }

    @After
    public void stopServers() throws InterruptedException {
        account.stop();
        raspberry.stop();
        // The app's calls and connections end with the servers, as they would with the app's process,
        // so that none is left to the next test
        okhttp3.OkHttpClient client = appClient();
        client.dispatcher().cancelAll();
        // Cancelled calls may still be running; the wait lets them end before the next test
        // starts.
        waitUntil(() -> client.dispatcher().runningCallsCount() == 0);
        // Drops pooled connections to the stopped servers so the next test opens new ones.
        client.connectionPool().evictAll();
    }

    /** The HTTP client under the app's one Retrofit, which every screen's calls go through. */
    private static okhttp3.OkHttpClient appClient() {
        // getClient returns the one Retrofit already built; the argument only counts if none
        // exists yet.
        return (okhttp3.OkHttpClient) RetrofitClient.getClient("").callFactory();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** From the launcher through the login screen, as the stand-in user, to the loaded devices list. */
    protected MainInitialActivity signIn() throws Exception {
        MainInitialActivity main = mainScreen();
        // Waiting for rows then settling also lets the other calls of the same pass, such as the
        // beacon list, finish.
        waitUntil(() -> !rowNames(main, R.id.list_devices).isEmpty());
        settle();
        return main;
    }

    /** From the launcher through the login screen, as the stand-in user, to the main screen. */
    protected MainInitialActivity mainScreen() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        android.app.Activity login = AppStart.next(launcher);
        ((EditText) login.findViewById(R.id.login_name)).setText(AccountServer.USER);
        ((EditText) login.findViewById(R.id.login_pass)).setText(AccountServer.PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        return (MainInitialActivity) AppStart.next(login);
    }

    protected static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        AppStart.waitUntil(condition);
    }

    /** Waits until the app's calls are answered and the answers handled. */
    protected static void settle() throws InterruptedException {
        okhttp3.Dispatcher calls = appClient().dispatcher();
        // Both must hold: a call may have answered while its callback still waits on the main
        // thread.
        waitUntil(() -> calls.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Lets the screens' 2500 ms reload run once, and waits for its answers. */
    protected static void reload() throws InterruptedException {
        // Moves the paused main clock on 2500 ms, so a run posted with that delay fires exactly
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        settle();
    }

    /** The first text of each row of the list that the activity shows under that id. */
    protected static List<String> rowNames(android.app.Activity activity, int listId) {
        List<String> names = new ArrayList<>();
        ListView list = activity.findViewById(listId);
        // A list not on screen yields no names rather than failing.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(firstText(list.getChildAt(i)));
        }
        return names;
    }

    protected static View row(android.app.Activity activity, int listId, String name) {
        ListView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(firstText(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + rowNames(activity, listId));
    }

    /**
     * Depth-first, the first non-empty text wins; a row with no text gives "".
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (!(view instanceof android.view.ViewGroup)) {
            return "";
        }
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            String text = firstText(group.getChildAt(i));
            if (!text.isEmpty()) {
                return text;
            }
        }
        return "";
    }

    /** Picks an item of the popup menu on screen. */
    protected static void menu(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly, as a tap on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the toast on screen, a plain one or one with the app's own toast layout. */
    protected static String toastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A toast with the app's layout carries its text in the toastapp view; a plain one is read
        // from ShadowToast.
        TextView custom = toast.getView() == null ? null : toast.getView().findViewById(R.id.toastapp);
        return custom != null ? custom.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int buttonId) {
        dialog.findViewById(buttonId).performClick();
        // Idling runs what the click queued on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
