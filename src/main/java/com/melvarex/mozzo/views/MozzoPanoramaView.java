package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.mozzo.IAC.MozzoIAC_Panorama;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.IOException;

/**
 * <p>
 * This class represents a 360° view component displayed in the magazine.
 * </p>
 * 
 * <p>
 * 360° view View.
 * From an Android point of view, it is a simple View that managed basic events handling
 * like drag and drop (in order to give the user a 360 vision of the component) and
 * the way it reacts to them. It does not actually catch events itself, but leave this
 * task to the UI Thread levels (see {@link #MozzoMagView MozzoMagView}).
 * A detailed information on the behavior of the MozzoPanoramaView object can be found in 
 * {@link #MozzoIAC_Panorama MozzoIAC_Panorama}.
 * </p>
 * 
 *
 */
public class MozzoPanoramaView extends View implements MozzoIACView, Animation.AnimationListener
{
	private MozzoPage page;
	private MozzoIAC_Panorama component;
	private MozzoMagView magView;
	
	private volatile boolean ready = false;
	
	private volatile boolean animating = false;
	
	private float effectFactor = -1;
	
	private boolean scrolling = false;
	private float shift = 0f;
	private float velocity;
	
	public MozzoBitmap masking = null;
	
	private boolean hardwareAcc = false;
	
