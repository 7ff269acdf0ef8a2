/*
 * Drives MainActivity's login flows under Robolectric against a StandInServer started before each
 * test and stopped after it. AppDriver starts the activity, fills in and submits the login form,
 * and polls a condition with waitUntil. Results are read from static AppSession fields and from
 * dialogs recorded by Robolectric's shadows. AppSession.orderFilterQty becoming "Quote" is the
 * signal that a login has finished, while "" means no login has completed. Because AppSession is
 * static and shared, the setup resets the fields the assertions rely on.
 */
package com.belronia.i2trade.DroidExtra.login;

import static com.belronia.i2trade.DroidExtra.AppDriver.logIn;
import static com.belronia.i2trade.DroidExtra.AppDriver.start;
import static com.belronia.i2trade.DroidExtra.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belronia.i2trade.DroidExtra.AppDriver;
import com.belronia.i2trade.DroidExtra.MainActivity;
import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.DroidExtra.twofa.TwoFaWebDialogFragment;

import app.auth.AppSession;
import app.auth.CryptoUtil;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * A fresh server for each test; its base URL appears in the expected addresses.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = AppDriver.startServer();
        // An empty value is the not-logged-in state that failing logins assert is unchanged, and a
        // null serverApi lets the empty-account test check that no server client was made.
        AppSession.orderFilterQty = "";
        AppSession.serverApi = null;
        AppSession.isUserChanged = false;
    }

    @After
    public void stopServer() {
        AppDriver.stopServer(server);
    }




    /**
     * Returns null when no AlertDialog has been shown; a dialog whose message is null yields the
     * text "null", because String.valueOf takes the Object overload.
     */
    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Scans every dialog shown so far, not just the latest, so a message later covered by another
     * dialog still counts.
     */
    private static boolean messageShown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /**
     * Only the latest dialog is checked, and only while it is showing and holds the view;
     * otherwise null is returned so that waitUntil keeps polling.
     */
    private static Dialog dialogWith(int viewId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
    }

    /**
     * Idling the main looper runs the dismissal callbacks, which the login flow waits on before it
     * continues.
     */
    private static void closeMessageBox() {
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void goodLoginSetsTheSessionAndOpensTheMainPage() throws Exception {
        MainActivity activity = start();
        logIn(activity, "demo", "demo123", false);
        waitUntil(() -> AppSession.orderFilterQty.equals("Quote"));

        assertEquals("demo", AppSession.loginUserId);
        assertEquals(19, AppSession.brokerId);
        assertTrue(AppSession.userBrokerId > 0);
        assertEquals("E", AppSession.accountTypeMap.get("0012345"));
        assertEquals("0012345", AppSession.orderType);
        assertEquals(60000, AppSession.timeoutMillis);
        // The client code is the server's base URL with "/svc" appended.
        assertEquals(server.getBaseUrl() + "/svc", AppSession.clientCode);
        // The phone's main screen comes up and loads the market from the server.
        waitUntil(() -> activity.findViewById(R.id.toolbarMain) != null);
        // Quote 1001 being "BBL" shows that market data was loaded from the server after login.
        waitUntil(() -> AppSession.stockStore != null && AppSession.stockStore.getQuoteById(1001).symbol.equals("BBL"));
    }

    @Test
    public void forgotPasswordAndOpenNewAccountShowTheBrokersPages() throws Exception {
        MainActivity activity = start();
        ((Button) activity.findViewById(R.id.btnSelectBroker)).setText("KS");
        activity.findViewById(R.id.txtForgotPassword).performClick();
        assertEquals(server.getBaseUrl() + "/web/forgotpassword?broker=19", shownPage());
        activity.findViewById(R.id.txtOpenNewAccount).performClick();
        assertEquals(server.getBaseUrl() + "/web/openaccount?broker=19", shownPage());
    }

    /** The address of the web page dialog now shown, once the stand-in has served it. */
    private static String shownPage() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) AppSession.fragmentManager.findFragmentByTag("WebviewDialogFragment");
        String url = dialog.getArguments().getString("PARAM_URL");
        dialog.dismiss();
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        return url;
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        MainActivity activity = start();
        logIn(activity, "demo", "nope", false);
        // The server's refusal text is shown and orderFilterQty stays empty, so the main page was
        // never reached.
        waitUntil(() -> messageShown("Invalid user or password"));
        assertEquals("", AppSession.orderFilterQty);
    }

    @Test
    public void emptyAccountIsRefusedBeforeAnyServerCall() {
        MainActivity activity = start();
        logIn(activity, "", "demo123", false);
        // The refusal comes before any network call, so idling the main looper is enough and no
        // polling is needed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter your account .", latestMessage());
        assertNull(AppSession.serverApi);
    }

    @Test
    public void forcedPasswordChangeSavesTheNewPassword() throws Exception {
        MainActivity activity = start();
        logIn(activity, "chgpwd", "temp1234", false);
        // The change-password dialog is recognised by its old-password field.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txtOldPassword) != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.txtOldPassword, "temp1234");
        type(dialog, R.id.txtNewPassword, "fresh5678");
        type(dialog, R.id.txtNewPasswordConfirm, "fresh5678");
        dialog.findViewById(R.id.btnChgPasswordSave).performClick();
        waitUntil(() -> latestMessage() != null);
        // The success box has to be closed before the login goes on to the main page.
        closeMessageBox();
        waitUntil(() -> AppSession.orderFilterQty.equals("Quote"));

        // The stored password is encrypted, so it is decrypted before it is compared.
        assertEquals("fresh5678", CryptoUtil.decrypt(AppSession.currentUser.password));
    }

    @Test
    public void pinResetSetsTheNewPin() throws Exception {
        MainActivity activity = start();
        // The password was just typed, so the keyboard is still up when Login is tapped.
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        keyboard.showSoftInput(activity.findViewById(R.id.txtPwdNew), 0);
        logIn(activity, "pinreset", "pinr1234", false);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txtNewPincode) != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The keyboard opened before Login is still visible once the PIN dialog shows.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        type(dialog, R.id.txtNewPincode, "654321");
        type(dialog, R.id.txtNewPincodeConfirm, "654321");
        dialog.findViewById(R.id.btnChgPincodeSave).performClick();
        waitUntil(() -> latestMessage() != null);
        closeMessageBox();
        waitUntil(() -> AppSession.orderFilterQty.equals("Quote"));
        assertFalse(AppSession.isTradingEnabled);
    }

    @Test
    public void otpFromTheSmsCompletesTheLogin() throws Exception {
        MainActivity activity = start();
        logIn(activity, "otpuser", "otp12345", false);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TwoFaWebDialogFragment") != null);

        TwoFaWebDialogFragment twoFa = (TwoFaWebDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TwoFaWebDialogFragment");
        // "yes" makes the server issue an OTP, which the test polls for; the looper is idled
        // before the code is sent back in the form "otp:<code>".
        twoFa.TwoFAFromWeb("yes");
        waitUntil(() -> server.lastOtp("otpuser") != null);
        shadowOf(Looper.getMainLooper()).idle();
        twoFa.TwoFAFromWeb("otp:" + server.lastOtp("otpuser"));
        waitUntil(() -> AppSession.orderFilterQty.equals("Quote"));
    }

    @Test
    public void aSkipTheServerRefusesEndsWithItsMessageAndNoSplash() throws Exception {
        MainActivity activity = start();
        logIn(activity, "otpuser", "otp12345", false);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("TwoFaWebDialogFragment") != null);

        TwoFaWebDialogFragment twoFa = (TwoFaWebDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TwoFaWebDialogFragment");
        // Expiring the server session makes it refuse the skip.
        server.expire("otpuser");
        twoFa.TwoFAFromWeb("skip");
        waitUntil(() -> messageShown("Session expired. Please log in again."));
        // The activity's private splash dialog is read by reflection; it must be closed once the
        // refusal ends the flow.
        assertFalse(((Dialog) ReflectionHelpers.getField(activity, "splash")).isShowing());
    }

    @Test
    public void rememberedUserIsPrefilledOnTheNextStart() throws Exception {
        MainActivity first = start();
        // The final argument true asks the app to remember this user.
        logIn(first, "demo", "demo123", true);
        waitUntil(() -> AppSession.orderFilterQty.equals("Quote"));

        // A second start in the same process reads the remembered user and broker back into the
        // form.
        MainActivity next = start();
        assertEquals("demo", ((EditText) next.findViewById(R.id.txtAccNew)).getText().toString());
        assertEquals("KS", ((Button) next.findViewById(R.id.btnSelectBroker)).getText().toString());
    }

    @Test
    public void forgottenRememberedUserIsNotPrefilled() throws Exception {
        MainActivity first = start();
        logIn(first, "demo", "demo123", true);
        waitUntil(() -> AppSession.orderFilterQty.equals("Quote"));

        MainActivity next = start();
        next.findViewById(R.id.txtManageRememberUser).performClick();
        AlertDialog manage = ShadowAlertDialog.getLatestAlertDialog();
        ListView users = manage.getListView();
        // Clicks the first remembered user in the list and confirms, which removes it.
        users.performItemClick(users.getAdapter().getView(0, null, users), 0, 0);
        manage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppSession.rememberedUsers.isEmpty());
        MainActivity last = start();
        assertEquals("", ((EditText) last.findViewById(R.id.txtAccNew)).getText().toString());
    }

    @Test
    public void forceUpdateReplyOffersTheUpdateAndStopsTheLogin() throws Exception {
        MainActivity activity = start();
        logIn(activity, "oldapp", "old12345", false);
        // Polls until an alert starting with "A newer version" appears.
        waitUntil(() -> latestMessage() != null && latestMessage().startsWith("A newer version"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A positive button is present to offer the update, and orderFilterQty stays empty, so no
        // login took place.
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("", AppSession.orderFilterQty);
    }

    @Test
    public void fingerprintLogsInTheRememberedUser() throws Exception {
        // The granted permission, detected hardware and one enrolled fingerprint make the app
        // offer to enable fingerprint login after the first login.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);

        MainActivity first = start();
        logIn(first, "demo", "demo123", false);
        waitUntil(() -> dialogWith(R.id.btnFingerEnable) != null);
        dialogWith(R.id.btnFingerEnable).findViewById(R.id.btnFingerEnable).performClick();
        waitUntil(() -> dialogWith(R.id.tbFingerDisPassword) != null);
        Dialog disclaimer = dialogWith(R.id.tbFingerDisPassword);
        type(disclaimer, R.id.tbFingerDisPassword, "demo123");
        disclaimer.findViewById(R.id.btnFingerDisAgree).performClick();
        waitUntil(() -> AppSession.orderFilterQty.equals("Quote"));
        // Cleared so that the next wait can only be satisfied by the second, fingerprint login.
        AppSession.orderFilterQty = "";

        MainActivity next = start();
        // On the next start the fingerprint prompt for the remembered user appears.
        waitUntil(() -> dialogWith(R.id.txtFingerAuthenUser) != null);
        // The sensor's success (the platform's key store, which FingerprintHelper needs, is not in
        // Robolectric).
        ((LoginFragment) next.getSupportFragmentManager().findFragmentByTag("LoginFragment")).onFingerprintAuthenSuccess();
        waitUntil(() -> AppSession.orderFilterQty.equals("Quote"));
        assertEquals("demo", AppSession.loginUserId);
    }

    @Test
    public void thirdPartyHandOffLogsInTheHandedUser() throws Exception {
        // The extras carry the user, password and broker id; the broker id arrives as the text
        // "88" and is expected as the number 88 in the session.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("UserId", "demo").putExtra("Password", "demo123").putExtra("BrokerId", "88");
        // setup() runs the activity through its create, start and resume steps, so the hand-off
        // login starts with no form input.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitUntil(() -> AppSession.orderFilterQty.equals("Quote"));
        assertEquals("demo", AppSession.loginUserId);
        assertEquals(88, AppSession.brokerId);
    }
}
