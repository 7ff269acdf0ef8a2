/*
 * Builds the settings screen in reset and connects each control to session state, shared
 * preferences or a background server call. The four notification switches each record a type code
 * and a flag, then start a save task. That task reads those two fields and raises the shared
 * saving flag, and while it is raised any further toggle is reverted with a wait message. A load
 * task fills a data set whose first row sets the four switches, with their listeners detached
 * meanwhile so loading does not start a save. The auto-trade switch goes through a disclaimer
 * before a register call whose result becomes the session's auto-trade flag, and the biometric
 * switch checks device support before a disclaimer that stores the user's choice.
 */
package sti.i2trade.android.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.DroidExtra.dialog.confirm.ConfirmDisclaimerDialog;
import com.belronia.i2trade.DroidExtra.fingerprint.FingerprintDisclaimerDialog;

import app.auth.AppSession;
import app.data.DataSet;
import app.data.ValueIndex;
import app.format.DataSetParser;
import app.trade.async.BackgroundTask;
import app.trade.async.BackgroundWork;

/**
 * The screen uses plain Switch widgets, so the lint check asking for the compat or material switch
 * is silenced for the class.
 */
@SuppressLint("UseSwitchCompatOrMaterialCode")
public class SettingView extends BaseView {
    // View
    private Switch biometricSwitch;
    /**
     * After a register call or a cancelled disclaimer, its checked state is set from
     * AppSession.isOrderSorting.
     */
    private Switch autoTradeSwitch;
    private Switch marketSwitch, orderSwitch, brokerSwitch, newsSwitch;
    /**
     * The four listeners are kept in fields so the handlers and updateUserConfig can detach and
     * reattach the same instance; they stay null until reset assigns them.
     */
    private CompoundButton.OnCheckedChangeListener marketListener;
    private CompoundButton.OnCheckedChangeListener orderListener;
    private CompoundButton.OnCheckedChangeListener brokerListener;
    private CompoundButton.OnCheckedChangeListener newsListener;
    /**
     * Built lazily on the first showDialog call; its title is set only then, so later calls with
     * another message keep the first title.
     */
    private ConfirmDisclaimerDialog confirmDialog;

    /**
     * Requested state for each notification type, written by the handlers and by updateUserConfig
     * and read by the save task according to alertType.
     */
    private boolean receiveSummary = false;
    private boolean portSummary = false;
    private boolean adverNoti = false;
    private boolean newsEnabled = false;
    /**
     * True only after the disclaimer is accepted; it is sent with the register call and decides
     * how the server reply is read.
     */
    private Boolean confirmed = false;
    /**
     * One of "M", "P", "AD" or "N", set by a handler just before saveUserAlert; the save task uses
     * it to pick which flag to send.
     */
    private String alertType;
    /**
     * Non-null from showBiometricDialog until either disclaimer button is pressed, so each new
     * enable attempt builds a fresh dialog with the current user.
     */
    private FingerprintDisclaimerDialog biometricDialog = null;

    /**
     * Reused across loads: it is cleared rather than replaced when the alerts are fetched again.
     */
    private DataSet alertTable = null;
    /**
     * A single instance of each listener serves every task run, so any field inside one, such as
     * the save message, carries over between runs.
     */
    private final LoadAlertListener loadAlertListener = new LoadAlertListener();
    /**
     * Raised at the start of the save work and lowered at the end of its result step, whether or
     * not the save succeeded; while raised, the notification handlers refuse changes.
     */
    private boolean saving = false;
    private final SaveUserAlertListener saveAlertListener = new SaveUserAlertListener();
    private final StopOrderRegisterListener stopOrderListener = new StopOrderRegisterListener();

    //region Constructors

    public SettingView(Context context) {
        super(context);
        this.viewName = "Setting";
    }

    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //endregion

    //region Event handlers

    private void onMarketChanged(CompoundButton buttonView, boolean isChecked) {
        marketSwitch.setOnCheckedChangeListener(null);
        if(saving) {
            AppSession.showMessageBox(getContext(), "", "Please wait.");
            marketSwitch.setChecked(!isChecked);
        } else {
            // The type code and the flag must be set before saveUserAlert, because the save task
            // reads both fields. The access log is written only when the switch is turned on.
            alertType = "M";
            receiveSummary = isChecked;
            saveUserAlert();
            if(isChecked) {
                AppSession.saveInternalFunctionAccessLog("St_RecvNoti", "MarketSumm");
            }
        }
        marketSwitch.setOnCheckedChangeListener(marketListener);
    }

