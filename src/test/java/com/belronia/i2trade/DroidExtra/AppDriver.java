/*
 * Helpers that the app-level tests call in order. startServer resets static session state, starts
 * a StandInServer and publishes its base URL in a system property. start builds MainActivity, and
 * logIn fills and submits the login form. The wait methods let background threads and main-looper
 * work finish, and stopServer ends the heartbeat, the connection and the server.
 */
package com.belronia.i2trade.DroidExtra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import app.auth.AppSession;
import app.trade.async.BackgroundTask;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.server.StandInServer;

/**
 * Drives the app as a person would: starts the stand-in server and points the app at it, starts
 * MainActivity, logs in from the login screen and waits for background work.
 */
public class AppDriver {

    public static StandInServer startServer() throws Exception {
        // A new process: no market, connection or main page left from an earlier test.
        AppSession.orderFilterQty = "";
        AppSession.isNotificationShowing = false;
        AppSession.activeConnection = null;
        AppSession.stockStore = null;
        AppSession.currentAccount = "";
        AppSession.orderFilterMarket = "";
        AppSession.isDeviceRooted = false;
        AppSession.chartHelper = null;
        AppSession.portfolioController = null;
        StandInServer server = StandInServer.start(0, new File("stubs/server-data/users.txt"));
        // Cleared again in stopServer, so no later test picks up this server's address.
        System.setProperty("i2trade.server", server.getBaseUrl());
        // Granted up front so the app's permission checks pass without any prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return server;
    }

    public static void stopServer(StandInServer server) {
        // The main screen's heartbeat and tunnel end with the test.
        if (AppSession.mainActivity != null) {
            AppSession.mainActivity.stopHeartbeat();
        }
        if (AppSession.activeConnection != null) {
            // The listener is removed before disconnecting, so state changes caused by the
            // disconnect no longer reach it.
            AppSession.activeConnection.stateListener = null;
            AppSession.activeConnection.disconnect();
        }
        System.clearProperty("i2trade.server");
        server.stop();
    }

    public static MainActivity start() {
        // setup() takes the activity through create, start and resume. The idle call then runs
        // whatever those steps posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static void logIn(MainActivity activity, String user, String password, boolean remember) {
        logIn(activity, "KS", user, password, remember);
    }

    public static void logIn(MainActivity activity, String broker, String user, String password, boolean remember) {
        ((Button) activity.findViewById(R.id.btnSelectBroker)).setText(broker);
        ((EditText) activity.findViewById(R.id.txtAccNew)).setText(user);
        ((EditText) activity.findViewById(R.id.txtPwdNew)).setText(password);
        ((CheckBox) activity.findViewById(R.id.chkRememberUser)).setChecked(remember);
        activity.findViewById(R.id.btnLoginNew).performClick();
    }

    /** Waits until no BackgroundTask runs work (seen so three times in a row) and their results are delivered. */
    public static void waitForBackgroundWork() throws InterruptedException {
        int[] idle = {0};
        // Each poll scans every live thread's stack for a frame whose class name starts with
        // BackgroundTask's, which includes its nested classes. A sighting resets the count, and
        // three clear polls in a row end the wait.
        waitUntil(() -> (idle[0] = Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().startsWith(BackgroundTask.class.getName())) ? 0 : idle[0] + 1) >= 3);
    }

    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1500 times with a 20 ms sleep, about 30 seconds in total. Each turn idles
        // the main looper so results posted there are delivered.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle and check, so a condition met during the final sleep still passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
