/*
 * Shows a live trade tape as three side-by-side tables that fill from top to bottom, one column
 * after another. The newest row is highlighted and the row after it is blanked. Trades arrive
 * through handleQuote (deal messages with quotes) and handleOrder (last-sale messages with
 * orders), and the current mode picks which update method writes the row. All update methods share
 * the counters, column phase, dirty flags and last colours held in fields, and a tab change resets
 * them along with the table text. Nothing is processed until reset sets running; clear stops
 * processing and destroys the tables.
 */
package sti.i2trade.android.viewEx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.ChartListener;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.chart.ControlPanel;
import app.chart.GridRow;
import app.chart.SelectionListener;
import app.chart.TableView;
import app.format.TradeHelper;
import app.format.ValueFormatter;
import app.message.DealMessage;
import app.message.LastSaleMessage;
import app.message.Message;

/**
 * Implements the chart callbacks so the host can forward draw, touch and market message events;
 * every repaint goes through the supplied MainViewEx.
 */
public class TickerView implements ChartListener {

    /**
     * Rows per table, and the size of one column step in every index calculation; initView sets it
     * to 18 when the tabs are shown or 20 otherwise, and builds the tables with that value.
     */
    private int rowsPerColumn = 19;
    /**
     * Gate for handleQuote and handleOrder: false until reset runs, and false again after clear.
     */
    private boolean running = false;

    /**
     * Trend colour of the last trade; kept as a field, so a trade that does not recompute it
     * reuses the previous trade's colour.
     */
    private int priceColor;
    /**
     * Set back to -1 on each update and changed only for side "B" or "S".
     */
    private int sideColor;

    /**
     * Left, middle and right tables. In ALL mode the first two take quote deals and the third
     * takes order trades; in the other modes all three belong to one rotation.
     */
    private TableView ticker1 = null;
    private TableView ticker2 = null;
    private TableView ticker3 = null;

    /**
     * Holds the All, Set and Tfex tab buttons built in initView.
     */
    private ControlPanel tabBar = null;

    /**
     * Mode values compared with equals in handleQuote and handleOrder; they are also passed to the
     * tab buttons.
     */
    private final String modeAll = "ALL";
    private final String modeSet = "SET";
    private final String modeTfex = "TFEX";

    /**
     * initView chooses the mode again from AppSession.isExtendedFavorites, so this initial value
     * is replaced before any message is handled.
     */
    private String mode = modeSet;

    /**
     * Size and scale of the area passed to the constructor; they size the tab bar, the tables and
     * the tab text.
     */
    private final float width, height, scale;
    private final MainViewEx view;
    /**
     * Tab images decoded in initView: the selected tab shows pressedBitmap and the others show
     * unpressedBitmap.
     */
    Bitmap pressedBitmap = null;
    Bitmap unpressedBitmap = null;

