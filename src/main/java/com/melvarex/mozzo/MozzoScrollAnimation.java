/*
 * Each frame adds the fling velocity, scaled by the time still left, to the view's shifts, then
 * clamps them, lays out and redraws, so the steps shrink to nothing at the end.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Lets the zoomed content glide after a fling and slow down to rest.
 */
public class MozzoScrollAnimation extends Animation {

	private float velocityX, velocityY;
	private MozzoMagView magView;

	public MozzoScrollAnimation(float velocityX, float velocityY, MozzoMagView magView) {
		this.velocityX = velocityX;
		this.velocityY = velocityY;
		this.magView = magView;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// With velocityX 40, a frame at interpolatedTime 0.75 adds 10 to shiftX; at 1 it adds
		// nothing.
		magView.shiftX += velocityX * (1 - interpolatedTime);
		magView.shiftY += velocityY * (1 - interpolatedTime);
		magView.clipShifts();
		magView.doLayout();
		magView.invalidate();
	}
}
