/*
 * Stateless static helpers that turn raw trading codes and numbers into display text, colors and
 * tick sizes, plus small Android utilities for the soft keyboard, dialogs and installed packages.
 * Several mappings branch on the global flags AppSession.isEntryAccount and
 * AppSession.isExtendedFavorites, which are read at call time, so the same input can give
 * different output depending on session state. Price coloring compares a price with an order's or
 * quote's ceiling, floor and reference price and returns colors from AppSession.ColorPalette. The
 * text variants of the coloring methods parse first and return -256 when that fails. The three
 * tick-size methods share price bands but differ in which band a boundary price belongs to.
 */
package app.format;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import app.auth.AppSession;
import app.auth.OrderBook;
import app.auth.QuoteBook;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TradeHelper  {
    /**
     * Only "MKT" and "MTL" are rewritten, to "MO" and "ML"; any other code is returned as given. A
     * null ot throws NullPointerException, because a switch on a null String does.
     */
    public static String mapOrderType(String ot) {
        String result = ot;
        switch (ot) {
            case "MKT":
                result = "MO";
                break;
            case "MTL":
                result = "ML";
                break;
            default:
                break;
        }
        return result;
    }

    public static String buildConditionText(String trig, String sp, int cp, double pr, double sma, boolean exclude_cp) {
        // build condition box text
        String ret = "  ";
        double value = 0.00;
        // The prefix is added only when exclude_cp is false; otherwise the text starts with the
        // two spaces alone. For trig "ALGSF" the prefix replaces those spaces instead of being
        // appended to them.
        if(!exclude_cp) {
            if (trig.equals("ALGSF")) {
                ret = AppSession.isEntryAccount ? "SET " : "SET50 ";
            } else if (sp.equals("LAST") || sp.equals("SMA") || sp.equals("HHV") || sp.equals("LLV") || sp.equals("DISH")
                    || sp.equals("RBLOW")) {
                ret += "Last ";
            } else {
                ret += "Unknow ";
            }
        }
        // cp selects the operator: 1 gives ">=", 2 "<=", 3 ">" and 4 "<"; any other value adds no
        // operator.
        if (cp == 1) {
            ret += ">= ";
        } else if (cp == 2) {
            ret += "<= ";
        } else if (cp == 3) {
            ret += "> ";
        } else if (cp == 4) {
            ret += "< ";
        }
        // The five indicator codes print their label and take pr as the number; every other sp,
        // "LAST" included, prints sma. Example: trig "X", sp "HHV", cp 1, pr 12.5 and exclude_cp
        // false give "  Last >= Break High " followed by formatNumber(12.5).
        if (sp.equals("SMA") || sp.equals("HHV") || sp.equals("LLV") || sp.equals("DISH") || sp.equals("RBLOW")) {
            ret += sp.equals("SMA") ? "SMA " : (sp.equals("HHV") ? "Break High " : (sp.equals("LLV") ? "Break Low " : (sp.equals("DISH") ? "D.High " : "R.Low ")));
            value = pr;
        } else {
            value = sma;
        }
        ret += ValueFormatter.formatNumber(value);
        return ret;
    }

    /**
     * With isExtendedFavorites, codes 1 to 9 map to names, and 8 and 9 both give "Credit Balance".
     * Without it only 1 maps, to "Regular", so the same "1" reads "Premium" in one mode and
     * "Regular" in the other. Unmatched codes return accType unchanged.
     */
    public static String getAccountTypeName(String accType) {
        String ret;
        int i = ValueFormatter.toInt(accType);
        if(AppSession.isExtendedFavorites) {
            switch (i) {
                case 1:
                    ret = "Premium";
                    break;
                case 2:
                    ret = "Regular";
                    break;
                case 3:
                    ret = "Sell Only";
                    break;
                case 4:
                    ret = "Total Explosure";
                    break;
                case 5:
                    ret = "Extend Premier";
                    break;
                case 6:
                    ret = "Credit Line";
                    break;
                case 7:
                    ret = "Cash Balance";
                    break;
                case 8:
                case 9:
                    ret = "Credit Balance";
                    break;
                default:
                    ret = accType;
            }
        } else {
            if (i == 1) {
                ret = "Regular";
            } else {
                ret = accType;
            }
        }
        return ret;
    }
    //region ThaiTimeStamp
    @SuppressLint("SimpleDateFormat")
    public static String formatRelativeDate(String inputStr, String sourceTimeFormat) {
        // Parses inputStr with the given SimpleDateFormat pattern and renders it relative to the
        // current time with minute resolution. If the pattern or the parse fails, the error is
        // logged and "" is returned; a null parse result returns the original string.
        String ret = inputStr;
        try {
            SimpleDateFormat sourceFormat = new SimpleDateFormat(sourceTimeFormat);
            Date date = sourceFormat.parse(inputStr);
            if (date != null) {
                long when = date.getTime();
                ret = DateUtils.getRelativeTimeSpanString(when, Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
            }
        } catch (Exception e) {
            AppSession.logError("GetThaiDate", e);
            ret = "";
        }
        return ret;
    }

    /**
     * The code set depends on isEntryAccount: "S" becomes "Sell" for entry accounts but "Short"
     * otherwise, and "L" is recognised only outside entry mode. Unknown codes pass through.
     */
    public static String getSideName(String b_s) {
        String ret;
        if(AppSession.isEntryAccount) {
            switch (b_s) {
                case "B": ret = "Buy"; break;
                case "S": ret = "Sell"; break;
                case "H": ret = "Short"; break;
                case "C": ret = "Cover"; break;
                default: ret = b_s;
            }
        } else {
            switch (b_s) {
                case "L": ret = "Long"; break;
                case "S": ret = "Short"; break;
                default: ret = b_s;
            }
        }
        return ret;
    }

    /**
     * Inverse of toNumericCode, and both translate only when isExtendedFavorites is set. "2" maps
     * to the empty string, and case matters: "21" gives "p" while "4" gives "P". Round trip
     * example: "12" becomes "R" and then "12" again.
     */
    public static String toLetterCode(String b_s) {
        String ret = b_s;
        if(AppSession.isExtendedFavorites) {
            switch (b_s) {
                case "2": ret = ""; break;
                case "4": ret = "P"; break;
                case "8": ret = "N"; break;
                case "9": ret = "E"; break;
                case "12": ret = "R"; break;
                case "20": ret = "S"; break;
                case "21": ret = "p"; break;
                case "22": ret = "B"; break;
                case "23": ret = "r"; break;
            }
        }
        return ret;
    }

    /**
     * Reverses toLetterCode so that codes survive a round trip. Unmatched values are returned
     * unchanged, and so is every value when the flag is off.
     */
    public static String toNumericCode(String b_s) {
        String ret = b_s;
        if(AppSession.isExtendedFavorites) {
            switch (b_s) {
                case "": ret = "2"; break;
                case "P": ret = "4"; break;
                case "N": ret = "8"; break;
                case "E": ret = "9"; break;
                case "R": ret = "12"; break;
                case "S": ret = "20"; break;
                case "p": ret = "21"; break;
                case "B": ret = "22"; break;
                case "r": ret = "23"; break;
            }
        }
        return ret;
    }

    /**
     * The listed statuses yield 0, and pd_status is trimmed first, so " R" also matches. Outside
     * extended mode the lot is returned as is.
     */
    public static long getLotSize(long qty, long lot, long fill_qty, String pd_status) {
        long ret;
        switch (pd_status.trim()) {
            case "R":
            case "X":
            case "C":
            case "M":
            case "MA":
            case "XA":
                ret = 0;
                break;
            default:
                if(AppSession.isExtendedFavorites) {
                    // The lot > 0 check guards the modulo below, which throws ArithmeticException
                    // for a zero lot. A lot of zero or less yields the whole unfilled quantity.
                    if(lot > 0) {
                        if (fill_qty == qty) {
                            ret = 0; //lot = 0 means filled or cancel order
                        } else {
                            // This is the quantity needed to complete the current lot, capped at
                            // what is still unfilled. Example: qty 1000, lot 100 and fill_qty 250
                            // give 100 - 50 = 50; with qty 270 the sum 300 exceeds qty, so the
                            // result is 270 - 250 = 20.
                            long rest_qty = lot - fill_qty % lot;
                            if (rest_qty == 0)
                                ret = lot;
                            else if (rest_qty + fill_qty > qty)
                                ret = qty - fill_qty;
                            else
                                ret = rest_qty;
                        }
                    } else {
                        ret = qty - fill_qty;
                    }
                } else {
                    ret = lot;
                }
                break;
        }
        return ret;
    }

    /**
     * Each call builds a new formatter, so callers never share one; SimpleDateFormat instances are
     * not thread-safe.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat createDateFormat(String format) {
        return new SimpleDateFormat(format);
    }
    //endregion

    //region GC&Layer
    public static boolean isEmptyVolume(long vol, String totalVolStr) {
        // True only when vol is positive and totalVolStr converts to zero. Example: vol 500 with
        // "0" gives true.
        boolean ret = false;
        double totalVol = ValueFormatter.toDouble(totalVolStr);
        if (vol > 0 && totalVol == 0) { //in case quantity is not zero but no trade yet.
            ret = true;
        }
        return ret;
    }

    /**
     * v must be non-null whenever imm is active, because its window token is read. The no-argument
     * isActive() checks whether the input method is active for any view.
     */
    public static void hideSoftInput(String tag, InputMethodManager imm, View v) {
        AppSession.logDebug("HideSoftInput:" + tag);
        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard only if v takes focus and the input method is active for v itself, and
     * uses the application window token.
     */
    public static void hideSoftInputForView(String tag, InputMethodManager imm, View v) {
        AppSession.logDebug("HideSoftInput2:" + tag);
        if (v != null && v.requestFocus()) {
            if (imm != null && imm.isActive(v))
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
        }
    }

    /**
     * SHOW_FORCED requests the keyboard without checking focus. The ForView variant below first
     * requests focus and uses SHOW_IMPLICIT.
     */
    public static void showSoftInput(String tag, InputMethodManager imm, View v) {
        AppSession.logDebug("ShowSoftInput:" + tag);
        if (imm != null)
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    public static void showSoftInputForView(String tag, InputMethodManager imm, View v) {
        AppSession.logDebug("ShowSoftInput2:" + tag);
        if (imm != null && v != null && v.requestFocus())
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }
    //endregion

    //region price trend
    public static int getPriceTrend(double p, OrderBook.Order order) {
        // Ceiling and floor are checked first, with exact equality, so a price at the ceiling is
        // cyan even though it is above prevSettlePrice. Orders whose orderId is 0 or less are
        // always yellow.
        int color;
        if (order.orderId > 0)
        {
            if (p == order.ceiling) color = AppSession.ColorPalette.cyanColor;
            else if (p == order.floor) color = AppSession.ColorPalette.magentaColor;
            else if (p > order.prevSettlePrice) color = AppSession.ColorPalette.brightGreenColor;
            else if (p < order.prevSettlePrice) color = AppSession.ColorPalette.brightRedColor;
            else color = AppSession.ColorPalette.yellowColor;
        }
        else
            color = AppSession.ColorPalette.yellowColor;

        return color;
    }

    public static int getOptionPriceTrend(double p, QuoteBook.Quote quote) {
        int color = -1;
        // Returns -1 when quoteId is negative. A priorClose of zero or less gives yellow for any
        // price that is not at the ceiling or floor.
        if (quote.quoteId > -1){
            if (p == quote.ceiling) color = AppSession.ColorPalette.cyanColor;
            else if (p == quote.floor) color = AppSession.ColorPalette.magentaColor;
            else {
                if (quote.priorClose > 0){
                    if (p > quote.priorClose) color = AppSession.ColorPalette.brightGreenColor;
                    else if (p < quote.priorClose) color = AppSession.ColorPalette.brightRedColor;
                    else color = AppSession.ColorPalette.yellowColor;
                }
                else
                    color = AppSession.ColorPalette.yellowColor;
            }
        }
        return color;
    }

    public static int getPriceTrendFromText(String p, OrderBook.Order order) {
        // -256 is returned when p is null, does not parse, or getPriceTrend throws. Commas are
        // stripped first, so "1,234.50" parses as 1234.5.
        int c = -256;
        try {
            double d = Double.parseDouble(p.replace(",",""));
            c = getPriceTrend(d, order);
        } catch (Exception ignored) {

        }
        return c;
    }

    public static int getOptionTrendFromText(String last, QuoteBook.Quote quote) {
        // Unlike the order variant, this does not strip commas, so "1,234" gives -256. A price of
        // zero or less also leaves -256.
        int c = -256;
        try {
            double l = Double.parseDouble(last);
            if (l > 0)
                c = getOptionPriceTrend(l, quote);
        } catch (Exception ignored) {

        }
        return c;
    }

    public static int compareTrend(double v1, double v2){
        int c;
        if (v1 > v2) c = AppSession.ColorPalette.brightGreenColor;
        else if (v1 < v2) c = AppSession.ColorPalette.brightRedColor;
        else c = AppSession.ColorPalette.yellowColor;

        return c;
    }
    //endregion

    public static Window getDialogWindow(Dialog dialog){
        // Returns null for a null dialog instead of throwing.
        Window window = null;
        if (dialog != null) {
            window = dialog.getWindow();
        }
        return window;
    }

    //region check Package installed
    public static boolean isPackageInstalled(String packageName, Context context) {
        // The lookup throws NameNotFoundException for a missing package, which is the only case
        // reported as false.
        PackageManager pm = context.getPackageManager();
        boolean installed = true;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
    //endregion

    public static double getTickSize(boolean bBigTick, double price)
    {
        // Band upper bounds are inclusive: price 5.0 gets 0.02 here but 0.05 from
        // getTickSizeBelow, and 2.0 gets 0.01 here but 0.02 there. Without bBigTick the tick is
        // always 0.01.
        double tick;
        if (bBigTick)
        {
            if (price <= 2.0) tick = 0.01;
            else if (price <= 5) tick = 0.02;
            else if (price <= 10) tick = 0.05;
            else if (price <= 25) tick = 0.1;
            else if (price <= 100) tick = 0.25;
            else if (price <= 200) tick = 0.5;
            else if (price <= 400) tick = 1.0;
            else  tick = 2.0;
        }
        else
        {
            tick = 0.01;
        }
        return tick;
    }

    public static double getTickSizeBelow(boolean bBigTick, double price)
    {
        // Band lower bounds are inclusive, so each boundary price takes the tick of the band above
        // it.
        double tick;
        if (bBigTick)
        {
            if (price < 2.0) tick = 0.01;
            else if (price < 5) tick = 0.02;
            else if (price < 10) tick = 0.05;
            else if (price < 25) tick = 0.1;
            else if (price < 100) tick = 0.25;
            else if (price < 200) tick = 0.5;
            else if (price < 400) tick = 1.0;
            else  tick = 2.0;
        }
        else
        {
            tick = 0.01;
        }
        return tick;
    }

    public static double getTickSizeForPrice(double input, double last, boolean bBigTick) {
        double price ;
        double tick;
        // An input of 0 falls back to last; for example, input 0 with last 150 gives 0.5. The
        // bands match getTickSizeBelow, except that a price of 0 or less yields -1.0 instead of
        // 0.01.
        price = input == 0  ? last : input;

        if (bBigTick) {
            if (price >= 400) tick = 2.0;
            else if (price >= 200 && price < 400) tick = 1.0;
            else if (price >= 100 && price < 200) tick = 0.5;
            else if (price >= 25 && price < 100) tick = 0.25;
            else if (price >= 10 && price < 25) tick = 0.1;
            else if (price >= 5 && price < 10) tick = 0.05;
            else if (price >= 2 && price < 5) tick = 0.02;
            else if (price > 0 && price < 2) tick = 0.01;
            else tick = -1.0;
        } else {
            tick = 0.01;
        }
        return tick;
    }
}
