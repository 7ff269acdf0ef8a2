/*
 * Runs the trading login screen: it fills the form from a parked permission request, a remembered
 * user or credentials handed over by another app, authenticates against the chosen broker and
 * walks through the post-login steps. loginWithCredentials resolves the broker and the
 * permissions. LoginTask then fetches endpoints (loadI2Info), posts the login (authenticateUser)
 * and copies the reply's AUTHEN, BrokerControl and CONFIG records into AppSession. On success
 * updateAuthenStep chains optional password, PIN, 2FA and PDPA steps and ends in the fingerprint
 * offer or saveUserDataAndOpenMain. Nearly all state sits in static fields here and in AppSession,
 * so call order matters and values outlive one fragment instance.
 */
package com.belronia.i2trade.DroidExtra.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belronia.i2trade.DroidExtra.MainActivity;
import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.DroidExtra.twofa.PdpaWebviewDialogFragment;
import com.belronia.i2trade.DroidExtra.twofa.TwoFaWebDialogFragment;
import com.belronia.i2trade.DroidExtra.broker.SelectBrokerDialog;
import com.belronia.i2trade.DroidExtra.fingerprint.FingerprintDisclaimerDialog;
import com.belronia.i2trade.DroidExtra.fingerprint.FingerprintEnableDialog;
import com.belronia.i2trade.DroidExtra.password.ChangePasswordDialog;
import com.belronia.i2trade.DroidExtra.pincode.PincodeDialog;
import com.belronia.i2trade.DroidExtra.screenselect.SelectScreenDialog;
import com.belronia.i2trade.DroidExtra.grade.GradeFetcher;

import app.common.core.api.login.LoginRequestBuilder;
import app.auth.AppSession;
import app.auth.CryptoUtil;
import app.auth.LoginConfig;
import app.auth.TfexWebService;
import app.auth.TradeWebService;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.ConnectionHelper;
import app.format.ConnectionHelper.HttpResult;
import app.format.DataSetParser;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;
import app.trade.xml.ServerResult;
import app.trade.xml.XmlResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Views and per-attempt results are instance fields. The account, broker name, channel codes and
 * parked permission state are static, so a later instance of this fragment sees them.
 */
public class LoginFragment extends Fragment {

    /**
     * Channel codes sent with the login request and saved by saveUserDataAndOpenMain. onLoginClick
     * and onFingerprintAuthenSuccess reset them to the app codes, and the third-party branch of
     * onResume replaces them. onDestroy nulls them, so one of those paths must run before a login
     * reads them again.
     */
    private static String channel = AppSession.appCode;
    private static String loginChannel = AppSession.loginAppCode;

    /**
     * Login input parked by requestPhoneStatePermissions while the system permission dialog is up.
     * The fields are static so they survive the fragment being paused or recreated. onResume
     * replays the login from them and then resets every field to its empty value.
     */
    private static boolean permissionRequested = false;
    private static String pendingAccount = "";
    private static String pendingPassword = "";
    private static boolean pendingRemember = false;
    private static String pendingDevice = "";

    private View rootView = null;

    private SelectScreenDialog screenDialog;
    private SelectBrokerDialog brokerDialog;
    private FingerprintDisclaimerDialog fingerprintDisclaimerDialog = null;
    private FingerprintEnableDialog fingerprintEnableDialog = null;

    private MainActivity activity;

    private Button loginButton;
    private EditText accountInput;
    private EditText passwordInput;
    private Button screenButton;
    private ImageView screenImage;
    private CheckBox rememberCheck;
    private Button brokerButton;
    private ImageView brokerImage;
    private TextView forgotPasswordText;

    private InputMethodManager inputManager;
    /**
     * The account being logged in, shared by the broker dialog, the fingerprint flow and
     * LoginTask. It is matched against AppSession.rememberedUsers by its toSummary() key.
     */
    private static LoginConfig currentUser;
    /**
     * Broker display name taken from the broker button or set by code. applyBrokerUrl maps it to a
     * broker id and info URL. Any name that method does not list, such as the initial "Select
     * Broker", makes a login stop with "Please select Broker."
     */
    private static String brokerName = "";
    /**
     * True from startAuthentication until LoginTask.onResult, logout or a cancelled password
     * change unlocks the form. The broker dialog checks it, so picking a remembered user mid-login
     * does not open a fingerprint prompt.
     */
    private boolean loggingIn = false;
    /**
     * Set when the server asks for a newer app version, either by the "UPDATE_VERSION" reply or by
     * result code -7. LoginTask.onResult then offers the store page instead of a plain error
     * message.
     */
    private boolean forceUpdate = false;
    /**
     * Outcome of the last attempt, written by the background half of LoginTask and read in
     * onResult. 1 is success and other server codes come from the Results record. The local codes
     * -2 to -16 mark failures found on the device, e.g. -10 when there is no network.
     */
    private int loginResult = -1;
    private String loginMessage = "";
    /**
     * One instance of each background job per fragment, reused for every run, so their fields
     * (such as the HTTP response) carry over from one run to the next.
     */
    private final LoginTask loginTask = new LoginTask();
    private final PdpaPageLoader pdpaLoader = new PdpaPageLoader();
    private final TwoFaPageLoader twoFaLoader = new TwoFaPageLoader();

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity is assigned in onCreate, which runs before onCreateView, so the service lookup
        // and view wiring below depend on that order. Any exception is logged and the possibly
        // half-wired view is still returned.
        try {
            AppSession.logDebug("LoginFragment : onCreateView");

            rootView = inflater.inflate(R.layout.fragment_login, container, false);

            inputManager = (InputMethodManager) activity.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            loginButton = rootView.findViewById(R.id.btnLoginNew);
            accountInput = rootView.findViewById(R.id.txtAccNew);
            passwordInput = rootView.findViewById(R.id.txtPwdNew);

            screenImage = rootView.findViewById(R.id.imgSelectScreen);
            screenButton = rootView.findViewById(R.id.btnSelectScreen);

            brokerImage = rootView.findViewById(R.id.imgSelectBrokerItem);
            brokerButton = rootView.findViewById(R.id.btnSelectBroker);

            rememberCheck = rootView.findViewById(R.id.chkRememberUser);

            TextView txtManage = (TextView) rootView.findViewById(R.id.txtManageRememberUser);
            TextView txtOpen = (TextView) rootView.findViewById(R.id.txtOpenNewAccount);
            forgotPasswordText = (TextView) rootView.findViewById(R.id.txtForgotPassword);

            // Appends the installed package's versionName to a fixed label. getPackageInfo throws
            // when the package is not found, and that lands in the catch below.
            TextView txtCopyrightmark = rootView.findViewById(R.id.lbAppVersion);
            txtCopyrightmark.setText("Copyright © 2018 Example Corp Version "
                    + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);

            // The editor action blocks an empty account. Focusing the field sets isUserListLoaded,
            // which showFingerprintAuthenDialog requires, so focusing here lifts the block that
            // onFingerprintLockout sets.
            accountInput.setOnEditorActionListener((v, actionId, event) -> onAccountEditorAction(v, actionId, event));
            accountInput.setOnFocusChangeListener((View view, boolean isFocus) -> {
                if (isFocus) {
                    AppSession.isUserListLoaded = true;
                }
            });

            passwordInput.setOnEditorActionListener((v, actionId, event) -> onPasswordEditorAction(v, actionId, event));
            // Touches on the password field go through a gesture detector. A confirmed single tap
            // runs checkFingerprintLogin, so a user with fingerprint login enabled is prompted
            // before typing. A double tap only logs.
            passwordInput.setOnTouchListener(new View.OnTouchListener() {
                final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        AppSession.logDebug("btnSelectScreen.onDoubleTap");
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        LoginFragment.this.checkFingerprintLogin();
                        return true;
                    }
                });

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            screenButton.setOnClickListener(v -> onScreenButtonClick(v));

            // deviceId comes from preferences or from the screen-size check in onCreate. "T"
            // labels the button for tablets and any other value labels it for mobile.
            if (AppSession.deviceId.equals("T")) {
                screenButton.setText("Tablet Screen");
            } else {
                screenButton.setText("Mobile Screen");
            }

            screenImage.setImageResource(AppSession.getNavIcon(AppSession.deviceId));

            // Built with the currentUser that onCreate created. Because the dismiss listener nulls
            // the dialog, showBrokerDialog later rebuilds it with whatever currentUser holds at
            // that time.
            initBrokerDialog();

            brokerButton.setOnClickListener(v -> onBrokerButtonClick(v));

            loginButton.setOnClickListener(v -> onLoginClick(v));

            txtManage.setOnClickListener(v -> onRememberManageClick(v));
            SpannableString spannableString = new SpannableString("Manage Account in Remember Me");
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            txtManage.setText(spannableString);

            txtOpen.setOnClickListener(v -> onOpenAccountClick(v));
            spannableString = new SpannableString("Open New Account");
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            txtOpen.setText(spannableString);

            forgotPasswordText.setOnClickListener(v -> onForgotPasswordClick(v));

            spannableString = new SpannableString("Forgot Password");
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            forgotPasswordText.setText(spannableString);

