/*
 * Test helpers that drive the real activities under Robolectric against BackendServer. startApp
 * starts the server, fixes ANDROID_ID to device-1, runs MainActivity and follows its intent to
 * LoginActivity. signIn types into the login fields, taps sign in and lets the main looper run two
 * seconds of posted work. browse chains both for the demo account and builds the BrowseActivity
 * that sign-in started. awaitReceived polls the server, because its requests arrive on other
 * threads.
 */
package idn.dewa.wlb2c.talenta88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;

/**
 * Walks the app from its launcher, as a person would, against the backend stand-in.
 */
final class AppFlow {

    private AppFlow() {
    }

    /**
     * The sign-in screen that the launcher opens.
     */
    static LoginActivity startApp() throws Exception {
        BackendServer.start();
        // ANDROID_ID is set before MainActivity runs so its UID, and every registration value
        // built from it, is device-1.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity finishes itself once it has started the sign-in screen.
        assertTrue(main.isFinishing());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, login).setup().get();
    }

    static LoginActivity signIn(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.edit_userid)).setText(username);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_sign_in).performClick();
        // idleFor advances the looper clock by two seconds, so work posted with a delay after the
        // click also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return login;
    }

    /**
     * The browse screen that a right sign-in opens.
     */
    static BrowseActivity browse() throws Exception {
        LoginActivity login = signIn(startApp(), "demo", "rahasia88");
        // getNextStartedActivity hands out each started intent once, so this is the intent that
        // sign-in produced.
        return Robolectric.buildActivity(BrowseActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    static String nextStarted(Activity activity) {
        // Consumes the next started intent, so successive calls see successive starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Waits until the backend stand-in holds at least count bodies posted to the path.
     */
    static List<String> awaitReceived(String path, int count) throws InterruptedException {
        // The deadline is 10 seconds expressed in nanoseconds.
        long end = System.nanoTime() + 10_000_000_000L;
        while (BackendServer.received(path).size() < count && System.nanoTime() < end) {
            // Polls every 20 ms; when time runs out the list is returned as it stands without
            // failing here, so the caller's assertion reports the shortfall.
            Thread.sleep(20);
        }
        return BackendServer.received(path);
    }
}
