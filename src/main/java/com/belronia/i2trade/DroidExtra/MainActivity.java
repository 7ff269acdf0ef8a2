package com.belronia.i2trade.DroidExtra;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belronia.i2trade.DroidExtra.fingerprint.FingerprintAuthenDialog;
import com.belronia.i2trade.DroidExtra.loading.LoadingDialog;
import com.belronia.i2trade.DroidExtra.login.LoginFragment;
import com.belronia.i2trade.DroidExtra.password.ChangePasswordDialog;
import com.belronia.i2trade.DroidExtra.pincode.PincodeDialog;

import app.auth.AppSession;
import app.auth.FingerprintHelper;
import app.auth.LoginConfig;
import app.tunnel.LineListener;
import app.tunnel.StateListener;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The app's one activity: it sets up the session's Android objects, shows the login screen and
 * then the main screens, and hosts the message boxes and dialogs every screen asks for.
 */
public class MainActivity extends AppCompatActivity {

    private LoadingDialog splash;
    private Timer heartbeatTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments take constructor arguments, so they are not restored after process death.
        super.onCreate(null);
        AppSession.mainActivity = this;
        AppSession.appResources = getResources();
        AppSession.fragmentManager = getSupportFragmentManager();
        AppSession.windowManager = getWindowManager();
        AppSession.prefs = getSharedPreferences("eFinTrade", Context.MODE_PRIVATE);
        AppSession.mainScreen = new FingerprintHelper(this, null, (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE),
                (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE));

        readThirdPartyLaunch(getIntent());

