/*
 * Draws a horizontal fill bar: a white background, an optional grey border and, inset by
 * border_width, a rectangle whose width is the fill fraction of the inner width, painted with a
 * gradient shader. Every setter stores its value, rebuilds the shader through resetShader and
 * invalidates, so the gradient follows the current size, colours and fill. The XML constructor
 * reads the colours, border flag and fill from CircleGraph styleable attributes. animateGraphFill
 * chains AnimateFill runnables on the view's Handler, which raise the fill by 0.01 per step until
 * it reaches the target.
 */
package fi.melvono.mtntablet.custom.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import fi.melvono.mtntablet.R;

import java.lang.reflect.Method;

public class BarGraph extends View {
	/**
	 * Values accepted by setShader to choose how resetShader builds the bar gradient.
	 */
	public static final int SHADER_SWEEP_GRADIENT = 0;
	public static final int SHADER_LINEAR 		  = 1;
	public static final int SHADER_RADIAL 		  = 2;
	
	/**
	 * Raw pixel sizes used by onMeasure when the parent does not fix the size.
	 */
	public static final int DEFAULT_WIDTH   		= 200;
	public static final int DEFAULT_HEIGHT  	    = 50;
	public static final int DEFAULT_BORDER_WIDTH   = 10;
	public static final int DEFAULT_BAR_TOP_COLOR  = Color.WHITE;
	public static final int DEFAULT_BAR_BOTTOM_COLOR  = Color.BLACK;
	public static final boolean DEFAULT_SHOW_BORDER  = true;
	
	private int bar_top_color;					//Colour at top of bar
	private int bar_bottom_color;				//Colour at bottom of bar
	private Paint bar_paint;					//Paint for drawing the bar
	private Paint border_paint;		//Paint for the border
	private Paint background_main_paint;
	/**
	 * onDraw multiplies the inner width by this fraction, and the sweep gradient uses it as its
	 * second colour stop.
	 */
	private float    bar_fill_perc;			//Fraction of the bar that is filled
	private int	 	 current_shader; 		//Current shader in use
	private boolean	 draw_border;		    //Whether to draw the border around the bar
	private int	 	 border_width;			//Width of the border.
	
	/**
	 * Created on the constructing thread, so AnimateFill steps run on that thread's looper.
	 */
	private Handler handler;
	
	/*********************************************************************************
	 * CONSTRUCTORS
	 ********************************************************************************/
	
	/**
	 * Disables hardware acceleration for this view by calling setLayerType
	 * through reflection. Fails silently where the method is not available.
	 * @param view View we are disabling the HW acceleration for. 
	 */
	private void disableHardwareAcceleration(View view) {
		// Because the method is looked up by name, platforms without setLayerType make getMethod
		// throw, and the catch leaves the default layer type.
		try {
			Method set_layer_method = View.class.getMethod(
					"setLayerType",
					int.class,
					Paint.class
			);
			
			// The null argument gives the layer no paint of its own.
			Integer layer_type_software = new Integer(View.LAYER_TYPE_SOFTWARE);
			set_layer_method.invoke(view, new Object[] {layer_type_software, null});
		} catch(Exception ex) {
			//Didn't work (probably means API level less than 11)
		}
	}
	
	public BarGraph(Context context) {
		super(context);
		
		disableHardwareAcceleration(this);
		
		// current_shader and the border fields must be set before initBarGraph, because its
		// resetShader call reads them.
		this.current_shader = SHADER_SWEEP_GRADIENT;
		
		draw_border 		= DEFAULT_SHOW_BORDER;
		border_width		= DEFAULT_BORDER_WIDTH;
		
		handler = new Handler();
		
		// initBarGraph must come before the colour and fill setters, because each setter calls
		// resetShader, which dereferences bar_paint.
		initBarGraph();
		setBarTopColor(DEFAULT_BAR_TOP_COLOR);
		setBarBottomColor(DEFAULT_BAR_BOTTOM_COLOR);
		setGraphFillPerc(1F);
	}
	
	public BarGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		disableHardwareAcceleration(this);
		
		this.current_shader = SHADER_SWEEP_GRADIENT;
		
