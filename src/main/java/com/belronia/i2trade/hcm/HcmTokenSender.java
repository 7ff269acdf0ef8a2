/*
 * Registers a new push-messaging token with the order server and stores it under "dm_registration"
 * in shared preferences. sendRegistrationToServer starts a BackgroundTask with a single shared
 * listener whose doInBackground calls setRegistrationId and saves the token. The listener's
 * onResult only logs the outcome. Nothing is sent or saved while AppSession.orderServerApi is
 * null.
 */
package com.belronia.i2trade.hcm;

import android.content.SharedPreferences;

import app.auth.AppSession;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

public class HcmTokenSender {

    /**
     * Shared by every call, so the token field keeps its last value between registrations.
     */
    private static final HcmRegisterTokenListener registerListener = new HcmRegisterTokenListener();

    /**
     * Registers the token with the server in the background and stores it locally.
     *
     * @param token The new token.
     */
    public static void sendRegistrationToServer(String token) {

        try {
            AppSession.logDebug("sendRegistrationToServer : token = " + token);
            BackgroundTask task;
            // With no server API object the token is neither registered nor stored.
            if (AppSession.orderServerApi != null) {
                task = new BackgroundTask();
                task.execute(registerListener, token);
            }
        } catch (Exception exc) {
            AppSession.logError("sendRegistrationToServer", exc);
        }
    }

    private static class HcmRegisterTokenListener implements BackgroundWork<Boolean> {

        String token = "";

        @Override
        public Boolean doInBackground(Object... params) {

            boolean result = false;
            try {
                // If no argument is given, the previously held token is sent again.
                if (params.length > 0) {
                    token = String.valueOf(params[0]);
                }
                // An empty token skips both the server call and the local save.
                if (!token.equals("")) {
                    result = AppSession.orderServerApi.setRegistrationId(AppSession.loginUserId, token, AppSession.deviceId, AppSession.orderType);
                    AppSession.logDebug("setRegistrationId result" + result);
                    SharedPreferences.Editor editor = AppSession.prefs.edit();
                    // The token is stored whatever setRegistrationId returned.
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
