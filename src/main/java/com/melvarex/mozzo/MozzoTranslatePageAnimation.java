/*
 * Drives the page-flip animation: on each frame it sets the fade alpha of the magazine view from 0
 * to 255 and moves it along the swipe axis by the completed fraction of the magazine height or
 * width, then requests a layout. For example, SWIPE_UP at time 0.5 with magHeight 800 gives a
 * translation of -400 and an alpha of 127. A direction other than the four swipe constants leaves
 * the translation untouched.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoTranslatePageAnimation extends Animation {	
	
	private MozzoMagView magView;
	private int sens;
	
	/**
	 * custom animation to manage the page translation while flipping
	 * @param magView
	 * @param sens
	 */
	public MozzoTranslatePageAnimation(MozzoMagView magView, int sens){
		this.sens=sens;
		this.magView=magView;
	}

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {    	
    	magView.flipAlpha=(int) (interpolatedTime*255);
  	
    	//up and down translate vertically, left and right horizontally
    	switch(sens){
    	case MozzoGestureFilter.SWIPE_UP : magView.translateForFlipFromInterpolator=-interpolatedTime*magView.magHeight;break;
    	case MozzoGestureFilter.SWIPE_DOWN : magView.translateForFlipFromInterpolator=interpolatedTime*magView.magHeight;break;
    	case MozzoGestureFilter.SWIPE_LEFT: magView.translateForFlipFromInterpolator=-interpolatedTime*magView.magWidth;break;
    	case MozzoGestureFilter.SWIPE_RIGHT: magView.translateForFlipFromInterpolator=interpolatedTime*magView.magWidth;break;    	
    	}
    	  
    	// Bitmap filtering is turned off while the page moves, between 10% and 95% of the run, and
    	// set back to the default near both ends.
    	if(interpolatedTime>0.1 && interpolatedTime<0.95){
    		magView.filteringOn=false;
    	}else{
    		magView.filteringOn=MozzoConsts.FILTER_BITMAP_DEFAULT;
    	}
    	  
    	magView.requestLayout();
    	
    }

}
