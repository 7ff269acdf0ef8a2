/*
 * Keeps positions in a HashMap keyed by their key field and offers lookup by key, a scan by id for
 * side "S", and a sorted key list for one side. Lookup misses return a new Position with id -1
 * that is not stored. releaseAll sets the map to null, and clearAll replaces it with a new empty
 * map, so calling clearAll after releaseAll makes the store usable again.
 */
package app.auth;

import java.util.HashMap;
import java.util.Map;

public class PositionStore {
    private HashMap<String, Position> positions = new HashMap<>();

    public static class Position {
        public String key;
        public int id;
        public String symbol;
        public String side;
        public int quantity;
        public double openPrice;
        public double closePrice;
        public double minPrice;
        public double maxPrice;
        public double lastPrice;
        /**
         * Gives closePrice minus openPrice, or 0 unless both prices are positive.
         */
        public double getProfit() {
            double profit = 0;
            if(openPrice > 0 && closePrice > 0) {
                profit = closePrice - openPrice;
            }
            return profit;
        }
        /**
         * Example: openPrice 50 and closePrice 55 give a difference of 5, which is 10 percent.
         */
        public double getProfitPercent() {
            double profit = 0;
            if(openPrice > 0 && closePrice > 0) {
                profit = closePrice - openPrice;
                profit = (profit/openPrice) * 100;
            }
            return profit;
        }
    }

    public void addPosition(Position position){
        positions.put(position.key, position);
    }

    public void releaseAll(){
        if(positions != null) {
            positions.clear();;
            positions = null;
        }
    }

    /**
     * Scans every entry in a linear pass and returns the first one with a matching id and side
     * "S", or null. Because the map is a HashMap, the order of the scan is not defined when
     * several entries match.
     */
    public Position findShortPosition(int positionId) {

        Position result = null;

        for(Map.Entry<String, Position> d : positions.entrySet()){
            if(d.getValue().id == positionId && d.getValue().side.equals("S")) {
                result = d.getValue();
                break;
            }
        }

        return result;
    }

    public void clearAll(){
        positions = new HashMap<>();
    }

    public Position getPosition(String key) {
        String id = key;

        if(positions.containsKey(id)) {
            return positions.get(id);
        } else {
            Position result = createPosition();
            result.id = -1;
            return result;
        }
    }

    public Position createPosition(){
        return new Position();
    }

    /**
     * The keys of the positions of one kind ("E" index, "S" sector, "I" industry), sorted.
     */
    public java.util.ArrayList<String> getKeysBySide(String side) {
        java.util.ArrayList<String> keys = new java.util.ArrayList<String>();
        for (Map.Entry<String, Position> entry : positions.entrySet()) {
            if (side.equals(entry.getValue().side)) {
                keys.add(entry.getKey());
            }
        }
        java.util.Collections.sort(keys);
        return keys;
    }
}
