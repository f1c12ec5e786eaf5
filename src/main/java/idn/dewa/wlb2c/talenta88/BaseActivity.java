/*
 * Base screen for the signed-in pages. It sets the base_activity layout, inflates menu_main and
 * turns each menu choice into an action. Live chat starts ChatWindowActivity. Deposit writes the
 * deposit path into CURRENT_PAGE, then calls the updateWebview and setBottomNaviMenu hooks.
 * Notifications open NotifActivity, and the setting item calls alertLogout. updateWebview, logout
 * and alertLogout are empty here, so those menu choices show nothing unless a subclass overrides
 * them.
 */
package idn.dewa.wlb2c.talenta88;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.livechatinc.inappchat.ChatWindowActivity;

import idn.dewa.wlb2c.talenta88.enumCol.BottomNaviItem;
import idn.dewa.wlb2c.talenta88.utils.PreferenceConnector;

/**
 * A screen with the app's menu (deposit, live chat, notifications, log out) above a
 * frame_content that the screen fills.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Context that updateSharedPref writes through; it stays null until setContext runs, so
     * setContext must come before any deposit choice.
     */
    protected Context mContext;

    protected void setContext(Context context) {
        mContext = context;
    }

    protected void updateSharedPref(String key, String value) {
        PreferenceConnector.writeString(mContext, key, value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_activity);
    }

    /**
     * Refreshes the menu so that it marks the page now shown.
     */
    protected void setBottomNaviMenu() {
        // invalidateOptionsMenu makes the platform run onCreateOptionsMenu again, so the menu is
        // rebuilt from the preferences as they stand now.
        invalidateOptionsMenu();
    }

    /**
     * Shows the page that CURRENT_PAGE names.
     */
    protected void updateWebview() {
    }

    protected void logout() {
    }

    /**
     * Called for the setting item; it does nothing here unless a subclass overrides it.
     */
    protected void alertLogout() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_chat:
                Intent i = new Intent(this, ChatWindowActivity.class);
                i.putExtra("KEY_GROUP_ID", "0");
                // The licence comes from the external_data preferences file, not
                // PreferenceConnector's file, and is an empty string when it was never stored
                // there.
                i.putExtra("KEY_LICENCE_NUMBER", getSharedPreferences("external_data", Context.MODE_PRIVATE).getString("live_chat_license", ""));
                i.putExtra("KEY_VISITOR_NAME", PreferenceConnector.readString(this, "USERNAME", ""));
                i.putExtra("talenta88", "Android App");
                startActivity(i);
                return true;
            case R.id.menu_deposit:
                // CURRENT_PAGE must be written before updateWebview, which shows the page that key
                // names; the menu is refreshed last so it marks the new page.
                updateSharedPref("CURRENT_PAGE", BottomNaviItem.DEPOSIT.toString());
                updateWebview();
                setBottomNaviMenu();
                return true;
            case R.id.menu_notif:
                startActivity(new Intent(this, NotifActivity.class));
                return true;
            case R.id.menu_setting:
                alertLogout();
                return true;
        }
        // Items not matched above go to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
