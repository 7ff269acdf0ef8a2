/*
 * Keeps a table of named on-screen controls, builds their rectangles from positions, paints them
 * onto a Canvas and turns touch events into selection callbacks. The add and register methods
 * compute a Rect and store a Control under its name, replacing any earlier control with that name.
 * The add methods that take separate numbers multiply horizontal values by scale and use vertical
 * values as given. draw walks the table and calls drawControl for each control that touches the
 * clip; drawControl picks a drawing routine by the control's type code, and every routine changes
 * one shared Paint. onTouch marks a control pressed on ACTION_DOWN and reports it to the
 * SelectionListener on ACTION_UP inside its bounds.
 */
package app.chart;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.belronia.i2trade.DroidExtra.R;

import app.auth.AppSession;

import java.util.Hashtable;
import java.util.Map;

public class ControlPanel
{
	/**
	 * Panel-wide switch: when false, draw paints nothing and onTouch ignores every event; each
	 * control also has its own enabled flag.
	 */
	public boolean enabled = true;
	/**
	 * Receives onSelected from onTouch; when null, clicks are only logged; dispose sets it to
	 * null.
	 */
	private SelectionListener listener;
	/**
	 * Controls keyed by name; Hashtable iteration order decides drawing order, which control a
	 * touch presses, and the toolbar indices in addToolBarButton. Null after dispose.
	 */
	public Hashtable<String, Control> controls = null;
	/**
	 * Text size given to new controls (toolbar buttons use 80% of it), and also used by the
	 * baseline formula in the drawing routines regardless of each control's own size.
	 */
	public float baseTextSize;
	/**
	 * Multiplier applied to horizontal positions and widths only; tops and heights are passed
	 * through unscaled.
	 */
	private float scale;

	public ControlPanel(float scale, float txtSize)
	{    	
        init(scale, txtSize);
    }

	/**
	 * The constructor is the only caller and the field starts null, so a new table is created
	 * here.
	 */
	private void init(float scale, float txtSize)
    {
		this.baseTextSize = txtSize;
		this.scale = scale;
    	
    	if(controls == null)
    		controls =new Hashtable<String, Control>();
    }

    /**
     * Draws ctrl.text in the paint's current color, which callers set first. Offset from
     * bounds.left is 15 for LEFT and width-3 for RIGHT. For CENTER it is half the width, or for
     * type 3 half of (width minus half the height), which leaves room for the image drawn at its
     * right edge. Type 8 overrides every case with height+scale. Example: type 3, width 200,
     * height 40 gives (200-20)/2 = 90.
     */
    private void drawText(Canvas canvas, Paint paint, Control ctrl)
	{
		// Empty text draws nothing; a null text throws here and is caught by drawControl's
		// handler.
		if (ctrl.text.length() > 0) {
			float hPadding = 15;
			paint.setTextAlign(ctrl.textAlign);
			paint.setTextSize(ctrl.textSize);
			paint.setStyle(Paint.Style.FILL);

			Rect rcText = new Rect();
	        paint.getTextBounds(ctrl.text, 0, ctrl.text.length(), rcText);
			if (ctrl.textAlign == Paint.Align.RIGHT)
				hPadding = ctrl.bounds.width() - 3;
			else if (ctrl.textAlign == Paint.Align.CENTER) {
				if (ctrl.type == 3)
					hPadding = (ctrl.bounds.width() - ctrl.bounds.height() / 2) / 2;
				else
					hPadding = ctrl.bounds.width() / 2;
			}
					
			// checkboxes put their label to the right of the box
			if (ctrl.type == 8)
				hPadding = ctrl.bounds.height() + this.scale;
							
			// Baseline is bottom minus (height - baseTextSize + 4)/2. Example: bottom 140, height
			// 40, base 20 gives 140 - 12 = 128.
			canvas.drawText(ctrl.text, ctrl.bounds.left + hPadding, ctrl.bounds.bottom - (ctrl.bounds.height() - this.baseTextSize + 4) / 2, paint);
		}
		
	}

