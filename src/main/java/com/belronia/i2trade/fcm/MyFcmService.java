/*
 * Handles Firebase Cloud Messaging messages and token refreshes. onMessageReceived copies the data
 * map into strings and always sends them as a local broadcast. When the message asks for it,
 * onMessageReceived builds a PendingIntent for MainActivity and passes it to sendNotification.
 * sendNotification downloads an optional image with getBitmapFromUrl and posts the notification on
 * the channel named by R.string.efin_notifications_id. onNewToken forwards each refreshed token to
 * FcmTokenSender.
 */
package com.belronia.i2trade.fcm;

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

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belronia.i2trade.DroidExtra.MainActivity;
import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyFcmService extends FirebaseMessagingService {

    /**
     * Decodes the whole response body as a bitmap on the caller's thread. Any IOException,
     * including a malformed URL, is logged and gives null, and a body BitmapFactory cannot decode
     * also gives null.
     */
    public static Bitmap getBitmapFromUrl(String urlSrc){
        Bitmap bitmap;
        try {
            URL url = new URL(urlSrc);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream even if decoding throws.
            try (InputStream input = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(input);
            }
            return bitmap;
        } catch (IOException ex) {
            AppSession.logError("MyFcmService : getBitmapFromURL src = " + urlSrc, ex);
            return null;
        }
    }

    /**
     * Every failure here is logged and swallowed, so a bad image or a missing system service never
     * propagates to onMessageReceived.
     */
    private void sendNotification(PendingIntent pendingIntent, String messageBody, String imgUrl) {
        try {
            AppSession.logDebug("sendNotification");
            AppSession.logDebug("pendingIntent = " + pendingIntent);
            AppSession.logDebug("message = " + messageBody);
            AppSession.logDebug("imgUrl = " + imgUrl);

            Context appContext = MyFcmService.this;
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Bitmap bitmap = null;
            // An empty URL means no network request and no large icon.
            if (!imgUrl.equals("")) {
                bitmap = MyFcmService.getBitmapFromUrl(imgUrl);
            }

            // The builder and the channel below use the same id string, so on API 26 and later the
            // notification lands in that channel.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, getString(R.string.efin_notifications_id))
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle("Stockline+")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setContentText(messageBody)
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
                if (nm != null) {
                    nm.createNotificationChannel(channel);
                }
            }

            if (nm != null) {
                // The post-increment gives each post a new id, so it appears beside earlier
                // notifications instead of replacing them.
                nm.notify(AppSession.selectedTab++, notificationBuilder.build());
            }
            else {
                AppSession.logError("", new Exception("notificationBuilder is null[," + messageBody + "]."));
            }
        } catch (Exception e) {
            AppSession.logError("MyFcmService : sendNotification", e);
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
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
            AppSession.logDebug("MyFcmService : onMessageReceived");

            Map<String, String> data = remoteMessage.getData();
            // With an empty data map every field stays "" and hasNotification stays false, so only
            // the broadcast below goes out.
            if (data.size() > 0) {
                msgValue = String.valueOf(data.get("message"));
                // Missing keys become "" so the intent extras never carry null.
                if (data.get("url") == null) { urlValue = "";  } else { urlValue = data.get("url"); }
                if (data.get("urlimg") == null) { urlImgValue = ""; } else { urlImgValue = data.get("urlimg"); }
                if (data.get("type") == null) { typeValue = ""; } else { typeValue = data.get("type"); }
                if (data.get("timeStamp") == null) { timeStampValue = ""; } else { timeStampValue = data.get("timeStamp"); }
                if (data.get("feedId") == null) { feedIdValue = ""; } else { feedIdValue = data.get("feedId"); }
                if (data.get("userLogin") == null) { userLoginValue = ""; } else { userLoginValue = data.get("userLogin"); }
                if (data.get("accountno") == null) { custIdValue = ""; } else { custIdValue = data.get("accountno"); }
                // Case is ignored: "y" or "Y" turns the notification on, while a missing key or a
                // value such as "yes" leaves it off.
                String hasNotificationValue = ( data.get("showNotification") == null)? "": data.get("showNotification");
                if (hasNotificationValue != null) {
                    hasNotification = (hasNotificationValue.toUpperCase()).equals("Y");
                }
                // brokername is not defaulted to "", so the check below tests for null as well.
                brokerName = data.get("brokername");
                // Only the shown notification text carries the broker prefix.
                if ((brokerName != null) && (!(brokerName.equals("")))) {
                    // For brokername "X" and message "Filled" the notification reads "[X]Filled",
                    // while the broadcast's Notification_Title keeps "Filled".
                    displayMsgValue = "[" + brokerName + "]" + msgValue;
                } else {
                    displayMsgValue = msgValue;
                }
                AppSession.addHostName(urlImgValue);
            }

            if (typeValue != null) {
                // Receivers registered with LocalBroadcastManager for this action get the raw
                // fields for every message, whether or not a notification follows.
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
            // Messages without showNotification set to Y end after the broadcast.
            if (!hasNotification) return;

            try {
                Intent intent_2 = new Intent(this, MainActivity.class);
                // If MainActivity is already in the task, activities above it are cleared and the
                // existing instance receives this intent instead of a new one being started.
                intent_2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent_2.putExtra("Notification_Type", typeValue);
                intent_2.putExtra("NewsFeed_DetailUrl", urlValue);
                intent_2.putExtra("NewsFeed_ImageUrl", urlImgValue);
                intent_2.putExtra("Notification_Title", msgValue);
                intent_2.putExtra("NewsFeed_ID", feedIdValue);
                intent_2.putExtra("NewsFeed_TimeStamp", timeStampValue);
                intent_2.putExtra("NewsFeed_UserLogin", userLoginValue);
                intent_2.putExtra("NewsFeed_CustId", custIdValue);

                // The current time as request code keeps pending intents of separate messages
                // distinct, so FLAG_UPDATE_CURRENT does not overwrite the extras of a notification
                // still on screen. The cast keeps only the low 32 bits of the milliseconds.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent_2, PendingIntent.FLAG_UPDATE_CURRENT);

                sendNotification(pendingIntent, displayMsgValue, urlImgValue);
            } catch (Exception e) {
                AppSession.logError("MyFcmService : onMessageReceived", e);
            }
        } catch (Exception e) {
            AppSession.logError("MyFcmService : onMessageReceived", e);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("MyFcmService", "newToken = " + token);
        try {
            // FcmTokenSender ignores the token while AppSession.orderServerApi is null.
            FcmTokenSender.sendRegistrationToServer(token);
        } catch (Exception e) {
            AppSession.logError("MyFcmService : onNewToken", e);
        }
    }
}
