/*
 * Wraps the notification table for the rest of the app. open fetches a writable database, the
 * write and read methods use it, and close releases the helper. Callers must call open before any
 * other method, because the database field stays null until then, and close afterwards. Rows come
 * back as ContentValues keyed by NotificationDbHelper's column names.
 */
package idn.dewa.wlb2c.talenta88.storage.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import static idn.dewa.wlb2c.talenta88.storage.notification.NotificationDbHelper.*;

/**
 * The push messages the device received, kept in SQLite.
 */
public class NotificationDataSource {

    private final NotificationDbHelper dbHelper;
    private SQLiteDatabase database;

    public NotificationDataSource(Context context) {
        dbHelper = new NotificationDbHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Stores a message as unread; one with the same message id is replaced.
     */
    public void createNotification(String messageId, String title, String date, String content, String link) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_MESSAGE_ID, messageId);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_DATE, date);
        values.put(COLUMN_CONTENT, content);
        values.put(COLUMN_LINK, link);
        // message_id is UNIQUE, so a repeated id conflicts; REPLACE deletes the old row and
        // inserts a new one. That row gets a new _id, moves to the top of the newest-first list
        // and has is_read back at its default 0.
        database.insertWithOnConflict(TABLE_NOTIFICATION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Sets is_read to 1 on the row with that message id; an unknown id updates no rows.
     */
    public void updateIsRead(String messageId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_READ, 1);
        database.update(TABLE_NOTIFICATION, values, COLUMN_MESSAGE_ID + " = ?", new String[]{messageId});
    }

    /**
     * Returns every stored message, newest first, each row's columns by name.
     */
    public List<ContentValues> getAllNotifications() {
        List<ContentValues> notifications = new ArrayList<>();
        // _id is AUTOINCREMENT, so descending _id order puts the latest insert first.
        try (Cursor cursor = database.query(TABLE_NOTIFICATION, null, null, null, null, null, COLUMN_ID + " DESC")) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                // Each row is copied out of the cursor, so the list stays usable after the cursor
                // closes at the end of the try block.
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                notifications.add(row);
            }
        }
        return notifications;
    }
}