	/**
	 * <p>
	 * 360° view View constructor.
	 * </p>
	 * 
	 */
	public MozzoPanoramaView(Context context, MozzoPage mozzoPage, MozzoIAC_Panorama component, MozzoMagView mozzoView)
	{
		super(context);
		
		this.page = mozzoPage;
		this.component = component;
		this.magView = mozzoView;
		
		this.setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) 
	{
		int nSaveCount = canvas.save();
		Paint contentPaint = new Paint();
		
		RectF dstRect = new RectF(0, 0, getWidth(), getHeight());
		
		// set the clipping path before drawing anything else
		if(!hardwareAcc)
		{
			component.zone.setClipping(canvas, 
					magView.m_wRatioForPicto, magView.m_hRatioForPicto,
					ready, component.backColor, false, 0, 0);
		}
		
		// The entrance effect applies only before the component is ready, and only once an
		// interpolation value has come in, since -1 means none has yet.
		if (!ready && effectFactor != -1)
		{
			if(component.effect.equals("Alpha") || component.effect.equals("Dissolve") || 
					component.effect.equals("Divide"))
			{
				contentPaint.setAlpha((int)(effectFactor * 255));
			}
			else if(component.effect.equals("PushLeft"))
			{
				// As effectFactor goes from 0 to 1 the offset shrinks to zero; at 0.25 on a
				// 400-pixel-wide view the content starts 300 pixels to the left.
				int x = - (int) ((1 - effectFactor) * (double)getWidth());
				dstRect.left += x;
				dstRect.right += x;
			}
			else if(component.effect.equals("PushRight"))
			{
				int x = (int) ((1 - effectFactor) * (double)getWidth());
				dstRect.left += x;
				dstRect.right += x;
			}
			else if(component.effect.equals("PushTop"))
			{
				int y = - (int) ((1 - effectFactor) * (double)getHeight());
				dstRect.top += y;
				dstRect.bottom += y;
			}
			else if(component.effect.equals("PushDown"))
			{
				int y = (int) ((1 - effectFactor) * (double)getHeight());
				dstRect.top += y;
				dstRect.bottom += y;
			}
		}
		else
		{
			if (!magView.zooming) 
			{
				contentPaint.setFilterBitmap(true);
				contentPaint.setAntiAlias(true);
			}
		}
		
		// draw background
		if (component.opacity > 0)
		{
			Paint backPaint = new Paint();

			// Opacity is a percentage, so 50 gives an alpha of 127.
			if(component.opacity < 100) // otherwise, it's totally opaque
				backPaint.setAlpha(component.opacity * 255 / 100);
			else
				backPaint.setAlpha(255);
			
			backPaint.setColor(component.backColor);
			backPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(dstRect, backPaint);
		}
		
		// load the 360 panorama picture
		MozzoBitmap panoramaBmp = null;
		try {
			panoramaBmp = MozzoBitmapManager.instance.getFromZip(component.picture360);
		} catch (IOException e) {
			Log.e("MOZZO", "IOException caught while loading 360 image", e);
		}
		
		if (panoramaBmp != null)
		{
			// define the part of the 360 panorama to draw (shifted by 'shift')
			float zoneToViewRatio = (float)component.zone.maskWidth / (float)getWidth();
			
			// Once shift passes a full turn of the image either way it goes back by one turn, which
			// keeps it bounded while the view still looks the same.
			if(shift * zoneToViewRatio > panoramaBmp.width)
				shift -= panoramaBmp.width / zoneToViewRatio;
			else if(shift * zoneToViewRatio < -panoramaBmp.width)
				shift += panoramaBmp.width / zoneToViewRatio;
			
			// The source window keeps the view's aspect ratio at full bitmap height; for a 200x100
			// view and a 500-pixel-high bitmap it is 1000 pixels wide.
			RectF srcRect = new RectF(0, 0, (int)((float)(getWidth() * panoramaBmp.height) / (float) getHeight()), 
					panoramaBmp.height);
			
			srcRect.left += shift * zoneToViewRatio;
			srcRect.right += shift * zoneToViewRatio;
			
			// Step the source window back by whole image widths until its right edge lies inside
			// the bitmap; this is what makes the panorama wrap around as the user keeps dragging.
			while(srcRect.right > panoramaBmp.width)
			{
				srcRect.left -= panoramaBmp.width;
				srcRect.right -= panoramaBmp.width;
			}
			while(srcRect.left < -panoramaBmp.width)
			{
				srcRect.left += panoramaBmp.width;
				srcRect.right += panoramaBmp.width;
			}
			
			// define the view on what to draw from the panorama picture
			Matrix m = new Matrix();
			m.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
			
			// draw the part of the 360 panorama
			canvas.drawBitmap(panoramaBmp.bmp, m, contentPaint);
			
			// A negative left edge means the window starts before the image, so the missing strip
			// is taken from the right end of the bitmap and drawn over the left of the view.
			if(srcRect.left < 0)
			{
				// the part of the panorama to draw is outside the boundaries
				// of the image, define a new part and draw it aside
				RectF srcLeftRect = new RectF(panoramaBmp.width + srcRect.left, 0, panoramaBmp.width,
						panoramaBmp.height);
	
				RectF remainingDstRect = new RectF(dstRect);
				// The strip's on-screen width is its source width times the view-to-bitmap height
				// scale, plus one source pixel so no gap shows at the seam.
				remainingDstRect.right = ((-srcRect.left+1) * getHeight()) 
											/ (panoramaBmp.height);
									
				// define the view on what to draw from the panorama picture
				m = new Matrix();
				m.setRectToRect(srcLeftRect, remainingDstRect, Matrix.ScaleToFit.FILL);
				
				// draw the remaining part of the 360 panorama
				canvas.drawBitmap(panoramaBmp.bmp, m, contentPaint);
			}
			
			// Clearing the lock after drawing lets the bitmap manager release this bitmap again.
			panoramaBmp.lock = false;
		}
		

		
		// add foreground
		if (ready && component.foregroundImage != null 
				&& !component.foregroundImage.equals(""))
		{
			try
			{
				MozzoBitmap foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage);
								
				float wRatio = (float) getWidth() / (float)foregroundImage.bmp.getWidth();
				float hRatio = (float) getHeight() / (float)foregroundImage.bmp.getHeight();
			
				// define which part of the currenly loaded photo should be drawn
				RectF srcForegroundRect = new RectF( 0,
						0,
						(float)foregroundImage.width,
						(float)foregroundImage.height);
		
				// define where this part should be drawn
				RectF dstForegroundRect = new RectF((float)(getWidth() >> 1) - ((float)(foregroundImage.width >> 1)) * wRatio,
						(float)(getHeight() >> 1) - ((float)(foregroundImage.height >> 1)) * hRatio,
						(float)(getWidth() >> 1) + ((float)(foregroundImage.width >> 1)) * wRatio,
						(float)(getHeight() >> 1) + ((float)(foregroundImage.height >> 1)) * hRatio);
				
				// define the view on what to draw from the photo
				Matrix m = new Matrix();
				m.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);
				
				// draw the part
				if(hardwareAcc)
				{
					BitmapShader shader = new BitmapShader(foregroundImage.bmp,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					shader.setLocalMatrix(m);
					contentPaint.setShader(shader);
					canvas.drawRect(dstForegroundRect, contentPaint);
				}
				else
					canvas.drawBitmap(foregroundImage.bmp, m, contentPaint);
				
				foregroundImage.lock = false;
			}
			catch(IOException e)
			{
				Log.e("MOZZO", "IOException caught while drawing diaporama", e);
			}
		}
		
