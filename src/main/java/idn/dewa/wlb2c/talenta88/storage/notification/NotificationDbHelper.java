/*
 * Creates and versions the SQLite file notification.db, which holds one notification table, and
 * names its columns for the rest of the storage code. onCreate runs only when the file does not
 * exist yet. When DATABASE_VERSION rises, onUpgrade drops the table and builds it again, so stored
 * notifications are lost.
 */
package idn.dewa.wlb2c.talenta88.storage.notification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_NOTIFICATION = "notification";
    /**
     * AUTOINCREMENT never reuses ids, which keeps getAllNotifications' descending order equal to
     * insert order.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MESSAGE_ID = "message_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_LINK = "link";
    public static final String COLUMN_IS_READ = "is_read";

    private static final String DATABASE_NAME = "notification.db";
    /**
     * Raising this number runs onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 1;

    public NotificationDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on message_id is what lets createNotification replace repeats, and DEFAULT 0 on
        // is_read makes every new row unread.
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATION + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_MESSAGE_ID + " TEXT UNIQUE, "
                + COLUMN_TITLE + " TEXT, "
                + COLUMN_DATE + " TEXT, "
                + COLUMN_CONTENT + " TEXT, "
                + COLUMN_LINK + " TEXT, "
                + COLUMN_IS_READ + " INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
        onCreate(db);
    }
}
