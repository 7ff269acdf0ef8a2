/*
 * Mutable holder for a chart title and its upper and lower numeric bounds. Nothing checks that
 * lower stays below upper, and unset fields stay null or 0.0.
 */
package app.graph;

public class ChartOptions
{

    private String title;
    private double upperBound;
    private double lowerBound;

    public double getUpperBound() {
        return upperBound;
    }

    public String getTitle() {
        return title;
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public void setUpperBound(double upperBound) {
        this.upperBound = upperBound;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLowerBound(double lowerBound) {
        this.lowerBound = lowerBound;
    }
}
