/*
 * Robolectric test of push notifications from arrival to the detail screen. receive builds a
 * message from the service intent that the browse screen started and runs FireBaseMessaging with
 * it. The test then opens the notification list, checks its order and that unread titles are bold,
 * opens a detail screen and its link, and checks after the list resumes that the opened item is no
 * longer bold. title and bold render one list row through the adapter and read its text1 view.
 */
package idn.dewa.wlb2c.talenta88;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import idn.dewa.wlb2c.talenta88.google.FireBaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /** Hands a push message to the messaging service that the browse screen starts. */
    private static void receive(Intent service, String id, String title, String link) {
        // The date is built from the id, so id 2 gives 2026-12-02, which the detail check expects.
        Intent message = new Intent(service).putExtra("id", id).putExtra("title", title)
                .putExtra("date", "2026-12-0" + id).putExtra("content", "Isi " + title).putExtra("link", link);
        // Each message gets a new service instance; startCommand passes flags 0 and start id 1.
        Robolectric.buildService(FireBaseMessaging.class, message).create().startCommand(0, 1);
    }

    private static TextView title(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row, so the row reflects the
        // adapter's state at the time of the call.
        return list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1);
    }

    private static boolean bold(ListView list, int position) {
        Typeface typeface = title(list, position).getTypeface();
        // A view with no typeface counts as not bold.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    @Test
    public void receivedMessagesAreListedNewestFirstAndOpenedMarkedRead() throws Exception {
        BrowseActivity browse = AppFlow.browse();
        Intent service = shadowOf(browse).getNextStartedService();
        assertEquals(FireBaseMessaging.class.getName(), service.getComponent().getClassName());
        receive(service, "1", "Promo", "");
        receive(service, "2", "Bonus", "talenta88.example/bonus");

        ((View) browse.getWindow().getDecorView().findViewById(R.id.title_notif_menu).getParent()).performClick();
        ActivityController<NotifActivity> listScreen = Robolectric.buildActivity(NotifActivity.class, shadowOf(browse).getNextStartedActivity()).setup();
        // The ListView is the first child of the content frame, so the list screen sets it
        // directly as its content view.
        ListView list = (ListView) ((ViewGroup) listScreen.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getCount());
        // Bonus arrived second but is at position 0, so the list shows the newest first, and an
        // unopened item is bold.
        assertEquals("Bonus", title(list, 0).getText().toString());
        assertTrue(bold(list, 0));

        shadowOf(list).performItemClick(0);
        Intent detailIntent = shadowOf(listScreen.get()).getNextStartedActivity();
        DetailNotifActivity detail = Robolectric.buildActivity(DetailNotifActivity.class, detailIntent).setup().get();
        assertEquals("Bonus", ((TextView) detail.findViewById(R.id.notif_title)).getText().toString());
        assertEquals("2026-12-02", ((TextView) detail.findViewById(R.id.notif_date)).getText().toString());
        assertEquals("Isi Bonus", ((TextView) detail.findViewById(R.id.notif_content)).getText().toString());

        detail.findViewById(R.id.btn_link).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://talenta88.example/bonus", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        detail.findViewById(R.id.img_back).performClick();
        assertTrue(detail.isFinishing());

        // Pausing and resuming makes the list show the new read state: the opened Bonus is plain
        // and Promo is still bold.
        listScreen.pause().resume();
        assertFalse(bold(list, 0));
        assertTrue(bold(list, 1));

        shadowOf(list).performItemClick(1);
        detail = Robolectric.buildActivity(DetailNotifActivity.class, shadowOf(listScreen.get()).getNextStartedActivity()).setup().get();
        // A message with an empty link hides the link button.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_link).getVisibility());
    }
}