        setContentView(R.layout.activity_main);
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, new LoginFragment(), "LoginFragment").commit();
    }

    /**
     * A partner app that starts this one hands over its user, the user's session key and the
     * broker id; the login screen then logs that user in.
     */
    private void readThirdPartyLaunch(Intent intent) {
        String userId = intent.getStringExtra("UserId");
        if (userId != null) {
            AppSession.isUserChanged = true;
            AppSession.pendingOrderPrice = userId;
            AppSession.pendingOrderSymbol = String.valueOf(intent.getStringExtra("Password"));
            AppSession.pendingOrderRef = intent.hasExtra("BrokerId") ? intent.getStringExtra("BrokerId") : "";
        }
    }

    public boolean isNetworkAvailable() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public void showMessage(String message) {
        showMessageBox(message);
    }

    public void showMessageBox(String message) {
        showMessageBoxWithListener(message, null);
    }

    public void showMessageBoxWithListener(String message, DialogInterface.OnDismissListener listener) {
        showTitledMessageBox(null, message, listener);
    }

    public void showTitledMessageBox(String title, String message, DialogInterface.OnDismissListener listener) {
        runOnUiThread(() -> {
            if (!isFinishing()) {
                new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null)
                        .setOnDismissListener(listener).show();
            }
        });
    }

    public void showSplash(boolean show) {
        showSplashWithMessage(show, "Loading...");
    }

    public void showSplashWithMessage(boolean show, String message) {
        runOnUiThread(() -> {
            if (show) {
                if (splash == null) {
                    splash = new LoadingDialog(this);
                    splash.setCancelable(false);
                }
                splash.setMessage(message);
                if (!splash.isShowing() && !isFinishing()) {
                    splash.show();
                }
            } else if (splash != null && splash.isShowing()) {
                splash.dismiss();
            }
        });
    }

    public void showChangePasswordOnUi(ChangePasswordDialog.Listener listener) {
        runOnUiThread(() -> {
            ChangePasswordDialog dialog = new ChangePasswordDialog(this);
            dialog.setListener(listener);
            dialog.show();
        });
    }

    public void showChangePincodeOnUi(boolean hideCancel, PincodeDialog.Listener listener) {
        runOnUiThread(() -> {
            PincodeDialog dialog = new PincodeDialog(this, hideCancel, AppSession.getPinCode());
            dialog.setListener(listener);
            dialog.show();
        });
    }

    public void openFingerprintAuthen(LoginConfig user, LoginFragment caller) {
        FingerprintAuthenDialog dialog = new FingerprintAuthenDialog(this, user, new FingerprintAuthenDialog.FingerprintAuthenListener() {
            @Override
            public void onCancelled() {
            }

            @Override
            public void onSuccess() {
                caller.onFingerprintAuthenSuccess();
            }

            @Override
            public void onError(int code, String message) {
                caller.onFingerprintAuthenFailed(code, message);
            }
        });
        dialog.showSafely();
        dialog.checkFingerprintSupport();
    }

    /**
     * Opens the main screen at the given page; the main screens themselves are not in the build
     * yet, so this records the page they are to open.
     */
    public void openMainPage(String page) {
        AppSession.orderFilterQty = page;
    }

    public void openMainPageFromThirdParty() {
        openMainPage(AppSession.deviceId.equals("T") ? "My List" : "Quote");
    }

    /**
     * Connects the tunnel to AppSession.activeConnection's current server with these listeners.
     */
    public void startTunnel2(StateListener stateListener, LineListener lineListener) {
        AppSession.activeConnection.stateListener = stateListener;
        AppSession.activeConnection.lineListener = lineListener;
        AppSession.activeConnection.connect();
    }

    /**
     * Asks the server every hbinterval milliseconds, the first time after one period, whether
     * the session still stands; "kick" and "expire" end it.
     */
    public void startHeartbeatDelayed() {
        stopHeartbeat();
        heartbeatTimer = new Timer();
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    String response = AppSession.loginServerApi.checkHeartbeat("user_id=" + AppSession.loginUserId
                            + "|session=" + AppSession.userBrokerId
                            + "|web_ip=" + new URL(AppSession.clientCode).getHost()
                            + "|conn_mode=" + (AppSession.isCacheEnabled ? "1" : "0")
                            + "|tunnel_info=" + AppSession.activeConnection.host + ":" + AppSession.activeConnection.port);
                    if (response.equals("kick")) {
                        showKickedBox();
                    } else if (response.equals("expire")) {
                        showExpiredBox();
                    }
                } catch (Exception ex) {
                    AppSession.logError("MainActivity.heartbeat", ex);
                }
            }
        }, AppSession.timeoutMillis, AppSession.timeoutMillis);
    }

    public void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    public void showKickedBox() {
        endSession("This account has been logged in on another device.");
    }

    public void showExpiredBox() {
        endSession("Your session has expired. Please log in again.");
    }

    /**
     * Stops the heartbeat and the tunnel, drops the market data and, once the message is closed,
     * shows the login screen again.
     */
    private void endSession(String message) {
        stopHeartbeat();
        if (AppSession.activeConnection != null) {
            AppSession.activeConnection.disconnect();
        }
        AppSession.activeConnection = null;
        AppSession.stockStore = null;
        AppSession.derivStore = null;
        AppSession.settingsStore = null;
        AppSession.indexStore = null;
        AppSession.isNotificationShowing = false;
        AppSession.isPriceAlertOn = true;
        showMessageBoxWithListener(message, dialog -> getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainContainer, new LoginFragment(), "LoginFragment").commitAllowingStateLoss());
    }

    public void registerNotification() {
    }

    public void openForgotPassword(int brokerId) {
    }

    public void openNewAccount() {
    }

    public void openManageUserPage() {
    }

    // Members the main screens' frame uses.

    // Members the order, portfolio and auto-trade pages use.

    /**
     * Shows the auto-trade disclaimer; the page gets "confirmdisclaimer" when it is accepted and
     * "canceldisclaimer" when not (message code 5).
     */
    public void createConfirmDialogAsync(final String title) {
        runOnUiThread(() -> {
            com.belronia.i2trade.DroidExtra.dialog.confirm.ConfirmDisclaimerDialog dialog = new com.belronia.i2trade.DroidExtra.dialog.confirm.ConfirmDisclaimerDialog(this,
                    new com.belronia.i2trade.DroidExtra.dialog.confirm.ConfirmDisclaimerDialog.DisclaimerListener() {
                        @Override
                        public void onAccepted(String sms) {
                            if (AppSession.portfolioController != null) {
                                AppSession.portfolioController.onMessage("confirmdisclaimer", 5, sms);
                            }
                        }

                        @Override
                        public void cancel() {
                            if (AppSession.portfolioController != null) {
                                AppSession.portfolioController.onMessage("canceldisclaimer", 5, "");
                            }
                        }
                    });
            dialog.setTitle(title);
            dialog.setCancelable(false);
            dialog.show();
        });
    }
    // Set when the app is opened from the quick-trade (intelli) menu with an order side to start
    // the buy/sell page on; the page clears it once the price is filled in.
    public boolean intelliMenuOpen;
    public String intelliMenuAction = "";

    // Members the market, news, finance and alert pages use.
}
