/*
 * Turns incoming Firebase data messages into a local broadcast inside the app plus a grouped
 * status-bar notification. onMessageReceived reads the "messageFrom" key and hands the payload to
 * one of three senders, for news, history or announcements. Each sender runs the same steps:
 * broadcast in-app, build a one-shot PendingIntent to a screen, create the channel and group on
 * Android 8+, post the item under a time-based id, then on Android 7+ repost a summary under id 0.
 * All senders read the application context stored in onCreate, so that must have run before any
 * message is handled.
 */
package tfa.example.PFM2FA.a2fasample;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebasePushNotificationService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Set in onCreate and used by every sender for the broadcast manager, string lookups and
     * notification builders; it is null until onCreate runs.
     */
    private Context contx;

    @Override
    public void onCreate() {
        contx = getApplicationContext();
    }

    /**
     * "NEWS", "HISTORY" and "ANNOUNCEMENT" each pick their sender, and a payload without the key
     * goes to history. Any other value posts nothing. For example, {messageFrom: "NEWS",
     * categoryId: "7"} reaches sendNotificationNews with category "7".
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        // May be null when the payload has no "message"; each sender then substitutes its own
        // default text.
        String message = data.get("message");
        if (data.containsKey("messageFrom")) {
            // The comparisons are case-sensitive, so a value such as "news" matches no branch and
            // nothing is shown.
            if (data.get("messageFrom").equals("NEWS")) {
                sendNotificationNews(message, data.get("categoryId"), data.get("resourceId"));
            } else if (data.get("messageFrom").equals("HISTORY")) {
                sendNotificationHistory(message);
            } else if (data.get("messageFrom").equals("ANNOUNCEMENT")) {
                sendNotificationAnnouncement(message, data.get("announcementId"), data.get("title"), data.get("date"), data.get("description"), data.get("isRepublished"));
            }


        } else {
            sendNotificationHistory(message);
        }


    }

    /**
     * Tells in-app listeners that a category has new content, then posts a notification that opens
     * the news detail screen for the given category and resource.
     */
    private void sendNotificationNews(String message, String categoryId,String resourceId) {

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(contx);
        // The action string includes the category, so only receivers registered for that exact
        // action hear it: category "5" gives "BroadCast/5", and a null category gives
        // "BroadCast/null".
        Intent intent =new Intent("BroadCast/"+categoryId);
        intent.putExtra("getLatestNewsHeadline_Category",categoryId );
        localBroadcastManager.sendBroadcast(intent);


        Intent intentOrder = new Intent(this, activity_newsDetail.class);
        // CLEAR_TOP means that if the target activity is already in the task, the activities above
        // it are closed instead of another copy being stacked on top.
        intentOrder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentOrder.putExtra("from", "NOTIFICATION");
        intentOrder.putExtra("noti_categoryId", categoryId);
        intentOrder.putExtra("noti_resourceId", resourceId);
        // A time-based request code, as for announcements, keeps each news item's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                intentOrder, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int activeNotificationCount = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StatusBarNotification[] barNotifications = notificationManager.getActiveNotifications();
            activeNotificationCount = barNotifications.length;
        }

        String msg = "News";
        // With a message, both variables hold it; without one, both hold "News". So in this method
        // the collapsed and expanded texts always match.
        if (message != null) {
            msg = message;
        } else {
            message = msg;
        }

        Spanned spanned = Html.fromHtml(message);


        // The BitmapDrawable casts below need this resource to be a bitmap image; a vector or
        // other drawable type would throw ClassCastException.
        Drawable drawable = getResources().getDrawable(R.drawable.pnova_app_icon);

        // Android 6 (API 23) and older show message and newer versions show msg, which are equal
        // here but differ in the history sender. GROUP_ALERT_SUMMARY leaves the alert sound to the
        // group summary rather than to this child.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(contx, "channel1")
                .setContentTitle(contx.getString(R.string.app_name))
                .setContentText(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? message : msg)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(((BitmapDrawable) drawable).getBitmap())
                .setAutoCancel(true)
                .setGroup("tfa.example.PFM2FA.a2fasample")
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .setContentIntent(pendingIntent);

        // Lets the expanded notification show the whole message instead of one truncated line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);

        builder.setStyle(bigTextStyle);

        // Channels exist only from Android 8 (API 26). All three senders use the same group id and
        // the channel "channel1", so every notification type lands in one channel. Creating a
        // channel that already exists does not reset the importance the user chose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelGroup notificationChannelGroup =
                    new NotificationChannelGroup("tfa.example.PFM2FA.a2fasample",
                            "News Status");
            notificationManager.createNotificationChannelGroup(notificationChannelGroup);

            NotificationChannel notificationChannel =
                    new NotificationChannel("channel1",
                            contx.getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("News Status");
            notificationChannel.setGroup("tfa.example.PFM2FA.a2fasample");
            // Private visibility hides the notification's contents on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(notificationChannel);
        }


        builder.setChannelId("channel1");
        // The millisecond clock cast to int keeps its low 32 bits, so successive posts normally
        // get different ids and add notifications instead of replacing the last one.
        long uniqId = System.currentTimeMillis();
        notificationManager.notify((int) uniqId, builder.build());


        // Group summaries appear from Android 7 (API 24). The summary always uses id 0, so each
        // message replaces the previous summary instead of adding one. Tapping the summary fires
        // the PendingIntent of the newest item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompat.Builder summaryNotificationBuilder =
                    new NotificationCompat.Builder(contx, "channel1")
                            .setContentTitle(contx.getString(R.string.app_name))
                            .setGroup("tfa.example.PFM2FA.a2fasample")
                            .setGroupSummary(true)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentIntent(pendingIntent)
                            .setLargeIcon(((BitmapDrawable) drawable).getBitmap());
            notificationManager.notify(0,
                    summaryNotificationBuilder.build());
        }
    }
    /**
     * Sends the extra-less "BroadCast" action to in-app listeners, then posts a notification that
     * opens the OTP screen.
     */
    private void sendNotificationHistory(String message) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(contx);
        Intent intent =new Intent("BroadCast");
        localBroadcastManager.sendBroadcast(intent);


        Intent intentOrder = new Intent(this, activity_otp.class);
        intentOrder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentOrder.putExtra("from", "NOTIFICATION");
        // Each notification gets its own one-shot intent, so tapping one leaves the others working.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                intentOrder, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int activeNotificationCount = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StatusBarNotification[] barNotifications = notificationManager.getActiveNotifications();
            activeNotificationCount = barNotifications.length;
        }
        // The history text shown is the part before the first "|". For example, "Code sent|1234"
        // shows "Code sent". A message without "|", or no message, shows "Order".
        String msg = "Order";
        if (message == null) {
            message = msg;
        }
        if (message.contains("|")) {
            // split takes a regular expression, so the bar is escaped; an unescaped "|" would be
            // the alternation operator and match empty strings.
            String[] parts = message.split("\\|");
            msg = parts[0];
        }

        Spanned spanned = Html.fromHtml(message);


        Drawable drawable = getResources().getDrawable(R.drawable.pnova_app_icon);

        // Here the versions differ: Android 6 and older show the whole message, text after the bar
        // included, while newer versions show only msg. The expanded BigTextStyle view shows the
        // whole message on all versions.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(contx, "channel1")
                .setContentTitle(contx.getString(R.string.app_name))
                .setContentText(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? message : msg)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(((BitmapDrawable) drawable).getBitmap())
                .setAutoCancel(true)
                .setGroup("tfa.example.PFM2FA.a2fasample")
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .setContentIntent(pendingIntent);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);

        builder.setStyle(bigTextStyle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same group and channel ids as the news sender; only the group label and channel
            // description read "Order Status".
            NotificationChannelGroup notificationChannelGroup =
                    new NotificationChannelGroup("tfa.example.PFM2FA.a2fasample",
                            "Order Status");
            notificationManager.createNotificationChannelGroup(notificationChannelGroup);

            NotificationChannel notificationChannel =
                    new NotificationChannel("channel1",
                            contx.getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Order Status");
            notificationChannel.setGroup("tfa.example.PFM2FA.a2fasample");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        builder.setChannelId("channel1");
        long uniqId = System.currentTimeMillis();
        // Time-based int id, as in the news sender.
        notificationManager.notify((int) uniqId, builder.build());


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompat.Builder summaryNotificationBuilder =
                    new NotificationCompat.Builder(contx, "channel1")
                            .setContentTitle(contx.getString(R.string.app_name))
                            .setGroup("tfa.example.PFM2FA.a2fasample")
                            .setGroupSummary(true)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentIntent(pendingIntent)
                            .setLargeIcon(((BitmapDrawable) drawable).getBitmap());
            // Reuses id 0, replacing any summary posted by the news or announcement sender.
            notificationManager.notify(0,
                    summaryNotificationBuilder.build());
        }
    }
    /**
     * Broadcasts every announcement field to in-app listeners, then posts a notification whose tap
     * opens the announcement screen with only the id.
     */
    private void sendNotificationAnnouncement(String message, String announcementId,String title,String date,String description,String isRepublished) {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(contx);
        // Listeners receive each field as a string extra; isRepublished is passed on as received,
        // not parsed into a boolean.
        Intent intent =new Intent("BroadCast_Announcement");
        intent.putExtra("announcementId", announcementId);
        intent.putExtra("title", title);
        intent.putExtra("date", date);
        intent.putExtra("description",description );
        intent.putExtra("isRepublished", isRepublished);
        localBroadcastManager.sendBroadcast(intent);

        // Computed before the intent so the PendingIntent below gets its own request code,
        // separate from earlier announcement intents that would otherwise match and keep their old
        // extras.
        int requestCode = (int)(System.currentTimeMillis());
        Intent intentOrder = new Intent(this, activity_announcement.class);
        intentOrder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The "from" marker is "ANNOUNCEMENT" here, unlike the "NOTIFICATION" value that the other
        // two senders put.
        intentOrder.putExtra("from", "ANNOUNCEMENT");
        intentOrder.putExtra("noti_announcementId", announcementId);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode ,
                intentOrder, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int activeNotificationCount = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StatusBarNotification[] barNotifications = notificationManager.getActiveNotifications();
            activeNotificationCount = barNotifications.length;
        }

        String msg = "Announcement";
        // Same defaulting as the news sender, with "Announcement" as the fallback text.
        if (message != null) {
            msg = message;
        } else {
            message = msg;
        }

        Spanned spanned = Html.fromHtml(message);


        Drawable drawable = getResources().getDrawable(R.drawable.pnova_app_icon);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(contx, "channel1")
                .setContentTitle(contx.getString(R.string.app_name))
                .setContentText(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? message : msg)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(((BitmapDrawable) drawable).getBitmap())
                .setAutoCancel(true)
                .setGroup("tfa.example.PFM2FA.a2fasample")
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
                .setContentIntent(pendingIntent);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);

        builder.setStyle(bigTextStyle);

        // Creates the shared group and the "channel1" channel, this time labelled "Announcement
        // Status".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelGroup notificationChannelGroup =
                    new NotificationChannelGroup("tfa.example.PFM2FA.a2fasample",
                            "Announcement Status");
            notificationManager.createNotificationChannelGroup(notificationChannelGroup);

            NotificationChannel notificationChannel =
                    new NotificationChannel("channel1",
                            contx.getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Announcement Status");
            notificationChannel.setGroup("tfa.example.PFM2FA.a2fasample");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(notificationChannel);
        }



        builder.setChannelId("channel1");
        long uniqId = System.currentTimeMillis();
        notificationManager.notify((int) uniqId, builder.build());


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompat.Builder summaryNotificationBuilder =
                    new NotificationCompat.Builder(contx, "channel1")
                            .setContentTitle(contx.getString(R.string.app_name))
                            .setGroup("tfa.example.PFM2FA.a2fasample")
                            .setGroupSummary(true)
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentIntent(pendingIntent)
                            .setLargeIcon(((BitmapDrawable) drawable).getBitmap());
            // Summary id 0 is shared by all three senders, so only one summary is ever shown.
            notificationManager.notify(0,
                    summaryNotificationBuilder.build());
        }
    }
}
