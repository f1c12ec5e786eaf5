/*
 * Each screen is set up from the intent the previous one started, until a screen starts nothing,
 * so activity ends as the last screen reached. print walks the window's view tree depth first and
 * prints each visible TextView that has text or a hint.
 */
package idn.dewa.wlb2c.talenta88;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * Starts the app (see README): the backend stand-in, then the manifest's launcher intent,
 * followed to the screen it reaches, which it prints. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so the start follows the same entry as a
        // device launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        while (intent != null) {
            // setup runs the activity through create, start and resume, which is when the screens
            // here start the next one.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("Screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        // Counts every body posted to the device endpoint since the server started.
        System.out.println("Device registrations the backend received: " + BackendServer.received("/external/mime_device.php").size());
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree, so text inside a hidden layout is
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean empty = text.getText().length() == 0;
            // An empty field prints its hint in brackets; an empty view without a hint prints
            // nothing.
            if (!empty || text.getHint() != null) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + (empty ? "[" + text.getHint() + "]" : text.getText()));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
