/*
 * Launcher step that prepares the process and hands over to LoginActivity. It fills the static
 * package and device fields and fetches the blocked and allowed host lists from the backend. Those
 * lists are stored as comma-separated strings. The first time only, it registers the device
 * through Connection. getExternalDomain runs each request on a background thread, but onCreate
 * waits on it with get(), so the screen waits until both requests finish or fail.
 * DEVICE_REGISTERED in PreferenceConnector's file keeps registration from being sent again until
 * the preferences are cleared.
 */
package idn.dewa.wlb2c.talenta88;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import idn.dewa.wlb2c.talenta88.utils.PreferenceConnector;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity {

    /**
     * These static fields stay null until onCreate has run in the current process.
     */
    public static String PACKAGENUMBER;
    public static String PACKAGENAME;
    public static String PACKAGE;
    public static String UID;

    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PACKAGENUMBER = "905";
        PACKAGENAME = getString(R.string.app_name);
        PACKAGE = getPackageName();
        // ANDROID_ID is the platform's per-device id string; it is joined into each registration
        // value below.
        UID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // BrowseActivity splits these on commas
        try {
            // execute().get() blocks until the request returns; a failed request yields "", which
            // hostList turns into "" as well.
            PreferenceConnector.writeString(this, "BLOCKED_DOMAIN", hostList(new getExternalDomain().execute("blocked").get()));
            PreferenceConnector.writeString(this, "ALLOWED_DOMAIN", hostList(new getExternalDomain().execute("allowed").get()));
        } catch (InterruptedException | ExecutionException e) {
            // If the wait fails, any key not yet written keeps its earlier value.
            e.printStackTrace();
        }

        if (!PreferenceConnector.readBoolean(this, "DEVICE_REGISTERED", false)) {
            Connection connection = new Connection();
            connection.RegisterDevice(UID);
            // Each value carries the device id after an ampersand, e.g. a model M on device-1
            // gives "M&device-1".
            connection.RegisterDeviceType(Build.MODEL + "&" + UID);
            connection.RegisterDeviceLocation(TimeZone.getDefault().getID() + "&" + UID);
            connection.RegisterAPILocation(Locale.getDefault().getCountry() + "&" + UID);
            // The flag is set once the four calls return; their results are not checked here.
            PreferenceConnector.writeBoolean(this, "DEVICE_REGISTERED", true);
        }

        startActivity(new Intent(this, LoginActivity.class));
        // finish drops this screen from the back stack, so back from the sign-in screen does not
        // come here.
        finish();
    }

    /**
     * Turns a JSON array of host strings into a comma list, e.g. ["a.example","b.example"] joins
     * to "a.example","b.example" and loses its quotes to become a.example,b.example. Text that is
     * not an array, including "", gives "".
     */
    private static String hostList(String json) {
        try {
            return new JSONArray(json).join(",").replace("\"", "");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Returns the backend's host list of the type given (poker when none is), or "" when the
     * request fails.
     */
    @SuppressLint("StaticFieldLeak")
    public static class getExternalDomain extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // No argument means the poker list.
            String type = params.length == 0 ? "poker" : params[0];
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://api.backend.example/external/domain.php?id=905&type=" + type)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                // The whole body is returned as text, and try-with-resources closes the response
                // afterwards.
                return response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after an IOException, so a network failure gives "".
            return "";
        }
    }
}
