/*
 * MozzoGestureFilter reports swipes with its SWIPE_ codes, scrolls, taps, touch down and up, and
 * pinch scaling through these callbacks.
 */
package com.melvarex.mozzo;

public interface MozzoGestureListener {

	public void onDoubleTap(float x, float y);

	public void onSwipe(int dir, float x, float y, float velocityX, float velocityY);
	
	public void onScroll (float distanceX, float distanceY, float x, float y);
	
	public void onSingleTap (float x, float y);
	
	public void onTouchDown (float x, float y);
	
	public void onTouchUp ();
	
	public void onScale(float focusX, float focusY, float scaleFactor);
}