	/**
	 * Dispatches on ctrl.type, and types without a branch draw nothing. Each branch leaves style,
	 * color, alignment and size set on the shared Paint, so each branch sets what it needs before
	 * drawing. An exception is logged, and only the current control is skipped because draw keeps
	 * looping.
	 */
	private void drawControl(Control ctrl, Canvas canvas, Paint paint) 
	{
	    try
	    {
			if (!ctrl.visible)
				return;
	
		   	// drawIconText turns fake bold on and never clears it, so it is reset here before
		   	// every control.
		   	paint.setFakeBoldText(false);
			
			// Image is drawn as a square inset 8 px inside the left end of the bounds; the label
			// goes to its right, preceded by labelPrefix and " : " when a prefix is set.
			if (ctrl.type == 13) {
				if(ctrl.getImage() != null)
				{
					Rect rcImage = new Rect(0,0, 
										ctrl.getImage().getWidth(),
										ctrl.getImage().getHeight());
										
					Rect dst = new Rect(ctrl.bounds.left + 8, 
											ctrl.bounds.top + 8, 
											ctrl.bounds.left + ctrl.bounds.height() - 8, 
											ctrl.bounds.bottom - 8);
			    	
					canvas.drawBitmap(ctrl.getImage() ,rcImage , dst, paint);
				}
					
					paint.setTextAlign(Paint.Align.LEFT);
					paint.setTextSize(ctrl.textSize);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(ctrl.textColor);
							
					Rect rcText = new Rect();
					paint.getTextBounds(ctrl.text, 0, ctrl.text.length(), rcText);
							
					String text = ctrl.text;
					if (!ctrl.labelPrefix.equals(""))
						text = ctrl.labelPrefix + " : " + ctrl.text;
						
					canvas.drawText(text, ctrl.bounds.left + ctrl.bounds.height() + this.scale, ctrl.bounds.bottom - (ctrl.bounds.height() - this.baseTextSize + 4) / 2, paint);
			}		
			else if (ctrl.type == 3)  {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.LTGRAY);
				
				canvas.drawRoundRect(new RectF(ctrl.bounds), 5, 5, paint);
				if(ctrl.getImage() != null)
				{
					Rect rcImage = new Rect(0,0, 
										ctrl.getImage().getWidth(),
										ctrl.getImage().getHeight());
										
					Rect textSize = new Rect();
					// The measurement uses the text size the Paint already holds, because this
					// branch sets no size before it.
					paint.getTextBounds("V",0,1, textSize);
					float top =  ctrl.bounds.top +  (ctrl.bounds.height() -textSize.height()) / 2;
										
					Rect dst = new Rect(ctrl.bounds.right - textSize.height() -15, 
									(int)top, 
									ctrl.bounds.right-15, 
									(int)(top + textSize.height()));
			    
					canvas.drawBitmap(ctrl.getImage(), rcImage, dst, paint);
				}
				
				// Color for the label drawn by drawText reflects ctrl.enabled.
				if(ctrl.enabled)
				    paint.setColor(Color.LTGRAY);
				else
				    paint.setColor(Color.GRAY);
					
				drawText(canvas, paint, ctrl);
			}
			else if (ctrl.type == 14) {
				if(ctrl.strokeColor !=0)
				{
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(ctrl.strokeColor);
							
					canvas.drawRoundRect(new RectF(ctrl.bounds.left, 
							ctrl.bounds.top, 
							ctrl.bounds.right,
							ctrl.bounds.bottom), 5, 5, paint);	
				}
				if(ctrl.getImage() != null)
				{
					Rect rcImage = new Rect(0,0, 
										ctrl.getImage().getWidth(),
										ctrl.getImage().getHeight());
										
					Rect dst = new Rect(ctrl.bounds.left + 10, 
											ctrl.bounds.top + 10, 
											ctrl.bounds.left + ctrl.bounds.height() - 10, 
											ctrl.bounds.bottom - 10);
			    	
					canvas.drawBitmap(ctrl.getImage() ,rcImage , dst, paint);
				}
		   
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize(ctrl.textSize  );
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.WHITE);
							
				Rect rcText = new Rect();
				paint.getTextBounds(ctrl.text, 0, ctrl.text.length(), rcText);
				canvas.drawText(ctrl.text, ctrl.bounds.left + ctrl.bounds.height() + 10, ctrl.bounds.bottom - (ctrl.bounds.height() - this.baseTextSize + 4) / 2, paint);
				paint.setColor(Color.LTGRAY);
				canvas.drawRect(ctrl.bounds.left + ctrl.bounds.height() + 10, ctrl.bounds.bottom - 1, ctrl.bounds.right, ctrl.bounds.bottom, paint);		
			}		
			else if (ctrl.type == 4)  {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(ctrl.fillColor);
			   
				canvas.drawRoundRect(new RectF(ctrl.bounds), 5, 5, paint);	
				paint.setColor(Color.BLACK);
							
				drawText(canvas, paint, ctrl);
        	}
			else if (ctrl.type == 2)  {
				paint.setColor(ctrl.textColor);

				drawText(canvas, paint, ctrl);
				
				if (ctrl.showUnderline)	{
					paint.setColor(ctrl.textColor);
					canvas.drawRect(ctrl.bounds.left, ctrl.bounds.bottom - 1, ctrl.bounds.right, ctrl.bounds.bottom, paint);
				}
			}		
			else if (ctrl.type == 5)  {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(ctrl.fillColor);
			   
				canvas.drawRoundRect(new RectF(ctrl.bounds), 5, 5, paint);	
				paint.setColor(ctrl.textColor);
							
				drawText(canvas, paint, ctrl);
					
			}
			else if (ctrl.type == 7)  {	
				if (ctrl.fillColor != Color.BLACK) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(ctrl.fillColor);
				   
					canvas.drawRoundRect(new RectF(ctrl.bounds), 5, 5, paint);	
				}
				
