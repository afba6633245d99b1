/*
 * A view that draws one red line, 4 pixels wide, between two points set through
 * setLineCoordinates; the caller sets the points and then invalidates the view so onDraw repaints
 * with them.
 */
package com.evrabex.magneticforce;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class DrawPointer extends View {
	
	Paint paint = new Paint();
	/**
	 * Guards the four endpoint fields so onDraw copies a consistent set and never mixes
	 * coordinates from two updates.
	 */
	private Object lock = new Object(); 
	private int mX_src;
	private int mX_dst;
	private int mY_src;
	private int mY_dst;
	
	public DrawPointer(Context context){
		super(context);

		paint.setColor(Color.RED);
		paint.setStrokeWidth(4);
		setWillNotDraw(false);

	}
	@Override
	public void onDraw(Canvas canvas){
	   super.onDraw(canvas);
	   int x1;
	   int y1;
	   int x2;
	   int y2;
	   
	   synchronized(lock) {
		   x1 = mX_src;
		   y1 = mY_src;
		   x2 = mX_dst;
		   y2 = mY_dst;
	   }
	   canvas.drawLine(x1,y1,x2,y2,paint);

	}
	
	public void setLineCoordinates(int aX_src, int aY_src, int aX_dst, int aY_dst) {
		synchronized(lock) {
		   mX_src = aX_src;
		   mY_src = aY_src;
		   mX_dst = aX_dst;
		   mY_dst = aY_dst;
		}
	}

}