		// if we are in hardware acceleration mode, draw the mask on this canvas
		if(hardwareAcc && !component.zone.maskType.equals("rectangle"))
		{
			// The first hardware draw with no mask builds one here; later draws lock the existing
			// mask for as long as it is being painted.
			if(masking == null)
			{
				try
				{
					MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
				}
				catch(IOException e)
				{
					Log.e("MOZZO", "IOException caught while generating mask for panorama view");
				}
			}
			else
				masking = MozzoBitmapManager.instance.lockBitmap(masking);
			
			if(masking != null)
			{
				RectF srcRect = new RectF(0, 0, masking.width, masking.height);
				RectF dstRect2 = new RectF(0, 0, getWidth(), getHeight());
				
				Matrix m = new Matrix();
				m.setRectToRect(srcRect, dstRect2, Matrix.ScaleToFit.FILL);
				
				if(hardwareAcc)
				{
					BitmapShader shader = new BitmapShader(masking.bmp,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					shader.setLocalMatrix(m);
					contentPaint.setShader(shader);
					canvas.drawRect(dstRect2, contentPaint);
				}
				else
					canvas.drawBitmap(masking.bmp, m, null);
				masking.lock = false;
			}
		}
		
		canvas.restoreToCount(nSaveCount);
	}
	
	@Override 
	public void unload()
	{
		if(this.getAnimation() != null)
		{
			this.getAnimation().cancel();
			this.setAnimation(null);
		}
		
		this.destroyDrawingCache();
		
		MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.picture360);
		if(bmp != null)
			MozzoBitmapManager.instance.unload(bmp);
		
