/*
 * Checks that the PNG loader and the SVG loader each produce a bitmap of exactly the asked width
 * and height with the asset's colour at an inner pixel. It also checks that getBitmap returns the
 * same cached bitmap on a second call and a new one after forceConversion.
 */
package com.evrabex.magneticforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoaderTest {
	private final Context mCtx = RuntimeEnvironment.getApplication();

	@Test
	public void bmpLoaderScalesAssetToAskedSizeAndCachesIt() throws Exception {
		BMPLoader loader = new BMPLoader(mCtx, "blue.png", 8, 5);
		Bitmap bmp = loader.getBitmap();
		assertEquals(8, bmp.getWidth());
		assertEquals(5, bmp.getHeight());
		assertEquals(Color.BLUE, bmp.getPixel(4, 2));
		// Same instance twice shows the result is cached; forceConversion drops it, so the next
		// call builds a fresh bitmap.
		assertSame(bmp, loader.getBitmap());
		loader.forceConversion();
		assertNotSame(bmp, loader.getBitmap());
	}

	@Test
	public void svgLoaderRendersAssetIntoArgbBitmapOfAskedSize() throws Exception {
		SVG2BMPLoader loader = new SVG2BMPLoader(mCtx, "red.svg", 6, 4);
		Bitmap bmp = loader.getBitmap();
		assertEquals(Bitmap.Config.ARGB_8888, bmp.getConfig());
		assertEquals(6, bmp.getWidth());
		assertEquals(4, bmp.getHeight());
		assertEquals(Color.RED, bmp.getPixel(3, 2));
		assertSame(bmp, loader.getBitmap());
		loader.forceConversion();
		assertNotSame(bmp, loader.getBitmap());
	}
}
