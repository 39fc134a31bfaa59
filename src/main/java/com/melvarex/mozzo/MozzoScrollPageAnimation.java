package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves the pages of scroll mode from where the finger left them to their resting place.
 */
public class MozzoScrollPageAnimation extends Animation {

	private MozzoMagView magView;
	private float from, to;

	public MozzoScrollPageAnimation(MozzoMagView magView, float from, float to) {
		this.magView = magView;
		this.from = from;
		this.to = to;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The shift is linear from from to to. Halfway, with from 0 and to -800, it is -400.
		magView.scrollingShift = from + (to - from) * interpolatedTime;
		// postInvalidate also works when called off the UI thread.
		magView.postInvalidate();
	}
}
