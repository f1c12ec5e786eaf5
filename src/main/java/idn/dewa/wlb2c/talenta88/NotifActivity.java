/*
 * Lists the stored notifications in a ListView built in code, using the platform's two-line row
 * with the title above and the date below. The list is reloaded from NotificationDataSource in
 * each onResume, so changes made while the screen was away appear on return. The adapter wraps the
 * same notifications list, which is why that list is cleared and refilled in place and never
 * replaced. Tapping a row sends its message id, title, date, content and link as extras to
 * DetailNotifActivity.
 */
package idn.dewa.wlb2c.talenta88;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import idn.dewa.wlb2c.talenta88.storage.notification.NotificationDataSource;

import java.util.ArrayList;
import java.util.List;

import static idn.dewa.wlb2c.talenta88.storage.notification.NotificationDbHelper.*;

/**
 * The stored notifications, newest first; unread ones are shown in bold.
 */
public class NotifActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Backing list shared with the adapter; its indexes match the list view's positions.
     */
    private final List<ContentValues> notifications = new ArrayList<>();
    private ArrayAdapter<ContentValues> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);

        // getView is overridden because the plain ArrayAdapter would show each ContentValues'
        // toString in text1.
        adapter = new ArrayAdapter<ContentValues>(this, android.R.layout.simple_list_item_2, android.R.id.text1, notifications) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ContentValues notification = getItem(position);
                TextView title = row.findViewById(android.R.id.text1);
                title.setText(notification.getAsString(COLUMN_TITLE));
                // is_read is NOT NULL with default 0 in the table, so getAsInteger always has a
                // value to unbox here.
                title.setTypeface(null, notification.getAsInteger(COLUMN_IS_READ) == 0 ? Typeface.BOLD : Typeface.NORMAL);
                ((TextView) row.findViewById(android.R.id.text2)).setText(notification.getAsString(COLUMN_DATE));
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationDataSource notificationDataSource = new NotificationDataSource(this);
        notificationDataSource.open();
        // Cleared and refilled in place so the adapter, which holds this same list, sees the new
        // rows.
        notifications.clear();
        notifications.addAll(notificationDataSource.getAllNotifications());
        // The rows are already copied into ContentValues, so the database can be closed before the
        // list is drawn.
        notificationDataSource.close();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the shared list directly, since the adapter shows that list in the
        // same order.
        ContentValues notification = notifications.get(position);
        Intent intent = new Intent(this, DetailNotifActivity.class);
        intent.putExtra("messageId", notification.getAsString(COLUMN_MESSAGE_ID));
        intent.putExtra("title", notification.getAsString(COLUMN_TITLE));
        intent.putExtra("date", notification.getAsString(COLUMN_DATE));
        intent.putExtra("content", notification.getAsString(COLUMN_CONTENT));
        intent.putExtra("link", notification.getAsString(COLUMN_LINK));
        startActivity(intent);
    }
}
