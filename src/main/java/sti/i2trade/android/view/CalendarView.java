/*
 * Shows a calendar page in the shared web view held by AppSession, filtered by a year, a month and
 * a type code chosen in native controls above it. reset fills the controls with the current year,
 * the zero-padded current month and the first type code, prepares the web view while it is hidden,
 * and loads the address built by getUrl. Picking a new month, year or type does not reload the
 * page; it calls a script function in the loaded page with the three values. The Go button instead
 * rebuilds the address from the controls and loads it again. clear hides the web view.
 */
package sti.i2trade.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belronia.i2trade.DroidExtra.Dialog.Calendar.MonthYearPicker;
import com.belronia.i2trade.DroidExtra.R;

import f.a.a.tab.tooltip.AlertDialogs;
import app.auth.AppSession;

import java.util.Calendar;

public class CalendarView extends BaseView {

    /**
     * Set to the current time in reset. It supplies the starting year and month and the year
     * bounds of the picker, and later picks do not change it.
     */
    private Calendar calendar;
    private TextView yearView, monthView;
    private TextView typeView;
    /**
     * Type codes offered by the type picker, set in reset; the text of typeView is taken from this
     * array.
     */
    private String [] types;
    /**
     * Index into types of the last type confirmed in the picker; it stays -1 until the first
     * confirm.
     */
    private int selectedTypeIndex = -1;
    /**
     * Page background colour, read from resources in reset and sent to the page as its red, green
     * and blue parts.
     */
    private int backgroundColor = 0;

    public CalendarView(Context context) {
        super(context);
        this.viewName = "Calendar";
    }

