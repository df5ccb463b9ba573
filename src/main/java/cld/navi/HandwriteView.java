/*
 * Custom view that draws handwriting strokes into one Path. hwDrawDown starts a stroke and
 * hwDrawMove extends it, and both scale the point by MainView.msx and msy when the screen is
 * fittable, then subtract the shared static offsets. hwInit clears all strokes.
 */
package cld.navi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

/**
 * 手写辅助控件类
 */ 

 public class HandwriteView extends View 
 {
 	int hwOldx = 0, hwOldy = 0;
 	/**
 	 * Static, so every instance shares these offsets; they are 0 until something assigns them.
 	 */
 	public static int hwOffsetx, hwOffsety;
 	public Path penPath = null;
 	private Paint penPaint = null;
 
 	public HandwriteView(Context context, AttributeSet attrs) 
 	{
 		super(context, attrs);
 		DisplayMetrics dm = new DisplayMetrics();
 		WindowManager mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
 		mWindowManager.getDefaultDisplay().getMetrics(dm);
 		
 		penPath=new Path();
 		penPaint=new Paint();
 		penPaint.setAntiAlias(true);
 		penPaint.setDither(true);
 		penPaint.setColor(Color.BLACK);
 		// The width is given in density-independent units: for example, density 1.5 gives a 7.5 px
 		// pen.
 		penPaint.setStrokeWidth(5 * dm.density);
 		penPaint.setStyle(Paint.Style.STROKE);
 		penPaint.setStrokeJoin(Paint.Join.ROUND);
 		penPaint.setStrokeCap(Paint.Cap.ROUND);
 	}
 	
 	public void hwInit()
 	{
 	    penPath.reset();
 		postInvalidate();
 	}
 	
 	public void hwDrawDown(int x,int y)
 	{
 	    if(MainActivity.getIsScreenFittable())
 		{
 		    x = (int) (x * MainView.msx);
 		    y = (int) (y * MainView.msy);
 		}

 		hwOldx = x - hwOffsetx;
 		hwOldy = y - hwOffsety;

 		penPath.moveTo(hwOldx, hwOldy); 
 		// Adds a one-pixel diagonal so a tap with no movement still shows as a round dot.
 		penPath.lineTo(hwOldx + 1, hwOldy + 1);
 		postInvalidate();
 	}
 	
 	public void hwDrawMove(int x,int y)
 	{
 	    if(MainActivity.getIsScreenFittable())
 		{
 		    x = (int) (x * MainView.msx);
 		    y = (int) (y * MainView.msy);
 		}

 		// Uses the previous point as the control point and ends at the midpoint, which smooths
 		// corners; for example old (10,10) and new (20,30) with zero offsets end the curve at
 		// (15,20), using integer division.
 		penPath.quadTo(hwOldx,hwOldy,((x - hwOffsetx) + hwOldx)/2,((y - hwOffsety)+hwOldy)/2);
 		hwOldx = x - hwOffsetx;
 		hwOldy = y - hwOffsety;
 		postInvalidate();
 	}


 	
 	protected void onDraw(Canvas canvas) 
 	{
 		super.onDraw(canvas);		
 	    canvas.drawPath(penPath, penPaint);	
 	}
 	
 	void freeReference()
 	{
 		penPath = null;
 		penPaint = null;	
 	}
 	
 	//JNI Function:
  	public native int InitFieldAndMethod();
 }
