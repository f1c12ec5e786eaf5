/*
 * Robolectric tests of the sign-in screen: each test gets a LoginActivity from AppFlow.startApp,
 * drives its views by id, and checks stored preferences, dialog messages and the activities it
 * starts. Two helpers read a TextView's text and the message of the latest alert dialog.
 * getNextStartedActivity removes the intent it returns from the shadow's queue, so each read sees
 * only activities started after the previous read. BackendServer is shared static state, so the
 * test that stops it restarts it in a finally block.
 */
package idn.dewa.wlb2c.talenta88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.livechatinc.inappchat.ChatWindowActivity;

import idn.dewa.wlb2c.talenta88.utils.PreferenceConnector;
import idn.dewa.wlb2c.talenta88.utils.SecureHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The cast to TextView also covers EditText and CheckBox, which are TextView subclasses, so
     * one helper reads every field checked here.
     */
    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Reads the most recently shown dialog, so a test that fails twice sees only the second
        // message.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void screenLoadsTheConfigAndShowsTheVersion() throws Exception {
        LoginActivity login = AppFlow.startApp();

        // Mode 0 is Context.MODE_PRIVATE; the test expects the app to have stored these values by
        // the time startApp returns.
        SharedPreferences external = login.getSharedPreferences("external_data", 0);
        assertEquals("11223344", external.getString("live_chat_license", null));
        assertEquals("Talenta88App/1.0 (Android)", external.getString("user_agent", null));
        assertEquals("Versi 1.0", text(login, R.id.txt_version));
    }

    @Test
    public void rightCredentialsOpenBrowseWithTheServerData() throws Exception {
        // Signs in with the pair the backend accepts; the started intent must be BrowseActivity.
        LoginActivity login = AppFlow.signIn(AppFlow.startApp(), "demo", "rahasia88");

        Intent browse = shadowOf(login).getNextStartedActivity();
        assertEquals(BrowseActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals("demo", browse.getStringExtra("Username"));
        // loginprompt is a JSON string whose username matches the data object that BackendServer
        // puts in a successful login answer.
        assertEquals("demo", new JSONObject(browse.getStringExtra("loginprompt")).getString("username"));
        // The sign-in screen finishes itself after starting the browse screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongCredentialsOrNoServerShowTheMessageAndTheForm() throws Exception {
        LoginActivity login = AppFlow.signIn(AppFlow.startApp(), "demo", "salah");

        // The server's message is shown exactly as sent, while the connection error and
        // empty-field messages below are expected in upper case.
        assertEquals("Nama pengguna atau kata sandi salah", dialogMessage());
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_login).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The finally block restarts the server, so a failed assertion here doesn't leave later
        // tests without a backend.
        BackendServer.stop();
        try {
            AppFlow.signIn(login, "demo", "rahasia88");
            // With no server, the error comes from the err_connection resource, upper-cased, and
            // the form stays visible.
            assertEquals(login.getString(R.string.err_connection).toUpperCase(), dialogMessage());
            assertEquals(View.VISIBLE, login.findViewById(R.id.layout_login).getVisibility());
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            BackendServer.start();
        }
    }

    @Test
    public void emptyUsernameThenEmptyPasswordEachShowTheirDialog() throws Exception {
        // Both fields are empty but only the username message appears, so the username is checked
        // before the password.
        LoginActivity login = AppFlow.signIn(AppFlow.startApp(), "", "");
        assertEquals("NAMA PENGGUNA BELUM DIISI", dialogMessage());

        ((EditText) login.findViewById(R.id.edit_userid)).setText("demo");
        // Pressing Enter in the password field runs the same checks as signing in; the password is
        // still empty, so its own message appears.
        login.findViewById(R.id.edit_password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("KATA SANDI BELUM DIISI", dialogMessage());
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_login).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberMeFillsThePasswordUntilTheDueDateAndUntickingDeletesIt() throws Exception {
        LoginActivity login = AppFlow.startApp();
        // Ticking remember me before signing in makes the next start fill in both fields.
        login.findViewById(R.id.checkbox_remember_me).performClick();
        AppFlow.signIn(login, "demo", "rahasia88");

        LoginActivity again = AppFlow.startApp();
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_remember_me)).isChecked());
        assertEquals("demo", text(again, R.id.edit_userid));
        assertEquals("rahasia88", text(again, R.id.edit_password));

        // The due date is stored as a millisecond string. Dividing the remaining time by
        // 86,400,000 ms per day and rounding gives days; for example, 604,790,000 ms gives 6.9999,
        // which rounds to 7.
        long dueDate = Long.parseLong(PreferenceConnector.readString(again, "REMEMBER_DUE_DATE", ""));
        assertEquals(7, Math.round((dueDate - System.currentTimeMillis()) / 86_400_000.0));
        // A due date one millisecond in the past makes the next start leave the password field
        // empty.
        PreferenceConnector.writeString(again, "REMEMBER_DUE_DATE", String.valueOf(System.currentTimeMillis() - 1));
        assertEquals("", text(AppFlow.startApp(), R.id.edit_password));

        // again still has the box ticked, so this click unticks it; signing in unticked leaves
        // empty stored credentials for demo.
        again.findViewById(R.id.checkbox_remember_me).performClick();
        AppFlow.signIn(again, "demo", "rahasia88");
        assertEquals("", new SecureHelper(again).getCredentials("demo"));
    }

    @Test
    public void showPasswordUnmasksAndMasksTheField() throws Exception {
        LoginActivity login = AppFlow.startApp();
        EditText password = login.findViewById(R.id.edit_password);

        // The first click switches to plain text and the second switches back to the password
        // mask.
        login.findViewById(R.id.check_show_pass).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        login.findViewById(R.id.check_show_pass).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void forgottenPasswordOpensLiveChatAndRegisterOpensTheRegisterPage() throws Exception {
        LoginActivity login = AppFlow.startApp();

        // The chat screen gets the same license the first test finds stored under
        // live_chat_license.
        login.findViewById(R.id.txt_forget_password).performClick();
        Intent chat = shadowOf(login).getNextStartedActivity();
        assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("11223344", chat.getStringExtra("KEY_LICENCE_NUMBER"));

        login.findViewById(R.id.txt_register).performClick();
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(SingleBrowser.class.getName(), register.getComponent().getClassName());
        assertEquals("https://daftar.talenta88.example/register", register.getStringExtra("url"));
    }

    @Test
    public void backEndsTheApp() throws Exception {
        LoginActivity login = AppFlow.startApp();
        // Back both finishes the screen and kills the app's own process; ShadowProcess records the
        // kill instead of ending the test JVM.
        login.onBackPressed();

        assertTrue(login.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