    /**
     * Handles a tab press. It resets every tab image, marks the pressed tab, switches mode, wipes
     * all three tables and zeroes every rotation counter, so the new mode starts at the top of the
     * first column.
     */
    private final SelectionListener tabListener = new SelectionListener() {
        @Override
        public void onSelected(ControlPanel.Control control) {
        try {
            // Hidden tabs are ignored; initView hides all three when extended favourites are off,
            // so no mode change can happen then.
            if (!control.visible)
                return;

            // All three tabs go back to the unpressed image first, so only the tab chosen below
            // ends up showing pressed.
            tabBar.getControl("All").setImage(unpressedBitmap);
            tabBar.getControl("Set").setImage(unpressedBitmap);
            tabBar.getControl("Tfex").setImage(unpressedBitmap);

            switch (control.name) {
                case "All":
                    tabBar.getControl("All").setImage(pressedBitmap);
                    // Selection is cleared before the flag is set, so only the pressed tab stays
                    // selected.
                    tabBar.clearSelection();
                    tabBar.getControl("All").selected = true;

                    mode = modeAll;

                    ticker1.clearAllText();
                    ticker2.clearAllText();
                    ticker3.clearAllText();

                    // Both the shared rowCount/columnPhase pair and the per-market
                    // setCount/tfexCount are zeroed, because a mode change hands the tables to a
                    // different update method.
                    rowCount = 0;
                    columnPhase = 0;
                    dirty1 = dirty2 = false;
                    tfexCount = 0;
                    setCount = 0;

                    break;
                case "Set":
                    tabBar.getControl("Set").setImage(pressedBitmap);
                    tabBar.clearSelection();
                    tabBar.getControl("Set").selected = true;

                    mode = modeSet;

                    rowCount = 0;
                    columnPhase = 0;
                    dirty1 = dirty2 = false;
                    tfexCount = 0;
                    setCount = 0;

                    ticker1.clearAllText();
                    ticker2.clearAllText();
                    ticker3.clearAllText();
                    break;
                case "Tfex":
                    tabBar.getControl("Tfex").setImage(pressedBitmap);
                    tabBar.clearSelection();
                    tabBar.getControl("Tfex").selected = true;

                    mode = modeTfex;

                    rowCount = 0;
                    columnPhase = 0;
                    dirty1 = dirty2 = false;
                    tfexCount = 0;
                    setCount = 0;

                    ticker1.clearAllText();
                    ticker2.clearAllText();
                    ticker3.clearAllText();
                    break;
            }

            // The tab strip and all three tables are repainted because every table's text was just
            // wiped.
            invalidateRect(tabBar.getBounds("All"));
            invalidateRect(tabBar.getBounds("Set"));
            invalidateRect(tabBar.getBounds("Tfex"));

            invalidateRect(ticker1.getBounds());
            invalidateRect(ticker2.getBounds());
            invalidateRect(ticker3.getBounds());

        } catch (Exception e) {
            // Errors are logged and not rethrown, so a failed switch does not reach the touch
            // handler.
            AppSession.logError("OnButtonClick", e);
        }
        }
    };

