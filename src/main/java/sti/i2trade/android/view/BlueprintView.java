/*
 * Shows a web page in the single web view held by AppSession, under a title bar built from the
 * menu label and icon. reset inflates the layout, prepares the shared web view while it is hidden,
 * then loads the page. clear hides the web view again, which lets the next reset redo the setup.
 * Every link tapped inside the page is caught and sent elsewhere instead of loading in place: PDF
 * files are wrapped in a viewer address, YouTube links go to the YouTube app when it is installed,
 * and the rest open in a web view dialog.
 */
package sti.i2trade.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.format.TradeHelper;

public class BlueprintView extends BaseView {
    public BlueprintView(Context context) {
        super(context);
        this.viewName = "Blueprint";
    }

    /**
     * Builds the address from AppSession.newsDate with the device id as the only query parameter.
     * The result is never empty, because the query part is always appended; a null value is
     * written as the text "null" by string concatenation.
     */
    private String getUrl() {
        String url = AppSession.newsDate;
        return url + "?device=" + AppSession.deviceId;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        try {
            // Setup runs only while the shared web view is hidden, so a web view that is already
            // showing keeps its current client and layout. clear sets it invisible, so the next
            // reset passes this check again.
            if (AppSession.customWebView.getVisibility() == View.INVISIBLE) {
                WebViewClient webViewClient = new WebViewClient() {
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        AppSession.showSslErrorDialog( getContext(), handler, error);
                    }

                    // Returning true on every path means the web view never navigates itself; each
                    // tapped link is sent to a dialog or to another app instead.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        AppSession.logDebug("shouldOverrideUrlLoading.url           = " + url);
                        // PDF links are opened through the Google Docs viewer
                        if(url.endsWith(".pdf")
                                && !url.startsWith("http://docs.google.com/gview?embedded=true&url=")
                                && !url.startsWith("http://docs.google.com/viewerng/viewer?url=")
                                && !url.startsWith("https://docs.google.com/gview?embedded=true&url=")
                                && !url.startsWith("https://docs.google.com/viewerng/viewer?url="))
                        {
                            // The tapped link is appended as is after the https viewer prefix. The
                            // ".pdf" check is case-sensitive, so a link ending in ".PDF" skips
                            // this branch and goes to the dialog unwrapped. A link that already
                            // starts with any of the four viewer prefixes is not wrapped a second
                            // time.
                            url = "https://docs.google.com/gview?embedded=true&url=" + url;
                            AppSession.showWebviewDialog(url);
                        }
                        else {

                            // Lower-casing makes this match case-insensitive, so any link
                            // containing "youtube" anywhere, including in its query string, goes
                            // to openYoutube.
                            if (url.toLowerCase().contains("youtube")) {
                                openYoutube(url);
                            } else {
                                AppSession.showWebviewDialog(url);
                            }
                        }
                        return true;
                    }
                };
                // Margins are applied while the web view is still hidden, before it is made
                // visible at the end of this block.
                adjustLayout();
                AppSession.customWebView.setWebViewClient(webViewClient);
                AppSession.customWebView.setOrientation(1);
                AppSession.customWebView.setOrientationMode(0);
                AppSession.customWebView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            AppSession.logError("BlueprintView : InitView", ex);
        }
    }

    private void openYoutube(String url){
        try {
            // The link is sent to the YouTube app as a view intent only when that package is
            // found. Otherwise, or if starting the activity throws, the link falls back to the
            // in-app web view dialog.
            if (TradeHelper.isPackageInstalled("com.google.android.youtube", AppSession.mainActivity)) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppSession.mainActivity.startActivity(i);
            } else {
                AppSession.showWebviewDialog(url);
            }

        } catch (Exception e) {
            AppSession.logError("OpenInAppYoutube", e);
            // The fallback has its own guard, so a failure while showing the dialog is logged
            // instead of escaping the link handler.
            try {
                AppSession.showWebviewDialog(url);
            } catch (Exception ex) {
                AppSession.logError("OpenInAppYoutube:Ex", ex);
            }
        }
    }

    private void adjustLayout() {
        try {

            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(AppSession.customWebView.getLayoutParams());

            // Margins scale with AppSession.chartZoom and are truncated to whole pixels. With a
            // zoom of 1.5, the top margin is (int) 7.5 = 7 and the bottom margin is (int) 3.75 =
            // 3.
            double webViewSize = 2.5 * AppSession.chartZoom;
            layoutParams.setMargins(0, (int) (5 * AppSession.chartZoom), 0, (int) (webViewSize));

            // The new parameters carry width, height and margins but no RelativeLayout rules,
            // since they are built from plain margin parameters.
            RelativeLayout.LayoutParams marginParams = new RelativeLayout.LayoutParams(layoutParams);

            AppSession.customWebView.setLayoutParams(marginParams);

            AppSession.mainActivity.updateWebViewLayout(true);
        }catch (Exception e) {AppSession.logError("BlueprintView : InitView", e);}
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void reset()
    {
        try {
            // Inflating with this view as parent adds the layout's views as its children, so the
            // findViewById calls below search the new layout.
            LinearLayout.inflate(getContext(),R.layout.fragment_blueprint, this);

            ImageView imgTitle = findViewById(R.id.imgBlueprint);
            TextView txtTitle = findViewById(R.id.txtTitleBlueprint);

            String blueprintText = AppSession.getMenuLabel("Blueprint");
            imgTitle.setImageResource(AppSession.getMenuIconActive("Blueprint"));

            txtTitle.setText(blueprintText);
            // The title text is two units larger than the shared chart text size.
            txtTitle.setTextSize(AppSession.chartTextSize + 2);

            // The link handler is installed before the first load, so it is in place when the page
            // arrives.
            initWebView();
            reload();

            // Save access
            AppSession.saveFunctionAccess("Blueprint");
        }catch (Exception ex){AppSession.logError("OnInit",ex);}
    }

    @Override
    public void clear(){
        try {
            // Hiding the shared web view is what lets initWebView run its setup again on the next
            // reset.
            AppSession.customWebView.setVisibility(INVISIBLE);
        } catch (Exception ex) {
            AppSession.logError("BlueprintView : OnExit", ex);
        }
    }

    /**
     * The address is rebuilt from the current session values on every call, so a changed device id
     * or newsDate is picked up.
     */
    public void reload(){
        try {
            String url = getUrl();
            loadUrl(url);
        } catch (Exception ex) {
            AppSession.logError("BlueprintView : Reload", ex);
        }
    }

    public void loadUrl(String url){
        try {
            AppSession.logDebug("BlueprintView : url = " + url);
            // An empty address is ignored instead of loaded. getUrl never returns one, but callers
            // of this public method may pass one.
            if (!url.equals("")) {
                AppSession.customWebView.loadUrl2(url);
            }
        } catch (Exception ex) {
            AppSession.logError("BlueprintView : Reload", ex);
        }
    }
}
