/*
 * Ties Firebase Cloud Messaging topics named after usernames to the notification store. getUser
 * subscribes the device to a username's topic, and getLastUser unsubscribes it. onMessageReceived
 * reads the id, title, date, content and link keys from each message's data payload. It saves them
 * through NotificationDataSource, opening and closing it around that single write.
 */
package idn.dewa.wlb2c.talenta88.google;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import idn.dewa.wlb2c.talenta88.storage.notification.NotificationDataSource;

import java.util.Map;

/**
 * Receives the push messages sent to the signed-in user's topic and stores them, unread.
 */
public class FireBaseMessaging extends FirebaseMessagingService {

    public static void getUser(String username) {
        FirebaseMessaging.getInstance().subscribeToTopic(username);
    }

    public static void getLastUser(String username) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(username);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        NotificationDataSource notificationDataSource = new NotificationDataSource(this);
        notificationDataSource.open();
        // A missing key stores null in its column; a repeated id replaces the earlier row, which
        // makes it unread again.
        notificationDataSource.createNotification(data.get("id"), data.get("title"), data.get("date"),
                data.get("content"), data.get("link"));
        notificationDataSource.close();
    }
}
