/*
 * Hosts every screen in one container and swaps fragments by tag. It publishes itself and its
 * system services through AppSession's static fields so other code can reach them. After login it
 * connects the tunnel and runs a periodic heartbeat that may end the session. Ending a session
 * tears down the connection and the stores and puts the login fragment back. Most public methods
 * may be called from any thread and post their UI work with runOnUiThread; openMainPage posts
 * through a main-looper Handler instead.
 */
package com.belronia.i2trade.DroidExtra;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belronia.i2trade.DroidExtra.dialog.confirm.ConfirmDisclaimerDialog;
import com.belronia.i2trade.DroidExtra.fingerprint.FingerprintAuthenDialog;
import com.belronia.i2trade.DroidExtra.loading.LoadingDialog;
import com.belronia.i2trade.DroidExtra.login.LoginFragment;
import com.belronia.i2trade.DroidExtra.login.MainFragment;
import com.belronia.i2trade.DroidExtra.login.MainTabFragment;
import com.belronia.i2trade.DroidExtra.login.MoreMenuFragment;
import com.belronia.i2trade.DroidExtra.password.ChangePasswordDialog;
import com.belronia.i2trade.DroidExtra.pincode.PincodeDialog;
import com.belronia.i2trade.fcm.FcmTokenSender;
import com.belronia.i2trade.hcm.HcmTokenSender;
import com.google.firebase.messaging.FirebaseMessaging;

