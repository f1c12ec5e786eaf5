/*
 * Stand-in for LiveChat's chat window (com.livechatinc.inappchat), which no registry here serves:
 * a plain screen that shows the licence, group and visitor it was opened with.
 */
package com.livechatinc.inappchat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ChatWindowActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText("Live chat\nLicence: " + getIntent().getStringExtra("KEY_LICENCE_NUMBER")
                + "\nGroup: " + getIntent().getStringExtra("KEY_GROUP_ID")
                + "\nVisitor: " + getIntent().getStringExtra("KEY_VISITOR_NAME"));
        setContentView(text);
    }
}
