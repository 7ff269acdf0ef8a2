/*
 * Shows a symbol-driven finance page in the shared AppSession.customWebView, with an auto-complete
 * symbol field above it. reset inflates the layout, wires the input, and makes the web view
 * visible and sized. It then applies the stored AppSession.orderFilterMarket through setSymbol.
 * The button, a drop-down pick and an editor action all end in setSymbol, which accepts only
 * watchlist symbols, stores the symbol in AppSession.orderFilterMarket and reloads, and getUrl
 * rebuilds the query from session values on each load. clear hides the web view, which lets the
 * next reset configure it again.
 */
package sti.i2trade.android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.DroidExtra.symbolsearch.AutoSymbolAdapter;

import app.auth.AppSession;
import app.format.TradeHelper;

import java.util.ArrayList;
import java.util.Objects;

public class FinanceView extends BaseView {

    private InputMethodManager inputMethodManager;
    private AutoCompleteTextView symbolInput;
    /**
     * Filled from the theme colour in reset and sent to the page as its rgb parameter; before
     * reset it is 0, so the page would get 0,0,0.
     */
    private int backgroundColor = 0;

    /**
     * Percent-encodes the stored symbol for use as a query value, so "A&B" becomes "A%26B" and the
     * ampersand cannot split the query. An empty symbol gives an empty result, which getUrl treats
     * as no symbol parameter.
     */
    private String getEncodedSymbol() {
        String result = "";
        if (!AppSession.orderFilterMarket.equals("")) {
            result = Uri.encode(AppSession.orderFilterMarket);
        }
        return result;
    }

    /**
     * Each optional parameter opens the query with "?" if none has been added yet and with "&"
     * otherwise. With orderSide "u1", an empty timeInForce, symbol "PTT" and a white background,
     * the result is validity + "?userid=u1&symbol=PTT&mode=mobile&rgb=255,255,255". Any exception
     * yields "", which loadUrl skips.
     */
    private String getUrl() {
        String fullUrl = "";
        try {
            String baseUrl, params, encodedSymbol;
            baseUrl = AppSession.validity;
            params = "";

            if (!AppSession.orderSide.equals(""))
                params = "?userid=" + AppSession.orderSide;

            if (!AppSession.timeInForce.equals(""))
                params = params + (params.equals("") ? "?" : "&") + "websessionid=" + AppSession.timeInForce;

            encodedSymbol = getEncodedSymbol();
            if (!encodedSymbol.equals(""))
                params = params + (params.equals("") ? "?" : "&") + "symbol=" + encodedSymbol;

            // mode is added in every case, so the rgb parameter that follows always joins an
            // existing query with "&".
            params = params + ((params.equals("") ? "?" : "&") + "mode=mobile");
            params = params + "&rgb=" + Color.red(backgroundColor) + "," + Color.green(backgroundColor) + "," + Color.blue(backgroundColor);

            fullUrl = baseUrl + params;
        } catch (Exception ex) {
            AppSession.logError("getFinanceUrl", ex);
        }

        return fullUrl;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        try {
            // Configuration runs only while the shared web view is hidden, so a view that is
            // already showing keeps its layout and clients; clear sets it back to INVISIBLE for
            // the next reset.
            if (AppSession.customWebView.getVisibility() == View.INVISIBLE) {
                applyMargins();
                AppSession.customWebView.resetWebViewClients();
                AppSession.customWebView.setOrientation(Configuration.ORIENTATION_PORTRAIT);
                AppSession.customWebView.setOrientationMode(0);
                AppSession.customWebView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            AppSession.logError(logTag("initWebView"), ex);
        }
    }

    private void onSymbolButtonClick(View view) {
        try {
            AppSession.logDebug("FinanceView : initWebView");
            TradeHelper.hideSoftInputForView("FinanceView", inputMethodManager, symbolInput);
            // Reads the text after hiding the keyboard; setSymbol validates it, so a mistyped
            // symbol only shows an error.
            setSymbol(String.valueOf(symbolInput.getText()));
        } catch (Exception ex) {
            logException("initWebView", ex);
        }
    }

    private void onSymbolItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        TradeHelper.hideSoftInputForView("FinanceView", inputMethodManager, symbolInput);
        // A drop-down pick has already put the chosen symbol in the field, so the field text is
        // what gets applied.
        setSymbol(String.valueOf(symbolInput.getText()));
    }

