/*
 * The view shows one picture of a diaporama component fullscreen and lets the user drag or swipe
 * sideways to the neighbouring picture. Gesture callbacks update flipFactor, the horizontal offset
 * in view widths, and flipPicture, the neighbour's index. onTouchUp then starts a
 * MozzoFlipAnimation, and onAnimationEnd either commits the flip by making flipPicture current or
 * snaps back. onDraw draws the current picture shifted by flipFactor, the neighbour beside it
 * while flipping, the credit line when not flipping, and optional page dots. A double tap finishes
 * the hosting activity.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoGestureListener;
import com.melvarex.mozzo.views.MozzoFlipAnimation;

import java.io.IOException;

/*
 * Fullscreen diaporama view
 */

public class MozzoFullscreenDiapoView extends View implements MozzoGestureListener, AnimationListener {

	
	private MozzoIAC_Diapo component;
	/**
	 * Both index component.pictures and component.credits; flipPicture is currentPicture + 1 when
	 * flipFactor is negative, otherwise currentPicture - 1.
	 */
	private int currentPicture, flipPicture;
	/**
	 * Kept within -1..1 by onScroll; a negative value moves the current picture left and brings in
	 * the next one.
	 */
	public float flipFactor;
	public volatile boolean flipping;
	/**
	 * forceFlip makes onTouchUp complete a flip even below the 0.2 threshold; scrolling marks a
	 * drag in progress.
	 */
	private boolean forceFlip = false, scrolling = false;
	/**
	 * Set in onAnimationStart and cleared in onAnimationEnd; while set, scroll input is ignored,
	 * no new animation starts and setFlipFactor takes effect.
	 */
	private volatile boolean animating = false;
	public MozzoGestureFilter gestureFilter;
	

	/*
	 * Constructors
	 */
	public MozzoFullscreenDiapoView(Context context, MozzoIAC_Diapo component) {
		super(context);
		
		// The cast requires the context to be an Activity, otherwise construction throws
		// ClassCastException.
		this.gestureFilter = new MozzoGestureFilter((Activity) context, this); 
				
		// Set the component
		this.component = component;
		
		// Init parameters
		this.currentPicture = component.currentPicture;
		this.flipFactor = 0;
		this.flipping = false;
	}

