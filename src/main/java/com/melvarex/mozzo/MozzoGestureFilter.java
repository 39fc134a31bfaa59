package com.melvarex.mozzo;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * This class extends gesture detector and add the possibility to garantee the priority between scale and swipe 
 * Catch double tap also an do other improvement
 */
public class MozzoGestureFilter extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

	public final static int SWIPE_UP 	= 1;
	public final static int SWIPE_DOWN 	= 2;
	public final static int SWIPE_LEFT 	= 3;
	public final static int SWIPE_RIGHT = 4;
	
	public final static int MODE_TRANSPARENT 	= 0;
	public final static int MODE_SOLID 			= 1;
	public final static int MODE_DYNAMIC 		= 2;
	
	//! Helper for fling detection
	private int	swipe_Min_Distance		= 50;	//! Distance over chich we could raise a fling into a swipe
	private int	swipe_Max_Distance	 	= 1000; //! Max distance to trigger a swipe
	private int	swipe_Min_Velocity		= 50;	//! Minimum velocity understand in fling to trigger a swipe
	
	private int 			mode	= MODE_DYNAMIC;	//! wetter or not to consume future event after a fling	
	private boolean 		running = true;		//! is the detection active
	private boolean 		tapIndicator = false; //! helper for the gesture part - indicate the presence of a tap
	private GestureDetector gestureDetector; //! internal gesture detector
	private ScaleGestureDetector scaleDetector; //! Zoom
	   
	private MozzoGestureListener listener;	//! listener to trigger the gesture
	
	public MozzoGestureFilter (Activity context, MozzoGestureListener sgl) {
		this.listener		= sgl;
		gestureDetector 	= new GestureDetector (context, this);
		// Long press is turned off so a held finger is not reported as a separate gesture.
		gestureDetector.setIsLongpressEnabled(false);
		scaleDetector		= new ScaleGestureDetector(context, this);
	}
	

		
	public void onTouchEvent (MotionEvent event)
	{		
		if(!running)
			return;
		
		// Multi-touch goes only to the scale detector, so a pinch never reaches the swipe or tap
		// logic.
		if(event.getPointerCount() > 1)
			scaleDetector.onTouchEvent(event);
		else {

			if(gestureDetector == null)
				return;
			
			boolean result = gestureDetector.onTouchEvent (event);
			
			// in solid mode - cancel the touch event
			if (this.mode == MODE_SOLID) {
				// In solid mode every single-finger event is turned into a cancel after detection,
				// so views below see no usable touch.
				event.setAction (MotionEvent.ACTION_CANCEL);
			}
			// in move do nothing
			else if (event.getAction () == MotionEvent.ACTION_MOVE) {
			} 
			else if (this.mode == MODE_DYNAMIC) {
				if (event.getAction () == MotionEvent.ACTION_DOWN) {
					this.listener.onTouchDown (event.getX (), event.getY ());
					this.tapIndicator = true;
					// we just detect a fling - only stop from
					// propagation if we are not doing a double tap
				} else if (result) {
					event.setAction (MotionEvent.ACTION_CANCEL);
					this.tapIndicator = false;
					// we process a single tap confirmed and send the touch
					// up event
				} else if (event.getAction () == MotionEvent.ACTION_UP) {
					// the tap will be processed
					if (this.tapIndicator) {
						// Delivers the tap on finger-up straight away; the detector may call
						// onSingleTapConfirmed later, but tapIndicator is cleared by then so it
						// does not fire twice.
						onSingleTapConfirmed (event);
						// process leave
					} else {
						// notify the listener
						this.listener.onTouchUp ();
					}
					// a movement was detected - cancel
				} else {
					this.tapIndicator = false;
				}
			}
			

		}
		
		
	}	
	
	public void setMode (int m) {
		this.mode = m;
	}
	
	public int getMode () {
		return this.mode;
	}
	
	public void setEnabled (boolean status) {
		this.running = status;
	}
	
	public void setSwipeMaxDistance (int distance) {
		this.swipe_Max_Distance = distance;
	}
	
	public void setSwipeMinDistance (int distance) {
		this.swipe_Min_Distance = distance;
	}
	
	public void setSwipeMinVelocity (int distance) {
		this.swipe_Min_Velocity = distance;
	}
	
	public int getSwipeMaxDistance () {
		return this.swipe_Max_Distance;
	}

	public int getSwipeMinDistance () {
		return this.swipe_Min_Distance;
	}
	
	public int getSwipeMinVelocity () {
		return this.swipe_Min_Velocity;
	}
	


	
	/**
	 * the user is having his finger pressed on the screen and scrolling
	 * 
	 * @param e1
	 * @param e2
	 * @param distanceX
	 * @param distanceY
	 */
	@Override
	public boolean onScroll (MotionEvent e1, MotionEvent e2, 
			float distanceX, float distanceY) {
		
		if(e1 == null)
			return false;
		
		// Cancel the tab indistor - we are moving
		// We might catch the click to fast
		// we dont want that
		tapIndicator = false;
		
		if (this.listener != null)
			this.listener.onScroll (distanceX, distanceY, e1.getX (), e1
					.getY ());
		return false;
	}
	

	/**
	 * Catch a swipe - depending on me current angle
	 * 
	 * @param e1
	 * @param e2
	 * @param velocityX
	 * @param velocityY
	 */
	@Override
	public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		if(e1 == null)
			return false;
		
		// do not validate a tap when fling
		tapIndicator = false;
		
		// Check if the swipe is a valid one
		float xDistance = Math.abs(e1.getX() - e2.getX());
		float yDistance = Math.abs(e1.getY() - e2.getY());
		
		// used for the filling
		boolean result = false;
		
		// A fling longer than the max distance on either axis is no swipe at all.
		if(xDistance > this.swipe_Max_Distance || yDistance > this.swipe_Max_Distance)
			return false;
		    
		float absVelocityX = Math.abs (velocityX);
		float absVelocityY = Math.abs (velocityY);

		// The horizontal axis is tested first, so a diagonal fling past both thresholds is a left
		// or right swipe.
		if (absVelocityX > this.swipe_Min_Velocity
				&& xDistance > this.swipe_Min_Distance) {
			if (e1.getX () > e2.getX ()) // right to left swipe
				this.listener.onSwipe (MozzoGestureFilter.SWIPE_LEFT, e1.getX (), e1.getY (), velocityX, velocityY);
			else
				this.listener.onSwipe (MozzoGestureFilter.SWIPE_RIGHT, e1.getX (), e1.getY (), velocityX, velocityY);
			
			result = true;

		} else if (absVelocityY > this.swipe_Min_Velocity
				&& yDistance > this.swipe_Min_Distance) {
			if (e1.getY () > e2.getY ()) // bottom to up swipe
				this.listener.onSwipe (MozzoGestureFilter.SWIPE_UP, e1.getX (), e1.getY (), velocityX, velocityY);
			else
				this.listener.onSwipe (MozzoGestureFilter.SWIPE_DOWN, e1.getX (), e1.getY (), velocityX, velocityY);
			result = true;
		}

		return result;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		
		// cancel the previous event if double tap
		tapIndicator = false;
		this.listener.onDoubleTap(e.getX(), e.getY());
		
		return true;
	}
    
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
    	
    	// cancel the previous event if double tap
       tapIndicator = false;

       return true;
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
    	
    	// Raw coordinates are passed here, while the other callbacks use coordinates relative to
    	// the view.
    	if(tapIndicator) 
    		this.listener.onSingleTap(e.getRawX(), e.getRawY());
    	
    	tapIndicator = false;
    	return true;
    }


	@Override
	public synchronized boolean onScale(ScaleGestureDetector detector) {

		tapIndicator = false;
		
		try {
			// Factors at or below 0.05 are dropped, so a sudden near-zero reading never shrinks
			// the content to almost nothing.
			if (detector.getScaleFactor() > 0.05f) {
				
				this.listener.onScale(detector.getFocusX(),
						detector.getFocusY(), detector.getScaleFactor());
				return true;

			} else
				return false;
		} catch (Exception e) {
			return false;
		}

	}

	@Override
	public synchronized boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning true is needed, or the detector sends no onScale calls for this gesture.
		return true;
	}

	@Override
	public synchronized void onScaleEnd(ScaleGestureDetector detector) {

	}

}
