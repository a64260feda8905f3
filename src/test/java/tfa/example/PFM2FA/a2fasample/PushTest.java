/*
 * Tests of FirebasePushNotificationService, driven by the harness's push(), which passes a data
 * map directly to onMessageReceived. Each push is expected to post two notifications, a group
 * summary and the message itself. postedNotificationOpening checks both titles, picks the
 * non-summary one, checks its text and returns the Intent its tap would start. Receivers on
 * LocalBroadcastManager collect broadcasts into the shared list, so tests can check what the
 * service announces to the app. The tests cover routing by messageFrom to the news detail,
 * announcement and OTP screens, and fallback texts.
 */
package tfa.example.PFM2FA.a2fasample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends StandInHarness {

    /**
     * Filled in arrival order by every receiver that listenFor registers; each test gets a fresh
     * list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    private void listenFor(String action) {
        // push() idles the main looper after delivery, so broadcasts queued there reach this
        // receiver before the test reads the list.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(action));
    }

    /** The posted message notification (not the group summary), checked for title and text; its tap's intent. */
    private Intent postedNotificationOpening(String text) {
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly two notifications per push, which is why tests that push again call cancelAll in
        // between.
        assertEquals(2, posted.size());
        Notification message = null;
        for (Notification notification : posted) {
            assertEquals(context.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // Only a notification without the summary flag counts as the message; if several
            // qualify, the last one wins.
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                message = notification;
            }
        }
        assertEquals(text, message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow of the PendingIntent exposes the Intent it wraps without firing it.
        return shadowOf(message.contentIntent).getSavedIntent();
    }

    @Test
    public void newsOpensTheDetailAndTellsThatCategory() {
        // The action carries the category, "2", the same as the categoryId pushed below.
        listenFor("BroadCast/2");

        // Arguments alternate key, value, key, value.
        push("messageFrom", "NEWS", "message", "Economy note 4", "categoryId", "2", "resourceId", "ECO-04");

        Intent open = postedNotificationOpening("Economy note 4");
        assertEquals(activity_newsDetail.class.getName(), open.getComponent().getClassName());
        assertEquals("NOTIFICATION", open.getStringExtra("from"));
        assertEquals("2", open.getStringExtra("noti_categoryId"));
        assertEquals("ECO-04", open.getStringExtra("noti_resourceId"));
        // The category broadcast tells open news screens which category to reload.
        assertEquals("2", broadcasts.get(0).getStringExtra("getLatestNewsHeadline_Category"));
    }

    @Test
    public void eachNewsNotificationOpensItsOwnItem() throws Exception {
        push("messageFrom", "NEWS", "message", "Economy note 4", "categoryId", "2", "resourceId", "ECO-04");
        Thread.sleep(5);
        push("messageFrom", "NEWS", "message", "Markets update 14", "categoryId", "1", "resourceId", "MKT-14");

        // Both message notifications must survive, each keeping its own resourceId, rather than
        // the second replacing the first.
        List<String> opened = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                opened.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("noti_resourceId"));
            }
        }
        assertTrue(opened.toString(), opened.size() == 2 && opened.contains("ECO-04") && opened.contains("MKT-14"));
    }

    @Test
    public void pushesWithoutAMessageShowTheirSendersWord() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without "message", the text falls back to a word per sender: "News" for NEWS,
        // "Announcement" for ANNOUNCEMENT, and "Order" for an empty payload.
        push("messageFrom", "NEWS", "categoryId", "2", "resourceId", "ECO-04");
        postedNotificationOpening("News");
        manager.cancelAll();
        push("messageFrom", "ANNOUNCEMENT", "announcementId", "ANN-1", "isRepublished", "false");
        postedNotificationOpening("Announcement");
        manager.cancelAll();
        push();
        postedNotificationOpening("Order");
    }

    @Test
    public void historyAndPayloadsWithoutSenderOpenTheOneTimePasswordScreen() {
        listenFor("BroadCast");

        // Only the part before '|' is shown, so the text is "Order 9 filled".
        push("messageFrom", "HISTORY", "message", "Order 9 filled|BUY 1 ABC");
        Intent open = postedNotificationOpening("Order 9 filled");
        assertEquals(activity_otp.class.getName(), open.getComponent().getClassName());
        assertEquals("NOTIFICATION", open.getStringExtra("from"));

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A payload without messageFrom gets the "Order" text and also opens the OTP screen.
        push("message", "Plain text");
        assertEquals(activity_otp.class.getName(), postedNotificationOpening("Order").getComponent().getClassName());
        // The "BroadCast" receiver got one broadcast for each of the two pushes.
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void announcementOpensThatAnnouncement() {
        listenFor("BroadCast_Announcement");

        push("messageFrom", "ANNOUNCEMENT", "message", "Holiday hours", "announcementId", "ANN-1",
                "title", "Holiday trading hours", "date", "01/12/2026 09:00:00 AM", "description", "Early close", "isRepublished", "false");

        Intent open = postedNotificationOpening("Holiday hours");
        assertEquals(activity_announcement.class.getName(), open.getComponent().getClassName());
        assertEquals("ANNOUNCEMENT", open.getStringExtra("from"));
        assertEquals("ANN-1", open.getStringExtra("noti_announcementId"));
        // The announcement broadcast carries the payload fields, including isRepublished.
        assertEquals("Holiday trading hours", broadcasts.get(0).getStringExtra("title"));
        assertTrue(broadcasts.get(0).hasExtra("isRepublished"));
    }
}