import app.auth.AppSession;
import app.auth.FingerprintHelper;
import app.auth.LoginConfig;
import app.tunnel.LineListener;
import app.tunnel.StateListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The app's one activity: it sets up the session's Android objects, shows the login screen and
 * then the main screens, and hosts the message boxes and dialogs every screen asks for.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created on first use and then reused, so later show calls only change its text.
     */
    private LoadingDialog splash;
    /**
     * Non-null only while a heartbeat runs; stopHeartbeat cancels and clears it.
     */
    private Timer heartbeatTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragments take constructor arguments, so they are not restored after process death.
        super.onCreate(null);
        // These statics are set before the login fragment is added, so that fragment and
        // everything it starts can use them.
        AppSession.mainActivity = this;
        AppSession.appResources = getResources();
        AppSession.fragmentManager = getSupportFragmentManager();
        AppSession.windowManager = getWindowManager();
        AppSession.prefs = getSharedPreferences("eFinTrade", Context.MODE_PRIVATE);
        AppSession.mainScreen = new FingerprintHelper(this, null, (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE),
                (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE));

        // Read before the login fragment is added, so that fragment finds the partner app's values
        // already in AppSession.
        readThirdPartyLaunch(getIntent());

        setContentView(R.layout.activity_main);
        // Tagged "LoginFragment"; endSession puts a new one back under the same tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, new LoginFragment(), "LoginFragment").commit();
    }

    /**
     * A partner app that starts this one hands over its user, the user's session key and the
     * broker id; the login screen then logs that user in.
     */
    private void readThirdPartyLaunch(Intent intent) {
        String userId = intent.getStringExtra("UserId");
        // Without a UserId extra nothing changes, so a normal launch keeps whatever AppSession
        // already holds; a missing BrokerId is stored as an empty string.
        if (userId != null) {
            AppSession.isUserChanged = true;
            AppSession.pendingOrderPrice = userId;
            AppSession.pendingOrderSymbol = String.valueOf(intent.getStringExtra("Password"));
            AppSession.pendingOrderRef = intent.hasExtra("BrokerId") ? intent.getStringExtra("BrokerId") : "";
        }
    }

    public boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline
        // here.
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
        // Posted to the UI thread so the tunnel and heartbeat threads may call it; nothing is
        // shown once the activity is finishing, since a dialog then has no window to attach to.
        runOnUiThread(() -> {
            if (!isFinishing()) {
                // A null title shows the box with no title bar; OK only dismisses, and the dismiss
                // listener, if one is given, runs after that.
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
                    // Not cancelable, so Back cannot hide it; only showSplash(false) does.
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
            // Cancelling leaves the login screen as it is; only success and errors reach the
            // caller.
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
     * Opens the main screen at the given page: the phone screen (MainFragment) on "M", the tablet
     * screen (MainTabFragment) on "T". "Logout" asks to log out instead.
     */
    public void openMainPage(String page) {
        // page must not be null, because equals is called on it.
        if (page.equals("Logout")) {
            confirmLogout();
            return;
        }
        // Refreshed on every open, so AppSession.isNetworkAvailable reflects the moment the page
        // was opened.
        AppSession.isNetworkAvailable = isNetworkAvailable();
        // Decoded once and kept in AppSession for later opens.
        if (AppSession.defaultNewsBitmap == null) {
            AppSession.defaultNewsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.news_default);
        }
        // Posted, so a call made while a fragment transaction runs (the More page's onPause) finds
        // the main screen that transaction adds.
        new Handler(Looper.getMainLooper()).post(() -> {
            FragmentManager fm = getSupportFragmentManager();
            // deviceId "T" picks the tablet screen; any other value picks the phone screen.
            if (AppSession.deviceId.equals("T")) {
                Fragment current = fm.findFragmentByTag("MainFragmentTab");
                // An attached main screen found under the tag is reused and only switches its
                // page; otherwise a new one replaces whatever holds the container.
                if (current instanceof MainTabFragment && current.isAdded()) {
                    ((MainTabFragment) current).openPage(page);
                } else {
                    // commitAllowingStateLoss lets the switch go ahead after the activity has
                    // saved its state, where commit would throw.
                    fm.beginTransaction().replace(R.id.mainContainer, new MainTabFragment(page), "MainFragmentTab").commitAllowingStateLoss();
                }
            } else {
                Fragment current = fm.findFragmentByTag("MainFragment");
                if (current instanceof MainFragment && current.isAdded()) {
                    ((MainFragment) current).openPage(page);
                } else {
                    fm.beginTransaction().replace(R.id.mainContainer, new MainFragment(page), "MainFragment").commitAllowingStateLoss();
                }
            }
        });
    }

    public void openMainPageFromThirdParty() {
        // A partner-app session starts on "My List" on the tablet and on "Quote" on the phone.
        openMainPage(AppSession.deviceId.equals("T") ? "My List" : "Quote");
    }

    /**
     * Connects the tunnel to AppSession.activeConnection's current server with these listeners.
     */
    public void startTunnel2(StateListener stateListener, LineListener lineListener) {
        // The listeners are set before connect, so the first state report already reaches them,
        // even one made at once because the socket cannot be created. activeConnection must be
        // non-null and hold a valid serverIndex.
        AppSession.activeConnection.stateListener = stateListener;
        AppSession.activeConnection.lineListener = lineListener;
        AppSession.activeConnection.connect();
    }

    /**
     * Asks the server every hbinterval milliseconds, the first time after one period, whether
     * the session still stands; "kick" and "expire" end it.
     */
    public void startHeartbeatDelayed() {
        // Any earlier timer is cancelled first, so repeated calls never leave two heartbeats
        // running.
        stopHeartbeat();
        heartbeatTimer = new Timer();
        // scheduleAtFixedRate keeps the period steady: after a late run, catch-up runs follow
        // rather than shifting every later run.
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Catching every Exception keeps the Timer's single thread alive; an exception
                // escaping run would cancel the Timer and stop all later heartbeats.
                try {
                    // The request is one pipe-separated key=value string. web_ip is only the host
                    // part of AppSession.clientCode, which must parse as a URL, and tunnel_info is
                    // the host and port the tunnel last connected to.
                    String response = AppSession.loginServerApi.checkHeartbeat("user_id=" + AppSession.loginUserId
                            + "|session=" + AppSession.userBrokerId
                            + "|web_ip=" + new URL(AppSession.clientCode).getHost()
                            + "|conn_mode=" + (AppSession.isCacheEnabled ? "1" : "0")
                            + "|tunnel_info=" + AppSession.activeConnection.host + ":" + AppSession.activeConnection.port);
                    // Any other response, an empty one included, leaves the session running; a
                    // null response throws here and is logged.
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
     * Stops the heartbeat and the tunnel, drops the market data and the account and, once the
     * message is closed, shows the login screen again.
     */
    private void endSession(String message) {
        // Also runs on the heartbeat's own thread; cancelling the Timer from inside its task lets
        // the current run finish and stops all later runs.
        stopHeartbeat();
        if (AppSession.activeConnection != null) {
            // Closing through disconnect() keeps the tunnel's read thread from reporting the drop
            // as a lost connection.
            AppSession.activeConnection.disconnect();
        }
        AppSession.activeConnection = null;
        AppSession.stockStore = null;
        AppSession.derivStore = null;
        AppSession.settingsStore = null;
        AppSession.indexStore = null;
        AppSession.isNotificationShowing = false;
        AppSession.isPriceAlertOn = true;
        // The next user to log in starts from an account of his own.
        AppSession.currentAccount = "";
        // The login fragment comes back only when the message box is dismissed. State loss is
        // allowed because this can run while the activity is in the background.
        showMessageBoxWithListener(message, dialog -> getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainContainer, new LoginFragment(), "LoginFragment").commitAllowingStateLoss());
    }

    /**
     * Sends the push tokens to the order server: Firebase's current token once Firebase gives it,
     * and the token saved from the last registration for Huawei's push.
     */
    public void registerNotification() {
        try {
            // getToken completes asynchronously, and a failed task sends nothing. The try only
            // covers reaching Firebase, so a failure there is logged and the Huawei token below is
            // still sent.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    FcmTokenSender.sendRegistrationToServer(task.getResult());
                }
            });
        } catch (Exception ex) {
            AppSession.logError("registerNotification", ex);
        }
        HcmTokenSender.sendRegistrationToServer(AppSession.prefs.getString("dm_registration", ""));
    }

    /**
     * The broker's forgot-password page, in the app's web page dialog, on the server of the broker
     * the login page has just named (the host of AppSession.userId, its info URL).
     */
    public void openForgotPassword(int brokerId) {
        AppSession.showWebviewDialog(brokerPage("forgotpassword") + "?broker=" + brokerId);
    }

    /** The broker's account opening page, as openForgotPassword. */
    public void openNewAccount() {
        AppSession.showWebviewDialog(brokerPage("openaccount") + "?broker=" + AppSession.brokerId);
    }

    private static String brokerPage(String page) {
        Uri info = Uri.parse(AppSession.userId);
        // Keeps only the scheme and the encoded authority of AppSession.userId (host, port and any
        // user info) and drops its path and query. It then appends "/web/" and the page, and
        // callers add "?broker=" and the id.
        return info.getScheme() + "://" + info.getEncodedAuthority() + "/web/" + page;
    }

    /**
     * Lists the remembered users; the ones ticked are forgotten.
     */
    public void openManageUserPage() {
        // The keys are copied into a list so that the dialog's item positions, the names and the
        // ticked flags share one index while entries are removed.
        List<String> keys = new ArrayList<String>(AppSession.rememberedUsers.keySet());
        String[] names = new String[keys.size()];
        for (int i = 0; i < names.length; i++) {
            LoginConfig user = AppSession.rememberedUsers.get(keys.get(i));
            // Each item reads "brokerName : userId".
            names[i] = user.brokerName + " : " + user.userId;
        }
        boolean[] ticked = new boolean[names.length];
        // The multi-choice listener writes each tick into ticked, which the Remove button then
        // reads; nothing is removed until Remove is pressed.
        new AlertDialog.Builder(this).setTitle("Manage Account in Remember Me")
                .setMultiChoiceItems(names, ticked, (dialog, which, isChecked) -> ticked[which] = isChecked)
                .setPositiveButton("Remove", (dialog, which) -> {
                    for (int i = 0; i < ticked.length; i++) {
                        if (ticked[i]) {
                            AppSession.rememberedUsers.remove(keys.get(i));
                            // The last user, once forgotten, is no longer filled in at the next start.
                            if (AppSession.currentUser != null && keys.get(i).equals(AppSession.currentUser.toSummary())) {
                                AppSession.isRememberUser = false;
                                AppSession.prefs.edit().putBoolean("IsRememberUser", false).apply();
                            }
                        }
                    }
                    // Called once after all removals rather than once per user.
                    AppSession.updateRememberedUsers();
                })
                .setNegativeButton("Cancel", null).show();
    }

    // Set when Buy/Sell is opened from the intelligent menu, with the side chosen there ("B" or "S").
    public boolean intelliMenuOpen;
    /**
     * Starts empty; openIntelliMenu sets it to "B" for the first item and "S" for the second.
     */
    public String intelliMenuAction = "";
    /**
     * Holds the menu dialog while it is on screen and is null otherwise; the dismiss listener
     * clears it.
     */
    private AlertDialog intelliMenu;

    /**
     * Phone: the same as openMainPage.
     */
    public void openView(String page) {
        openMainPage(page);
    }

    /**
     * Tablet: opens the page after the tab bar changed (Settings "Restore Menu to Default").
     */
    public void switchToMenu(String page) {
        openMainPage(page);
    }

    /**
     * Tablet "More": the page that lets the user reorder the tabs and open any page.
     */
    public void openMorePage(String currentPage) {
        // Replaces the main screen in the container, so the main fragment's tag no longer finds an
        // attached fragment and the next openMainPage creates a new one.
        runOnUiThread(() -> getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainContainer, new MoreMenuFragment(currentPage), "MoreMenuFragment").commitAllowingStateLoss());
    }

    /**
     * Asks whether to log out; yes ends the session on the server and returns to the login screen.
     */
    public void confirmLogout() {
        runOnUiThread(() -> {
            if (isFinishing()) {
                return;
            }
            new AlertDialog.Builder(this).setMessage("Do you want to logout?")
                    .setPositiveButton("Yes", (dialog, which) -> {
                        // The session values are copied before endSession runs below, because it
                        // clears currentAccount. The copies go to a background thread so the
                        // network logout does not block the UI.
                        String userId = AppSession.loginUserId;
                        int session = AppSession.userBrokerId;
                        String sessionKey = AppSession.sessionId;
                        boolean secondary = AppSession.useSecondarySession;
                        String account = AppSession.currentAccount;
                        String accountType = AppSession.currentAccountType;
                        new Thread(() -> AppSession.logOutOldUser(userId, session, sessionKey, secondary, account, accountType)).start();
                        // The session ends locally at once, without waiting for the server's
                        // logout to finish.
                        endSession("You have logged out.");
                    })
                    .setNegativeButton("No", null).show();
        });
    }

    /**
     * Tablet: the session cannot go on; the message is shown and the login screen follows.
     */
    public void showExitBoxOnUi(String message) {
        // Does the same as openPriceAlert: both end the session with the given message.
        endSession(message);
    }

    /**
     * Phone: the session ended while the main screen was away; the message is shown and the login
     * screen follows.
     */
    public void openPriceAlert(String message) {
        endSession(message);
    }

    public void showWebviewDialog(String url) {
        runOnUiThread(() -> AppSession.showWebviewDialog(url));
    }

    /**
     * A page placed AppSession.customWebView: it is shown, laid out again at its new margins and
     * brought above the page.
     */
    public void setWebViewVisible(boolean visible) {
        runOnUiThread(() -> {
            // Does nothing when no custom page is placed.
            if (AppSession.customWebView != null) {
                AppSession.customWebView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                // requestLayout makes a page whose margins changed lay out again; INVISIBLE,
                // unlike GONE, keeps the page's space.
                AppSession.customWebView.requestLayout();
                if (visible) {
                    AppSession.customWebView.bringToFront();
                }
            }
        });
    }

    public void setWebViewMode(boolean visible) {
        setWebViewVisible(visible);
    }

    public void updateWebViewLayout(boolean visible) {
        setWebViewVisible(visible);
    }

    /**
     * Phone: shows the top bar, the menus and the market bar, or hides them for a full-screen page.
     */
    public void setBarsVisible(boolean visible) {
        runOnUiThread(() -> {
            // GONE hides each bar and frees its space; ids missing from the current layout are
            // skipped.
            int[] bars = new int[]{R.id.toolbarMain, R.id.layoutT, R.id.ablMain, R.id.gridMenuB};
            for (int id : bars) {
                View bar = findViewById(id);
                if (bar != null) {
                    bar.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Phone: lets the drawer open (true) or keeps it closed.
     */
    public void setDrawerLockMode(boolean enabled) {
        runOnUiThread(() -> {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer != null) {
                // LOCK_MODE_LOCKED_CLOSED closes an open drawer and blocks the swipe that would
                // open it.
                drawer.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });
    }

    /**
     * Tablet "i" tab: quick Buy or Sell of the current symbol on the Buy/Sell page.
     */
    public void openIntelliMenu() {
        runOnUiThread(() -> {
            // Dismisses any menu still on screen, so only one exists at a time.
            hideIntelliMenu();
            String symbol = AppSession.orderFilterMarket;
            intelliMenu = new AlertDialog.Builder(this).setTitle(symbol)
                    .setItems(new String[]{"Buy", "Sell"}, (dialog, which) -> {
                        intelliMenuOpen = true;
                        // which is the tapped item's position: 0 (Buy) gives "B" and 1 (Sell)
                        // gives "S"; both flags stay set after the page opens.
                        intelliMenuAction = which == 0 ? "B" : "S";
                        // Without a mainView the flags are still set, but no page opens.
                        if (AppSession.mainView != null) {
                            AppSession.mainView.openPage("Buy/Sell");
                        }
                    })
                    .setOnDismissListener(dialog -> intelliMenu = null).show();
        });
    }

    /**
     * Drops the pictures of a view and of every view in it, so their bitmaps can be freed.
     */
    public void nullViewDrawablesRecursive(View view) {
        // A null view ends the recursion quietly.
        if (view == null) {
            return;
        }
        // Children are cleared before the view itself, depth first.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                nullViewDrawablesRecursive(group.getChildAt(i));
            }
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        // Every view loses its background, group or not; only ImageViews also lose their image.
        view.setBackground(null);
    }

    public void hideIntelliMenu() {
        if (intelliMenu != null && intelliMenu.isShowing()) {
            intelliMenu.dismiss();
        }
        // Cleared even when the menu was not showing, so a dismissed dialog is never reused.
        intelliMenu = null;
    }

    /**
     * A tapped push notification brings its extras: the item's page opens once the main screen
     * shows again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this intent instead of the launch intent.
        setIntent(intent);
        readPushExtras(intent);
    }

    private void readPushExtras(Intent intent) {
        String url = intent.getStringExtra("NewsFeed_DetailUrl");
        // An absent or empty URL leaves any earlier pending link in place.
        if (url != null && !url.equals("")) {
            AppSession.pendingDeepLink = url;
        }
    }

    /**
     * Shows the auto-trade disclaimer; the page gets "confirmdisclaimer" when it is accepted and
     * "canceldisclaimer" when not (message code 5).
     */
    public void createConfirmDialogAsync(final String title) {
        runOnUiThread(() -> {
            ConfirmDisclaimerDialog dialog = new ConfirmDisclaimerDialog(this,
                    new ConfirmDisclaimerDialog.DisclaimerListener() {
                        @Override
                        public void onAccepted(String sms) {
                            if (AppSession.portfolioController != null) {
                                // The text the dialog hands back on acceptance becomes the message
                                // body; nothing happens when no portfolioController is set.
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
            // Not cancelable, so Back cannot close it before one of the two answers reaches the
            // page.
            dialog.setCancelable(false);
            dialog.show();
        });
    }
}
