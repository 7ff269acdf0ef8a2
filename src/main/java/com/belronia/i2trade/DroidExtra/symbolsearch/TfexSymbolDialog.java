/*
 * Shows a symbol entry dialog for symbols of the secondary watchlist and hands the choice to a
 * listener. onCreate wires three things: an autocomplete field fed by
 * AppSession.watchlistSecondary that forces its text to upper case, OK and Cancel, and a recent
 * list limited to saved entries whose system is T. Showing the dialog fills in the initial text
 * and raises the keyboard. Every submit path ends in setNewSymbol, which accepts only an empty
 * entry or one found in watchlistSecondary, records it under system T, calls onSymbolSet and
 * dismisses. The initial text is read only on show, so setInitialText must come before show.
 */
package com.belronia.i2trade.DroidExtra.symbolsearch;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.format.TradeHelper;

import java.util.ArrayList;

public class TfexSymbolDialog extends Dialog {

    //region -- Events --
    public interface TfexSymbolListener {
        /**
         * Receives the trimmed symbol, which may be empty, along with the tag.
         */
        void onSymbolSet(String text, String tag);
        /**
         * Called only from the Cancel button handler.
         */
        void onCancel();
    }

    /**
     * Nullable; both call sites test it before use.
     */
    private final TfexSymbolListener listener;
    //endregion

    //region -- Fields --
    private ArrayList<SymbolItemView> recentSymbols = null;
    /**
     * Input field that the watcher from onCreate keeps in upper case.
     */
    private AutoCompleteTextView symbolInput;
    private InputMethodManager inputMethodManager;
    private String initialText = "";
    /**
     * Backs the recent ListView; setNewSymbol reorders recentSymbols and then notifies it.
     */
    private SymbolItemAdapter adapter;
    /**
     * Passed back unchanged with the chosen symbol.
     */
    private String tag = "";
    //endregion