	/*
	 * Draw one or two pictures, depending on the state of the carrousel
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	public void onDraw(Canvas canvas) {
		// An IOException from loading a picture abandons the rest of this frame and is only
		// logged.
		try {
			// Height taken by the credits 
			int heightMinus = 0;
			// A non-empty credit reserves 32 pixels at the bottom for the text drawn at height -
			// 8.
			if (!component.credits.get(currentPicture).equals("")) {
				heightMinus = 32;
			}
			
			// Size of the current picture
			RectF rect2, rect1;
			Matrix matrix;
			MozzoBitmap bitmap;
			Paint paint;
			
			// Get the image
			matrix = new Matrix();
			// A null result draws nothing for this picture, but the neighbour and overlays still
			// draw.
			bitmap = MozzoBitmapManager.instance.getFromZip(component.pictures.get(currentPicture));  
            paint = new Paint();
            paint.setFilterBitmap(true);

            // Tell the image manager it won't have to wait for this resource anymore
            if (bitmap != null) {
				rect1 = new RectF(0, 0, bitmap.bmp.getWidth(), bitmap.bmp.getHeight());
				// Output rectangle
				rect2 = null;
				// Fit the picture to the view width first, which gives its scaled height.
				// Example: view 480 wide, bitmap 800x600 gives 480*600/800 = 360.
				int finalHeight = this.getWidth() * bitmap.height / bitmap.width;
				// If the width-fitted height would overflow the space above the credits, fit to
				// the height instead and centre horizontally with the scaled width.
				if (finalHeight > this.getHeight() - heightMinus) {
					finalHeight = this.getHeight() - heightMinus;
					int finalWidth = bitmap.width * finalHeight / bitmap.height;
					// Example: view 480x320 with a credit, bitmap 800x600: 360 > 288, so height
					// 288, width 800*288/600 = 384, giving left 48 and right 432.
					rect2 = new RectF( ( this.getWidth() - finalWidth ) >> 1, 0, ( this.getWidth() + finalWidth ) >> 1, this.getHeight() - heightMinus);
				} else {
					// Centred vertically then raised by the credit height. Example: view 480x800
					// with a credit, scaled height 360: top 220 - 32 = 188, bottom 580 - 32 = 548.
					rect2 = new RectF(0, (( this.getHeight() - finalHeight ) >> 1) - heightMinus, this.getWidth(), (( this.getHeight() + finalHeight ) >> 1) - heightMinus);
				}
				// Example: flipFactor -0.25 on a 480-wide view moves the picture 120 pixels left.
				rect2.left += flipFactor * this.getWidth();
				rect2.right += flipFactor * this.getWidth();
			
				// FILL stretches exactly onto rect2, which already keeps the bitmap's aspect
				// ratio.
				matrix.setRectToRect(rect1, rect2, Matrix.ScaleToFit.FILL);
				canvas.drawBitmap(bitmap.bmp, matrix, paint);
				bitmap.lock = false;
            }
            
            // Draw the next picture is one is flipping
            if (flipping) {
            	// Background image
            	
            	heightMinus = 0;
            	
            	
    			// The neighbour uses its own credit height, so its placement may differ from the
    			// current picture's.
    			if (!component.credits.get(flipPicture).equals("")) {
    				heightMinus = 32;
    			}
            	
            	bitmap = MozzoBitmapManager.instance.getFromZip(component.pictures.get(flipPicture));   
            	if (bitmap != null) {
    				rect1 = new RectF(0, 0, bitmap.bmp.getWidth(), bitmap.bmp.getHeight());
    				rect2 = null;
    				int finalHeight = this.getWidth() * bitmap.height / bitmap.width;
    				if (finalHeight > this.getHeight() - heightMinus) {
    					finalHeight = this.getHeight() - heightMinus;
    					int finalWidth = bitmap.width * finalHeight / bitmap.height;
    					rect2 = new RectF( ( this.getWidth() - finalWidth ) >> 1, 0, ( this.getWidth() + finalWidth ) >> 1, this.getHeight() - heightMinus);
    				} else {
    					rect2 = new RectF(0, (( this.getHeight() - finalHeight ) >> 1) - heightMinus, this.getWidth(), (( this.getHeight() + finalHeight ) >> 1) - heightMinus);
    				}
	            
		            matrix = new Matrix();
	            	// The neighbour sits one view width away on the side the drag reveals:
	            	// flipFactor -0.25 on 480 gives -120 + 480 = 360, entering from the right.
	            	rect2.left += flipFactor * this.getWidth() + this.getWidth() * (flipFactor > 0 ? -1 : 1);
	            	rect2.right += flipFactor * this.getWidth()  + this.getWidth() * (flipFactor > 0 ? -1 : 1);
	            	
	            	matrix.setRectToRect(rect1, rect2, Matrix.ScaleToFit.FILL);
	            	canvas.drawBitmap(bitmap.bmp, matrix, paint);
	            	bitmap.lock = false;
            	}
            } else {
            	// The credit is drawn only when nothing is flipping, right-aligned along the
            	// bottom.
            	if (!component.credits.get(currentPicture).equals("")) {
	            	Paint p = new Paint();
	            	p.setColor(Color.WHITE);
	            	p.setTextSize(16);
	                float xText = this.getWidth() - p.measureText(component.credits.get(currentPicture));
	            	// An overlong credit is narrowed to the width of the window.
	            	if (xText < 0) {
	            		// Example: a 600-pixel credit in a 480-pixel view gets a scale of 0.8,
	            		// which makes it exactly fit.
	            		p.setTextScaleX((float)(this.getWidth()) / p.measureText(component.credits.get(currentPicture)));
		                xText = this.getWidth() - p.measureText(component.credits.get(currentPicture));
	            	}
	            	// Clamps any remaining rounding overshoot so the text never starts left of the
	            	// view.
	            	if (xText < 0) {
	            		xText = 0;
	            	}
	            	canvas.drawText(component.credits.get(currentPicture), xText, this.getHeight() - 8, p);
            	}
            }
            
            // Display page control if enabled
            if (component.pageControl) {
            	int centerX = this.getWidth() >> 1;
            	int centerY = (int)((float)this.getHeight() * 0.75);
            	// Width of the page control
            	int width = ((component.pictures.size() << 1) - 1) * 8;
            	// First center
            	int centPos = centerX - (width >> 1) + 4;
            	
            	Paint p = new Paint();
    			p.setAntiAlias(true);
    			p.setStyle(Paint.Style.FILL);
    			
    			for (int i = 0 ; i < component.pictures.size() ; i++) {
    				// The current picture's dot is lighter than the others.
    				if (currentPicture == i) {
    					p.setColor(0xFFaaaaaa);
    				} else {
    					p.setColor(0xFF666666);
    				}
    				canvas.drawCircle(centPos, centerY, 4, p);
    				centPos += 2 * 8;
    				
    			}
            }
		} catch (IOException ioe) {
			Log.e("MOZZO", "IOException caught while drawing fullscreen diaporama", ioe);
		}

	}

	/*
	 * Swipe gesture detected
	 */
	public void onSwipe(int direction, float x, float y, float vx, float vy) {
    	Log.i("MOZZO", "onswipe");
		// A swipe ending a drag forces the flip whatever the distance, keeping the direction and
		// flipPicture set by onScroll.
		if (this.scrolling) {
			Log.i("MOZZO", "onswipe with scrolling");
			this.forceFlip = true;
			this.flipping = true;	
			this.onTouchUp();
		} else {
	    	// Otherwise a small 0.05 offset in the swipe direction is set so onTouchUp has a
	    	// direction to animate; a left swipe leads to the next picture.
	    	if (direction == MozzoGestureFilter.SWIPE_LEFT) {
	      		Log.i("MOZZO", "onswipe left");
	    		this.flipFactor = -0.05f;
	    		this.forceFlip = true;
	    		this.flipping = true;
	    	} else if (direction == MozzoGestureFilter.SWIPE_RIGHT) {
	    		Log.i("MOZZO", "onswipe right");
	    		this.flipFactor = 0.05f;
	    		this.forceFlip = true;
	    		this.flipping = true;
	    	}
	    	
			if (this.flipFactor < 0) {
				this.flipPicture = currentPicture + 1;
			} else {
				this.flipPicture = currentPicture - 1;
			}
			// At either end of the list there is no neighbour, so the swipe is cancelled.
			if (this.flipPicture < 0 || this.flipPicture >= component.pictures.size()) {
				this.flipping = false;
				this.forceFlip = false;
				this.flipFactor = 0;
			} 
			
			if (this.forceFlip) {
				onTouchUp();
			}
		}
	}

