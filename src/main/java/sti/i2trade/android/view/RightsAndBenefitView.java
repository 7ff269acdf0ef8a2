/*
 * Shows a rights-and-benefit page for one symbol and one type code in the shared
 * AppSession.customWebView. reset builds the controls and loads the page once from getUrl with the
 * current symbol and type. Later changes do not reload it: setSymbol and setType call the page's
 * callWebserviceFormApp function through getJavaScript with the new values. The symbol comes from
 * an auto-complete field backed by the watchlist, and the type from a number-picker dialog over
 * typeNames, whose chosen index is kept in selectedTypeIndex. clear hides the web view so the next
 * reset configures it again.
 */
package sti.i2trade.android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belronia.i2trade.DroidExtra.R;

import f.a.a.tab.tooltip.AlertDialogs;
import app.auth.AppSession;
import app.format.TradeHelper;

import java.util.Objects;

public class RightsAndBenefitView extends BaseView
{
    /**
     * Type codes offered by the picker; selectedTypeIndex is a position in this array.
     */
    private String[] typeNames;
    private AutoCompleteTextView symbolInput;
    private TextView typeView;
    private InputMethodManager inputMethodManager;
    private int backgroundColor = 0;
    private int selectedTypeIndex = 0;

    public RightsAndBenefitView(Context context) {
        super(context);
        viewName = "RightsAndBenefit";
    }