    /**
     * Queues a repaint of just the given rectangle; postInvalidate is the View method that may be
     * called off the UI thread.
     */
    private void invalidateRect(Rect rect) {
        view.postInvalidate(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Position of the next row in the rotation used by updateSetTicker and updateTfexTicker.
     * Values 0 to rowsPerColumn-1 address the first table, the next rowsPerColumn values address
     * the second, and so on.
     */
    private int rowCount=0;
    /**
     * Table that receives the next row (0, 1 or 2); shared by all four update methods.
     */
    private int columnPhase=0;
    /**
     * Marks a table that changed during the current update, so only changed tables are repainted.
     */
    private boolean dirty1=false;
    private boolean dirty2=false;
    private boolean dirty3=false;
    /**
     * Row positions used in ALL mode: tfexCount indexes the third table only, while setCount spans
     * the first two tables the way rowCount does.
     */
    private int tfexCount=0;
    private int setCount=0;


    /**
     * Writes one deal into the three-column rotation used in SET mode. It moves to the next column
     * when one is full, fills the row at rowCount, highlights it, then blanks the row after it.
     * Example with rowsPerColumn 20: at rowCount 19 in phase 0 the row is ticker1 row 19, and
     * clearIndex 20 moves the blank to ticker2 row 0. The next call sees rowCount 20, clears
     * ticker1's highlight, moves to phase 1 and writes ticker2 row 0.
     */
    private void updateSetTicker(DealMessage deal, QuoteBook.Quote newQuote) {
    try {
        // A quote with a negative quoteId is skipped.
        if (newQuote.quoteId > -1) {

            GridRow row = null;
            // The flags start false on each call, so only tables touched below are repainted.
            dirty1 = dirty2 = dirty3 = false;
            int selectColumn = 0;
            int clearColumnPhase = 0;

            // move on to the next column once the current one is full
            if (rowCount > -1) {
                // Each phase checks its own upper bound. The third bound rewinds to phase 0 and
                // rowCount 0, so after a full pass over all three tables the tape starts again at
                // ticker1 row 0.
                if (columnPhase == 0) {
                    if (rowCount >= rowsPerColumn) {
                        ticker1.clearSelection();
                        dirty1 = true;
                        columnPhase += 1;
                    }
                } else if (columnPhase == 1) {
                    if (rowCount >= (rowsPerColumn * 2)) {
                        ticker2.clearSelection();
                        dirty2 = true;
                        columnPhase += 1;
                    }
                } else if (columnPhase == 2) {
                    if (rowCount >= (rowsPerColumn * 3)) {
                        ticker3.clearSelection();
                        dirty3 = true;
                        columnPhase = 0;
                        rowCount = 0;
                    }
                }
            }

            // Index of the row being written and of the row to blank; clearIndex can fall outside
            // the current table, which each phase handles below.
            int selectIndex = rowCount;
            int clearIndex = rowCount + 1;

            if (columnPhase == 0) {
                row = ticker1.getRow(rowCount);
                selectColumn = columnPhase;
                clearColumnPhase = columnPhase;

                // Writing the last row of ticker1 puts the blank on the first row of ticker2.
                if (clearIndex >= rowsPerColumn) {
                    clearColumnPhase += 1;
                }

            } else if (columnPhase == 1) {
                // rowCount is an index across all tables, so the column offset is subtracted to
                // get the row within this table.
                row = ticker2.getRow(rowCount - rowsPerColumn);
                selectColumn = columnPhase;
                clearColumnPhase = columnPhase;

                if (clearIndex >= (rowsPerColumn * 2)) {
                    clearColumnPhase = 0;
                    clearIndex = 0;
                }
            } else if (columnPhase == 2) {
                row = ticker3.getRow(rowCount - (rowsPerColumn * 2));
                selectColumn = columnPhase;
                clearColumnPhase = columnPhase;

                if (clearIndex >= (rowsPerColumn * 3)) {
                    clearColumnPhase = 0;
                    clearIndex = 0;
                }
            } else {
                clearColumnPhase = columnPhase;
            }

            // Each cell's label is replaced; rows are reused, so any cell not written here keeps
            // its old text.
            row.getState("stock").label = newQuote.symbol;
            row.getState("side").label = deal.side;
            // The volume shown is deal.volume multiplied by newQuote.lotSize. The change column is
            // written only when newQuote.priorClose is positive, so otherwise the row keeps whatever
            // change text it already had.
            row.getState("volume").label = ValueFormatter.formatAmount(deal.volume * newQuote.lotSize, true);
            row.getState("price").label = ValueFormatter.formatNumber(deal.price);
            if (newQuote.priorClose > 0)
                row.getState("change").label = ValueFormatter.formatNumber(deal.price - newQuote.priorClose);

            // The trend colour is recomputed only when there is accumulated volume and a positive
            // lot size; otherwise the previous priceColor stays.
            if ((deal.getAccVolume() > 0 && newQuote.lotSize > 0))
                priceColor = TradeHelper.getOptionPriceTrend(deal.price, newQuote);

            sideColor = -1;
            if (deal.side.equals("B"))
                sideColor = AppSession.ColorPalette.amberColor;
            else if (deal.side.equals("S"))
                sideColor = AppSession.ColorPalette.pinkColor;

            // Symbol, price and change share the trend colour; side and volume share the side
            // colour.
            row.getState("stock").color = priceColor;
            row.getState("side").color = sideColor;
            row.getState("volume").color = sideColor;
            row.getState("price").color = priceColor;
            row.getState("change").color = priceColor;


            // Highlights the row just written; selectColumn holds the phase that picked the row,
            // so the two match.
            if (selectColumn == 0) {
                ticker1.selectRow(selectIndex);
                dirty1 = true;
            } else if (selectColumn == 1) {
                ticker2.selectRow(selectIndex - rowsPerColumn);
                dirty2 = true;
            } else if (selectColumn == 2) {
                ticker3.selectRow(selectIndex - (rowsPerColumn * 2));
                dirty3 = true;
            }

            // Incremented after the highlight and before the blank, both of which use indexes
            // captured earlier, so neither index moves.
            rowCount++;

            // Keeps one empty row ahead of the newest entry, so the current position in the tape
            // stays visible after the column wraps.
            if (clearColumnPhase == 0) {
                ticker1.clearRow(clearIndex);
                dirty1 = true;
            } else if (clearColumnPhase == 1) {
                ticker2.clearRow(clearIndex - rowsPerColumn);
                dirty2 = true;
            } else if (clearColumnPhase == 2) {
                ticker3.clearRow(clearIndex - (rowsPerColumn * 2));
                dirty3 = true;
            }

            // Each changed table is repainted once, even if it was marked several times.
            if (dirty1) invalidateRect(ticker1.getBounds());
            if (dirty2) invalidateRect(ticker2.getBounds());
            if (dirty3) invalidateRect(ticker3.getBounds());
        }

    } catch (Exception e) {
        // Errors are logged and swallowed, so a bad message does not stop later updates.
        AppSession.logError("UpdateLastSaleTicker3Columns", e);
    }
    }

    /**
     * Writes one last-sale into the rotation used in TFEX mode. It follows the same steps as
     * updateSetTicker, but the order name is the symbol, the volume is shown as received and the
     * price uses the order's decimals.
     */
    private void updateTfexTicker(LastSaleMessage lastsale, OrderBook.Order newOrder) {
    try {
        // Orders with an empty name are skipped.
        if (!(newOrder.orderName.equals(""))) {

            dirty1 = dirty2 = false;
            int selectColumn = 0;

            if (rowCount > -1) {
                if (columnPhase == 0) {
                    if (rowCount >= rowsPerColumn) {
                        ticker1.clearSelection();
                        dirty1 = true;
                        columnPhase += 1;
                    }
                } else if (columnPhase == 1) {
                    // Here the end of the second column rewinds to phase 0 and rowCount 0, so in
                    // this mode the tape fills ticker1 and ticker2 and then starts again at
                    // ticker1 row 0.
                    if (rowCount >= (rowsPerColumn * 2)) {
                        ticker2.clearSelection();
                        dirty2 = true;
                        columnPhase = 0;
                        rowCount = 0;
                    }
                }else if (columnPhase == 2) {
                    if (rowCount >= (rowsPerColumn * 3)) {
                        ticker3.clearSelection();
                        dirty3= true;
                        columnPhase = 0;
                        rowCount = 0;
                    }
                }
            }

            int selectIndex = rowCount;
            int clearIndex = rowCount + 1;
            // Starts as the current phase and changes only when the blank row falls outside the
            // current table.
            int clearColumnPhase = columnPhase;

            GridRow row = null;
            if (columnPhase == 0) {
                row = ticker1.getRow(rowCount);
                selectColumn = columnPhase;
                if (clearIndex >= rowsPerColumn) {
                    clearColumnPhase += 1;
                }
            }else if (columnPhase ==1) {
                row = ticker2.getRow(rowCount - rowsPerColumn);
                selectColumn = columnPhase;
                if (clearIndex >= (rowsPerColumn*2)) {
                    clearColumnPhase = 0;
                    clearIndex = 0;
                }
            } else if (columnPhase ==2) {
                row = ticker3.getRow(rowCount - (rowsPerColumn * 2));
                selectColumn = columnPhase;
                if (clearIndex >= (rowsPerColumn*3)) {
                    clearColumnPhase = 0;
                    clearIndex = 0;
                }
            }

            row.getState("stock").label = newOrder.orderName;
            row.getState("side").label = lastsale.getSide();
            row.getState("volume").label = ValueFormatter.formatAmount(lastsale.volume, true);
            row.getState("price").label = ValueFormatter.formatNumber(lastsale.price, newOrder.decimals);
            // The change is always written here, measured against the previous settlement price.
            row.getState("change").label = ValueFormatter.formatNumber(lastsale.price - newOrder.prevSettlePrice);

            // The colour is recomputed only when accVolume is positive; otherwise the last
            // priceColor is kept.
            if (lastsale.accVolume > 0)
                priceColor = TradeHelper.getPriceTrend(lastsale.price, newOrder);

            sideColor = -1;
            if (lastsale.getSide().equals("B"))
                sideColor = AppSession.ColorPalette.amberColor;
            else if (lastsale.getSide().equals("S"))
                sideColor = AppSession.ColorPalette.pinkColor;

            row.getState("stock").color = priceColor;
            row.getState("side").color = sideColor;
            row.getState("volume").color = sideColor;
            row.getState("price").color = priceColor;
            row.getState("change").color = priceColor;


            if (selectColumn == 0) {
                ticker1.selectRow(selectIndex);
                dirty1 = true;
            } else if (selectColumn == 1) {
                ticker2.selectRow(selectIndex - rowsPerColumn);
                dirty2 = true;
            }else if (selectColumn == 2) {
                ticker3.selectRow(selectIndex - (rowsPerColumn * 2));
                dirty3 = true;
            }

            // As in updateSetTicker, selectIndex and clearIndex were captured before this
            // increment.
            rowCount++;

            if (clearColumnPhase == 0) {
                ticker1.clearRow(clearIndex);
                dirty1 = true;
            } else if (clearColumnPhase == 1) {
                ticker2.clearRow(clearIndex - rowsPerColumn);
                dirty2 = true;
            } else if (clearColumnPhase == 2) {
                ticker3.clearRow(clearIndex - (rowsPerColumn * 2));
                dirty3 = true;
            }

            if (dirty1) invalidateRect(ticker1.getBounds());
            if (dirty2) invalidateRect(ticker2.getBounds());
            if (dirty3) invalidateRect(ticker3.getBounds());
        }

    } catch (Exception e) {
    AppSession.logError("UpdateLastSaleTicker3Columns", e);
    }
    }

    /**
     * Quote half of ALL mode. It takes the same write, highlight and blank steps as
     * updateSetTicker, but counts with setCount and uses only ticker1 and ticker2, leaving ticker3
     * to order trades. Example with rowsPerColumn 18: setCount 35 in phase 1 writes ticker2 row
     * 17, and clearIndex 36 wraps to 0, blanking ticker1 row 0. The next call sees setCount 36,
     * clears ticker2's highlight and restarts at ticker1 row 0.
     */
    private void updateSetTickerTwo(DealMessage deal, QuoteBook.Quote newQuote) {
    try {
        if (newQuote.quoteId > -1) {

            GridRow row = null;
            // dirty3 is left alone because this method never changes ticker3.
            dirty1 = dirty2 = false;
            int clearColumnPhase = 0;

            if (setCount > -1) {
                if (columnPhase == 0) {
                    if (setCount >= rowsPerColumn) {
                        ticker1.clearSelection();
                        dirty1 = true;
                        columnPhase += 1;
                    }
                } else if (columnPhase == 1) {
                    if (setCount >= (rowsPerColumn * 2)) {
                        ticker2.clearSelection();
                        dirty2 = true;
                        columnPhase = 0;
                        setCount = 0;
                    }
                }
            }

            // One past the row being written; it wraps to 0 at the end of the second table.
            int clearIndex = setCount + 1;

            if (columnPhase == 0) {
                row = ticker1.getRow(setCount);
                clearColumnPhase = columnPhase;

                if (clearIndex >= rowsPerColumn) {
                    clearColumnPhase += 1;
                }

            } else if (columnPhase == 1) {
                row = ticker2.getRow(setCount - rowsPerColumn);
                clearColumnPhase = columnPhase;

                if (clearIndex >= (rowsPerColumn*2)) {
                    clearColumnPhase = 0;
                    clearIndex = 0;
                }
            } else {
                clearColumnPhase = columnPhase;
            }

            row.getState("stock").label = newQuote.symbol;
            row.getState("side").label = deal.side;
            row.getState("volume").label = ValueFormatter.formatAmount(deal.volume * newQuote.lotSize, true);
            row.getState("price").label = ValueFormatter.formatNumber(deal.price);
            if (newQuote.priorClose > 0)
                row.getState("change").label = ValueFormatter.formatNumber(deal.price - newQuote.priorClose);

            if ((deal.getAccVolume() > 0 && newQuote.lotSize > 0))
                priceColor = TradeHelper.getOptionPriceTrend(deal.price, newQuote);

            sideColor = -1;
            if (deal.side.equals("B"))
                sideColor = AppSession.ColorPalette.amberColor;
            else if (deal.side.equals("S"))
                sideColor = AppSession.ColorPalette.pinkColor;

            row.getState("stock").color = priceColor;
            row.getState("side").color = sideColor;
            row.getState("volume").color = sideColor;
            row.getState("price").color = priceColor;
            row.getState("change").color = priceColor;

            // The highlighted row is setCount itself, offset by one column for ticker2.
            if (columnPhase == 0) {
                ticker1.selectRow(setCount);
                dirty1 = true;
            } else if (columnPhase == 1) {
                ticker2.selectRow(setCount - rowsPerColumn);
                dirty2 = true;
            }

            // Incremented after the highlight and before the blank, which uses clearIndex captured
            // earlier.
            setCount++;

            if (clearColumnPhase == 0) {
                ticker1.clearRow(clearIndex);
                dirty1 = true;
            } else if (clearColumnPhase == 1) {
                ticker2.clearRow(clearIndex - rowsPerColumn);
                dirty2 = true;
            }

            if (dirty1) invalidateRect(ticker1.getBounds());
            if (dirty2) invalidateRect(ticker2.getBounds());
        }

    } catch (Exception e) {
    AppSession.logError("UpdateLastSaleTickerSETColumns", e);
    }
    }

    /**
     * Order half of ALL mode. It writes into ticker3 only, uses tfexCount as the row and wraps
     * after one column. With rowsPerColumn 18, tfexCount 17 writes row 17 and blanks row 0; the
     * next call clears the highlight, resets tfexCount to 0 and overwrites row 0.
     */
    private void updateTfexTickerOne(LastSaleMessage lastsale, OrderBook.Order newOrder) {
    try {
        if (!(newOrder.orderName.equals(""))) {

            GridRow row;
            // Only ticker3 is tracked because the other tables are not touched here.
            dirty3 = false;
            int clearIndex = 0;

            if (tfexCount > -1) {

                if (tfexCount >= rowsPerColumn) {
                    ticker3.clearSelection();
                    dirty3 = true;
                    columnPhase = 0;
                    tfexCount = 0;
                }
            }

            row = ticker3.getRow(tfexCount);
            clearIndex = tfexCount + 1;
            // The blank row wraps to the top of the same table.
            if (clearIndex >= rowsPerColumn) {
                clearIndex = 0;
            }

            row.getState("stock").label = newOrder.orderName;
            row.getState("side").label = lastsale.getSide();
            row.getState("volume").label = ValueFormatter.formatAmount(lastsale.volume, true);
            row.getState("price").label = ValueFormatter.formatNumber(lastsale.price, newOrder.decimals);
            row.getState("change").label = ValueFormatter.formatNumber(lastsale.price - newOrder.prevSettlePrice);

            if (lastsale.accVolume > 0)
                priceColor = TradeHelper.getPriceTrend(lastsale.price, newOrder);

            sideColor = -1;
            if (lastsale.getSide().equals("B"))
                sideColor = AppSession.ColorPalette.amberColor;
            else if (lastsale.getSide().equals("S"))
                sideColor = AppSession.ColorPalette.pinkColor;

            row.getState("stock").color = priceColor;
            row.getState("side").color = sideColor;
            row.getState("volume").color = sideColor;
            row.getState("price").color = priceColor;
            row.getState("change").color = priceColor;

            // Highlights first, then increments, then blanks clearIndex, which was computed before
            // the increment.
            ticker3.selectRow(tfexCount);

            dirty3 = true;

            tfexCount++;


            ticker3.clearRow(clearIndex);
            dirty3 = true;

            // The table is repainted on every call, because a row is always written.
            invalidateRect(ticker3.getBounds());
        }

    } catch (Exception e) {
        AppSession.logError("UpdateLastSaleTickerTFEXColumns", e);
    }
    }

    /**
     * Builds the tab bar and the three tables. With AppSession.isExtendedFavorites set, the tabs
     * are shown, the tables start lower and hold 18 rows. Otherwise the tabs are hidden and
     * disabled, and the tables start higher and hold 20 rows. Any exception is logged, and fields
     * not yet assigned stay null.
     */
    private void initView() {
    try {
        if (AppSession.isExtendedFavorites) {
            mode = modeAll;
        } else {
            mode = modeSet;
        }

        tabBar = new ControlPanel(width, height);
        float y = scale * 2.4f;

        pressedBitmap = BitmapFactory.decodeResource(view.getResources(), R.drawable.btrndpress);
        unpressedBitmap = BitmapFactory.decodeResource(view.getResources(), R.drawable.btrndunpress);

        // The three tabs share one row at y and differ only in horizontal position and starting
        // image.
        tabBar.addIconButton(9, "All", pressedBitmap, modeAll, 30, y, 15, scale * 1.2f, 0, 0, true);
        tabBar.addIconButton(9, "Set", unpressedBitmap, modeSet, 45.5f, y, 15, scale * 1.2f, 0, 0, true);
        tabBar.addIconButton(9, "Tfex", unpressedBitmap, modeTfex, 61, y, 15, scale * 1.2f, 0, 0, true);
        tabBar.setListener(tabListener);

        // All three tabs get the same order and a text size 2 below the panel height.
        tabBar.getControl("All").order = 3;
        tabBar.getControl("Set").order = 3;
        tabBar.getControl("Tfex").order = 3;

        tabBar.getControl("All").textSize = height - 2f;
        tabBar.getControl("Set").textSize = height - 2f;
        tabBar.getControl("Tfex").textSize = height - 2f;
        tabBar.clearSelection();

        // All starts selected, matching the pressed image it was given above.
        tabBar.getControl("All").selected = true;

        if (!AppSession.isExtendedFavorites) {
            tabBar.getControl("All").visible = false;
            tabBar.getControl("Set").visible = false;
            tabBar.getControl("Tfex").visible = false;
        }

        float yTablePos1;
        if (AppSession.isExtendedFavorites) {
            yTablePos1 = 4.2f;
            rowsPerColumn = 18;
        } else {
            yTablePos1 = 2.2f;
            rowsPerColumn = 20;
            tabBar.enabled = false;
        }

        // The tables sit side by side at horizontal positions 0.5, 34 and 67.5, with widths 33, 33
        // and 32. They share the same five column keys, so any update method can write "stock",
        // "side", "volume", "price" and "change" by name into any of them.
        ticker1 = new TableView("intzaTicker", 0.5f, yTablePos1, 33f, scale, width, height, rowsPerColumn, rowsPerColumn, true, false);
        ticker1.addColumnAligned("stock", "Symbol", 30,0, Paint.Align.LEFT, Paint.Align.LEFT );
        ticker1.addColumn("side", "B/S", 10,0, Paint.Align.CENTER);
        ticker1.addColumnAligned("volume", "Volume", 26,0, Paint.Align.RIGHT, Paint.Align.RIGHT);
        ticker1.addColumnAligned("price", "Price", 17, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
        ticker1.addColumnAligned("change", "Chg", 17, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
        // reload runs after the columns are added and before the table is used.
        ticker1.reload();

        ticker2 = new TableView("intzaTicker2", 34f, yTablePos1, 33f, scale, width, height, rowsPerColumn, rowsPerColumn, true, false);
        ticker2.addColumnAligned("stock", "Symbol", 30,0, Paint.Align.LEFT, Paint.Align.LEFT );
        ticker2.addColumn("side", "B/S", 10,0, Paint.Align.CENTER);
        ticker2.addColumnAligned("volume", "Volume", 26,0, Paint.Align.RIGHT, Paint.Align.RIGHT);
        ticker2.addColumnAligned("price", "Price", 17, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
        ticker2.addColumnAligned("change", "Chg", 17, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
        ticker2.reload();

        ticker3 = new TableView("intzaTicker3", 67.5f, yTablePos1, 32f, scale, width, height, rowsPerColumn, rowsPerColumn, true, false);
        ticker3.addColumnAligned("stock", "Symbol", 30,0, Paint.Align.LEFT, Paint.Align.LEFT );
        ticker3.addColumn("side", "B/S", 10, 0, Paint.Align.CENTER);
        ticker3.addColumnAligned("volume", "Volume", 26, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
        ticker3.addColumnAligned("price", "Price", 17, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
        ticker3.addColumnAligned("change", "Chg", 17, 0, Paint.Align.RIGHT, Paint.Align.RIGHT);
        ticker3.reload();

    } catch (Exception e) {
        AppSession.logError("InitView", e);
    }
    }

    /**
     * Stores the sizes and builds the tabs and tables at once; running starts false, so reset must
     * follow before any message is shown.
     */
    public TickerView(MainViewEx view, float top, float scale, float height, float width) {
        this.view = view;
        this.scale = scale;
        this.height = height;
        this.width = width;

        initView();
    }

    /**
     * Sets the mode again from the favourites flag and turns processing on. Counters and table
     * text are left as they are, so the next trade continues the rotation where it stopped.
     */
    @Override
    public void reset() {
        running = false;
        if (AppSession.isExtendedFavorites) {
            mode = modeAll;
        } else {
            mode = modeSet;
        }
        running = true;
    }

    /**
     * The tables are drawn first and the tab bar last, so the tabs paint over any overlap.
     */
    @Override
    public void draw(Canvas g, Paint p) {
        try {
            ticker1.draw(g, p);
            ticker2.draw(g, p);
            ticker3.draw(g, p);

            tabBar.draw(g, p);

        } catch (Exception e) {
            AppSession.logError("onDraw", e);
        }
    }

    /**
     * Message handling stops before the tables are destroyed, so no update writes into them
     * afterwards; running stays false until the next reset.
     */
    @Override
    public void clear() {
        try {
            running = false;
            ticker1.destroy();
            ticker2.destroy();
            ticker3.destroy();

        } catch (Exception e) {
            AppSession.logError("OnExit", e);
        }
    }

    /**
     * Uses only deal messages with code "L+". ALL mode sends them to the two-column tape in
     * ticker1 and ticker2, SET mode sends them to the three-column rotation, and TFEX mode drops
     * them.
     */
    @Override
    public void handleQuote(Message mm, QuoteBook.Quote newQuote) {
        if (!running)
            return;

        try {
            if (mm.getCode().equals("L+")) {
                DealMessage deal = (DealMessage) mm;

                if (mode.equals(modeAll)) {
                    updateSetTickerTwo(deal, newQuote);
                } else if (mode.equals(modeSet)) {
                    updateSetTicker(deal, newQuote);
                }
            }

        } catch (Exception e) {
            AppSession.logError("Ticker.ReceiveMessage", e);
        }
    }

    /**
     * Uses only "LS" last-sale messages. ALL mode sends them to ticker3 alone, TFEX mode sends
     * them to the two-column rotation, and SET mode drops them.
     */
    @Override
    public void handleOrder(Message mm, OrderBook.Order newOrder) {
        if (!running)
            return;

        try {
            if (mm.getCode().equals("LS")) {
                LastSaleMessage lsm = (LastSaleMessage) mm;

                if (mode.equals(modeAll)) {
                    updateTfexTickerOne(lsm, newOrder);
                } else if (mode.equals(modeTfex)) {
                    updateTfexTicker(lsm, newOrder);
                }
            }

        } catch (Exception e) {
            AppSession.logError("Ticker.ReceiveMessage.TFEX", e);
        }
    }

    /**
     * Left empty, so tagged messages have no effect on this view.
     */
    @Override
    public void onMessage(String tag, int what, String reason) {
    }

    /**
     * Touches go only to the tab bar, whose listener was set to tabListener in initView.
     */
    @Override
    public void onTouch(View view, MotionEvent event) {
        try {
            tabBar.onTouch(event);
        } catch (Exception e) {
            AppSession.logError("OnButtonClick", e);
        }
    }

}
