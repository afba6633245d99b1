// Stand-in for the ad service's AdListener, which is not served: the stand-in AdView never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdOpened() {
	}
}