	/*
	 * Double tap on the screen
	 */
	public void onDoubleTap (float x, float y) {
		((Activity)this.getContext()).finish();
	}

	/*
	 * Touch UP
	 */
	public void onTouchUp() {
		Log.i("MOZZO", "onTouchUp");
		// Start an animation if not animating
		if (!this.animating) {
			// Nothing happens when there was no drag and no offset, so a plain tap starts no
			// animation.
			if (this.scrolling || this.flipFactor != 0) {
				Log.i("MOZZO", "onTouchUp anim");
				// Animation to the previous / next picture
				if (Math.abs(this.flipFactor) < 0.2 && !this.forceFlip) {
					// Animation to the original position
					this.flipping = false;
				}
				
				Log.i("MOZZO", "anim start factor " + Float.toString(this.flipFactor) + " (" + Boolean.toString(this.flipping) + ")");
				// forceFlip is consumed here, so each swipe forces at most one flip.
				this.forceFlip = false;
				// The first argument is the target direction, -1 for a negative offset and 1
				// otherwise, and the second is the starting offset.
				MozzoFlipAnimation anim = new MozzoFlipAnimation(flipFactor < 0 ? -1 : 1, flipFactor, this); 
				anim.setAnimationListener(this);
				// The duration shrinks with progress: an offset of 0.05 gives 475 ms and 0.6 gives
				// 200 ms.
				anim.setDuration((int)(500 * (1 - Math.abs(flipFactor))));
				this.startAnimation(anim);
			}
		} 
	}
	
