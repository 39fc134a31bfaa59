/*
 * Declares what a view for an interactive page component provides: its component and page,
 * placement through layout, an effect factor that drives its animation, a mask bitmap it holds,
 * and gesture and touch handling, where each accept method tells whether the view takes that kind
 * of event.
 */
package com.melvarex.mozzo.views;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.data.MozzoPage;

public interface MozzoIACView {
	
	public void unload();

	public void	layout();

	public MozzoIAComponent getComponent();
	public MozzoPage getPage();

	public void setEffectInterpolation(float factor);
	
	// fonctions liées aux events	
	// Retourne false si la vue refuse l'évènement, permet de "remonter plus haut"
	public boolean acceptScroll();
	public boolean acceptDoubleTap();
	public boolean acceptScale();
	public boolean acceptSwipe();
	
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY);
	public boolean onDoubleTap(float x, float y);
	public boolean onScroll(float distanceX, float distanceY, float startX, float startY);
	public boolean onSingleTap(float x, float y);
	public boolean onScale(float detectorX, float detectorY, float scaleFactor);
	
	public boolean acceptTouchUp();
	public boolean acceptTouchDown();
		
	public boolean onTouchUp();
	public boolean onTouchDown(float x, float y);
	
	public MozzoBitmap getMasking();
	public void setMasking(MozzoBitmap masking);
	
	/**
	 * In MozzoMaskView this releases the mask and detaches the view from the magazine view.
	 */
	public void reverseEffect();
}