		draw_border 		= DEFAULT_SHOW_BORDER;
		border_width		= DEFAULT_BORDER_WIDTH;
		
		handler = new Handler();
		
		// Only the four CircleGraph indexes below are used; any other attribute falls to the
		// default case.
		TypedArray typed_values = context.obtainStyledAttributes(attrs, R.styleable.CircleGraph);
		
		int bar_top = DEFAULT_BAR_TOP_COLOR;
		int bar_bottom = DEFAULT_BAR_BOTTOM_COLOR;
		float fill_perc = 1F;
		// getIndexCount covers only attributes actually present, so absent ones keep the defaults
		// above.
		int num_attr = typed_values.getIndexCount();
		
		for(int i = 0; i < num_attr; i++) {
			int attr = typed_values.getIndex(i);
			
			switch(attr) {
				case R.styleable.CircleGraph_draw_border: //Draw border
					draw_border = typed_values.getBoolean(attr, false);
					break;
					
				case R.styleable.CircleGraph_bar_top_color: //Bar top colour
					bar_top = typed_values.getColor(attr, DEFAULT_BAR_BOTTOM_COLOR);
					break;
					
				case R.styleable.CircleGraph_bar_bottom_color: //Bar bottom colour
					bar_bottom = typed_values.getColor(attr, DEFAULT_BAR_BOTTOM_COLOR);
					break;
					
				case R.styleable.CircleGraph_fill_perc: //Fill fraction
					// Read as a fraction like the field, e.g. 0.5 for half full.
					fill_perc = typed_values.getFloat(attr, 1F);
					break;
					
				default:
					break;
			}
		}
		
		initBarGraph();
		setBarTopColor(bar_top);
		setBarBottomColor(bar_bottom);
		setGraphFillPerc(fill_perc);
		
