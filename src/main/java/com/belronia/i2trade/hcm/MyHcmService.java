/*
 * Handles push messages and token events from Huawei Mobile Services. onMessageReceived copies the
 * data map into strings and always sends them as a local broadcast. When the message asks for it,
 * onMessageReceived starts an HcmNotificationTask through startNotificationTask. The task's
 * doInBackground downloads the optional image and prepares the builder, channel and manager, then
 * its onResult posts the notification. The two phases share state only through the task's fields,
 * so onResult relies on doInBackground having run first.
 */
package com.belronia.i2trade.hcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.belronia.i2trade.DroidExtra.MainActivity;
import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyHcmService extends HmsMessageService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is only logged; no server registration starts from here.
        Log.d("MyHcmService", "newToken = " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String msgValue = "";
        String displayMsgValue = "";
        String urlValue = "";
        String urlImgValue = "";
        String typeValue = "";
        String timeStampValue = "";
        String feedIdValue = "";
        String userLoginValue = "";
        String custIdValue = "";
        boolean hasNotification = false;
        String brokerName = "";

        try {
            AppSession.logDebug("MyHcmService : onMessageReceived");

            Map<String, String> data = remoteMessage.getDataOfMap();
            // An empty data map leaves every field "" and hasNotification false, so only the
            // broadcast below is sent.
            if (data.size() > 0) {
                msgValue = String.valueOf(data.get("message"));
                // Missing keys become "" so the broadcast and the activity intent never carry null
                // extras.
                if (data.get("url") == null) { urlValue = "";  } else { urlValue = data.get("url"); }
                if (data.get("urlimg") == null) { urlImgValue = ""; } else { urlImgValue = data.get("urlimg"); }
                if (data.get("type") == null) { typeValue = ""; } else { typeValue = data.get("type"); }
                if (data.get("timeStamp") == null) { timeStampValue = ""; } else { timeStampValue = data.get("timeStamp"); }
                if (data.get("feedId") == null) { feedIdValue = ""; } else { feedIdValue = data.get("feedId"); }
                if (data.get("userLogin") == null) { userLoginValue = ""; } else { userLoginValue = data.get("userLogin"); }
                if (data.get("accountno") == null) { custIdValue = ""; } else { custIdValue = data.get("accountno"); }
                // "y" or "Y" enables the notification; a missing key or any other value such as
                // "yes" leaves it off.
                String hasNotificationValue = ( data.get("showNotification") == null)? "": data.get("showNotification");
                if (hasNotificationValue != null) {
                    hasNotification = (hasNotificationValue.toUpperCase()).equals("Y");
                }
                // brokername has no "" default, hence the null test below.
                brokerName = data.get("brokername");
                // Only the shown notification text carries the broker prefix.
                if ((brokerName != null) && (!(brokerName.equals("")))) {
                    // For brokername "X" and message "Filled" the shown text is "[X]Filled";
                    // Notification_Title keeps "Filled".
                    displayMsgValue = "[" + brokerName + "]" + msgValue;
                } else {
                    displayMsgValue = msgValue;
                }
                AppSession.addHostName(urlImgValue);
            }

            if (typeValue != null) {
                // Sent for every received message, before and regardless of the notification
                // decision.
                Intent intent = new Intent("LOCAL_BROADCAST_MESSAGE");
                intent.putExtra("Notification_Type", typeValue);
                intent.putExtra("NewsFeed_DetailUrl", urlValue);
                intent.putExtra("NewsFeed_ImageUrl", urlImgValue);
                intent.putExtra("Notification_Title", msgValue);
                intent.putExtra("NewsFeed_ID", feedIdValue);
                intent.putExtra("NewsFeed_TimeStamp", timeStampValue);
                intent.putExtra("NewsFeed_UserLogin", userLoginValue);
                intent.putExtra("NewsFeed_CustId", custIdValue);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                AppSession.saveNotificationInternalFunction("Nr_Type", feedIdValue);
            }
            // Only messages with showNotification set to Y go on to build a notification.
            if (!hasNotification) return;

            try {
                Intent intent_2 = new Intent(this, MainActivity.class);
                // An existing MainActivity instance is reused and activities above it are cleared,
                // instead of a new instance being started.
                intent_2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent_2.putExtra("Notification_Type", typeValue);
                intent_2.putExtra("NewsFeed_DetailUrl", urlValue);
                intent_2.putExtra("NewsFeed_ImageUrl", urlImgValue);
                intent_2.putExtra("Notification_Title", msgValue);
                intent_2.putExtra("NewsFeed_ID", feedIdValue);
                intent_2.putExtra("NewsFeed_TimeStamp", timeStampValue);
                intent_2.putExtra("NewsFeed_UserLogin", userLoginValue);
                intent_2.putExtra("NewsFeed_CustId", custIdValue);

                // A time-based request code keeps each message's pending intent separate, so
                // FLAG_UPDATE_CURRENT cannot rewrite the extras of an earlier notification.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent_2, PendingIntent.FLAG_UPDATE_CURRENT);

                startNotificationTask(displayMsgValue, urlImgValue, pendingIntent);
            } catch (Exception e) {
                AppSession.logError("MyHcmService : onMessageReceived", e);
            }
        } catch (Exception e) {
            AppSession.logError("MyHcmService : onMessageReceived", e);
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        // Only logs; no state changes here.
        AppSession.logDebug("onMessageSent = " + msgId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        AppSession.logDebug("onSendError = " + msgId + " *" + exception);
    }

    @Override
    public void onTokenError(Exception e) {
        super.onTokenError(e);
    }

    /**
     * The image download is network I/O, so it goes through BackgroundTask; the notification is
     * posted afterwards in onResult.
     */
    private void startNotificationTask(String title, String imageUrl, PendingIntent pendingIntent) {

        // Errors in creating or starting the task are logged here, while errors inside the task
        // are handled by the task itself.
        try {
            BackgroundTask task;
            task = new BackgroundTask();
            task.execute(new HcmNotificationTask(title, imageUrl, pendingIntent));
        } catch (Exception e) {
            AppSession.logError("MyHcmService : sendNotification", e);
        }
    }

    /**
     * doInBackground prepares the manager and builder, and onResult posts the notification.
     */
    private class HcmNotificationTask implements BackgroundWork<Boolean> {

        /**
         * Assigned in doInBackground and read in onResult; they stay null until doInBackground
         * reaches them.
         */
        private NotificationManager notificationManager;
        private NotificationCompat.Builder notificationBuilder;
        /**
         * Message text used as both the collapsed and the expanded body; the visible title is a
         * fixed string.
         */
        private final String title;
        private final String imageUrl;
        private final PendingIntent pendingIntent;

        public HcmNotificationTask(String title, String imageUrl, PendingIntent pendingIntent) {

            notificationManager = null;
            notificationBuilder = null;
            this.title = title;
            this.imageUrl = imageUrl;
            this.pendingIntent = pendingIntent;
        }

        @Override
        public Boolean doInBackground(Object... params) {
            // Any exception, such as a bad URL or a failed download, returns false. The builder is
            // created only after the download, so a failed download leaves it null and onResult
            // posts nothing.
            try {
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Bitmap bitmap = null;
                if (!imageUrl.equals("")) {
                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    // try-with-resources closes the stream even if decoding throws.
                    try (InputStream input = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(input);
                    }
                }
                // The same id string is used for the channel below, tying this notification to it
                // on API 26 and later.
                notificationBuilder = new NotificationCompat.Builder(MyHcmService.this, getString(R.string.efin_notifications_id))
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle("Stockline+")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                        .setContentText(title)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

                if (bitmap != null) {
                    notificationBuilder.setLargeIcon(bitmap);
                }
                if (pendingIntent != null) {
                    notificationBuilder.setContentIntent(pendingIntent);
                }

                // Since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(getString(R.string.efin_notifications_id),
                            "Stockline+", NotificationManager.IMPORTANCE_DEFAULT);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                }

            }
            catch (Exception exc) {
                AppSession.logError("doWork", exc);
                return false;
            }
            // Reached only when every step above finished without an exception.
            return true;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                // Posting depends on both fields being set, not on the result flag, so an
                // exception after the builder was created still leads to a post.
                if (notificationBuilder != null && notificationManager != null) {
                    // The post-increment gives each notification a new id, so earlier ones are not
                    // replaced.
                    notificationManager.notify(AppSession.selectedTab++, notificationBuilder.build());
                } else {
                    AppSession.logError("", new Exception("notificationBuilder is null"));
                }
            } catch (Exception exc) {
                AppSession.logError("doWorkCompleted", exc);
            }
        }
    }

}