            // Start from an empty form. onResume then fills it from a parked permission request, a
            // remembered user or third-party credentials.
            rememberCheck.setChecked(false);
            brokerButton.setText("Select Broker");
            forgotPasswordText.setVisibility(TextView.GONE);
            brokerImage.setImageResource(0);
            brokerImage.setBackgroundResource(0);
            accountInput.setText("");
        } catch (Exception e) {
            AppSession.logError("LoginFragment : onCreateView", e);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            AppSession.logDebug("LoginFragment : onPause");
            // Drops any pending deep link and re-allows the fingerprint dialog for when the screen
            // returns. This also undoes a lockout block.
            AppSession.pendingDeepLink = "";
            AppSession.isUserListLoaded = true;
        } catch (Exception e) {
            AppSession.logError("LoginFragment : onPause", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            AppSession.logDebug("LoginFragment : onResume");
            AppSession.logDebug("Application.IsAlreadyLoadInfo = " + AppSession.isNotificationShowing + " , Device " + AppSession.deviceId);
            // The third-party branch runs only when isUserChanged is set and both
            // pendingOrderPrice (used as the account) and pendingOrderSymbol (used as the
            // password) are non-empty. Otherwise the screen restores a parked or remembered login.
            if (!AppSession.isUserChanged || AppSession.pendingOrderPrice.equals("") || AppSession.pendingOrderSymbol.length() <= 0) {
                AppSession.logDebug("RequestPhoneStatePremission = " + permissionRequested);
                // Returning from the permission request: the form is restored as
                // requestPhoneStatePermissions saved it. The login is retried only if all three
                // permissions are now granted; after a denial the form stays filled and a message
                // is shown.
                if (permissionRequested) {
                    AppSession.logDebug("_BrokerName = " + brokerName);
                    AppSession.logDebug("_deviceName = " + pendingDevice);
                    AppSession.logDebug("_username = " + pendingAccount);
                    AppSession.logDebug("_password = ***");
                    AppSession.logDebug("_isRemember = " + pendingRemember);

                    brokerButton.setText(brokerName);
                    // The forgot-password link is shown only for the two broker names tested here;
                    // every other broker hides it.
                    forgotPasswordText.setVisibility(brokerName.equals("KS") || brokerName.equals("DEMO-1") ? TextView.VISIBLE : TextView.GONE);
                    brokerImage.setImageResource(AppSession.getBrokerLogoRes(brokerName));
                    brokerImage.setBackgroundResource(R.drawable.background_white);

                    screenButton.setText(pendingDevice);
                    screenImage.setImageResource(AppSession.getScreenIconByName(pendingDevice));
                    accountInput.setText(pendingAccount);
                    passwordInput.setText(pendingPassword);

                    TradeHelper.hideSoftInputForView("LoginFragment", inputManager, accountInput);
                    TradeHelper.hideSoftInputForView("LoginFragment", inputManager, passwordInput);

                    rememberCheck.setChecked(pendingRemember);

                    if (checkPermissionsGranted()) {
                        loginWithCredentials(pendingAccount, pendingPassword);
                    } else {
                        activity.showMessageBox("Please grant all request permission!");
                    }

                    // Cleared after one replay so that a later resume does not log in again with
                    // the same input.
                    permissionRequested = false;
                    pendingAccount = "";
                    pendingPassword = "";
                    pendingRemember = false;
                    pendingDevice = "";
                } else if (AppSession.currentUser != null && AppSession.isRememberUser && !AppSession.currentUser.userId.equals("")) {
                    if (currentUser == null) {
                        currentUser = new LoginConfig();
                    }

                    // A stored third-party record (type "3") is not copied into currentUser,
                    // although its broker and id still fill the form below.
                    if (!AppSession.currentUser.type.equals("3")) {
                        currentUser.type = AppSession.currentUser.type;
                        currentUser.brokerName = brokerName = AppSession.currentUser.brokerName;
                        currentUser.userId = AppSession.currentUser.userId;
                        currentUser.password = AppSession.currentUser.password;
                        currentUser.enableBiometric = AppSession.currentUser.enableBiometric;
                    }

                    brokerButton.setText(AppSession.currentUser.brokerName);
                    forgotPasswordText.setVisibility(AppSession.currentUser.brokerName.equals("KS") || AppSession.currentUser.brokerName.equals("DEMO-1") ? TextView.VISIBLE : TextView.GONE);
                    brokerImage.setImageResource(AppSession.getBrokerLogoRes(AppSession.currentUser.brokerName));
                    brokerImage.setBackgroundResource(R.drawable.background_white);

                    accountInput.setText(AppSession.currentUser.userId);
                    // In this path the password field is emptied. A remembered user is expected to
                    // log in by fingerprint, and that path reuses the stored encrypted password in
                    // loginWithCredentials.
                    passwordInput.setText("");

                    TradeHelper.hideSoftInputForView("LoginFragment", inputManager, accountInput);
                    TradeHelper.hideSoftInputForView("LoginFragment", inputManager, passwordInput);

                    rememberCheck.setChecked(AppSession.isRememberUser);
                    // Only a saved user of type "U" with biometric state "A" is prompted. Without
                    // the fingerprint permission the code requests it and returns, which also
                    // skips the tradeSessionKey update at the end of onResume.
                    if (AppSession.currentUser != null && AppSession.currentUser.type.equals("U") && AppSession.currentUser.enableBiometric.equals("A")) {
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                            requestFingerprintPermission();
                            return;
                        } else {
                            AppSession.logDebug("ShowFingerprintAuthenDialog: Application.LastestUser != null && Application.IsRememberUser");
                            if (!activity.isFinishing()) {
                                showFingerprintAuthenDialog();
                                AppSession.isUserListLoaded = true;
                            }
                        }
                    }
                }
            } else {
                // Credentials handed over by a third-party app
                if (!AppSession.pendingOrderPrice.equals(AppSession.loginUserId) || !AppSession.pendingOrderSymbol.equals(AppSession.getSessionId())) {
                    if (!AppSession.loginUserId.equals("")) {
                        String SessionID = AppSession.brokerId == 15 || AppSession.brokerId == 8 || AppSession.brokerId == 88 ? AppSession.getDisplaySessionId() : "";
                        Thread logen = new Thread(new LogoutTask(SessionID));
                        logen.start();
                    }
                    AppSession.clearThirdPartyInfo();
                }

                // pendingOrderRef, when non-empty, is parsed as the broker id; a non-numeric value
                // throws and ends this resume in the catch. Otherwise broker id 15 is used.
                if (!AppSession.pendingOrderRef.equals("")) {
                    AppSession.brokerId = Integer.parseInt(AppSession.pendingOrderRef);
                } else {
                    AppSession.brokerId = 15;
                }

                AppSession.sessionId = AppSession.pendingOrderSymbol;
                // With isUserListLoaded false, showFingerprintAuthenDialog stays closed during
                // this automatic login.
                AppSession.isUserListLoaded = false;

                AppSession.deviceModel = Build.MODEL;
                // Third-party logins use the handed-over type and mode as their channel codes.
                // saveUserDataAndOpenMain later stores them in preferences.
                channel = AppSession.thirdPartyType;
                loginChannel = AppSession.thirdPartyMode;
                accountInput.setText(AppSession.pendingOrderPrice);
                passwordInput.setText(AppSession.pendingOrderSymbol);

                // The broker name is derived from the id: 88 and 8 each map to their own name, and
                // every other id, including the default 15, maps to a third fixed name.
                if (AppSession.brokerId == 88) {
                    brokerName = "efin Staff";
                } else if (AppSession.brokerId == 8) {
                    brokerName = "ASP";
                } else {
                    brokerName = "THANACHART";
                }

                // The record is built with the same "U" type and "N" biometric defaults as the
                // other lookups, so its toSummary() key can match a remembered entry. Its type is
                // then forced to "3", which is the type onCreate purges from the remembered list
                // on the next start.
                currentUser = new LoginConfig("U", brokerName, AppSession.pendingOrderPrice, "", "N");
                if (AppSession.rememberedUsers.containsKey(currentUser.toSummary())) {
                    currentUser.enableBiometric = AppSession.rememberedUsers.get(currentUser.toSummary()).enableBiometric;
                    rememberCheck.setChecked(true);
                } else {
                    rememberCheck.setChecked(false);
                }

                currentUser.type = "3";
                brokerButton.setText(currentUser.brokerName);
                forgotPasswordText.setVisibility(currentUser.brokerName.equals("KS") || currentUser.brokerName.equals("DEMO-1") ? TextView.VISIBLE : TextView.GONE);
                brokerImage.setImageResource(AppSession.getBrokerLogoRes(currentUser.brokerName));

                // Logs in straight away with the handed-over account and password, without waiting
                // for the login button.
                loginWithCredentials(AppSession.pendingOrderPrice, AppSession.pendingOrderSymbol);
            }

            AppSession.tradeSessionKey = "LoginActivity";
            AppSession.logDebug("Application.IsAlreadyLoadInfo = " + AppSession.isNotificationShowing);

        } catch (Exception e) {
            AppSession.logError("LoginFragment : onResume", e);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            AppSession.logDebug("LoginFragment : onCreate");
            activity = (MainActivity) getActivity();
            // Preferences are opened once and shared through AppSession. The reads below restore
            // the last session's device, remember flag, last user, remembered users and recent
            // symbols.
            if (AppSession.prefs == null) {
                AppSession.prefs = activity.getSharedPreferences("eFinTrade", Context.MODE_PRIVATE);
            }

            AppSession.deviceId = AppSession.prefs.getString("CurrentDevice", "");
            AppSession.isRememberUser = AppSession.prefs.getBoolean("IsRememberUser", false);
            AppSession.currentUser = AppSession.getLastUser();
            AppSession.rememberedUsers = AppSession.getRememberedUsers();

            Set<String> recent = AppSession.prefs.getStringSet("RecentSymbol", new HashSet<>());
            if (recent != null) {
                AppSession.recentSymbols = new ArrayList<>(recent);
            } else {
                AppSession.recentSymbols = new ArrayList<>();
            }

            // Starts with an empty account record; onResume or the broker dialog fills it later.
            currentUser = new LoginConfig();

            // Third-party records (type "3") are collected first and removed after the loop.
            // Removing them while iterating values() would throw ConcurrentModificationException.
            // The map is persisted even when nothing was removed.
            if (AppSession.rememberedUsers.size() > 0) {
                List<String> thirdPartyKeys = new ArrayList<>();
                for (LoginConfig user : AppSession.rememberedUsers.values()) {
                    if (user.type.equals("3")) {
                        AppSession.logDebug("Add Clear Thirdpsrty User" + user.toConfigString());
                        thirdPartyKeys.add(user.toSummary());
                    }
                }

                if (thirdPartyKeys.size() > 0) {
                    for (String key : thirdPartyKeys) {
                        AppSession.rememberedUsers.remove(key);
                    }
                }

                AppSession.updateRememberedUsers();
                AppSession.logDebug("Update Remembered User");
            }

            // Caps the shared configuration's font scale at 1, so a larger system font setting
            // does not enlarge the layouts.
            if (AppSession.appResources.getConfiguration().fontScale > 1) {
                AppSession.appResources.getConfiguration().fontScale = 1;
            }

            Display display = AppSession.windowManager.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            // Screen diagonal in inches decides between the tablet and mobile layout
            double x = Math.pow(outMetrics.heightPixels, 2);
            // Worked example: 1080x1920 at 480 dpi gives sqrt(1080² + 1920²) ≈ 2203 pixels, and
            // 2203 / 480 ≈ 4.6 inches, which is mobile. 1600x2560 at 320 dpi gives ≈ 3019 / 320 ≈
            // 9.4 inches, which is tablet.
            double y = Math.pow(outMetrics.widthPixels, 2);
            double z =(outMetrics.xdpi + outMetrics.ydpi) / 2;

            double screenInches = (Math.sqrt(x + y)) / z;

            // With no saved device, the 7-inch threshold picks "T" in landscape or "M" in
            // portrait. A saved "M" always gets portrait. A saved "T" on a screen under 7 inches
            // keeps the "T" id but is shown in portrait.
            if (AppSession.deviceId.equals("")) {
                if (screenInches >= 7) {
                    AppSession.deviceId = "T";
                    AppSession.logDebug("set SCREEN_ORIENTATION_LANDSCAPE");
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    AppSession.deviceId = "M";
                    AppSession.logDebug("set SCREEN_ORIENTATION_PORTRAIT");
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else if (AppSession.deviceId.equals("M")) {
                if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    AppSession.logDebug("set SCREEN_ORIENTATION_PORTRAIT");
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else if (AppSession.deviceId.equals("T")) {
                if (screenInches >= 7) {
                    if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        AppSession.logDebug("set SCREEN_ORIENTATION_LANDSCAPE");
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                } else {
                    AppSession.logDebug("set SCREEN_ORIENTATION_PORTRAIT");
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        } catch (Exception e) {
            AppSession.logError("LoginFragment : onCreate", e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            AppSession.logDebug("LoginFragment : onAttach");
        } catch (Exception e) {
            AppSession.logError("LoginFragment : onAttach", e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            AppSession.logDebug("LoginFragment : onDetach");
        } catch (Exception e) {
            AppSession.logError("LoginFragment : onDetach", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            AppSession.logDebug("LoginFragment : onDestroy");

            // Clears static state that would otherwise outlive this fragment. A new instance sets
            // currentUser in onCreate and the channel codes on its next login or third-party
            // resume.
            channel = null;
            loginChannel = null;
            inputManager = null;
            currentUser = null;

            if (brokerDialog != null) {
                brokerDialog = null;
            }

            AppSession.isUserListLoaded = true;
            System.gc();
        } catch (Exception e) {
            AppSession.logError("LoginFragment : onDestroy", e);
        }

        super.onDestroy();
    }

    /**
     * Returning true consumes the IME action and keeps the user on the empty field. Returning
     * false for a filled field lets the default action, such as moving to the next field, go
     * ahead.
     */
    private boolean onAccountEditorAction(TextView view, int keyCode, KeyEvent event) {
        if (accountInput.getText().toString().trim().equals("")) {
            activity.showMessageBox("Please enter your account.");
            accountInput.setSelected(true);
            TradeHelper.showSoftInputForView("LoginFragment", inputManager, accountInput);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Always consumes the action. A non-empty password hides the keyboard and runs the same path
     * as tapping the login button.
     */
    private boolean onPasswordEditorAction(TextView view, int keyCode, KeyEvent event) {
        if (passwordInput.getText().toString().trim().equals("")) {
            activity.showMessageBox("Please enter your Password.");
        } else {
            TradeHelper.hideSoftInputForView("LoginFragment", inputManager, passwordInput);
            loginButton.performClick();
        }
        return true;
    }

    private void onScreenButtonClick(View v) {
        try {
            AppSession.logDebug("btnSelectScreen.onClick");
            // Posted to the UI thread. showScreenDialog reuses an open dialog rather than stacking
            // a second one.
            activity.runOnUiThread(this::showScreenDialog);
        } catch (Exception e) {
            AppSession.logError("btnSelectScreen.setOnClickListener", e);
        }
    }

    private void showScreenDialog() {
        try {
            TradeHelper.hideSoftInputForView("LoginFragment", inputManager, accountInput);
            TradeHelper.hideSoftInputForView("LoginFragment", inputManager, passwordInput);

            // Created lazily and nulled on dismiss, so each opening after a dismiss builds a new
            // dialog.
            if (screenDialog == null) {
                screenDialog = new SelectScreenDialog(activity, screen -> onScreenSelected(screen));
                screenDialog.setOnDismissListener(dialog -> onScreenDialogDismissed(dialog));
            }

            if (!screenDialog.isShowing()) {
                screenDialog.show();
            }
        } catch (Exception e) {
            AppSession.logError("btnSelectScreen.onSingleTapConfirmed", e);
        }
    }

    /**
     * Only the button label and icon change here. onLoginClick later turns the text "Mobile
     * Screen" into "M" and any other text into "T".
     */
    private void onScreenSelected(String screenName) {
        try {
            AppSession.logDebug("_selectScreenDialog = " + screenName);
            screenButton.setText(screenName);
            screenImage.setImageResource(AppSession.getScreenIconByName(screenName));
        } catch (Exception e) {
            AppSession.logError("btnSelectScreen.onSingleTapConfirmed", e);
        }
    }

    private void onScreenDialogDismissed(DialogInterface dialog) {
        try {
            if (screenDialog != null) {
                screenDialog = null;
            }
        } catch (Exception e) {
            AppSession.logError("btnSelectScreen.onSingleTapConfirmed", e);
        }
    }

    private void initBrokerDialog() {
        if (brokerDialog == null) {
            // The dialog receives currentUser as it is at construction. A selection replaces the
            // static currentUser and brokerName with the chosen record.
            brokerDialog = new SelectBrokerDialog(activity, currentUser, new SelectBrokerDialog.OnBrokerSelectListener() {
                @Override
                public void onSelect(LoginConfig selectedUser) {
                    currentUser = selectedUser;
                    brokerName = currentUser.brokerName;
                    brokerButton.setText(currentUser.brokerName);
                    forgotPasswordText.setVisibility(currentUser.brokerName.equals("KS") || currentUser.brokerName.equals("DEMO-1") ? TextView.VISIBLE : TextView.GONE);
                    brokerImage.setImageResource(AppSession.getBrokerLogoRes(brokerName));
                    brokerImage.setBackgroundResource(R.drawable.background_white);
                    // Type "U" records come from the remembered list: the account is filled,
                    // remember stays on, and fingerprint login is offered unless a login is
                    // already running. Any other type means a new broker choice, so the fields are
                    // cleared.
                    if (currentUser.type.equals("U")) {
                        AppSession.logDebug("ShowFingerprintAuthenDialog: btnBroker.setOnClickListener");
                        accountInput.setText(currentUser.userId);
                        rememberCheck.setChecked(true);
                        AppSession.isUserListLoaded = true;
                        if (!loggingIn) {
                            checkFingerprintLogin();
                        }
                    } else {
                        accountInput.setText("");
                        passwordInput.setText("");
                        rememberCheck.setChecked(false);
                        accountInput.requestFocus();
                    }
                }

                @Override
                public void onCancel() {

                }
            });

            brokerDialog.setOnDismissListener(dialog -> onBrokerDialogDismissed(dialog));
        }
    }

    private void onBrokerButtonClick(View v) {
        try {
            AppSession.logDebug("btnBroker.onClick");
            TradeHelper.hideSoftInputForView("LoginFragment", inputManager, accountInput);
            TradeHelper.hideSoftInputForView("LoginFragment", inputManager, passwordInput);

            activity.runOnUiThread(this::showBrokerDialog);
        } catch (Exception e) {
            AppSession.logError("btnSelectScreen.setOnClickListener", e);
        }
    }

    /**
     * initBrokerDialog rebuilds the dialog when a previous dismiss has nulled it.
     */
    private void showBrokerDialog() {
        try {
            initBrokerDialog();
            if (brokerDialog != null) {
                brokerDialog.show();
            }
        } catch (Exception e) {
            AppSession.logError("btnBroker.setOnClickListenerTH", e);
        }
    }

    private void onBrokerDialogDismissed(DialogInterface dialog) {
        try {
            if (brokerDialog != null) {
                brokerDialog = null;
            }
        } catch (Exception e) {
            AppSession.logError("_selectBrokerDialog.onDismiss", e);
        }
    }

    private void onLoginClick(View v) {
        try {
            // Copies the form into shared state before loginWithCredentials runs. The device comes
            // from the screen button text ("Mobile Screen" gives "M", anything else "T"). The
            // normal app channel codes, the broker name and the remember flag are set as well.
            if (screenButton.getText().toString().trim().equals("Mobile Screen")) {
                AppSession.deviceId = "M";
            } else {
                AppSession.deviceId = "T";
            }

            AppSession.deviceModel = Build.MODEL;
            channel = AppSession.appCode;
            loginChannel = AppSession.loginAppCode;

            brokerName = brokerButton.getText().toString().trim();
            AppSession.isRememberUser = rememberCheck.isChecked();

            loginWithCredentials(accountInput.getText().toString(), passwordInput.getText().toString());
        } catch (Exception e) {
            AppSession.logError("Login.onClick", e);
        }
    }

    private void onForgotPasswordClick(View v) {
        if (!activity.isFinishing()) {
            // getBrokerCodeById returns -1 when the button text is not a known broker. Codes 19
            // and 89 share target 19. applyBrokerUrl runs first, so the broker's id and URL are
            // set before the page opens.
            int index = AppSession.getBrokerCodeById(brokerButton.getText().toString().trim());
            index = index == 19 || index == 89 ? 19 : index;
            if (index > -1) {
                brokerName = brokerButton.getText().toString().trim();
                applyBrokerUrl();
                activity.openForgotPassword(index);
            } else {
                activity.showMessageBox("Please select broker!");
            }
        }
    }

    private void onRememberManageClick(View v) {
        if (!activity.isFinishing()) {
            activity.openManageUserPage();
        }
    }

    private void onOpenAccountClick(View v) {
        if (!activity.isFinishing()) {
            brokerName = brokerButton.getText().toString().trim();
            // applyBrokerUrl returns false when the button still shows no known broker name.
            if (applyBrokerUrl()) {
                activity.openNewAccount();
            } else {
                activity.showMessageBox("Please select Broker.");
            }
        }
    }

    private void loginWithCredentials(String username, String password) {
        try {
            AppSession.logDebug("***Login***" + brokerName);
            // The current record is reused only when it has the same non-empty user id and a
            // remembered entry under its toSummary() key. The remembered encrypted password is
            // kept only for a fingerprint login, meaning biometric state "A" and loginChannel
            // equal to bioAppCode. Otherwise the typed password is encrypted in its place, and an
            // empty password stays empty.
            if (currentUser != null && currentUser.userId != null && !currentUser.userId.equals("") && currentUser.userId.equals(username) && AppSession.rememberedUsers.containsKey(currentUser.toSummary())) {
                currentUser.password = AppSession.rememberedUsers.get(currentUser.toSummary()).password;
                if (!currentUser.enableBiometric.equals("A") || !loginChannel.equals(AppSession.bioAppCode)) {
                    currentUser.password = password.equals("") ? "" : CryptoUtil.encrypt(password);
                }
            } else {
                // New record for this account: the biometric state is copied from a remembered
                // entry with the same key, if there is one. The type becomes "3" for third-party
                // logins or "B" otherwise, overwriting the "U" passed to the constructor.
                currentUser = new LoginConfig("U", brokerName, username, "", "N");
                if (AppSession.rememberedUsers.containsKey(currentUser.toSummary())) {
                    currentUser.enableBiometric = AppSession.rememberedUsers.get(currentUser.toSummary()).enableBiometric;
                }

                if (AppSession.isUserChanged) {
                    currentUser.type = "3";
                } else {
                    currentUser.type = "B";
                }

                currentUser.brokerName = brokerName;
                currentUser.userId = username;
                currentUser.password = password.equals("") ? "" : CryptoUtil.encrypt(password);
            }

            // A blank id or password stops the login here. The message depends on which input
            // field is empty, with the account checked first.
            if (currentUser.userId.trim().equals("") || currentUser.password.trim().equals("")) {
                if (accountInput.getText().toString().trim().equals("")) {
                    activity.showMessageBox("Please enter your account .");
                } else if (passwordInput.getText().toString().trim().equals("")) {
                    activity.showMessageBox("Please enter your password.");
                }
            } else {
                // loginUserId is set before the broker check. A missing permission diverts to the
                // request, and onResume replays the login from the saved fields after it.
                AppSession.loginUserId = currentUser.userId.trim();
                if (applyBrokerUrl()) {
                    if (checkPermissionsGranted()) {
                        startAuthentication();
                    } else {
                        requestPhoneStatePermissions();
                    }
                } else {
                    activity.showMessageBox("Please select Broker.");
                }
            }
        } catch (Exception e) {
            AppSession.logError("Login", e);
        }
    }

    /**
     * Locks every input until LoginTask.onResult or logout unlocks it. It then decrypts the stored
     * password and hands the plain text to LoginTask as its single argument. An empty stored
     * password is passed as an empty string.
     */
    private void startAuthentication() {
        try {
            loginButton.setEnabled(false);
            brokerButton.setEnabled(false);
            screenButton.setEnabled(false);
            accountInput.setEnabled(false);
            passwordInput.setEnabled(false);

            TradeHelper.hideSoftInputForView("LoginFragment", inputManager, accountInput);
            TradeHelper.hideSoftInputForView("LoginFragment", inputManager, passwordInput);

            activity.showSplashWithMessage(true, "Authentication for access.");

            loggingIn = true;
            String password = "";
            if (!currentUser.password.equals("")) {
                password = CryptoUtil.decrypt(currentUser.password);
            }

            new BackgroundTask().execute(loginTask, password);
        } catch (Exception e) {
            AppSession.logError("LoginProcess", e);
        }
    }

    /**
     * Logs out a previous session on its own thread. Only the session key is captured at
     * construction. The user id, broker session, secondary-session flag and account values are
     * read from AppSession when the task runs.
     */
    private static class LogoutTask implements Runnable {
        private final String sessionKey;

        LogoutTask(String sessionKey) {
            this.sessionKey = sessionKey;
        }

        @Override
        public void run() {
            try {
                AppSession.logDebug("LoginFragment : LogoutTh");
                AppSession.logOutOldUser(AppSession.loginUserId, AppSession.userBrokerId, sessionKey, AppSession.useSecondarySession, AppSession.currentAccount, AppSession.currentAccountType);
                AppSession.logDebug("Logout ... Done");
            } catch (Exception e) {
                AppSession.logError("LoginFragment : LogoutTh", e);
            }
        }
    }

    /**
     * These post the fingerprint dialogs to the UI thread, because they are reached from dialog
     * callbacks and from the authentication chain.
     */
    private void postFingerprintDisclaimer() {
        try {
            activity.runOnUiThread(this::showFingerprintDisclaimerDialog);
        } catch (Exception e) {
            AppSession.logError("ShowFingerprintDisclaimerDialog", e);
        }
    }

    private void postFingerprintEnableDialog() {
        try {
            activity.runOnUiThread(this::showFingerprintEnableDialog);
        } catch (Exception e) {
            AppSession.logError("ShowEnableFingerprintLoginDialog", e);
        }
    }

    /**
     * Built once per fragment and kept, and it cannot be cancelled. Disagreeing stores biometric
     * state "L". Agreeing stores "A" and turns remember on. Both choices then save the user and
     * open the main page.
     */
    private void showFingerprintDisclaimerDialog() {
        if (fingerprintDisclaimerDialog == null) {
            fingerprintDisclaimerDialog = new FingerprintDisclaimerDialog(activity, currentUser, new FingerprintDisclaimerDialog.DisclaimerListener() {
                @Override
                public void onDisagree() {
                    fingerprintDisclaimerDialog.dismiss();
                    currentUser.enableBiometric = "L";
                    saveUserDataAndOpenMain();
                }

                @Override
                public void onAgree() {
                    fingerprintDisclaimerDialog.dismiss();
                    currentUser.enableBiometric = "A";
                    AppSession.isRememberUser = true;
                    saveUserDataAndOpenMain();
                }
            });

            fingerprintDisclaimerDialog.setCancelable(false);
        }

        fingerprintDisclaimerDialog.show();
    }

    /**
     * "Later" records "L", so showEnableFingerprintOrSaveUserInfo, which asks only while the state
     * is "N", does not ask again. "Enable" passes through the disclaimer before anything is saved.
     */
    private void showFingerprintEnableDialog() {
        if (fingerprintEnableDialog == null) {
            fingerprintEnableDialog = new FingerprintEnableDialog(activity, new FingerprintEnableDialog.EnableListener() {
                @Override
                public void onLater() {
                    currentUser.enableBiometric = "L";
                    saveUserDataAndOpenMain();
                }

                @Override
                public void onEnable() {
                    postFingerprintDisclaimer();
                }
            });

            fingerprintEnableDialog.setCancelable(false);
        }

        fingerprintEnableDialog.show();
    }

    /**
     * Records a failure code and message for LoginTask.onResult and returns false, so callers can
     * write return setLoginError(...).
     */
    private boolean setLoginError(int code, String message) {
        loginResult = code;
        loginMessage = message;
        return false;
    }

    /**
     * Used when the 2FA or PDPA page fails. It unlocks the form on the UI thread and logs the
     * session out in the background. It also clears the flags that steer updateAuthenStep and the
     * stored phone values.
     */
    private void logout() {
        try {
            activity.runOnUiThread(LoginFragment.this::enableLoginControls);
            Thread t1 = new Thread(new LogoutTask(AppSession.getDisplaySessionId()));
            t1.start();

            AppSession.isTradingEnabled = false;
            AppSession.isSecureLogin = false;
            AppSession.lastAccountCode = "";
            AppSession.lastAccountName = "";
            AppSession.isDebugMode = false;
            AppSession.isSslWarningShown = false;
        } catch (Exception e) {
            AppSession.logError("logout", e);
        }
    }

    /**
     * Runs the post-login steps in order; each step skips to the next when its flag is off. Step 2
     * is the forced password change (isSecureLogin) and step 3 the PIN reset (isTradingEnabled).
     * Step 4 is the 2FA page (isSslWarningShown and isDebugMode). Step 5 is the PDPA page unless
     * isAutoRefresh is set or quotePrice is empty. Any other number, 99 in practice, ends in
     * showEnableFingerprintOrSaveUserInfo. Example with only 2FA on: 2 → 3 → 4 shows the page, and
     * its success calls 5 → 99.
     */
    private void updateAuthenStep(int step) {
        try {
            switch (step) {
                case 2:
                    if (AppSession.isSecureLogin) {
                        showChangePasswordDialog();
                    } else {
                        updateAuthenStep(3);
                    }
                    break;
                case 3:
                    if (AppSession.isTradingEnabled) {
                        showResetPinDialog();
                    } else {
                        updateAuthenStep(4);
                    }
                    break;
                case 4:
                    if (AppSession.isSslWarningShown && AppSession.isDebugMode) {
                        // Page "3" is requested when the server set the skip-2FA flag
                        // (isSessionCleared); otherwise page "1" is requested.
                        show2FADialog(AppSession.isSessionCleared ? "3" : "1");
                    } else {
                        updateAuthenStep(5);
                    }
                    break;
                case 5:
                    if (AppSession.isAutoRefresh || AppSession.quotePrice.equals("")) {
                        updateAuthenStep(99);
                    } else {
                        showPdpaDialog();
                    }
                    break;
                default:
                    showEnableFingerprintOrSaveUserInfo();
                    break;
            }
        } catch (Exception e) {
            AppSession.logError("UpdateAuthenStep", e);
        }
    }

    /**
     * Only loads and shows the page; the chain continues from the PDPA dialog's accept callback.
     */
    private void showPdpaDialog() {
        try {
            new BackgroundTask().execute(pdpaLoader, "");
        } catch (Exception e) {
            AppSession.logError("ShowPDPADialog", e);
        }
    }

    private void show2FADialog(String page) {
        try {
            new BackgroundTask().execute(twoFaLoader, page);
        } catch (Exception e) {
            AppSession.logError("Show2FADialog", e);
        }
    }

    private void showChangePasswordDialog() {
        // The chain continues only after the result message is closed and only on success, so a
        // failed change leaves the user on this step. Cancelling unlocks the form and logs the
        // session out.
        AppSession.mainActivity.showChangePasswordOnUi(new ChangePasswordDialog.Listener() {
            private void dismissWithResult(boolean success, DialogInterface dialogInterface) {
                if (success) {
                    // Takes the password that AppSession.currentUser holds, which is the record
                    // LoginTask.onResult set, so the saved login matches the changed password.
                    if (currentUser != null && AppSession.currentUser != null) {
                        currentUser.password = AppSession.currentUser.password;
                    }
                    AppSession.isSecureLogin = false;
                    updateAuthenStep(3);
                }
            }

            @Override
            public void onResult(boolean success, String message) {
                AppSession.mainActivity.showMessageBoxWithListener(message, dialogInterface -> dismissWithResult(success, dialogInterface));
            }

            @Override
            public void onCancel() {
                AppSession.isUserListLoaded = true;
                screenButton.setClickable(true);
                brokerButton.setClickable(true);
                screenButton.setEnabled(true);
                brokerButton.setEnabled(true);
                loginButton.setEnabled(true);
                accountInput.setEnabled(true);
                passwordInput.setEnabled(true);
                loggingIn = false;
                Thread t1 = new Thread(new LogoutTask(AppSession.getDisplaySessionId()));
                t1.start();
                AppSession.isTradingEnabled = false;
                AppSession.isSecureLogin = false;
            }
        });
    }

    /**
     * Both a successful reset and a cancel clear the reset flag and move on to step 4. A failure
     * stays on this step after its message is shown.
     */
    private void showResetPinDialog() {
        AppSession.mainActivity.showChangePincodeOnUi(false, new PincodeDialog.Listener() {
            private void dismissWithResult(boolean success, DialogInterface dialogInterface) {
                if (success) {
                    AppSession.isTradingEnabled = false;
                    updateAuthenStep(4);
                }
            }

            @Override
            public void onResult(boolean success, String message) {
                AppSession.mainActivity.showMessageBoxWithListener(message, dialogInterface -> dismissWithResult(success, dialogInterface));
            }

            @Override
            public void onCancel() {
                AppSession.isTradingEnabled = false;
                updateAuthenStep(4);
            }
        });
    }

    /**
     * On API 23 or later, when the sensor is supported, fingerprints are enrolled and permission
     * is granted, a non-third-party user whose biometric state is still "N" is offered fingerprint
     * login first. Every other case saves the user and opens the main page directly.
     */
    private void showEnableFingerprintOrSaveUserInfo() {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                if (AppSession.mainScreen != null) {
                    if (AppSession.mainScreen.isFingerprintSupported() && AppSession.mainScreen.hasEnrolledFingerprints() && AppSession.mainScreen.isPermissionGranted()) {
                        if (currentUser.enableBiometric.equals("N") && !AppSession.isUserChanged) {
                            postFingerprintEnableDialog();
                            return;
                        }
                    }
                }
            }

            saveUserDataAndOpenMain();
        } catch (Exception e) {
            AppSession.logError("LoginAct.ShowEnableFingerprintOrSaveUserInfo", e);
        }
    }

    private void saveUserDataAndOpenMain() {
        try {
            AppSession.logDebug("LoginFragment : SaveUserDataAndOpenMain");

            // Persists the channel codes and device choice read on the next start. It also stores
            // the last login date as an eight-digit year-month-day string and the time as the
            // hour-minute text converted by ValueFormatter.toInt.
            SharedPreferences.Editor editor = AppSession.prefs.edit();
            editor.putString("Channel", channel);
            editor.putString("LoginChannel", loginChannel);
            editor.putString("CurrentDevice", AppSession.deviceId);
            editor.putString("AlreadyLoading", "Y");

            Time now = new Time();
            now.setToNow();
            String date = now.format("%Y%m%d");
            int time = ValueFormatter.toInt(now.format("%H%M"));

            editor.putString("LastDateLogin", date);
            editor.putInt("LastTimeLogin", time);

            editor.apply();

            // The account becomes the last user before the main page opens. Third-party logins go
            // to their own entry point; others open "My List" on tablets or "Quote" on phones.
            AppSession.currentUser = currentUser;
            AppSession.saveCurrentUserInfo(currentUser);
            AppSession.isPriceAlertOn = false;
            activity.registerNotification();

            if (AppSession.isUserChanged) {
                activity.openMainPageFromThirdParty();
            } else {
                if (AppSession.deviceId.equals("T")) {
                    activity.openMainPage("My List");
                } else {
                    activity.openMainPage("Quote");
                }
            }
        } catch (Exception e) {
            AppSession.logError("LoginAct.SaveUserDataAndOpenMain", e);
        }
    }

    /**
     * Maps the static brokerName to a broker id and its info URL, stored in AppSession.brokerId
     * and AppSession.userId. The URL then passes through toConfiguredServer and its host is
     * registered. Returns false only for a name the switch does not list, e.g. "Select Broker".
     */
    private boolean applyBrokerUrl() {
        try {
            switch (brokerName) {
                case "AECS":
                    AppSession.brokerId = 14;
                    AppSession.userId = "https://broker14.example/info/info_AD_5_1_8.ashx";
                    break;
                case "AIRA":
                    AppSession.brokerId = 7;
                    AppSession.userId = "https://broker07.example/info/info_AD_5_1_8.ashx";
                    break;
                case "ASP":
                    AppSession.brokerId = 8;
                    AppSession.userId = "https://broker08.example/info/info_AD_5_1_8.php";
                    break;
                case "AWS":
                    AppSession.brokerId = 10;
                    AppSession.userId = "https://broker10.example/info/info_AD_5_1_8.ashx";
                    break;
                case "CGS-CIMB":
                    AppSession.brokerId = 11;
                    AppSession.userId = "https://broker11.example/info/info_AD_5_1_8.ashx";
                    break;
                case "CNS":
                    AppSession.brokerId = 1;
                    AppSession.userId = "https://broker01.example/info/info_AD_5_1_8.ashx";
                    break;
                case "KINGSFORD":
                    AppSession.brokerId = 20;
                    AppSession.userId = "https://broker20.example/info/info_AD_5_1_8.ashx";
                    break;
                case "KTZ":
                    AppSession.brokerId = 2;
                    AppSession.userId = "https://broker02.example/info/info_AD_5_1_8.ashx";
                    break;
                case "LHSEC":
                    AppSession.brokerId = 13;
                    AppSession.userId = "https://broker13.example/info/info_AD_5_1_8.ashx";
                    break;
                case "MAYBANK KIMENG":
                    AppSession.brokerId = 4;
                    AppSession.userId = "https://broker04.example/info/info_AD_5_1_8.ashx";
                    break;
                case "RHBS":
                    AppSession.brokerId = 3;
                    AppSession.userId = "https://broker03.example/info/info_AD_5_1_8.ashx";
                    break;
                case "YUANTA":
                    AppSession.brokerId = 12;
                    AppSession.userId = "https://broker12.example/info/info_AD_5_1_8.ashx";
                    break;
                case "efin Staff":
                    AppSession.brokerId = 88;
                    AppSession.userId = "https://demo.example/info/info_DEMO_AD_5_1_8.ashx";
                    break;
                case "MOU":
                    AppSession.brokerId = 90;
                    AppSession.userId = "https://demo.example/info/info_DEMO_SIM_AD_5_1_8.ashx";
                    break;
                case "KS":
                    AppSession.brokerId = 19;
                    AppSession.userId = "https://203.0.113.26/info/info_AD_5_1_8.ashx";
                    break;
                default:
                    return false;
            }

            AppSession.userId = AppSession.toConfiguredServer(AppSession.userId);
            AppSession.getClientGuid(AppSession.brokerId);
            AppSession.addHostName(AppSession.userId);
        } catch (Exception e) {
            AppSession.logError("getI2InfoUrl", e);
        }

        return true;
    }

    /**
     * Saves the form into the static pending fields before asking for the phone-state and storage
     * permissions, so onResume can refill the form and retry. Request code 101 is also used for
     * the fingerprint permission.
     */
    private void requestPhoneStatePermissions() {
        try {
            AppSession.logDebug("RequestPhoneStatePremission");
            permissionRequested = true;

            brokerName = brokerButton.getText().toString().trim();
            pendingAccount = accountInput.getText().toString().trim();
            pendingPassword = passwordInput.getText().toString().trim();
            pendingRemember = rememberCheck.isChecked();
            pendingDevice = screenButton.getText().toString().trim();

            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        } catch (Exception e) {
            AppSession.logError("LoginFragment : RequestPhoneStatePremission", e);
        }
    }

    /**
     * Below API 23, permissions are granted at install time, so this returns true. Otherwise all
     * three permissions must be granted.
     */
    private Boolean checkPermissionsGranted() {
        AppSession.logDebug("IsAlredyAcceptPermission");
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Looks up the remembered record matching the typed account and broker button by toSummary().
     * When its biometric state is "A" it becomes currentUser and the prompt opens, unless this is
     * a third-party login. Without the fingerprint permission the code only asks for it, and the
     * user has to tap again.
     */
    private void checkFingerprintLogin() {
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                LoginConfig user = createUserRecord(accountInput.getText().toString().trim(), brokerButton.getText().toString().trim());

                if (AppSession.rememberedUsers.containsKey(user.toSummary())) {
                    user = AppSession.rememberedUsers.get(user.toSummary());
                }

                if (user != null && user.enableBiometric.equals("A")) {
                    AppSession.logDebug("ShowFingerprintAuthenDialog: ShowFingerprintAuthenCheckAccount");
                    currentUser = user;

                    if (!AppSession.isUserChanged) {
                        showFingerprintAuthenDialog();
                        AppSession.isUserListLoaded = true;
                    }
                }
            } else {
                requestFingerprintPermission();
            }
        } catch (Exception e) {
            AppSession.logError("LoginAct.SaveUserDataAndOpenMain", e);
        }
    }

    private void requestFingerprintPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.USE_FINGERPRINT}, 101);
        }
    }

    /**
     * Built with the same "U" type and "N" biometric defaults as the records created in onResume
     * and loginWithCredentials, so lookups by toSummary() treat them alike.
     */
    private LoginConfig createUserRecord(String userId, String brokerName) {
        return new LoginConfig("U", brokerName, userId, "", "N");
    }

    /**
     * Opens the fingerprint prompt through the activity and passes this fragment along with
     * currentUser. It requires API 23, a non-third-party login and isUserListLoaded true. It also
     * requires either a supported, permitted, enrolled sensor or a currentUser with biometric
     * state "A".
     */
    public void showFingerprintAuthenDialog() {

        try {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!AppSession.isUserChanged && AppSession.isUserListLoaded && ((AppSession.mainScreen != null && AppSession.mainScreen.isFingerprintSupported() && AppSession.mainScreen.isPermissionGranted()
                        && AppSession.mainScreen.hasEnrolledFingerprints()) || (currentUser != null && currentUser.userId != null && currentUser.enableBiometric.equals("A")))) {
                    AppSession.logDebug("ShowFingerprintAuthenDialog.IsCanShowFingerprintDialog = " + AppSession.isUserListLoaded);
                    TradeHelper.hideSoftInputForView("LoginFragment", inputManager, passwordInput);
                    activity.openFingerprintAuthen(currentUser, this);
                }
            }

        } catch (Exception e) {
            AppSession.logError("ShowFingerprintAuthenDialog", e);
        }
    }

    /**
     * Same setup as onLoginClick, except that loginChannel is bioAppCode. That makes
     * loginWithCredentials keep the remembered encrypted password instead of reading the empty
     * password field.
     */
    public void onFingerprintAuthenSuccess() {
        try {
            if (screenButton.getText().toString().trim().equals("Mobile Screen")) {
                AppSession.deviceId = "M";
            } else {
                AppSession.deviceId = "T";
            }
            AppSession.deviceModel = Build.MODEL;
            channel = AppSession.appCode;
            loginChannel = AppSession.bioAppCode;
            brokerName = brokerButton.getText().toString().trim();
            AppSession.isRememberUser = rememberCheck.isChecked();
            loginWithCredentials(accountInput.getText().toString(), passwordInput.getText().toString());
        } catch (Exception e) {
            AppSession.logError("OnFingerprintAuthenSuccess", e);
        }
    }

    /**
     * Only error code 7 is handled, with a titled message whose closing runs onFingerprintLockout;
     * other codes are ignored here.
     */
    public void onFingerprintAuthenFailed(int errorCode, String message) {
        if (errorCode == 7) {
            try {
                activity.showTitledMessageBox("Error !", message, dialog -> onFingerprintLockout(dialog));
            } catch (Exception e) {
                AppSession.logError("OnFingerprintAuthenFailed", e);
            }
        }
    }

    /**
     * Setting isUserListLoaded false keeps showFingerprintAuthenDialog closed and moves the user
     * to typing the password. Focusing the account field or pausing the screen lifts this block.
     */
    private void onFingerprintLockout(DialogInterface dialog) {
        AppSession.isUserListLoaded = false;
        TradeHelper.showSoftInputForView("OnFingerprintAuthenFailed:FINGERPRINT_ERROR_LOCKOUT", inputManager, passwordInput);
        passwordInput.requestFocus();
    }

    /**
     * Undoes the lock set by startAuthentication and re-allows the fingerprint dialog.
     */
    private void enableLoginControls() {
        AppSession.isUserListLoaded = true;
        screenButton.setClickable(true);
        brokerButton.setClickable(true);
        screenButton.setEnabled(true);
        brokerButton.setEnabled(true);
        loginButton.setEnabled(true);
        accountInput.setEnabled(true);
        passwordInput.setEnabled(true);
        loggingIn = false;
    }

    /**
     * Loads the broker's endpoints, checks permissions again and posts a login request over
     * loginServerApi. The request carries the user id, clientData (the password, or the client
     * GUID on the simulation re-login) and session fields. The raw reply stays in loginMessage for
     * LoginTask to parse. Failure codes are -10 offline, -8 missing permission, -9 invalid session
     * key, and -11 to -15 by exception type. An update request returns true but sets forceUpdate
     * and -7.
     */
    private boolean authenticateUser(String clientData) {
        try {
            if (activity.isNetworkAvailable()) {
                // loadI2Info has already recorded its own code and message when it fails.
                if (!loadI2Info("")) {
                    return false;
                }

                if (!checkPermissionsGranted()) {
                    return setLoginError(-8, "Please grant all request permission!");
                }

                LoginRequestBuilder md = new LoginRequestBuilder();
                String inputData = md.build(AppSession.loginUserId, clientData, AppSession.priceSymbol, true, AppSession.orderSide, "", channel, AppSession.buildDeviceInfo());
                loginMessage = AppSession.loginServerApi.userAuthen(inputData);

                if (loginMessage.equals("INVALID_SESSION_KEY")) {
                    return setLoginError(-9, "Session is invalid! Cannot login.");
                } else if (loginMessage.equals("UPDATE_VERSION")) {
                    forceUpdate = true;
                    loginResult = -7;
                    loginMessage = "A newer version is now available switch_on Market, Press OK to download.";
                }

                return true;
            } else {
                return setLoginError(-10, "Can not connect to server. Please check your internet connection.");
            }
        } catch (IOException io) {
            AppSession.logError("Login:setupUrlAndAuthenUser(IOException)", io);
            return setLoginError(-11, "Service Unavailable.");
        } catch (ClassCastException ce) {
            AppSession.logError("Login:setupUrlAndAuthenUser(ClassCastException)", ce);
            return setLoginError(-12, "Please check ssl.");
        } catch (XmlPullParserException xp) {
            AppSession.logError("Login:setupUrlAndAuthenUser(XmlPullParserException)", xp);
            return setLoginError(-13, "Service not found.");
        } catch (NullPointerException np) {
            AppSession.logError("Login:setupUrlAndAuthenUser(NullPointerException)", np);
            return setLoginError(-14, "Could not load initial data.");
        } catch (Exception e) {
            AppSession.logError("Login:setupUrlAndAuthenUser(OtherException)", e);
            return setLoginError(-15, "other login result : " + e.toString());
        }
    }

    /**
     * Replaces all the web service objects, then reads the broker's info XML from the URL
     * applyBrokerUrl stored; that XML names the endpoint of each service. result is the grade used
     * by broker 4: empty on the first pass, and futuresAccountName when LoginTask calls this again
     * after login.
     */
    private boolean loadI2Info(String result) {
        try {
            AppSession.serverApi = new TradeWebService();
            AppSession.accountServerApi = new TradeWebService();
            AppSession.loginServerApi = new TradeWebService();
            AppSession.orderServerApi = new TradeWebService();
            AppSession.secondFactorState = new TfexWebService();

            XmlResult info;
            AppSession.logDebug("TODO Call Info " + AppSession.userId);
            // Brokers 4 and 12 fetch info by device and grade. Broker 4 uses the grade passed in.
            // Broker 12 first fetches without a grade, then runs a grade lookup whose non-empty
            // userGrade replaces futuresAccountName before fetching again. A non-zero grade code
            // fails with that code; a non-numeric code throws and ends as -16.
            if (AppSession.brokerId == 4 || AppSession.brokerId == 12) {
                if (AppSession.brokerId == 4) {
                    info = AppSession.serverApi.fetchXmlByDeviceAndGrade(AppSession.userId, AppSession.deviceId, result);
                } else {
                    AppSession.serverApi.fetchXmlByDeviceAndGrade(AppSession.userId, AppSession.deviceId, "");
                    ServerResult server = new GradeFetcher().fetchGrade(AppSession.loginUserId, "", "STI_T");

                    if (server.code.equals("0")) {
                        if (!server.userGrade.equals("")) {
                            AppSession.futuresAccountName = server.userGrade;
                        }

                        info = AppSession.serverApi.fetchXmlByDeviceAndGrade(AppSession.userId, AppSession.deviceId, AppSession.futuresAccountName);
                    } else {
                        return setLoginError(Integer.parseInt(server.code), server.message);
                    }
                }
            } else {
                // Other brokers fetch by device only and fail with the info's own code and
                // description unless the code is "0".
                info = AppSession.serverApi.fetchXmlByDevice(AppSession.userId, AppSession.deviceId);
                if (!info.code.equals("0")) {
                    return setLoginError(Integer.parseInt(info.code), info.description);
                }
            }

            AppSession.clientCode = info.serverName;
            AppSession.clientLevel = info.serverNamed;
            AppSession.clientName = info.serverNameOrder;
            AppSession.clientType = info.serverNameUser;
            AppSession.clientRegion = info.serverNameAlert;

            AppSession.logDebug("URL = " + AppSession.clientCode);
            AppSession.logDebug("URLOrder = " + AppSession.clientName);
            AppSession.logDebug("URLUser = " + AppSession.clientType);
            AppSession.logDebug("URLAlert = " + AppSession.clientRegion);
            AppSession.logDebug("URLAccessLog = " + AppSession.clientStatus);
            AppSession.logDebug("URLD = " + AppSession.clientLevel);

            AppSession.addHostName(AppSession.clientCode);

            // The main URL is required. Each other service falls back to it when its own URL is
            // null; for example, a null clientRegion points orderServerApi at clientCode.
            if (AppSession.clientCode == null) {
                return setLoginError(-6, "Invalid URL (URL is empty).");
            } else {
                AppSession.serverApi.setEndpointUrl(AppSession.clientCode);
            }

            if (AppSession.clientName != null) {
                AppSession.accountServerApi.setEndpointUrl(AppSession.clientName);
            } else {
                AppSession.accountServerApi.setEndpointUrl(AppSession.clientCode);
            }

            if (AppSession.clientType != null) {
                AppSession.loginServerApi.setEndpointUrl(AppSession.clientType);
            } else {
                AppSession.loginServerApi.setEndpointUrl(AppSession.clientCode);
            }

            if (AppSession.clientRegion != null) {
                AppSession.orderServerApi.setEndpointUrl(AppSession.clientRegion);
            } else {
                AppSession.orderServerApi.setEndpointUrl(AppSession.clientCode);
            }

            // A non-empty clientLevel turns on isExtendedFavorites and points secondFactorState at
            // it. That flag also makes applyConfigSettings read the FAVnT keys and
            // setupRememberedUsers accept "T" accounts.
            if (AppSession.clientLevel != null) {
                AppSession.isExtendedFavorites = !AppSession.clientLevel.equals("");
                if (AppSession.isExtendedFavorites) {
                    AppSession.secondFactorState.setEndpointUrl(AppSession.clientLevel);
                }
            }

            return true;

        } catch (Exception e) {
            return setLoginError(-16, "SetI2Info : " + e.toString());
        }
    }

    /**
     * Copies each AUTHEN row's control_value into the AppSession field chosen by its lower-cased
     * control_name; unlisted names are skipped. It runs after login and again for 2FA data sets,
     * so a later set overwrites earlier values. Clearing the record at the end stops a second call
     * on the same set from reapplying it. A null set or a missing record changes nothing.
     */
    private void applyAuthenResults(DataSet dataSet) {
        if (dataSet != null) {
            try {
                if (dataSet.containsRecord("AUTHEN") && dataSet.getRecord("AUTHEN").getRows().size() > 0) {
                    for (ValueIndex row : dataSet.getRecord("AUTHEN").getRows()) {
                        switch (row.lookup("control_name").toString().trim().toLowerCase()) {
                            case "session": {
                                // The session value is converted to a number with
                                // ValueFormatter.toInt.
                                AppSession.userBrokerId = ValueFormatter.toInt(row.lookup("control_value").toString());
                                AppSession.logDebug("UserSessionID = " + AppSession.userBrokerId);
                                break;
                            }
                            case "account": {
                                AppSession.accountRegion = row.lookup("control_value").toString().trim();
                                break;
                            }
                            case "ke_sbl":
                            case "yt_sbl": {
                                AppSession.primaryAccountFlag = row.lookup("control_value").toString().trim();
                                break;
                            }
                            case "ke_session":
                            case "ktzmico_session":
                            case "aspticket":
                            case "fss_session":
                            case "tns_session":
                            case "apple_session":
                            case "yt_session": {
                                // Several broker-specific session names all land in sessionId, so
                                // whichever of these rows comes last wins.
                                AppSession.sessionId = row.lookup("control_value").toString().trim();
                                break;
                            }
                            case "ktz_cust_map_key":
                            case "ke_onlinekey": {
                                AppSession.accountCode = row.lookup("control_value").toString().trim();
                                AppSession.logDebug("BrokerKey = ***");
                                break;
                            }
                            case "user_efin": {
                                AppSession.orderSide = row.lookup("control_value").toString().trim();
                                break;
                            }
                            case "efin_finance_url": {
                                AppSession.logDebug("Finance URL = " + AppSession.validity);
                                AppSession.validity = row.lookup("control_value").toString().trim();
                                break;
                            }
                            case "efin_news_url": {
                                AppSession.tickerCode = row.lookup("control_value").toString().trim();
                                AppSession.logDebug("News URL = " + AppSession.tickerCode);
                                break;
                            }
                            case "eserv_url": {
                                AppSession.thirdPartyBaseUrl = row.lookup("control_value").toString().trim();
                                break;
                            }
                            case "efin_websession": {
                                AppSession.timeInForce = row.lookup("control_value").toString().trim();
                                break;
                            }
                            // simulateflag "Y" sets isAppInBackground, which LoginTask reads to
                            // repeat the login through the MOU broker.
                            case "simulateflag": {
                                AppSession.isAppInBackground = row.lookup("control_value").toString().trim().equals("Y");
                                break;
                            }
                            case "efincalendarurl": {
                                AppSession.newsSource = row.lookup("control_value").toString().trim();
                                AppSession.logDebug("Calendar URL = " + AppSession.newsSource);
                                break;
                            }
                            case "efinscanurl": {
                                AppSession.clientRefId = row.lookup("control_value").toString().trim();
                                AppSession.logDebug("Scan URL = " + AppSession.clientRefId);
                                break;
                            }
                            // The flags below drive updateAuthenStep. reset_pin "Y" opens step 3,
                            // and force_change_pwd_flag "F" in any case opens step 2. pdpa_accept
                            // "Y" skips step 5, while requireotp "Y" and isshowskip2fa "Y" shape
                            // step 4.
                            case "reset_pin": {
                                AppSession.isTradingEnabled = row.lookup("control_value").toString().trim().equals("Y");
                                AppSession.logDebug("IsResetPin = " + AppSession.isTradingEnabled);
                                break;
                            }
                            case "force_change_pwd_flag": {
                                AppSession.isSecureLogin = row.lookup("control_value").toString().trim().toUpperCase().equals("F");
                                AppSession.logDebug("IsForceChangePasword = " + AppSession.isSecureLogin);
                                break;
                            }
                            case "pdpa_accept": {
                                AppSession.isAutoRefresh = row.lookup("control_value").toString().toUpperCase().trim().equals("Y");
                                AppSession.logDebug("IsPDPA_Accept = " + AppSession.isAutoRefresh);
                                break;
                            }
                            // phoneno and mask_phoneno are used by TwoFaPageLoader. Without the
                            // masked number it cannot build the 2FA page address.
                            case "phoneno": {
                                AppSession.lastAccountCode = row.lookup("control_value").toString().trim();
                                AppSession.logDebug("PhoneNO = " + AppSession.lastAccountCode);
                                break;
                            }
                            case "mask_phoneno": {
                                AppSession.lastAccountName = row.lookup("control_value").toString().trim();
                                AppSession.logDebug("MaskPhoneNO = " + AppSession.lastAccountName);
                                break;
                            }
                            case "requireotp": {
                                AppSession.isDebugMode = row.lookup("control_value").toString().toUpperCase().trim().equals("Y");
                                AppSession.logDebug("RequireOTP = " + AppSession.isDebugMode);
                                break;
                            }
                            case "broker_token": {
                                AppSession.futuresSessionKey = row.lookup("control_value").toString().trim();
                                AppSession.logDebug("uToken = ***");
                                break;
                            }
                            case "ke_stoken": {
                                AppSession.futuresSessionId = row.lookup("control_value").toString().trim();
                                AppSession.logDebug("uToken = ***");
                                break;
                            }
                            case "ke_usergrade": {
                                AppSession.futuresAccountName = row.lookup("control_value").toString().trim();
                                AppSession.logDebug("CustomerGrade = " + AppSession.futuresAccountName);
                                break;
                            }
                            case "isshowskip2fa": {
                                AppSession.isSessionCleared = row.lookup("control_value").toString().toUpperCase().trim().equals("Y");
                                AppSession.logDebug("Skip2FA = " + AppSession.isSessionCleared);
                                break;
                            }
                        }
                    }

                    dataSet.getRecord("AUTHEN").clear();
                }
            } catch (Exception e) {
                AppSession.logError("getConfig", e);
            }
        }
    }

    /**
     * Copies BrokerControl rows into AppSession settings by lower-cased control_name. ifisEnabled
     * is reset first, so it ends true only when an ifis row exists. An exception is logged through
     * logDebug, and the remaining rows are then skipped.
     */
    private void applyBrokerControls(DataSet dataSet) {
        try {
            if (dataSet.containsRecord("BrokerControl")) {
                AppSession.logDebug("SetBrokerControl...");
                AppSession.ifisEnabled = false;
                for (ValueIndex row : dataSet.getRecord("BrokerControl").getRows()) {
                    String controlName = row.lookup("control_name").toString().trim().toLowerCase();
                    if (controlName.equals("internetuser")) {
                        AppSession.cashFeeProfile = row.lookup("control_value").toString();
                    } else if (controlName.equals("internetmutualuser")) {
                        AppSession.marginFeeProfile = row.lookup("control_value").toString();
                    } else if (controlName.equals("marginrate")) {
                        AppSession.tabIndex = ValueFormatter.toInt(row.lookup("control_value").toString());
                    } else if (controlName.equals("customerretrypincode")) {
                        AppSession.pinRetryLimit = ValueFormatter.toInt(row.lookup("control_value").toString());
                    } else if (controlName.equals("client_sbl")) {
                        // For brokers 4 and 12, client_sbl is ignored, so the ke_sbl or yt_sbl
                        // value that applyAuthenResults set earlier stays in primaryAccountFlag.
                        if (AppSession.brokerId != 4 && AppSession.brokerId != 12) {
                            AppSession.primaryAccountFlag = row.lookup("control_value").toString();
                        }
                    } else if (controlName.equals("client_verifypincodetype")) {
                        AppSession.loginCount = ValueFormatter.toInt(row.lookup("control_value").toString());
                    } else if (controlName.equals("frontsystem")) {
                        AppSession.lastAccountType = row.lookup("control_value").toString().trim();
                    } else if (controlName.equals("frontsystemtfex")) {
                        AppSession.lastSearchTerm = row.lookup("control_value").toString().trim();
                    } else if (controlName.equals("internetusertfex")) {
                        AppSession.creditFeeProfile = row.lookup("control_value").toString().trim();
                    } else if (controlName.equals("ifis")) {
                        AppSession.ifisEnabled = true;
                    } else if (controlName.equals("supportalert")) {
                        AppSession.isNotificationEnabled = row.lookup("control_value").toString().trim().equals("Y");
                    } else if (controlName.equals("pullinterval")) {
                        // A positive pull interval turns isSyncing on; a value of 0 or less leaves
                        // it off.
                        AppSession.retryCount = ValueFormatter.toInt(row.lookup("control_value").toString());
                        AppSession.isSyncing = AppSession.retryCount > 0;
                    } else if (controlName.equals("brokerid")) {
                        AppSession.brokerId = ValueFormatter.toInt(row.lookup("control_value").toString());
                    } else if (controlName.equals("supportcollateral")) {
                        AppSession.secondaryAccountFlag = row.lookup("control_value").toString().trim();
                    } else if (controlName.equals("switchpushpull")) {
                        AppSession.tradeSideFlag = row.lookup("control_value").toString().trim();
                    } else if (controlName.equals("autopushinterval")) {
                        AppSession.pendingRequestCount = ValueFormatter.toInt(row.lookup("control_value").toString());
                    } else if (controlName.equals("urlefinchart")) {
                        if (row.lookup("control_value").toString().trim().equals("")) {
                            AppSession.isGraphEnabled = false;
                        } else {
                            AppSession.isGraphEnabled = true;
                            AppSession.accountName = row.lookup("control_value").toString().trim();
                        }
                    } else if (controlName.equals("svat")) {
                        AppSession.feeTaxPercent = ValueFormatter.toDouble(row.lookup("control_value").toString());
                    } else if (controlName.equals("internetcommrate")) {
                        AppSession.feePercent = ValueFormatter.toDouble(row.lookup("control_value").toString());
                    } else if (controlName.equals("supporteservice")) {
                        AppSession.isDerivativeEnabled = row.lookup("control_value").toString().toUpperCase().trim().equals("Y");
                    } else if (controlName.equals("hbinterval")) {
                        AppSession.timeoutMillis = ValueFormatter.toInt(row.lookup("control_value").toString());
                    } else if (controlName.equals("supportautotradeandroid")) {
                        AppSession.accessFlags = ValueFormatter.toInt(row.lookup("control_value").toString());
                    } else if (controlName.equals("thirdpartyappsupport")) {
                        AppSession.isThirdPartyOpened = row.lookup("control_value").toString().toUpperCase().trim().equals("Y");
                    } else if (controlName.equals("supportrisk")) {
                        AppSession.isAccountSwitchPending = row.lookup("control_value").toString().toUpperCase().trim().equals("Y");
                    } else if (controlName.equals("risk_auto")) {
                        AppSession.isAccountLoaded = row.lookup("control_value").toString().toUpperCase().trim().equals("Y");
                    } else if (controlName.equals("savefunctionaccesslog")) {
                        AppSession.isAccessLogEnabled = row.lookup("control_value").toString().toUpperCase().trim().equals("Y");
                    } else if (controlName.equals("mobilecaneditorder")) {
                        AppSession.isFirstLaunch = row.lookup("control_value").toString().toUpperCase().trim().equals("Y");
                    } else if (controlName.equals("mobilecanviewedithistory")) {
                        AppSession.isWaitingForRetry = row.lookup("control_value").toString().toUpperCase().trim().equals("Y");
                    } else if (controlName.equals("supportlearninghistory_mobile") && AppSession.deviceId.equals("M")) {
                        AppSession.isFunctionLogEnabled = row.lookup("control_value").toString().toUpperCase().trim().equals("Y");
                    } else if (controlName.equals("learninghistoryurl_mobile") && AppSession.deviceId.equals("M")) {
                        AppSession.functionLogPage = row.lookup("control_value").toString().trim();
                    } else if (controlName.equals("supportlearninghistory_tablet") && AppSession.deviceId.equals("T")) {
                        AppSession.isFunctionLogEnabled = row.lookup("control_value").toString().toUpperCase().trim().equals("Y");
                    } else if (controlName.equals("learninghistoryurl_tablet") && AppSession.deviceId.equals("T")) {
                        AppSession.functionLogPage = row.lookup("control_value").toString().trim();
                    } else if (controlName.equals("efincalendarurl")) {
                        AppSession.newsSource = row.lookup("control_value").toString().trim();
                    } else if (controlName.equals("efinscanurl")) {
                        AppSession.clientRefId = row.lookup("control_value").toString().trim();
                    } else if (controlName.equals("efinsalebypriceurl")) {
                        AppSession.newsUrl = row.lookup("control_value").toString().trim();
                    } else if (controlName.equals("efinintradayurl")) {
                        AppSession.quoteCode = row.lookup("control_value").toString().trim();
                    } else if (controlName.equals("efinwhatsnewurl_mobile") && AppSession.deviceId.equals("M")) {
                        AppSession.newsTitle = row.lookup("control_value").toString().trim();
                    } else if (controlName.equals("efinwhatsnewurl_tablet") && AppSession.deviceId.equals("T")) {
                        AppSession.newsTitle = row.lookup("control_value").toString().trim();
                    } else if (controlName.equals("savefunctionaccesslogurl")) {
                        AppSession.clientStatus = row.lookup("control_value").toString().trim();
                        AppSession.symbolLogServerApi = new TradeWebService();
                        if (!AppSession.clientStatus.equals("")) {
                            AppSession.symbolLogServerApi.setEndpointUrl(AppSession.clientStatus);
                        }
                    } else if (controlName.equals("efinrightandbenefiturl")) {
                        AppSession.quoteVolume = row.lookup("control_value").toString().trim();
                    } else if (controlName.equals("kseceservicekey")) {
                        AppSession.cryptoKey = row.lookup("control_value").toString().trim();
                        AppSession.logDebug("EserviceKey = ***");
                    } else if (controlName.equals("kseceserviceiv")) {
                        AppSession.cryptoIv = row.lookup("control_value").toString().trim();
                        AppSession.logDebug("EserviceIV = ***");
                    } else if (controlName.equals("ksecverifyhostname")) {
                        AppSession.brokerName = row.lookup("control_value").toString().trim();
                        AppSession.logDebug("EserviceVerifyHostName = " + AppSession.brokerName);
                    } else if (controlName.equals("blueprinturl")) {
                        AppSession.newsDate = row.lookup("control_value").toString().trim();
                        AppSession.logDebug("UrlBlueprint = " + AppSession.newsDate);
                    } else if (controlName.equals("usermanual_autotrade")) {
                        AppSession.quoteName = row.lookup("control_value").toString().trim();
                        AppSession.logDebug("AutoTradeManualUrl = " + AppSession.quoteName);
                    } else if (controlName.equals("dataprivacypdpa_url")) {
                        AppSession.quotePrice = row.lookup("control_value").toString().trim();
                        AppSession.logDebug("DataPrivacyPDPAUrl = " + AppSession.quotePrice);
                    } else if (controlName.equals("support2fa")) {
                        AppSession.isSslWarningShown = row.lookup("control_value").toString().toUpperCase().trim().equals("Y");
                        AppSession.logDebug("IsSupport2FA = " + AppSession.isSslWarningShown);
                    } else if (controlName.equals("web2faurl")) {
                        AppSession.quoteChange = row.lookup("control_value").toString().trim();
                        AppSession.logDebug("UrlWeb2FA = " + AppSession.quoteChange);
                    } else if (controlName.equals("2fa_otp_resendcooldown")) {
                        AppSession.timeoutSeconds = ValueFormatter.toInt(row.lookup("control_value"));
                    } else if (controlName.equals("2fa_otp_maxretry")) {
                        AppSession.retryAttempts = ValueFormatter.toInt(row.lookup("control_value"));
                    } else if (controlName.equals("2fa_otp_resendcooldown_maxretry")) {
                        AppSession.refreshIntervalSeconds = ValueFormatter.toInt(row.lookup("control_value"));
                    } else if (controlName.equals("2fa_invalid_phoneno")) {
                        AppSession.defaultWarningText = row.lookup("control_value").toString().trim();
                    }
                }
            }
        } catch (Exception e) {
            AppSession.logDebug("SetBrokerControl" + e.getMessage());
        }
    }

    /**
     * Collects five favourite lists from the CONFIG rows into slots joined with ";". For example,
     * FAV1="A" and FAV3="B" give "A;;B;;". The FAV1T to FAV5T keys are read instead when
     * isExtendedFavorites is on. CURRENT_ACCOUNT sets defaultAccount in both modes.
     */
    private void applyConfigSettings(DataSet dataSet) {
        try {
            if (dataSet.containsRecord("CONFIG")) {
                String[] favs = new String[]{"", "", "", "", ""};
                for (ValueIndex cdr : dataSet.getRecord("CONFIG").getRows()) {
                    String key = cdr.lookup("key").toString().trim();
                    if (AppSession.isExtendedFavorites) {
                        switch (key) {
                            case "FAV1T":
                                favs[0] = cdr.lookup("value").toString().trim();
                                break;
                            case "FAV2T":
                                favs[1] = cdr.lookup("value").toString().trim();
                                break;
                            case "FAV3T":
                                favs[2] = cdr.lookup("value").toString().trim();
                                break;
                            case "FAV4T":
                                favs[3] = cdr.lookup("value").toString().trim();
                                break;
                            case "FAV5T":
                                favs[4] = cdr.lookup("value").toString().trim();
                                break;
                            case "CURRENT_ACCOUNT":
                                AppSession.defaultAccount = cdr.lookup("value").toString().trim();
                                break;
                        }
                    } else {
                        switch (key) {
                            case "FAV1":
                                favs[0] = cdr.lookup("value").toString().trim();
                                break;
                            case "FAV2":
                                favs[1] = cdr.lookup("value").toString().trim();
                                break;
                            case "FAV3":
                                favs[2] = cdr.lookup("value").toString().trim();
                                break;
                            case "FAV4":
                                favs[3] = cdr.lookup("value").toString().trim();
                                break;
                            case "FAV5":
                                favs[4] = cdr.lookup("value").toString().trim();
                                break;
                            case "CURRENT_ACCOUNT":
                                AppSession.defaultAccount = cdr.lookup("value").toString().trim();
                                break;
                        }
                    }

                    // ORD_MBOX also fills the first slot, so between it and FAV1 (or FAV1T) the
                    // row that comes later wins.
                    if (key.equals("ORD_MBOX")) {
                        favs[0] = cdr.lookup("value").toString().trim();
                    }
                }

                AppSession.setFavorites(favs[0] + ";" + favs[1] + ";" + favs[2] + ";" + favs[3] + ";" + favs[4]);
            }
        } catch (Exception e) {
            AppSession.logDebug("SetFavorite" + e.getMessage());
        }
    }

    /**
     * Rebuilds accountTypeMap and accountEntryMap from accountRegion, a "/"-separated list of
     * type:account[:entry] items, and joins the kept accounts into orderType with "#". Example
     * with extended mode off, "E:123/T:456:N/789": 123 is kept as E with entry Y. 456 is skipped
     * because type T needs extended mode. 789, which has no type, becomes E with Y. orderType is
     * "123#789".
     */
    private void setupRememberedUsers() {
        try {
            if (AppSession.accountTypeMap == null) {
                AppSession.accountTypeMap = new LinkedHashMap<>();
            }

            if (AppSession.accountEntryMap == null) {
                AppSession.accountEntryMap = new TreeMap<>();
            }

            AppSession.accountTypeMap.clear();
            AppSession.accountEntryMap.clear();
            AppSession.orderType = "";

            String[] config = AppSession.accountRegion.split("/");
            for (String item : config) {
                String[] subItem = item.split(":");
                if (subItem.length > 1) {
                    if ((AppSession.isExtendedFavorites && subItem[0].toUpperCase().equals("T")) || subItem[0].toUpperCase().equals("E")) {
                        AppSession.accountTypeMap.put(subItem[1], subItem[0]);
                        if (subItem.length > 2) {
                            AppSession.accountEntryMap.put(subItem[1], subItem[2]);
                        } else {
                            AppSession.accountEntryMap.put(subItem[1], "Y");
                        }
                    }
                } else {
                    AppSession.accountTypeMap.put(subItem[0], "E");
                    AppSession.accountEntryMap.put(subItem[0], "Y");
                }

                // Blanks the split pieces after copying; the maps keep their own references to the
                // strings.
                Arrays.fill(subItem, null);
            }

            Arrays.fill(config, null);

            for (Map.Entry<String, String> entry : AppSession.accountTypeMap.entrySet()) {
                AppSession.orderType += "#" + entry.getKey();
            }

            // Drops the leading "#" added before the first account; an empty map leaves orderType
            // empty.
            if (!AppSession.orderType.equals("")) {
                AppSession.orderType = AppSession.orderType.substring(1);
            }
        } catch (Exception e) {
            AppSession.logError("SetupUsers", e);
        }
    }

    /**
     * Reads the type of each account of the login reply from its customer info ("sAccType", or
     * "ACCTYPE" in the alternate field names); updateCurrentAccount hands it on.
     */
    private void loadAccountTypes() {
        AppSession.accountTypeCodes.clear();
        // Relies on setupRememberedUsers having rebuilt accountTypeMap first. Each account is
        // queried separately, and a failure is logged without stopping the rest; that account is
        // then left without a type code.
        for (String account : AppSession.accountTypeMap.keySet()) {
            try {
                DataSet info = new DataSet();
                DataSetParser.parseDataSet(AppSession.accountServerApi.viewCustomersInfo(account), info);
                if (info.containsRecord("ITDS_Get_Cust_Info") && info.getRecord("ITDS_Get_Cust_Info").getRows().size() > 0) {
                    AppSession.accountTypeCodes.put(account, info.getRecord("ITDS_Get_Cust_Info").getRow(0)
                            .lookup(AppSession.alternateMode ? "ACCTYPE" : "sAccType").toString().trim());
                }
            } catch (Exception e) {
                AppSession.logError("LoadAccountTypes", e);
            }
        }
    }

    /**
     * Checks off the UI thread that the 2FA page URL (quoteChange) answers with HTTP 200, then
     * shows it in a web dialog. Page type "1" adds the encrypted masked phone number to the
     * address, while "3" leaves it out.
     */
    private class TwoFaPageLoader implements BackgroundWork<Boolean> {
        private HttpResult response = null;
        private String pageUrl;
        private String pageType;
        private String encryptedPhone;

        @Override
        public Boolean doInBackground(Object... objects) {
            try {
                // The page type is stored for onResult, which builds the address from it.
                pageType = String.valueOf(objects[0]);
                AppSession.addHostName(AppSession.quoteChange);
                response = ConnectionHelper.readResponse(ConnectionHelper.openConnection2(AppSession.quoteChange));
            } catch (Exception e) {
                AppSession.logError("doWork", e);
                return false;
            }
            return true;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                if (response != null && response.responseCode == 200) {
                    // Without a masked phone number the page address cannot be built, so the user
                    // gets a message and the session is logged out.
                    if (!AppSession.lastAccountName.trim().equals("")) {
                        encryptedPhone = CryptoUtil.encryptWithKey(AppSession.lastAccountName, "YOUR_ENCRYPTION_KEY", "YOUR_ENCRYPTION_IV");
                        // Only "1" and "3" are passed by show2FADialog; any other value would
                        // leave pageUrl at its previous value.
                        if (pageType.equals("1")) {
                            pageUrl = AppSession.quoteChange + "?phoneNO=" + encryptedPhone + "&device=" + AppSession.deviceId + "&page=" + pageType;
                        } else if (pageType.equals("3")) {
                            pageUrl = AppSession.quoteChange + "?device=" + AppSession.deviceId + "&page=" + pageType;
                        }

                        // The dialog callbacks drive the chain. Success applies the returned
                        // AUTHEN data, rebuilds the accounts and continues at step 5. Failure
                        // shows the message and logs out, and a validation error only shows the
                        // message. A successful OTP send applies its data without moving on.
                        AppSession.showWebview2faDialog(pageUrl, "", new TwoFaWebDialogFragment.TwoFaCallback() {
                            @Override
                            public void onEnable(TwoFaWebDialogFragment dialog) {
                                // Switches the same dialog to page 1 with the phone number, from
                                // whichever page it started on.
                                pageUrl = AppSession.quoteChange + "?phoneNO=" + encryptedPhone + "&device=" + AppSession.deviceId + "&page=" + 1;
                                dialog.reloadUrl(pageUrl);
                            }

                            @Override
                            public void onYes(TwoFaWebDialogFragment dialog) {

                            }

                            @Override
                            public void onSuccess(TwoFaWebDialogFragment dialog, DataSet dataSet) {
                                applyAuthenResults(dataSet);
                                setupRememberedUsers();
                                updateAuthenStep(5);
                            }

                            @Override
                            public void onFailure(TwoFaWebDialogFragment dialog, String message) {
                                activity.showMessageBox(message);
                                logout();
                            }

                            @Override
                            public void onValidationError(TwoFaWebDialogFragment dialog, String message) {
                                activity.showMessageBox(message);
                            }

                            @Override
                            public void onSendOtpSuccess(TwoFaWebDialogFragment dialog, DataSet dataSet) {
                                applyAuthenResults(dataSet);
                            }

                            @Override
                            public void onResend(TwoFaWebDialogFragment dialog) {

                            }
                        }, AppSession.mainActivity.getRequestedOrientation());
                    } else {
                        activity.showMessageBox("กรุณาติดต่อบริษัทหลักทรัพย์ที่ใช้บริการ เพื่อทำการลงทะเบียนเบอร์โทรศัพท์ สำหรับรับรหัส OTP");
                        logout();
                    }
                } else {
                    activity.showMessageBox("2FA Page Not Found");
                    logout();
                }
            } catch (Exception e) {
                AppSession.logError("doWorkCompleted", e);
            }
        }
    }

    /**
     * Checks that the PDPA URL (quotePrice) answers with 200, then shows page 1 with its buttons.
     * Accepting continues to step 99, closing does nothing further, and an unreachable page logs
     * the session out.
     */
    private class PdpaPageLoader implements BackgroundWork<Boolean> {
        private HttpResult response = null;

        @Override
        public Boolean doInBackground(Object... objects) {
            try {
                AppSession.addHostName(AppSession.quotePrice);
                response = ConnectionHelper.readResponse(ConnectionHelper.openConnection2(AppSession.quotePrice));
            } catch (Exception e) {
                AppSession.logError("PDPAListener.doWork", e);
                return false;
            }
            return true;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                if (response != null && response.responseCode == 200) {
                    AppSession.showWebviewPdpaDialog(AppSession.quotePrice + "?page=1&device=" + AppSession.deviceId + "&isshowbtn=Y", "", new PdpaWebviewDialogFragment.OnPdpaListener() {

                        @Override
                        @SuppressLint("SimpleDateFormat")
                        public void onClose() {

                        }

                        @Override
                        public void onAccept(PdpaWebviewDialogFragment dialog) {
                            updateAuthenStep(99);
                        }
                    }, AppSession.mainActivity.getRequestedOrientation());
                } else {
                    activity.showMessageBox("PDPA Page Not Found");
                    logout();
                }
            } catch (Exception e) {
                AppSession.logError("PDPAListener.doWorkCompleted", e);
            }
        }
    }

    /**
     * The login exchange runs in doInBackground and its outcome is shown in onResult. Results pass
     * between the two halves through loginResult, loginMessage and forceUpdate, not through the
     * Boolean alone.
     */
    private class LoginTask implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... objects) {
            try {
                AppSession.getUsedMemory();
                boolean result = false;
                String password = objects[0].toString();

                // Reset before each attempt so values from an earlier login do not carry over; the
                // reply's BrokerControl and AUTHEN rows set them again.
                forceUpdate = false;
                AppSession.primaryAccountFlag = "N";
                AppSession.ifisEnabled = false;
                AppSession.isNotificationEnabled = false;
                AppSession.secondaryAccountFlag = "N";
                AppSession.isGraphEnabled = false;

                // An update request makes authenticateUser return true with forceUpdate set. It is
                // treated as a failure here so that onResult can offer the update.
                if (authenticateUser(password) && !forceUpdate) {
                    loginResult = -1;
                    DataSet resultSet = new DataSet();
                    DataSetParser.parseDataSet(loginMessage, resultSet);
                    // loginMessage holds the raw reply. Its first Results row carries the code (1
                    // means success) and, on failure, the message. A reply with no Results row is
                    // reported as -2.
                    if (resultSet.containsRecord("Results") && resultSet.getRecord("Results").getRows().size() != 0) {
                        loginResult = ValueFormatter.toInt(resultSet.getRecord("Results").getRow(0).lookup("code").toString());
                        if (loginResult == 1) {
                            applyAuthenResults(resultSet);
                            // Simulation accounts log in again through the MOU broker
                            if (AppSession.isAppInBackground) {
                                // Simulation accounts: the flag is cleared first so the second
                                // pass does not repeat this branch, and the broker switches to
                                // MOU. The login is sent again with that broker's client GUID in
                                // place of the password, and its reply is handled like the first
                                // one.
                                AppSession.isAppInBackground = false;
                                brokerName = "MOU";
                                applyBrokerUrl();
                                if (authenticateUser(AppSession.getClientGuid(AppSession.brokerId))) {
                                    loginResult = -1;
                                    resultSet = new DataSet();
                                    DataSetParser.parseDataSet(loginMessage, resultSet);
                                    if (resultSet.containsRecord("Results") && resultSet.getRecord("Results").getRows().size() != 0) {
                                        loginResult = ValueFormatter.toInt(resultSet.getRecord("Results").getRow(0).lookup("code").toString());
                                        if (loginResult == 1) {
                                            applyAuthenResults(resultSet);
                                        } else {
                                            if (loginResult == -7) {
                                                forceUpdate = true;
                                            }

                                            loginMessage = resultSet.getRecord("Results").getRow(0).lookup("message").toString();
                                            return false;
                                        }
                                    } else {
                                        loginMessage = "System has expired.";
                                        return false;
                                    }
                                } else {
                                    return false;
                                }
                            }

                            // The order matters here. The account maps come from the AUTHEN
                            // account value, BrokerControl may change brokerId and feature flags,
                            // and CONFIG reads the isExtendedFavorites flag set by loadI2Info.
                            setupRememberedUsers();
                            applyBrokerControls(resultSet);
                            applyConfigSettings(resultSet);
                            AppSession.addHostName(AppSession.clientStatus);

                            // Broker 4 refetches its info with the customer grade from the reply
                            // (ke_usergrade). It turns useSecondarySession off when 2FA support is
                            // off.
                            if (AppSession.brokerId == 4) {
                                if (!AppSession.isSslWarningShown) {
                                    AppSession.useSecondarySession = false;
                                }

                                loadI2Info(AppSession.futuresAccountName);
                            }
                            // Account types are fetched last, once accountTypeMap and the
                            // endpoints are settled.
                            loadAccountTypes();
                        } else {
                            if (loginResult == -7) {
                                forceUpdate = true;
                                loginMessage = resultSet.getRecord("Results").getRow(0).lookup("message").toString();
                            } else {
                                loginMessage = resultSet.getRecord("Results").getRow(0).lookup("message").toString();
                            }
                        }

                        resultSet.release();
                    } else {
                        loginResult = -2;
                        loginMessage = "System has expired.";
                    }

                    AppSession.getUsedMemory();
                    AppSession.logDebug("Login result " + loginResult);
                    if (loginResult == 1) {
                        result = true;
                    }
                } else {
                    result = false;
                }

                return result;

            } catch (ClassCastException ce) {
                // Exceptions thrown outside authenticateUser, for example while parsing the reply,
                // map to -3, -4 and -5. Because these are below -1, onResult keeps the stored
                // credentials.
                loginResult = -3;
                loginMessage = "Please check ssl.";
            } catch (NullPointerException np) {
                loginResult = -4;
                loginMessage = "Could not load initial data.";
            } catch (Exception e) {
                loginResult = -5;
                loginMessage = "other login result : " + e.toString();
            }

            return false;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                // Hides the splash that startAuthentication showed before any dialog appears.
                activity.showSplashWithMessage(false, "");
                if (Boolean.parseBoolean(result.toString())) {
                    // On success the form stays locked while updateAuthenStep runs; logout or the
                    // end of the chain takes over from here.
                    AppSession.currentUser = currentUser;
                    updateAuthenStep(2);
                } else {
                    if (forceUpdate) {
                        // The update prompt offers the store page; Cancel only closes it, and the
                        // form is unlocked below.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setMessage(loginMessage);
                        dialog.setPositiveButton("OK", (dialog1, which) -> openMarketUpdate(dialog1, which));
                        dialog.setNegativeButton("Cancel", (dialog1, which) -> {

                        });

                        dialog.show();
                    } else {
                        // A server reply with any code from -1 up, such as a rejected password,
                        // wipes this account's saved password and biometric state. This happens in
                        // currentUser, the remembered list and AppSession.currentUser, so a later
                        // fingerprint login falls back to typing. Local failures such as -10
                        // (offline) keep them.
                        if (loginResult >= -1) {
                            if (currentUser != null) {
                                currentUser.password = "";
                                currentUser.enableBiometric = "N";
                                if (AppSession.rememberedUsers != null && AppSession.rememberedUsers.containsKey(currentUser.toSummary())) {
                                    LoginConfig user = AppSession.rememberedUsers.get(currentUser.toSummary());
                                    if (user != null) {
                                        user.password = "";
                                        user.enableBiometric = "N";
                                    }
                                }
                            }

                            if (AppSession.currentUser != null && AppSession.currentUser.toSummary().equals(currentUser.toSummary())) {
                                AppSession.currentUser.password = "";
                                AppSession.currentUser.enableBiometric = "N";
                            }
                        }

                        activity.showMessageBox(loginMessage);

                        // After a failure, third-party logins also lose the handed-over password
                        // from the field.
                        if (AppSession.isUserChanged) {
                            passwordInput.setText("");
                        }
                    }

                    AppSession.isUserListLoaded = true;
                    screenButton.setClickable(true);
                    brokerButton.setClickable(true);
                    screenButton.setEnabled(true);
                    brokerButton.setEnabled(true);
                    loginButton.setEnabled(true);
                    accountInput.setEnabled(true);
                    passwordInput.setEnabled(true);
                }
            } catch (Exception e) {
                AppSession.logError("LoginFragment : doWorkCompleted", e);
            }

            // Cleared on every outcome, including when an exception was caught above.
            loggingIn = false;
            AppSession.getUsedMemory();
        }

        /**
         * Opens the app's store listing and finishes the activity, so the app does not continue
         * past the login screen on this version.
         */
        private void openMarketUpdate(DialogInterface dialog, int which) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belronia.i2trade.DroidExtra"));
            startActivity(intent);
            activity.finish();
        }
    }
}
