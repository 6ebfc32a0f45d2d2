/*
 * Draws a horizontal bar chart. Each add call appends a labelled value and widens the label column
 * to fit the text; a new maximum makes adjustScale pick a round tick step. onMeasure sets the
 * height from the number of bars plus room for the tick numbers and an optional axis title. onDraw
 * places the bars to the right of the label column within the middle three quarters of the width
 * and numbers the ticks along the bottom axis. When the maximum reaches 1000 or more, tick numbers
 * are divided by a power of ten and the axis title gets a matching multiplier suffix.
 */
package fi.melvono.mtntablet.custom.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class BarChart extends View {
	private static final String DEBUG_NAME = "[BarChart]";
	
	/**
	 * The scale search stops at the first step that gives fewer than this many ticks up to the
	 * maximum.
	 */
	private final int DEFAULT_MAX_TICKS = 10;
	
	/**
	 * labels and values are parallel lists: index i of each describes bar i, so add and clear
	 * always change both together.
	 */
	private ArrayList<String> labels = new ArrayList<String>();
	private ArrayList<Float> values = new ArrayList<Float>();
	private Paint	 		 border_paint;
	private Paint	 		 background_main_paint;
	/**
	 * label_paint draws the bar labels, tick numbers, tick marks and axis lines; axis_paint draws
	 * only the axis title, in bold.
	 */
	private Paint	 		 label_paint;		private Paint	 		 axis_paint;
	private Paint	 		 bar_paint;
	private int				 bar_colour = Color.BLUE;
	/**
	 * Data units per tick, used for pixel positions; unlike tick_size it is never divided down for
	 * large maxima.
	 */
	private int				 x_scale;
	/**
	 * Field initialisers run after View's constructor has stored the context, so dipToPx can call
	 * getContext() here.
	 */
	private int				 bar_height = dipToPx(10);
	private int				 bar_spacing = dipToPx(5);
	private int				 label_padding = dipToPx(5);
	/**
	 * Number printed per tick; after adjustScale it equals x_scale divided by tick_multiplier.
	 */
	private int				 tick_size = 5;
	private int				 tick_multiplier = 1;
	/**
	 * Widest label in pixels, including label_padding on both sides; bars start this far right of
	 * the side margin.
	 */
	private int				 label_width = 0;
	/**
	 * Starts at zero, so values of zero or below never trigger a rescale.
	 */
	private float			 max = 0F;
	private int				 max_ticks = DEFAULT_MAX_TICKS;
	private String			 x_axis_label = null;
	
	public BarChart(Context context) {
		super(context);
		initBarGraph();
	}
	
	public void setXAxis(String x_axis) {
		this.x_axis_label = x_axis;
	}
	
	public void setBarSpacing(int height) {
		bar_spacing = dipToPx(height);
	}
	
	public void setBarHeight(int height) {
		bar_height = dipToPx(height);
	}
	
	public void setBarColour(int colour) {
		this.bar_colour = colour;
	}
	
	public void clear() {
		labels.clear();
		values.clear();
		max = 0F;
		label_width = 0;
		// Placeholders until a positive value makes add call adjustScale again.
		x_scale = 10;
		tick_size = 10;
		tick_multiplier = 1;
		// The measured height follows the bar count.
		requestLayout();
		invalidate();
	}
	
	public void add(String label, float value) {
		labels.add(label);
		values.add(value);

		// Only a new maximum changes the scale, so the ticks always reach the largest value.
		if(value > max) {
			max = value;
			adjustScale();
		}

		// Padding is counted on both sides, matching how onDraw starts the bars after label_width.
		float length = label_paint.measureText(label) + label_padding * 2;

		if(length > label_width) {
			label_width = (int)length;
		}

		// The measured height follows the bar count.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getFontMetrics().top is negative, so subtracting it adds the text height above the
		// baseline for the tick number row.
		int height = (int)(bar_spacing + (label_padding * 2) - label_paint.getFontMetrics().top);
		// Each bar has bar_spacing above and below it.
		int entry_height = bar_height + bar_spacing + bar_spacing;
		
		// For example, 3 bars with bar_height 20 and bar_spacing 10 give entries of 40 and add 120
		// pixels.
		height += values.size() * entry_height;
		
		if(x_axis_label != null) {
			height += (label_padding + axis_paint.getFontMetrics().bottom - axis_paint.getFontMetrics().top);
		}
		
		// The width is the size the parent offers, whatever the spec mode.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		setMeasuredDimension(width, height);
	}

	public void setLabelPadding(int padding) {
		int padding_dips = dipToPx(padding);

		//Label width includes the padding on both sides
		label_width += (padding_dips - label_padding) * 2;

		label_padding = padding_dips;
		
		invalidate();
	}

	public void setTypeface(Typeface tf) {
		label_paint.setTypeface(tf);
		axis_paint.setTypeface(tf);
	}
	
	/*********************************************************************************
	 * UTILITY FUNCTIONS
	 ********************************************************************************/
	
	private void adjustScale() {
		// Past 25 the step alternates between doubling and multiplying by five, giving 50, 100,
		// 500, 1000, 5000, 10000 and so on.
		boolean multiply_by_5 = false;
		
		tick_size = 1;
		tick_multiplier = 1;
		max_ticks = DEFAULT_MAX_TICKS;
		
		// With max 37 the step goes 1, 2, then 5, where 37/5 = 7.4 is below 10, giving 7 whole
		// ticks. With max 120 it goes 1, 2, 5, 10, then 25, where 120/25 = 4.8.
		while((max / tick_size) >= max_ticks) {
			
			//If on 25 or 50 then make sure to multiply by 2 next time
			if(tick_size == 25 || tick_size == 50) {
				multiply_by_5 = false;
			}
			
			if(tick_size < 2) {
				tick_size++;
				
			} else if(tick_size == 2) {
				tick_size = 5;
				
			} else if(tick_size == 10) {
				tick_size = 25;
				
			} else {
				if(multiply_by_5) {
					tick_size *= 5;
				} else {
					tick_size *= 2;
				}
				
				if(multiply_by_5) {
					multiply_by_5 = false;
				} else {
					multiply_by_5 = true;
				}
			}
		}
		
		// The undivided step is kept for layout before tick_size is scaled down for display.
		x_scale = tick_size;
		
		//Convert to large numbers
		float temp_max = max;
		// With max 4200 the step is 500; one pass gives temp_max 420, tick_size 50 and multiplier
		// 10, so ticks read 0, 50, 100 and the title gets "(x10)". Integer division truncates
		// tick_size.
		while(temp_max >= 1E3F) {
			temp_max /= 10;
			tick_size /= 10;
			tick_multiplier *= 10;
		}
		
		Log.i(DEBUG_NAME, "tick_size = " + tick_size);
		Log.i(DEBUG_NAME, "tick_multiplier = " + tick_multiplier);
	}
	
	/*********************************************************************************
	 * ON DRAW
	 ********************************************************************************/
	
	private final void initBarGraph() {
		// label_paint must exist before any add call, which measures label text with it.
		setBorderPaint();
		setBackgroundMainPaint();
		setLabelPaint();
		
		bar_paint = new Paint();
		bar_paint.setAntiAlias(true);
		bar_paint.setStrokeWidth(10);
		bar_paint.setStrokeCap(Cap.SQUARE);
		bar_paint.setStyle(Style.FILL);
		
		setPadding(10, 10, 10, 10);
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
	
	private final void setLabelPaint() {
		int font_size = dipToPx(12);
		
		label_paint = new Paint();
		label_paint.setTextSize(font_size);
		label_paint.setColor(Color.BLACK);
		
		axis_paint = new Paint();
		axis_paint.setTextSize(font_size);
		axis_paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		axis_paint.setColor(Color.BLACK);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Values that are all zero or negative show the placeholder text instead, which also keeps
		// max above zero before it is used as a divisor.
		boolean no_results = true;
		
		for(float f : values) {
			if(f > 0F) {
				no_results = false;
				break;
			}
		}
		
		if(!no_results) {
			bar_paint.setColor(bar_colour);

			int entry_height = bar_height + bar_spacing + bar_spacing;
			// Bars and axes use the middle three quarters of the width, leaving an eighth on each
			// side.
			int plot_width = getWidth() * 3 / 4;
			int side_margin = (getWidth() - plot_width) / 2;
			
			int box_base_x = label_width + side_margin;
			// For width 800: plot 600, margin 100; with label_width 80, max 37 and x_scale 5,
			// tick_spacing = 520 * 5 / 37 = 70. A bar of 37 then ends at 180 + 70 * 7.4 = 698,
			// just inside the plot edge at 700.
			int tick_spacing = (int)((plot_width - label_width) * ((float)x_scale / max));
			// Counts whole ticks only; the part of a tick past the last whole one is not marked.
			int num_ticks = (int)(max / x_scale);
			
			for(int i = 0; i < values.size(); i++) {
				double ticks_filled = values.get(i) / (float)x_scale;
				
				int box_bottom_x = box_base_x + (int)(tick_spacing * ticks_filled);
				int box_top_y = bar_spacing + (i * entry_height);
				int box_bottom_y = box_top_y + bar_height;
				
				// Short stub in the label column at the bar's bottom edge, the same baseline the
				// label text sits on.
				canvas.drawLine(
						(float)box_base_x - label_padding,
						(float)box_bottom_y,
						(float)box_base_x,
						(float)box_bottom_y,
						label_paint
				);
				
				canvas.drawRect(
						(float)box_base_x,
						(float)box_top_y,
						(float)box_bottom_x,
						(float)box_bottom_y,
						bar_paint
				);
				
				canvas.drawText(
						labels.get(i),
						(float)side_margin,
						(float)box_bottom_y,
						label_paint
				);
				
			}
			
			// The axis sits at the bottom of the last bar's entry, just above the tick number row
			// reserved in onMeasure.
			int axis_bottom = entry_height * values.size();
			
			// Right edge of the last tick number drawn; numbers whose left edge does not clear it
			// are skipped.
			float previous_label_x1 = Float.MIN_VALUE;
			
			canvas.drawLine(
					(float)box_base_x,
					(float)0,
					(float)box_base_x,
					(float)axis_bottom,
					label_paint
			);
			
			//Draw bottom axis
			canvas.drawLine(
					(float)box_base_x,
					(float)axis_bottom,
					(float)getWidth() - side_margin,
					(float)axis_bottom,
					label_paint
			);
			
			int axis_label_top = axis_bottom + label_padding;
			float axis_text_y = (float)(axis_label_top) - label_paint.getFontMetrics().top + label_padding;
			
			for(int i = 0; i <= num_ticks; i++) {
				// Same origin as box_base_x, so tick i lines up with the end of a bar of value i *
				// x_scale.
				int tick_x = label_width + side_margin + (i * tick_spacing);
				String scale_label = String.valueOf(i * tick_size);
				float label_half_width = label_paint.measureText(scale_label) / 2F;
				
				// Tick zero coincides with the vertical axis, so only its number is drawn.
				if(i != 0) {
					canvas.drawLine(
							(float)tick_x,
							(float)axis_bottom,
							(float)tick_x,
							(float)axis_label_top,
							label_paint
					);
				}
				
				if((tick_x - label_half_width) <= previous_label_x1) {
					//Skip this one to avoid overlapping
					continue;
				}
				
				canvas.drawText(
						scale_label,
						tick_x - label_half_width,
						axis_text_y,
						label_paint
				);
				
				previous_label_x1 = tick_x + label_half_width;
			}
			
			String axis_label = x_axis_label;
			
			if(tick_multiplier > 1) {
				if(x_axis_label == null) {
					// Replacing null with an empty string also changes onMeasure, which from then
					// on reserves a line for the axis title.
					x_axis_label = "";
				}
				axis_label = x_axis_label + " (x" + tick_multiplier + ")";
			}
			
			if(axis_label != null) {
				float x_axis_label_width = axis_paint.measureText(axis_label);
				
				// The title baseline sits one descent above the view bottom, in the row onMeasure
				// added for it.
				int text_y = (int)((float)getHeight() - label_paint.getFontMetrics().bottom);
				int text_x = (int)(((float)getWidth() - x_axis_label_width) / 2F);
				
				canvas.drawText(
						axis_label,
						text_x,
						text_y,
						axis_paint
				);
			}
		} else {
			String no_results_text = "No results to display";
			// Half of the width left over around the text centres it horizontally.
			int no_results_len = (int)((float)getWidth() - label_paint.measureText(no_results_text));
			
			canvas.drawText(
					no_results_text,
					no_results_len / 2,
					getHeight() / 2,
					label_paint
			);
		}
	}
	
	/***********************************************************************
	 * UTIL METHODS
	 **********************************************************************/
	
	private int dipToPx(float input) {
	    final float scale = getContext().getResources().getDisplayMetrics().density;
	    // Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 10 dp gives
	    // 15.5, which becomes 15.
	    final int toreturn = (int) (input * scale + 0.5f);
	    
	    return toreturn;
	}
}
