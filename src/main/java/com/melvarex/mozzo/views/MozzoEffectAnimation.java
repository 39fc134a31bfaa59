package com.melvarex.mozzo.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Drives the entry or looping effect of a component view.
 */
public class MozzoEffectAnimation extends Animation {

	private MozzoIACView view;

	public MozzoEffectAnimation(MozzoIACView view) {
		this.view = view;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Each frame hands the 0 to 1 progress to the view, which applies its effect.
		view.setEffectInterpolation(interpolatedTime);
	}
}
