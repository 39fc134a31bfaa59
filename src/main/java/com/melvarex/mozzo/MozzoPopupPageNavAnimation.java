package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Slides the page navigator in (open) or out (close): slidePageNav goes from 0 (hidden) to 1
 * (shown) or back.
 */
public class MozzoPopupPageNavAnimation extends Animation {

	private MozzoReaderController controller;
	private boolean open;

	public MozzoPopupPageNavAnimation(MozzoReaderController controller, boolean open) {
		this.controller = controller;
		this.open = open;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Closing runs time backwards. At 0.25 into a close, slidePageNav is 0.75.
		controller.slidePageNav = open ? interpolatedTime : 1 - interpolatedTime;
		// Layout reads slidePageNav, so every frame asks for a new layout.
		controller.requestLayout();
	}
}
