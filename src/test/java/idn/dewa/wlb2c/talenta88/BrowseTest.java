/*
 * Robolectric tests of what BrowseActivity does as seen from outside: what the web view loads and
 * how its WebViewClient routes links by host. They also cover the download, popup, menu, log-out
 * and back flows, and the error path when the backend is down. Each test reaches the screen
 * through AppFlow's sign-in as the demo user. The tests then call the web view's clients directly
 * through Robolectric shadows instead of loading real pages. open returns
 * shouldOverrideUrlLoading's answer: false means the web view keeps the URL, and true means the
 * activity sent it elsewhere.
 */
package idn.dewa.wlb2c.talenta88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.FirebaseMessaging;
import com.livechatinc.inappchat.ChatWindowActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * The id 905 here matches the package number that MainActivity sets.
     */
    private static final String HOME = "https://api.backend.example/indexv2.php?id=905";

    private static WebView webView(BrowseActivity browse) {
        return browse.findViewById(R.id.webView);
    }

    /**
     * Minimal main-frame GET request with a user gesture and no headers, which is enough for the
     * client's routing.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Calls the installed WebViewClient directly instead of loading a page.
     */
    private static boolean open(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url));
    }

    /**
     * The looper is idled after the click so work the button handler posts has run before the test
     * checks results.
     */
    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the action layout of a menu item, as BrowseActivity wires it. */
    private static void clickMenu(BrowseActivity browse, int titleId) {
        // Idling first lets the posted menu setup finish; the title view's parent is the clickable
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        ((View) browse.getWindow().getDecorView().findViewById(titleId).getParent()).performClick();
    }

    /**
     * Pausing and resuming twice must leave HOME as the last load, and following an in-site link
     * must leave the user's data in the cookie.
     */
    @Test
    public void homePageLoadsWithTheConfigUserAgentAndLinksCarryTheDataCookie() throws Exception {
        LoginActivity login = AppFlow.signIn(AppFlow.startApp(), "demo", "rahasia88");
        ActivityController<BrowseActivity> controller = Robolectric.buildActivity(BrowseActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        controller.pause().resume().pause().resume();
        WebView view = webView(controller.get());

        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        assertEquals("Talenta88App/1.0 (Android)", view.getSettings().getUserAgentString());
        String page = "https://api.backend.example/games";
        assertFalse(open(view, page));
        String cookie = CookieManager.getInstance().getCookie(page);
        // The cookie is read as name=JSON, so everything after the first '=' is parsed and must
        // carry username demo.
        assertEquals("demo", new JSONObject(cookie.substring(cookie.indexOf('=') + 1)).getString("username"));
    }

    /**
     * BackendServer keeps received bodies across tests, so the count is taken first and only the
     * new report is checked.
     */
    @Test
    public void blockedHostIsReportedAndHomeLoadsAgainWhileAllowedHostsStay() throws Exception {
        int before = BackendServer.received("/report_web.php").size();
        WebView view = webView(AppFlow.browse());

        // A non-home page is loaded first so the later HOME assertion proves a reload happened.
        view.loadUrl("https://api.backend.example/games");
        assertTrue(open(view, "https://blocked.example/promo"));
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
        List<String> reports = AppFlow.awaitReceived("/report_web.php", before + 1);
        assertEquals("905", new JSONObject(reports.get(before)).getString("id"));

        // A host on the allowed list stays inside the web view.
        assertFalse(open(view, "https://allowed.example/page"));
    }

    /**
     * Walks each routing branch: poker hosts go to an outside viewer, live chat goes to
     * ChatWindowActivity, WhatsApp without the app goes to its store page, Telegram with the app
     * opens the link, and any other host goes to SingleBrowser.
     */
    @Test
    public void linksToOtherHostsOpenWhereTheyBelong() throws Exception {
        BrowseActivity browse = AppFlow.browse();
        WebView view = webView(browse);

        assertTrue(open(view, "https://poker.talenta88.example/table"));
        Intent poker = shadowOf(browse).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, poker.getAction());
        assertEquals("https://poker.talenta88.example/table", poker.getDataString());

        assertTrue(open(view, "https://secure.livechatinc.com/chat"));
        Intent chat = shadowOf(browse).getNextStartedActivity();
        assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("11223344", chat.getStringExtra("KEY_LICENCE_NUMBER"));

        assertTrue(open(view, "https://wa.me/628123"));
        assertEquals("market://details?id=com.whatsapp", shadowOf(browse).getNextStartedActivity().getDataString());
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        // Installing the Telegram package makes the installed branch run, unlike the WhatsApp case
        // above where no package exists.
        shadowOf(browse.getPackageManager()).installPackage(telegram);
        assertTrue(open(view, "https://t.me/talenta88"));
        assertEquals("https://t.me/talenta88", shadowOf(browse).getNextStartedActivity().getDataString());

        assertTrue(open(view, "https://news.example/article"));
        Intent other = shadowOf(browse).getNextStartedActivity();
        assertEquals(SingleBrowser.class.getName(), other.getComponent().getClassName());
        assertEquals("https://news.example/article", other.getStringExtra("url"));
        assertEquals(HOME, shadowOf(view).getLastLoadedUrl());
    }

    /**
     * The server stops after sign-in but before the browse screen is created; the finally block
     * restarts it for later tests.
     */
    @Test
    public void withoutTheBackendTheErrorShowsOnceAndTheScreenCloses() throws Exception {
        LoginActivity login = AppFlow.signIn(AppFlow.startApp(), "demo", "rahasia88");
        Intent intent = shadowOf(login).getNextStartedActivity();
        BackendServer.stop();
        try {
            // Only create runs, so the error must come from setup in onCreate.
            BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, intent).create().get();

            Intent error = shadowOf(browse).getNextStartedActivity();
            assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
            assertEquals("CONNECTION", error.getStringExtra("ERROR"));
            // No second start means the error screen is shown once.
            assertNull(shadowOf(browse).getNextStartedActivity());
            assertTrue(browse.isFinishing());
        } finally {
            BackendServer.start();
        }
    }

    /**
     * The download listener is fired by hand; idling shows the snackbar, and its action button
     * confirms the download.
     */
    @Test
    public void downloadLinkAsksThenQueuesTheFile() throws Exception {
        BrowseActivity browse = AppFlow.browse();
        String file = "https://api.backend.example/files/promo.pdf";

        shadowOf(webView(browse)).getDownloadListener().onDownloadStart(file, "agent", "attachment; filename=promo.pdf", "application/pdf", 10);
        shadowOf(Looper.getMainLooper()).idle();
        browse.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();

        DownloadManager downloads = (DownloadManager) browse.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse(file), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    }

    @Test
    public void popupWindowShowsTheCloseButtonAndRoutesLiveChat() throws Exception {
        BrowseActivity browse = AppFlow.browse();
        WebView view = webView(browse);
        View close = browse.findViewById(R.id.tutuphalaman);

        // onCreateWindow expects a Message whose obj is a WebViewTransport; the third argument
        // marks the popup as user-started.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = view.new WebViewTransport();
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message));
        assertEquals(View.VISIBLE, close.getVisibility());
        // The popup web view is added as the main web view's first child.
        WebView popup = (WebView) view.getChildAt(0);
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://secure.livechatinc.com/x")));
        assertEquals("11223344", shadowOf(browse).getNextStartedActivity().getStringExtra("KEY_LICENCE_NUMBER"));
        // A live chat link inside the popup starts chat and hides the close button again.
        assertEquals(View.GONE, close.getVisibility());

        message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = view.new WebViewTransport();
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message);
        close.performClick();
        // Closing asks for confirmation; yes removes the popup and hides the button.
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, close.getVisibility());
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void menuOpensChatDepositAndNotifications() throws Exception {
        BrowseActivity browse = AppFlow.browse();

        clickMenu(browse, R.id.title_live_chat_menu);
        Intent chat = shadowOf(browse).getNextStartedActivity();
        assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("11223344", chat.getStringExtra("KEY_LICENCE_NUMBER"));
        assertEquals("demo", chat.getStringExtra("KEY_VISITOR_NAME"));

        clickMenu(browse, R.id.title_deposit_menu);
        assertEquals("https://api.backend.example/deposit", shadowOf(webView(browse)).getLastLoadedUrl());

        clickMenu(browse, R.id.title_notif_menu);
        assertEquals(NotifActivity.class.getName(), AppFlow.nextStarted(browse));
    }

    /**
     * Signing in subscribes to the demo topic; no on the log-out dialog keeps the screen, and yes
     * returns to sign-in, clears the web history and drops the topic.
     */
    @Test
    public void logOutAsksFirstAndYesReturnsToSignIn() throws Exception {
        BrowseActivity browse = AppFlow.browse();
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("demo"));

        clickMenu(browse, R.id.title_setting_menu);
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(browse.isFinishing());

        clickMenu(browse, R.id.title_setting_menu);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), AppFlow.nextStarted(browse));
        assertTrue(browse.isFinishing());
        assertTrue(shadowOf(webView(browse)).wasClearHistoryCalled());
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("demo"));
    }

    /**
     * Two history entries make the web view able to go back, so the first back press is used
     * there; the second press closes the screen.
     */
    @Test
    public void backGoesBackInTheWebViewThenCloses() throws Exception {
        BrowseActivity browse = AppFlow.browse();
        WebView view = webView(browse);

        shadowOf(view).pushEntryToHistory(HOME);
        shadowOf(view).pushEntryToHistory("https://api.backend.example/games");
        browse.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(browse.isFinishing());

        browse.onBackPressed();
        assertTrue(browse.isFinishing());
    }
}
