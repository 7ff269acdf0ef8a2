/*
 * A list row that holds a symbol and its system code and displays the symbol. The constructor
 * stores both values, then inflates the item layout into itself and writes the symbol into its
 * text view at the session text size.
 */
package com.belronia.i2trade.DroidExtra.symbolsearch;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

public class SymbolItemView extends RelativeLayout {
    String symbol = "";
    String system = "";
    TextView symbolView;

    public SymbolItemView(Context context, String symbol, String system) {
        super(context);
        this.symbol = symbol;
        this.system = system;
        initView();
    }

    private void initView() {
        try
        {
            // Inflating with this as root attaches the layout's children directly to this
            // RelativeLayout.
            RelativeLayout.inflate(getContext(), R.layout.dialog_search_symbol_item, this);
            symbolView = (TextView) findViewById(R.id.txtFindSymbolItem);
            symbolView.setText(symbol);
            symbolView.setTextSize(AppSession.chartTextSize);
        }
        catch (Exception ex)
        {
            // A failure is only logged, leaving the row possibly without text.
            AppSession.logError("FindSymboltem : InitView", ex);
        }
    }

    public String getSymbol() {
        return symbol;
    }

    public String getSystem() {
        return system;
    }

    /**
     * Changes only the stored field; the text view keeps the symbol set at construction.
     */
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setSystem(String system) {
        this.system = system;
    }

}