		// Recycled after every value has been copied out; typed_values must not be read
		// afterwards.
		typed_values.recycle();
	}
	
	/*********************************************************************************
	 * ON SIZE CHANGED
	 ********************************************************************************/
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Gradient coordinates come from getWidth and getHeight, which are zero before layout, so
		// the shader is rebuilt for the real size.
		resetShader();
		invalidate();
	}
	
	/*********************************************************************************
	 * SET, GET & RESET
	 ********************************************************************************/
	
	public void setBarTopColor(int color) {
		this.bar_top_color = color;
		
		resetShader();
		invalidate();
	}
	
	public void setBarBottomColor(int color) {
		this.bar_bottom_color = color;
		
		resetShader();
		invalidate();
	}
	
	public void setGraphFillPerc(float perc) {
		// The fill is also a sweep colour stop, so the shader is rebuilt along with the redraw.
		this.bar_fill_perc = perc;
		
		resetShader();
		invalidate();
	}
	
	public void setShader(int shader) {
		this.current_shader = shader;
		
		resetShader();
		invalidate();
	}
	
	public float getGraphFillPerc() {
		return(this.bar_fill_perc);
	}
	
	public void animateGraphFill(float end, int delay, int interval) {
		// The first step runs after delay ms and each later step after interval ms. Animation
		// starts from the current fill and only moves upward.
		handler.postDelayed(new AnimateFill(this, end, interval), delay);
	}
	
	/*********************************************************************************
	 * UTILITY FUNCTIONS
	 ********************************************************************************/
	
	private final void initBarGraph() {
		setBorderPaint();
		setBackgroundMainPaint();
		
		bar_paint = new Paint();
		bar_paint.setAntiAlias(true);
		bar_paint.setStrokeWidth(10);
		bar_paint.setStrokeCap(Cap.SQUARE);
		bar_paint.setStyle(Style.FILL);
		
		resetShader();
		
		// Padding is in raw pixels and onDraw does not read it; the bar inset comes from
		// border_width.
		setPadding(3, 3, 3, 3);
	}
	
	private final void resetShader() {
		if(current_shader == SHADER_SWEEP_GRADIENT) {
			// Centred on the view, the colour runs from the top colour at angle zero to the bottom
			// colour at the fill fraction of a full turn.
			bar_paint.setShader(
					new SweepGradient(
						getWidth() / 2,
						getHeight() / 2,
						new int[] {
								bar_top_color, bar_bottom_color
						},
						new float[] {
								0F,
								bar_fill_perc
						}
					)
				);
		} else if(current_shader == SHADER_LINEAR) {
			// Vertical gradient from the top colour at the bar's upper edge to the bottom colour
			// at its lower edge, mirrored beyond those bounds.
			bar_paint.setShader(
					new LinearGradient(
							getWidth() / 2,
							border_width,
							getWidth() / 2,
							getHeight() - border_width,
							bar_top_color,
							bar_bottom_color,
							Shader.TileMode.MIRROR)
			);
		} else if(current_shader == SHADER_RADIAL) {
			getWidth();
		}
	}
	
	private final void setBorderPaint() {
		border_paint = new Paint();
		border_paint.setAntiAlias(true);
		border_paint.setStrokeWidth(4);
		border_paint.setStrokeCap(Cap.SQUARE);
		border_paint.setStyle(Style.STROKE);
		border_paint.setColor(Color.parseColor("#FFBBBBBB"));
	}
	
	private final void setBackgroundMainPaint() {
		background_main_paint = new Paint();
		background_main_paint.setAntiAlias(true);
		background_main_paint.setStrokeWidth(1);
		background_main_paint.setStrokeCap(Cap.SQUARE);
		background_main_paint.setStyle(Style.FILL);
		background_main_paint.setColor(Color.parseColor("#FFFFFFFF"));
	}
	
	private int measureWidth(int measureSpec) {
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);
	    int measurement;

	    // For example, AT_MOST 150 gives 150, AT_MOST 300 gives 200, and UNSPECIFIED gives 200.
	    if(specMode == MeasureSpec.EXACTLY) {
	        measurement = specSize;
	    } else {
	        measurement = DEFAULT_WIDTH;
	        
	        if(specMode == MeasureSpec.AT_MOST) {
	            measurement = Math.min(measurement, specSize);
	        }
	    }

	    return measurement;
	}

	private int measureHeight(int measureSpec) {
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);
	    int measurement;

	    // Same rule as measureWidth, with DEFAULT_HEIGHT of 50 as the fallback.
	    if(specMode == MeasureSpec.EXACTLY) {
	        measurement = specSize;
	    } else {
	        measurement = DEFAULT_HEIGHT;
	        
	        if(specMode == MeasureSpec.AT_MOST) {
	            measurement = Math.min(measurement, specSize);
	        }
	    }

	    return measurement;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}
	
	/*********************************************************************************
	 * ON DRAW
	 ********************************************************************************/
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Drawn in order of background, border and then bar, so each layer paints over the one
		// before.
		canvas.drawRect(
				0,
				0,
				getWidth(),
				getHeight(),
				background_main_paint
		);
		
		if(draw_border) {
			canvas.drawRect(
					0,
					0,
					getWidth(),
					getHeight(),
					border_paint
			);
		}
		
		// With width 200, border_width 10 and fill 0.5, the right edge is 10 + 180 * 0.5 = 100.
		canvas.drawRect(
				border_width,
				border_width,
				border_width + ((getWidth() - (border_width * 2)) * bar_fill_perc),
				getHeight() - border_width,
				bar_paint
		);
	}
	
	/**
	 * Each instance performs one step and, if more is needed, posts a fresh instance, so the chain
	 * ends by itself once the fill reaches end.
	 */
	private class AnimateFill implements Runnable {
		float end;
		BarGraph graph;
		int interval;
		
		public AnimateFill(BarGraph graph, float end, int interval) {
			this.end = end;
			this.graph = graph;
			this.interval = interval;
		}
		
		@Override
		public void run() {
			// The last step can pass end by less than 0.01; going from 0 to 0.5 takes about 50
			// steps, roughly one second at interval 20.
			if(graph.getGraphFillPerc() < end) {
				// Going through setGraphFillPerc means each step rebuilds the shader and redraws.
				graph.setGraphFillPerc(graph.getGraphFillPerc() + 0.01F);
				
				handler.postDelayed(
						new AnimateFill(graph, end, interval),
						interval
				);
			}
		}
	}
	
}
