/*
 * Holds one bin's integer start and end limits and a double weight, with plain getters and
 * setters.
 */
package app.graph;

public class BinParams
{
    private double weight;
    private int start;
    private int end;

    /**
     * The constructor goes through the setters, and nothing checks that start is at most end or
     * that the weight is in any range.
     */
    public BinParams(int startLimit, int endLimit, double weight)
    {
        this.setStart(startLimit);
        this.setEnd(endLimit);
        this.setWeight(weight);
    }

    public double getWeight()
    {
        return this.weight;
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
