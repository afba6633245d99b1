/*
 * Renders an SVG asset with the AndroidSVG library into a transparent ARGB_8888 bitmap of a fixed
 * size. It renders lazily on the first getBitmap call and caches the result; forceConversion
 * parses and renders again, replacing the cached bitmap.
 */
package com.evrabex.magneticforce;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;

public class SVG2BMPLoader {
	
	private Context mCtx = null;
	private AssetManager mAM = null;
	private Bitmap mBMP = null;
	private SVG mSVG = null;
	private String mSVGName = null;
	private int mWidth;
	private int mHeight;
	
	public SVG2BMPLoader(Context aCtx, String aSVGName, int aWidth, int aHeight) {
		mCtx = aCtx;
		mSVGName = aSVGName;
		mWidth = aWidth;
		mHeight = aHeight;
		mAM = mCtx.getAssets();
	}
	
	public Bitmap getBitmap() throws SVGParseException, IOException {
		if (mBMP == null) {
			convertSVG2BMP();
		}
		return mBMP;
	}
	
	public void forceConversion () throws SVGParseException, IOException {
		convertSVG2BMP();
	}
	
	private void convertSVG2BMP() throws SVGParseException, IOException {
		mSVG = SVG.getFromAsset(mAM, mSVGName);
	   
	    // Setting both document dimensions to 100% makes the drawing fill the whole canvas, so it
	    // scales to mWidth by mHeight.
	    mSVG.setDocumentWidth("100%");
	    mSVG.setDocumentHeight("100%");
	    
	    Bitmap localBMP =  Bitmap.createBitmap(mWidth,mHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(localBMP);
	    // Clears every pixel to fully transparent, so areas the SVG does not paint stay
	    // see-through.
	    canvas.drawARGB(0, 0, 0, 0);
	    mSVG.renderToCanvas(canvas);
	    	
	    mBMP = localBMP;
	}
	
}
