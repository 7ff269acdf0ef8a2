/*
 * Shows the home news feed in a NewsView and routes taps on its items. A few item types switch to
 * another view, some after setting list filters in AppSession, and every other type opens its
 * detail page in a web view dialog. New items arrive as local broadcasts: onResume builds a
 * receiver that keeps only items addressed to everyone or to the logged-in user and account, and
 * pushes them into the NewsView. The receiver is registered with the local broadcast manager while
 * the view is attached and unregistered on detach, and the manager field is set only while it is
 * registered. reset must run first, since it inflates the layout that holds the NewsView.
 */
package sti.i2trade.android.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belronia.i2trade.DroidExtra.R;
import com.belronia.i2trade.DroidExtra.twofa.WebviewDialogFragment;

import app.auth.AppSession;
import app.format.ImageLoader;
import app.format.TradeHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import sti.i2trade.android.control.News.NewsView;
import sti.i2trade.android.control.News.NewsItemView;

public class FeedsFragment extends BaseView {
    /**
     * Set in reset from the inflated layout. reloadNews and the receiver both use it, so both rely
     * on reset having run.
     */
    private NewsView newsView;
    private BroadcastReceiver newsReceiver;
    /**
     * Non-null only while newsReceiver is registered with it. onDetachedFromWindow clears it, so
     * the next onResume or attach registers the receiver again.
     */
    private LocalBroadcastManager broadcastManager;


    public FeedsFragment(Context context) {
        super(context);
        this.viewName = "Home";
    }

    private void reloadNews() {
        try {
            newsView.reloadNews();
        } catch (Exception e) {AppSession.logError("FeedsFragment : ReloadNews", e);}
    }

    /**
     * Nothing happens for a null item or when the main activity is not set. Otherwise the item's
     * type string picks the route; for example, MostActive_Value sets the date filter to "SET" and
     * the status filter to "Most Active Value" before opening My List.
     */
    private void onNewsClicked(NewsItemView news){
        if (news != null && AppSession.mainActivity != null) {
            switch (news.getNewsType()){
                case "MostActive_Value" -> {
                    AppSession.orderFilterDate = "SET";
                    AppSession.orderFilterStatus = "Most Active Value";
                    AppSession.mainActivity.openView("My List");
                }
                // An XD item opens the calendar view without setting any filter.
                case "XD" -> {
                    AppSession.mainActivity.openView("Calendar");
                }
                case "%CMPR" -> {
                    // The status filter is set to empty here, so a status from an earlier tap does
                    // not carry over.
                    AppSession.orderFilterDate = "%CMPR";
                    AppSession.orderFilterStatus = "";
                    AppSession.mainActivity.openView("My List");
                }
                case "MostActive_Gainer" -> {
                    AppSession.orderFilterDate = "SET";
                    AppSession.orderFilterStatus = "Gainer";
                    AppSession.mainActivity.openView("My List");
                }
                case "MostActive_Losser" -> {
                    AppSession.orderFilterDate = "SET";
                    AppSession.orderFilterStatus = "Loser";
                    AppSession.mainActivity.openView("My List");
                }
                // Any other type opens its detail link in a web view dialog, but only when the
                // item's detail url is non-empty; otherwise the tap does nothing.
                default -> {
                    if (!news.getDetailUrl().equals("")) {
                        AppSession.showWebviewDialogWithOptions(news.getDetailLink(), "",
                                new WebviewDialogFragment.OnDialogActionListener() {
                                    @SuppressLint("SimpleDateFormat")
                                    @Override
                                    public void onClose() {
                                        // The end time is stamped, with millisecond precision,
                                        // only when the current access log item belongs to
                                        // NewsFeed. Log items for any other function are left
                                        // unchanged.
                                        if (AppSession.functionAccessLogItem != null && AppSession.functionAccessLogItem.functionName.equals("NewsFeed")) {
                                            SimpleDateFormat formatFractionalSeconds2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                                            AppSession.functionAccessLogItem.endTime = formatFractionalSeconds2.format(new Date());
                                        }
                                    }

                                    @Override
                                    public void onBack(WebviewDialogFragment fragment) {
                                        fragment.dismissWithAnimation();
                                    }

                                    @Override
                                    public void onReload(WebviewDialogFragment fragment) {
                                        fragment.reloadPage();
                                    }

                                    @Override
                                    public void onOrientation(WebviewDialogFragment fragment) {
                                        fragment.changeRotation();
                                    }
                                }, true, true, false, AppSession.mainActivity.getRequestedOrientation());
                        // Access is recorded only when a detail page is opened, first under
                        // NewsFeed and then with the item's type and id.
                        AppSession.saveFunctionAccess("NewsFeed");
                        // Save access
                        AppSession.saveInternalFunctionAccessLog(news.getNewsType(),news.getNewsId());
                    }
                }
            }
        }
    }

    @Override
    public void reset()
    {
        try
        {
            AppSession.logDebug("FeedsFragment : onCreateView");
            // Inflating with this view as parent attaches the feed layout to it, which the
            // findViewById call below relies on.
            LinearLayout.inflate(getContext(),R.layout.fragment_feeds, this);

            newsView = findViewById(R.id.newsFeeds);
            newsView.setOnEventHandler(this::onNewsClicked);

            // onResume does the news loading and the receiver registration, so the first display
            // and later resumes go through the same path.
            onResume();

        }catch (Exception ex){AppSession.logError("FeedsFragment : onCreateView",ex);}
    }

