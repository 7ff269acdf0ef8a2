/*
 * Shows the What's New screen in the shared AppSession web view, loading a page addressed by
 * AppSession.newsTitle with the device id as its query. reset inflates the header, configures the
 * web view if clear had hidden it, loads the page and records the access; clear hides the web view
 * again. Unlike ScanView, visibility is set in initWebView after the margins are applied, not
 * inside applyMargins.
 */
package sti.i2trade.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

public class WhatsNewView extends BaseView {
    public WhatsNewView(@NonNull Context context) {
        super(context);
        viewName = "WhatsNew";
    }

    /**
     * The result always contains ?device=, so it is never empty and loadUrl's empty check never
     * skips it.
     */
    private String getUrl() {
        return AppSession.newsTitle + "?device=" + AppSession.deviceId;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView () {
        try {
            if (AppSession.customWebView.getVisibility() == View.INVISIBLE) {
                applyMargins();
                AppSession.customWebView.resetWebViewClients();
                AppSession.customWebView.setOrientation(1);
                AppSession.customWebView.setOrientationMode(0);
                // Set here, after applyMargins, because applyMargins in this class does not change
                // visibility.
                AppSession.customWebView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            AppSession.logError("WhatNewView : InitView", ex);
        }
    }

    /**
     * Margins are zoom times 5 at the top and zoom times 2.5 at the bottom, truncated: zoom 2
     * gives 10 and 5 pixels.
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
            AppSession.mainActivity.setWebViewVisible(true);
        } catch (Exception e) {
            AppSession.logError("WhatNewView : InitView", e);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void reset() {
        try {
            inflate(getContext(),R.layout.fragment_what_new, this);
            ImageView img = findViewById(R.id.imgWhatsNew);
            TextView txt = findViewById(R.id.txtTitleWhatsNew);
            img.setImageResource(AppSession.getMenuIconActive("WhatsNew"));
            txt.setText(AppSession.getMenuLabel("WhatsNew"));
            txt.setTextSize(AppSession.chartTextSize + 2);
            initWebView();
            // Runs after initWebView so the page loads into a web view that already has its
            // margins, clients and visibility set.
            this.reload();
            AppSession.saveFunctionAccess("WhatsNew");
        } catch(Exception ex) {
            AppSession.logError("OnInit", ex);
        }
    }

    @Override
    public void clear() {
        try {
            AppSession.customWebView.setVisibility(View.INVISIBLE);
        } catch (Exception ex) { AppSession.logError("WhatNewView : OnExit", ex); }
    }

    public void reload () {
        try {
            loadUrl(getUrl());
        } catch (Exception ex) {
            AppSession.logError("WhatNewView : Reload", ex);
        }
    }

    /**
     * Public, so a caller can load another address into the shared web view; an empty string is
     * ignored, and failures are only logged.
     */
    public void loadUrl(String url) {
        try {
            AppSession.logDebug("WhatNewView : url = " + url);
            if (!url.equals("")) {
                AppSession.customWebView.loadUrl2(url);
            }
        } catch (Exception ex) { AppSession.logError("WhatNewView : Reload", ex); }
    }
}
