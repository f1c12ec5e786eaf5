/*
 * Hosts a WebView that shows a fixed backend page and decides, for each navigation, whether to
 * keep the link in the view, hand it to another app or activity, or replace it with the start
 * page. onCreate first fetches a login/logout config and four domain lists over the network,
 * blocking on AsyncTask.get(). It sends the user to an error screen if the config stays null, and
 * only then calls super.onCreate and inflates the layout. The domain arrays, together with blocked
 * and allowed lists read from preferences, drive the routing chain in the WebViewClient.
 * Downloads, pop-up windows, menu highlights, resume reloads and logout all act on the same
 * observableWebView field.
 */
package idn.dewa.wlb2c.talenta88;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.google.android.material.snackbar.Snackbar;
import com.livechatinc.inappchat.ChatWindowActivity;

import idn.dewa.wlb2c.talenta88.enumCol.BottomNaviItem;
import idn.dewa.wlb2c.talenta88.google.FireBaseMessaging;
import idn.dewa.wlb2c.talenta88.mime.FunctionJava;
import idn.dewa.wlb2c.talenta88.utils.PreferenceConnector;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowseActivity extends BaseActivity {

    private static final String TAG = BrowseActivity.class.getSimpleName();
    /**
     * Request code passed with PERMISSIONS_STORAGE to requestPermissions in
     * verifyStoragePermissions.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private ObservableWebView observableWebView;
    /**
     * jsLogin and jsLogout are parsed from configL. domainapkpoker, wadmn, linedmn and teledmn
     * hold raw lookup responses that formatArray turns into the arrays below.
     */
    private String loginprompt, webData, Username, configL, wadmn, linedmn, teledmn, jsLogin, jsLogout,domainapkpoker;
    /**
     * Host lists compared against Uri.getHost() in shouldOverrideUrlLoading. None of them is null
     * after onCreate, because formatArray returns an empty array for a null response.
     */
    private String[] pokerdmn, awadmn, ateledmn, alinedmn, allowedDomains;
    /**
     * Registered in onCreate (API 33+ only) and again in every onResume, and unregistered in
     * onPause.
     */
    private MessageReceiver messageReceiver;
    private RelativeLayout layoutLoading;
    /**
     * isLogin, isLogout and LoginAttempt are reset to zero both in onCreate and in logout().
     */
    private int isLogin = 0;
    private int isLogout = 0;
    private int LoginAttempt = 0;
    private int login_success = 0;
    private int isLoading = 0;
    Context context;
    /**
     * Static handle to the most recently created instance, assigned first thing in onCreate.
     */
    static BrowseActivity ba;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        ba = this;

        setContext(this);

        // Records this activity's simple class name under the ACTIVITY key; onResume writes it
        // again.
        updateSharedPref("ACTIVITY", this.getClass().getSimpleName());

        /**
         * Get Config
         */
        configL = null;
        try {
            // get() blocks the calling thread until the request finishes. GetConfL yields null
            // when the request throws IOException, and null is what the retry loop below tests.
            configL = new GetConfL().execute().get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        int configAttempt = 0;
        // Allows six fetches in all: the one above plus five retries. With every fetch null,
        // configAttempt reaches 6 on the sixth pass, which exceeds 5 and opens ErrorActivity.
        while (configL == null) {
            configAttempt++;

            if (configAttempt > 5) {
                Intent msg = new Intent(BrowseActivity.this, ErrorActivity.class);
                msg.putExtra("ERROR","CONNECTION");
                startActivity(msg);
                // super.onCreate still has to run on this early-exit path before finish().
                // mServerConn is nulled because no service was bound yet, so onDestroy skips
                // unbindService.
                super.onCreate(savedInstanceState);
                mServerConn = null;
                finish();
                return;
            } else {
                //Get Config LOGIN/LOGOUT
                try {
                    configL = new GetConfL().execute().get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("CONFIGURATION Login", configL);

        try {
            // Expects a JSON object with "login" and "logout" string keys; on a JSONException both
            // fields stay null.
            JSONObject loginConfig = new JSONObject(configL);
            jsLogin = loginConfig.getString("login");
            jsLogout = loginConfig.getString("logout");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // All four lookups share one try block, so an exception leaves the failing field and
            // every later one null. The no-argument call fills the poker list; "wa", "line" and
            // "tele" select the messenger lists.
            domainapkpoker= new MainActivity.getExternalDomain().execute().get();
            wadmn = new MainActivity.getExternalDomain().execute("wa").get();
            linedmn = new MainActivity.getExternalDomain().execute("line").get();
            teledmn = new MainActivity.getExternalDomain().execute("tele").get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        pokerdmn = formatArray(domainapkpoker);
        awadmn = formatArray(wadmn);
        ateledmn = formatArray(teledmn);
        alinedmn = formatArray(linedmn);

        /**
         * ------------------------BROWSE PAGE-------------------------
         */

        SharedPreferences sharedPref = getSharedPreferences("true", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // RUNNING lives in a preferences file literally named "true". It is set to "false" in
        // onStop and in the logout dialog, and in this class only onCreate sets it back to "true".
        editor.putString("RUNNING", "true");
        editor.apply();

        // Runs only after the config and domain fetches. The browse layout is then inflated into
        // frame_content, which must already exist once super.onCreate returns.
        super.onCreate(savedInstanceState);

        FrameLayout parent = findViewById(R.id.frame_content);
        getLayoutInflater().inflate(R.layout.browse_activity, parent);

        layoutLoading = findViewById(R.id.layout_loading);

        isLogin = 0;
        isLogout = 0;

        // Without extras, loginprompt and Username stay null, and String.valueOf(Username) below
        // then passes the text "null".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loginprompt = extras.getString("loginprompt");
            Username = extras.getString("Username");
        }

        // loginData is embedded in the "data" cookie set on every navigation in
        // shouldOverrideUrlLoading.
        JSONObject loginData = FunctionJava.stringToJsonObject(loginprompt);

        /**
         * FireBase register
         */
        FireBaseMessaging.getUser(String.valueOf(Username));
        // The username is stored under USERNAME through PreferenceConnector for other code reading
        // that key.
        PreferenceConnector.writeString(
                mContext,
                "USERNAME",
                Username);

        /**
         * END FIRE BASE
         */

        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        messageReceiver = new MessageReceiver();
        // set filter
        IntentFilter intentFilter = new IntentFilter();
        // Only MESSAGING_ACTION is matched here, and MessageReceiver ignores what it receives.
        intentFilter.addAction("MESSAGING_ACTION");
        //register service broadcast reciever
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On older API levels no registration happens here; the receiver is first registered
            // in onResume, with an empty filter.
            registerReceiver(messageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }

        Intent inToService = new Intent(BrowseActivity.this, FireBaseMessaging.class);
        // The service is started and then bound, so it keeps running on its own. mServerConn only
        // logs connection changes.
        startService(inToService);
        bindService(inToService, mServerConn, Context.BIND_AUTO_CREATE);

        // Setup Web View
        observableWebView = findViewById(R.id.webView);

        final WebSettings webSettings = observableWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportMultipleWindows(false);
        // JavaScript is on, and pop-ups via window.open are allowed. Whether onCreateWindow
        // actually fires depends on setSupportMultipleWindows, which shouldOverrideUrlLoading
        // toggles per URL.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        SharedPreferences sharedPrefUA = getSharedPreferences("external_data", Context.MODE_PRIVATE);
        String UA = sharedPrefUA.getString("user_agent", "");
        // The user agent comes from the external_data preferences; when that key is missing the
        // empty default is applied.
        webSettings.setUserAgentString(UA);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(observableWebView, true);
        CookieManager.allowFileSchemeCookies();

        observableWebView.setClickable(false);

        observableWebView.setWebChromeClient(new myWebChromeClient());

        // Overrides the LOAD_DEFAULT set above, so cached copies are preferred. Navigating to an
        // allowed domain switches back to LOAD_DEFAULT for the rest of the session.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        observableWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {

            // The permission request is asynchronous, so the download prompt below is shown
            // whether or not it is granted.
            verifyStoragePermissions(BrowseActivity.this);

            final String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            Snackbar.make(observableWebView, getString(R.string.toast_download_1) + " " + filename, Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.toast_yes), view -> {
                        //for downloading directly through download manager
                        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        // Copies the WebView's cookies for this URL so DownloadManager sends the
                        // same session as the page.
                        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // Saves into the public Downloads folder under the name URLUtil guessed
                        // from the URL, Content-Disposition and MIME type.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        dm.enqueue(request);

                        Snackbar.make(observableWebView, getString(R.string.toast_download) + " " + filename, Snackbar.LENGTH_SHORT).show();
                    })
                    .show();
        });

        //Load URL
        observableWebView.loadUrl("https://api.backend.example/indexv2.php?id=905");

        // Parses the "id" query value of the start URL ("905"), which is later sent to ReportWeb
        // as the report's id.
        String siteId = Uri.parse("https://api.backend.example/indexv2.php?id=905").getQueryParameter("id");
        // A one-element array lets the anonymous WebViewClient update the captured ref, because
        // captured locals must be effectively final.
        final String[] reportRef = {null};

        String domains = PreferenceConnector.readString(context, "BLOCKED_DOMAIN", "");
        // Removes a leading {" and a trailing "} and then splits on commas. For example,
        // {"a.example"} becomes a single entry a.example, and an empty preference becomes a single
        // empty entry.
        domains = domains.replace("{\"","").replace("\"}","");
        String[] blockedDomains = domains.split(",");

        domains = PreferenceConnector.readString(context, "ALLOWED_DOMAIN", "");
        domains = domains.replace("{\"","").replace("\"}","");
        // Stored in a field, unlike blockedDomains, which only the WebViewClient below captures.
        allowedDomains = domains.split(",");

        observableWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Log.d(TAG, "url: "+url);
                String lastPath = Uri.parse(url).getLastPathSegment();
                boolean multiplewindows = false;
                // Pop-up windows are enabled only while navigating to a page whose last path
                // segment is "deposit" or "LoadingPage"; every other navigation turns them off
                // again.
                if (Objects.equals(lastPath, "deposit") || Objects.equals(lastPath, "LoadingPage")) {
                    multiplewindows = true;
                }
                Log.d(TAG, "shouldOverrideUrlLoading: multiplewindows "+multiplewindows);
                CookieManager cookieManager = CookieManager.getInstance();
                String redata = "data="+loginData+"; path=/";
                // Every navigation wipes all cookies and then sets only the "data" cookie,
                // carrying the login JSON, for the target URL. Any cookies a site set earlier do
                // not survive the next link.
                cookieManager.removeAllCookies(null);
                cookieManager.flush();
                cookieManager.setCookie(url, redata);
                webSettings.setSupportMultipleWindows(multiplewindows);

                // Remembers the "ref" parameter of this page so that a later blocked-domain report
                // can include it.
                if (Objects.equals(lastPath, "ajkdfnbakjbcjkabckj.php")) {
                    reportRef[0] = Uri.parse(url).getQueryParameter("ref");
                }

                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);

                // Hosts are checked in a fixed order: blocked, backend, allowed, poker, live chat,
                // WhatsApp, LINE, Telegram, then everything else. The first match wins. A blocked
                // host sends "905,<ref>" to ReportWeb ("905,null" if no ref was captured) and
                // reloads the start page. ReportWeb reads only the first argument.
                if (Arrays.asList(blockedDomains).contains(Uri.parse(url).getHost())) {
                    String data = siteId+","+reportRef[0];
                    new ReportWeb().execute(data,"23","23");
                    observableWebView.loadUrl("https://api.backend.example/indexv2.php?id=905");
                    return true;
                } else {
                    // The backend host itself always stays inside this WebView.
                    if (Objects.equals(Uri.parse(url).getHost(), "api.backend.example")) {
                        return false;
                    } else if (Arrays.asList(allowedDomains).contains(Uri.parse(url).getHost())) {
                        // This cache mode stays in effect for later loads as well, not just this
                        // page.
                        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                        return false;
                    } else if (Arrays.asList(pokerdmn).contains(Uri.parse(url).getHost())) {
                        // Poker hosts open through an ACTION_VIEW intent, so an app or browser
                        // chosen by the system handles them.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(url));
                        startActivity(browserIntent);
                        return true;
                    } else if ("secure.livechatinc.com".equals(Uri.parse(url).getHost())) {
                        livechat(Username);
                        return true;
                    } else if (Arrays.asList(awadmn).contains(Uri.parse(url).getHost())) {
                        // callMessagerApps opens the link if the package is installed, and
                        // otherwise points the user to its store page.
                        callMessagerApps("com.whatsapp", url, "Whatsapp");
                        return true;
                    } else if (Arrays.asList(alinedmn).contains(Uri.parse(url).getHost())) {
                        callMessagerApps("jp.naver.line.android", url, "LINE");
                        return true;
                    } else if (Arrays.asList(ateledmn).contains(Uri.parse(url).getHost())) {
                        callMessagerApps("org.telegram.messenger", url, "Telegram");
                        return true;
                    } else {
                        if (!Arrays.asList(allowedDomains).contains(Uri.parse(url).getHost())) {
                            // Any other host opens in SingleBrowser as a separate task, and the
                            // main view is sent back to the start page.
                            Intent i = new Intent(BrowseActivity.this, SingleBrowser.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.putExtra("url", url);
                            startActivity(i);
                            view.loadUrl("https://api.backend.example/indexv2.php?id=905");
                            return true;
                        }
                    }
                    return false;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so the page does not show.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures show the snackbar; failed sub-resources such as images
                // or scripts stay silent.
                if (request.isForMainFrame())
                {
                    Snackbar.make(observableWebView, getString(R.string.err_blocked_id), Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "onPageStarted: "+url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished: "+url);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Walks back through WebView history before letting the activity handle Back.
        if (observableWebView.canGoBack()) {
            observableWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Service Fire Base Container
     */
    protected ServiceConnection mServerConn = new ServiceConnection() {
        // Only logs; the binder is not kept, so nothing in this class calls into the bound
        // service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d("SERVICE", "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d("SERVICE", "onServiceDisconnected");
        }
    };

    @Override
    protected void onStop() {
        SharedPreferences sharedPref = getSharedPreferences("true", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("RUNNING", "false");
        editor.apply();

        // RUNNING is written before super.onStop so the flag is already "false" when the activity
        // stops.
        super.onStop();

    }

    @Override
    protected void onResume() {
        updateSharedPref("ACTIVITY", this.getClass().getSimpleName());
        // Loads the stored CURRENT_PAGE path first; the next line then sets the key to
        // BottomNaviItem.EMPTY, so the same page is not reloaded on the next resume.
        updateWebview();
        updateSharedPref("CURRENT_PAGE", BottomNaviItem.EMPTY.toString());
        super.setBottomNaviMenu();
        super.onResume();
        // Paired with unregisterReceiver in onPause, so each resume/pause cycle registers and
        // unregisters once.
        registerReceiver(messageReceiver, new IntentFilter());
    }

    /**
     * Checks only the write permission but requests both read and write. The request is skipped
     * when write access is already granted.
     */
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mServerConn is null only after the config-failure exit in onCreate, where no bind
        // happened.
        if (mServerConn != null) {
            unbindService(mServerConn);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void updateWebview() {
        String refreshUrl = PreferenceConnector.readString(mContext, "CURRENT_PAGE", "");
        URL fullUrl = null;
        try {
            URL u = new URL(observableWebView.getUrl());
            fullUrl = new URL(u.getProtocol(), u.getHost(), refreshUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Nothing loads when no path is stored or when the current URL cannot be parsed.
        if (!"".equalsIgnoreCase(refreshUrl) && fullUrl != null) {
            observableWebView.loadUrl(fullUrl.toString());
        }
    }

    protected void alertLogout() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set message
        alertDialogBuilder.setMessage("Yakin ingin keluar?");
        alertDialogBuilder.setCancelable(true);
        // set dialog positive button
        alertDialogBuilder.setPositiveButton("Ya", (dialog, id) -> {
            logout();

            SharedPreferences sharedPref = getSharedPreferences("true", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("RUNNING", "false");
            editor.apply();

            FireBaseMessaging.getLastUser(Username);
        });

        // set dialog negative button
        alertDialogBuilder.setNegativeButton("Tidak", (dialog, which) -> dialog.cancel());

        // show alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void logout() {
        /**
         * ------------------------Hapus Cookie $ Logout nya-------------------------
         */
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        observableWebView.clearHistory();
        observableWebView.clearFormData();
        observableWebView.clearCache(true);
        isLogin = 0;
        isLogout = 0;
        LoginAttempt = 0;

        Intent msg = new Intent(this, LoginActivity.class);
        msg.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // finish() is called before the login screen starts, so Back from the login screen does
        // not return here.
        BrowseActivity.this.finish();
        startActivityForResult(msg, 0);
        // Together with FLAG_ACTIVITY_NO_ANIMATION, this suppresses the transition animation both
        // ways.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem notifItem = menu.findItem(R.id.menu_notif);
        // Each item uses a custom action view. Taps land on that view instead of the menu, so each
        // listener below forwards the tap to onOptionsItemSelected.
        ConstraintLayout notifAction = (ConstraintLayout) notifItem.getActionView();
        TextView notifTitle = notifAction.findViewById(R.id.title_notif_menu);
        MenuItem settingItem = menu.findItem(R.id.menu_setting);
        ConstraintLayout settingAction = (ConstraintLayout) settingItem.getActionView();
        TextView settingTitle = settingAction.findViewById(R.id.title_setting_menu);
        MenuItem depositItem = menu.findItem(R.id.menu_deposit);
        ConstraintLayout depositAction = (ConstraintLayout) depositItem.getActionView();
        TextView depositTitle = depositAction.findViewById(R.id.title_deposit_menu);
        MenuItem chatItem = menu.findItem(R.id.menu_chat);
        ConstraintLayout chatAction = (ConstraintLayout) chatItem.getActionView();
        TextView chatTitle = chatAction.findViewById(R.id.title_live_chat_menu);

        // Highlight the deposit entry while the deposit page is shown
        if (observableWebView.getUrl() != null && Objects.equals(Uri.parse(observableWebView.getUrl()).getLastPathSegment(), "deposit")) {
            // The highlight is applied on each menu preparation while the deposit page is shown;
            // nothing here resets it when the page changes.
            depositTitle.setTextColor(Color.parseColor("#FFC107"));
        }

        chatAction.setOnClickListener(v -> {
            // Tapping chat highlights chat and returns the deposit title to white, so only one of
            // the two looks active.
            chatTitle.setTextColor(Color.parseColor("#FFC107"));
            depositTitle.setTextColor(getResources().getColor(R.color.white));
            onOptionsItemSelected(chatItem);
        });
        settingAction.setOnClickListener(v -> {
            settingTitle.setTextColor(Color.parseColor("#FFC107"));
            onOptionsItemSelected(settingItem);
        });
        depositAction.setOnClickListener(v -> {
            depositTitle.setTextColor(Color.parseColor("#FFC107"));
            onOptionsItemSelected(depositItem);
        });
        notifAction.setOnClickListener(v -> {
            notifTitle.setTextColor(Color.parseColor("#FFC107"));
            onOptionsItemSelected(notifItem);
        });
        return super.onPrepareOptionsMenu(menu);
    }

    private class myWebChromeClient extends WebChromeClient {

        Button tutuphalaman;

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Removes any earlier pop-up so at most one child WebView sits over the main view.
            // Pop-ups reach this method only for pages that enabled multiple windows in
            // shouldOverrideUrlLoading.
            observableWebView.removeAllViews();
            final WebView newView = new WebView(getApplicationContext());
            newView.setWebViewClient(new WebViewClient());
            newView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            observableWebView.addView(newView);
            tutuphalaman = findViewById(R.id.tutuphalaman);
            tutuphalaman.setVisibility(View.VISIBLE);

            // The new WebView must be handed to the transport and the message sent before
            // returning true, or the page's window.open gets no window.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newView);
            resultMsg.sendToTarget();

            // Replaces the plain WebViewClient set a few lines above; this one decides how links
            // inside the pop-up load.
            newView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();

                    // A live-chat link closes the pop-up and opens ChatWindowActivity with the
                    // same extras as livechat(). Other links load inside the pop-up, and returning
                    // true stops the default handling either way.
                    if (Objects.equals(Uri.parse(url).getHost(), "secure.livechatinc.com")) {
                        observableWebView.removeView(newView);
                        tutuphalaman.setVisibility(View.GONE);

                        SharedPreferences sharedPref = getSharedPreferences("external_data", Context.MODE_PRIVATE);
                        String lcl = sharedPref.getString("live_chat_license", "");
                        Intent i = new Intent(BrowseActivity.this, ChatWindowActivity.class);
                        i.putExtra("KEY_GROUP_ID", "0");
                        i.putExtra("KEY_LICENCE_NUMBER", lcl);
                        i.putExtra("KEY_VISITOR_NAME", Username);
                        i.putExtra("talenta88", "Android App");
                        startActivity(i);
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                }
            });

            newView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    // Fires when the page closes its own window, and hides the close button with
                    // the pop-up.
                    super.onCloseWindow(window);
                    observableWebView.removeView(newView);
                    tutuphalaman.setVisibility(View.GONE);
                }
            });

            // The close button asks for confirmation before removing the pop-up view.
            tutuphalaman.setOnClickListener(view1 -> {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BrowseActivity.this);

                // set message
                alertDialogBuilder.setMessage("Tutup Halaman Ini?");
                alertDialogBuilder.setCancelable(true);
                // set dialog positive button
                alertDialogBuilder.setPositiveButton("Ya", (dialog, id) -> {
                    observableWebView.removeView(newView);
                    tutuphalaman.setVisibility(View.GONE);
                });

                // set dialog negative button
                alertDialogBuilder.setNegativeButton("Tidak", (dialog, which) -> dialog.cancel());

                // show alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            });

            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Shows an AlertDialog with no title, message or buttons.
            AlertDialog myAlertDialog = new AlertDialog.Builder(BrowseActivity.this).create();
            myAlertDialog.show();
        }
    }

    /**
     * Offers to open the system Downloads list after a download finishes, then unregisters so it
     * handles one completion per registration.
     */
    private final BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Snackbar.make(observableWebView, getString(R.string.toast_download_2), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.toast_yes), view -> startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)))
                    .show();
            unregisterReceiver(onComplete);
        }
    };

    /**
     * Accepts broadcasts and does nothing with them; onCreate, onResume and onPause only manage
     * its registration.
     */
    private static class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context unused, Intent intent) {
        }
    }

    /**
     * Fetches the login/logout config with a GET. The result is collected through get() in
     * onCreate, so onPostExecute adds nothing.
     */
    public static class GetConfL extends AsyncTask<String, String, String> {

        public Exception exception;

        @Override
        public String doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url("https://api.backend.example/auth/login_conf.php?id=905")
                    .get()
                    .addHeader("content-type", "text/xml")
                    .addHeader("cache-control", "no-cache")
                    .build();

            // try-with-resources closes the response after the body is read. On IOException the
            // method falls through and returns null, which the retry loop counts as a failed
            // fetch.
            try (Response response = client.newCall(request).execute()) {
                return response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }


    public interface OnScrollChangedCallback {
        void onScroll(int l, int t);
    }

    private void callMessagerApps(String packageName, String url, String appName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            Intent waIntent = new Intent(Intent.ACTION_VIEW);
            waIntent.setData(Uri.parse(url));
            startActivity(waIntent);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, "Download the "+appName+" app first!", Toast.LENGTH_SHORT).show();
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + packageName));
                startActivity(i);
            } catch (ActivityNotFoundException anfe) {
                Intent w = new Intent(Intent.ACTION_VIEW);
                w.setData(Uri.parse(("https://play.google.com/store/apps/details?id=" +packageName)));
                startActivity(w);
            }
        }
    }

    /**
     * The live-chat licence comes from the external_data preferences, with an empty default; the
     * group is fixed at "0".
     */
    private void livechat(String Username) {
        SharedPreferences sharedPref = getSharedPreferences("external_data", Context.MODE_PRIVATE);
        String lcl = sharedPref.getString("live_chat_license", "");
        Intent i = new Intent(BrowseActivity.this, ChatWindowActivity.class);
        i.putExtra("KEY_GROUP_ID", "0");
        i.putExtra("KEY_LICENCE_NUMBER", lcl);
        i.putExtra("KEY_VISITOR_NAME", Username);
        i.putExtra("talenta88", "Android App");
        startActivity(i);
    }

    /**
     * Posts a blocked-domain report and ignores its outcome; doInBackground always returns
     * "success".
     */
    private static class ReportWeb extends AsyncTask<String, String, String> {
        public Exception exception;

        @Override
        public String doInBackground(String... params) {
            trigger(params[0]);
            return "success";
        }

        @SuppressWarnings("EmptyMethod")
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        private void trigger(String params) {

            try {

                //KUMPUL JSON
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                JSONObject postdata = new JSONObject();

                //SPLIT DATA
                String[] values = params.split(",");

                //MASUK KE PARAMETER
                String id = values[0];
                String ref = values[1];

                postdata.put("id", id );
                postdata.put("ref", ref );

                //EKSEKUSI
                OkHttpClient client = new OkHttpClient();
                // The body is the JSON object as text, for example {"id":"905","ref":"null"}.
                RequestBody body = RequestBody.create(mediaType, String.valueOf(postdata));
                Request request = new Request.Builder()
                        .url("https://api.backend.example/report_web.php")
                        .post(body)
                        .addHeader("content-type","application/x-www-form-urlencoded")
                        .addHeader("cache-control", "no-cache")
                        .build();

                // The response is closed unread. IOExceptions are swallowed below, so a failed
                // report goes unnoticed.
                client.newCall(request).execute().close();

            } catch (IOException ignored) {
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Turns a bracketed, quoted list into plain entries. For example, ["a.example","b.example"]
     * loses [" and "], "," becomes a comma, and the split gives a.example and b.example. The
     * quoted pairs are removed before the bare brackets so that no quote marks are left behind.
     */
    public String[] formatArray(String text){
        // A failed domain lookup in onCreate leaves its field null
        if (text == null) {
            return new String[0];
        }
        text = text.replace("{\"", "");
        text = text.replace("\"}", "");
        text = text.replace("[\"", "");
        text = text.replace("\"]", "");
        text = text.replace("[","");
        text = text.replace("]","");
        text = text.replace("\",\"", ",");
        // An empty input gives one empty entry, which matches no host.
        return text.split(",");
    }
}
