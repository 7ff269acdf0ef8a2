package app.auth;

import java.util.TreeMap;

public class OrderBook {
    public static class Order {
        public String remark = "";
        public Integer orderId = 0;
        public String orderName = "";
        public String code = "";
        public double price = 0;
        public int side = 0;
        public double quantity = 0;
        public double amount = 0;
        public int status = 0;

        public int state = 0;
        public double limitPrice;
        public double stopPrice;
        public double marketPrice;
        public double averagePrice;
        public double filledPrice;
        public int orderType;
        public double minPrice = 0;
        public double maxPrice = 0;
        public long openPrice;
        public long highPrice;
        public long lowPrice;
        public long closePrice;
        public long volume;

        public long buyFee;
        public long sellFee;
        public long otherFee;
        public long handlingFee;
        public long stampFee;

        public int flag;

        // Negative arguments leave the current value unchanged
        public void updatePrices(long open, long high, long low, long close, long vol) {
            if(open > -1) {
                openPrice = open;
            }
            if(high > -1) {
                highPrice = high;
            }
            if(low > -1) {
                lowPrice = low;
            }
            if(close > -1) {
                closePrice = close;
            }
            if(vol > -1) {
                volume = vol;
            }
        }

        public boolean isActive() {
            return state == 1 || state == 2 || state == 4;
        }

        // Negative arguments leave the current value unchanged
        public void updateFees(long bfee, long sfee, long ofee, long hfee, long stfee) {
            if(bfee > -1) {
                buyFee = bfee;
            }
            if(sfee > -1) {
                sellFee = sfee;
            }
            if(ofee > -1) {
                otherFee = ofee;
            }
            if(hfee > -1) {
                handlingFee = hfee;
            }
            if(stfee > -1) {
                stampFee = stfee;
            }
        }

        public long getTotalPrices() {
            return openPrice + highPrice + lowPrice + closePrice + volume;
        }

        public long getTotalFees() {
            return buyFee + sellFee + otherFee + handlingFee + stampFee;
        }
    }

    public TreeMap<Integer, Order> ordersById = new TreeMap<>();
    private TreeMap<String, Integer> orderIdsByName = new TreeMap<>();

    public void addOrder(Order order){

        ordersById.put(order.orderId, order);
        orderIdsByName.put(order.orderName, order.orderId);
    }

    public void release() {
        clearAll();
        ordersById = null;
        orderIdsByName = null;
    }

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

    public Order getById(Integer orderId){
        if(ordersById.containsKey(orderId)) {
            return ordersById.get(orderId);
        } else {
            Order result = createOrder();
            result.orderName = "";
            return result;
        }
    }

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
