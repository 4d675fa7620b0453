/*
 * Drives the app only through what a user touches, using next to hand control from one activity to
 * the following one. next waits until an activity calls startActivity, then builds the started
 * activity from that same Intent. waitUntil pumps the main looper, where the Retrofit callbacks
 * are posted, between short sleeps until a view condition holds. print and printTexts then walk
 * the content view depth-first and write one line for each visible, non-empty text.
 */
package com.ralvadex.iotgroup.swithome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvadex.iotgroup.swithome.Login.LauncherActivity;
import com.ralvadex.iotgroup.swithome.stubs.AccountServer;
import com.ralvadex.iotgroup.swithome.stubs.RaspberryServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user would, with Robolectric as its Android host and the stand-in servers
 * from stubs/ serving it: LauncherActivity opens, the stand-in user signs in through the login
 * screen's own fields and button, and every screen reached is printed with its title and texts.
 * Run it with `mvn -q test -Dtest=AppStart`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        RaspberryServer raspberry = new RaspberryServer();
        AccountServer account = new AccountServer(raspberry, true).usingAsProxy();
        System.out.println("Account server stand-in on " + account.address() + " (through its HTTPS tunnel), Raspberry stand-in on "
                + raspberry.address());
        try {
            // setup runs create, start and resume, so the launcher has already done its start-up
            // work.
            Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            print(launcher);
            Activity login = next(launcher);
            print(login);
            ((EditText) login.findViewById(R.id.login_name)).setText(AccountServer.USER);
            ((EditText) login.findViewById(R.id.login_pass)).setText(AccountServer.PASSWORD);
            System.out.println("Signing in as " + AccountServer.USER + " with the login button");
            login.findViewById(R.id.login_button).performClick();
            Activity main = next(login);
            ListView devices = main.findViewById(R.id.list_devices);
            // Rows appear only after getUserServer, getServerIP and checkDevices have all
            // answered.
            waitUntil(() -> devices.getChildCount() > 0);
            print(main);
            System.out.println("Opening the configurations");
            main.findViewById(R.id.menu_configurations).performClick();
            // Until the configurations fragment's view is in place the list is not found at all,
            // hence the null check.
            waitUntil(() -> main.findViewById(R.id.list_config) != null
                    && ((ListView) main.findViewById(R.id.list_config)).getChildCount() > 0);
            print(main);
        } finally {
            // Runs in finally, so both servers are stopped even when a wait times out.
            account.stop();
            raspberry.stop();
        }
    }

    /** Waits for the activity that the given one starts and returns it, created and shown. */
    static Activity next(Activity from) throws InterruptedException {
        // peek leaves the Intent queued; getNextStartedActivity then takes it off.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Passing the Intent gives the new activity the same extras the app set.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main thread's queued work, which the servers' answers land in, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with 10 ms sleeps come to about 5 s, plus the time the queued work itself
        // takes.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the app did not get there in 5 s");
    }

    private static void print(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName() + ": \"" + activity.getTitle() + "\""
                + (activity.isFinishing() ? " (finished)" : ""));
        printTexts(activity.getWindow().getDecorView().findViewById(android.R.id.content), "   ");
    }

    private static void printTexts(View view, String indent) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Falls back to the hint in brackets when the text is empty, or to nothing when there
            // is no hint either.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (view instanceof CompoundButton) {
                // A checked switch with no text prints "(on)", because the trim removes the
                // leading space.
                shown = (shown + (((CompoundButton) view).isChecked() ? " (on)" : " (off)")).trim();
            }
            if (!shown.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
