/*
 * Draws a table with an optional header directly onto an Android Canvas, and turns touches into
 * scrolling, drag reports and cell clicks. Columns are added first as width percentages, and
 * sub-item templates are registered next. reload then builds rowCount rows, copies the templates
 * into each row, and starts a background loop that clears cell highlight states about half a
 * second after they change. drawRows paints the rows from scrollOffset and records the first and
 * last row it painted; the loop uses that range to decide whether to call refreshListener for a
 * redraw. Every row height change goes through updateContentHeight and clampScroll, so
 * scrollOffset stays within the content; onTouchEvent, the fling thread and the blink loop all
 * read and write scrollOffset and rows from their own threads.
 */
package app.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import app.auth.AppSession;
import app.format.ValueFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class TableView {
    /**
     * Column specs in display order. Each spec's label is the key used to fetch the matching cell
     * from every row, and its value is the column width in pixels. The list stays null until the
     * first addColumn call.
     */
    private List<LabelSpec> columns;
    /**
     * Rows in display order, created by reload. It is null before the first reload and again after
     * destroy, so most methods that touch rows depend on reload having run.
     */
    private List<GridRow> rows;
    /**
     * Number of rows reload builds. insertRow in reuse mode trims the list back to this size, and
     * in non-reuse mode raises it to the new list size.
     */
    private int rowCount;
    /**
     * Horizontal multiplier applied to left and width in initLayout and to the x edges of cell
     * overrides. drawRows also uses it as the pixel gap between a cell's text and its name suffix.
     */
    private float scale;
    public boolean scrollEnabled;
    private boolean hasHeader;
    private float rowHeight;
    private float textSize;
    private boolean disposed;
    private ChartListener refreshListener;
    /**
     * Height multiple of an expanded row. Only values above 1 let selectRow expand rows, and
     * exactly 1 makes drawRows mark the selection with a grey band instead of the blue dot.
     */
    private float expandFactor;
    /**
     * Holds the controlHeight argument, which is the number of body rows that initLayout sizes the
     * bounds for.
     */
    private int reservedRows;
    private ClickListener clickListener;
    public String title;
    public boolean showRowBorder;
    /**
     * Index of the selected row, or -1 for none. Only selectRow range-checks a new value before
     * storing it.
     */
    public int selectedRow;
    public boolean showSelectionMarker;
    private SubClickListener subClickListener;
    private int borderColor;
    public int outlineColor;
    public int backgroundColor;
    /**
     * Label of the column whose cell text serves as the row key. While it is empty, setKeyValue,
     * clearRow and insertRow leave the key map alone.
     */
    public String keyColumn;
    public boolean visible;
    public int footerLineColor;
    /**
     * Sub-item templates by key. applyCellOverrides copies them into a row only when reload or a
     * non-reuse insertRow creates that row.
     */
    private Hashtable<String, ChartItem> cellOverrides;
    private GridRowListener scrollListener;
    /**
     * Maps a row's key text to its row index. setKeyValue fills it; clearRow, clearAllText and the
     * reuse trim in insertRow remove entries.
     */
    private Map<String, Integer> rowIndexByKey;
    /**
     * True while reload replaces the rows, which makes the blink loop skip that pass.
     */
    private boolean updating;
    /**
     * Fraction of a line's height left below the text baseline. For a 40 px header row, the label
     * baseline sits 40 - 10 = 30 px below the top.
     */
    private float baselineRatio;
    /**
     * Screen y of the first row's top edge. It equals bodyBounds.top when unscrolled and becomes
     * smaller as the content scrolls up; clampScroll pulls it back whenever it ends up below
     * bodyBounds.top.
     */
    private float scrollOffset;
    /**
     * Sum of scale*rowHeight over all rows, kept only while scrolling is enabled. canScroll and
     * clampScroll compare it with the body height.
     */
    private float contentHeight;
    /**
     * Places the table in layout units through initLayout: left and width are multiplied by scale,
     * and top by rowHeight. expandFactor 1 keeps rows from expanding.
     */
    public TableView(String title,
                     float left,
                     float top,
                     float width,
                     float rowHeight,
                     float scale,
                     float textSize,
                     int rowsCount,
                     int controlHeight,
                     boolean hasHeader,
                     boolean scrollEnabled)
    {
        this.columns = null;
        this.rows = null;
        this.rowIndexByKey = null;
        this.disposed = false;
        this.expandFactor = 1.0f;
        this.reservedRows=0;
        this.title = "";
        this.showRowBorder = false;
        this.selectedRow =-1;
        this.showSelectionMarker =true;
        this.borderColor = Color.rgb(50, 50,50);
        this.outlineColor = Color.TRANSPARENT;
        this.backgroundColor = Color.rgb(20, 20,20);
        this.keyColumn = "";
        this.visible = true;
        this.footerLineColor = Color.TRANSPARENT;
        this.cellOverrides= null;
        this.updating=false;
        this.baselineRatio =0.25f;
        this.scrollOffset=0;
        this.contentHeight =0;
        this.firstVisibleRow=0;
        this.lastVisibleRow=0;
        this.scrollStopped=false;
        this.dragThreshold=0;
        this.isDragging=false;
        initLayout(title,left,top,width,rowHeight,scale,textSize,rowsCount,controlHeight,hasHeader,scrollEnabled);
    }
    /**
     * Same layout-unit placement as the first constructor, but the caller chooses expandFactor, so
     * values above 1 let selected rows expand.
     */
    public TableView(String title,
                     float left,
                     float top,
                     float width,
                     float rowHeight,
                     float scale,
                     float textSize,
                     int rowsCount,
                     int controlHeight,
                     boolean hasHeader,
                     boolean scrollEnabled,
                     float expandFactor)
    {
        this.columns = null;
        this.rows = null;
        this.rowIndexByKey=null;
        this.disposed = false;
        this.reservedRows=0;
        this.title = "";
        this.showRowBorder = false;
        this.selectedRow =-1;
        this.showSelectionMarker =true;
        this.borderColor = Color.rgb(50, 50,50);
        this.outlineColor = Color.TRANSPARENT;
        this.backgroundColor = Color.rgb(20, 20,20);
        this.keyColumn = "";
        this.visible = true;
        this.footerLineColor = Color.TRANSPARENT;
        this.cellOverrides= null;
        this.updating=false;
        this.baselineRatio =0.25f;
        this.scrollOffset=0f;
        this.contentHeight =0f;
        this.firstVisibleRow=0;
        this.lastVisibleRow=0;
        this.scrollStopped=false;
        this.dragThreshold=0;
        this.isDragging=false;
        this.expandFactor = expandFactor;
        initLayout(title,left,top,width,rowHeight,scale,textSize,rowsCount,controlHeight,hasHeader,scrollEnabled);
    }
    /**
     * Takes rect as pixel bounds without any scaling. When there is a header, the body starts
     * rowHeight below the top, cut to an int.
     */
    public TableView(String title,
                     Rect rect,
                     float rowHeight,
                     float textSize,
                     float scale,
                     int rowsCount,
                     int controlHeight,
                     boolean hasHeader,
                     boolean scrollEnabled,
                     float expandFactor)
    {
        this.columns = null;
        this.rows = null;
        this.rowIndexByKey=null;
        this.disposed = false;
        this.reservedRows=0;
        this.title = "";
        this.showRowBorder = false;
        this.selectedRow =-1;
        this.showSelectionMarker =true;
        this.borderColor = Color.rgb(50, 50,50);
        this.outlineColor = Color.TRANSPARENT;
        this.backgroundColor = Color.rgb(20, 20,20);
        this.keyColumn = "";
        this.visible = true;
        this.footerLineColor = Color.TRANSPARENT;
        this.cellOverrides= null;
        this.updating=false;
        this.baselineRatio =0.25f;
        this.scrollOffset=0f;
        this.contentHeight =0f;
        this.firstVisibleRow=0;
        this.lastVisibleRow=0;
        this.scrollStopped=false;
        this.dragThreshold=0;
        this.isDragging=false;
        this.expandFactor = expandFactor;
        this.title= title;
        this.scrollEnabled = scrollEnabled;
        this.hasHeader = hasHeader;
        this.rowHeight = rowHeight;
        this.textSize = textSize;
        this.rowCount = rowsCount;
        this.reservedRows = controlHeight;
        this.scale = scale;
        this.bounds = rect;
        this.bodyBounds = new Rect(bounds.left, bounds.top + (hasHeader ? (int) rowHeight : 0), bounds.right, bounds.bottom);
    }
    /**
     * Same pixel placement as the previous constructor, but without scale or expandFactor
     * arguments, so both keep their field defaults.
     */
    public TableView(String title,
                     Rect rect,
                     float rowHeight,
                     float textSize,
                     int rowsCount,
                     int controlHeight,
                     boolean hasHeader,
                     boolean scrollEnabled)
    {
        this.columns = null;
        this.rows = null;
        this.rowIndexByKey=null;
        this.disposed = false;
        this.reservedRows=0;
        this.title = "";
        this.showRowBorder = false;
        this.selectedRow =-1;
        this.showSelectionMarker =true;
        this.borderColor = Color.rgb(50, 50,50);
        this.outlineColor = Color.TRANSPARENT;
        this.backgroundColor = Color.rgb(20, 20,20);
        this.keyColumn = "";
        this.visible = true;
        this.footerLineColor = Color.TRANSPARENT;
        this.cellOverrides= null;
        this.updating=false;
        this.baselineRatio =0.25f;
        this.scrollOffset=0f;
        this.contentHeight =0f;
        this.firstVisibleRow=0;
        this.lastVisibleRow=0;
        this.scrollStopped=false;
        this.dragThreshold=0;
        this.isDragging=false;
        this.title= title;
        this.scrollEnabled = scrollEnabled;
        this.hasHeader = hasHeader;
        this.rowHeight = rowHeight;
        this.textSize = textSize;
        this.rowCount = rowsCount;
        this.reservedRows = controlHeight;
        this.bounds = rect;
        this.bodyBounds = new Rect(bounds.left, bounds.top + (hasHeader ? (int) rowHeight : 0), bounds.right, bounds.bottom);
    }
    /**
     * Full table area including the header. The background, outline, header separator and footer
     * line are drawn against it, and taps outside it are ignored.
     */
    private Rect bounds;
    /**
     * Area the rows are clipped to and scroll within. It is bounds minus the header row when there
     * is one.
     */
    private Rect bodyBounds;

    /**
     * Converts layout units to pixel rects. Example: left 0, top 2, width 100, scale 3.6,
     * rowHeight 40, controlHeight 5 and a header give a height of 240. That yields bounds (0, 80,
     * 360, 321) and a body starting at y 120, and both rects include the extra pixel at the
     * bottom.
     */
    private void initLayout(String title, float left, float top, float width, float rowHeight, float scale,
                            float textSize, int rowsCount, int controlHeight, boolean hasHeader,
                            boolean scrollEnabled) {
        this.title = title;
        this.scrollEnabled = scrollEnabled;
        this.hasHeader = hasHeader;
        this.rowHeight = rowHeight;
        this.textSize = textSize;
        this.rowCount = rowsCount;
        this.reservedRows = controlHeight;
        this.scale = scale;
        //header plus the visible rows.
        float _height = (hasHeader ? rowHeight : 0.0F) + rowHeight * controlHeight;
        int _right = (int) (left * scale + width * scale);
        this.bounds = new Rect((int) (this.scale * left), (int) (top * this.rowHeight), _right,
                (int) (this.rowHeight * top + _height + 1.0F));
        this.bodyBounds = new Rect((int) (left * this.scale), (int) (top * this.rowHeight) + (hasHeader ? (int) this.rowHeight : 0),
                _right, (int) (top * this.rowHeight + _height + 1.0F));
    }

    /**
     * Runs BlinkTask. The first reload creates it once, and it ends when destroy sets disposed.
     */
    private Thread blinkThread;
    /**
     * Every 300 ms, returns highlighted cells and expanded-row sub-items to state 0 once more than
     * 500 ms have passed since their last change, so a highlight lasts roughly 500 to 800 ms.
     * Example: a cell changed at t=1000 is reset by the first pass after t=1500.
     */
    private class BlinkTask implements Runnable {
        @Override public void run() {
            while (!disposed) {
                try {
                    boolean _refresh = false;
                    long _currTime = System.currentTimeMillis();
                    // Skips the pass while reload is replacing the rows list underneath it.
                    if (updating==false) {
                        _refresh = false;
                        // Counts rows in iteration order, so the index matches the range drawRows
                        // recorded.
                        int _x2 = 0;
                        for (GridRow _row : rows) {
                            boolean _changed = false;
                            for (LabelSpec _lSpec : columns) {
                                Cell _cell = _row.getState(_lSpec.label);
                                if (_cell.visible) {
                                    if (_cell.getState()!= 0 && _cell.lastChanged + 500 < _currTime) {
                                        _cell.setState(0);
                                        _changed = true;
                                    }
                                }
                            }
                            // Sub-items are only checked on expanded rows, because only expanded
                            // rows draw them.
                            if (_row.scale > 1) {
                                for (Map.Entry<String, ChartItem> _entry : _row.cells.entrySet()) {
                                    if (_entry.getValue().visible) {
                                        if (_entry.getValue().getState() != 0 && _entry.getValue().lastUpdate + 500 < _currTime) {
                                            _entry.getValue().setState(0);
                                            _changed=true;
                                        }
                                    }
                                }
                            }
                            // A reset on a row outside the painted range does not trigger a
                            // redraw. That row shows its plain colour the next time it is drawn.
                            if (_changed) {
                                if (isRowVisible(_x2)) {
                                    _refresh = true;
                                }
                            }
                            _x2++;
                        }
                        // At most one refresh callback is made per pass, however many rows
                        // changed.
                        if (_refresh) {
                            if(refreshListener!=null)
                                refreshListener.onItemClicked(TableView.this);
                        }
                    }
                    Thread.sleep(300);
                } catch (Exception ex) {
                    AppSession.logError("trickBlink(" + title + ")", ex);
                }
            }
        }
    }
    /**
     * Changes the header text of the first column whose label matches; an unknown label does
     * nothing. drawHeader skips columns whose text is empty.
     */
    public void setColumnTitle(String item, String value) {
        for (LabelSpec _spec: columns){
            if (_spec.label.equals(item)){
                _spec.text = value;
                break;
            }
        }
    }

    /**
     * Hidden columns draw neither text nor background.
     */
    public void setColumnVisible(String item, boolean visible){
        for (LabelSpec _spec: columns){
            if (_spec.label.equals(item)){
                _spec.visible = visible;
                break;
            }
        }
    }
    /**
     * Computes the width as a percentage of the current bounds width in integer arithmetic.
     * 360*33/100 gives 118 here, where addColumnAligned would give 118.8.
     */
    public void setColumnWidth(String item, int width){
        for (LabelSpec _spec: columns){
            if (_spec.label.equals(item)){
                _spec. value=(int)(this.bounds.width() * width/100);
                break;
            }
        }
    }
    /**
     * Out-of-range indexes leave the selection unchanged. With expandFactor above 1 this toggles:
     * a collapsed row with a non-empty key cell expands, an expanded row collapses, and a
     * collapsed row with an empty key cell is only selected.
     */
    public void selectRow(int rowIndex)
    {
        if (rowIndex > -1&& rowIndex < rows.size())
        {
            selectedRow = rowIndex;
            if (expandFactor>1) {
                if (rows.get(selectedRow).scale == 1.0f) {
                    if (rows.get(selectedRow).getState(keyColumn).label.equals("")==false) {
                        rows.get(selectedRow).scale = expandFactor;
                        // Walks from the current top to find where the selected row now ends.
                        // Example: scrollOffset 120, rowHeight 40, row 5 expanded to 3 ends at
                        // 120+5*40+120 = 440. That is past a body bottom of 321, so scrollOffset
                        // moves by -119 and the row's bottom lines up with the body's bottom.
                        float _cumuHeight = scrollOffset;
                        int _rowCount = rows.size();
                        for (int _x1 = 0; _x1 < _rowCount; _x1++) {
                            _cumuHeight += rows.get(_x1).scale * rowHeight;
                            if (_x1 == selectedRow) {
                                if (_cumuHeight > bodyBounds.bottom) {
                                    scrollOffset += (bodyBounds.bottom - _cumuHeight);
                                    if (scrollListener != null) {
                                        scrollListener.handle(this);
                                    }
                                }
                                break;
                            }
                        }
                    }
                } else {
                    //close
                    rows.get(selectedRow).scale = 1.0f;
                }
                // Recomputes contentHeight and clamps, which can pull the offset back when a
                // collapse leaves empty space under the last row.
                updateContentHeight();
            }
        }
    }
    /**
     * With selectExclusive, collapses the previously selected expanded row before another row is
     * selected. Picking the same row again goes straight to selectRow, which collapses it.
     */
    public void selectRow(int rowIndex, boolean selectExclusive)
    {
        if (selectExclusive){
            if(selectedRow>-1)
                if( rowIndex != selectedRow) {
                    if (expandFactor>1 && rows.get(selectedRow).scale>1) {
                        rows.get(selectedRow).scale = 1.0f;
                    }
                }
        }
        selectRow(rowIndex);
    }
    /**
     * Sets the text colour of that column's cell in every row. drawRows uses this colour except
     * while the cell is in highlight state 1, when it draws white.
     */
    public void setColumnCellColor(String item, int selectedColor) {
        for (GridRow row: rows) {
            row.getState( item).color=selectedColor;
        }
    }
    /**
     * Direction 2 only reverses the current order. Any other value sorts ascending by the column's
     * text read as a number after commas are removed, so "1,250.5" compares as 1250.5.
     * Collections.sort is stable, so rows with equal values keep their relative order.
     */
    public void sortByColumn(final String item, int direction) {
        Comparator _compare = new Comparator<GridRow>() {
            @Override
            public int compare(GridRow m1, GridRow m2) {
                return Double.valueOf(ValueFormatter.toDouble(m1.getState( item).label.replace(",","")))
                        .compareTo(Double.valueOf(ValueFormatter.toDouble(m2.getState( item).label.replace(",",""))));
            }
        };
        if (direction==2) {
            Collections.reverse(rows);
        }else {
            Collections.sort(rows, _compare);
        }

    }
    /**
     * Returns the live cell, so changes to it show on the next draw. An index outside rows throws
     * from List.get.
     */
    public Cell getCell(int rowIndex, String item) {
        return rows.get(rowIndex).getState( item);
    }
    /**
     * Shortcut for addColumnAligned that centres the header label.
     */
    public void addColumn(String item, String title, float width, float fontSizeIncrement,  Paint.Align align) {
        addColumnAligned(item, title, width, fontSizeIncrement, align, Paint.Align.CENTER);
    }
    /**
     * Stores the width in pixels taken from the bounds at this moment: 25 percent of a 360 px
     * table is 90 px, and a later setBounds does not resize it. Text size is the table size plus
     * fontSizeDelta. Columns are drawn left to right in the order they were added.
     */
    public void addColumnAligned(String key, String label, float widthPct, float fontSizeDelta,
                                 Paint.Align valueAlign, Paint.Align labelAlign) {
        try {
            if (this.columns == null) {
                this.columns = new ArrayList<>();
            }
            int _boundWidth = this.bounds.width();
            LabelSpec _lSpec = new LabelSpec(key, _boundWidth);
            _lSpec.text = label;
            _lSpec.value = _boundWidth * widthPct / 100.0F;
            _lSpec.textSize = (textSize + fontSizeDelta);
            _lSpec.valueAlign = valueAlign;
            _lSpec.labelAlign = labelAlign;
            this.columns.add(_lSpec);
        } catch (Exception e) {
            try {
                AppSession.logError("AddColumns", e);
            }catch (Exception ex){
                AppSession.logError("AddColumns",ex);
            }
        }
    }
    /**
     * Registers a sub-item template for expanded rows. Horizontal edges are multiplied by scale
     * and vertical edges by rowHeight, measured from the row's top. With rowHeight 40, t 1 and b 2
     * place the item 40 to 80 px below the row top, the band under the main line. Type 3 makes the
     * item tappable in onTouchEvent.
     */
    public void addCellOverride(int type,String key,
                                String text, float l, float t, float r, float b,
                                int color, int fillColor, float textSize, boolean bold, Paint.Align align, boolean visible) {
        ChartItem childItem = new ChartItem();
        childItem.color = color;
        childItem.fillColor = fillColor;
        childItem.bounds = new RectF(l * scale, t * rowHeight, r * scale, b * rowHeight);
        childItem.textSize = textSize;
        childItem.bold = bold;
        childItem.align = align;
        childItem.text = text;
        childItem.type = type;
        childItem.visible = visible;
        if (this.cellOverrides==null)
            this.cellOverrides = new Hashtable<String, ChartItem>();
        if (!cellOverrides.containsKey(key)){
            cellOverrides.remove(key);
        }
        // put replaces any earlier template stored under the same key.
        cellOverrides.put(key, childItem);
    }
    /**
     * Registers a template of type 0, which onTouchEvent does not treat as tappable.
     */
    public void addSimpleCellOverride(String key, String text, float l, float t, float r, float b,
                                      int color, int fillColor, float textSize, boolean bold, Paint.Align align, boolean visible){
        this.addCellOverride(0,key,text,l,t,r,b,color,fillColor,textSize,bold,align,visible);
    }

    /*
    *reuse triggers row removal.
     */
    public void insertRow(int index, GridRow row, boolean reuse){
        // In reuse mode the list keeps rowCount rows. Inserting at 0 into a 20-row table makes 21
        // rows, then drops the row now at index 20 (the former last row) together with its key
        // mapping. This mode copies no templates into the new row and leaves contentHeight as it
        // was.
        rows.add(index,row);
        if (reuse) {
            if (rows.size() > rowCount) {
                if (keyColumn.length()>0){
                    rowIndexByKey.remove(rows.get(rowCount).getState(keyColumn).label);
                }
                rows.remove(rowCount);
            }
        }else{
            // In non-reuse mode rowCount follows the list size, so a later reload rebuilds the
            // same number of rows.
            rowCount = rows.size();
            applyCellOverrides(index);
            updateContentHeight();
        }
    }

    /*
    * Rebuilds all rows and starts the blink thread on first use.
     */
    public void reload() throws Exception {
        // Pauses the blink loop while the rows list is replaced.
        updating=true;
        if (rows==null){
            rows = new ArrayList<GridRow>();
        }else{
            rows.clear();
        }
        if (rowIndexByKey==null){
            rowIndexByKey= new HashMap<>();
        }else{
            rowIndexByKey.clear();
        }
        for (int i=0;i<rowCount; i++) {
            // Each row is built from the current column list, so columns have to be added before
            // reload.
            rows.add(new GridRow(this.columns));
            applyCellOverrides(i);
        }
        // Resets scrolling so that the first row starts at the body's top edge.
        this.scrollOffset = this.bodyBounds.top;
        // Half the number of rows that fit in the body: a 200 px body with 40 px rows gives 2.5.
        // onTouchEvent compares each vertical move against this value to separate jitter from
        // scrolling.
        dragThreshold = this.bodyBounds.height() /rowHeight/2.0F;
        updateContentHeight();
        // Only the first reload starts the loop; later reloads keep the running thread.
        if (this.blinkThread == null) {
            this.blinkThread = new Thread(new BlinkTask());
            blinkThread.start();
        }
        updating=false;
    }

    /**
     * Copies every template into a fresh item for this row, so highlight state stays per row. The
     * bounds RectF is the template's own object and is shared by all rows, and visibility is set
     * to true whatever the template held.
     */
    private void applyCellOverrides(int rowIndex){
        if (this.cellOverrides != null) {
            for (Map.Entry<String, ChartItem> _entry : this.cellOverrides.entrySet()) {
                ChartItem _item = new ChartItem();
                _item.color = _entry.getValue().color;
                _item.fillColor = _entry.getValue().fillColor;
                _item.bounds = _entry.getValue().bounds;
                _item.textSize = _entry.getValue().textSize;
                _item.bold = _entry.getValue().bold;
                _item.align = _entry.getValue().align;
                _item.text = _entry.getValue().text;
                _item.type = _entry.getValue().type;
                _item.visible = true;
                rows.get(rowIndex).setCell(_entry.getKey(), _item);
            }
        }

    }
    /**
     * Blanks every cell and sub-item but keeps the rows themselves. It also collapses expanded
     * rows and empties the key map, and it clears the selection first even when there are no rows.
     * Errors are logged rather than thrown.
     */
    public void clearAllText() {
        try{
            selectedRow=-1;
            if (this.rows!=null) {
                if (this.rows.size() > 0) {

                    int _colCount = this.columns.size();

                    for (GridRow _gridRow : this.rows) {
                        for (int _x = 0; _x < _colCount; _x++) {
                            _gridRow.getState(this.columns.get(_x).label).name = "";
                            _gridRow.getState(this.columns.get(_x).label).reset();
                        }

                        if (_gridRow.cells != null) {
                            _gridRow.clearLabels();
                        }
                        _gridRow.scale = 1.0F;
                    }
                    if (this.rowIndexByKey != null) {
                        this.rowIndexByKey.clear();
                    }
                }
            }
        }catch (Exception e){
            AppSession.logError("ClearAllText", e);
        }
    }
    public int getRowCount(){
        return rows.size();
    }
    public void clearRow(int rowIndex) {
        GridRow _row=rows.get(rowIndex);
        // Drops the key mapping using the key text the cell holds before the reset below.
        if (this.keyColumn.length()>0){
            rowIndexByKey.remove(_row.getState(keyColumn).label);
        }
        int _x = 0;
        int _colCount = columns.size();
        for (_x = 0; _x < _colCount; _x++) {
            _row.getState(columns.get(_x).label).reset();
            _row.getState(columns.get(_x).label).name = "";
        }
        if (_row.cells!=null)
            _row.clearLabels();
        // Collapses the row. contentHeight is left for the next updateContentHeight to refresh.
        _row.scale=1.0f;
    }
    public void setRefreshListener(ChartListener listener) {
        this.refreshListener = listener;
    }
    public void clearSelection(){
        selectedRow =-1;
    }
    public void setSubClickListener(SubClickListener listener){
        this.subClickListener=listener;
    }
    /**
     * Builds a detached row with a cell for each current column, for use with insertRow.
     */
    public GridRow createRow() throws Exception {
        return new GridRow(columns);
    }
    /**
     * Writes the key into the key column's cell and maps its text to rowIndex. A key that is
     * already mapped is overwritten, so with duplicate keys the last call wins. Nothing happens
     * while keyColumn is empty.
     */
    public void setKeyValue(int rowIndex, Object key){
        if (keyColumn.length()>0){
            rows.get(rowIndex).getState(keyColumn).label= key.toString();
            if(rowIndexByKey.containsKey(key.toString())){
                rowIndexByKey.remove(key);
            }
            rowIndexByKey.put(key.toString(),rowIndex);
        }
    }
    public void setClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Stops the blink loop after its current pass and releases all lists and rects, so the table
     * cannot be used afterwards. A later draw of a visible table ends in the logged exception
     * path, because bounds is null.
     */
    public void destroy(){
        this.refreshListener=null;
        this.disposed=true;
        if (this.rows!=null){
            this.rows.clear();
        }
        if (this.columns!=null) {
            this.columns.clear();
        }
        if (this.rowIndexByKey!=null){
            this.rowIndexByKey.clear();
        }
        if (this.cellOverrides!=null){
            this.cellOverrides.clear();
        }
        this.rows=null;
        this.columns=null;
        this.rowIndexByKey=null;
        this.cellOverrides=null;
        bounds=null;
        bodyBounds=null;
    }
    /**
     * Example: ten rows, one of them expanded to 3, with rowHeight 40 give 9*40 + 120 = 480.
     */
    private void updateContentHeight() {
        if (scrollEnabled) {
            contentHeight = 0;
            int rowsCount= rows.size();
            for (int _x=0;_x<rowsCount;_x++){
                contentHeight += rows.get(_x).scale * rowHeight;
            }
            clampScroll();
        }
    }
    public void setScrollListener(GridRowListener listener) {
        this.scrollListener = listener;
    }
    /**
     * Draws the table when it is visible and inside the clip bounds.
     */
    public void draw(Canvas canvas, Paint paint) {
        // Paints in a fixed order: the background first, then the header and rows over it, and
        // last the outline and footer line, so rows cannot cover them.
        try {
            Rect _clip = canvas.getClipBounds();
            if (this.visible) {
                if (this.bounds.intersects(_clip.left,_clip.top, _clip.right,_clip.bottom)) {
                    //background
                    paint.setFakeBoldText(false);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(backgroundColor);
                    canvas.drawRect(bounds, paint);

                    if (this.hasHeader) {
                        drawHeader(canvas, paint);
                    }
                    drawRows(canvas, paint);
                    if (outlineColor != Color.TRANSPARENT) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(outlineColor);
                        canvas.drawRect(bounds, paint);
                    }
                    //footer line.
                    if (this.footerLineColor != Color.TRANSPARENT) {
                        paint.setColor(this.footerLineColor);
                        canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, paint);
                    }
                }
            }
        }catch(Exception e){
            // A failure is logged and drawing of the table stops for this frame; the rest of the
            // canvas is unaffected.
            AppSession.logError("EndUpdate", e);
        }
    }
    /**
     * Draws a downward triangle whose side is half the row height, centred in the cell. Example: x
     * 0, width 100 and height 40 give a 20 px triangle with corners (40,10), (60,10) and (50,30).
     */
    private void drawDownTriangle(Canvas canvas,Paint paint, int x, int y, int width, int height){
        int _x2 = x + (width - (int) (height * 0.5)) / 2;
        int _y2 = y + (height - (int) (height * 0.5)) / 2;
        PointF _p1 = new PointF(_x2, _y2);
        PointF _p2 = new PointF(_x2 + (int) (height * 0.5), _y2);
        PointF _p3 = new PointF(_x2 + ((int) (height * 0.5)) / 2, _y2 + (int) (height * 0.5));

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        Path _triangle = new Path();
        _triangle.moveTo(_p1.x, _p1.y);
        _triangle.lineTo(_p2.x, _p2.y);
        _triangle.lineTo(_p3.x, _p3.y);
        _triangle.close();
        canvas.drawPath(_triangle, paint);
    }
    /**
     * Mirror of the downward triangle. The same example gives corners (40,30), (50,10) and
     * (60,30).
     */
    private void drawUpTriangle(Canvas canvas, Paint paint, int x, int y, int width, int height) {
        int _x2 = x + (width - (int) (height * 0.5)) / 2;
        int _y2 = y + (height - (int) (height * 0.5)) / 2;
        PointF _p1 = new PointF(_x2, _y2 + (int) (height * 0.5));
        PointF _p2 = new PointF(_x2 + ((int) (height * 0.5)) / 2, _y2);
        PointF _p3 = new PointF(_x2 + (int) (height * 0.5), _y2 + (int) (height * 0.5));

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        Path _triangle = new Path();
        _triangle.moveTo(_p1.x, _p1.y);
        _triangle.lineTo(_p2.x, _p2.y);
        _triangle.lineTo(_p3.x, _p3.y);
        _triangle.close();
        canvas.drawPath(_triangle, paint);
    }
    /*
      Draws the percentage bar, reserving 10 px on both sides.
    */
    private void drawProgressBar(Canvas canvas, Paint paint,
                                  Cell cell,
                                  float x,
                                  float y,
                                 float _barWidth,
                                  float _textHeight) {

        // Only minBound sets the split point; when maxBound is positive, the red part fills
        // whatever remains. Example: x 0, width 120 and minBound 30 give a 100 px track from 10 to
        // 110, green from 10 to 40 and red from 40 to 110. The bar is 8 px tall for a 40 px row,
        // with its bottom at y+37.
        if (cell.minBound + cell.maxBound > 0) {
            float _width = x+10;
            float _barWidth2 = _barWidth-20;
            float _height = _textHeight * 0.2f;
            float _bottom =  y + _textHeight - 3 ;
            int _x3 = (int) (_width + _barWidth2 * (cell.minBound / 100.0));
            if(cell.minBound>0) {
                paint.setColor(AppSession.ColorPalette.greenColor);
                canvas.drawRect(_width, _bottom - _height, _x3, _bottom, paint);
            }
            if (cell.maxBound > 0) {
                paint.setColor(AppSession.ColorPalette.redColor);
                canvas.drawRect( _x3, _bottom - _height, _width + _barWidth2, _bottom, paint);
            }
        }
    }
    /**
     * Advances x only for visible columns, so hidden columns take no width, while visible columns
     * with empty text still keep theirs. The label is drawn in the spec's backgroundColor, one
     * point smaller than the column text size.
     */
    private void drawHeader(Canvas canvas, Paint paint) {

        if (columns == null)
            return;

        float _x = bounds.left;
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.GRAY);
        canvas.drawLine(bounds.left, bounds.top + rowHeight, bounds.right, bounds.top + rowHeight, paint);
        for (LabelSpec _cSpec : this.columns) {
            if (_cSpec.visible) {
                //display only when there is label.
                if (!_cSpec.text.equals("")) {

                    paint.setColor(_cSpec.backgroundColor);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(_cSpec.textSize - 1);
                    float _x2 = _x + 10;
                    float _w = paint.measureText(_cSpec.text);
                    // Right and centre alignment use the measured label width; left alignment uses
                    // a 10 px inset.
                    if (_cSpec.labelAlign == Paint.Align.RIGHT) {
                        _x2 = _x + _cSpec.value - _w - 10;
                    } else if (_cSpec.labelAlign == Paint.Align.CENTER) {
                        _x2 = _x + (_cSpec.value - _w) / 2;
                    }
                    float _y2 = bounds.top + (this.rowHeight - rowHeight * baselineRatio);
                    canvas.drawText(_cSpec.text, _x2, _y2, paint);
                }
                _x += _cSpec.value;
            }
        }
    }
    /**
     * Index range of the rows painted by the last drawRows, or -1 for both when none was painted.
     * Both start at 0, so row 0 counts as visible before the first draw.
     */
    private int firstVisibleRow;
    private int lastVisibleRow;
    /**
     * Row y positions are absolute screen coordinates starting at scrollOffset, and each row
     * advances y by scale*rowHeight. Rows that overlap the body are painted; the rest only advance
     * y. Clipping to bodyBounds keeps partly visible rows out of the header area.
     */
    private void drawRows(Canvas canvas, Paint paint) {
        try {
            if (rows == null)
                return;

            float _x;
            paint.setStyle(Paint.Style.FILL);

            paint.setFakeBoldText(false);

            int _rowsCount = rows.size();
            float _y= this.scrollOffset;
            canvas.save();
            canvas.clipRect(this.bodyBounds);
            firstVisibleRow =-1;
            lastVisibleRow =-1;
            // Uses left text alignment because each cell's x position is computed by hand for its
            // alignment.
            paint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < _rowsCount; i++) {
                GridRow _row = rows.get(i);
                float _bottom = _y + _row.scale *rowHeight;
                if (_bottom > bodyBounds.top && _y < bodyBounds.bottom) {
                    paint.setStyle(Paint.Style.FILL);

                    if (firstVisibleRow == -1) {
                        firstVisibleRow = i;
                    }
                    if (i == selectedRow) {
                        // Without expansion, the selected row gets a grey band one rowHeight tall.
                        // With expansion, a blue dot of radius 15 at x 15 marks it, unless
                        // showSelectionMarker is off.
                        if (this.expandFactor == 1.0f) {
                            paint.setColor(Color.rgb(40, 40, 40));
                            canvas.drawRect(bounds.left + 1, _y + 1, bounds.right - 1, _y +rowHeight - 1, paint);

                        } else {
                            if (showSelectionMarker) {
                                //selected, draw circle.
                                paint.setColor(Color.rgb(49, 121, 240));
                                canvas.drawCircle(15,  _y +(rowHeight / 2), 15, paint);
                            }
                        }
                    } else {
                        //plain
                        if (_row.count != 0) {
                            paint.setColor(_row.count);
                            canvas.drawRect(bounds.left + 1, _y + 1, bounds.right - 1, _bottom, paint);
                        }
                    }
                    //columns.
                    _x = bounds.left;
                    for (LabelSpec _cSpec : this.columns) {
                        if (_cSpec.visible) {
                            Cell _cell = _row.getState( _cSpec.label);
                            // The cell's weight is added to the column text size.
                            paint.setTextSize(_cSpec.textSize + _cell.weight);
                            //custom background color:
                            if (_cell.flags != 0) {
                                paint.setColor(_cell.flags);
                                canvas.drawRect(_x, _y, _x + _cSpec.value, _bottom, paint);
                            }

                            // Percent-bar columns show the bar and minBound as a whole-number
                            // percentage instead of the cell text.
                            if (_cSpec.selected ) {
                                drawProgressBar(canvas,  paint,   _cell , _x, _y, _cSpec.value,rowHeight);
                                if (_cell.minBound>0 || _cell.maxBound>0) {
                                    String _txt = ValueFormatter.formatNumber(_cell.minBound, 0, "0")+"%";
                                    paint.setTextSize((textSize + _cell.weight) * 0.7f);
                                    paint.setColor(_cSpec.backgroundColor);
                                    Rect _tSize = new Rect();
                                    paint.getTextBounds(_txt, 0, _txt.length(), _tSize);

                                    float _tX = _x +10;
                                    if (_cSpec.valueAlign == Paint.Align.RIGHT) {
                                        _tX = _x + _cSpec.value - _tSize.width() -10;
                                    } else if (_cSpec.valueAlign == Paint.Align.CENTER) {
                                        _tX = _x + (_cSpec.value - _tSize.width()) / 2;
                                    }
                                    canvas.drawText(_txt, _tX, _y + _tSize.height()
                                            + (rowHeight - _tSize.height()) / 2, paint);
                                }
                            } else {
                                // The labels "+" and "-" are shown as green up and red down
                                // triangles instead of text.
                                if(_cell.label.equals("+")){
                                    paint.setColor(Color.GREEN);
                                    drawUpTriangle(canvas,paint,(int)_x,(int)_y,(int)_cSpec.value,(int)rowHeight);
                                }else if(_cell.label.equals("-")){
                                    paint.setColor(Color.RED);
                                    drawDownTriangle(canvas,paint,(int)_x,(int)_y,(int)_cSpec.value,(int)rowHeight);
                                }else {
                                    // State 1 is the blink highlight, which the background loop
                                    // clears after about 500 ms.
                                    if (_cell.getState()== 1) {
                                        paint.setColor(Color.WHITE);
                                    } else {
                                        paint.setColor( _cell.color);
                                    }
                                    Rect _tSize = new Rect();
                                    paint.getTextBounds(_cell.label, 0, _cell.label.length(), _tSize);
                                    float _tX = _x + 10;
                                    if (_cSpec.valueAlign == Paint.Align.RIGHT) {
                                        _tX = _x + _cSpec.value - _tSize.width() - 10;
                                    } else if (_cSpec.valueAlign == Paint.Align.CENTER) {
                                        _tX = _x + (_cSpec.value - _tSize.width()) / 2;
                                    }
                                    // Centres the text vertically by its measured bounds. A 14 px
                                    // tall text in a 40 px row gets its baseline at y + 14 + 13 =
                                    // y + 27.
                                    float _tY = _y + _tSize.height() + (rowHeight - _tSize.height()) / 2;
                                    canvas.drawText(_cell.label, _tX, _tY, paint);
                                    // A non-empty name is drawn after the text in orange, in
                                    // parentheses, at 70 percent size, scale pixels to the right.
                                    if (_cell.name.length()>0){
                                        paint.setColor(Color.rgb(255,173,0));
                                        paint.setTextSize(_cSpec.textSize*0.7f);
                                        canvas.drawText("(" + (_cell.name) + ")",
                                                    _tX + _tSize.width() + this.scale, _tY, paint);
                                    }
                                }
                            }
                            _x += _cSpec.value;
                        }
                    }
                    //expanded sub-row.
                    if (_row.scale > 1) {
                        if (_row.cells != null) {
                            if (_row.cells.size() > 0) {
                                paint.setStyle(Paint.Style.FILL);
                                paint.setColor(Color.rgb(30,30,30));
                                canvas.drawRect(bounds.left, _y +rowHeight+ 1, bounds.right, _y + rowHeight*expandFactor - 1, paint);
                                for (Map.Entry<String, ChartItem> item : _row.cells.entrySet()) {
                                    ChartItem _child = item.getValue();
                                    if (_child.visible) {
                                        RectF _rSub = new RectF(_child.bounds.left, _child.bounds.top + _y, _child.bounds.right, _child.bounds.bottom + _y);

                                        if (_child.fillColor != Color.TRANSPARENT) {
                                            paint.setColor(_child.fillColor);
                                            canvas.drawRect(_rSub, paint);
                                        }
                                        if (_child.getState() == 1) {
                                            paint.setColor(Color.WHITE);
                                        } else {
                                            paint.setColor(_child.color);
                                        }
                                        if (_child.bold) {
                                            paint.setFakeBoldText(true);
                                        } else {
                                            paint.setFakeBoldText(false);
                                        }
                                        paint.setTextSize(_child.textSize);
                                        float _w = paint.measureText(_child.text);
                                        float _x2 = _rSub.left + 10;
                                        if (_child.align == Paint.Align.RIGHT) {
                                            _x2 = _rSub.right - _w - 10;
                                        } else if (_child.align == Paint.Align.CENTER) {
                                            _x2 = _rSub.left + (_rSub.width() - _w) / 2;
                                        }
                                        // Places the baseline baselineRatio of the item's height
                                        // above its bottom edge.
                                        float _y2 = _rSub.bottom - _rSub.height() * baselineRatio;
                                        canvas.drawText(_child.text, _x2, _y2, paint);
                                    }
                                }
                            }
                        }
                    }
                    if (this.showRowBorder) {
                        paint.setColor(this.borderColor);
                        // Draws the row separator at the row's bottom, inset 5 px on each side.
                        canvas.drawLine(bodyBounds.left + 5, _bottom, bodyBounds.right - 5, _bottom, paint);
                    }
                    //update visible rows.
                    lastVisibleRow=i;
                }
                // y advances for every row, painted or not, so later rows keep their correct
                // positions.
                _y = _bottom;
            }
        }catch(Exception e){
            AppSession.logError("drawRecords", e);
        }
        // restore sits after the catch, so the clip is also undone after a logged exception in the
        // loop. The early return for null rows happens before save and so skips it.
        canvas.restore();
    }
    /**
     * Ignored while the table is hidden. A press records its start point. A move inside the body
     * either scrolls or marks a drag. A release either starts a fling, reports a drag, or resolves
     * a tap to a header, cell or sub-item click.
     */
    public void onTouchEvent(MotionEvent motionEvent) {
        if (this.visible) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartX = motionEvent.getX();
                    touchStartY = motionEvent.getY();
                    lastTouchY = motionEvent.getY();
                    touchStartTime = System.currentTimeMillis();
                    // Setting scrollStopped ends a running ScrollTask, so touching the table stops
                    // a fling.
                    scrollStopped = true;
                    return;
                case MotionEvent.ACTION_MOVE:
                    // Builds a zero-size rect at the touch point so the body hit test can use
                    // Rect.intersects.
                    Rect _rect = new Rect((int) motionEvent.getX(), (int) motionEvent.getY(), (int) motionEvent.getX(), (int) motionEvent.getY());
                    if (bodyBounds.intersects(_rect.left, _rect.top, _rect.right, _rect.bottom)) {
                        float _delta = lastTouchY - motionEvent.getY();
                        // A move smaller than dragThreshold since the last applied position does
                        // not scroll. It still counts as a drag if the finger has moved more than
                        // 100 px horizontally from the start.
                        if (Math.abs(_delta) < dragThreshold) {
                            //jitter on x-axis should be taken into consideration, no matter it scrollable or not.
                            if (Math.abs(touchStartX - motionEvent.getX()) > 100) {
                                isDragging = true;
                            }
                        }else {
                            if (scrollEnabled) {
                                if (canScroll()) {
                                    // A move that would push the first row below the body top is
                                    // dropped. lastTouchY only advances when a move is applied, so
                                    // the next delta is measured from the last applied point.
                                    if (scrollOffset - _delta <= bodyBounds.top) {
                                        lastTouchY = motionEvent.getY();
                                        scrollOffset -= _delta;
                                        if (scrollListener != null) {
                                            scrollListener.handle(this);
                                        }
                                    }
                                }
                            }
                            // Marks a drag even when the content cannot scroll, so the release is
                            // not taken as a tap.
                            isDragging = true;
                        }
                    }
                    return;
                case MotionEvent.ACTION_UP:
                    if (isDragging) {
                        touchDuration = System.currentTimeMillis() - touchStartTime;
                        dragDeltaY = touchStartY - motionEvent.getY();
                        // A drag longer than one row on content that can scroll hands off to
                        // kinetic scrolling.
                        if (Math.abs(dragDeltaY) > rowHeight && canScroll()) {
                            //released while moving: continue with kinetic scroll.
                            scrollStopped = false;
                            // The int cast happens before the multiply, so a fling needs at least
                            // 1 px per ms. 300 px in 200 ms gives 1*10 and starts the thread; 150
                            // px in 200 ms gives 0 and nothing moves.
                            if ((int) Math.abs(dragDeltaY / touchDuration) * 10 > 0) {
                                new Thread(new ScrollTask()).start();
                            }
                        } else if (dragListener != null) {
                            float _deltaX = touchStartX - motionEvent.getX();
                            dragListener.handle((int) _deltaX, (int) dragDeltaY);
                        }
                    } else if ((touchStartX > 0 || touchStartY > 0) && bounds.intersects((int) motionEvent.getX(), (int) motionEvent.getY(), (int) motionEvent.getX(), (int) motionEvent.getY())) {
                        //require release point to be the same as mouse down.
                        float _deltaX = touchStartX - motionEvent.getX();
                        float _deltaY = touchStartY - motionEvent.getY();
                        // A tap may move no more than 10 px on each axis. A start point of 0,0
                        // means no press was recorded since the last reset, so such a release is
                        // ignored.
                        if (Math.abs(_deltaX) <= 10 && Math.abs(_deltaY) <= 10) {
                            //difference smaller than 10 px
                            int _x1 = -1;
                            int _rowsCount = rows.size();
                            String _childKey="";
                            float _y = this.scrollOffset;
                            float _x = bounds.left;
                            LabelSpec _curCol=null;
                            // Finds the column by x across visible columns, using the same widths
                            // as drawing. A tap right of the last column leaves _curCol null, and
                            // then no click is reported.
                            for (LabelSpec _cSpec : columns) {
                                if (_cSpec.visible) {
                                    if (motionEvent.getX() >= _x && motionEvent.getX() <= (_x + _cSpec.value)) {
                                        //find column.
                                        _curCol = _cSpec;
                                        break;
                                    }
                                    _x += _cSpec.value;
                                }
                            }
                            // Taps above the body go to clickListener as a header click, with row
                            // -1 and value 0.
                            if (motionEvent.getY() <bodyBounds.top){
                                //header area clicked, return immediately after handling column header.
                                if (clickListener!=null) {
                                    if (_curCol!=null) {
                                        clickListener.handle(_curCol.label, -1, 0);
                                    }
                                }
                                return;
                            }
                            //check row
                            for (int i = 0; i < _rowsCount; i++) {
                                GridRow _row = rows.get(i);
                                float _bottom = _y + _row.scale *rowHeight;
                                if (motionEvent.getY() >= _y && motionEvent.getY() <= _bottom) {
                                    _x1 = i;
                                    if (_row.scale > 1) {
                                        //row expanded: check sub-items.
                                        for (Map.Entry<String, ChartItem> _child : _row.cells.entrySet()) {
                                            // Only visible sub-items of type 3 are tappable. The
                                            // first one whose bounds, shifted by the row's y,
                                            // contain the point is chosen.
                                            if (_child.getValue().type == 3) {
                                                if (_child.getValue().visible) {
                                                    if (motionEvent.getX() >= _child.getValue().bounds.left && motionEvent.getX() <= _child.getValue().bounds.right) {
                                                        if (motionEvent.getY() >= _child.getValue().bounds.top + _y && motionEvent.getY() <= _child.getValue().bounds.bottom + _y) {
                                                            _childKey = _child.getKey();
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                                _y = _bottom;
                            }
                            if (_x1 > -1 && _curCol!=null) {
                                if (!_childKey.equals("")) {
                                    //sub-item click takes precedence.
                                    if (subClickListener != null) {
                                        subClickListener.handle(this.title,_x1, _childKey);
                                    }
                                } else if (clickListener != null){
                                    clickListener.handle(_curCol.label, _x1, rows.get(_x1).getState(_curCol.label).label);
                                }
                                // Returning here skips the reset below, so the touch start stays
                                // at the tap point until the next press overwrites it.
                                return;
                            }
                        }
                    }
                    // After drags and missed taps, snaps the offset back into range and clears the
                    // touch state for the next gesture.
                    clampScroll();
                    touchStartX = 0;
                    touchStartY = 0;
                    isDragging = false;
                    return;
            }
        }
    }
    public GridRow getRow(int rowIndex){
        return this.rows.get(rowIndex);
    }
    /**
     * Rebuilds the rows through reload, so all row contents, keys and expansion are lost.
     */
    public void setRowCount(int rowCount)throws Exception{
        selectedRow=-1;
        this.rowCount=rowCount;
        this.reload();
    }
    /**
     * Recomputes the body area and drag threshold and scrolls back to the top. Column widths,
     * already in pixels, keep the values they got from the old bounds width.
     */
    public void setBounds(Rect bounds) {
        this.bounds = bounds;
        this.bodyBounds = new Rect(this.bounds.left, this.bounds.top+(this.hasHeader ? (int)this.rowHeight : 0), this.bounds.right, this.bounds.bottom);
        this.scrollOffset = this.bodyBounds.top;
        this.dragThreshold =this.bodyBounds.height()/rowHeight/2.0F;
    }
    public void setColumnBackground(String item, int color) {
        for (LabelSpec _spec: columns){
            if (_spec.label.equals(item)){
                _spec.textColor = color;
                break;
            }
        }
    }

    /**
     * Makes the column draw a bar from each cell's minBound and maxBound instead of the cell text.
     */
    public void enablePercentBar(String item){
        for (LabelSpec _spec: columns){
            if (_spec.label.equals(item)){
                _spec.selected = true;
                break;
            }
        }
    }
    /**
     * Stores the colour in the spec's backgroundColor, which drawHeader uses for the header label
     * and drawRows uses for the percent text.
     */
    public void setColumnTitleColor(String item, int color) {
        for (LabelSpec _spec: columns){
            if (_spec.label.equals(item)){
                _spec.backgroundColor=color;
                break;
            }
        }
    }

    /**
     * When expanding, only rows with a non-empty key cell expand; collapsing applies to all rows.
     * Afterwards the scroll position returns to the top and the scroll listener is told.
     */
    public void expandAllRows(boolean expand){
        int _rowCount = rows.size();
        for (int _x=0;_x<_rowCount;_x++){
            if(expand){
                if(rows.get(_x).getState(keyColumn).label.equals("")==false) {
                    rows.get(_x).scale = expandFactor;
                }
            }else{
                rows.get(_x).scale=1.0f;
            }
        }
        updateContentHeight();
        this.scrollOffset = this.bodyBounds.top;
        if (this.scrollListener != null) {
            this.scrollListener.handle(this);
        }
    }
    /**
     * Linear search by one column's text. It returns the first matching row index, or -1 when no
     * row matches.
     */
    public int indexOfRow(String item, String value){
        int _x=0;
        for (GridRow _row: this.rows){
            if (_row.getState( item).label.equals(value)){
                return _x;
            }
            _x++;
        }
        return -1;
    }
    /**
     * Returns -1 when the map does not exist yet (before reload or after destroy) and when the key
     * is not mapped.
     */
    public int indexOfKey(String key){
        if (this.rowIndexByKey==null){
            return -1;
        }else {
            if (this.rowIndexByKey.containsKey(key)) {
                return this.rowIndexByKey.get(key);
            } else {
                return -1;
            }
        }
    }

    /**
     * True when any column with that label is visible; false for unknown labels.
     */
    public boolean isColumnVisible(String item){
        for (LabelSpec _lSpec: this.columns){
            if (_lSpec.label.equals(item) && _lSpec.visible){
                return true;
            }
        }
        return false;
    }
    /**
     * Checks against the range recorded by the last drawRows, so the answer lags behind scrolling
     * until the next draw.
     */
    public boolean isRowVisible(int rowIndex){
        return rowIndex>=firstVisibleRow && rowIndex<=lastVisibleRow;
    }
    /**
     * Handles three cases. Example with a body from 120 to 321 (201 px) and 480 px of content: an
     * offset of 130 becomes 120. An offset of -200 leaves the last row's bottom at 280, so it
     * becomes 321-480 = -159. Content shorter than the body is pinned back to 120 whenever it sits
     * above the top. The listener is called only when one of these cases applies.
     */
    private void clampScroll() {
        if (scrollEnabled) {
            if (scrollOffset > bodyBounds.top) {
                scrollOffset = bodyBounds.top;
                if (scrollListener != null) {
                    scrollListener.handle(this);
                }
            } else if (contentHeight > bodyBounds.height() && scrollOffset + contentHeight < bodyBounds.bottom) {
                scrollOffset = bodyBounds.bottom - contentHeight;
                if (scrollListener != null) {
                    scrollListener.handle(this);
                }
            }else if (contentHeight<bodyBounds.height() && scrollOffset <bodyBounds.top){
                AppSession.logDebug(" _currHeight "+contentHeight+",  _boundBody.height() "+bodyBounds.height());
                scrollOffset = bodyBounds.top;
                if (scrollListener != null) {
                    scrollListener.handle(this);
                }
            }
        }
    }
    /**
     * Scrolling is possible only when the rows are taller in total than the body area.
     */
    private boolean canScroll() {
        return contentHeight > bodyBounds.height();
    }
    /**
     * Milliseconds between press and release of the last drag; ScrollTask uses it to compute the
     * fling speed.
     */
    private long touchDuration;
    /**
     * Moves scrollOffset by a constant v pixels per step, where v is ten times the whole pixels
     * per millisecond of the drag. The pause starts at 5 ms and grows by one ms every five steps.
     * The fling ends at either content edge, when a new press sets scrollStopped, or after 126
     * steps when the pause would pass 30 ms, about 2.3 s in total. The scroll listener is called
     * from this thread after every step.
     */
    private class ScrollTask implements Runnable{
        @Override public void run() {
            AppSession.logDebug(" scroll timer started. ");
            int v=(int)Math.abs(dragDeltaY/touchDuration)*10;
            if (v>0) {
                int _x=0;
                int _y=5;
                while (!scrollStopped) {
                    try {
                        // A negative drag delta means the finger moved down, so the content
                        // follows it down and the offset grows.
                        if (dragDeltaY < 0) {
                            scrollOffset+=v;
                        } else {
                            scrollOffset-=v;
                        }
                        // Hitting the top edge or the bottom edge pins the offset there and ends
                        // the fling.
                        if (scrollOffset > bodyBounds.top) {
                            scrollOffset = bodyBounds.top;
                            scrollStopped=true;
                        }
                        if (contentHeight > bodyBounds.height() && scrollOffset + contentHeight < bodyBounds.bottom) {
                            scrollOffset = bodyBounds.bottom- contentHeight;
                            scrollStopped=true;
                        }
                        if (scrollListener != null) {
                            scrollListener.handle(TableView.this);
                        }
                        Thread.sleep(_y);
                        if (_x % 5 == 0) {
                            _y++;
                            if (_y>30){
                                break;
                            }
                        }
                        _x++;
                    } catch (Exception ex) {
                        // A failed step is logged and the loop carries on with the next step.
                        AppSession.logError("trickScroll(" + title + ")", ex);
                    }
                }
            }
            AppSession.logDebug(" scroll timer stoped. ");
        }
    }
    /**
     * Start y minus release y of the last drag; it is positive for an upward swipe.
     */
    private float dragDeltaY;
    private long touchStartTime;
    /**
     * Stop flag for ScrollTask. A new press sets it, and so does reaching a content edge during a
     * fling.
     */
    private boolean scrollStopped;
    /**
     * Pixel distance per move event below which vertical motion does not scroll; reload and
     * setBounds set it.
     */
    private float dragThreshold;
    private boolean isDragging;
    private float lastTouchY;
    /**
     * Start position of the current press; both are reset to 0 at the end of a drag or a missed
     * tap.
     */
    private float touchStartX;
    private float touchStartY;
    public Rect getBounds(){
        return bounds;
    }
    /**
     * Receives the horizontal and vertical offsets of drags that do not turn into a fling.
     */
    private DragListener dragListener;
    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }
}
