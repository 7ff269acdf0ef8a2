/*
 * Shows the Scan screen using the single web view held in AppSession. reset inflates the header
 * layout, then lays out and shows the shared web view, then loads a URL built from session values
 * and the screen's background colour. clear only hides that web view, and initWebView reconfigures
 * it only when it finds it hidden, so each reset after a clear gets fresh margins and resets its
 * clients. The background colour must be read in reset before reload, because getUrl sends it as
 * an rgb query parameter.
 */
package sti.i2trade.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

public class ScanView extends BaseView {

    /**
     * Read from resources in reset; until then it is 0, which getUrl would send as rgb=0,0,0.
     */
    private int backgroundColor = 0;

    public ScanView (Context context) {
        super(context);
        viewName = "Scan";
    }

    /**
     * Appends a query to clientRefId, starting with ? for the first parameter and using & after
     * that. With loginUserId u1, an empty timeInForce and a background of red 16, green 32, blue
     * 48, it appends ?userid=u1&rgb=16,32,48. Any exception, such as a null user id, yields an
     * empty string, which reload treats as nothing to load.
     */
    private String getUrl() {
        String Url = AppSession.clientRefId;
        try {
            String urlArg = "";
            if (!AppSession.loginUserId.equals("")) {
                urlArg = "?userid=" + AppSession.loginUserId;
            }
            if (!AppSession.timeInForce.equals("")) {
                urlArg += (urlArg.equals("") ? "?" : "&") + "sessionid=" + AppSession.timeInForce;
            }
            urlArg = urlArg += (urlArg.equals("") ? "?" : "&") + "rgb=" + Color.red(backgroundColor) + "," + Color.green(backgroundColor) + "," + Color.blue(backgroundColor);
            Url += urlArg;
            return Url;
        } catch (Exception ex) {
            AppSession.logError("getUrl", ex);
        }
        return "";
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView () {
        try {
            if (AppSession.customWebView.getVisibility() == View.INVISIBLE) {
                applyMargins();
                AppSession.customWebView.resetWebViewClients();
                AppSession.customWebView.setOrientation(1);
                AppSession.customWebView.setOrientationMode(0);
            }

        } catch (Exception e) {
            AppSession.logError(logTag("initWebView"), e);
        }
    }

    /**
     * Top and bottom margins scale with chartZoom and are truncated to whole pixels: zoom 1.5
     * gives 7 at the top and 3 at the bottom.
     */
    private void applyMargins () {
        try {
            ViewGroup.MarginLayoutParams webParams = new ViewGroup.MarginLayoutParams(AppSession.customWebView.getLayoutParams());
            float zoom = AppSession.chartZoom;
            int topSpace = (int) (zoom * 5);
            int bottomSpace = (int) (zoom * 2.5);
            webParams.setMargins(0, (int) topSpace, 0, (int) bottomSpace);
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(webParams);
            AppSession.customWebView.setLayoutParams(rlParams);
            AppSession.customWebView.setVisibility(View.VISIBLE);
            AppSession.mainActivity.setWebViewVisible(true);
        } catch (Exception e) {
            AppSession.logError("ScanView : InitView", e);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void reset() {
        try {
            inflate(getContext(),R.layout.fragment_scan, this);
            // Must come before reload, which sends this colour in the URL.
            backgroundColor = AppSession.appResources.getColor(R.color.colorBackground);
            ImageView img = findViewById(R.id.imgScan);
            TextView txt = findViewById(R.id.txtTitleScan);
            img.setImageResource(AppSession.getMenuIconActive("Scan"));
            txt.setText(AppSession.getMenuLabel("Scan"));
            txt.setTextSize(AppSession.chartTextSize + 2);
            ImageView imgYoutube = findViewById(R.id.imgScanYoutube);
            imgYoutube.setOnClickListener((v) -> {
                AppSession.showWebviewDialog("http://www.youtube.com");
            });
            // The video link gets its listener but is hidden straight away, so it takes no taps
            // while GONE.
            imgYoutube.setVisibility(View.GONE);
            initWebView();
            reload();
            AppSession.saveFunctionAccess("Scan");
        } catch (Exception ex) {
            AppSession.logError("onCreateView", ex);
        }
    }

    @Override
    public void clear() {

        try {
            AppSession.customWebView.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            AppSession.logError("ScanView : OnExit", ex);
        }
    }

    public void reload () {
        try {
            String url = getUrl();
            // the query string carries the session id, so only the address part is logged
            int queryStart = url.indexOf('?');
            AppSession.logDebug("ScanView : url = " + (queryStart >= 0 ? url.substring(0, queryStart) : url));
            if (!url.equals("")) {
                AppSession.customWebView.loadUrl2(url);
            }
        } catch (Exception ex) {
            AppSession.logError("Reload", ex);
        }
    }
}
