/*
 * Shows a symbol entry dialog for main-watchlist symbols and hands the choice to a listener.
 * onCreate wires three things: an autocomplete field fed by AppSession.watchlistMain that forces
 * its text to upper case, OK and Cancel buttons sized like the input, and a recent list built from
 * every saved entry in symbol:system form. Showing the dialog fills in the initial text and raises
 * the keyboard. Editor action, dropdown pick, OK and recent-row clicks all go through
 * setNewSymbol, which accepts an empty entry or one in watchlistMain, labels it with system T or
 * E, records it, calls onSymbolSet and dismisses.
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
import java.util.List;

public class SymbolSearchDialog extends Dialog {

    //region -- Events --
    public interface SymbolSearchListener {
        /**
         * Receives the trimmed accepted symbol, possibly empty, and the tag set through setTag.
         */
        void onSymbolSet(String text, String tag);
        /**
         * Invoked only by the Cancel button.
         */
        void onCancel();
    }

    /**
     * May be null; each callback checks it first.
     */
    private final SymbolSearchListener listener;
    //endregion

    //region -- Fields --
    private ArrayList<SymbolItemView> recentSymbols = null;
    /**
     * Autocomplete input kept upper case by the watcher added in onCreate.
     */
    private AutoCompleteTextView symbolInput;
    private InputMethodManager inputMethodManager;
    private String initialText = "";
    /**
     * Wraps recentSymbols; setNewSymbol mutates that list and then calls notifyDataSetChanged on
     * this adapter.
     */
    private SymbolItemAdapter adapter;
    /**
     * Value returned untouched with each accepted symbol.
     */
    private String tag = "";
    //endregion

    //region -- Constructors --
    public SymbolSearchDialog(Context context, SymbolSearchListener listener) {
        super(context);
        this.listener = listener;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setInitialText(String text) {
        // Read only when the dialog is shown, so it must be set before show().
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
        // Three units below the chart text size, for example 11 when chartTextSize is 14.
        txtRecentSymbolTitle.setTextSize(AppSession.chartTextSize - 3);
        txtRecentSymbolTitle.setTextColor(Color.WHITE);

        // Create arraylist of watchlist main symbols for symbol input
        ArrayList<String> arrayList = new ArrayList<>(AppSession.watchlistMain);
        // Assign adapter to symbol input
        AutoSymbolAdapter symbolAutoAdapter = new AutoSymbolAdapter(getContext(), arrayList);
        symbolInput.setTextSize(AppSession.chartTextSize);
        // Emptied here; onDialogShow puts in the starting text.
        symbolInput.setText("");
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
                // setText re-enters this callback, but the second pass sees upper case and skips
                // the rewrite, so abc turns into ABC after one extra pass.
                if (!enteredText.equals(enteredText.toUpperCase())) {
                    String uppper = enteredText.toUpperCase();
                    symbolInput.setText(uppper);
                }
                // Applied after every edit, the rewrite included, so the cursor stays at the end.
                symbolInput.setSelection(symbolInput.getText().length()); // set cursor at the end
            }
        });
        // ACTION: Click on search result
        symbolInput.setOnItemClickListener((parent, view, position, id) -> onAutoItemClick(parent, view, position, id));
        // On editor action
        symbolInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        // Button Ok
        btnOk.setTextSize(AppSession.chartTextSize);
        btnOk.setOnClickListener(v -> onOkClick(v));

        // Button Cancel
        btnCancel.setTextSize(AppSession.chartTextSize);
        btnCancel.setOnClickListener(v -> onCancelClick(v));

        // on dialog show
        setOnShowListener(dialog -> onDialogShow(dialog));

        // Ensures the shared recent list exists before it is read below.
        if (AppSession.recentSymbols == null) {
            AppSession.recentSymbols = new ArrayList<>();
        }
        // A fresh row list is rebuilt from the saved strings whenever onCreate runs.
        recentSymbols = new ArrayList<>();
        ArrayList<String> savedSymbols = AppSession.recentSymbols;
        if (savedSymbols != null)
        {
            for (String symbol : savedSymbols) {
                // Entries lacking a colon are ignored; ABC:E yields symbol ABC and system E.
                if (symbol.contains(":")) // symbol:system
                {
                    String[] symSys = symbol.split(":");
                    // Entries of every system are listed here, so both ABC:E and XYZ:T would
                    // appear.
                    SymbolItemView item = new SymbolItemView(getContext(), symSys[0], symSys[1]);
                    recentSymbols.add(item);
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
        // event is null for IME action keys such as Done, which submit as a hardware key press
        // does; returning false lets default handling continue.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
        {
            setNewSymbol(String.valueOf(symbolInput.getText()));
        }
        // False means the event stays unconsumed after the submit.
        return false;
    }
    // ACTION: Click on Auto item
    private void onAutoItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The field already contains the chosen suggestion, so its text is submitted.
        setNewSymbol(String.valueOf(symbolInput.getText()));
    }
    // On dialog show
    private void onDialogShow(DialogInterface dialog) {
        // txtSymbol set initial text
        symbolInput.setText(initialText);
        // txtSymbol select text
        symbolInput.selectAll();
        // selectAll comes after setText because the watcher moves the cursor to the end; the
        // dropdown that setText may open is then closed.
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
        // Hides the keyboard, informs the listener, then closes.
        TradeHelper.hideSoftInputForView("FindSymbolDialog", inputMethodManager, symbolInput);
        if (listener != null) {
            listener.onCancel();
        }
        this.dismiss();
    }
    // Request input focus
    private void requestInputFocus() {
        // Runs from a post in onDialogShow, after the window appears; the keyboard is shown only
        // when focus was gained.
        if (symbolInput.requestFocus()) {
            TradeHelper.showSoftInputForView("FindSymbolDialog", inputMethodManager, symbolInput);
        }
    }
    // ACTION: Click on recent item
    private void onRecentItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position maps straight into recentSymbols because each row is that list's own view.
        setNewSymbol(recentSymbols.get(position).getSymbol());
    }
    // Set new symbol
    private void setNewSymbol(String newSymbol) {
        try {
            // Trimmed first, so " ABC " is validated and stored as ABC.
            newSymbol = newSymbol.trim();
            // Accepts empty text or a symbol in AppSession.watchlistMain; anything else is flagged
            // and the dialog stays open.
            if (newSymbol.trim().equals("") || AppSession.watchlistMain.contains(newSymbol)) {
                TradeHelper.hideSoftInputForView("FindSymbolDialog", inputMethodManager, symbolInput);
                // dismiss dropdown
                symbolInput.dismissDropDown();
                String system = "E";
                // System starts as E and becomes T when the symbol is also in
                // AppSession.watchlistSecondary; a null secondary list leaves it E.
                List<String> watchlistSec = AppSession.watchlistSecondary;
                if (watchlistSec != null) {
                    if (watchlistSec.contains(newSymbol)) {
                        system = "T";
                    }
                }

                // Runs before the emptiness check, so an empty entry is passed to addRecentSymbol
                // too.
                AppSession.addRecentSymbol(newSymbol, system, true);
                // add newSymbol to recentSymbols
                if (!newSymbol.equals("")) {
                    // Locates a row with the same symbol so it is moved up rather than duplicated.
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
                    // Cuts the list to four rows so the insert below leaves five; from six rows,
                    // indices 5 and 4 go, and the new row restores five.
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
                    // Gets the trimmed text, which may be empty, before the dialog closes.
                    listener.onSymbolSet(newSymbol, tag);
                }
                this.dismiss();
            } else {
                // Only the field shows the error; nothing is saved or reported.
                symbolInput.setError("Invalid Symbol!");
            }
        } catch (Exception ex) {
            // Exceptions are logged without rethrowing, so the dialog may remain open and no
            // callback may run.
            AppSession.logError("SetNewSymbol", ex);
        }
    }
    //endregion
}
