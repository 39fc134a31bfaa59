/*
 * Animates a flip for either a page diaporama view or a fullscreen one, whichever constructor set,
 * by feeding setFlipFactor on every frame.
 */
package com.melvarex.mozzo.views;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapoView;

public class MozzoFlipAnimation extends Animation {
	private MozzoDiapoView view;
	private MozzoFullscreenDiapoView fullscreenView;
	private int direction;
	private float startFactor;
	
	public MozzoFlipAnimation(int _direction, float _startFactor, MozzoDiapoView _view) {
		direction = _direction;
		view = _view;
		startFactor = _startFactor;
		fullscreenView = null;
	}
	
	public MozzoFlipAnimation(int _direction, float _startFactor, MozzoFullscreenDiapoView _view) {
		direction = _direction;
		fullscreenView = _view;
		startFactor = _startFactor;
		view = null;
	}

	/**
	 * A kept flip runs from startFactor to ±1: start -0.6 and direction -1 give -0.8 at halfway. A
	 * snapped-back flip returns to 0: -0.3 + 0.3 * t.
	 */
	@Override
	protected void applyTransformation(float _interpolatedTime, Transformation _t) {
		if (view != null) {
			if (view.flipping)
				view.setFlipFactor(startFactor + (1.0f - Math.abs(startFactor)) * _interpolatedTime * direction);
			else
				view.setFlipFactor(startFactor - Math.abs(startFactor) * _interpolatedTime * direction);
		} else {
			if (fullscreenView.flipping)
				fullscreenView.setFlipFactor(startFactor + (1.0f - Math.abs(startFactor)) * _interpolatedTime * direction);
			else
				fullscreenView.setFlipFactor(startFactor - Math.abs(startFactor) * _interpolatedTime * direction);
		}
	}

}
