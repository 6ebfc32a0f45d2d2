/*
 * Draws a pie chart with an optional legend below it, from slices held in four parallel lists that
 * add() fills and clear() empties together. onMeasure sizes the view as a square pie area plus
 * room for one legend line per label, and adjustGraphSize fits the border and pie rectangles into
 * that square. onDraw converts the values into degree spans through calculateData and draws the
 * slices, legend swatches, labels and a value column. A single tap looks up the pixel colour in
 * the drawing cache and reports the matching slice index to the onClick hook.
 */
package fi.melvono.mtntablet.custom.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class PieChart extends View implements GestureDetector.OnGestureListener {

    /**
     * Labels, label_values, values and colours are read by the same index, so slice i is made of
     * element i of each; only add() and clear() change them, and both touch all four.
     */
    private ArrayList<String> labels;
    private ArrayList<String> label_values;
    private ArrayList<Float> values;
    private ArrayList<Integer> colours;

    private RectF rectf_border;
    private RectF rectf_pie;

    private Paint border_paint;
    private Paint background_main_paint;
    private Paint pie_paint;
    private Paint label_paint;

    private boolean draw_border;
    private boolean draw_legend;
    private boolean draw_legend_null_values;
    
    private int legend_padding;
    private int border_padding;
    
    private int legend_width = 0;
    private int legend_height = 0;

    private static final String DEBUG_NAME = "[PieChart]";

    private GestureDetector gesture_scanner;

    public PieChart(Context context) {
        super(context);

        // The drawing cache must stay enabled because onSingleTapUp reads pixel colours from it.
        setDrawingCacheEnabled(true);
        
        labels = new ArrayList<String>();
        label_values = new ArrayList<String>();
        values = new ArrayList<Float>();
        colours = new ArrayList<Integer>();

        draw_border = true;
        draw_legend = false;
        draw_legend_null_values = false;
        
        // The view may have zero width at this point, so these rectangles are provisional until
        // onSizeChanged recomputes them.
        setBorderPadding(5);
        legend_padding = dipToPx(10);

        initPieGraph();
        gesture_scanner = new GestureDetector(this.getContext(), this);

        setClickable(true);
    }

    /**
     * Add slice to pie graph
     * @param label Label for the legend
     * @param floatValue Magnitude of slice, must be 0 or positive
     * @param colour Colour of the slice as in integer
     */
    public void add(String label, String label_value, float floatValue, int colour) {
        Log.d(DEBUG_NAME, "add " + label + " " + floatValue);
        labels.add(label);
        label_values.add(label_value);
        values.add(floatValue);
        colours.add(colour);
    }

    public void clear() {
        labels.clear();
        label_values.clear();
        values.clear();
        colours.clear();
        
        // legend_height is left as is because calculateLegendDimensions recomputes it on every
        // measure pass.
        legend_width = 0;
    }
    //"draw border" function
    public void drawBorder(boolean value){
    	draw_border = value; 	
    }
    
    //"draw legend" function
    public void drawLegend(boolean value){
    	draw_legend = value; 	
    }
    
    //show legend entries for slices with a zero value
    public void drawLegendNullValues(boolean value){
    	draw_legend_null_values = value; 	
    }
    
    //Calculate legend height, one text line per label
    private void calculateLegendDimensions() {
    	legend_width = 0;   	
    	legend_height = 0;
        // One line of legend text takes top-to-bottom font height, so with a 16 px line and 5
        // labels the legend reserves 80 px, counting zero-valued slices too.
        float font_height = label_paint.getFontMetrics().bottom - label_paint.getFontMetrics().top;
        legend_height = (int) (labels.size() * font_height);

        Log.d(DEBUG_NAME, "label_width = " + legend_width);
        Log.d(DEBUG_NAME, "label_height = " + legend_height);
    }
    
    private final void initPieGraph() {
        setBorderPaint();
        setBackgroundMainPaint();
        setLabelPaint();
        pie_paint = new Paint();

        pie_paint.setAntiAlias(true);
        pie_paint.setStrokeWidth(10);
        pie_paint.setStrokeCap(Paint.Cap.SQUARE);
        pie_paint.setStyle(Paint.Style.FILL);

        // initialize padding to 10
        this.setPadding(10, 10, 10, 10);
    }

    private final void setBorderPaint() {
        border_paint = new Paint();
        border_paint.setAntiAlias(true);
        border_paint.setStrokeWidth(4);
        border_paint.setStrokeCap(Paint.Cap.SQUARE);
        border_paint.setStyle(Paint.Style.STROKE);
        border_paint.setColor(Color.parseColor("#FFBBBBBB"));
    }

    private final void setBackgroundMainPaint() {
        background_main_paint = new Paint();
        background_main_paint.setAntiAlias(true);
        background_main_paint.setStrokeWidth(1);
        background_main_paint.setStrokeCap(Paint.Cap.SQUARE);
        background_main_paint.setStyle(Paint.Style.FILL);
        background_main_paint.setColor(Color.parseColor("#FFFFFFFF"));
    }

    private final void setLabelPaint() {
        label_paint = new Paint();
        label_paint.setTextSize(dipToPx(12));
        label_paint.setColor(Color.BLACK);
    }

    public void setBorderPadding(int padding) {
        // Stored in pixels; the same amount sits between the padding and the border, and again
        // between the border and the pie.
        border_padding = dipToPx(padding);
        adjustGraphSize();
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        adjustGraphSize();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        adjustGraphSize();
        invalidate();
    }

    /**
     * Derives both rectangles from the current width and padding, so it runs again whenever
     * padding, border padding or size change.
     */
    private void adjustGraphSize() {
        float x0 = getPaddingLeft() + border_padding;
        float y0 = getPaddingTop() + border_padding;
                
        float x1 = getWidth() - getPaddingRight() - border_padding;
        // The bottom edge uses the width, not the height, so the border is a square matching the
        // square area that onMeasure reserves above the legend.
        float y1 = getWidth() - getPaddingBottom() - border_padding;

        rectf_border = new RectF(x0, y0, x1, y1);

        // The pie is inset by a further border_padding on every side, leaving a ring between the
        // slices and the border circle.
        x0 = x0 + border_padding;
        y0 = y0 + border_padding;
                
        x1 = x1 - border_padding;
        y1 = y1 - border_padding;
        
        rectf_pie = new RectF( x0, y0, x1, y1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // If no value is above zero the chart shows a message instead; this also keeps
        // calculateData from dividing by a zero total.
        boolean no_results = true;
        for (float f : values) {
            if (f > 0) {
                no_results = false;
                break;
            }
        }

        if (no_results == false) {

            if (draw_border == true) {
                // A full 360 degree arc with the FILL paint paints a white disc, and the STROKE
                // paint then outlines it.
                canvas.drawArc(rectf_border, 0, 360, false,
                        background_main_paint);
                canvas.drawArc(rectf_border, 0, 360, false, border_paint);
            }

            float temp_degrees = 0f;
            // The legend starts just below the border circle.
            float y = rectf_border.bottom + background_main_paint.getStrokeWidth() + border_padding;
            float font_height = - label_paint.getFontMetrics().top;
            int x1 = 0;
            float x2 = 0;
            float[] data = calculateData();

            for (int i = 0; i < data.length; i++) {
                if(i == 0) {
                    pie_paint.setColor(colours.get(i));
                    canvas.drawArc(rectf_pie, 0f, data[i], true, pie_paint);
                }
                else {
                    // Each slice starts where the previous one ended: values 1, 1, 2 give spans
                    // 90, 90, 180 and start angles 0, 90, 180, measured clockwise from the
                    // positive x axis.
                    temp_degrees = temp_degrees + data[i - 1];
                    pie_paint.setColor(colours.get(i));
                    canvas.drawArc(rectf_pie, temp_degrees, data[i], true, pie_paint);
                }
             
                if (draw_legend) {
                    //Colour part
                    int x0 = (int)font_height;
                    // The swatch is a square one font height wide, indented by the same amount,
                    // e.g. x from 16 to 32 for a 16 px font.
                    x1 = (int)(x0 + font_height);
                    // Zero-valued slices get no legend line unless draw_legend_null_values is set,
                    // and y only advances for lines that are drawn.
                    if(draw_legend_null_values || values.get(i) != 0) {
                    	canvas.drawRect(x0, y, x1, (y + font_height), pie_paint );
                    	//Label part
                    	canvas.drawText( labels.get(i), x1 + legend_padding, (y + font_height) , label_paint);
                    	//Widest label end decides where the value column starts
                    	x2 = Math.max(x1 + label_paint.measureText(labels.get(i)), x2);
                    	y = y + (int)font_height + label_paint.getFontMetrics().bottom;
                    }
                }
            }

            //Draw label values to picture
            if(draw_legend) {
            	// Restarts at the first legend line so each value lines up with the label drawn
            	// for the same index in the loop above.
            	y = rectf_border.bottom + background_main_paint.getStrokeWidth() + border_padding;
            	for (int i = 0; i < data.length; i++) {       		
            		if(draw_legend_null_values || values.get(i) != 0) {
            			canvas.drawText(label_values.get(i), x2 + legend_padding, (y + font_height) , label_paint);
            			y = y + (int)font_height + label_paint.getFontMetrics().bottom;
            		} 		
            	}
            }
            
        } else {
            String message = "No results to display";
            // Half of the leftover width gives the left edge that centres the text horizontally.
            int x = (int)(this.getWidth() - label_paint.measureText(message));
            canvas.drawText(message, x/2, this.getHeight()/2, label_paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Calculate legend height from the number of labels
        calculateLegendDimensions();
        
        // Only the width of the spec is used; the height requested by the parent is not consulted.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        //Square pie area with the legend below it
        int height = width + legend_height + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    private float[] calculateData() {

        float total = 0f;
        float[] data = new float[values.size()];

        for (int i = 0; i < values.size(); i++) {
            total += values.get(i);

        }

        for (int i = 0; i < data.length; i++){
            // Turns each value into its share of 360 degrees; e.g. 25 out of a total of 100 gives
            // 90.
            data[i] = (values.get(i) / total) * 360;
        }

        return data;
    }

    private int dipToPx(float dip) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 10 dip at density 1.5 gives 15.5, which
        // truncates to 15.
        int toreturn = (int) (dip * scale + 0.5f);
        return toreturn;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Call the method of the gesture scanner here
        gesture_scanner.onTouchEvent(me);
        // Returning true keeps this view receiving the rest of the gesture, so the detector can
        // recognise a tap.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }


    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        try {
            int x = (int)event.getX();
            int y = (int)event.getY();

            //Find the tapped slice by the colour of the drawn pixel
            int colour = this.getDrawingCache().getPixel(x, y);

            // The first slice with that exact colour wins, so slices sharing a colour always
            // report the lower index.
            for (int i = 0; i < colours.size(); i++) {
                if (colour == colours.get(i)) {
                    onClick(i);
                    return true;
                }
            }

        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Empty hook called with the index of the tapped slice in the order slices were added;
     * subclasses override it to react.
     */
    protected void onClick(int i) {

    }

}
