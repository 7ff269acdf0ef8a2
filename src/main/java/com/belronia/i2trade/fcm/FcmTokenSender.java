/*
 * Registers a new push-messaging token with the order server and keeps a copy in shared
 * preferences. sendRegistrationToServer hands the token to a BackgroundTask together with one
 * shared listener. The listener's doInBackground makes the server call and saves the token, and
 * onResult only logs the outcome. Nothing is sent or saved while AppSession.orderServerApi is
 * null.
 */
package com.belronia.i2trade.fcm;

import android.content.SharedPreferences;

import app.auth.AppSession;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

public class FcmTokenSender {

    /**
     * One instance serves every call, so its token field keeps the last value between
     * registrations.
     */
    private static final FcmRegisterTokenListener registerListener = new FcmRegisterTokenListener();

    /**
     * Registers the token with the server in the background and stores it locally.
     *
     * @param token The new token.
     */
    public static void sendRegistrationToServer(String token) {

        try {
            AppSession.logDebug("sendRegistrationToServer : token = " + token);
            BackgroundTask task;
            // Without a server API object the token is dropped here and not stored locally either.
            if (AppSession.orderServerApi != null) {
                task = new BackgroundTask();
                task.execute(registerListener, token);
            }
        } catch (Exception exc) {
            AppSession.logError("sendRegistrationToServer", exc);
        }
    }

    private static class FcmRegisterTokenListener implements BackgroundWork<Boolean> {

        String token = "";

        @Override
        public Boolean doInBackground(Object... params) {

            boolean result = false;
            try {
                // When no argument arrives, the token from the previous call is reused.
                if (params.length > 0) {
                    token = String.valueOf(params[0]);
                }
                // An empty token skips both the server call and the save.
                if (!token.equals("")) {
                    result = AppSession.orderServerApi.setRegistrationId(AppSession.loginUserId, token, AppSession.deviceId, AppSession.orderType);
                    AppSession.logDebug("setRegistrationId result" + result);
                    SharedPreferences.Editor editor = AppSession.prefs.edit();
                    // The token is saved even when setRegistrationId returns false.
                    editor.putString("dm_registration", token);
                    editor.apply();
                }
            } catch (Exception exc) {
                AppSession.logError("RegisterTokenListener.doWork", exc);
            }
            return result;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                AppSession.logDebug("RegisterTokenAsync = " + result);
            } catch (Exception exc) {
                AppSession.logError("RegisterTokenListener.doWorkCompleted", exc);
            }
        }
    }
}
