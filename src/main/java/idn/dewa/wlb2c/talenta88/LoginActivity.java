/*
 * Runs the sign-in screen: it fills the form from stored preferences, fetches a remote JSON
 * configuration during creation and caches its live chat and user agent values in the
 * "external_data" preferences. The sign-in button and the Enter key on the password field share
 * one path: check both fields are filled, swap the form for a loading view, then run LoginFunc two
 * seconds later. LoginFunc asks Connection for a response up to five times, then either shows the
 * server's refusal message or stores remember-me data and the username and opens BrowseActivity.
 * The REMEMBER_ME flag written by the checkbox is read back on the next creation to restore the
 * checkbox and the saved password.
 */
package idn.dewa.wlb2c.talenta88;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.livechatinc.inappchat.ChatWindowActivity;

import idn.dewa.wlb2c.talenta88.utils.PreferenceConnector;
import idn.dewa.wlb2c.talenta88.utils.SecureHelper;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read from the launching intent's "urlinpos" extra; stays null when the intent carries no
     * extras.
     */
    private String urlinpos;
    /**
     * user_agent, livechat_url, register and livechat_license are filled from the remote
     * configuration in onCreate and stay null if that fetch or parse fails.
     */
    private String user_agent;

    private PackageInfo packageInfo;
    private ConstraintLayout layout_login;
    private ProgressBar loading_login;
    private TextView txt_connect_server;
    private TextView txt_version;

    private Button btn_sign_in;

    private AppCompatCheckBox checkbox_remember_me;
    private AppCompatCheckBox checkbox_show_pass;

    private EditText edit_password;

    private EditText edit_userid;
    private String livechat_url;

    /**
     * Parsed configuration response, or null when the background request failed or was
     * interrupted.
     */
    private JSONObject json_data;
    private String register;

    private TextView txt_forget_password;
    private TextView txt_register;
    private String livechat_license;
    private TextView txt_fingerprint;
    /**
     * Stored username shown in the user field and sent as the chat visitor name; updateUsername
     * refreshes it after a successful login.
     */
    private String username;

    /**
     * Keeps the remembered credentials and the remember-me preference and due date.
     */
    private SecureHelper secureHelper;
    private Context mContext;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flag is set before setContentView so the layout is inflated full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.login_activity);
        mContext = this;
        secureHelper = new SecureHelper(mContext);
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            this.urlinpos = b.getString("urlinpos");
        }

        this.packageInfo = null;
        try {
            // If the lookup throws, packageInfo keeps the null assigned just above.
            this.packageInfo = this.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.layout_login = this.findViewById(R.id.layout_login);
        this.loading_login = this.findViewById(R.id.loading_login);
        this.txt_connect_server = this.findViewById(R.id.txt_connect_server);
        this.txt_forget_password = this.findViewById(R.id.txt_forget_password);
        this.txt_register = this.findViewById(R.id.txt_register);
        this.txt_version = this.findViewById(R.id.txt_version);
        this.edit_password = this.findViewById(R.id.edit_password);

        this.edit_userid = this.findViewById(R.id.edit_userid);
        this.btn_sign_in = this.findViewById(R.id.btn_sign_in);
        this.checkbox_remember_me = this.findViewById(R.id.checkbox_remember_me);
        this.checkbox_show_pass = this.findViewById(R.id.check_show_pass);

        getString(R.string.login_with_fingerprint);
        String forgetPassText = getString(R.string.login_forget_password);
        getString(R.string.login_register);
        // Html.fromHtml renders the markup inside the string resource rather than showing it as
        // raw text.
        this.txt_forget_password.setText(Html.fromHtml(forgetPassText));

        // Starting state: the form is visible, and the spinner and the connecting text stay hidden
        // until a sign-in starts.
        this.layout_login.setVisibility(View.VISIBLE);
        this.loading_login.setVisibility(View.GONE);
        this.txt_connect_server.setVisibility(View.GONE);
        this.txt_version.setText(getString(R.string.splash_version, this.packageInfo.versionName));

        // Must run before the check below so the checkbox reflects REMEMBER_ME; on first run it
        // also writes a false remember preference through secureHelper.
        validateRememberMe();
        if(PreferenceConnector.readBoolean(this, "REMEMBER_ME", false)) {
            String savedUsername = PreferenceConnector.readString(this, "USERNAME", "");
            // The saved password is looked up by the stored username, so it only matches the
            // account last saved.
            String savedPassword = secureHelper.getCredentials(savedUsername);
            this.edit_password.setText(savedPassword);
        }

        username = getUserName();
        this.edit_userid.setText(username);

        // Only an Enter ACTION_DOWN is consumed (returns true), so no newline reaches the field;
        // every other key event, Enter's ACTION_UP included, returns false and is handled
        // normally.
        this.edit_password.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                if (Objects.equals(edit_userid.getText().toString(), "")) {
                    LoginActivity.this.loginResponseDialog(LoginActivity.this.getResources().getString(R.string.err_username_empty));
                } else if (Objects.equals(edit_password.getText().toString(), "")) {
                    LoginActivity.this.loginResponseDialog(LoginActivity.this.getResources().getString(R.string.err_password_empty));
                } else {
                    LoginActivity.this.loading_login.setVisibility(View.VISIBLE);
                    LoginActivity.this.txt_connect_server.setVisibility(View.VISIBLE);
                    LoginActivity.this.layout_login.setVisibility(View.GONE);
                    View v = this.getCurrentFocus();
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // The two second delay lets the loading view draw before LoginFunc runs its
                    // requests on the main thread.
                    new Handler().postDelayed(this::LoginFunc, 2000L);
                }
                return true;
            } else {
                return false;
            }
        });

        json_data = null;
        try{
            // get() blocks onCreate until the background request ends; an interrupt or failure
            // leaves json_data null.
            json_data = new LoginActivity.getUrl().execute().get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        if (json_data != null) {
            try {
                // getString throws on the first missing key, so every field after it stays null;
                // for example, with no "livechat_url" the fields register and user_agent also stay
                // null.
                livechat_license = json_data.getString("livechat_license");
                livechat_url = json_data.getString("livechat_url");
                register = json_data.getString("register");
                user_agent = json_data.getString("user_agent");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Written even when values are null; Android's SharedPreferences.Editor treats putString
        // with null as removing that key.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("external_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("live_chat_license", livechat_license);
        editor.putString("livechat_url", livechat_url);
        editor.putString("user_agent", user_agent);
        editor.apply();

        // The forget-password link opens the LiveChat window with group "0", the fetched license
        // and the stored username as visitor name.
        this.txt_forget_password.setOnClickListener(view -> {
            Intent intent = new Intent(LoginActivity.this, ChatWindowActivity.class);
            intent.putExtra("KEY_GROUP_ID","0");
            intent.putExtra("KEY_LICENCE_NUMBER", livechat_license);
            intent.putExtra("KEY_VISITOR_NAME",username);
            intent.putExtra("talenta88","Android App");

            startActivity(intent);
        });

        // Opens the fetched register URL in SingleBrowser with request code 0.
        this.txt_register.setOnClickListener(view -> {
            Intent intent = new Intent(LoginActivity.this, SingleBrowser.class);
            intent.putExtra("url",register);
            startActivityForResult(intent,0);
        });

        this.btn_sign_in.setOnClickListener(this);
        this.checkbox_remember_me.setOnClickListener(this);
        // Toggles between plain and masked display of the password without changing its text.
        this.checkbox_show_pass.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if(isChecked) {
                edit_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                edit_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        });
    }

    /**
     * Returns "" when no username has been stored.
     */
    private String getUserName() {
        return PreferenceConnector.readString(this, "USERNAME", "");
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs on the main thread, posted from the sign-in paths after both fields were checked
     * non-empty.
     */
    private void LoginFunc() {
        InputMethodManager imm;
        View v = this.getCurrentFocus();
        if (v != null) {
            imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        String username = this.edit_userid.getText().toString();
        String password = this.edit_password.getText().toString();
        this.loading_login.setVisibility(View.VISIBLE);
        this.txt_connect_server.setVisibility(View.VISIBLE);

        // Positions are fixed: 0 to 2 hold the package constants from MainActivity, 3 the
        // username, 4 the password and 5 the UID.
        String[] client = new String[6];
        client[0] = MainActivity.PACKAGENUMBER;
        client[1] = MainActivity.PACKAGENAME;
        client[2] = MainActivity.PACKAGE;
        client[3] = username;
        client[4] = password;
        client[5] = MainActivity.UID;

        JSONObject obj = null;
        boolean check = true;
        int attempt = 0;
        Connection conf = new Connection();
        // Ask the server up to five times; with no response the form comes back with an error
        while(check) {
            // attempt is pre-incremented, so calls 1 to 5 reach the server and the sixth pass
            // gives up; a null result and a thrown exception each use one attempt, with no pause
            // between them.
            if (++attempt > 5) {
                this.layout_login.setVisibility(View.VISIBLE);
                this.loading_login.setVisibility(View.GONE);
                this.txt_connect_server.setVisibility(View.GONE);
                loginResponseDialog(getString(R.string.err_connection));
                return;
            }
            try {
                obj = conf.getConfiguration(client);
                if (obj != null) {
                    check = false;
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d("TAG", "LoginFunc: " + obj);
        boolean failed = false;
        try{
            // The server reports a refused sign-in as "success": "false"
            failed = Objects.equals(obj.getString("success"), "false");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // On refusal the form is restored and the server's "msg" is shown as sent, unlike
        // loginResponseDialog, which uppercases its text.
        String cap = "";
        if (failed) {
            try{
                cap = obj.getString("msg");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            this.layout_login.setVisibility(View.VISIBLE);
            this.loading_login.setVisibility(View.GONE);
            this.txt_connect_server.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(cap).setCancelable(false).setPositiveButton("OK", (dialog, id) -> dialog.cancel());
            builder.create().show();
        } else {
            // Stays "" if the response has no "data" key; the exception is only logged.
            String data = "";
            try {
                data = obj.getString("data");
            } catch (Exception e) {
                e.printStackTrace();
            }

            LoginAct(username);

            // Checked box saves credentials; otherwise, with fingerprint login active the stored
            // credentials are kept and only the remember preference is cleared, and without it all
            // secure data is deleted.
            if(checkbox_remember_me.isChecked()) {
                rememberMe(username,password);
            } else if(PreferenceConnector.readBoolean(mContext, "FINGERPRINT_ACTIVE", false)) {
                secureHelper.updateRememberPref(false,"",0);
            } else {
                secureHelper.deleteData();
            }

            Intent intent = new Intent(LoginActivity.this, BrowseActivity.class);
            intent.putExtra("loginprompt", data);
            intent.putExtra("Username", username);
            intent.putExtra("Password", password);
            LoginAct(username);
            // USERNAME is rewritten only after rememberMe, which compares against the previous
            // login's username to detect a change of account.
            updateUsername(username);
            // The screen finishes before BrowseActivity opens, and the zero transition values turn
            // the animation off.
            finish();
            startActivityForResult(intent,0);
            overridePendingTransition(0,0);
        }

    }

    /**
     * Uppercases the message; the dialog can't be dismissed by back or an outside tap, only by OK.
     */
    private void loginResponseDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message.toUpperCase()).setCancelable(false).setPositiveButton("OK", (dialog, id) -> dialog.cancel());
        builder.create().show();
    }

    /**
     * Ignores its argument; sets "RUNNING" to "false" in the preferences file named "true", the
     * same flag onBackPressed resets.
     */
    private void LoginAct(String str) {
        SharedPreferences.Editor editPerf = getSharedPreferences("true", Context.MODE_PRIVATE).edit();
        editPerf.putString("RUNNING", "false");
        editPerf.apply();
    }

    /**
     * A stored value of "0" is shown as an empty user field; any other username clears the
     * password field and moves focus there.
     */
    private void updateUsername(String u) {
        PreferenceConnector.writeString(LoginActivity.this ,"USERNAME", u);
        this.username = getUserName();
        if (Objects.equals(this.username, "0")) {
            this.username = "";
        } else {
            this.edit_password.setText("");
            this.edit_password.requestFocus();
        }
        this.edit_userid.setText(this.username);
    }

    /**
     * After resetting the RUNNING flag and finishing, the process is killed, so leaving this
     * screen by back exits the whole app.
     */
    public void onBackPressed() {
        super.onBackPressed();
        SharedPreferences.Editor editPerf = getSharedPreferences("true", Context.MODE_PRIVATE).edit();
        editPerf.putString("RUNNING", "false");
        editPerf.apply();
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * When REMEMBER_ME was never written, the checkbox is cleared and a false remember preference
     * with an empty due date is stored; otherwise the checkbox mirrors the saved flag.
     */
    public void validateRememberMe() {
        if(!PreferenceConnector.isKeyAvailable(this ,"REMEMBER_ME")) {
            this.checkbox_remember_me.setChecked(false);
            secureHelper.updateRememberPref(false,"", 0);
        } else {
            boolean rememberMe = PreferenceConnector.readBoolean(this, "REMEMBER_ME", false);
            this.checkbox_remember_me.setChecked(rememberMe);
        }
    }

    /**
     * With no due date, a seven day due date is set and the credentials are stored. With a due
     * date, credentials are replaced only when the username differs from the stored USERNAME: for
     * example user B signing in after user A deletes A's data and saves B's with a fresh seven
     * days. The same user signing in again keeps the old due date and stored password.
     */
    private void rememberMe(String username, String password) {
        String rememberDueDate = PreferenceConnector.readString(this, "REMEMBER_DUE_DATE", "");
        if("".equals(rememberDueDate)) {
            secureHelper.updateRememberPref(true,secureHelper.setDueDate(7),7);
            secureHelper.secureCredentials(password,username);
        }else {
            if(!username.equals(PreferenceConnector.readString(mContext, "USERNAME", ""))) {
                secureHelper.deleteData();
                secureHelper.updateRememberPref(true,secureHelper.setDueDate(7),7);
                secureHelper.secureCredentials(password,username);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id for the two controls registered with this listener in onCreate.
        switch (view.getId()) {
            case R.id.btn_sign_in:
                View v = this.getCurrentFocus();
                if (Objects.equals(edit_userid.getText().toString(), "")) {
                    this.loginResponseDialog(this.getResources().getString(R.string.err_username_empty));
                } else if (Objects.equals(edit_password.getText().toString(), "")) {
                    this.loginResponseDialog(this.getResources().getString(R.string.err_password_empty));
                } else {
                    this.loading_login.setVisibility(View.VISIBLE);
                    this.txt_connect_server.setVisibility(View.VISIBLE);
                    this.layout_login.setVisibility(View.GONE);
                    if (v != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden with the clicked view's token, though the check
                        // above used the focused view.
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    new Handler().postDelayed(this::LoginFunc, 2000L);
                }
                break;
            case R.id.checkbox_remember_me:
                // The flag is persisted on every click, before any login, so it survives even if
                // sign-in then fails.
                boolean isChecked = this.checkbox_remember_me.isChecked();
                PreferenceConnector.writeBoolean(mContext, "REMEMBER_ME", isChecked);
                break;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private static class getUrl extends AsyncTask<String, String, JSONObject> {

        /**
         * Returns the parsed response body, or null if the request or JSON parsing throws;
         * try-with-resources closes the response in both cases.
         */
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://api.config-service.example/auth/endpoint_url.php?id=905")
                    .build();
            try (Response response = client.newCall(request).execute()) {
                json = new JSONObject(response.body().string());
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Adds nothing to the base behaviour; the result is consumed by the blocking get() in
         * onCreate.
         */
        public void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
        }
    }
}