	/*
	 * On touch down
	 */
	public void onTouchDown(float x, float y) {
	}

	/*
	 * On scroll gesture
	 */
	public void onScroll(float distanceX, float distanceY, float x, float y) {
		
		
		
		// Drags during an animation are ignored so they cannot fight the running flip.
		if (this.animating) {
			return;
		}
		Log.i("MOZZO", "onscroll");
		this.scrolling = true;
		this.flipping = true;
	
		// Move the current picture and display the next or previous
		this.flipFactor -= distanceX / this.getWidth();
		// Example: distanceX 48 on a 480-wide view lowers the factor by 0.1; one full view width
		// of drag at most.
		if (this.flipFactor > 1) {
			this.flipFactor = 1;
		} else if (this.flipFactor < -1) {
			this.flipFactor = -1;
		}
		
		if (this.flipFactor < 0) {
			this.flipPicture = currentPicture + 1;
		} else {
			this.flipPicture = currentPicture - 1;
		}
		Log.i("MOZZO", "scroll to " + Integer.toString(this.flipPicture));
		// At the list ends the drag is cancelled and the offset reset, so the first or last
		// picture does not move.
		if (this.flipPicture < 0 || this.flipPicture >= component.pictures.size()) {
			this.flipping = false;
			this.flipFactor = 0;
			this.scrolling = false;
			Log.i("MOZZO", "not scrolling");
		} else {
				postInvalidate();
		}
	}

	/*
	 * On scale gesture
	 */
	public void onScale(float focusX, float focusY, float scaleFactor) {
	}

	/*
	 * On single tap
	 */
	public void onSingleTap (float x, float y) {
	}
	
	/*
	 * Animation of the flip is over
	 */
	public void onAnimationEnd(Animation animation) {

		this.animating = false;
		// flipping is still true only when the flip passed the threshold or was forced; otherwise
		// the picture just returned to its place.
		if (this.flipping) {
			// Unload the displayed image
			MozzoBitmap bitmap = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPicture));
			if (bitmap != null) {
				MozzoBitmapManager.instance.unload(bitmap);
			}
			currentPicture = flipPicture;
		}
		this.scrolling = false;
		this.flipping = false;
		flipFactor = 0;

	}

	/*
	 * Animation repeat, nothing to do
	 */
	public void onAnimationRepeat(Animation animation) {

	}

	/*
	 * Animation start
	 */
	public void onAnimationStart(Animation animation) {
		this.animating = true;
	}
	
	/*
	 * Set the flipping factor
	 */
	public void setFlipFactor(float factor) {
		// Ignored outside an animation, so no call after onAnimationEnd can move the picture
		// again.
		if (this.animating) {
			this.flipFactor = factor;
			postInvalidate();
		}
	}
	
	/*
	 * Unload images
	 */
	public void unload() {
		// Stop animation  
		if (this.getAnimation() != null) {
			// The animation is cancelled before bitmaps are released so it stops driving redraws
			// of this view.
			this.getAnimation().cancel();
			this.setAnimation(null);
		}
		
		// Unload current picture
		MozzoBitmap bitmap = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPicture));
		if (bitmap != null) {
			MozzoBitmapManager.instance.unload(bitmap);
		}
		
		// Unload flip picture
		if (this.flipPicture >= 0 && this.flipPicture < component.pictures.size()) {
			bitmap = MozzoBitmapManager.instance.findFromZip(component.pictures.get(flipPicture));
			if (bitmap != null) {
				MozzoBitmapManager.instance.unload(bitmap);
			}
		}
		
		this.destroyDrawingCache();
	}
}