    /**
     * Reacts to a soft-keyboard action, which comes without a key event, and to a key press but not
     * its release. Returning false lets the editor keep its default handling.
     */
    private boolean onSymbolEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            TradeHelper.hideSoftInputForView("FinanceView", inputMethodManager, symbolInput);
            setSymbol(String.valueOf(symbolInput.getText()));
        }
        return false;
    }

    private void applyMargins() {
        try {
            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(AppSession.customWebView.getLayoutParams());

            int left = 0;
            // Margins scale with chartZoom and are truncated to whole pixels: with chartZoom 2.0
            // the top is 14 and the bottom 5, while left and right stay 0.
            int top = (int) (7 * AppSession.chartZoom);
            int right = 0;
            double rate = AppSession.chartZoom;
            Double.isNaN(rate);

            int bottom = (int) (2.5 * rate);
            mlp.setMargins(left, top, right, bottom);

            // Wraps the margins in RelativeLayout parameters before assigning them to the web
            // view, then switches the main activity into web-view mode.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);
            AppSession.customWebView.setLayoutParams(rlp);
            AppSession.mainActivity.setWebViewMode(true);
        } catch (Exception ex) {
            AppSession.logError("FinanceView : InitView", ex);
        }
    }

    public FinanceView(Context context) {
        super(context);
        viewName = "Finance";
    }

    @Override
    public void reset() {
        try {
            logMessage("OnInit");

            // Child views exist only after this inflate, so every findViewById below depends on
            // reset having run it first.
            inflate(getContext(), R.layout.fragment_finance, this);
            inputMethodManager = (InputMethodManager) Objects.requireNonNull(getContext()).getSystemService(Activity.INPUT_METHOD_SERVICE);

            // Read before initWebView and setSymbol, because getUrl puts this colour into the rgb
            // parameter.
            backgroundColor = AppSession.appResources.getColor(R.color.colorBackground);

            ImageView iconMenu = (ImageView) findViewById(R.id.imgFinance);
            TextView menuText = (TextView) findViewById(R.id.txtTitleFinance);

            iconMenu.setImageResource(AppSession.getMenuIconActive("Finance"));
            menuText.setText(AppSession.getMenuLabel("Finance"));

            menuText.setTextSize(AppSession.chartTextSize);

            TextView lblSymbol = (TextView) findViewById(R.id.txtFinanceSymbol);
            lblSymbol.setTextSize(AppSession.chartTextSize);

            symbolInput = (AutoCompleteTextView) findViewById(R.id.txtAutoFinanceSymbol);
            symbolInput.setTextSize(AppSession.chartTextSize);

            ImageButton btnSymbol = (ImageButton) findViewById(R.id.btnFinanceSymbol);
            btnSymbol.setOnClickListener(view -> onSymbolButtonClick(view));
            // The adapter gets a copy of the watchlist, so its suggestions reflect the list as it
            // stood at this reset.
            ArrayList watchlistSymbols = new ArrayList(AppSession.watchlistMain);
            AutoSymbolAdapter autoAdapter = new AutoSymbolAdapter(getContext(), watchlistSymbols);

            symbolInput.setTextSize(AppSession.chartTextSize);
            symbolInput.setText("");
            symbolInput.setAdapter(autoAdapter);
            symbolInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String symbolText = s.toString();
                    // Setting the text re-enters this watcher. On that pass the text is already
                    // upper case, so no further setText happens and the loop ends; typing "ptt"
                    // ends as "PTT".
                    if (!symbolText.equals(symbolText.toUpperCase())) {
                        symbolText = symbolText.toUpperCase();
                        symbolInput.setText(symbolText);
                    }
                    // setting cursor at the last character
                    symbolInput.setSelection(symbolInput.getText().length());
                }
            });
            symbolInput.setOnItemClickListener((parent, view, position, id) -> onSymbolItemSelected(parent, view, position, id));
            symbolInput.setOnEditorActionListener((textView, id, keyEvent) -> onSymbolEditorAction(textView, id, keyEvent));

            initWebView();
            AppSession.saveFunctionAccess("Finance");
            // Applies the stored symbol. If that symbol is not in the watchlist, which includes an
            // empty one unless the watchlist holds "", the field shows an error and no page is
            // loaded.
            setSymbol(AppSession.orderFilterMarket);
        } catch (Exception ex) {
            AppSession.logError("FinanceView : onCreateView", ex);
        }
    }

    @Override
    public void clear() {
        try {
            AppSession.customWebView.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            AppSession.logError("FinanceView : OnExit", ex);
        }
    }

    public void reload() {
        try {
            loadUrl(getUrl());
        } catch (Exception ex) {
            AppSession.logError("FinanceView : Reload", ex);
        }
    }

    public void loadUrl(String url) {
        try {
            // the session id is masked so it does not end up in the log
            AppSession.logDebug("FinanceView : url = " + url.replaceAll("websessionid=[^&]*", "websessionid=***"));
            // An empty url, which getUrl returns on failure, is logged but not loaded.
            if (!url.equals(""))
                AppSession.customWebView.loadUrl2(url);
        } catch (Exception ex) {
            AppSession.logError("FinanceView : Reload", ex);
        }
    }

    public void setSymbol(String symbol) {
        try {
            // Validation comes first, so a rejected symbol leaves AppSession.orderFilterMarket and
            // the current page unchanged.
            if (!AppSession.watchlistMain.contains(symbol)) {
                symbolInput.setError("Invalid Symbol!");
                return;
            }
            symbolInput.setText(symbol);
            symbolInput.dismissDropDown();
            // Must be stored before reload, because getUrl reads the symbol from
            // AppSession.orderFilterMarket and not from the input.
            AppSession.orderFilterMarket = symbol;
            reload();
        } catch (Exception ex) {
            AppSession.logError("FinanceView : SetNewSymbol", ex);
        }
    }
}
