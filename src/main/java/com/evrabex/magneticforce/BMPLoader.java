/*
 * Decodes an image from the app's assets into a Bitmap of a fixed requested size. It decodes
 * lazily on the first getBitmap call and caches the result; forceConversion decodes again and
 * replaces the cached copy.
 */
package com.evrabex.magneticforce;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BMPLoader {
	private Context mCtx = null;
	private AssetManager mAM = null;
	private Bitmap mBMP = null;
	private String mBMPName;
	private int mWidth;
	private int mHeight;
	
	public BMPLoader(Context aCtx, String aBMPName, int aWidth, int aHeight) {
		mCtx = aCtx;
		mBMPName = aBMPName;
		mWidth = aWidth;
		mHeight = aHeight;
		mAM = mCtx.getAssets();
	}

	public Bitmap getBitmap() throws IOException {
		if (mBMP == null) {
			LoadBMP();
		}
		return mBMP;
	}
	
	public void forceConversion () throws IOException {
		LoadBMP();
	}
	
	private void LoadBMP() throws IOException {
		InputStream is = mAM.open(mBMPName);
		Bitmap localBMP = BitmapFactory.decodeStream(is);
		is.close();
		// The decoded image is kept as is only when both dimensions already match; otherwise a
		// filtered, scaled copy is made, so the result is always mWidth by mHeight.
		if ( (mWidth == localBMP.getWidth()) && (mHeight == localBMP.getHeight()) ) {
			mBMP = localBMP;
		}
		else {
			mBMP = Bitmap.createScaledBitmap(localBMP, mWidth, mHeight, true);
		}
	}
	
}