				if(ctrl.strokeColor !=0)
				{
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(ctrl.strokeColor);
							
					canvas.drawRoundRect(new RectF(ctrl.bounds), 5, 5, paint);	
				}
				
				paint.setColor(ctrl.textColor);
				drawText(canvas, paint, ctrl);
					
			}
			else if (ctrl.type == 9)  {
				if (ctrl.fillColor != Color.BLACK) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(ctrl.fillColor);
				   
					canvas.drawRoundRect(new RectF(ctrl.bounds), 5, 5, paint);	
				}
				
				if(ctrl.strokeColor !=0)
				{
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(ctrl.strokeColor);
					
					canvas.drawRoundRect(new RectF(ctrl.bounds), 5, 5, paint);	
				}
		
				
			    paint.setStyle(Paint.Style.FILL);
			    paint.setColor(ctrl.textColor);
			    
				if (ctrl.getImage() != null)
					drawImage2(canvas, paint, ctrl, ctrl.getImage());
				if (ctrl.showText) {
					paint.setTextAlign(ctrl.textAlign);
					drawText(canvas, paint, ctrl);
				}
			}
			else if (ctrl.type == 10) { 
				if (ctrl.fillColor != Color.BLACK) {
					paint.setStyle(Paint.Style.FILL);
					
					if (ctrl.selected)
						paint.setColor(ctrl.pressedFillColor);
					else
						paint.setColor(ctrl.fillColor);
					canvas.drawRect(new RectF(ctrl.bounds), paint);
				}
				
				if(ctrl.strokeColor != 0)
				{
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(ctrl.strokeColor);
					canvas.drawRect(new RectF(ctrl.bounds), paint);
				}
		
				drawIconText(canvas, paint, ctrl);
			}	  
			else if (ctrl.type == 1)  {	
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(ctrl.fillColor);
				canvas.drawRoundRect(new RectF(ctrl.bounds), 10, 10, paint);
				
				if (ctrl.enabled)
					paint.setColor(ctrl.textColor);
				else
					paint.setColor(Color.GRAY);
				
				if (ctrl.getImage() != null)
					drawImage2(canvas, paint, ctrl, ctrl.getImage());
					
			    paint.setTextAlign(ctrl.textAlign);
				drawText(canvas, paint, ctrl);
				
				if(ctrl.strokeColor !=0)
				{
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(ctrl.strokeColor);
						
					canvas.drawRoundRect(new RectF(ctrl.bounds), 5, 5, paint);	
				}
				
				if (ctrl.showUnderline)	{
					paint.setColor(ctrl.textColor);
					canvas.drawRect(ctrl.bounds.left + 10, ctrl.bounds.bottom - 1, ctrl.bounds.right, ctrl.bounds.bottom, paint);	
				}
				
			}
			else if (ctrl.type == 8)  {			
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(ctrl.strokeColor);
				paint.setStrokeWidth(2);
				canvas.drawRect(ctrl.bounds.left+5, ctrl.bounds.top+5, ctrl.bounds.left+ ctrl.bounds.height()-5, ctrl.bounds.bottom-5, paint);
				paint.setStrokeWidth(0);
		   
				drawText(canvas, paint, ctrl);
				
				if (ctrl.highlighted || ctrl.selected)  
				{
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(ctrl.fillColor);
					canvas.drawRect(ctrl.bounds.left+7, ctrl.bounds.top+7, ctrl.bounds.left+ ctrl.bounds.height()-7, ctrl.bounds.bottom-7, paint);
				}
					
			}
			else if (ctrl.type == 11) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(ctrl.strokeColor);
				paint.setStrokeWidth(2);
				canvas.drawCircle(ctrl.bounds.left+5, ctrl.bounds.top+5,  ctrl.bounds.height()-10, paint);	   
				paint.setStrokeWidth(0);
		   
				drawText(canvas, paint, ctrl);
			
				if (ctrl.highlighted || ctrl.selected) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(ctrl.fillColor);
					canvas.drawCircle(ctrl.bounds.left+7, ctrl.bounds.top+7, ctrl.bounds.height()-14, paint);
				}
			}	
			else if (ctrl.type == 12) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(ctrl.strokeColor);
				canvas.drawLine(ctrl.bounds.left, ctrl.bounds.top, ctrl.bounds.right, ctrl.bounds.bottom, paint);
			}
	}
	catch (Exception e)
	{
		AppSession.logError("drawButton",e);
	}
	}		
	
	/**
	 * With scaleImage the bitmap is stretched into the bounds shrunk by imageOffsetX on left and
	 * right and imageOffsetY on top and bottom. Otherwise it is drawn at natural size with its
	 * top-left at the offsets. Antialias, filtering and dither stay on in the shared Paint
	 * afterwards. Example: bounds (0,0,100,50) with offsets 10 and 5 gives dst (10,5,90,45).
	 */
	private void drawImage2(Canvas canvas, Paint paint, Control ctrl, Bitmap img)
    {
    	try
    	{
    		paint.setAntiAlias(true);
    		paint.setFilterBitmap(true);
    		paint.setDither(true);

    		if (ctrl.scaleImage) 
    		{
    			Rect src = new Rect(	0, 
    					0, 
							img.getWidth(), 
							img.getHeight());
				Rect dst = new Rect(ctrl.bounds.left + ctrl.imageOffsetX , 
						ctrl.bounds.top + ctrl.imageOffsetY , 
							ctrl.bounds.right - ctrl.imageOffsetX,
							ctrl.bounds.bottom - ctrl.imageOffsetY );
				canvas.drawBitmap(img, src, dst, paint);
    	    }
    		else {
				canvas.drawBitmap(img, ctrl.bounds.left + ctrl.imageOffsetX, ctrl.bounds.top + ctrl.imageOffsetY, paint);
    		}
    	}
    	catch (Exception e)
		{
			AppSession.logError("drawImage("+ctrl.name+")",e);
		}
    }
	
	/**
	 * Picks selectedIcon or normalIcon by ctrl.selected and draws it at the control's height with
	 * its aspect ratio kept, centred horizontally. The label is then drawn at the horizontal
	 * midpoint, so it appears centred only with CENTER alignment, as createToolBarButton sets.
	 */
	private void drawIconText(Canvas canvas, Paint paint, Control ctrl)
	{
		paint.setStyle(Paint.Style.FILL);
	    paint.setTextAlign(ctrl.textAlign);
	    paint.setTextSize(ctrl.textSize);
	    paint.setColor(ctrl.textColor);
	    paint.setFakeBoldText(true);
	    
	    Bitmap img = null;
	    if (ctrl.selected)
	    	img = ctrl.selectedIcon;
	    else
	    	img = ctrl.normalIcon;
	    	
	    if (img != null) {
	    	Rect rcImage = new Rect(0,0, img.getWidth(), img.getHeight());
	    	
	    	// scale the icon to the control height and center it horizontally
	    	int h = ctrl.bounds.height();
	    	// Example: a 64x32 icon in bounds 120 wide and 48 high gives w = 64*1.5 = 96 and a
	    	// left offset of (120-96)/2 = 12.
	    	float w = (float)img.getWidth() * ((float)ctrl.bounds.height() / img.getHeight());
	    	int left = (int)(ctrl.bounds.left + (ctrl.bounds.width() - w) / 2);
		   	canvas.drawBitmap(img, rcImage, 
		    	    	new Rect(left, ctrl.bounds.top, (int)w + left, ctrl.bounds.top + h)	    			 
		    			 , paint);
		   
	    }
	    
	    Rect rcText = new Rect();
        paint.getTextBounds(ctrl.text, 0, ctrl.text.length(), rcText);
		
        if (ctrl.showText) {
		    if (ctrl.selected)
		    	paint.setColor(ctrl.selectedTextColor);
		    else
		    	paint.setColor(ctrl.textColor);
					
	        // Baseline sits 15% of the height above the bottom edge.
	        canvas.drawText(ctrl.text, ctrl.bounds.left + (ctrl.bounds.width() / 2) , ctrl.bounds.bottom - ctrl.bounds.height() * 0.15f, paint);
        }
	}
	
	
	/**
	 * Unknown names are ignored.
	 */
	public void setText(String name, String text) 
	{
		if (controls.containsKey(name))
			controls.get(name).text = text;
	}
	
	/**
	 * Example: l 10, t 5, w 50, h 30, scale 2 gives Rect(20, 5, 120, 35). Unlike registerControl,
	 * no per-type defaults are applied, so no images are loaded and the caller's three colors are
	 * used as given.
	 */
	public void addButton(int type, String name, String text, float l, float t, float w, float h, int backColor, int textColor, int strokeColor)
	{
		try
		{
			Rect rcBounds = new Rect();
			float x = l * this.scale;
			rcBounds.left = (int)x;
			rcBounds.top = (int)t;
			rcBounds.right = (int)(x + w * this.scale);
			rcBounds.bottom = (int)(t + h);
		
			Control ctrl = new Control(name, text, rcBounds, type);

			// Types 1 and 9 centre their text; every other type is left aligned.
			if (type == 1 || type == 9)
				ctrl.textAlign = Paint.Align.CENTER;
			else
				ctrl.textAlign = Paint.Align.LEFT;
			
			ctrl.fillColor = backColor;
			ctrl.textColor = textColor;
			ctrl.strokeColor = strokeColor;
			ctrl.textSize = this.baseTextSize  ;
	
			controls.put(name, ctrl);					
		}
		catch (Exception e)
		{
			AppSession.logError("AddButton",e);
		}
	}
	
	/**
	 * Goes through registerControl so per-type defaults apply, then overrides the fill with dark
	 * gray and sets the image, offsets and stretch flag that drawImage2 reads. The image shows
	 * only for types whose branch reads getImage, such as 1 and 9.
	 */
	public void addIconButton(int type, String name, Bitmap img, String text, float l, float t, float w, float h, float dx, float dy, boolean stretch)
	{
		try
		{
			Rect rcBounds = new Rect();
			float x = l * this.scale;
			rcBounds.left = (int)x;
			rcBounds.top = (int)t;
			rcBounds.right = (int)(x + w * this.scale);
			rcBounds.bottom = (int)(t + h);
	
			Paint.Align taln = Paint.Align.LEFT;
			if (type == 1 || type == 9)
				taln = Paint.Align.CENTER;
			
			registerControl(type, name, text, taln, rcBounds);
			
			// Read back from the table because registerControl returns nothing.
			Control ctrl = controls.get(name);
			if (ctrl != null) {
				ctrl.setImage(img);
				ctrl.fillColor = Color.DKGRAY;
				ctrl.imageOffsetX = (int)dx;
				ctrl.imageOffsetY = (int)dy;
				ctrl.scaleImage = stretch;
			}
			
		}
		catch (Exception e)
		{
			AppSession.logError("AddButton",e);
		}
	}
	
	/**
	 * Only chooses alignment, centred for types 1 and 9, and delegates.
	 */
	public void addSimpleButton(int type, String name, String text, float l, float t, float w, float h)
	{
		Paint.Align taln = Paint.Align.LEFT;
		if (type == 1 || type == 9)
			taln = Paint.Align.CENTER;
		
		addAlignedButton(type, name, text, l, t, w, h, taln);
	}
	
	/**
	 * Same coordinate rule as addButton: x and width are scaled, top and height are not.
	 */
	public void addAlignedButton(int type, String name, String text, float l, float t, float w, float h, Paint.Align taln)
	{
		try
		{
			Rect rcBounds = new Rect();
			float x = l * this.scale;
			rcBounds.left = (int)x;
			rcBounds.top = (int)t;
			rcBounds.right = (int)(x + w * this.scale);
			rcBounds.bottom = (int)(t + h);
	
			registerControl(type, name, text, taln, rcBounds);
		}
		catch (Exception e)
		{
			AppSession.logError("AddButton",e);
		}
	}

	/**
	 * Creates and stores a control with the base text size and the given alignment, then applies
	 * type defaults. Types 13, 3 and 14 get bitmaps decoded from app resources, and types 8, 4, 1,
	 * 5 and 2 get colors. Types 5 and 2 are made non-clickable, so onTouch never presses them.
	 * Type 1 ends up centred whatever align was passed.
	 */
	public void registerControl(int type, String name, String text, Paint.Align align, Rect rcBounds)
	{
		Control ctrl = new Control(name, text, rcBounds, type);
		ctrl.textSize = baseTextSize;
		ctrl.textAlign= align;
		if (type == 13) {
			ctrl.setImage(BitmapFactory.decodeResource(AppSession.appResources, R.drawable.dropdown_v2));
		}
		else if (type == 3) {
			ctrl.setImage(BitmapFactory.decodeResource(AppSession.appResources, R.drawable.dropdown));
		}
		else if (type == 14) {
			ctrl.setImage(BitmapFactory.decodeResource(AppSession.appResources, R.drawable.search_v2_64x64));
			ctrl.scaleImage = true;
		}
		else if (type == 8) {
			ctrl.strokeColor = Color.LTGRAY;
			ctrl.fillColor = Color.GREEN;
		}
		else if (type == 4) {
			ctrl.fillColor = Color.WHITE;
		}
		else if (type == 1) {
			ctrl.textAlign= Paint.Align.CENTER;
			ctrl.fillColor = Color.DKGRAY;
			ctrl.textColor = Color.WHITE;
		}
		else if (type == 5) {
			ctrl.textColor = Color.BLACK;
			ctrl.fillColor = Color.LTGRAY;
			ctrl.clickable = false;
		}
		else if (type == 2) {
			ctrl.textColor = Color.LTGRAY;			
			ctrl.clickable = false;
		}

		
		controls.put(name, ctrl);
	}	
	
	/**
	 * Uses rcBounds unscaled. Always type 9 with a transparent fill and hidden text; the stretch
	 * flag is applied only when an image is given, otherwise scaleImage stays false.
	 */
	public void addImageButton(String name, String text, Bitmap image, Rect rcBounds, float dx, float dy, boolean streatch)
	{
		try
		{
			Control ctrl = new Control(name, text, rcBounds, 9);
			
			ctrl.imageOffsetX = (int)dx;
			ctrl.imageOffsetY = (int)dy;
			
			ctrl.textSize = baseTextSize;
			ctrl.fillColor = Color.TRANSPARENT;
			ctrl.textColor = Color.WHITE;
			ctrl.visible = true;
			ctrl.showText = false;
			ctrl.textAlign= Paint.Align.CENTER;
			
			if(image != null)
			{
				ctrl.scaleImage = streatch;
				ctrl.setImage(image);
			}
			controls.put(name, ctrl);	
		}
		catch (Exception e)
		{
			AppSession.logError("AddImageButton",e);				
		}
	}
   
	/**
	 * Stores color as strokeColor only, with empty text and unscaled bounds.
	 */
	public void addShape(int type, String name, int color, Rect rcBounds)
	{
		Control ctrl = new Control(name, "", rcBounds, type);
		ctrl.strokeColor = color;
		
		controls.put(name, ctrl); 		
	}
	 
	/**
	 * Type 14 through registerControl, so the search bitmap is loaded and stretched.
	 */
	public void addSearchField(String name, Rect rcBounds)
	{
		try
		{
			registerControl(14, name, "", Paint.Align.LEFT, rcBounds);
		}
		catch (Exception e)
		{
			AppSession.logError("AddButton",e);
		}
	}
    
	  
	/**
	 * Places ctrl in the slot after the other controls, keeping its width. When the name already
	 * exists, the old entry is removed and the remaining controls are renumbered 0, 1, 2 in the
	 * table's iteration order, so their left edges are recomputed too.
	 */
	public void addToolBarButton(String name, Control ctrl)
	{
		try
		{
			if (controls == null) {
				AppSession.logDebug("_controls is null");
				return;
			}
			if (controls.containsKey(name))
			{
				controls.remove(name);
				// Recreate order
				int index = 0;
				for (Map.Entry<String, Control> entry : controls.entrySet()) {					 
					entry.getValue().place(index, this.scale);
					index++;
				}
			}
			// Example: three other controls and scale 1.5 give index 3 and left 45.
			ctrl.place(controls.size(), this.scale);
				
			controls.put(name, ctrl);	
		}
		catch (Exception e)
		{
			AppSession.logError("AddToolBarButton",e);
		}
	}
	
	/**
	 * Returns a type 10 control without storing it; addToolBarButton adds it to the table. Its
	 * text equals its name, and its left edge of order*10*scale is overwritten later by place.
	 * Returns null if construction throws.
	 */
	public Control createToolBarButton(String name, int order, float t, float w, float h, Bitmap selectedImage, Bitmap normalImage, boolean showText)
	{
		try
		{
			
			Rect rcBounds = new Rect();
			float x = order * 10 * this.scale;
			rcBounds.left = (int)x;
			rcBounds.top = (int)t;
			rcBounds.right = (int)(x + w * this.scale);
			rcBounds.bottom = (int)(t + h);
				
			Control ctrl = new Control(name, name, rcBounds, 10);
			ctrl.textSize = baseTextSize  * 0.8f;
			ctrl.selectedIcon = selectedImage;
			ctrl.normalIcon = normalImage;
			ctrl.textAlign= Paint.Align.CENTER;
			ctrl.fillColor = Color.rgb(110, 110, 110);
			ctrl.textColor = Color.argb(255, 32, 32, 32);
			ctrl.strokeColor = Color.argb(255, 32, 32, 32);
			ctrl.selectedTextColor = Color.argb(255, 113, 191, 69);
			ctrl.pressedFillColor = Color.argb(255, 8, 8, 8);
			ctrl.showText = showText; 
			return ctrl;
		}
		catch (Exception e)
		{
			AppSession.logError("CreateToolBarButton",e);
			return null;
		}
	}

	/**
	 * After this, draw returns early and clearSelection does nothing; the panel holds no controls
	 * until a new table exists.
	 */
	public void dispose()
	{
		listener = null;
		
		if (controls != null)
		{
			for (Map.Entry<String, Control> entry : controls.entrySet())
				entry.getValue().release();
			
			this.clearControls();
			controls = null;
		}
	}
	
	/**
	 * Controls whose bounds do not overlap the clip are skipped. Rect.intersects is strict, so a
	 * control that only touches the clip edge is not drawn. Overlapping controls follow table
	 * iteration order.
	 */
	public void draw(Canvas canvas, Paint paint)
	{
		if (!enabled)
			return;
		
		if (controls == null)
			return;
		
		
		Rect clipRect = canvas.getClipBounds();
		
		for (Map.Entry<String, Control> entry : controls.entrySet())
		{
			if (entry.getValue().bounds.intersects(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom))
				drawControl(entry.getValue(), canvas, paint);
		}
	}
	
	/**
	 * A tap takes two calls: ACTION_DOWN presses the first visible, enabled, clickable control
	 * hit, and a later ACTION_UP reports it. Other actions are ignored, and the pressed state
	 * lives on the controls between the two calls.
	 */
	public void onTouch(MotionEvent e) 
	{
		try
		{
			if (!enabled)
				return;
			
			int action = e.getAction();
			if (action == MotionEvent.ACTION_DOWN) 
			{
				for (Map.Entry<String, Control> entry : controls.entrySet())
				{
					Control ctrl = entry.getValue();
					
					if (!ctrl.visible || !ctrl.enabled || !ctrl.clickable)
						continue;
					
					// Zero-size rectangle at the touch point: intersects holds only when the point
					// is strictly inside, so touches on the left or top edge miss, unlike the
					// contains check used on release.
					if (ctrl.bounds.intersects((int)e.getX(), (int)e.getY(), (int)e.getX(), (int)e.getY()))
					{
						ctrl.pressed = true;
						break;
					}
				}
				return;
			}
			
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{ 
				boolean reported = false;
				for (Map.Entry<String, Control> entry : controls.entrySet())
				{
					Control ctrl = entry.getValue();
					boolean wasPressed = ctrl.pressed;
					// Cleared before the checks so no pressed flag survives into the next gesture,
					// even on controls skipped below.
					ctrl.pressed = false;
					
					// On ACTION_UP the first pressed control is reported if the finger is lifted
					// inside it. ACTION_UP and ACTION_CANCEL clear every pressed flag.
					if (!ctrl.visible || !wasPressed || !ctrl.enabled || reported)
						continue;
					// Cancel, and lifts outside the bounds, clear the press without reporting it.
					if (action == MotionEvent.ACTION_CANCEL || !ctrl.bounds.contains((int)e.getX(), (int)e.getY()))
						continue;
					
					AppSession.logDebug("control switch_on click "+ctrl.name);
					if (listener != null)
						listener.onSelected(ctrl);
					// only the first pressed control is reported
					reported = true;
				}
				return;
			}	
		}
		catch (Exception ex)
		{
			AppSession.logError("onTouch",ex);
		}
	}
	
	/**
	 * Empties the table without releasing the controls; dispose releases them first.
	 */
	public void clearControls()
	{
		if (controls != null)
			controls.clear();
	}	

	/**
	 * New left = x*scale; width, top and bottom are kept. An unknown name throws inside the try
	 * and is logged.
	 */
	public void setLeft(String name, float x)
	{
		try
		{
			Control ctrl =  getControl(name);
				
			float l = x * this.scale;
			ctrl.bounds = new Rect((int)(l), 
									ctrl.bounds.top,
									(int)(x * this.scale + ctrl.bounds.width()),
									ctrl.bounds.bottom);
		}
		catch (Exception e)
		{
			AppSession.logError("SetLeft",e);
		}

	}
	
	/**
	 * y is used unscaled and the height is kept.
	 */
	public void setTop(String name, float y, float newWidth)
	{
		try
		{
			Control ctrl =  getControl(name);
							
			ctrl.bounds = new Rect(ctrl.bounds.left, (int)y, ctrl.bounds.right, (int)y + ctrl.bounds.height());
		}
		catch (Exception e)
		{
			AppSession.logError("SetTop("+name+")",e);
		}
	}

	/**
	 * Returns null for unknown names.
	 */
	public Control getControl(String name)
	{
		return controls.get(name);
	}
	
	/**
	 * Returns the control's own Rect, so edits by the caller move the control.
	 */
	public Rect getBounds(String name)
	{
		if (controls.containsKey(name))
			return controls.get(name).bounds;
		else
			return null;		
	}
	
	/**
	 * Only selected is cleared; highlighted and pressed are left as they are.
	 */
	public void clearSelection()
	{
		if(controls != null)
		{
		    for (Map.Entry<String, Control> entry : controls.entrySet()) 
		    	entry.getValue().selected = false;		 
		}	
	}
	
	/**
	 * Writes the same value to every control.
	 */
	public void setOrder(int order)
	{
		for (Map.Entry<String, Control> entry : controls.entrySet()) 
			entry.getValue().order = order;		 
	}
	
	public void setListener(SelectionListener listener)
	{
		this.listener = listener;		
	}
	
    /**
     * State shared by the drawing and touch code; type selects the drawControl branch, and most
     * fields matter only to some branches.
     */
    public class Control {

        public String name;
        /**
         * Slot number set by place; the left edge is index*10*scale.
         */
        private int index;
        public Paint.Align textAlign = Paint.Align.CENTER;
        public String text;
        public boolean enabled = true;
        public boolean selected = false;
        public boolean visible = true;
        public int type = 1;
        public float textSize;
		public Rect bounds;
		/**
		 * 0 is transparent; types 7, 9 and 10 treat Color.BLACK as no fill.
		 */
		public int fillColor = 0;
		public int pressedFillColor = Color.WHITE;  
		
		public int textColor = Color.WHITE;
		public int selectedTextColor = Color.BLUE;
		/**
		 * 0 means no outline where a branch checks it; types 8, 11 and 12 draw with it without
		 * checking.
		 */
		public int strokeColor = 0;
		/**
		 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL.
		 */
		public boolean pressed = false;
		public int order = 0;
		public boolean highlighted = false;
		private Bitmap image = null;
		/**
		 * Read only by drawIconText and assigned directly by the outer class, which Java allows
		 * for an inner class's private fields.
		 */
		private Bitmap selectedIcon = null;
		private Bitmap normalIcon = null;
		public String labelPrefix = "";
		public boolean showText = true;
		public boolean showUnderline = false;
		public boolean clickable = true;
		/**
		 * Inset of the image in drawImage2: applied on both sides when stretching, or from the
		 * top-left otherwise.
		 */
		public int imageOffsetX;		
		public int imageOffsetY;		
		public boolean scaleImage;		
        public Control(String name, String text, Rect rcBound, int type)
        {
        	this.name = name;
            this.bounds = rcBound;
            this.text = text;
            this.type = type;
        }
        
        /**
         * Drops references without calling recycle on the bitmaps. A released control cannot be
         * drawn, since bounds becomes null.
         */
        public void release()
        {
        	bounds = null;
        	name = null;
        	text = null;
        	textAlign = null;
        	
        	if(image != null)
        		image = null;
        	
        	if(selectedIcon != null)
        		selectedIcon = null;
        	
        	if(normalIcon != null)
        		normalIcon = null;        	 
        }	
        
		public Bitmap getImage() {
			return image;
		}

		public void setImage(Bitmap image) {
			this.image = image;
		}
		
		/**
		 * Changes bounds in place: left = index*10*scale with the width kept, and top and bottom
		 * unchanged. Example: index 2, scale 2, width 60 gives left 40 and right 100.
		 */
		public void place(int index, float scale) 
		{
			this.index = index;
		    int w = this.bounds.width();
			this.bounds.left = (int)( index * 10 * scale);
			this.bounds.right = this.bounds.left + w; 		
		}
    }
	
	
}
