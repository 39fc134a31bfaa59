/*
 * Shows one diaporama component's pictures inside a page view and slides between neighbouring
 * pictures, with an optional entry effect, page-control dots, a foreground image, a shape mask and
 * auto play. A drag in onScroll moves flipFactor, a fraction of the view width. onTouchUp or
 * onSwipe then start a MozzoFlipAnimation, which feeds setFlipFactor until onAnimationEnd commits
 * the new currentPicture. onDraw reads currentPicture, flipPicture, flipFactor and effectFactor to
 * place the bitmaps. Views whose components share a group are driven together by scroll, touch-up
 * and auto play. The auto play thread posts its swipes to the UI thread.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;
import java.util.Iterator;

public class MozzoDiapoView extends View implements MozzoIACView, Animation.AnimationListener{
	public MozzoIAC_Diapo component;
	public MozzoMagView magView;
	public MozzoPage page;
	/**
	 * Index into component.pictures of the picture shown at rest.
	 */
	private int currentPicture;
	/**
	 * Neighbour slid in during a flip: currentPicture + 1 when flipFactor is negative,
	 * currentPicture - 1 otherwise.
	 */
	private int flipPicture;
	/**
	 * Horizontal offset of the current picture as a fraction of the view width, kept within [-1,
	 * 1]; a negative value reveals the next picture.
	 */
	public float flipFactor;
	/**
	 * Entry effect progress from 0 to 1; -1 means no effect has run, and onDraw then draws the
	 * picture fully shown.
	 */
	private float effectFactor = -1.0f;
	public boolean reversingEffect = false;
	public volatile boolean flipping = false;
	private boolean scrolling = false;
	/**
	 * Set once the entry effect ends, or at once when there is no effect; double tap, scroll and
	 * the foreground image wait for it.
	 */
	private volatile boolean ready = false;
	/**
	 * True between onAnimationStart and onAnimationEnd; setFlipFactor ignores values outside that
	 * window.
	 */
	private volatile boolean animating = false;
	/**
	 * Shape mask for non-rectangular zones, set through setMasking and drawn over the pictures
	 * when hardware acceleration is on.
	 */
	public MozzoBitmap masking = null;
	
	private boolean hardwareAcc = false;
	/**
	 * Makes onTouchUp complete the flip even when the drag covered less than 0.2 of the width.
	 */
	private boolean forceFlip = false;
	
	private boolean autoPlaying = true;
	private Thread autoPlayThread = null;
	/**
	 * 1 steps forward, -1 steps back; the thread reverses it at either end of the picture list.
	 */
	private int autoPlayDirection = 1;
	
	/**
	 * Shared by every drawing step in onDraw, so alpha, colour and shader set in one step carry
	 * into the later ones.
	 */
	private Paint filtering = new Paint();
	
	public MozzoDiapoView(Context context, MozzoPage page, MozzoIAC_Diapo component, MozzoMagView _magView) {
		super(context);
		
		this.page = page;
		this.component = component;
		this.magView = _magView;
		currentPicture = 0;
		
		// Only the first diaporama of a group drives the auto play for the whole group
		if (component.autoPlay && ((component.group != null && component.group.diaporamas.get(0) == component) || component.group == null)) {
			// Runs until autoPlaying is cleared by a gesture, a double tap or unload. It decides
			// the direction on its own thread and posts the swipe to the UI thread.
			autoPlayThread = new Thread() {
				public void run() {
					while (autoPlaying) {
						// With 3 pictures at index 2, 2 + 1 >= 3, so the direction turns to -1 and
						// play bounces back through the list.
						if (autoPlayDirection == 1 && currentPicture + 1 >= component.pictures.size())
							autoPlayDirection = -1;
						else if (autoPlayDirection == -1 && currentPicture == 0) 
							autoPlayDirection = 1;
								
						
						// Zero velocities mark the swipe as automatic, so onSwipe neither stops
						// auto play nor checks eventsDisabled.
						post(new Runnable() {
							public void run() {
								// In a group, every member view, this one included, receives the
								// same swipe.
								if (component.group != null) {
									for (Iterator<MozzoIAC_Diapo> i = component.group.diaporamas.iterator(); i.hasNext();) {
										MozzoDiapoView current = (MozzoDiapoView)magView.getViewForComponent(i.next());
										if (current != null) {
											if (autoPlayDirection == 1) {
												current.onSwipe(MozzoGestureFilter.SWIPE_LEFT, 0, 0, 0, 0);
											} else {
												current.onSwipe(MozzoGestureFilter.SWIPE_RIGHT, 0, 0, 0, 0);
											}
										}
									}
								} else {
									if (autoPlayDirection == 1) {
										onSwipe(MozzoGestureFilter.SWIPE_LEFT, 0, 0, 0, 0);
									} else {
										onSwipe(MozzoGestureFilter.SWIPE_RIGHT, 0, 0, 0, 0);
									}											
								}								
							}
						});
						
						try {
							// The pause is the delay plus half a second; an autoPlayDelay of 2.5
							// gives 3000 ms.
							Thread.sleep((int)(component.autoPlayDelay * 1000) + 500);
						} catch (Exception e) {}
					}
				}			
			};
			autoPlayThread.start();
		}		
		
		setWillNotDraw(false);
	}
	
	public void onDraw(Canvas _canvas) {
		// Replaces the value layout() stored. Above Honeycomb the mask bitmap is drawn instead of
		// clipping the canvas.
		hardwareAcc = Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB;
				
		// Saved so the clipping from setClipping is undone by restoreToCount at the end.
		int nSaveCount = _canvas.save();
		RectF dstRect = new RectF(0, 0, getWidth(), getHeight());
		filtering.setAlpha(0xFF);
										
		if (!hardwareAcc)
			component.zone.setClipping(_canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, ready, component.backColor, false, 0, 0);
		
		int nShiftX = 0;
		int nShiftY = 0;
		
		// No transition is running, so the picture is drawn at full alpha, with bitmap filtering
		// only while neither zooming nor flipping.
		if ((ready && !reversingEffect) || effectFactor == -1.0f) {
			if (!magView.zooming && !flipping) {
				filtering.setFilterBitmap(true);
				filtering.setAntiAlias(true);
			}
		} else {
			// During an effect, effectFactor fades or pushes the content. For PushLeft at 0.25 on
			// a 400 px view, the shift is -(0.75 * 400) = -300 px.
			if (component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide")) {
				filtering.setAlpha((int)(effectFactor * 0xFF));
			}
			else if (component.effect.equals("PushLeft")) {
				nShiftX = -(int)((1.0 - effectFactor) * getWidth());
				dstRect.left += nShiftX; 
				dstRect.right += nShiftX;
			}
			else if (component.effect.equals("PushRight")) {
				nShiftX = (int)((1.0 - effectFactor) * getWidth());
				dstRect.left += nShiftX; 
				dstRect.right += nShiftX; 
			}
			else if (component.effect.equals("PushTop")) {
				nShiftY = -(int)((1.0 - effectFactor) * getHeight());
				dstRect.top += nShiftY; 
				dstRect.bottom += nShiftY; 
			}
			else if (component.effect.equals("PushDown")) {
				nShiftY = (int)((1.0 - effectFactor) * getHeight());
				dstRect.top += nShiftY; 
				dstRect.bottom += nShiftY; 
			}
		} 
		
		// The background fill uses the shifted rectangle, so it moves with a push effect.
		if (component.opacity > 0) {
			if (component.opacity < 100)
				filtering.setAlpha((component.opacity * 255) / 100);
			else
				filtering.setAlpha(0xFF);
			
			filtering.setColor(component.backColor);
			filtering.setStyle(Paint.Style.FILL);
			_canvas.drawRect(dstRect, filtering);
		}
		
		try {
			// An index outside the list stops drawing here.
			if (currentPicture >= component.pictures.size() || currentPicture < 0)
				return;
			
			MozzoBitmap currentBitmap = MozzoBitmapManager.instance.getFromZip(component.pictures.get(currentPicture));
			if (currentBitmap != null) {
				Matrix matrix = new Matrix();
				
				RectF srcRect = new RectF(0, 0, currentBitmap.width, currentBitmap.height);
				RectF dstRectImage = null;
				
				// Aspect fit example: an 800x600 bitmap in a 400x400 view gives w = 400 and h =
				// 300 <= 400. The rectangle spans the full width with top 50 and bottom 350.
				if (component.scaleType.equals("Aspect fit")) {
					int h, w;
					
					w = getWidth();
					h = (currentBitmap.height * w) / currentBitmap.width;
					if (h > getHeight()) {
						h = getHeight();
						w = (currentBitmap.width * h) / currentBitmap.height;
		
						dstRectImage = new RectF((getWidth() - w) >> 1, 0, (getWidth() + w) >> 1, getHeight());
					} else {
						dstRectImage = new RectF(0, (getHeight() - h) >> 1, getWidth(), (getHeight() + h) >> 1);
					}
				} else if (component.scaleType.equals("Aspect fill")) {
					dstRectImage = handleAspectFillOption(currentBitmap);
				} else {
					dstRectImage = new RectF(0, 0, getWidth(), getHeight());
				}
				
				// A flipFactor of -0.5 on a 400 px view moves the picture 200 px left.
				dstRectImage.left += (flipFactor * getWidth()) + nShiftX;
				dstRectImage.right += (flipFactor * getWidth()) + nShiftX;
				dstRectImage.top += nShiftY;
				dstRectImage.bottom += nShiftY;
												
				matrix.setRectToRect(srcRect, dstRectImage, Matrix.ScaleToFit.FILL);
				_canvas.drawBitmap(currentBitmap.bmp, matrix, filtering);
				currentBitmap.lock = false;
				
				// The neighbour sits one view width beside the current picture. At flipFactor -0.5
				// and 400 px, its offset is -200 + 400 = 200, filling the gap on the right.
				if (flipping) {
					if (flipPicture >= component.pictures.size() || flipPicture < 0)
						return;
					
					MozzoBitmap flipBitmap = MozzoBitmapManager.instance.getFromZip(component.pictures.get(flipPicture));
					// A decode failure is thrown into the catch below, which logs it; the later
					// layers are still drawn.
					if (flipBitmap == null)
						throw new IOException("Picture " + component.pictures.get(flipPicture) + " cannot be decoded");
					srcRect = new RectF(0, 0, flipBitmap.width, flipBitmap.height);
					
					if (component.scaleType.equals("Aspect fit")) {
						int h, w;
						
						w = getWidth();
						h = (flipBitmap.height * w) / flipBitmap.width;
						if (h > getHeight()) {
							h = getHeight();
							w = (flipBitmap.width * h) / flipBitmap.height;
		
							dstRectImage = new RectF((getWidth() - w) >> 1, 0, (getWidth() + w) >> 1, getHeight());
						} else {
							dstRectImage = new RectF(0, (getHeight() - h) >> 1, getWidth(), (getHeight() + h) >> 1);
						}
					} else if (component.scaleType.equals("Aspect fill")) {
						dstRectImage = handleAspectFillOption(flipBitmap);
					} else {
						dstRectImage = new RectF(0, 0, getWidth(), getHeight());
					}
					
					
					dstRectImage.left += (flipFactor * getWidth()) + (flipFactor > 0 ? -1 : 1) * getWidth() + nShiftX;
					dstRectImage.right += (flipFactor * getWidth()) + (flipFactor > 0 ? -1 : 1) * getWidth() + nShiftX;
					dstRectImage.top += nShiftY;
					dstRectImage.bottom += nShiftY;
					
					matrix.setRectToRect(srcRect, dstRectImage, Matrix.ScaleToFit.FILL);
					_canvas.drawBitmap(flipBitmap.bmp, matrix, filtering);
					flipBitmap.lock = false;
				}				
			}
		} catch (IOException e) {Log.e("MOZZO", "IOException caught while drawing diaporama", e);}		
		
		if (ready && component.foregroundImage != null && !component.foregroundImage.equals("")) {
			try {
				MozzoBitmap foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage);
				if (foregroundImage == null)
					throw new IOException("Foreground image " + component.foregroundImage + " cannot be decoded");
				
				// The ratios stretch the image to cover the whole view, centred, give or take a
				// pixel from halving odd sizes with >>1.
				float wRatio = (float)getWidth() / (float)foregroundImage.bmp.getWidth();
				float hRatio = (float)getHeight() / (float)foregroundImage.bmp.getHeight();
				
				RectF srcForegroundRect = new RectF(0, 0, foregroundImage.bmp.getWidth(), foregroundImage.bmp.getHeight());
				RectF dstForegroundRect = new RectF((getWidth() >> 1) - ((float)(foregroundImage.bmp.getWidth() >> 1) * wRatio), (getHeight() >> 1) - ((float)(foregroundImage.bmp.getHeight() >> 1) * hRatio), 
						(getWidth() >> 1) + ((float)(foregroundImage.bmp.getWidth() >> 1) * wRatio), (getHeight() >> 1) + ((float)(foregroundImage.bmp.getHeight() >> 1) * hRatio));
				
				Matrix m = new Matrix();
				m.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);
	
				if (hardwareAcc) {
					// With hardware acceleration, the image is painted as a shader over its
					// rectangle rather than drawn as a bitmap.
					BitmapShader shader = new BitmapShader(foregroundImage.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					shader.setLocalMatrix(m);
					
					filtering.setShader(shader);				
					_canvas.drawRect(dstForegroundRect, filtering);
					// The Paint is shared: the dots and the mask are not drawn with this image.
					filtering.setShader(null);
				} else {
					_canvas.drawBitmap(foregroundImage.bmp, m, filtering);
				}
				foregroundImage.lock = false;
			} catch (IOException e) {Log.e("MOZZO", "IOException caught while drawing diaporama", e);}	
		}
		
		// Dots have radius 4 and are 16 px apart. With 3 pictures, pageControlWidth = 5 * 8 = 40
		// and startX = centre - 16, so the dots sit at centre - 16, centre and centre + 16.
		if (component.pageControl) {
			int xCenter = getWidth() >> 1;
			int yCenter = (int) (getHeight() * 0.9);
			int pageControlWidth = ((component.pictures.size() << 1) - 1) * 8;
			int startX = xCenter - (pageControlWidth >> 1) + 4;
			
			filtering.setAntiAlias(true); 
			filtering.setStyle(Paint.Style.FILL);
			for (int i = 0; i < component.pictures.size(); i++) {
				if (currentPicture == i)
					filtering.setColor(0xFFAAAAAA);
				else
					filtering.setColor(0xFF666666);
				
				_canvas.drawCircle(startX, yCenter, 4, filtering);
				startX += 16;
			}
		}	
		
		// A missing mask is generated; an existing one is relocked, and lockBitmap's result
		// replaces the field.
		if (hardwareAcc && !component.zone.maskType.equals("rectangle")) {
			if (masking == null) {
				try {
					MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
				} catch (IOException e) {Log.e("MOZZO", "IOException caught while generating mask for diapo view");}	
			} else {
				masking = MozzoBitmapManager.instance.lockBitmap(masking);
			}
			
			if (masking != null) {
				Rect srcRectMask = new Rect(0, 0, masking.width, masking.height);
				Rect dstRectMask = new Rect(0, 0, getWidth(), getHeight());
						
				if (hardwareAcc) {
					BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					Matrix m = new Matrix();
					// Scales the mask bitmap to the view size.
					m.setScale((float)dstRectMask.width() / (float)masking.width, (float)dstRectMask.height() / (float)masking.height);
					shader.setLocalMatrix(m);
					
					filtering.setShader(shader);				
					_canvas.drawRect(dstRectMask, filtering);
					filtering.setShader(null);
				} else {
					_canvas.drawBitmap(masking.bmp, srcRectMask, dstRectMask, null);
				}		
				masking.lock = false;
			}
		}
		
		_canvas.restoreToCount(nSaveCount);
	}
		
	/**
	 * Fills the view while keeping the aspect ratio and cropping the overflow equally on both
	 * sides. For an 800x600 bitmap in a 400x400 view, w = 533 >= 400, so x runs from -67 to 466
	 * and the sides are cut.
	 */
	private RectF handleAspectFillOption(MozzoBitmap currentBitmap) {
		int h, w;
		w = getWidth();
		h = getHeight();
		// Aspect fill scales to the full height, or to the full width when that leaves the image
		// narrower than the view.
		w = (currentBitmap.width * h) / currentBitmap.height;
		if (w < getWidth()) {
			w = getWidth();
			h = (currentBitmap.height * w) / currentBitmap.width;			
		}
		return new RectF((getWidth() - w) >> 1, (getHeight() - h) >> 1, (getWidth() + w) >> 1, (getHeight() + h) >> 1);
	}
	
	public MozzoIAComponent getComponent() {
		return component;
	}
	
	public MozzoPage getPage() {
		return page;
	}

	/**
	 * Rebuilds the mask for non-rectangular zones. On the first layout with an effect, it starts
	 * the one-second entry effect. With no effect, or "None", the view is ready immediately.
	 */
	public void layout() {	
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1.0f);
		
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		if (hardwareAcc && !component.zone.maskType.equals("rectangle")) {
			try {
				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
			} catch (IOException e) {Log.e("MOZZO", "IOException caught while generating mask for diapo view");}	
		}
		
		if (!ready) {					
			if (effectFactor == -1.0f && component.effect != null && !component.effect.equals("None")) {
								
				MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
				oEffect.setDuration(1000);
				oEffect.setAnimationListener(this);
				this.startAnimation(oEffect);					
			} else if (component.effect == null || component.effect.equals("None"))
				ready = true;
		}
	}

	/**
	 * Stops the auto play loop after its current sleep and unloads the bitmaps of the current and
	 * flip pictures.
	 */
	public void unload() {
		autoPlaying = false;
		
		destroyDrawingCache();
		
		MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPicture));
		if (bmp != null)
			MozzoBitmapManager.instance.unload(bmp);
		
		if (flipPicture >= 0 && flipPicture < component.pictures.size()) {
			bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(flipPicture));
			if (bmp != null)
				MozzoBitmapManager.instance.unload(bmp);
		}
	}

	/**
	 * While reversing, progress f is mapped to 1 - f, so 0.3 becomes 0.7 and the effect plays
	 * backwards. postInvalidate allows calls from any thread.
	 */
	public void setEffectInterpolation(float _factor) {
		if (reversingEffect)
			effectFactor = 1.0f - _factor;
		else
			effectFactor = _factor;
		
		postInvalidate();
	}

	public boolean acceptScroll() {
		return true;
	}

	public boolean acceptDoubleTap() {
		return true;
	}

	public boolean acceptSwipe() {
		return !component.eventsDisabled;
	}

	public boolean acceptScale() {
		return false;
	}

	/**
	 * Zero velocities mean an automatic swipe from the auto play thread. A swipe during a drag
	 * turns the partial drag into a forced flip. Otherwise a swipe starts from ±0.05 and is
	 * cancelled at either end of the list. For example, swiping left on the last picture gives
	 * flipPicture == size, so nothing animates.
	 */
	public boolean onSwipe(int _direction, float _startX, float _startY, float _velocityX, float _velocityY) {
		if (component.eventsDisabled && (_velocityX != 0 && _velocityY != 0))
			return false;
		
		if (_velocityX != 0 && _velocityY != 0)
			autoPlaying = false;
		
		if (scrolling) {
			forceFlip = true;
			flipping = true;
			return onTouchUp();
		} else {
			// A swipe left moves to the next picture and a swipe right to the previous one; a small
			// starting factor of 0.05 sets the side before the animation.
			if (_direction == MozzoGestureFilter.SWIPE_LEFT) {
				flipFactor = -0.05f;
				forceFlip = true;
				flipping = true;
			} else if (_direction == MozzoGestureFilter.SWIPE_RIGHT) {
				flipFactor = 0.05f;
				forceFlip = true;
				flipping = true;
			}
		}
		
		if (flipFactor < 0)
			flipPicture = currentPicture + 1;
		else
			flipPicture = currentPicture - 1;
		
		if (flipPicture < 0 || flipPicture >= component.pictures.size())	{
			flipping = false;
			forceFlip = false;
			flipFactor = 0.0f;
		}
				
		if (forceFlip)
			return onTouchUp();
		else
			return true;
	}

	/**
	 * Ending the entry effect sets ready. Ending the reverse effect posts removal of the view.
	 * Ending a flip that was kept unloads the old bitmap and steps currentPicture toward the side
	 * flipFactor reached; a snapped-back flip keeps the index.
	 */
	public void onAnimationEnd(Animation arg0) {
		animating = false;
		if (!ready) {			
			ready = true;
				
			if (reversingEffect) {
				post(new Runnable() {
					public void run() {
						setVisibility(View.INVISIBLE);
						unload();
						component.hidePicto = false;
						magView.removeView(MozzoDiapoView.this);
						magView.routeEventsToActivated = false;
						magView.requestLayout();
					}		
				});
				return;
			}
		} else if (flipping){
			if (currentPicture >= component.pictures.size() || currentPicture < 0)
				return;
			
			MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPicture));
			if (bmp != null)
				MozzoBitmapManager.instance.unload(bmp);
			
			if (flipFactor < 0)
				currentPicture = currentPicture + 1;
			else
				currentPicture = currentPicture - 1;
		}
		flipping = false;
		flipFactor = 0.0f;
		scrolling = false;
		postInvalidate();
	}

	public void onAnimationRepeat(Animation arg0) {}

	public void onAnimationStart(Animation arg0) {
		animating = true;
	}

	/**
	 * Only values arriving during an animation are applied; onScroll writes flipFactor directly
	 * instead.
	 */
	public void setFlipFactor(float _factor) {
		if (animating){
			flipFactor = _factor;
			postInvalidate();
		}
	}

	/**
	 * Hands the current index to the component before switching to fullscreen.
	 */
	public boolean onDoubleTap(float _x, float _y) {
		if (ready && !animating) {
			autoPlaying = false;
			magView.closeActivated(this, false);			
			component.currentPicture = currentPicture;
			component.toFullscreen(page, this.getContext(), magView.controller, null);
		}
		
		return true;
	}

	/**
	 * Dragging 100 px left on a 400 px view lowers flipFactor by 0.25 and slides in the next
	 * picture. Each other group member moves by deltaX / getWidth() of this view, since its own
	 * width cancels out. Every view therefore shifts by the same fraction.
	 */
	public boolean onScroll(float _deltaX, float _deltaY, float _startX, float _startY) {
		if (ready && !animating) {		
			if (component.group != null) {			
				for (Iterator<MozzoIAC_Diapo> i = component.group.diaporamas.iterator(); i.hasNext();) {
					MozzoDiapoView current = (MozzoDiapoView)magView.getViewForComponent((i.next()));
					if (current != null && current.component != component) {
						current.autoPlaying = false;
						
						current.scrolling = true;
						current.flipping = true;
						current.flipFactor -= _deltaX / current.getWidth() * ((float)current.getWidth() / (float)getWidth());
						if (current.flipFactor > 1.0f)
							current.flipFactor = 1.0f;
						else if (current.flipFactor < -1.0f)
							current.flipFactor = -1.0f;
						
						if (current.flipFactor < 0)
							current.flipPicture = current.currentPicture + 1;
						else
							current.flipPicture = current.currentPicture - 1;
						
						if (current.flipPicture < 0 || current.flipPicture >= current.component.pictures.size()) {
							current.flipping = false;
							current.flipFactor = 0.0f;
							current.scrolling = false;
						} else {
							current.postInvalidate();
						}
					}
				}
			}
			
			autoPlaying = false;
			
			scrolling = true;
			flipping = true;
			flipFactor -= _deltaX / getWidth();
			if (flipFactor > 1.0f)
				flipFactor = 1.0f;
			else if (flipFactor < -1.0f)
				flipFactor = -1.0f;
			
			if (flipFactor < 0)
				flipPicture = currentPicture + 1;
			else
				flipPicture = currentPicture - 1;
			
			if (flipPicture < 0 || flipPicture >= component.pictures.size()) {
				flipping = false;
				flipFactor = 0.0f;
				scrolling = false;
			}
			else	
				postInvalidate();
		}
		
		return true;
	}

	public boolean onSingleTap(float _x, float _y) {
		return true;
	}

	public boolean onScale(float _x, float _y, float _factor) {
		return false;
	}

	public boolean acceptTouchUp() {
		return true;
	}

	public boolean acceptTouchDown() {
		return false;
	}

	/**
	 * Does nothing while an animation runs. A drag shorter than 0.2 of the width without forceFlip
	 * snaps back. The duration shrinks with the distance already covered: -0.6 gives 500 * 0.4 =
	 * 200 ms. Group members animate from their own factor but take this view's flipping decision
	 * and duration.
	 */
	public boolean onTouchUp() {
		if (!animating) {
			if (scrolling || flipFactor != 0.0f) {
				if (Math.abs(flipFactor) < 0.2 && !forceFlip)
					flipping = false;
				
				forceFlip = false;
				MozzoFlipAnimation animation = new MozzoFlipAnimation(flipFactor < 0 ? -1 : 1, flipFactor, this);
				animation.setAnimationListener(this);
				animation.setDuration((int)(500 * (1.0f - Math.abs(flipFactor))));
				startAnimation(animation);
				
				if (component.group != null) {
					for (Iterator<MozzoIAC_Diapo> i = component.group.diaporamas.iterator(); i.hasNext();) {
						MozzoDiapoView current = (MozzoDiapoView)magView.getViewForComponent((i.next()));
						if (current != null && current.component != component) {
							current.flipping = flipping;
							current.forceFlip = false;
							
							MozzoFlipAnimation animationForGroup = new MozzoFlipAnimation(current.flipFactor < 0 ? -1 : 1, current.flipFactor, current);
							animationForGroup.setAnimationListener(current);
							animationForGroup.setDuration((int)(500 * (1.0f - Math.abs(flipFactor))));
							current.startAnimation(animationForGroup);
						}
					}
					
					return true;
				}
			}
		}
		return true;
	}

	public boolean onTouchDown(float x, float y) {
		return false;
	}

	public MozzoBitmap getMasking() {
		return masking;
	}

	public void setMasking(MozzoBitmap _mBmp) {
		masking = _mBmp;
	}

	/**
	 * Clears ready and sets reversingEffect, so the effect plays backwards and onAnimationEnd then
	 * removes the view.
	 */
	public void reverseEffect() {		
		reversingEffect = true;
		ready = false;
		MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
		oEffect.setDuration(1000);
		oEffect.setAnimationListener(this);
		this.startAnimation(oEffect);
	}
}
