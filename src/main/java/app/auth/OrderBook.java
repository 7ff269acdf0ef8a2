/*
 * Keeps the orders of a session, indexed both by orderId and by orderName, and defines the mutable
 * Order record that quote feeds update in place. addOrder writes both indexes, while getById and
 * getByName read them and never return null: a lookup miss hands back a new blank Order that is
 * not stored in the book. clearAll empties both maps, but release nulls them, and after that only
 * clearAll can still be called safely.
 */
package app.auth;

import java.util.TreeMap;

public class OrderBook {
    public static class Order {
        public String underlyingName = "";
        public Integer orderId = 0;
        public String orderName = "";
        public String code = "";
        public double multiplier = 0;
        public int decimals = 0;
        public double ceiling = 0;
        public double floor = 0;
        public int status = 0;

        /**
         * Read by isActive, where only the values 1, 2 and 4 count as active.
         */
        public int state = 0;
        public double bidPrice;
        public double askPrice;
        public double lastPrice;
        public double tickSize;
        public double strikePrice;
        public int orderType;
        public double prevSettlePrice = 0;
        public double settlePrice = 0;
        public long bidVolume1;
        public long bidVolume2;
        public long bidVolume3;
        public long bidVolume4;
        public long bidVolume5;

        public long askVolume1;
        public long askVolume2;
        public long askVolume3;
        public long askVolume4;
        public long askVolume5;

        public int underlyingId;

        // Negative arguments leave the current value unchanged
        public void updateBidVolumes(long volume1, long volume2, long volume3, long volume4, long volume5) {
            if(volume1 > -1) {
                bidVolume1 = volume1;
            }
            if(volume2 > -1) {
                bidVolume2 = volume2;
            }
            if(volume3 > -1) {
                bidVolume3 = volume3;
            }
            if(volume4 > -1) {
                bidVolume4 = volume4;
            }
            if(volume5 > -1) {
                bidVolume5 = volume5;
            }
        }

        public boolean isActive() {
            return state == 1 || state == 2 || state == 4;
        }

        // Negative arguments leave the current value unchanged
        public void updateAskVolumes(long volume1, long volume2, long volume3, long volume4, long volume5) {
            if(volume1 > -1) {
                askVolume1 = volume1;
            }
            if(volume2 > -1) {
                askVolume2 = volume2;
            }
            if(volume3 > -1) {
                askVolume3 = volume3;
            }
            if(volume4 > -1) {
                askVolume4 = volume4;
            }
            if(volume5 > -1) {
                askVolume5 = volume5;
            }
        }

        /**
         * Adds the five depth levels of the book. Example: bid volumes 10, 20, 0, 5 and 0 give 35.
         */
        public long getTotalBidVolume() {
            return bidVolume1 + bidVolume2 + bidVolume3 + bidVolume4 + bidVolume5;
        }

        public long getTotalAskVolume() {
            return askVolume1 + askVolume2 + askVolume3 + askVolume4 + askVolume5;
        }
    }

    /**
     * Public and keyed by orderId, which keeps iteration in ascending id order.
     */
    public TreeMap<Integer, Order> ordersById = new TreeMap<>();
    private TreeMap<String, Integer> orderIdsByName = new TreeMap<>();

    /**
     * A repeated orderId or orderName overwrites the earlier entry. If one name is reused with a
     * new id, the name then points to the new id and the old order stays reachable only by its id.
     */
    public void addOrder(Order order){

        ordersById.put(order.orderId, order);
        orderIdsByName.put(order.orderName, order.orderId);
    }

    public void release() {
        clearAll();
        ordersById = null;
        orderIdsByName = null;
    }

    /**
     * Returns the live map, so any change made by the caller also changes the book.
     */
    public TreeMap<String, Integer> getOrderIdsByName() {
        return orderIdsByName;
    }

    public void clearAll() {
        if(ordersById != null) {
            ordersById.clear();
        }
        if(orderIdsByName != null) {
            orderIdsByName.clear();
        }
    }

    /**
     * On a miss the blank order keeps its default orderId of 0, whereas getByName marks a miss
     * with -1, so callers must test each lookup differently.
     */
    public Order getById(Integer orderId){
        if(ordersById.containsKey(orderId)) {
            return ordersById.get(orderId);
        } else {
            Order result = createOrder();
            result.orderName = "";
            return result;
        }
    }

    /**
     * Both the name index and the id index must hold the order; if either is missing, a blank
     * order with orderId -1 is returned.
     */
    public Order getByName(String orderName){
        if(orderIdsByName.containsKey(orderName)) {
            if(ordersById.containsKey(orderIdsByName.get(orderName))) {
                return ordersById.get(orderIdsByName.get(orderName));
            } else {
                Order result = createOrder();
                result.orderName = "";
                result.orderId = -1;
                return result;
            }
        } else {
            Order result = createOrder();
            result.orderName = "";
            result.orderId = -1;
            return result;
        }
    }

    public Order createOrder(){
        return new Order();
    }
}
