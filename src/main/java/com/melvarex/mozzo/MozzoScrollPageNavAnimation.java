package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Lets the thumbnail strip glide after a fling and slow down to rest.
 */
public class MozzoScrollPageNavAnimation extends Animation {

	private float velocity;
	private MozzoPagesNavigator nav;

	public MozzoScrollPageNavAnimation(float velocity, MozzoPagesNavigator nav) {
		this.velocity = velocity;
		this.nav = nav;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// A fling to the left (negative velocity) moves the strip towards later pages.
		nav.shiftX -= velocity * (1 - interpolatedTime);
		// Keeps the strip within its bounds, however strong the fling.
		nav.clipShift();
		nav.postInvalidate();
	}
}