    public void onResume() {
        try {
            // The shared image loader is created by whichever caller first finds it missing, and
            // is reused after that.
            if (AppSession.appFragment == null) {
                AppSession.appFragment = new ImageLoader(getContext());
            }

            AppSession.logDebug("FeedsFragment : onResume");
            reloadNews();

            // The receiver is created once and registered only while no manager is held; it is
            // unregistered when the view leaves the window. Repeated onResume calls never register
            // a second receiver, so one item is never added twice by this view.
            if (newsReceiver == null) {
                newsReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        if (intent != null) {

                            try {
                                String intentAction = intent.getAction();
                                AppSession.logDebug("Feeds onReceive BC ");
                                AppSession.logDebug("BC Intent = " + intentAction);
                                // Only the LOCAL_BROADCAST_MESSAGE action with a non-empty
                                // Notification_Type is handled; any other intent is logged and
                                // dropped.
                                if (intentAction != null && intentAction.equals("LOCAL_BROADCAST_MESSAGE")) {
                                    String notificationType = intent.getStringExtra("Notification_Type");
                                    if (notificationType != null && !notificationType.equals("")) {
                                        String notificationDetail = intent.getStringExtra("NewsFeed_DetailUrl");
                                        String notificationImage = intent.getStringExtra("NewsFeed_ImageUrl");
                                        String notificationTitle = intent.getStringExtra("Notification_Title");
                                        String notificationId = intent.getStringExtra("NewsFeed_ID");
                                        String notificationTimeStamp = intent.getStringExtra("NewsFeed_TimeStamp");
                                        if (notificationTimeStamp != null) {
                                            if (!notificationTimeStamp.equals("")) {
                                                // A non-empty timestamp in yyyy-MM-dd HH:mm:ss form
                                                // is turned into relative text by TradeHelper; a
                                                // null or empty timestamp is passed on unchanged.
                                                notificationTimeStamp = TradeHelper.formatRelativeDate(notificationTimeStamp, "yyyy-MM-dd HH:mm:ss");
                                            }
                                        }

                                        String userLogin = intent.getStringExtra("NewsFeed_UserLogin");
                                        String custId = intent.getStringExtra("NewsFeed_CustId");

                                        AppSession.logDebug("userLogin = " + userLogin);
                                        // Only accept news meant for everyone or for the current user and account
                                        if (userLogin != null) {
                                            // An empty user login counts as addressed to every
                                            // user, while a null one drops the item. With an empty
                                            // login and a null cust id the item is accepted,
                                            // whereas a login for another user is dropped whatever
                                            // the cust id.
                                            boolean blockEmptyUser = (userLogin.equals(""));
                                            if (userLogin.equals(AppSession.loginUserId) | blockEmptyUser) {
                                                boolean blockEmptyCust = (custId == null);
                                                // The account test passes when the cust id is null,
                                                // empty or equal to AppSession.currentAccount; any
                                                // other account drops the item.
                                                blockEmptyCust |= (custId != null && (custId.equals("") | custId.equals(AppSession.currentAccount)));

                                                if (blockEmptyCust) {
                                                    NewsItemView newsFeedItem = new NewsItemView(getContext() ,
                                                            notificationType,
                                                            notificationId,
                                                            notificationTitle,
                                                            notificationTimeStamp,
                                                            notificationDetail,
                                                            true,
                                                            notificationImage,
                                                            false);
                                                    // Each accepted broadcast yields one new item built
                                                    // from the intent extras and handed to receiveNews.
                                                    newsView.receiveNews(newsFeedItem);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {AppSession.logError("BroadcastReceiver : onReceive", e);}

                        }
                    }
                };
            }
            // Registration happens only when no manager is held, so the receiver is registered at
            // most once at a time.
            if (broadcastManager == null) {
                // requireNonNull turns a missing context into an exception, which is caught and
                // logged below before anything is registered.
                broadcastManager = LocalBroadcastManager.getInstance(Objects.requireNonNull(getContext()));
                IntentFilter filter = new IntentFilter("LOCAL_BROADCAST_MESSAGE");
                broadcastManager.registerReceiver(newsReceiver, filter);
            }
            // Save access
            AppSession.saveFunctionAccess("Feeds");

        }catch (Exception ex){AppSession.logError("FeedsFragment : onResume",ex);}
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On a re-attach after a detach, the existing receiver is registered again. On a first
        // attach before reset has created the receiver, nothing happens here and onResume
        // registers it later.
        if (newsReceiver != null && broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(getContext());
            broadcastManager.registerReceiver(newsReceiver, new IntentFilter("LOCAL_BROADCAST_MESSAGE"));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering stops broadcasts from reaching a view that is detached from the window,
        // and clearing the manager lets the next attach or onResume register the receiver again.
        if (broadcastManager != null && newsReceiver != null) {
            broadcastManager.unregisterReceiver(newsReceiver);
            broadcastManager = null;
        }
        super.onDetachedFromWindow();
    }
}