    /**
     * Acts on a keyboard action, which has no key event, or on a key press, and ignores the
     * release so one press is not applied twice. Returning false leaves the editor's default
     * handling in place.
     */
    private boolean onSymbolEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            setSymbol(symbolInput.getText().toString().trim());
            TradeHelper.hideSoftInputForView("RightsAndBenefitView", inputMethodManager, symbolInput);
            symbolInput.dismissDropDown();
        }
        return false;
    }

    private void onSearchClick(View view) {
        setSymbol(symbolInput.getText().toString().trim());
        TradeHelper.hideSoftInputForView("RightsAndBenefitView", inputMethodManager, symbolInput);
        symbolInput.dismissDropDown();
    }

    private void onTypePicked(NumberPicker picker, DialogInterface dialog, int which) {
        // The picker's range was set to 0 through length-1, so its value is an index and
        // typeNames[value] is the code it displayed.
        selectedTypeIndex = picker.getValue();
        String typeName = typeNames[selectedTypeIndex];
        setType(typeName);
    }

    private void applyMargins() {
        try {
            int left, top, right, bottom;
            double rate;
            ViewGroup.MarginLayoutParams mlp = null;

            mlp = new ViewGroup.MarginLayoutParams(AppSession.customWebView.getLayoutParams());
            left = 0;
            // Margins scale with chartZoom and are truncated: with chartZoom 1.5 the top is (int)
            // 10.5 = 10 and the bottom (int) 3.75 = 3.
            top = (int) (7 * AppSession.chartZoom);
            right = 0;
            rate = AppSession.chartZoom;
            Double.isNaN(rate);

            bottom = (int) (2.5 * rate);
            mlp.setMargins(left, top, right, bottom);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);
            AppSession.customWebView.setLayoutParams(rlp);
            AppSession.mainActivity.setWebViewMode(true);
        } catch (Exception ex) {
            AppSession.logError("RightsAndBenefitView : InitView", ex);
        }
    }

    private void showTypePicker() {
        try {
            Context context = (Context) getContext();
            if (context != null) {
                NumberPicker picker = null;
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                picker = new NumberPicker(context, null);
                picker.setMinValue(0);
                // With the five codes set in reset the range is 0 to 4 and the current choice is
                // preselected; wrapping is off, so the wheel stops at XD and XE.
                picker.setMaxValue(typeNames.length - 1);
                picker.setDisplayedValues(typeNames);
                picker.setValue(selectedTypeIndex);
                picker.setWrapSelectorWheel(false);
                final NumberPicker hPicker = picker;
                // Not cancelable, so the dialog closes only through Ok, which applies the choice,
                // or Cancel, whose null listener just dismisses it.
                alert.setView(picker)
                        .setCancelable(false)
                        .setPositiveButton("Ok", (dialog, which) -> onTypePicked(hPicker, dialog, which))
                        .setNegativeButton("Cancel", null)
                        .create();
                alert.show();
            }
        } catch (Exception ex) {
            AppSession.logError("RightsAndBenefitView : showType", ex);
        }
    }

    private String getJavaScript() {
        try {
            // With type XD and symbol PTT the result is
            // javascript:callWebserviceFormApp('XD','PTT'); and on an exception it is "".
            String params = "'" + typeView.getText().toString() + "','" + AppSession.orderFilterMarket + "'";
            String result = "javascript:callWebserviceFormApp(" + params + ");";

            AppSession.logDebug("RightsAndBenefitView : js = " + result);
            return result;

        } catch (Exception ex) {
            AppSession.logError("RightsAndBenefitView : getJavaScript", ex);
        }
        return "";
    }

    private String getUrl() {
        // String concatenation turns quoteVolume into the base text. type_device always comes
        // first, so every later parameter starts with "&": symbol PTT and type XD give base +
        // "?type_device=mobile&symbol=PTT&type_text=XD&rgb=r,g,b". An exception returns "", which
        // loadUrl skips.
        String result = AppSession.quoteVolume + "";
        try {
            result = result + "?type_device=mobile";
            if (!AppSession.orderFilterMarket.equals("")) {
                result = result + "&symbol=" + AppSession.orderFilterMarket;
            }
            String typeText = typeView.getText().toString().trim();
            if (!typeText.equals(""))
                result = result + "&type_text=" + typeText;

            result = result + "&rgb=" + Color.red(backgroundColor) + "," + Color.green(backgroundColor) + "," + Color.blue(backgroundColor);

        } catch (Exception ex) {
            AppSession.logError("RightsAndBenefitView : getUrl", ex);
            return "";
        }
        return result;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        try {
            // Configuration runs only while the shared web view is hidden; clear sets it back to
            // INVISIBLE for the next reset.
            if (AppSession.customWebView.getVisibility() == View.INVISIBLE) {
                applyMargins();
                AppSession.customWebView.resetWebViewClients();
                AppSession.customWebView.setOrientation(Configuration.ORIENTATION_PORTRAIT);
                AppSession.customWebView.setOrientationMode(0);
                AppSession.customWebView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            AppSession.logError("RightsAndBenefitView : InitView", ex);
        }
    }

    /**
     * Scans for the code's position, so "XR" gives 2. A name not in typeNames leaves the result at
     * the array length, which is 5 with the codes set in reset.
     */
    private int indexOfType(String typeName) {
        int result = 0;
        for (String n : typeNames) {
            if (typeName.equals(n))
                break;

            result++;
        }
        return result;
    }

    private void onTypeClick(View view) {
        showTypePicker();
    }

    private void onInfoClick(View view) {
        // Shows a tooltip anchored to the tapped icon that lists type codes, each followed by a
        // short description.
        AlertDialogs.Builder alert = new AlertDialogs.Builder(getContext());
        alert.setAnchorView(view)
                .setText("XR " +
                        "ผู้ซื้อไม่มีสิทธิในการจองซื้อหุ้นใหม่" + "\n" +
                        "XI " +
                        "ผู้ซื้อไม่มีสิทธิได้รับดอกเบี้ย" + "\n" +
                        "XM " +
                        "ผู้ซื้อไม่มีสิทธิในการเข้าร่วมประชุมผู้ถือหุ้น" + "\n" +
                        "XD " +
                        "ผู้ซื้อไม่มีสิทธิในเงินปันผล" + "\n" +
                        "XA " +
                        "ผู้ซื้อไม่มีสิทธิในเงินปันผล ดอกเบี้ยการจองซื้อหุ้นออกใหม่" + "\n" +
                        "XW " +
                        "ผู้ซื้อไม่มีสิทธิจองซื้อวอร์แรนต์")
                .setTextSize(12)
                .setGravity(Gravity.BOTTOM)
                .build()
                .show();
    }

    private void onSymbolItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        setSymbol(symbolInput.getText().toString().trim());
        TradeHelper.hideSoftInputForView("RightsAndBenefitView", inputMethodManager, symbolInput);
        symbolInput.dismissDropDown();
    }

    @Override
    public void reset() {
        // Unlike the other methods here, reset catches no exceptions, so a failure such as a
        // missing view propagates to its caller.
        inflate(getContext(), R.layout.fragment_rights_and_benefit, this);
        backgroundColor = AppSession.appResources.getColor(R.color.colorBackground);

        inputMethodManager = (InputMethodManager) Objects.requireNonNull(getContext())
                .getSystemService(Activity.INPUT_METHOD_SERVICE);

        ImageView iconMenu = (ImageView) findViewById(R.id.imgRAB);
        TextView menuText = (TextView) findViewById(R.id.txtTitleRAB);

        iconMenu.setImageResource(AppSession.getMenuIconActive("RightsAndBenefit"));
        menuText.setText(AppSession.getMenuLabel("RightsAndBenefit"));

        menuText.setTextSize(AppSession.chartTextSize + 2);

        TextView lblType = (TextView) findViewById(R.id.lbRABType);
        lblType.setTextSize(AppSession.chartTextSize);

        typeNames = new String[]{"XD", "XM", "XR", "XA", "XE"};
        typeView = (TextView) findViewById(R.id.txtRABType);
        // typeView must hold a code before the reload below, because getUrl reads type_text from
        // it.
        typeView.setText("XD");
        typeView.setTextSize(AppSession.chartTextSize);
        typeView.setOnClickListener(view -> onTypeClick(view));

        ImageView infoIcon = (ImageView) findViewById(R.id.imgRABInfo);
        infoIcon.setOnClickListener(view -> onInfoClick(view));

        symbolInput = (AutoCompleteTextView) findViewById(R.id.txtRABSymbol);
        ArrayAdapter<String> symbolAdapter = new ArrayAdapter<String>((Context) Objects.requireNonNull(getContext()),
                android.R.layout.simple_spinner_item, AppSession.watchlistMain);
        symbolInput.setAdapter(symbolAdapter);
        // Set before the upper-case watcher is attached, so the stored symbol is shown as it is.
        symbolInput.setText(AppSession.orderFilterMarket);
        symbolInput.setOnItemClickListener((parent, view, position, id) -> onSymbolItemSelected(parent, view, position, id));
        symbolInput.setOnEditorActionListener((textView, id, keyEvent) -> onSymbolEditorAction(textView, id, keyEvent));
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
                // Setting the text re-enters this watcher. The second pass finds the text already
                // upper case and stops, so typing "ptt" ends as "PTT".
                if (!symbolText.equals(symbolText.toUpperCase())) {
                    symbolText = symbolText.toUpperCase();
                    symbolInput.setText(symbolText);
                }
                // setting cursor at the last character
                symbolInput.setSelection(symbolInput.getText().length());
            }
        });

        ImageButton symbolSearch = (ImageButton) findViewById(R.id.btnRABSearch);
        symbolSearch.setOnClickListener(view -> onSearchClick(view));

        initWebView();
        // The page is loaded only here; later symbol and type changes go through JavaScript calls.
        reload();

        // XD sits at index 0, so the picker opens on the same code that typeView shows.
        selectedTypeIndex = indexOfType("XD");
        AppSession.saveFunctionAccess("RightAndBenefit");
    }

    @Override
    public void clear() {
        try {
            AppSession.customWebView.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            AppSession.logError("RightsAndBenefitView : OnExit", ex);
        }
    }

    public void reload() {
        try {
            loadUrl(getUrl());
        } catch (Exception ex) {
            AppSession.logError("RightsAndBenefitView : Reload", ex);
        }
    }

    public void loadUrl(String url) {
        try {
            AppSession.logDebug("FinanceView : url = " + url);
            if (!url.equals(""))
                AppSession.customWebView.loadUrl2(url);
        } catch (Exception ex) {
            AppSession.logError("FinanceView : Reload", ex);
        }
    }

    public void setSymbol(String symbol) {
        try {
            // An empty symbol skips the watchlist check and clears the filter. A non-empty one
            // must be in the watchlist, or the field shows an error and nothing else changes.
            if (!symbol.trim().equals("")) {
                if (!AppSession.watchlistMain.contains(symbol)) {
                    symbolInput.setError("Invalid Symbol!");
                    return;
                }
            }

            TradeHelper.hideSoftInputForView("RightsAndBenefitView", inputMethodManager, symbolInput);
            symbolInput.setText(symbol);
            // Stored before getJavaScript, which reads the symbol from
            // AppSession.orderFilterMarket.
            AppSession.orderFilterMarket = symbol;
            String js = getJavaScript();
            AppSession.customWebView.callJs(js);
        } catch (Exception ex) {
            AppSession.logError("RightsAndBenefitView : SetNewStock", ex);
        }
    }

    public void setType(String typeName) {
        try {
            // Called from onTypePicked, the name comes from typeNames, so the index found matches
            // the picked one; the logged value is read back through that index.
            selectedTypeIndex = indexOfType(typeName);
            typeView.setText(typeName);
            String js = getJavaScript();
            AppSession.customWebView.callJs(js);

            AppSession.saveInternalFunctionAccessLog("RAB_Type", typeNames[selectedTypeIndex]);
        } catch (Exception ex) {
            AppSession.logError("RightsAndBenefitView : SetNewType", ex);
        }
    }
}
