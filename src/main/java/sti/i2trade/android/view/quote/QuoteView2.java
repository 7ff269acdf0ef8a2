/*
 * Hosts the Quote screen: a symbol finder above a two-page pager whose first page is a QuoteView
 * tagged Info and whose second is a VolumeByPriceView of web charts tagged Stat. reset builds
 * everything and must run before the other methods do useful work, since every child field stays
 * null until then; clear only switches off the active flags of the finder and the info page. Order
 * messages, quote messages and touches go to the finder first and then to the info page. When the
 * finder reports a stock or derivative update, the info page is updated and the indicator moves
 * back to it. Selecting the Stat page reloads its web charts each time.
 */
package sti.i2trade.android.view.quote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;
import app.auth.OrderBook;
import app.auth.QuoteBook;
import app.data.DataSet;
import app.message.Message;

import java.util.ArrayList;

import sti.i2trade.android.control.FindSymbol.FindSymbolView;
import sti.i2trade.android.control.PageIndicator.LinePageIndicator;
import sti.i2trade.android.view.BaseView;

public class QuoteView2 extends BaseView {

    /**
     * These fields are null until reset runs; the message and touch handlers check for that.
     */
    private FindSymbolView symbolView;
    private LinePageIndicator pageIndicator;
    private QuoteView infoView;
    private VolumeByPriceView volumeView;
    private TabPagerAdapter pagerAdapter;

    public QuoteView2(Context context) {
        super(context);
        viewName = "Quote";
    }

    /**
     * Returns true so the touch listener consumes every event after forwarding it.
     */
    private boolean handleTouch (View view, MotionEvent event) {
        onTouch(view, event);
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void reset() {
        try {
            AppSession.logDebug("QuoteFragment : onCreateView");
            inflate(getContext(), R.layout.fragment_quote, this);
            this.setOnTouchListener((view, event) -> handleTouch(view, event));
            ViewPager pager = findViewById(R.id.menuQuotePager);
            pageIndicator =  findViewById(R.id.cpiMenuQuote);
            symbolView = findViewById(R.id.quoteSymbol);
            // The handler reads infoView, which is assigned further down, so it must not fire
            // before that assignment; setNewSymbol is called only afterwards. Both callbacks move
            // the indicator to position 0, which is infoView in the adapter list.
            symbolView.setOnEventHandler(new FindSymbolView.OnEventHandler() {
                @Override
                public void onStockUpdate(QuoteBook.Quote quote, DataSet dataSet) {
                    infoView.updateStockControl(dataSet, quote.symbol);
                    pageIndicator.setCurrentItem(0);
                }

                @Override
                public void onTfexUpdate(OrderBook.Order order, DataSet dataSet) {
                    infoView.updateTfexControl(dataSet, order.orderName);
                    pageIndicator.setCurrentItem(0);
                }
            });
            // Finder height is 12 percent of chartMaxZoom, truncated to int: a chartMaxZoom of
            // 1000 gives 120 pixels.
            float dy = ((float)AppSession.chartMaxZoom * 12.0F / 100.0F);
            ViewGroup.LayoutParams rlParams = symbolView.getLayoutParams();
            rlParams.height = (int)dy;
            symbolView.setLayoutParams(rlParams);
            symbolView.requestLayout();
            infoView = new QuoteView(getContext());
            // The tags Info and Stat are what onPageSelected compares, so changing either string
            // here means changing it there too.
            infoView.setTag("Info");
            volumeView = new VolumeByPriceView(getContext());
            volumeView.setTag("Stat");
            ArrayList<View> views = new ArrayList<>();
            views.add(infoView);
            views.add(volumeView);
            pagerAdapter = new TabPagerAdapter(views);
            pager.setAdapter(pagerAdapter);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    // getTabTag returns an empty string rather than null for an untagged page, so
                    // equals here never meets null, and an unknown tag does nothing.
                    String tag = pagerAdapter.getTabTag(i);
                    if (tag.equals("Info")) {
                        AppSession.saveInternalFunctionAccessLog("Qt_Info", "");
                    } else if (tag.equals("Stat")) {
                        // Reloads both web charts every time the Stat page is selected, so their
                        // URLs are rebuilt from the current AppSession.orderFilterMarket.
                        volumeView.reloadAll();
                        AppSession.saveInternalFunctionAccessLog("Qt_Stat", "");
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            pageIndicator.setViewPager(pager);
            // Opens the finder on the symbol held in AppSession.orderFilterMarket, the same value
            // the Stat page uses to build its URLs.
            this.setNewSymbol(AppSession.orderFilterMarket);
            // Flags are raised last, after all children exist; clear lowers them again.
            symbolView.active = true;
            infoView.active = true;
        }
        catch (Exception ex) {
            AppSession.logError("QuoteFragment : onCreateView", ex);
        }
    }

    @Override
    public void clear() {
        try {
            AppSession.logDebug("QuoteFragment : OnExit");
            symbolView.active = false;
            infoView.active = false;
        } catch (Exception ex) {
            AppSession.logError("QuoteFragment : onResume", ex);
        }
    }

    @Override
    public void handleOrder(Message msg, OrderBook.Order order) {
        try {
            if (symbolView != null)
                symbolView.handleOrder(msg, order);
            if (infoView != null)
                infoView.handleOrder(msg, order);
        } catch (Exception ex) {
            AppSession.logError("QuoteFragment : ReceiveMessageTFEX", ex);
        }
    }

    @Override
    public void handleQuote(Message msg, QuoteBook.Quote quote) {
        try {
            if (symbolView != null)
                symbolView.handleQuote(msg, quote);
            if (infoView != null)
                infoView.handleQuote(msg, quote);
        } catch (Exception ex) {
            AppSession.logError("QuoteFragment : ReceiveMessage", ex);
        }
    }

    @Override
    public void onTouch(View view, MotionEvent event) {
        try {
            AppSession.logDebug("QuoteFragment : OnTouch");
            if (symbolView != null)
                symbolView.onTouch(view, event);
            if (infoView != null)
                infoView.onTouch(view, event);
        } catch (Exception ex) {
            AppSession.logError("QuoteFragment : onResume", ex);
        }
        // Runs even when forwarding threw, because that exception is caught above.
        super.onTouch(view, event);
    }

    public void setNewSymbol(String symbolName) {
        try {
            AppSession.logDebug("QuoteFragment : SetNewSymbol");
            symbolView.setNewStockInfo(symbolName);
        } catch (Exception ex) {
            AppSession.logError("QuoteFragment : onResume", ex);
        }
    }

    /**
     * Fixed-list adapter: each page key is the view itself, so isViewFromObject compares by
     * identity and destroyItem removes that same view. A null list becomes an empty one, giving
     * zero pages.
     */
    private static class TabPagerAdapter extends PagerAdapter {
        private ArrayList<View> views;
        TabPagerAdapter(ArrayList<View> tabViews) {
            views = tabViews;
            if (views == null)
                views = new ArrayList<View>();
        }
        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object page) {
            return view == page;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        public String getTabTag (int position) {
            View view = views.get(position);
            if (view != null && view.getTag() != null)
                return String.valueOf(view.getTag());
            return "";
        }
    }
}
