package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A stand-in for Huawei's push SDK (com.huawei.hms:push), which Maven Central does not serve:
 * the service base class the app's Huawei push service extends, with only the callbacks it
 * overrides. The real SDK delivers tokens and messages to these callbacks; here nothing does.
 */
public class HmsMessageService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    public void onTokenError(Exception e) {
    }
}