    //region -- Constructors --
    public TfexSymbolDialog(Context context, TfexSymbolListener listener) {
        super(context);
        this.listener = listener;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setInitialText(String text) {
        // Used only when the dialog is shown, so it must be called before show().
        initialText = text;
    }
    //endregion

    //region -- Overridden Methods --
    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Enter Symbol");
        setContentView(R.layout.dialog_search_symbol);

        // Initialize input method manager
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Get views
        Button btnOk = findViewById(R.id.btnOkFindSymbol);
        Button btnCancel = findViewById(R.id.btnCancelFindSymbol);
        symbolInput = findViewById(R.id.atxtSymbol);
        ListView lstRecentSymbol = findViewById(R.id.lstRecentSymbol);
        TextView txtRecentSymbolTitle = findViewById(R.id.txtRecentSymbolTitle);

        // Set recent symbol title
        txtRecentSymbolTitle.setText("Recent");
        // Three units smaller than the chart text, for example 11 for a chartTextSize of 14.
        txtRecentSymbolTitle.setTextSize(AppSession.chartTextSize - 3);
        txtRecentSymbolTitle.setTextColor(Color.WHITE);

        // Create arraylist of watchlist secondary symbols for symbol input
        ArrayList<String> arrayList = new ArrayList<>(AppSession.watchlistSecondary);
        // Assign adapter to symbol input
        AutoSymbolAdapter symbolAutoAdapter = new AutoSymbolAdapter(getContext(), arrayList);
        // Blank at creation; onDialogShow applies the initial text.
        symbolInput.setText("");
        symbolInput.setTextSize(AppSession.chartTextSize);
        symbolInput.setAdapter(symbolAutoAdapter);
        symbolInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String enteredText = s.toString();
                // The rewrite calls back into this method once more; that pass finds upper case
                // and does nothing, so abc ends as ABC.
                if (!enteredText.equals(enteredText.toUpperCase())) {
                    String uppper = enteredText.toUpperCase();
                    symbolInput.setText(uppper);
                }
                // Moves the cursor to the end after every edit, the uppercase rewrite included.
                symbolInput.setSelection(symbolInput.getText().length()); // set cursor at the end
            }
        });
        // ACTION: Click on search result
        symbolInput.setOnItemClickListener((parent, view, position, id) -> onAutoItemClick(parent, view, position, id));
        // On editor action
        symbolInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        // Button Ok
        btnOk.setOnClickListener(v -> onOkClick(v));

        // Button Cancel
        btnCancel.setOnClickListener(v -> onCancelClick(v));

        // on dialog show
        setOnShowListener(dialog -> onDialogShow(dialog));

        // Makes the shared recent list exist before the loop reads it.
        if (AppSession.recentSymbols == null) {
            AppSession.recentSymbols = new ArrayList<>();
        }
        // Rows are rebuilt from saved strings on each onCreate.
        recentSymbols = new ArrayList<>();
        ArrayList<String> savedSymbols = AppSession.recentSymbols;
        if (savedSymbols != null)
        {
            for (String symbol : savedSymbols) {
                // Only entries in symbol:system form are considered; XYZ:T gives symbol XYZ and
                // system T.
                if (symbol.contains(":")) // symbol:system
                {
                    String[] symSys = symbol.split(":");
                    // Keeps system T entries only; E entries remain saved but hidden here.
                    if (symSys[1].equals("T"))
                    {
                        SymbolItemView item = new SymbolItemView(getContext(), symSys[0], symSys[1]);
                        recentSymbols.add(item);
                    }
                }
            }
        }
        // Assign adapter to lstRecentSymbol
        adapter = new SymbolItemAdapter(getContext(), recentSymbols);
        // ACTION: On click recent symbol
        lstRecentSymbol.setOnItemClickListener((parent, view, position, id) -> onRecentItemClick(parent, view, position, id));
        lstRecentSymbol.setAdapter(adapter);
    }
    //endregion

    //region -- Private Methods --
    // On editor action
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A null event means an IME action, which submits as a key press does; returning false keeps
        // default handling.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
        {
            setNewSymbol(String.valueOf(symbolInput.getText()));
        }
        // Leaves the event unconsumed after submitting.
        return false;
    }

    // ACTION: Click on Auto item
    private void onAutoItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the field, which already holds the tapped suggestion.
        setNewSymbol(String.valueOf(symbolInput.getText()));
    }

    // On dialog show
    private void onDialogShow(DialogInterface dialog) {
        // txtSymbol set initial text
        symbolInput.setText(initialText);
        // txtSymbol select text
        symbolInput.selectAll();
        // selectAll must come after setText because the watcher moves the cursor to the end; the
        // dropdown opened by filtering is closed.
        symbolInput.dismissDropDown();
        // Request input focus
        symbolInput.post(() -> requestInputFocus());
    }

    // ACTION: Click on OK
    private void onOkClick(View view) {
        setNewSymbol(String.valueOf(symbolInput.getText()));
    }

    // ACTION: Click on Cancel
    private void onCancelClick(View view) {
        // Hides the keyboard before notifying the listener and closing.
        TradeHelper.hideSoftInputForView("FindSymbolDialogTFEX", inputMethodManager, symbolInput);
        if (listener != null) {
            listener.onCancel();
        }
        this.dismiss();
    }

    // Request input focus
    private void requestInputFocus() {
        // Posted from onDialogShow so it runs once the window is up; the keyboard is requested
        // only when focus succeeds.
        if (symbolInput.requestFocus()) {
            AppSession.logDebug("txtSymbol.requestFocus()");
            TradeHelper.showSoftInputForView("FindSymbolDialogTFEX", inputMethodManager, symbolInput);
        }
    }

    // ACTION: Click on recent item
    private void onRecentItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes recentSymbols directly, since the rows are that list's own views.
        setNewSymbol(recentSymbols.get(position).getSymbol());
    }

    // Set new symbol
    private void setNewSymbol(String newSymbol) {
        try {
            // Trimming first means " XYZ " is checked and saved as XYZ.
            newSymbol = newSymbol.trim();
            // Validity is checked against the same secondary list that feeds the suggestions;
            // empty text also passes.
            if (newSymbol.equals("") || AppSession.watchlistSecondary.contains(newSymbol)) {
                TradeHelper.hideSoftInputForView("FindSymbolDialogTFEX", inputMethodManager, symbolInput);
                // dismiss dropdown
                symbolInput.dismissDropDown();
                // Always T, matching the filter used when onCreate built the recent list.
                String system = "T";

                // Called before the emptiness check, so an empty entry is handed to
                // addRecentSymbol as well.
                AppSession.addRecentSymbol(newSymbol, system, true);
                // add newSymbol to recentSymbols
                if (!newSymbol.equals("")) {
                    // Searches for a row with the same symbol so it is moved to the top, not
                    // repeated.
                    SymbolItemView item = null;
                    for (SymbolItemView lstItem : recentSymbols) {
                        if (lstItem.getSymbol().equals(newSymbol)) {
                            item = lstItem;
                            break;
                        }
                    }
                    if (item != null) {
                        recentSymbols.remove(item);
                    }
                    // Shrinks the list to four before inserting, keeping at most five; with five
                    // rows only index 4 is removed.
                    if (recentSymbols.size() >= 5) {
                        for (int i = recentSymbols.size() - 1; i >= 4; i--) {
                            recentSymbols.remove(i);
                        }
                    }
                    SymbolItemView newItem = new SymbolItemView(getContext(), newSymbol, system);
                    recentSymbols.add(0, newItem); // insert to top
                    adapter.notifyDataSetChanged(); // refresh recentSymbols ListView
                }
                if (listener != null) {
                    // Delivered with the trimmed text, which can be empty, just before dismissal.
                    listener.onSymbolSet(newSymbol, tag);
                }
                this.dismiss();
            } else {
                // Marks the field; no record or callback happens.
                symbolInput.setError("Invalid Symbol!");
            }
        } catch (Exception ex) {
            // Exceptions are only logged, so the dialog may stay open without a callback.
            AppSession.logError("SetNewSymbol", ex);
        }
    }
    //endregion
}
