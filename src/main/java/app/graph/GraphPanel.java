/*
 * Collects per-price volume records and per-interval bars in two lists, then paints either set as
 * a bar chart onto a caller-supplied Canvas inside the Rect given at construction. Records come in
 * through addEntry or updateEntry, which merges into an existing record with the same price or
 * else appends and re-sorts; bars come in through addBar. clear empties both lists and resets the
 * title, markers, last value and baseline. drawEntries draws stacked columns scaled to the largest
 * volume, with colored price labels and volume notes; drawBars draws one column per bar scaled to
 * the largest lower bound, with percentage notes and a gradient strip. Colors, markers, baseline
 * and base value are fields read at draw time, so the setters must run before the draw call that
 * should reflect them.
 */
package app.graph;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

import app.auth.AppSession;
import app.format.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class GraphPanel {
    /**
     * Reference price for label colors in drawEntries when non-zero; setBaseline fills it from
     * floatValues when it is given a zero baseline.
     */
    private double baseValue;
    /**
     * barTopY and barBottomY are recomputed at the start of each draw call from area and text
     * height, and bound the dark background rectangle behind each column.
     */
    private int barBottomY;
    private int barTopY;
    /**
     * A record whose average equals this value exactly gets a "[Last]" tag under its label, but
     * only in the two staggered label layouts of drawEntries.
     */
    private double lastValue;
    /**
     * lowMarker and highMarker are compared with == against each record's average to color its
     * label minColor or maxColor; clear sets both to 99999.99.
     */
    private double lowMarker = 0.00009d;
    private double highMarker = 0.00009d;
    /**
     * Fallback reference price for label colors when baseValue is zero; if both are zero, every
     * label uses neutralColor.
     */
    private double baseline;
    public String title;
    /**
     * loadFailed and hasData pick the placeholder text drawn when there is nothing to plot: failed
     * without data gives "No Information!", failed with data gives the retry text, and not failed
     * gives "Loading...".
     */
    public boolean loadFailed = true;
    public boolean hasData;
    /**
     * Holds the largest volume seen by addEntry and updateEntry and the largest bar start seen by
     * addBar (truncated to long); clear resets it to 0.
     */
    private long maxTime;
    /**
     * Selects which SeriesSettings getActiveSeries returns; any value other than eSet or eTfex
     * makes it return null.
     */
    public TradeMarket mode = TradeMarket.eSet;
    public SeriesSettings tfexSeries = new SeriesSettings();
    public SeriesSettings setSeries = new SeriesSettings();
    public Rect bounds = new Rect();
    /**
     * Lookup table keyed by title, read only through findValue when setBaseline receives zero.
     */
    public HashMap<String, Float> floatValues = new HashMap<>();
    public int upColor = AppSession.ColorPalette.greenColor;
    public int downColor = AppSession.ColorPalette.redColor;
    public int neutralColor = AppSession.ColorPalette.yellowColor;
    public int barColor = -3355444;
    public int textColor = Color.rgb(20, 20, 20);
    public int minColor = Color.rgb(0, 255, 255);
    public int labelColor = this.neutralColor;
    public int maxColor = Color.rgb(255, 0, 255);
    public int gridColor = -3355444;
    public float textSize = 9.25f;
    public String fontName = "Arial";
    /**
     * A value of 0 turns off the outline that both draw methods stroke around area.
     */
    public int borderColor = 0;
    private int accentColor = AppSession.ColorPalette.orangeColor;
    private int highlightColor = AppSession.ColorPalette.purpleColor;
    /**
     * Built once in the constructor; drawBars repositions it along the bottom of area on every
     * call.
     */
    private GradientDrawable gradient;
    /**
     * drawEntries lays these records out left to right in list order, so the sort order is the
     * on-screen order.
     */
    private final ArrayList<VolumeStats> entries = new ArrayList<>();
    private final ArrayList<ChartOptions> bars = new ArrayList<>();
    /**
     * Holds the caller's Rect object itself, so setHeight and setWidth change the caller's Rect as
     * well.
     */
    private final Rect area;

    public GraphPanel(Rect location) {
        this.area = location;
        initDrawable();
    }

    /**
     * Returns the stored Float widened to double, or 0 when the key is absent.
     */
    private double findValue(String key) {
        if (this.floatValues.containsKey(key)) {
            return this.floatValues.get(key).floatValue();
        }
        return 0.0d;
    }

    /**
     * Scans every bar for the largest lower bound, starting from 0, so an empty list or all
     * non-positive bounds give 0. Example: bounds 12.5, 40 and 7 give 40; drawBars then scales
     * against 40·100/90 ≈ 44.4, so the tallest bar fills 90% of the plot height.
     */
    private double maxBarValue() throws Exception {
        try {
            Iterator<ChartOptions> it = this.bars.iterator();
            double max = 0.0d;
            while (it.hasNext()) {
                ChartOptions bar = it.next();
                if (bar.getLowerBound() > max) {
                    max = bar.getLowerBound();
                }
            }
            return max;
        } catch (Exception e) {
            throw new Exception("Function GetMaxVolume clsGraphPanel " + e.getMessage());
        }
    }

    /**
     * Same scan over record volumes as a long, starting from 0; drawEntries bases its column
     * heights on this maximum.
     */
    private long maxEntryValue() throws Exception {
        try {
            Iterator<VolumeStats> it = this.entries.iterator();
            long max = 0;
            while (it.hasNext()) {
                VolumeStats entry = it.next();
                if (entry.getVolume() > max) {
                    max = entry.getVolume();
                }
            }
            return max;
        } catch (Exception e) {
            throw new Exception("Function GetMaxVolume clsGraphPanel " + e.getMessage());
        }
    }

    /**
     * Gives ascending order by average. The explicit zero branches make 0.0 and -0.0 compare
     * equal, because == treats them as equal, whereas Double.compare alone would put -0.0 first.
     * Zero otherwise sorts after negatives and before positives.
     */
    private int compareEntries(VolumeStats stats, VolumeStats entry2) {
        if (stats.getAverage() == 0.0d) {
            if (entry2.getAverage() == 0.0d) {
                return 0;
            }
            return entry2.getAverage() > 0.0d ? -1 : 1;
        }
        if (entry2.getAverage() == 0.0d && stats.getAverage() > 0.0d) {
            return 1;
        }
        if (entry2.getAverage() == 0.0d && stats.getAverage() < 0.0d) {
            return -1;
        }
        int compare = Double.compare(stats.getAverage(), entry2.getAverage());
        return compare != 0 ? compare : Double.compare(stats.getAverage(), entry2.getAverage());
    }

    /**
     * Builds a dark top-to-bottom gradient; setShape(0) is GradientDrawable.RECTANGLE, and the
     * radius applies only to radial gradients, while drawBars later sets type 0, which is linear.
     */
    private void initDrawable() {
        this.gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.argb(255, 50, 50, 50), Color.argb(255, 40, 40, 40)});
        this.gradient.setShape(0);
        this.gradient.setGradientRadius((float) (Math.sqrt(2.0d) * 60.0d));
    }

    /**
     * Appends a new record with no duplicate-price check and no sort; updateEntry is the path that
     * merges and keeps order. The price field stores the volume minus total minus count. Example:
     * volume 1000, count 300 and total 450 store 250.
     */
    public void addEntry(double price, long setVolume, long entry1, long entry2) throws Exception {
        try {
            VolumeStats entry = new VolumeStats();
            entry.setAverage(price);
            entry.setVolume(setVolume);
            if (setVolume > this.maxTime) {
                this.maxTime = setVolume;
            }
            entry.setCount(entry1);
            entry.setTotal(entry2);
            entry.setPrice(((entry.getVolume() - entry.getTotal()) - entry.getCount()));
            this.entries.add(entry);
        } catch (Exception e) {
            throw new Exception("Sub Add clsGraphPanel " + e.getMessage());
        }
    }

    /**
     * The start value becomes the lower bound, which drawBars uses for bar height and for the
     * percentage note; value becomes the upper bound, whose sign picks the bar color.
     */
    public void addBar(String interval, double start, double value) throws Exception {
        try {
            ChartOptions bar = new ChartOptions();
            bar.setTitle(interval);
            bar.setLowerBound(start);
            bar.setUpperBound(value);
            if (start > this.maxTime) {
                this.maxTime = (long) start;
            }
            this.bars.add(bar);
        } catch (Exception e) {
            throw new Exception("Sub Add clsGraphPanel " + e.getMessage());
        }
    }

    /**
     * Empties only the records; bars, title, markers and the running maximum are kept.
     */
    public void clearEntries() {
        this.entries.clear();
    }

    /**
     * Resets both lists, the title to "" (so the empty-state message is blank), both markers to
     * 99999.99, and lastValue and baseline to 0; baseValue and the color fields are left
     * unchanged.
     */
    public void clear() {
        if (this.entries != null) {
            this.entries.clear();
        }
        if (this.bars != null) {
            this.bars.clear();
        }
        this.title = "";
        this.maxTime = 0L;
        this.lowMarker = 99999.99d;
        this.highMarker = 99999.99d;
        this.lastValue = 0.0d;
        this.baseline = 0.0d;
    }

    /**
     * Draws a header strip, a bottom axis line and, for each record, a dark background column with
     * three fills rising from the plot bottom: full volume in barColor, total plus count, then
     * count alone. The later fills are drawn over the earlier ones, so smaller sub-amounts appear
     * as lower bands. Price labels go below the columns and volume notes above them.
     */
    public void drawEntries(Canvas offscreenCanvas, Paint paint) throws Exception {
        paint.setStyle(Paint.Style.FILL);
        Rect bounds = new Rect();
        try {
            label_2:
            {
                ArrayList<BinParams> binRenderList = new ArrayList<>();
                paint.setTextSize(this.textSize);
                paint.setFakeBoldText(true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(this.textColor);
                Rect rect = new Rect();
                // The height of "I" at the current size serves as the text height for the header
                // strip and for vertical offsets.
                paint.getTextBounds("I", 0, 1, rect);
                int headerHeight = rect.height();
                Rect headerRect = new Rect(this.area.left, this.area.top, this.area.width(), this.area.top + headerHeight);
                offscreenCanvas.drawRect(headerRect, paint);
                paint.setTextSize(this.textSize);
                paint.setFakeBoldText(false);
                // The plot is inset 5 px on each side and leaves the header height plus 30 px at
                // the bottom for price labels.
                Rect plotArea = new Rect(this.area.left + 5, this.area.top + headerHeight + 1, this.area.right - 5, (this.area.bottom - headerHeight) - 30);
                this.barTopY = this.area.top + headerHeight + 5;
                this.barBottomY = (this.area.bottom - headerHeight) - 50;
                paint.setColor(this.gridColor);
                paint.setStyle(Paint.Style.STROKE);
                offscreenCanvas.drawLine(plotArea.left, plotArea.bottom, plotArea.right, plotArea.bottom, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER);
                // With n records and plot width W, gap = W/(3n) and barWidth = W/(n+1) − gap,
                // capped at 120. Example: W 600 and 4 records give gap 50 and barWidth 70; the
                // extent is 70·4+50·3 = 430, so startX = (600−430)/2 = 85 and the group is
                // centered.
                int gap = this.entries.size() > 0 ? (plotArea.width() / (this.entries.size() * 3)) : 0;
                int barWidth = (plotArea.width() / (this.entries.size() + 1)) - gap;
                if (barWidth > 120) {
                    barWidth = 120;
                }
                // Integer math inflates the maximum by 100/90 so the tallest column reaches 90% of
                // the plot height. Example: a maximum of 900 becomes 1000, and a volume of 900 is
                // then drawn at 90%.
                long maxVolume = (maxEntryValue() * 100) / 90;
                float extentWidth = (barWidth * this.entries.size()) + (gap * (this.entries.size() - 1));
                int startX = (int) ((plotArea.width() - extentWidth) / 2.0f);
                int currentX = plotArea.left + startX;
                // With no records, only the status message is drawn at (1,1); breaking out of the
                // labeled block skips the columns but still reaches the border drawing.
                if (this.entries.size() <= 0) {
                    String message = "";
                    if (!(this.title == null || this.title.equals(""))) {
                        message = this.loadFailed && !this.hasData ? this.title + " - No Information!" : this.loadFailed ? this.title + " - Load fail retry agian..." : this.title + " - Loading...";
                    }
                    paint.setColor(this.neutralColor);
                    paint.setTextSize(this.textSize);
                    paint.setFakeBoldText(true);
                    offscreenCanvas.drawText(message, 1.0f, 1.0f, paint);
                    break label_2;
                }
                // Without a maximum the percentages are not recomputed and carry over from the previous step.
                double heightPercent = 0.0d;
                int counter = 0;
                boolean labelsDrawn = false;
                for (VolumeStats stats : this.entries) {
                    paint.setColor(this.textColor);
                    Rect barOutline = new Rect(currentX, this.barTopY + 1, currentX + barWidth, this.barBottomY - 1);
                    paint.setStyle(Paint.Style.FILL);
                    offscreenCanvas.drawRect(barOutline, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(this.barColor);
                    // Converts a volume percentage into a top y. Example: plot height 200,
                    // maxVolume 1000 and volume 450 give 45%, topY 55, top offset 110 px, and a 90
                    // px column.
                    if (maxVolume > 0) {
                        heightPercent = (float) (stats.getVolume() * 100) / maxVolume;
                    }
                    double topY = 100.0d - heightPercent;
                    double lifted = plotArea.top + ((int) ((plotArea.height() * topY) / 100.0d));
                    Rect topRegion = new Rect(currentX, (int) lifted, currentX + barWidth, plotArea.bottom);
                    paint.setStyle(Paint.Style.FILL);
                    offscreenCanvas.drawRect(topRegion, paint);
                    // Records the column's x and a y one text height above the volume column's
                    // top, so the volume note can be placed after all columns are drawn.
                    binRenderList.add(new BinParams(currentX, ((int) lifted) - headerHeight + 2, stats.getVolume()));
                    // With labels switched on, the two sub-bands get the highlight and accent
                    // colors; otherwise they blend into barColor.
                    if (getActiveSeries().getShowLabels() == ToggleOption.Yes) {
                        paint.setColor(this.highlightColor);
                    } else {
                        paint.setColor(this.barColor);
                    }
                    // topY is reused here to hold the percentage for total plus count, and bottomY
                    // then holds its complement as the gap above that band.
                    if (maxVolume > 0) {
                        topY = (float) ((stats.getTotal() + stats.getCount()) * 100) / maxVolume;
                    }
                    double bottomY = 100.0d - topY;
                    topRegion = new Rect(currentX, (int) (plotArea.top + ((int) ((plotArea.height() * bottomY) / 100.0d))), currentX + barWidth, plotArea.bottom);
                    paint.setStyle(Paint.Style.FILL);
                    offscreenCanvas.drawRect(topRegion, paint);
                    if (getActiveSeries().getShowLabels() == ToggleOption.Yes) {
                        paint.setColor(this.accentColor);
                    } else {
                        paint.setColor(this.barColor);
                    }
                    if (maxVolume > 0) {
                        bottomY = (float) (stats.getCount() * 100) / maxVolume;
                    }
                    heightPercent = 100.0d - bottomY;
                    topRegion = new Rect(currentX, (int) (plotArea.top + ((int) ((plotArea.height() * heightPercent) / 100.0d))), currentX + barWidth, plotArea.bottom);
                    paint.setStyle(Paint.Style.FILL);
                    offscreenCanvas.drawRect(topRegion, paint);
                    // Six or more records shrink the label text by 5 points.
                    if (this.entries.size() < 6) {
                        paint.setTextSize(this.textSize);
                    } else {
                        paint.setTextSize(this.textSize - 5.0f);
                    }
                    // Color precedence: a zero average, or no reference price at all, gives
                    // neutral; then exact matches on the low or high marker; then a comparison
                    // against baseValue if it is set, otherwise against baseline.
                    if (stats.getAverage() == 0.0d || (this.baseline == 0.0d && getBaseValue() == 0.0d)) {
                        paint.setColor(this.neutralColor);
                    } else if (stats.getAverage() == this.lowMarker) {
                        paint.setColor(this.minColor);
                    } else if (stats.getAverage() == this.highMarker) {
                        paint.setColor(this.maxColor);
                    } else if (getBaseValue() != 0.0d) {
                        paint.setColor(pickColor(this.baseValue, stats.getAverage()));
                    } else {
                        paint.setColor(pickColor(this.baseline, stats.getAverage()));
                    }
                    // The unformatted average is parsed back from text for the exact "[Last]"
                    // comparison, so rounding in the displayed label does not affect the match.
                    String rawValue = Double.toString(stats.getAverage());
                    String labelValue = ValueFormatter.formatNumber(stats.getAverage(), 2, 0.0d);
                    paint.getTextBounds(labelValue, 0, labelValue.length(), bounds);
                    int labelY = plotArea.bottom + bounds.height() + 10;
                    int labelWidth = bounds.width() + 10;
                    int labelTop = 0;
                    // Picks a layout by width. If twice the bar width exceeds the label width plus
                    // 10, every column is labeled on one row. If five bar widths fit, labels
                    // alternate between two rows 12 px apart. If ten fit, only even columns are
                    // labeled, again on alternating rows. Otherwise the column gets no label.
                    // Example: barWidth 20 and label 50 wide gives 40 < 60 but 100 > 65, so
                    // alternating rows.
                    if (barWidth * 2 > labelWidth) {
                        offscreenCanvas.drawText(labelValue, currentX + (barWidth / 2), labelY, paint);
                        labelTop = 1;
                    } else if (barWidth * 5 > bounds.width() + 15) {
                        if (counter % 2 == 0) {
                            offscreenCanvas.drawText(labelValue, currentX + (barWidth / 2), labelY, paint);
                            if (Double.parseDouble(rawValue) == this.lastValue) {
                                offscreenCanvas.drawText("[Last]", currentX + (barWidth / 2), labelY + bounds.height(), paint);
                            }
                        } else {
                            offscreenCanvas.drawText(labelValue, currentX + (barWidth / 2), labelY + 12, paint);
                            if (Double.parseDouble(rawValue) == this.lastValue) {
                                offscreenCanvas.drawText("[Last]", currentX + (barWidth / 2), (labelY + 12) + bounds.height(), paint);
                            }
                        }
                        labelTop = 1;
                    } else if (barWidth * 10 > bounds.width() + 15) {
                        if (counter % 4 == 0) {
                            offscreenCanvas.drawText(labelValue, currentX + (barWidth / 2), labelY, paint);
                            if (Double.parseDouble(rawValue) == this.lastValue) {
                                offscreenCanvas.drawText("[Last]", currentX + (barWidth / 2), labelY + bounds.height(), paint);
                            }
                            labelTop = 1;
                        } else if (counter % 2 == 0) {
                            offscreenCanvas.drawText(labelValue, currentX + (barWidth / 2), labelY + 12, paint);
                            if (Double.parseDouble(rawValue) == this.lastValue) {
                                offscreenCanvas.drawText("[Last]", currentX + (barWidth / 2), (labelY + 12) + bounds.height(), paint);
                            }
                            labelTop = 1;
                        }
                    }
                    // Volume notes are drawn only if at least one price label was drawn.
                    if (labelTop != 0) {
                        labelsDrawn = true;
                    }
                    // Stores the right x edge of the last drawn band on the record.
                    stats.setLevel(topRegion.right);
                    currentX += gap + barWidth;
                    counter++;
                }
                if (labelsDrawn) {
                    Rect noteBounds = new Rect();
                    String noteValue = "0";
                    // Each note shows the column's volume formatted with no decimals, in white,
                    // centered over the column, with a 10 px tick below it starting 5 px under the
                    // note baseline.
                    for (BinParams entry : binRenderList) {
                        if (this.mode == TradeMarket.eSet) {
                            noteValue = Double.toString(entry.getWeight());
                        } else if (this.mode == TradeMarket.eTfex) {
                            noteValue = Double.toString(entry.getWeight());
                        }
                        noteValue = ValueFormatter.formatNumber(noteValue, 0, 0);
                        paint.getTextBounds(noteValue, 0, noteValue.length(), noteBounds);
                        int textX = ((entry.getStart() + (barWidth / 2)));
                        Rect textBounds = new Rect((textX - ((noteBounds.width() / 2) + 3)), (entry.getEnd() - 20), ((noteBounds.width() / 2) + textX + 3), entry.getEnd() + 5);
                        paint.setColor(-1);
                        offscreenCanvas.drawText(noteValue, textX, entry.getEnd(), paint);
                        offscreenCanvas.drawLine(textX, textBounds.bottom, textX, textBounds.bottom + 10, paint);
                    }
                }
                binRenderList.clear();
            }
            // Stroked after the labeled block, so the border also appears in the empty-state case.
            if (this.borderColor != 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(this.borderColor);
                offscreenCanvas.drawRect(this.area, paint);
            }
        } catch (Exception e) {
            throw new Exception("Sub Draw clsGraphPanel " + e.getMessage());
        }
    }

    /**
     * Fills the whole area with textColor, outlines the plot and rules nine horizontal grid lines
     * at tenths of its height. For each bar it draws a dark background column, redraws the grid
     * lines across it, then fills a colored bar whose height is proportional to the lower bound,
     * with the title below. Percentage notes and the bottom gradient strip come last.
     */
    public void drawBars(Canvas offscreenCanvas, Paint paint) throws Exception {
        try {
            label_4:
            {
                Paint mainpaint = paint;
                ArrayList<BinParams> binRenderList = new ArrayList<>();
                mainpaint.setTextSize(this.textSize);
                mainpaint.setFakeBoldText(true);
                mainpaint.setStyle(Paint.Style.FILL);
                mainpaint.setColor(this.textColor);
                Rect rect = new Rect();
                mainpaint.getTextBounds("I", 0, 1, rect);
                int TextHeight = rect.height();
                // Unlike drawEntries, this rectangle spans the full area, so it paints the panel
                // background.
                Rect headerRect = new Rect(this.area.left, this.area.top, this.area.right, this.area.bottom);
                offscreenCanvas.drawRect(headerRect, mainpaint);
                mainpaint.setTextSize(this.textSize);
                mainpaint.setFakeBoldText(false);
                Rect drawArea = new Rect(this.area.left + 5, this.area.top + TextHeight + 1, this.area.right - 5, (this.area.bottom - TextHeight) - 30);
                this.barTopY = this.area.top + TextHeight + 5;
                this.barBottomY = (this.area.top + this.area.height()) - TextHeight;
                this.barBottomY -= 50;
                mainpaint.setColor(this.gridColor);
                mainpaint.setStyle(Paint.Style.STROKE);
                offscreenCanvas.drawRect(drawArea, mainpaint);
                int Left = drawArea.left + 1;
                int Right = drawArea.right - 1;
                int i;
                mainpaint.setStyle(Paint.Style.STROKE);
                mainpaint.setColor(this.gridColor);
                for (i = 1; i <= 9; i++) {
                    // The height is divided by 10 in integer math, so spacing rounds down.
                    // Example: a height of 205 gives 20 px steps, and the ninth line sits at
                    // top+180.
                    float y = (float) (drawArea.top + ((drawArea.height() / 10) * i));
                    offscreenCanvas.drawLine((float) Left, y, (float) Right, y, mainpaint);
                }
                mainpaint.setStyle(Paint.Style.FILL);
                mainpaint.setPathEffect(null);
                mainpaint.setTextAlign(Paint.Align.CENTER);
                int gap = this.bars.size() > 0 ? (drawArea.width() / (this.bars.size() * 3)) : 0;
                int BarWidth = (drawArea.width() / (this.bars.size() + 1)) - gap;
                if (BarWidth > 120) {
                    BarWidth = 120;
                }
                double maxVolume = (maxBarValue() * 100.0d) / 90.0d;
                float totalWidth = (this.bars.size() * BarWidth) + ((this.bars.size() - 1) * gap);
                int startX = (int) ((drawArea.width() - totalWidth) / 2.0f);
                int currentX = drawArea.left + startX;
                boolean DrawNote = false;
                if (this.bars.size() <= 0) {
                    String message = "";
                    if (!(this.title == null || this.title.equals(""))) {
                        message = this.loadFailed && !this.hasData ? this.title + " - No Information!" : this.loadFailed ? this.title + " - Load fail retry agian..." : this.title + " - Loading...";
                    }
                    mainpaint.setColor(this.neutralColor);
                    mainpaint.setTextSize(this.textSize);
                    mainpaint.setFakeBoldText(true);
                    offscreenCanvas.drawText(message, 1.0f, 1.0f, mainpaint);
                    break label_4;
                }
                for (ChartOptions bar : this.bars) {
                    Rect rectBar = new Rect(currentX, this.barTopY + 1, currentX + BarWidth, this.barBottomY - 1);
                    mainpaint.setPathEffect(null);
                    mainpaint.setStyle(Paint.Style.FILL);
                    mainpaint.setColor(this.textColor);
                    offscreenCanvas.drawRect(rectBar, mainpaint);
                    Left = rectBar.left - 1;
                    Right = rectBar.right + 1;
                    mainpaint.setColor(this.gridColor);
                    mainpaint.setStyle(Paint.Style.STROKE);
                    // The grid is drawn again over the column background so the lines stay visible
                    // through it.
                    for (i = 1; i <= 9; i++) {
                        float y = (float) (drawArea.top + ((drawArea.height() / 10) * i));
                        offscreenCanvas.drawLine((float) Left, y, (float) Right, y, mainpaint);
                    }
                    mainpaint.setStyle(Paint.Style.FILL);
                    // A positive upper bound gives upColor, a negative one downColor, and zero
                    // neutralColor.
                    if (bar.getUpperBound() > 0.0d) {
                        mainpaint.setColor(this.upColor);
                    } else if (bar.getUpperBound() < 0.0d) {
                        mainpaint.setColor(this.downColor);
                    } else {
                        mainpaint.setColor(this.neutralColor);
                    }
                    // height is the empty space above the bar. Example: plot height 300, largest
                    // lower bound 45 (maxVolume 50) and lower bound 20 give 40%, so height =
                    // 300·60/100 = 180 and the bar is 120 px tall, ending at the plot bottom.
                    int height = (int) ((drawArea.height() * (100.0d - ((bar.getLowerBound() * 100.0d) / maxVolume))) / 100.0d);
                    rectBar = new Rect(currentX, drawArea.top + height, currentX + BarWidth, (drawArea.top + height) + (drawArea.height() - height));
                    mainpaint.setStyle(Paint.Style.FILL);
                    offscreenCanvas.drawRect(rectBar, mainpaint);
                    // The note y repeats the bar-top offset minus one text height plus 2, which
                    // places it just above the bar; its weight is the lower bound.
                    binRenderList.add(new BinParams(currentX, ((int) (((double) drawArea.top) + (((double) ((int) ((drawArea.height() * (100.0d - ((bar.getLowerBound() * 100.0d) / maxVolume))) / 100.0d))) - ((double) ((int) (((double) TextHeight) * 1.0d)))))) + 2, bar.getLowerBound()));
                    // Fifteen or more bars shrink the title text by 2 points.
                    if (this.bars.size() < 15) {
                        mainpaint.setTextSize(this.textSize);
                    } else {
                        mainpaint.setTextSize(this.textSize - 2.0f);
                    }
                    // The bar title is formatted with zero decimals and drawn in labelColor, half
                    // a text size above the bottom of area.
                    String labelValue = ValueFormatter.formatNumber(bar.getTitle(), 0);
                    mainpaint.getTextBounds(labelValue, 0, labelValue.length(), rect);
                    float y2 = ((float) this.area.bottom) - ((float) ((int) (this.textSize * 0.5f)));
                    mainpaint.setColor(this.labelColor);
                    offscreenCanvas.drawText(labelValue, ((float) currentX) + ((float) (BarWidth / 2)), y2, mainpaint);
                    currentX += gap + BarWidth;
                    DrawNote = true;
                }
                mainpaint.setPathEffect(null);
                if (DrawNote) {
                    rect = new Rect();
                    mainpaint.setTextSize(this.textSize);
                    for (BinParams params : binRenderList) {
                        // Each note is the lower bound with two decimals plus "%", drawn in white
                        // with its baseline half a text size below the stored y.
                        String labelValue = ValueFormatter.formatNumber(params.getWeight(), 2) + "%";
                        mainpaint.getTextBounds(labelValue, 0, labelValue.length(), rect);
                        Left = (params.getStart() + (BarWidth / 2));
                        mainpaint.setStyle(Paint.Style.FILL);
                        mainpaint.setColor(-1);
                        offscreenCanvas.drawText(labelValue, (float) Left, ((float) params.getEnd()) + (this.textSize * 0.5f), mainpaint);
                    }
                }
                binRenderList.clear();
            }
            // The strip spans the full width of area at the bottom, with a height of a tenth of
            // textSize truncated to int; it is drawn outside the labeled block, so it also appears
            // in the empty state. save and restore keep the canvas matrix unchanged.
            this.gradient.setBounds(this.area.left, this.area.bottom - ((int) (((double) this.textSize) * 0.1d)), this.area.right, this.area.bottom);
            offscreenCanvas.save();
            offscreenCanvas.translate(0.0f, 0.0f);
            this.gradient.setGradientType(0);
            this.gradient.draw(offscreenCanvas);
            offscreenCanvas.restore();
            if (this.borderColor != 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(this.borderColor);
                offscreenCanvas.drawRect(this.area, paint);
            }
        } catch (Exception e2) {
            throw new Exception("Sub Draw clsGraphPanel " + e2.getMessage());
        }
    }

    /**
     * Returns upColor when value2 is above value1, downColor when below, and neutralColor when
     * they are equal or either is NaN, since both comparisons are then false.
     */
    public int pickColor(double value1, double value2) {
        if (value2 > value1) {
            return this.upColor;
        }
        if (value2 < value1) {
            return this.downColor;
        }
        return this.neutralColor;
    }

    public void sortEntries() {
        Collections.sort(this.entries, (obj, obj2) -> GraphPanel.this.compareEntries(obj, obj2));
    }

    /**
     * Searches linearly for the first record whose average equals price exactly and adds the new
     * amounts into it; the price field grows by volume minus count minus total. Example:
     * 1000/300/450 with stored 250, updated by 200/50/100, becomes 1200/350/550 with 300. If no
     * record matches, the record is appended and the whole list re-sorted. The list stays ordered
     * only if entries added earlier through addEntry were also sorted.
     */
    public void updateEntry(double price, long setVolume, long entry1, long entry2) throws Exception {
        try {
            boolean Add = false;
            int i = 0;
            Iterator<VolumeStats> it = this.entries.iterator();
            while (it.hasNext()) {
                VolumeStats stats = it.next();
                if (stats.getAverage() == price) {
                    stats.setVolume(stats.getVolume() + setVolume);
                    if (stats.getVolume() > this.maxTime) {
                        this.maxTime = stats.getVolume();
                    }
                    stats.setCount(stats.getCount() + entry1);
                    stats.setTotal(stats.getTotal() + entry2);
                    stats.setPrice(((double) ((setVolume - entry1) - entry2)) + stats.getPrice());
                    // Writes back the same object at its index; the list's contents do not change.
                    this.entries.set(i, stats);
                    Add = true;
                    break;
                }
                i++;
            }
            if (Add) {
                return;
            }
            else
            {
                addEntry(price, setVolume, entry1, entry2);
                Collections.sort(this.entries, (obj, obj2) -> GraphPanel.this.compareEntries(obj, obj2));
            }

        } catch (Exception e) {
            throw new Exception("Sub Update clsGraphPanel " + e.getMessage());
        }

    }

    /**
     * drawEntries calls this once per record to read the label setting.
     */
    public SeriesSettings getActiveSeries() {
        if (this.mode == TradeMarket.eSet) {
            return this.setSeries;
        }
        if (this.mode == TradeMarket.eTfex) {
            return this.tfexSeries;
        }
        return null;
    }

    public double getBaseValue() {
        return this.baseValue;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Markers are matched with == against averages, so they must equal a record's price exactly
     * for the min or max color to apply.
     */
    public void setLowMarker(double lowMarker) {
        this.lowMarker = lowMarker;
    }

    public void setHighMarker(double highMarker) {
        this.highMarker = highMarker;
    }

    /**
     * Moves the bottom of the shared area so its height becomes New; the change takes effect on
     * the next draw.
     */
    public void setHeight(int New) {
        Rect temp = this.area;
        temp.bottom = this.area.top + New;
    }

    public void setBaseValue(double value) {
        this.baseValue = value;
    }

    public void setLastValue(double value) {
        this.lastValue = value;
    }

    /**
     * A zero baseline triggers a lookup of floatValues by the current title, storing the result
     * (or 0 when no entry exists) as baseValue, so setTitle must come first; a non-zero baseline
     * leaves baseValue unchanged. drawEntries prefers baseValue whenever it is non-zero.
     */
    public void setBaseline(double baseline) {
        this.baseline = baseline;
        if (baseline == 0.0d) {
            setBaseValue(findValue(getTitle()));
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Moves the right edge of the shared area so its width becomes New.
     */
    public void setWidth(int New) {
        Rect temp = this.area;
        temp.right = this.area.left + New;
    }
}