		bmp = MozzoBitmapManager.instance.findFromZip(component.foregroundImage);
		if(bmp != null)
			MozzoBitmapManager.instance.unload(bmp);
	}

	@Override
	public void layout() 
	{
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
		
		if(hardwareAcc && !component.zone.maskType.equals("rectangle"))
		{
			try
			{
				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
			}
			catch(IOException e)
			{
				Log.e("MOZZO", "IOException caught while generating mask for panorama view");
			}
		}
		
		if(!ready)
		{
			// The entrance animation starts only on the first layout; later layouts while it runs
			// see effectFactor already changed and do not start it again. With no effect set, the
			// view is ready at once.
			if(effectFactor == -1 && component.effect != null && !component.effect.equals("None"))
			{
				MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
				oEffect.setDuration(1000);
				oEffect.setAnimationListener(this);
				this.startAnimation(oEffect);
			}
			else if(component.effect == null || component.effect.equals("None"))
				ready = true;
		}
	}
	
	// An interaction component always needs a method to return the component
	@Override
	public MozzoIAComponent getComponent() {
		return component;
	}

	@Override
	public MozzoPage getPage() {
		return page;
	}
	
	@Override
	public void setEffectInterpolation(float interpolation) 
	{
		if(ready)
		{
			float factor;
			// During a fling the speed decays as interpolation goes to 1, and shift moves against
			// the sign of the swipe velocity with a quadratic ease.
			factor = velocity * (1 - interpolation) * 0.05f;
			
			if(velocity > 0)
				shift -= factor * factor * 0.02f;
			else
				shift += factor * factor * 0.02f;
		}
		
		// Before the view is ready this same value drives the entrance effect in onDraw.
		this.effectFactor = interpolation;
		
		this.postInvalidate();
	}

	// An interaction component needs to indicate multiple elements to tell whether it 
	// accepts certain types of events
	@Override
	public boolean acceptScroll() {
		return true;
	}

	@Override
	public boolean acceptDoubleTap() {
		return false;
	}

	@Override
	public boolean acceptScale() {
		return false;
	}

	@Override
	public boolean acceptSwipe() {
		return !component.eventsDisabled;
	}

	
	// An interaction component needs methods to indicate how to react to events

	@Override
	public boolean onSwipe(int direction, float x, float y, float vx, float vy) {
		if(this.component.eventsDisabled)
			return false;
		
		
		// The swipe velocity is stored first so onTouchUp can use it for the fling that follows a
		// scroll.
		velocity = vx;
		if(scrolling)
			return onTouchUp();
		return false;
			
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		return false;
	}

	@Override
	public boolean onScroll(float distanceX, float distanceY, float startX, float startY) 
	{
		// Drags are taken but ignored until the entrance effect is over, so they do not reach the
		// parent.
		if(!ready)
			return true;
		
		// A new drag stops any running fling, which resets scrolling and velocity through
		// onAnimationEnd.
		if(this.getAnimation() != null)
			this.getAnimation().cancel();
		
		scrolling = true;
		
		float factor;
		factor = distanceX;
		
		// The drag is squared, so small moves pan slowly and large ones pan fast, while the sign
		// keeps the direction.
		if(factor > 0)
			shift += factor * factor * .05f;
		else
			shift -= factor * factor * .05f;
		
		this.postInvalidate();
		return true;
	}

	@Override
	public boolean onSingleTap(float x, float y) {
		return true;
	}

	@Override
	public boolean onScale(float x, float y, float factor) {
		return false;
	}

	@Override
	public boolean acceptTouchUp() {
		return true;
	}

	@Override
	public boolean acceptTouchDown() {
		return true;
	}

	@Override
	public boolean onTouchUp() {
		// While an animation runs a touch-up is swallowed, so a second fling cannot start on top
		// of it.
		if(animating)
			return true;
		
		if(scrolling && velocity != 0)
		{
			MozzoEffectAnimation animation = new MozzoEffectAnimation(this);
			animation.setAnimationListener(this);
			// A faster swipe gives a longer fling, at two milliseconds per unit of velocity.
			animation.setDuration((long) (Math.abs(velocity) * 2));
			this.startAnimation(animation);
			
			return true;
		}
		
		return false;
	}

	@Override
	public boolean onTouchDown(float x, float y) {
			
		if(ready && this.getAnimation() != null)
			this.getAnimation().cancel();
		
		return false;
	}

	@Override
	public void onAnimationEnd(Animation animation) 
	{
		// This runs at the end of both the entrance effect and a fling; the first one to end marks
		// the view ready.
		animating = false;
		scrolling = false;
		velocity = 0;
		
		if(!ready)
			ready = true;
		
		this.postInvalidate();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		animating = true;
	}
	
	
	@Override
	public MozzoBitmap getMasking() 
	{
		return masking;
	}

	@Override
	public void setMasking(MozzoBitmap mBmp) 
	{
		this.masking = mBmp;
	}

	@Override
	public void reverseEffect() {
		this.unload();
		
		this.component.hidePicto = false;
		
		// The view is removed from its parent and events stop being routed to it, so that a
		// relayout shows the zone's pictogram again.
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout(); // the zone shouldn't be hidden anymore (no more next state)
	}

}