    private void showDatePicker(){
        // The entries shown as selected come from the month and year text, not from the calendar
        // field. Month text "03" becomes index 2 because the picker counts months from 0. The year
        // bounds are the calendar's own minimum and maximum year.
        new MonthYearPicker.Builder(getContext(), (selectedMonth, selectedYear) -> {
            onDateSet(selectedMonth, selectedYear);
        },calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH))
                        .setActivatedMonth(Integer.parseInt(monthView.getText().toString()) - 1)
                .setActivatedYear(Integer.parseInt(yearView.getText().toString())).setMinYear(calendar.getMinimum(Calendar.YEAR)).setMaxYear(calendar.getMaximum(Calendar.YEAR)).setMonthRange(0, 11)
                .setOnMonthChangedListener(selectedMonth -> AppSession.logDebug("selectedMonth = " + selectedMonth))
                .setOnYearChangedListener(selectedYear -> AppSession.logDebug("selectedYear = " + selectedYear))
                .build().show();
    }

    private void onTypeSelected(NumberPicker numberPicker, DialogInterface dialog, int which){
        // The picker value is the index into types, because the picker was built with the range 0
        // to types.length - 1 and the codes as its displayed values.
        selectedTypeIndex = numberPicker.getValue();
        String selectedItem = types[selectedTypeIndex];
        typeView.setText(selectedItem);

        // The page is told about the change through a script call instead of a reload, and the
        // call carries the year and month text as well as the new type.
        String jsFunction = getJavaScript();
        AppSession.customWebView.callJs(jsFunction);

        AppSession.saveInternalFunctionAccessLog("Cld_Type", selectedItem);
    }

    private void adjustLayout() {
        try {

            ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(AppSession.customWebView.getLayoutParams());

            double webViewSize = 2.5 * AppSession.chartZoom;
            // The top margin is 7 * zoom and the bottom margin is 2.5 * zoom, both truncated, so a
            // zoom of 1.5 gives 10 and 3 pixels.
            layoutParams.setMargins(0, (int) (7 * AppSession.chartZoom), 0, (int) (webViewSize));

            RelativeLayout.LayoutParams marginParams = new RelativeLayout.LayoutParams(layoutParams);

            AppSession.customWebView.setLayoutParams(marginParams);

            AppSession.mainActivity.updateWebViewLayout(true);
        }catch (Exception e) {AppSession.logError("CalendarView : InitView", e);}
    }

    private void showDate(){
        try {
            // A Handler made with no arguments is bound to the calling thread's looper. The picker
            // is therefore shown on a later pass of that thread's message loop, not inside the
            // click call.
            Handler mHandler = new Handler();
            mHandler.post(() -> showDatePicker());
        }
        catch (Exception e){AppSession.logError("showDate", e);}
    }

    private void showTypePicker(){
        try {
            Context context = getContext();
            if (context != null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final NumberPicker numberPicker = new NumberPicker(context, null);
                numberPicker.setMinValue(0);
                // The range 0 to types.length - 1 with types as labels makes each value an array
                // index. Wrapping is turned off, so the wheel stops at both ends.
                numberPicker.setMaxValue(types.length - 1);
                numberPicker.setDisplayedValues(types);
                numberPicker.setValue(selectedTypeIndex);
                numberPicker.setWrapSelectorWheel(false);
                // The dialog cannot be dismissed by tapping outside it. Ok applies the choice
                // through onTypeSelected, and Cancel closes the dialog without changing anything.
                builder.setView(numberPicker)
                        .setCancelable(false)
                        .setPositiveButton("Ok", (dialog, which) -> onTypeSelected(numberPicker, dialog, which))
                        .setNegativeButton("Cancel", null).create();
                builder.show();
            }
        }catch (Exception ex){AppSession.logError("showType",ex);}
    }

    private String getJavaScript(){
        String strResult = "";
        try {
            String strYear = yearView.getText().toString();
            String strMonth = monthView.getText().toString();
            String strType = typeView.getText().toString();

            // Each value is wrapped in single quotes and passed as it stands; month "03" and type
            // XD with year text Y give javascript:ClickFromApp_GetWebService('Y','03','XD');. If
            // this step fails, the empty string is returned.
            String strParam = "'" + strYear + "','" + strMonth + "','" + strType + "'";
            strResult =  "javascript:ClickFromApp_GetWebService(" + strParam + ");";
        }catch (Exception ex){AppSession.logError("getJavaScript",ex);}
        return strResult;
    }

    private String getUrl() {

        String url = "";
        try {
            String newsUrl = AppSession.newsSource;
            url = "";
            // type=mobile and the colour are always added, while symbol_type, year and month are
            // added only when their text is non-empty. For example, newsSource plus
            // ?type=mobile&symbol_type=XD&year=Y&month=03&rgb=r,g,b.
            url += "?type=mobile";

            String type = typeView.getText().toString();
            if (!type.equals(""))
                url += "&symbol_type=" + type;
            String year = yearView.getText().toString();
            if (!year.equals(""))
                url += "&year=" + year;
            String month = monthView.getText().toString();
            if (!month.equals(""))
                url += "&month=" + month;

            // Color.red, Color.green and Color.blue extract the 0 to 255 components from the
            // packed colour int, so the page receives them as three comma-separated numbers.
            url += "&rgb=" + Color.red(backgroundColor) + "," + Color.green(backgroundColor) + "," + Color.blue(backgroundColor);
            url = newsUrl + url;
        } catch (Exception e) {
            AppSession.logError("getUrl", e);
            // Any failure yields an empty address, which loadUrl then skips.
            url = "";
        }
        return url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        try {
            // Setup runs only while the shared web view is hidden. No link handler of this view's
            // own is installed; resetWebViewClients is called instead.
            if (AppSession.customWebView.getVisibility() == View.INVISIBLE) {
                adjustLayout();

                AppSession.customWebView.resetWebViewClients();

                AppSession.customWebView.setOrientation(1);
                AppSession.customWebView.setOrientationMode(0);
                AppSession.customWebView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            AppSession.logError("CalendarView : InitView", ex);
        }
    }

    private void onCalendarClick(View view) {showDate();}

    private void onTypeClick(View view) {showTypePicker();}

    private void showInfo(View v) {
        // A tooltip anchored to the tapped info icon, listing the codes XR, XI, XM, XD, XA and XW,
        // each with a one-line description in Thai.
        new AlertDialogs.Builder(getContext()).
                setAnchorView(v).
                setText("XR ผู้ซื้อไม่มีสิทธิในการจองซื้อหุ้นใหม่\n" +
                        "XI ผู้ซื้อไม่มีสิทธิได้รับดอกเบี้ย\n"+
                        "XM ผู้ซื้อไม่มีสิทธิในการเข้าร่วมประชุมผู้ถือหุ้น\n" +
                        "XD ผู้ซื้อไม่มีสิทธิในเงินปันผล\n"+
                        "XA ผู้ซื้อไม่มีสิทธิในเงินปันผล ดอกเบี้ยการจองซื้อหุ้นออกใหม่\n" +
                        "XW ผู้ซื้อไม่มีสิทธิจองซื้อวอร์แรนต์").
                setTextSize(12).
                setGravity(Gravity.BOTTOM).
                build().
                show();
    }

    /**
     * Go loads the page again from the current year, month and type, whereas a picker change only
     * calls into the page that is already loaded.
     */
    private void onGoClick(View view){
        String url = getUrl();
        loadUrl(url);
    }

    private void onDateSet(int selectedMonth, int selectedYear){
        // The picker reports months from 0, so the month is first moved to the range 1 to 12 and
        // then padded to two digits. Picker month 2 becomes 3 and the text "03"; picker month 11
        // becomes "12".
        selectedMonth++;
        AppSession.logDebug("selectedMonth =" + selectedMonth + " , selectedYear = " + selectedYear);

        yearView.setText(String.valueOf(selectedYear));
        String m;
        if (selectedMonth < 10)
            m = "0"+ String.valueOf(selectedMonth);
        else
            m = String.valueOf(selectedMonth);
        monthView.setText(m);

        String jsFunction = getJavaScript();
        AppSession.customWebView.callJs(jsFunction);
    }

    @Override
    public void reset() {
        try {
            @SuppressLint("InflateParams") View view = LinearLayout.inflate(getContext(),R.layout.fragment_calendar, this);

            // The colour is read before reload below calls getUrl, which sends the colour to the
            // page.
            backgroundColor = AppSession.appResources.getColor(R.color.colorBackground);

            ImageView imgTitle = view.findViewById(R.id.imgCalendarTitle);
            TextView txtTitle = findViewById(R.id.txtTitleCalendar);

            String calendarText = AppSession.getMenuLabel("Calendar");
            imgTitle.setImageResource(AppSession.getMenuIconActive("Calendar"));

            txtTitle.setText(calendarText);
            txtTitle.setTextSize(AppSession.chartTextSize);

            calendar = Calendar.getInstance();

            yearView = findViewById(R.id.txtCalendarYear);
            yearView.setText(String.valueOf(calendar.get(Calendar.YEAR)));
            yearView.setTextSize(AppSession.chartTextSize);

            TextView sepText = findViewById(R.id.txtCalendarSep);
            sepText.setTextSize(AppSession.chartTextSize);

            monthView = findViewById(R.id.txtCalendarMonth);
            // Calendar months run from 0, so January (0) is shown as "01" after adding 1 and
            // padding.
            int iMonth = calendar.get(Calendar.MONTH) + 1;
            String m;
            if (iMonth < 10)
                m = "0"+String.valueOf(iMonth);
            else
                m = String.valueOf(iMonth);
            monthView.setText(m);
            monthView.setTextSize(AppSession.chartTextSize);

            ImageView imageView = findViewById(R.id.imgCalendar);
            imageView.setOnClickListener(this::onCalendarClick);

            TextView txtType = findViewById(R.id.lbCalendarType);
            txtType.setTextSize(AppSession.chartTextSize);

            types = new String[]{"XD","XR"};
            typeView = findViewById(R.id.txtCalendarType);
            // typeView starts on the first code, XD.
            typeView.setText(types[0]);
            typeView.setTextSize(AppSession.chartTextSize);
            typeView.setOnClickListener(this::onTypeClick);

            ImageView imgInfo = findViewById(R.id.imgCalendarInfo);
            imgInfo.setOnClickListener(this::showInfo);

            TextView txtGo = findViewById(R.id.txtCalendarGo);
            txtGo.setTextSize(AppSession.chartTextSize - 5);
            txtGo.setOnClickListener(this::onGoClick);

            ImageView imgYoutube = findViewById(R.id.imgCalendarYoutube);
            imgYoutube.setOnClickListener((v)-> AppSession.showWebviewDialog("http://www.youtube.com"));
            imgYoutube.setVisibility(GONE);
            // The web view is prepared before the first load. The controls above must already be
            // filled, because getUrl reads their text.
            initWebView();
            reload();

            // Save access
            AppSession.saveFunctionAccess("Calendar");

        } catch (Exception ex) {
            AppSession.logError("CalendarView : onCreateView", ex);
        }
    }

    @Override
    public void clear(){
        try {
            // Hiding the shared web view lets initWebView run its setup again on the next reset.
            AppSession.customWebView.setVisibility(INVISIBLE);
        } catch (Exception ex) {
            AppSession.logError("CalendarView : OnExit", ex);
        }
    }

    public void reload(){
        try {
            String url = getUrl();
            loadUrl(url);
        } catch (Exception ex) {
            AppSession.logError("CalendarView : Reload", ex);
        }
    }

    public void loadUrl(String url){
        try {
            AppSession.logDebug("CalendarView : url = " + url);
            // Empty addresses, such as the one getUrl returns on failure, are not loaded.
            if (!url.equals("")) {
                AppSession.customWebView.loadUrl2(url);
            }
        } catch (Exception ex) {
            AppSession.logError("CalendarView : Reload", ex);
        }
    }
}
