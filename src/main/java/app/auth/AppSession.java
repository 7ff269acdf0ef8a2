package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's global state: the session, the screen objects and the helpers every part shares.
 */
public class AppSession {

    private static final String TAG = "i2Trade";

    public static Activity mainActivity;
    public static Resources appResources;

    // Hosts the HTTPS hostname verifier accepts (ConnectionHelper), filled by addHostName.
    public static final Set<String> hostNames = new HashSet<String>();

    public static int brokerId;
    public static String backupFeeProfile = "";
    // The current account is an equity (SET) account rather than a TFEX one.
    public static boolean isEntryAccount;
    // Multi-market (TFEX) mode, on when the info document names a derivatives server.
    public static boolean isExtendedFavorites;
    // The market session number and state code from market_status.
    public static int tradeModeIndex;
    public static String lastErrorMessage = "";

    public static final class ColorPalette {
        public static int yellowColor = 0xFFFFD700;
        public static int pinkColor = 0xFFFF69B4;
        public static int amberColor = 0xFFFFBF00;
        public static int greenColor = 0xFF00C853;
        public static int redColor = 0xFFE53935;
        public static int brightRedColor = 0xFFFF1744;
        public static int brightGreenColor = 0xFF00E676;
        public static int orangeColor = 0xFFFF9800;
        public static int magentaColor = 0xFFFF00FF;
        public static int purpleColor = 0xFF9C27B0;
        public static int cyanColor = 0xFF00E5FF;
    }

    public static void logError(String tag, Exception ex) {
        Log.e(TAG, tag, ex);
    }

    public static void logDebug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void addHostName(String url) {
        if (url == null) {
            return;
        }
        String host = Uri.parse(url.trim()).getHost();
        if (host != null && host.length() > 0) {
            hostNames.add(host);
        }
    }

    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
