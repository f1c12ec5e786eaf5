/*
 * Shows one notification whose title, date, content and link arrive as Intent extras, and marks
 * that message read in local storage as soon as the screen opens. The link is kept in a field so
 * the click handler can open it later through a browser chooser. The back image closes the screen.
 */
package idn.dewa.wlb2c.talenta88;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import idn.dewa.wlb2c.talenta88.storage.notification.NotificationDataSource;

public class DetailNotifActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * These prefixes decide whether a link already has a scheme.
     */
    private final static String HTTP = "http://";
    private final static String HTTPS = "https://";
    private Context mContext;
    private ImageView btnBack;
    private TextView txtHeaderTitle, txtTitle, txtDate, txtContent;
    private Button btnLink;
    private String link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notif_detail);

        mContext = this;
        txtHeaderTitle = findViewById(R.id.txt_header_title);
        txtTitle = findViewById(R.id.notif_title);
        txtDate = findViewById(R.id.notif_date);
        txtContent = findViewById(R.id.notif_content);
        btnLink = findViewById(R.id.btn_link);
        btnBack = findViewById(R.id.img_back);

        txtHeaderTitle.setText(getString(R.string.header_settings));


        Intent intent = getIntent();
        String messageId = intent.getStringExtra("messageId");
        String title = intent.getStringExtra("title");
        String date = intent.getStringExtra("date");
        String content = intent.getStringExtra("content");
        link = intent.getStringExtra("link");
        // A null or empty link hides the button, so openBrowser is reached only with a non-empty
        // link. Putting "".equals first keeps the check valid when link is null.
        if ("".equals(link) || link == null) {
            btnLink.setVisibility(View.GONE);
        }

        txtTitle.setText(title);
        txtDate.setText(date);
        txtContent.setText(content);

        // Runs on every open, before any click. A missing messageId extra is passed on as null.
        setIsRead(messageId);

        btnLink.setOnClickListener(this);
        btnBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_link:
                openBrowser(link);
                break;

            case R.id.img_back:
                finish();
                break;
        }
    }

    /**
     * Opens a fresh data source for each call and closes it after the single update.
     */
    public void setIsRead(String messageId) {
        NotificationDataSource notificationDataSource = new NotificationDataSource(this);
        notificationDataSource.open();
        notificationDataSource.updateIsRead(messageId);
        notificationDataSource.close();
    }

    private void openBrowser(final String url) {
        String tempLink = url;

        if (!url.startsWith(HTTP) && !url.startsWith(HTTPS)) {
            tempLink = HTTP + url;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tempLink));
        // The chooser lets the user pick which app opens the link, and mContext is this activity.
        mContext.startActivity(Intent.createChooser(intent, "Choose browser"));

    }
}