    /**
     * Same pattern as the market switch, with type "P" driving the portSummary flag.
     */
    private void onPortSummaryChanged(CompoundButton buttonView, boolean isChecked) {
        orderSwitch.setOnCheckedChangeListener(null);
        if(saving) {
            AppSession.showMessageBox(getContext(), "", "Please wait.");
            orderSwitch.setChecked(!isChecked);
        } else {
            alertType = "P";
            portSummary = isChecked;
            saveUserAlert();
            if(isChecked) {
                AppSession.saveInternalFunctionAccessLog("St_RecvNoti", "OrdSumm");
            }
        }
        orderSwitch.setOnCheckedChangeListener(orderListener);
    }

    /**
     * Asks for confirmation before the default menu replaces the stored one; Cancel closes the
     * dialog and changes nothing.
     */
    private void onRestoreMenuClicked(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setMessage("Do you want to Restore Menu to Default?");
        builder.setPositiveButton(
                "Confirm",
                (DialogInterface dialog, int id) -> {
                    SharedPreferences.Editor editor = AppSession.prefs.edit();
                    // The preference key is per broker and per login, e.g. broker 19 and user
                    // "abc" give "menu_19_abc".
                    editor.putString("menu_" + AppSession.brokerId + "_" + AppSession.loginUserId, AppSession.getDefaultMenu());
                    editor.apply();
                    // The bar is cleared before the tabs are rebuilt from the new default. An
                    // exception from initMenuTabs is only printed, and the jump to My List still
                    // runs.
                    AppSession.chartHelper.menuBar.clearControls();
                    try {
                        AppSession.chartHelper.initMenuTabs();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // jump to 'My List'
                    AppSession.mainActivity.switchToMenu("My List");
                }
        );
        builder.setNegativeButton("Cancel", (DialogInterface dialog, int id) -> {
        });
        builder.create().show();
    }

    /**
     * Biometric sign-in needs API 23 (M) or newer. It also needs a session where the user has not
     * changed and no pending order price is set; otherwise the switch is reverted and a re-login
     * is requested.
     */
    private void onBiometricChanged(CompoundButton buttonView, boolean isChecked) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!AppSession.isUserChanged && AppSession.pendingOrderPrice.equals("")) {
                // Enabling checks, in order, that the main screen exists and supports
                // fingerprints, that permission is granted and that a print is enrolled. The first
                // failure shows its message and unchecks the switch; only when all pass does the
                // disclaimer open.
                if (isChecked) {
                    if (AppSession.mainScreen == null || !AppSession.mainScreen.isFingerprintSupported()) {
                        AppSession.showMessageBox(getContext(), "", "This device is not support fingerprint ID!");
                        biometricSwitch.setChecked(false);
                    } else if (!AppSession.mainScreen.isPermissionGranted()) {
                        AppSession.showMessageBox(getContext(), "", "Please grant fingerprint permission.");
                        biometricSwitch.setChecked(false);
                    } else if (!AppSession.mainScreen.hasEnrolledFingerprints()) {
                        AppSession.showMessageBox(getContext(), "", "Please enroll Fingerprint ID at least 1 switch_on your device.");
                        biometricSwitch.setChecked(false);
                    } else {
                        this.showBiometricDialog();
                    }
                } else {
                    // Disabling stores "L" for the current user; reset shows the switch checked
                    // only for "A".
                    if (AppSession.currentUser != null) {
                        AppSession.logDebug("Application.LastestUser = " + AppSession.currentUser.userId);
                        AppSession.currentUser.enableBiometric = "L";
                        AppSession.saveCurrentUserInfo(AppSession.currentUser);
                    }
                }
            } else {
                AppSession.showMessageBox(getContext(), "", "Please Re-Login to Enable Biometric.");
                biometricSwitch.setChecked(!isChecked);
            }
        } else {
            AppSession.showMessageBox(getContext(), "", "This device is not support fingerprint ID!");
            biometricSwitch.setChecked(false);
        }
    }

    /**
     * Unchecking clears confirmed and sends the unregister call at once, with no dialog.
     */
    private void onAutoTradeChanged(CompoundButton buttonView, boolean isChecked) {
        if(!isChecked) {
            confirmed = false;
            stopOrderRegister();
        } else {
            // The disclaimer is skipped when the session already has auto-trade on. Example: a
            // successful register sets isOrderSorting to true, and its result step then checks the
            // switch, so this handler sees true and opens no dialog.
            if(!AppSession.isOrderSorting) {
                this.showDialog("Auto Trade Disclaimer."); // hard coded
            }
        }
    }

    /**
     * Same pattern as the market switch, with type "AD" driving the adverNoti flag.
     */
    private void onBrokerChanged(CompoundButton buttonView, boolean isChecked) {
        brokerSwitch.setOnCheckedChangeListener(null);
        if(saving) {
            AppSession.showMessageBox(getContext(), "", "Please wait.");
            brokerSwitch.setChecked(!isChecked);
        } else {
            alertType = "AD";
            adverNoti = isChecked;
            saveUserAlert();
            if(isChecked) {
                AppSession.saveInternalFunctionAccessLog("St_RecvNoti", "BrkNoti");
            }
        }
        brokerSwitch.setOnCheckedChangeListener(brokerListener);
    }

    /**
     * Same pattern as the market switch, with type "N" driving the newsEnabled flag.
     */
    private void onNewsChanged(CompoundButton buttonView, boolean isChecked) {
        newsSwitch.setOnCheckedChangeListener(null);
        if(saving) {
            AppSession.showMessageBox(getContext(), "", "Please wait.");
            newsSwitch.setChecked(!isChecked);
        } else {
            alertType = "N";
            newsEnabled = isChecked;
            saveUserAlert();
            if(isChecked) {
                AppSession.saveInternalFunctionAccessLog("St_RecvNoti", "NewsNoti");
            }
        }
        newsSwitch.setOnCheckedChangeListener(newsListener);
    }

    //endregion

    //region Methods

    private void createConfirmDialog(String title) {
        // Accepting sets confirmed before the register call, because the task sends that value.
        // Cancelling resets the switch to the session flag; when that flag is false, the switch
        // goes from checked to unchecked and the handler sends an unregister call.
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDisclaimerDialog(getContext(), new ConfirmDisclaimerDialog.DisclaimerListener() {
                @Override
                public void onAccepted(String sms) {
                    try {
                        confirmed = true;
                        stopOrderRegister();
                    } catch (Exception e) {
                        AppSession.logError("createConfirmDialog", e);
                    }
                }

                @Override
                public void cancel() {
                    autoTradeSwitch.setChecked(AppSession.isOrderSorting);
                }
            });
            confirmDialog.setTitle(title);
        }
        // Non-cancelable is applied on every show, so the user must pick accept or cancel.
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    // Private Methods
    private void reloadData() {
        // Starts the alert load; only an exception while starting the task is logged here, and
        // failures inside the task are logged by the listener.
        try {
            new BackgroundTask().execute(loadAlertListener, "");
        } catch (Exception ex) {
            AppSession.logError("ReloadData", ex);
        }
    }

    private void saveUserAlert() {
        // The saving flag is raised by the task itself, not here, when its work begins.
        try {
            new BackgroundTask().execute(saveAlertListener, "");
        } catch (Exception ex) {
            AppSession.logError("SaveUserAlert", ex);
        }
    }

    private void showBiometricDialog() {
        // onDisagree unchecks the switch and stores "L". onAgree marks the user to be remembered,
        // stores "A" and logs the choice. Both dismiss the dialog and drop the reference.
        if (biometricDialog == null) {
            biometricDialog = new FingerprintDisclaimerDialog(getContext(), AppSession.currentUser, new FingerprintDisclaimerDialog.DisclaimerListener() {
                @Override
                public void onDisagree() {
                    biometricDialog.dismiss();
                    biometricDialog = null;
                    biometricSwitch.setChecked(false);
                    AppSession.currentUser.enableBiometric = "L";
                    AppSession.saveCurrentUserInfo(AppSession.currentUser);
                }

                @Override
                public void onAgree() {
                    biometricDialog.dismiss();
                    biometricDialog = null;
                    if (AppSession.currentUser != null) {
                        AppSession.isRememberUser = true;
                        AppSession.currentUser.enableBiometric = "A";
                        AppSession.saveCurrentUserInfo(AppSession.currentUser);
                        AppSession.saveInternalFunctionAccessLog("St_RecvNoti", "Enable_Biometric");
                    }
                }
            });
            biometricDialog.setCancelable(false);
        }

        // Guards against a second show when the handler fires again while the dialog is open.
        if (!biometricDialog.isShowing()) {
            biometricDialog.show();
        }
    }

    /**
     * Used both to register and to unregister; the current value of confirmed decides which.
     */
    private void stopOrderRegister() {
        try {
            new BackgroundTask().execute(stopOrderListener, "");
        } catch (Exception ex) {
            AppSession.logError("StopOrderRegister", ex);
        }
    }

    /**
     * Only row 0 of "TABLE1" is read. Each column equal to "Y" turns its switch on, and any other
     * value turns it off. With no table or no rows, the switches and flags stay as they were.
     */
    private void updateUserConfig() {
        try {
            if (alertTable != null && alertTable.containsRecord("TABLE1")) {
                if (alertTable.getRecord("TABLE1").getRows().size() > 0) {
                    ValueIndex row = alertTable.getRecord("TABLE1").getRow(0);

                    // Each switch is set with its listener detached, so loading a stored value
                    // does not save it straight back. An exception part way leaves the remaining
                    // switches unchanged.
                    receiveSummary = row.lookup("sRecvSumm").toString().equals("Y");
                    marketSwitch.setOnCheckedChangeListener(null);
                    marketSwitch.setChecked(receiveSummary);
                    marketSwitch.setOnCheckedChangeListener(marketListener);

                    portSummary = row.lookup("sPortSumm").toString().equals("Y");
                    orderSwitch.setOnCheckedChangeListener(null);
                    orderSwitch.setChecked(portSummary);
                    orderSwitch.setOnCheckedChangeListener(orderListener);

                    adverNoti = row.lookup("sRecvAdver").toString().equals("Y");
                    brokerSwitch.setOnCheckedChangeListener(null);
                    brokerSwitch.setChecked(adverNoti);
                    brokerSwitch.setOnCheckedChangeListener(brokerListener);

                    newsEnabled = row.lookup("sEnable_Flag").toString().equals("Y");
                    newsSwitch.setOnCheckedChangeListener(null);
                    newsSwitch.setChecked(newsEnabled);
                    newsSwitch.setOnCheckedChangeListener(newsListener);
                }
            }
        } catch (Exception ex) {
            AppSession.logError("UpdateUserConfig", ex);
        }
    }

    /**
     * Inflates the layout into this view, then labels, sizes and wires every control. Titles are
     * sized from chartTextSize plus 2, or plus 3 for the user title; switches plus 1; links and
     * descriptions at the base size or minus 2.
     */
    @Override
    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    public void reset() {
        try {
            LinearLayout.inflate(getContext(), R.layout.fragment_settings, this);

            // Alert Setting
            LinearLayout alertLayout = findViewById(R.id.layoutAlertSetting);
            // The whole notification block is hidden unless notifications are enabled for the
            // session.
            alertLayout.setVisibility(AppSession.isNotificationEnabled ? VISIBLE : GONE);

            // Title
            ImageView img = findViewById(R.id.imgSetting);
            TextView title = findViewById(R.id.txtTitleSetting);
            img.setImageResource(AppSession.getMenuIconActive("Setting"));
            title.setText(AppSession.getMenuLabel("Setting"));
            title.setTextSize(AppSession.chartTextSize + 2);

            // Portfolio Setting
            TextView portTitle = findViewById(R.id.txtSettingPortTitle);
            portTitle.setText("Portfolio Setting");
            portTitle.setTextSize(AppSession.chartTextSize + 2);
            // This switch does not save an alert; it toggles the portfolio style stored in
            // AppSession.sideFilter, wired near the end of this method.
            Switch portSwitch = findViewById(R.id.swSettingPort);
            portSwitch.setText("Receive market summary notification");
            portSwitch.setTextSize(AppSession.chartTextSize + 1);

            // Notification Setting
            TextView notiTitle = findViewById(R.id.txtSettingNotificationTitle);
            notiTitle.setText("Notification Setting"); // hard coded
            notiTitle.setTextSize(AppSession.chartTextSize + 2);
            marketSwitch = findViewById(R.id.swSettingNotificationMkt);
            marketSwitch.setText("Receive market summary notification"); // hard coded
            marketSwitch.setTextSize(AppSession.chartTextSize + 1);
            orderSwitch = findViewById(R.id.swSettingNotificationOrder);
            orderSwitch.setText("Receive order and summary notification"); // hard coded
            orderSwitch.setTextSize(AppSession.chartTextSize + 1);
            brokerSwitch = findViewById(R.id.swSettingNotificationBroker);
            brokerSwitch.setText("Receive broker notification"); // hard coded
            brokerSwitch.setTextSize(AppSession.chartTextSize + 1);
            newsSwitch = findViewById(R.id.swSettingNotificationNews);
            newsSwitch.setText("Receive news notification"); // hard coded
            newsSwitch.setTextSize(AppSession.chartTextSize + 1);

            // These must be assigned before reloadData, because updateUserConfig reattaches them
            // once the alerts load. They are attached here too, so the switches save even when
            // the load fails or finds no row.
            marketListener = this::onMarketChanged;
            orderListener = this::onPortSummaryChanged;
            brokerListener = this::onBrokerChanged;
            newsListener = this::onNewsChanged;
            marketSwitch.setOnCheckedChangeListener(marketListener);
            orderSwitch.setOnCheckedChangeListener(orderListener);
            brokerSwitch.setOnCheckedChangeListener(brokerListener);
            newsSwitch.setOnCheckedChangeListener(newsListener);

            // User Setting
            TextView userTitle = findViewById(R.id.txtSettingUserTitle);
            userTitle.setText("User Setting"); // hard coded
            userTitle.setTextSize(AppSession.chartTextSize + 3);
            biometricSwitch = findViewById(R.id.swSettingUserBioMetric);
            biometricSwitch.setText("Enable Fingerprint / Face ID Login"); // hard coded
            biometricSwitch.setTextSize(AppSession.chartTextSize + 1);
            TextView txtUserBioDesc = findViewById(R.id.txtSettingUserBioMetricDesc);
            txtUserBioDesc.setText("รองรับการใช้งานสำหรับ Android OS 6 ขึ้นไป และสามารถใช้งานได้ก็ต่อเมื่อผู้ใช้ได้ทำการตั้งค่าการใช้งาน Fingerprint ID บนอุปกรณ์เรียบร้อยแล้ว"); // hard coded
            txtUserBioDesc.setTextSize(AppSession.chartTextSize - 2);
            autoTradeSwitch = findViewById(R.id.swSettingAutoTrade);
            autoTradeSwitch.setText("Auto Trade Agreement Accepted");
            autoTradeSwitch.setTextSize(AppSession.chartTextSize + 1);
            // Shown only when accessFlags is above zero. It is checked from the session before its
            // listener is attached, so building the screen never opens the disclaimer.
            autoTradeSwitch.setVisibility(AppSession.accessFlags > 0 ? VISIBLE : GONE);
            autoTradeSwitch.setChecked(AppSession.isOrderSorting);

            TextView txtUserChgPwd = findViewById(R.id.txtSettingUserChangePassword);
            txtUserChgPwd.setTextSize(AppSession.chartTextSize - 2);
            txtUserChgPwd.setOnClickListener(v -> {
                String url = AppSession.buildNewsUrl("ChangePassword");
                AppSession.mainActivity.showWebviewDialog(url);
            });
            // The change-password, change-PIN and reset-PIN links appear only for broker ids 19
            // and 89, and each opens a web dialog built from its own page name.
            txtUserChgPwd.setVisibility(AppSession.brokerId == 19 || AppSession.brokerId == 89 ? VISIBLE:GONE); // hard code
            SpannableString txtUserChgPwdContent = new SpannableString("Change KS Password"); // hard code
            txtUserChgPwdContent.setSpan(new UnderlineSpan(), 0, txtUserChgPwdContent.length(), 0);
            txtUserChgPwd.setText(txtUserChgPwdContent);

            TextView txtUserChgPin = findViewById(R.id.txtSettingUserChangePincode);
            txtUserChgPin.setTextSize(AppSession.chartTextSize);
            txtUserChgPin.setOnClickListener(v -> {
                String url = AppSession.buildNewsUrl("ChangePin");
                AppSession.mainActivity.showWebviewDialog(url);
            });
            txtUserChgPin.setVisibility(AppSession.brokerId == 19 || AppSession.brokerId == 89 ? VISIBLE:GONE); // hard code
            SpannableString txtUserChgPinContent = new SpannableString("Change KS PIN"); // hard code
            txtUserChgPinContent.setSpan(new UnderlineSpan(), 0, txtUserChgPinContent.length(), 0);
            txtUserChgPin.setText(txtUserChgPinContent);

            TextView txtUserResetPin = findViewById(R.id.txtSettingUserResetPincode);
            txtUserResetPin.setTextSize(AppSession.chartTextSize);
            txtUserResetPin.setOnClickListener(v -> {
                String url = AppSession.buildNewsUrl("ReGeneratePin");
                AppSession.mainActivity.showWebviewDialog(url);
            });
            txtUserResetPin.setVisibility(AppSession.brokerId == 19 || AppSession.brokerId == 89 ? VISIBLE:GONE); // hard code
            SpannableString txtUserResetPinContent = new SpannableString("Reset KS PIN"); // hard code
            txtUserResetPinContent.setSpan(new UnderlineSpan(), 0, txtUserResetPinContent.length(), 0);
            txtUserResetPin.setText(txtUserResetPinContent);

            TextView linkTerms = findViewById(R.id.txtLinkTermsAndConditions);
            linkTerms.setTextSize(AppSession.chartTextSize);
            linkTerms.setOnClickListener(v -> {
                // Opens "<quotePrice>?page=1&device=<deviceId>&isshowbtn=N"; the personal data
                // link uses page=2. Both links are hidden when quotePrice is empty.
                String url = AppSession.quotePrice + "?page=1&device=" + AppSession.deviceId + "&isshowbtn=N";
                AppSession.mainActivity.showWebviewDialog(url);
            });
            SpannableString linkTermsContent = new SpannableString("Terms & Conditions"); // hard coded
            linkTermsContent.setSpan(new UnderlineSpan(), 0, linkTermsContent.length(), 0);
            linkTerms.setText(linkTermsContent);
            linkTerms.setVisibility(!AppSession.quotePrice.equals("") ? VISIBLE:GONE);

            TextView linkPersonalData = findViewById(R.id.txtLinkPersonalData);
            linkPersonalData.setTextSize(AppSession.chartTextSize);
            linkPersonalData.setOnClickListener(v -> {
                String url = AppSession.quotePrice + "?page=2&device=" + AppSession.deviceId + "&isshowbtn=N";
                AppSession.mainActivity.showWebviewDialog(url);
            });
            SpannableString linkPersonalDataContent = new SpannableString("Personal Data"); // hard code
            linkPersonalDataContent.setSpan(new UnderlineSpan(), 0, linkPersonalDataContent.length(), 0);
            linkPersonalData.setText(linkPersonalDataContent);
            linkPersonalData.setVisibility(!AppSession.quotePrice.equals("") ? VISIBLE:GONE);

            TextView strRestoreMenuTitle = findViewById(R.id.txtSettingRestoreMenuTab);
            strRestoreMenuTitle.setTextSize(AppSession.chartTextSize);
            strRestoreMenuTitle.setOnClickListener(this::onRestoreMenuClicked);
            SpannableString strRestoreMenuTitleContent = new SpannableString("Restore Menu to Default"); // hard code
            strRestoreMenuTitleContent.setSpan(new UnderlineSpan(), 0, strRestoreMenuTitleContent.length(), 0);
            strRestoreMenuTitle.setText(strRestoreMenuTitleContent);
            // The restore link is visible only when deviceId equals "T".
            strRestoreMenuTitle.setVisibility(AppSession.deviceId.equals("T") ? VISIBLE : GONE);

            // The biometric listener is detached before the stored choice is shown and attached
            // again below, so the initial state does not run the enable checks.
            if (AppSession.currentUser != null) {
                AppSession.logDebug("Application.LastestUser = " + AppSession.currentUser.userId);
                biometricSwitch.setOnCheckedChangeListener(null);
                biometricSwitch.setChecked(AppSession.currentUser.enableBiometric.equals("A"));
            }

            // The four notification listeners are already attached at this point; updateUserConfig
            // detaches each one while it applies the loaded value.
            this.reloadData();

            // Event Handlers
            biometricSwitch.setOnCheckedChangeListener(this::onBiometricChanged);
            autoTradeSwitch.setOnCheckedChangeListener(this::onAutoTradeChanged);
            portSwitch.setOnCheckedChangeListener(null);
            // Checked only for "W"; any other stored value shows it unchecked. Toggling writes "W"
            // or "S" to the session and to the "PortStyle" preference.
            portSwitch.setChecked(AppSession.sideFilter.equals("W"));
            portSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                AppSession.sideFilter = isChecked ? "W" : "S";
                SharedPreferences.Editor editor = AppSession.prefs.edit();
                editor.putString("PortStyle", AppSession.sideFilter);
                editor.apply();
            });

            AppSession.saveFunctionAccess("Setting");
        } catch (Exception ex) {
            // An exception at any step is logged, and every control after that step is left
            // unwired.
            AppSession.logError("SettingFragment : onCreateView", ex);
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, so the dialog is built after the current
     * listener callback returns.
     */
    public void showDialog(String message) {
        // create the dialog from the handler's message queue
        Handler handler = new Handler();
        handler.post(() -> this.createConfirmDialog(message));
    }

    //endregion

    //region Listeners

    private class StopOrderRegisterListener implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... params) {
            try {
                String result = AppSession.orderServerApi.setStopOrderRegister(AppSession.loginUserId, confirmed);
                if (confirmed) {
                    return result.toLowerCase().equals(AppSession.loginUserId.toLowerCase());
                } else {
                    return !result.equals("ok");
                }
            } catch (Exception ex) {
                AppSession.logError("StopOrderRegisterListener.doWork", ex);
                return false;
            }
        }

        @Override
        public void onResult(Boolean result) {
            try {
                // Parsing the boolean's own string gives back the same value. Setting the switch
                // to false here fires the auto-trade handler when the switch was checked, which
                // sends one more unregister call.
                AppSession.isOrderSorting = Boolean.parseBoolean(result.toString());
                autoTradeSwitch.setChecked(AppSession.isOrderSorting);
            } catch (Exception ex) {
                AppSession.logError("StopOrderRegisterListener.doWorkCompleted", ex);
            }
        }
    }

    private class LoadAlertListener implements BackgroundWork<Boolean> {
        @Override
        public Boolean doInBackground(Object... params) {
            String result;
            try {
                // Reuses the table: it is created on the first load and cleared on later loads. A
                // null or empty reply leaves it empty, so updateUserConfig then changes nothing.
                result = AppSession.orderServerApi.getUserAlert(AppSession.loginUserId);
                if (alertTable == null)
                    alertTable = new DataSet();
                else
                    alertTable.clearRecords();

                if (result != null && !result.equals(""))
                    DataSetParser.parseDataSet(result, alertTable);
            } catch (Exception ex) {
                AppSession.logError("LoadAlertListener.doWork", ex);
                return false;
            }
            return true;
        }

        @Override
        public void onResult(Boolean result) {
            try {
                // The success flag is not checked here, so updateUserConfig runs after a failed
                // load too and uses whatever the table holds.
                updateUserConfig();
            } catch (Exception ex) {
                AppSession.logError("LoadAlertListener.doWorkCompleted", ex);
            }
        }
    }

    private class SaveUserAlertListener implements BackgroundWork<Boolean> {

        /**
         * Holds the last server reply and is shown when a save fails. It is not cleared between
         * runs, so after an exception the box shows an earlier reply or an empty string.
         */
        private String message = "";

        @Override
        public Boolean doInBackground(Object... params) {
            try {
                saving = true;
                boolean enabled = false;

                // A type that matches no case sends enabled as false.
                switch (alertType) {
                    case "M":
                        enabled = receiveSummary;
                        break;
                    case "P":
                        enabled = portSummary;
                        break;
                    case "AD":
                        enabled = adverNoti;
                        break;
                    case "N":
                        enabled = newsEnabled;
                        break;
                }

                message = AppSession.orderServerApi.saveUserAlert(AppSession.loginUserId, alertType, enabled);
                // The reply is compared without regard to case, so "OK" and "ok" both count as
                // success.
                return message.toLowerCase().equals("ok");
            } catch (Exception ex) {
                AppSession.logError("SaveUserAlertListener.doWork", ex);
                return false;
            }
        }

        @Override
        public void onResult(Boolean result) {
            try {
                if (!result)
                    AppSession.showMessageBox(getContext(), "", message);
            } catch (Exception ex) {
                AppSession.logError("SaveUserAlertListener.doWorkCompleted", ex);
            }
            // Lowered outside the try so a failure in the message box still lets the switches
            // accept changes again.
            saving = false;
        }
    }

    //endregion
}
