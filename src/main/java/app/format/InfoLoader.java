/*
 * Loads the reference data a session needs after login and stores it in AppSession's static
 * fields. start2 restores saved filter choices and calls loadAllInfo. That method fetches one
 * combined response, parses it with DataSetParser and passes the tables to loaders for stocks,
 * market status, sectors and industries. In extended favorites mode it also loads derivative
 * series and per-market states from secondFactorState. It then reads the tunnel server list and a
 * pending comment. Each table loader catches and logs its own errors, so a bad table leaves
 * partial data; only exceptions raised in loadAllInfo's own steps set errorMessage and make loaded
 * false.
 */
package app.format;

import app.auth.AppSession;
import app.auth.IndexStore;
import app.auth.OrderBook;
import app.auth.PositionStore;
import app.auth.QuoteBook;
import app.data.DataSet;
import app.data.ValueIndex;
import app.tunnel.ServerEntry;
import app.tunnel.TunnelClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class InfoLoader {

    private void loadComment() {
        String communicatorPath;
        try {
            // pendingComment starts as the saved preference value from start2; only when it is
            // empty is the server asked.
            if (this.pendingComment.equals("")) {
                this.pendingComment = AppSession.serverApi.getCommentAddress();
            }
            communicatorPath = this.pendingComment;
            // A non-empty value is published as AppSession.lastLoginMessage and then cleared, so
            // the next call asks the server again.
            if (communicatorPath != null && !communicatorPath.equals("")) {
                AppSession.lastLoginMessage = this.pendingComment;
                this.pendingComment = "";
            }
        } catch (Exception ex) {
            AppSession.logError("GetCommet", ex);
        }
    }

    // Format: "host:port:ssl;host:port:ssl;...|preferredIndex"
    private void loadTunnelConfig() throws Exception {
        String[] stringSplit;
        String[] strSerr;
        String tunnelConfig = AppSession.serverApi.getTunnelConfig(AppSession.isExtendedFavorites);
        // A missing configuration is only logged; no exception is thrown, and the server list
        // stays as it was.
        if (tunnelConfig == null || tunnelConfig.equals("")) {
            AppSession.logError("GetTunnelConfigFromServer", new Exception("GetTunnelConfigFromServer Fail..."));
        } else {
            stringSplit = tunnelConfig.trim().split("\\|");
            // Text with no "|" leaves no element 1, and the exception propagates out of
            // loadAllInfo and fails the whole load.
            int prefferdIndex = ValueFormatter.toInt(stringSplit[1].trim());
            if (AppSession.activeConnection == null) {
                AppSession.activeConnection = new TunnelClient();
            }
            String[] servers = stringSplit[0].trim().split(";");
            for (String st : servers) {
                if (st != null && !st.equals("")) {
                    // Each entry needs host, port and ssl fields separated by ":"; ssl is true
                    // when the third field is "y" in any case.
                    strSerr = st.trim().split(":");
                    ServerEntry serverNode = new ServerEntry();
                    serverNode.host = strSerr[0].trim();
                    serverNode.port = ValueFormatter.toInt(strSerr[1].trim());
                    serverNode.ssl = strSerr[2].toLowerCase().trim().equals("y");
                    serverNode.preferred = false;
                    // Servers are appended to the existing list rather than replacing it, so
                    // repeated calls add duplicate entries.
                    AppSession.activeConnection.servers.add(serverNode);
                    Arrays.fill(strSerr, null);
                }
            }
            if (AppSession.activeConnection.servers.size() > 0) {
                // The preferred index wraps around the list size: with 3 servers, a preferred
                // index of 4 selects server 1.
                AppSession.activeConnection.serverIndex = prefferdIndex % AppSession.activeConnection.servers.size();
            }
            Arrays.fill(stringSplit, null);
            Arrays.fill(servers, null);
        }
    }

    /**
     * Filled only when loadAllInfo fails, so callers can read it after loaded turns false.
     */
    public String errorMessage = "";

    /**
     * Guarded by AppSession.isNotificationShowing: once a run completes it is set to true, and
     * later calls skip all work and return true. The method returns false only when an exception
     * reaches its catch.
     */
    private boolean loadAllInfo() {
        String allInfo;
        DataSet dsItems;
        if (!AppSession.isNotificationShowing) {
            try {
                AppSession.logDebug("LoadInfo.LoadAllInfo...");

                allInfo = AppSession.serverApi.getAllInfo();
                // An empty response skips the table loaders, but the tunnel config and comment
                // below still load and the run still counts as complete.
                if (allInfo != null && !allInfo.equals("")) {
                    dsItems = new DataSet();
                    DataSetParser.parseDataSet(allInfo, dsItems);
                    // Order matters here. loadSectors replaces settingsStore with a fresh store,
                    // so it must run before loadIndustries or the industry positions would be
                    // discarded. loadStocks creates watchlistMain, which loadTfexInfo later
                    // appends to.
                    AppSession.settingsStore = new PositionStore();
                    AppSession.settingsStore.clearAll();
                    this.loadStocks(dsItems);
                    this.loadMarketStatus(dsItems);
                    this.loadSectors(dsItems);
                    this.loadIndustries(dsItems);
                    // The parsed tables are released once every loader has copied what it needs.
                    dsItems.release();
                    if (AppSession.isExtendedFavorites) {
                        this.loadTfexInfo();
                        this.loadTfexMarketState();
                        // The saved market preference uses a different key in each mode, suffixed
                        // with the login user id, and falls back to "BBL".
                        AppSession.orderFilterMarket = AppSession.prefs.getString("CurrentStockMultiMarket" + AppSession.loginUserId, "BBL");
                    } else {
                        // Outside extended mode derivStore is left empty, so derivative lookups
                        // find nothing.
                        AppSession.derivStore = new OrderBook();
                        AppSession.orderFilterMarket = AppSession.prefs.getString("CurrentStock" + AppSession.loginUserId, "BBL");
                    }
                    // A saved empty string is treated like a missing preference.
                    if (AppSession.orderFilterMarket == null || AppSession.orderFilterMarket.isEmpty()) {
                        AppSession.orderFilterMarket = "BBL";
                    }
                    if (AppSession.accessFlags > 0) {
                        // The account user id from orderServerApi is compared with the login id
                        // ignoring case; any exception here fails the whole load.
                        boolean usd = AppSession.orderServerApi.getAccountUserId(AppSession.loginUserId).toLowerCase().equals(AppSession.loginUserId.toLowerCase());
                        AppSession.isOrderSorting = usd;
                    }
                }
                this.loadTunnelConfig();
                this.loadComment();
                // Set only after every step before it has succeeded, which is what stops later
                // calls from repeating the load.
                AppSession.isNotificationShowing = true;
            } catch (Exception ex2) {
                this.errorMessage = "LoadAllInfo:" + ex2.toString() + "\r\n" + "The failure to obtain necessary information. Therefore, it can not continue to use the program.";
                return false;
            }
        }
        return true;
    }

    private void loadIndustries(DataSet ds) {
        PositionStore.Position industry;
        try {
            // A single try wraps the loop, so one bad row stops the rest while the rows before it
            // stay in settingsStore.
            if (ds.containsRecord("IndustryInformation") && ds.getRecord("IndustryInformation").getRows().size() > 0) {
                for (ValueIndex row : ds.getRecord("IndustryInformation").getRows()) {
                    // A throwaway PositionStore is created only to make the Position; the position
                    // itself goes into AppSession.settingsStore.
                    industry = new PositionStore().createPosition();
                    industry.id = Integer.parseInt(row.lookup("industry_number").toString());
                    industry.key = row.lookup("industry_symbol").toString().trim();
                    industry.symbol = row.lookup("industry_name").toString().trim();
                    // parseDouble throws on a missing or non-numeric value, which ends the loop
                    // through the catch.
                    industry.openPrice = Double.parseDouble(row.lookup("index_prior").toString());
                    industry.side = "I";

                    // sBookOrdId is optional; when it is absent, quantity keeps its default.
                    if (row.lookup("sBookOrdId") != null) {
                        industry.quantity = Integer.parseInt(row.lookup("sBookOrdId").toString());
                    }
                    AppSession.settingsStore.addPosition(industry);
                }
            }
        } catch (Exception ex) {
            AppSession.logError("LoadInfo.LoadIndustrialInfomation", ex);
        }
    }

    private void loadMarketStatus(DataSet ds) {
        try {
            if (ds.containsRecord("market_status") && ds.getRecord("market_status").getRows().size() > 0) {
                // Only the first row is read: the trimmed market_state text goes into
                // lastErrorMessage and market_session into tradeModeIndex.
                AppSession.lastErrorMessage = ds.getRecord("market_status").getRow(0).lookup("market_state").toString().trim();
                AppSession.tradeModeIndex = Integer.parseInt(ds.getRecord("market_status").getRow(0).lookup("market_session").toString());

                AppSession.logDebug("Market = " + AppSession.lastErrorMessage + " ,Session = " + AppSession.tradeModeIndex);
            }
        } catch (Exception ex) {
            AppSession.logError("LoadInfo.LoadMarketInformation", ex);
        }
    }

    private void loadSectors(DataSet ds) {
        PositionStore.Position index = null;

        try {
            // Replaces settingsStore even when no sector table is present; watchlistFourth is
            // rebuilt only when the table exists and otherwise keeps its old contents.
            AppSession.settingsStore = new PositionStore();
            if (ds.containsRecord("SectorInformation") && ds.getRecord("SectorInformation").getRows().size() > 0) {
                AppSession.watchlistFourth = new ArrayList();

                for (ValueIndex row : ds.getRecord("SectorInformation").getRows()) {
                    index = new PositionStore().createPosition();
                    index.id = Integer.parseInt(row.lookup("sector_number").toString());
                    index.key = row.lookup("sector_symbol").toString().trim();
                    index.symbol = row.lookup("sector_name").toString().trim();
                    index.openPrice = Double.parseDouble(row.lookup("index_prior").toString());
                    // Position fields are reused for sector values: index_value goes to
                    // closePrice, accvalue to minPrice, index_high to maxPrice and index_low to
                    // lastPrice. Anything that reads these positions must use the same mapping.
                    index.closePrice = Double.parseDouble(row.lookup("index_value").toString());
                    index.minPrice = Double.parseDouble(row.lookup("accvalue").toString());
                    index.maxPrice = Double.parseDouble(row.lookup("index_high").toString());
                    index.lastPrice = Double.parseDouble(row.lookup("index_low").toString());
                    if (row.lookup("sBookOrdId") != null) {
                        index.quantity = Integer.parseInt(row.lookup("sBookOrdId").toString());
                    }

                    // Keys in this fixed list become side "E" and all others side "S"; the match
                    // is case-sensitive, so ".sSET" is a separate key from ".SET".
                    if (index.key.equals(".SET") || index.key.equals(".SET50") || index.key.equals(".SET100") || index.key.equals(".MAI")|| index.key.equals(".SETCG") || 
                                index.key.equals(".SETHD") || index.key.equals(".sSET") || index.key.equals(".SETCLMV") 
                                || index.key.equals(".SETTHSI") || index.key.equals(".SETWB")) {

                        index.side = "E"; // Index()
                    } else {
                        index.side = "S"; // Sector()
                    }

                    AppSession.settingsStore.addPosition(index);

                    // Only "S" positions are added to watchlistFourth.
                    if (index.side.equals("S")) {
                        AppSession.watchlistFourth.add(index.key);
                    }
                }
            }

        } catch (Exception ex) {
            AppSession.logError("LoadInfo.LoadSectorInfomation", ex);
        }
    }

    private void loadStocks(DataSet ds) {
        QuoteBook.Quote stock = null;

        try {
            // The store and both watchlists are replaced on every call, so they are empty when the
            // stock table is missing.
            AppSession.stockStore = new QuoteBook();
            AppSession.watchlistMain = new ArrayList();
            AppSession.watchlistThird = new ArrayList();
            if (ds.containsRecord("StockInformation") && ds.getRecord("StockInformation").getRows().size() > 0) {
                AppSession.stockStore.clearAll();
                AppSession.watchlistMain.clear();

                for (ValueIndex row : ds.getRecord("StockInformation").getRows()) {
                    stock = new QuoteBook().createQuote();
                    stock.quoteId = ValueFormatter.toInt(row.lookup("security_number"));
                    // isOdd is true only for exactly "Y". The symbol then gets a suffix, so "ABC"
                    // becomes "ABC_ODD", while only non-odd symbols are added to the watchlists,
                    // without the suffix.
                    stock.isOdd = row.lookup("sIsOdd").toString().equals("Y");
                    stock.symbol = row.lookup("security_symbol").toString().trim().concat((stock.isOdd) ? "_ODD" : "");
                    stock.ceiling = Double.parseDouble(row.lookup("ceiling").toString());
                    stock.floor = Double.parseDouble(row.lookup("floor").toString());
                    stock.priorClose = Double.parseDouble(row.lookup("prior_close_price").toString());
                    // Some columns map to differently named fields: sector_number to market,
                    // security_type to currency, warrant_expire to note, and check_spread equal to
                    // "Y" to enabled.
                    stock.market = ValueFormatter.toInt(row.lookup("sector_number"));
                    stock.currency = row.lookup("security_type").toString();
                    stock.lotSize = ValueFormatter.toInt(row.lookup("board_lot"));
                    stock.note = row.lookup("warrant_expire").toString();
                    stock.enabled = row.lookup("check_spread").toString().equals("Y");

                    AppSession.stockStore.addQuote(stock);
                    if (!stock.isOdd) {
                        AppSession.watchlistMain.add(row.lookup("security_symbol").toString().trim());
                        AppSession.watchlistThird.add(row.lookup("security_symbol").toString().trim());
                    }
                }

                // Sorting comes after the loop inside the try, so a failing row leaves the
                // watchlists unsorted.
                Collections.sort(AppSession.watchlistMain);
                Collections.sort(AppSession.watchlistThird);
            }
        } catch (Exception ex) {
            AppSession.logError("LoadInfo.LoadStockInfomation", ex);
        }
    }

    private void loadTfexInfo() {
        OrderBook.Order deriv = null;

        try {
            // Replaces derivStore and two watchlists, but appends to watchlistMain, which
            // loadStocks must already have created.
            AppSession.derivStore = new OrderBook();
            AppSession.watchlistSecondary = new ArrayList();
            AppSession.watchlistFifth = new ArrayList();

            String tfexInfo = AppSession.secondFactorState.getTfexInfo();
            if (tfexInfo != null && !tfexInfo.equals("")) {

                DataSet dData = new DataSet();
                DataSetParser.parseDataSet(tfexInfo, dData);

                if (dData.getItems().size() > 0) {
                    if (dData.containsRecord("Info") && dData.getRecord("Info").getRows().size() > 0) {
                        AppSession.derivStore.clearAll();
                        for (ValueIndex row : dData.getRecord("Info").getRows()) {
                            deriv = new OrderBook().createOrder();
                            deriv.orderId = ValueFormatter.toInt(row.lookup("lOrderBookId").toString());
                            deriv.orderName = row.lookup("sSeries").toString().trim();
                            deriv.ceiling = ValueFormatter.toDouble(row.lookup("nmrCeiling").toString());
                            deriv.floor = ValueFormatter.toDouble(row.lookup("nmrFloor").toString());
                            deriv.settlePrice = ValueFormatter.toDouble(row.lookup("nmrFixPrice").toString());
                            deriv.prevSettlePrice = ValueFormatter.toDouble(row.lookup("nmrPrevFixPrice").toString());
                            deriv.status = ValueFormatter.toInt(row.lookup("iMarketNo").toString());
                            deriv.state = ValueFormatter.toInt(row.lookup("iSymbolTypeNo").toString());
                            deriv.underlyingId = ValueFormatter.toInt(row.lookup("lUndOrderBookId").toString());
                            deriv.multiplier = ValueFormatter.toDouble(row.lookup("nmrContractSize").toString());
                            deriv.orderType = ValueFormatter.toInt(row.lookup("iOpenBalance").toString());

                            deriv.strikePrice = ValueFormatter.toDouble(row.lookup("nmrStrike").toString());
                            deriv.lastPrice = ValueFormatter.toDouble(row.lookup("nmrPrice").toString());
                            deriv.tickSize = ValueFormatter.toDouble(row.lookup("tickSize").toString());
                            deriv.code = row.lookup("seriesType").toString().trim();

                            deriv.decimals = ValueFormatter.toInt(row.lookup("iDecPrice").toString());

                            AppSession.derivStore.addOrder(deriv);
                            // A series with an underlying goes into watchlistMain and
                            // watchlistSecondary. An entry without one gets a label in
                            // watchlistFifth: status 1 with name "ABC" gives ".ABC Index Futures",
                            // and any other status gives ".ABC Futures".
                            if (deriv.underlyingId > 0) {
                                AppSession.watchlistMain.add(row.lookup("sSeries").toString().trim());
                                AppSession.watchlistSecondary.add(row.lookup("sSeries").toString().trim());
                            } else {
                                if (!deriv.orderName.equals("")) {
                                    String key = (deriv.status == 1) ? "." + deriv.orderName + " Index Futures" : "." + deriv.orderName + " Futures";
                                    AppSession.watchlistFifth.add(key);
                                }
                            }
                        }

                    }

                    // Adds underlyings that are not yet in derivStore, with the same label rule as
                    // above.
                    if (dData.containsRecord("UnderlyingInfo") && dData.getRecord("UnderlyingInfo").getRows().size() > 0) {
                        for (ValueIndex row : dData.getRecord("UnderlyingInfo").getRows()) {
                            int bookId = ValueFormatter.toInt(row.lookup("lOrderBookId").toString());
                            String sym = row.lookup("sSymbol").toString().trim();
                            int status = ValueFormatter.toInt(row.lookup("iDvMarketNo").toString());
                            OrderBook.Order order = AppSession.derivStore.getById(bookId);
                            // This test relies on getById returning an order whose orderId is 0
                            // for an unknown id, not null.
                            if (order.orderId == 0) {
                                order = new OrderBook().createOrder();
                                order.orderId = bookId;
                                order.orderName = sym;
                                order.status = status;

                                AppSession.derivStore.addOrder(order);
                                if (status == 1) {
                                    AppSession.watchlistFifth.add("." + sym + " Index Futures");
                                } else {
                                    AppSession.watchlistFifth.add("." + sym + " Futures");
                                }
                            }
                        }
                    }

                    // Link each series to the name of its underlying order book
                    for(Map.Entry<Integer, OrderBook.Order> orders : AppSession.derivStore.ordersById.entrySet()){
                        // For underlyings flag is 0, so the lookup finds nothing and their underlyingName
                        // stays unchanged.
                        OrderBook.Order o = AppSession.derivStore.getById(orders.getValue().underlyingId);
                        if(o.orderId > 0 ){
                            orders.getValue().underlyingName = o.orderName;
                        }
                    }

                    // watchlistMain now holds stock symbols and series together; watchlistFifth is
                    // not sorted and keeps its insertion order.
                    Collections.sort(AppSession.watchlistMain);
                    Collections.sort(AppSession.watchlistSecondary);

                    // Cleanup happens only inside this branch, when the parse produced at least
                    // one table.
                    dData.clearRecords();
                    dData = null;
                }

            }
        } catch (Exception ex) {
            AppSession.logError("LoadInfo.LoadTFEXInfomation", ex);
        }
    }

    private void loadTfexMarketState() {
        try {
            // indexStore is replaced on every call, so all market states reset even when no data
            // arrives.
            AppSession.indexStore = new IndexStore();

            String tfexMarketState = AppSession.secondFactorState.getTfexMarketState();
            if (tfexMarketState != null && !tfexMarketState.equals("")) {

                DataSet dData = new DataSet();
                DataSetParser.parseDataSet(tfexMarketState, dData);

                if (dData.getItems().size() > 0 && dData.containsRecord("Table") 
                        && dData.getRecord("Table").getRows().size() > 0) {

                    for (ValueIndex row : dData.getRecord("Table").getRows()) {
                        int marketIndex = -1;
                        // The market code is matched case-insensitively. An unknown code leaves
                        // marketIndex at -1, which matches no case below, so the row is ignored.
                        switch (row.lookup("Market").toString().toUpperCase()) {
                            case "TXI":
                                marketIndex = 0;
                                break;
                            case "TXM":
                                marketIndex = 1;
                                break;
                            case "TXR":
                                marketIndex = 2;
                                break;
                            case "TXS":
                                marketIndex = 3;
                                break;
                            case "TXE":
                                marketIndex = 4;
                                break;
                            case "TXC":
                                marketIndex = 5;
                                break;
                        }

                        // Each known market stores its trimmed sStateNumber and its Session value;
                        // a later row for the same market overwrites the earlier one.
                        switch (marketIndex) {
                            case 0: // TXI
                                AppSession.indexStore.txiState = row.lookup("sStateNumber").toString().trim();
                                AppSession.indexStore.txiSession = ValueFormatter.toInt(row.lookup("Session").toString());
                                break;
                            case 1: // TXM
                                AppSession.indexStore.txmState = row.lookup("sStateNumber").toString().trim();
                                AppSession.indexStore.txmSession = ValueFormatter.toInt(row.lookup("Session").toString());
                                break;
                            case 2: // TXR
                                AppSession.indexStore.txrState = row.lookup("sStateNumber").toString().trim();
                                AppSession.indexStore.txrSession = ValueFormatter.toInt(row.lookup("Session").toString());
                                break;
                            case 3: // TXS
                                AppSession.indexStore.txsState = row.lookup("sStateNumber").toString().trim();
                                AppSession.indexStore.txsSession = ValueFormatter.toInt(row.lookup("Session").toString());
                                break;
                            case 4: // TXE
                                AppSession.indexStore.txeState = row.lookup("sStateNumber").toString().trim();
                                AppSession.indexStore.txeSession = ValueFormatter.toInt(row.lookup("Session").toString());
                                break;
                            case 5: // TXC
                                AppSession.indexStore.txcState = row.lookup("sStateNumber").toString().trim();
                                AppSession.indexStore.txcSession = ValueFormatter.toInt(row.lookup("Session").toString());
                                break;
                        }
                    }
                }
                // Runs whenever the text was non-empty, even when no "Table" was found.
                dData.release();
                dData = null;
            }
        } catch (Exception ex) {
            AppSession.logError("LoadInfo.LoadTFEXMarketstate", ex);
        }
    }

    /**
     * Seeded in start2 from the "commetAddress" preference and consumed by loadComment.
     */
    private String pendingComment = "";
    /**
     * Holds the result of the last start2 call; false means errorMessage explains the failure.
     */
    public boolean loaded = false;

    public void start2() {
        try {
            AppSession.logDebug("LoadInfo.Start...");

            AppSession.orderFilterDate = AppSession.prefs.getString("LoadInfo.CurrentBBOGroup", "");
            AppSession.orderFilterStatus = AppSession.prefs.getString("LoadInfo.CurrentBBOPage", "");

            // Outside extended mode no derivative series are loaded, so a saved "Futures" or
            // "Option" group, and its page, is reset to empty.
            if (!AppSession.isExtendedFavorites) {
                switch (AppSession.orderFilterDate) {
                    case "Futures":
                    case "Option":
                        AppSession.orderFilterDate = "";
                        AppSession.orderFilterStatus = "";
                        break;
                }
            }

            this.pendingComment = AppSession.prefs.getString("commetAddress", "");
            this.loaded = this.loadAllInfo();

            if (!this.loaded) {
                // When loading fails and brokerId is 8, the old user is logged out on a background
                // thread, so start2 returns without waiting; errors on that thread are logged
                // there.
                if (AppSession.brokerId == 8) {
                    (new Thread(() -> {
                        try {
                            AppSession.logDebug("LoadInfo.Start");
                            AppSession.logOutOldUser(AppSession.loginUserId, AppSession.userBrokerId, AppSession.getDisplaySessionId(), AppSession.useSecondarySession, AppSession.currentAccount, 
                                    AppSession.currentAccountType);
                        } catch (Exception ex) {
                            AppSession.logError("LoadInfo.Start", ex);
                        }
                    })).start();
                }
            }

        } catch (Exception ex) {
            // Any other failure is logged at debug level, and loaded keeps whatever value it last
            // had.
            AppSession.logDebug("LoadInfo.Start" + ex.getMessage());
        }
    }
}
