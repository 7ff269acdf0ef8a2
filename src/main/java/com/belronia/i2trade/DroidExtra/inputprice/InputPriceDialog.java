/*
 * Edits a price for one symbol, with plus and minus buttons that move it by one tick and a text
 * watcher that undoes edits that do not match a numeric pattern. Callers set the symbol, price and
 * extra before the dialog is created; onCreate shows the symbol, normalizes the starting price
 * through adjustPrice and wires the controls. How a symbol is priced depends on the AppSession
 * watchlist that holds it: third-list symbols use stockStore quotes and secondary-list symbols use
 * derivStore orders. OK, the editor action and Cancel each hide the keyboard, call the listener
 * and dismiss the dialog.
 */
package com.belronia.i2trade.DroidExtra.inputprice;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.format.TradeHelper;
import app.format.ValueFormatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputPriceDialog extends Dialog {
    /**
     * The symbol is copied into its label only in onCreate. price is written into the input in
     * onCreate and again at each show.
     */
    private String symbol = "";
    private String price = "";
    private String extra = "";
    private EditText priceInput;

    private InputMethodManager inputMethodManager;
    private final OnPriceInputListener listener;

    public InputPriceDialog(Context context, OnPriceInputListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * With isUpDown true the current input text, not the stored price, is the base for the step.
     */
    private void onPlusClick(View v) {
        adjustPrice(true, false);
    }

    private void onMinusClick(View v) {
        adjustPrice(true, true);
    }

    /**
     * Confirms on an IME action, which is sent with a null event, or on a key press but not its
     * release. Returning false lets the default editor handling go on.
     */
    private boolean onEditorAction(TextView v, int key, KeyEvent event) {
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            TradeHelper.hideSoftInputForView("InputPriceDialog", inputMethodManager, priceInput);

            if (InputPriceDialog.this.listener != null) {
                InputPriceDialog.this.listener.onConfirm(String.valueOf(priceInput.getText()), extra);
            }

            InputPriceDialog.this.dismiss();
        }

        return false;
    }

    /**
     * The raw input text is reported without formatting, and it may be empty.
     */
    private void onOkClick(View v) {
        TradeHelper.hideSoftInputForView("InputPriceDialog", inputMethodManager, priceInput);

        if (InputPriceDialog.this.listener != null) {
            InputPriceDialog.this.listener.onConfirm(String.valueOf(priceInput.getText()), extra);
        }

        InputPriceDialog.this.dismiss();
    }

    private void onCancelClick(View v) {
        TradeHelper.hideSoftInputForView("InputPriceDialog", inputMethodManager, priceInput);

        if (InputPriceDialog.this.listener != null) {
            InputPriceDialog.this.listener.onCancel();
        }

        InputPriceDialog.this.dismiss();
    }

    private void focusInput() {
        // The keyboard is opened only if the input actually took focus.
        if (priceInput.requestFocus()) {
            TradeHelper.showSoftInputForView("InputPriceDialog", inputMethodManager, priceInput);
        }
    }

    private void onDialogShow(DialogInterface dialog) {
        priceInput.setText(price);
        priceInput.selectAll();
        // Posting defers the focus and keyboard request to a later pass of the view's message
        // queue, after the show callback has returned.
        priceInput.post(this::focusInput);
    }

    /**
     * With isUpDown false the stored price is only filled in and reformatted. With it true the
     * input text is read and moved one tick, down when isDown is set; e.g. "12.5" with a tick of
     * 0.05 and isDown gives 12.45 before formatting. A symbol in neither watchlist leaves price as
     * it is.
     */
    private void adjustPrice(boolean isUpDown, boolean isDown) {
        double p = 0;

        if (isUpDown) {
            price = String.valueOf(priceInput.getText());
        }

        // Empty text keeps p at 0, which starts the fallback to market prices below.
        if (!price.equals("")) {
            p = ValueFormatter.toDouble(price);
        }

        // The third list is checked first, so a symbol held in both lists is priced as a stock.
        if(AppSession.watchlistThird.contains(symbol)){
            QuoteBook.Quote stock = AppSession.stockStore.getQuoteBySymbol(symbol);

            // With no quote found, price stays as read and is written back unformatted.
            if (stock != null) {
                // A zero price falls back to stock.lastPrice first, then to stock.priorClose when that is
                // not positive.
                if (p == 0) {
                    p = stock.lastPrice;

                    if (!(p > 0)) {
                        p = stock.priorClose;
                    }
                }

                if (isUpDown) {
                    // The tick depends on the current price, the prior close and the stock's
                    // enabled flag.
                    double t = TradeHelper.getTickSizeForPrice(p, stock.priorClose, stock.enabled);
                    p += isDown ? (t * -1) : t;
                }

                // Stock prices use formatNumber's default form, whereas derivatives pass their own
                // decimals.
                price = ValueFormatter.formatNumber(p);
            }
        }

        else if(AppSession.watchlistSecondary.contains(symbol)){
            OrderBook.Order deriv = AppSession.derivStore.getByName(symbol);

            if (deriv != null) {
                // The fallback order is lastPrice, then settlePrice, then prevSettlePrice, each used only
                // when the one before it is not positive.
                if (p == 0) {
                    p = deriv.lastPrice;

                    if (!(p > 0)) {
                        p = deriv.settlePrice;

                        if (!(p > 0)) {
                            p = deriv.prevSettlePrice;
                        }
                    }
                }

                if (isUpDown) {
                    // settlePrice is the reference when it is positive, otherwise prevSettlePrice.
                    double t = TradeHelper.getTickSizeForPrice(p, deriv.settlePrice > 0 ? deriv.settlePrice : deriv.prevSettlePrice, true);
                    p += isDown ? (t * -1) : t;
                }

                // deriv.decimals is passed as the number of decimals, the same value the input pattern
                // uses for its decimal limit.
                price = ValueFormatter.formatNumber(p, deriv.decimals);
            }
        }

        // setText fires the text watcher once it is attached, and selectAll makes the next
        // keystroke replace the whole value.
        priceInput.setText(price);
        priceInput.selectAll();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input_price);
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        TextView symbolLabel = findViewById(R.id.txtSymbolInputPrice);
        ImageButton btnMinus = findViewById(R.id.btnMinusInputPrice);
        ImageButton btnPlus = findViewById(R.id.btnPlusInputPrice);
        Button btnOk = findViewById(R.id.btnOkInputPrice);
        Button btnCancel = findViewById(R.id.btnCancelInputPrice);
        priceInput = findViewById(R.id.txtInputPrice);
        symbolLabel.setText(symbol);
        priceInput.setText(price);
        // This runs before the text watcher is attached, so the normalized starting price is not
        // checked against the pattern.
        adjustPrice(false, false);
        btnPlus.setOnClickListener(this::onPlusClick);
        btnMinus.setOnClickListener(this::onMinusClick);
        priceInput.setOnEditorActionListener(this::onEditorAction);

        priceInput.addTextChangedListener(new TextWatcher() {
            // Holds the text from before each change, or "" when that text itself failed the
            // pattern.
            private CharSequence lastText;
            // The pattern is rebuilt on every check from the symbol's current decimal limit.
            private Pattern pattern = null;

            // Accepts an optional sign, up to nine integer digits and a limited number of decimals
			private boolean isValid(CharSequence value) {
				boolean result = false;

                // Third-list symbols allow two decimals. Any other symbol uses its derivStore
                // order's decimals, and with no such order the value is reported invalid.
                if(AppSession.watchlistThird.contains(symbol)) {
                    // With two decimals, "", "-", ".", "-12.34" match and "12.345" does not.
                    pattern = Pattern.compile("^([-]{0,1})?([0-9]{0,9})?(\\.[0-9]{0,{@}}?)?$".replace("{@}", "2"));
                    Matcher m = pattern.matcher(value);
                    result = m.matches();
                }

                else {
                    OrderBook.Order deriv = AppSession.derivStore.getByName(symbol);
                    if(deriv != null){
                        pattern = Pattern.compile("^([-]{0,1})?([0-9]{0,9})?(\\.[0-9]{0,{@}}?)?$".replace("{@}", String.valueOf(deriv.decimals)));
                        Matcher m = pattern.matcher(value);
                        result = m.matches();
                    }
                }

                AppSession.logDebug("isValid(" + value + ") = " + result);

				return result;
            }

            @Override
            public void afterTextChanged(Editable s) {
                AppSession.logDebug("beforeTextChanged = " + s);

                // An invalid edit is replaced by the text captured before it; e.g. typing a third
                // decimal into "1.23" restores "1.23". That setText runs the watcher again before
                // lastText is cleared.
                if(!isValid(s)){
                    priceInput.setText(lastText);
                }

                lastText = null;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // If the previous text was already invalid, a rejected edit falls back to "".
                lastText = (isValid(s) ? s.toString() : "");
                AppSession.logDebug("beforeTextChanged = " + lastText);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        btnOk.setOnClickListener(this::onOkClick);
        btnCancel.setOnClickListener(this::onCancelClick);
        setOnShowListener(this::onDialogShow);
        priceInput.postDelayed(() -> {

        }, 100 * 2);
    }

    /**
     * extra is handed back unchanged with onConfirm.
     */
    public void setExtra(String value) {
        this.extra = value;
    }

    public void setSymbol(String value) {
        this.symbol = value;
    }

    public void setPrice(String value) {
        this.price = value;
    }

    public void setDialogTitle(String title) {
        super.setTitle(title);
    }

    /**
     * onConfirm receives the input text exactly as typed together with the caller's extra value,
     * and onCancel comes from the Cancel button.
     */
    public interface OnPriceInputListener {
        void onConfirm(String price, String extra);
        void onCancel();
    }
}
