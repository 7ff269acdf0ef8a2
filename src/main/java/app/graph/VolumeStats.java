/*
 * Mutable record of one price level's traded figures: price, volume, count, total, an average and
 * an integer level. The average is stored as given rather than computed from the other fields.
 * level can be set but has no getter.
 */
package app.graph;

public class VolumeStats
{
    private long volume;
    private double price;
    private long count;
    private double average;
    private long total;
    private int level;

    public long getVolume()
    {
        return this.volume;
    }

    public double getPrice()
    {
        return this.price;
    }

    public long getCount()
    {
        return this.count;
    }

    public double getAverage()
    {
        return this.average;
    }

    public long getTotal()
    {
        return this.total;
    }

    public void setVolume(long volume)
    {
        this.volume = volume;
    }

    public void setPrice(double price)
    {
        this.price = price;
    }

    public void setCount(long count)
    {
        this.count = count;
    }

    public void setAverage(double average)
    {
        this.average = average;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void setTotal(long total)
    {
        this.total = total;
    }
}
