/*
 * Checks start-up routing, sign in and the main screen against the account stub. launch builds
 * LauncherActivity, waits until it finishes and returns the intent it started, so each case is
 * told apart by the activity that intent names. The other tests sign in through the base class or
 * the login form, then read the token preference, the account stub's recorded URIs and the rows of
 * the current list.
 */
package com.ralvadex.iotgroup.swithome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ralvadex.iotgroup.swithome.Configuration.ConfigurationFragment;
import com.ralvadex.iotgroup.swithome.Devices.DevicesFragment;
import com.ralvadex.iotgroup.swithome.Login.LauncherActivity;
import com.ralvadex.iotgroup.swithome.Login.MainActivity;
import com.ralvadex.iotgroup.swithome.Main.MainInitialActivity;
import com.ralvadex.iotgroup.swithome.stubs.AccountServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Start-up routing, sign in, the main screen and the devices list. */
public class StartTest extends AppTestBase {

    /**
     * The launcher finishes itself once it has chosen the next screen; the returned intent names
     * that screen.
     */
    private Intent launch() throws InterruptedException {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitUntil(launcher::isFinishing);
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void launcherRoutesByTheStoredToken() throws Exception {
        // No token leads to login, the token from signIn leads to the main screen, an unknown
        // token leads back to login, and so does any token while the account stub is stopped.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());

        signIn();
        assertEquals(MainInitialActivity.class.getName(), launch().getComponent().getClassName());

        prefs().edit().putString("token", "caducado").commit();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());

        account.stop();
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void signInStoresTheTokenAndListsTheGadgets() throws Exception {
        MainInitialActivity main = signIn();

        assertEquals(AccountServer.USER, account.userOf(prefs().getString("token", null)));
        // The password must appear in no requested URI.
        assertTrue(account.requestUris.stream().noneMatch(uri -> uri.contains(AccountServer.PASSWORD)));
        assertEquals("Mis dispositivos", main.getTitle());
        // The rows follow the stub's four gadgets in this order.
        assertEquals(Arrays.asList("Luz salón", "Luz entrada", "Enchufe televisión", "Enchufe cafetera"),
                rowNames(main, R.id.list_devices));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_name)).setText(AccountServer.USER);
        ((EditText) login.findViewById(R.id.login_pass)).setText("otra");
        login.findViewById(R.id.login_button).performClick();

        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        // A failed sign-in starts no activity and stores no token.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertNull(prefs().getString("token", null));
    }

    @Test
    public void mainScreenSwitchesBetweenDevicesAndConfigurations() throws Exception {
        MainInitialActivity main = signIn();

        main.findViewById(R.id.menu_configurations).performClick();
        waitUntil(() -> rowNames(main, R.id.list_config).contains("Noche"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout) instanceof ConfigurationFragment);

        main.findViewById(R.id.menu_devices).performClick();
        waitUntil(() -> rowNames(main, R.id.list_devices).size() == 4);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout) instanceof DevicesFragment);
    }

    @Test
    public void devicesListReloadsSoServerChangesShow() throws Exception {
        MainInitialActivity main = signIn();

        // The rename is made on the stub, and the list shows it only after a reload.
        raspberry.gadget("0300000002").name = "Enchufe horno";
        reload();

        waitUntil(() -> rowNames(main, R.id.list_devices).contains("Enchufe horno"));
    }
}
