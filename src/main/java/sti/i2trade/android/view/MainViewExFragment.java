/*
 * Hosts the main list screen and wires its views into shared AppSession state. reset inflates the
 * layout, stores the list view and main view in AppSession, forwards touches to the main view and
 * unlocks the session through refreshPage. Order and quote messages pass straight to
 * AppSession.mainView while it is set. clear releases the portfolio controller and nulls the
 * shared view references, after which those forwards do nothing. The page name set in the
 * constructor or in setPage stays in AppSession.
 */
package sti.i2trade.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.message.Message;

import sti.i2trade.android.control.ListView.Custom.CustomListView;
import sti.i2trade.android.viewEx.MainViewEx;

public class MainViewExFragment extends BaseView 
{
    public MainViewExFragment(Context context, String pageName) {
        super(context);
        AppSession.pageName = pageName;
    }

    private void initCustomListView() {
        try {
            AppSession.logDebug("InitCustomListView");

            // The list view starts hidden, and AppSession.stockListView lets other code reach it.
            // Memory use is still queried when the lookup fails, since that call sits outside the
            // try.
            AppSession.stockListView = (CustomListView ) findViewById(R.id.customListView);
            AppSession.stockListView.setVisibility(View.INVISIBLE);
        }
        catch (Exception ex) {
            AppSession.logError("InitCustomListView", ex);
        }
        AppSession.getUsedMemory();
    }

    /**
     * Returning true consumes every touch, even when no main view is set, so the view's own touch
     * handling does not receive these events.
     */
    private boolean onViewTouch(View view, MotionEvent motionEvent) {
        if (AppSession.mainView != null)
            AppSession.mainView.onTouch(view, motionEvent);
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void reset() {
        try {
            AppSession.logDebug("MainViewExFragment :  OnInit");

            inflate(getContext(), R.layout.fragment_mainex, this);

            initCustomListView();

            AppSession.mainView = (MainViewEx) findViewById(R.id.mainScreenExFragment);
            AppSession.mainView.setOnTouchListener((view, motionEvent) -> onViewTouch(view, motionEvent));
            AppSession.mainView.start3();
            // The account is pushed only when the user has changed and a pending value exists, so
            // an empty pendingOrderSide skips it.
            if (AppSession.isUserChanged && !AppSession.pendingOrderSide.equals(""))
                AppSession.mainView.updateCurrentAccount(AppSession.pendingOrderSide);

            refreshPage();
        } catch (Exception ex) {
            AppSession.logError("MainViewExFragment : onCreateView", ex);
        }
    }

    @Override
    public void clear() {
        try {
            AppSession.logDebug("MainViewExFragment :  OnExit");
            AppSession.isLocked = false;
            // The controller's own clear runs before its reference is dropped, so its cleanup
            // happens while it is still reachable.
            if (AppSession.portfolioController != null) {
                AppSession.portfolioController.clear();
                AppSession.portfolioController = null;
            }

            if (AppSession.mainView != null)
                AppSession.mainView = null;

            if (AppSession.stockListView != null) {
                AppSession.stockListView = null;
            }
        } catch (Exception ex) {
            AppSession.logError("MainViewExFragment : OnExit", ex);
        }
    }

    @Override
    public void handleOrder(Message message, OrderBook.Order order) {
        try {
            // The null check covers messages arriving after clear has dropped the main view.
            if (AppSession.mainView != null)
                AppSession.mainView.onReceiveMessage(message, order);
        }
        catch (Exception ex) {
            AppSession.logError("MainView.ReceiveMessageTFEX", ex);
        }
    }

    @Override
    public void handleQuote(Message message, QuoteBook.Quote quote) {
        try {
            if (AppSession.mainView != null)
                AppSession.mainView.onReceiveTradeMessage(message, quote);
        }
        catch (Exception ex) {
            AppSession.logError("MainView.ReceiveMessage", ex);
        }
    }

    /**
     * Only logs the page and sub-page names and unlocks the session.
     */
    public void refreshPage() {
        try {
            AppSession.logDebug("SetPage :pageName = " + AppSession.pageName + " , subPageName = " + AppSession.orderFilterRef);

            AppSession.isLocked = false;
        }
        catch (Exception ex) {
            AppSession.logError("MainViewExFragment : SetPage", ex);
        }
    }

    public void setPage(String pageName, String subPageName) {
        try {
            // Both names are stored in AppSession before refreshPage, so its log shows the new
            // values.
            AppSession.pageName = pageName;
            AppSession.orderFilterRef = subPageName;
            refreshPage();
        }
        catch (Exception ex) {
            AppSession.logError("MainViewExFragment : SetPage", ex);
        }
    }
}
