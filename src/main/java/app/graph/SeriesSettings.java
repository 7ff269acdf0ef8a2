/*
 * Holds series display defaults: labels shown, Visible, and bar width 30. Only showLabels can be
 * read.
 */
package app.graph;

public class SeriesSettings
{
    private ToggleOption showLabels = ToggleOption.Yes;
    private Availability availability = Availability.Visible;
    private double barWidth = 30;

    public ToggleOption getShowLabels() {
        return showLabels;
    }

}
