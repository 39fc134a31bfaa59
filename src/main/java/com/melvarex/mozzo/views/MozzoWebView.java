/*
 * Hosts an interactive component's HTML content in a WebView laid over the magazine view. Its
 * background takes its alpha from the component's opacity, and it can run an optional entry
 * effect. layout positions the view through the layout helper and can start a one-second
 * MozzoEffectAnimation with this view as listener; setEffectInterpolation stores the progress
 * factor, and onAnimationEnd marks the view ready and requests another layout. Until the view is
 * ready, onDraw paints a backColor rectangle that is faded or pushed by that factor; once ready,
 * it draws the web content. Both paths limit drawing to the component's zone: in software through
 * the zone's own clip, and under hardware acceleration by overlaying the masking bitmap when the
 * mask is not a rectangle.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;

public class MozzoWebView extends WebView implements MozzoIACView, Animation.AnimationListener {
	
	public MozzoPage page;
	public MozzoIAComponent component;
	public MozzoMagView magView;
	public boolean doClipping = true;
	public MozzoBitmap masking = null;
	/**
	 * Once true, onDraw shows the web content instead of the effect placeholder; nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean ready = false;
	/**
	 * Effect progress; -1 means no factor has been set yet. onDraw treats -1 like ready, and
	 * layout starts the effect only while it is -1.
	 */
	private float effectFactor = -1;
		
	private class MozzoWebChromeClient extends WebChromeClient {
		
		/**
		 * Sends page JavaScript console output to the verbose log; returning true marks the
		 * message as handled.
		 */
		public boolean onConsoleMessage(ConsoleMessage cm) {
			Log.v("Android WebView ChromeClient ", cm.message() + " -- From line "
                     + cm.lineNumber() + " of "
                     + cm.sourceId());
			return true;
		}
	}
	
	public MozzoWebView(Context context, MozzoPage page, MozzoIAComponent component, MozzoMagView magView) {
		super(context);
		
		this.page = page;
		this.component = component;
		this.magView = magView;
    	
		this.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        
        this.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setSupportZoom(false);

        this.setOverScrollMode(OVER_SCROLL_NEVER);

		// Opacity is a percentage scaled to an alpha byte and combined with backColor's RGB:
		// opacity 50 gives 50*255/100 = 127, so alpha 0x7F, while opacity 0 gives a fully
		// transparent background.
		if (component.opacity == 0) {
			this.setBackgroundColor(0x00000000);
		} else {							
			this.setBackgroundColor((((component.opacity*0xFF)/100)<<24) & 0xFF000000 | component.backColor & 0x00FFFFFF);
		}
		
		// When magView reports hardware acceleration, this view's own layer is forced to software;
		// onDraw and layout repeat the same call.
		if (magView.hardwareAcc) {
			this.setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
        
		this.setWebChromeClient(new MozzoWebChromeClient());
	}
	
	@Override
    public void onDraw(Canvas canvas) {
		
		if (magView.hardwareAcc) {
			this.setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		
		// The transition path is taken only while the view is not ready and a factor has already
		// been set.
		if (doClipping) {
			if (ready || effectFactor == -1) {
				int nSaveCount=canvas.save();

				// Software canvases clip directly to the zone shape, with the current scroll
				// offsets passed along.
				if (!MozzoHardwareAcc.isHardwareAccelerated(this)) {
					component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, true, component.backColor, false, this.computeHorizontalScrollOffset(), this.computeVerticalScrollOffset());
				}
				
				super.onDraw(canvas);
				
				// Under hardware acceleration the zone clip is skipped, and for non-rectangular
				// masks the mask bitmap is drawn over the content instead. A missing mask is
				// generated; an existing one is locked through the bitmap manager. If masking is
				// still null after that, no mask is drawn.
				if (MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle")) {
					if (masking == null) {
						try {
							MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
						} catch (IOException e) {
							Log.e("MOZZO", "IOException caught while generating mask for web view");
						}
					} else {
						masking = MozzoBitmapManager.instance.lockBitmap(masking);
					}
					
					if (masking != null) {
						RectF srcRectMask = new RectF(0, 0, masking.width, masking.height);
						RectF dstRectMask = new RectF(0, 0, this.getWidth(), this.getHeight());
						
						BitmapShader shader = new BitmapShader(masking.bmp, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
						Matrix m = new Matrix();
						Paint paint = new Paint();
						
						// The mask is stretched to the view size and shifted by the scroll
						// position, because a WebView's canvas is translated by its scroll, so the
						// mask stays over the visible area.
						m.setRectToRect(srcRectMask, dstRectMask, Matrix.ScaleToFit.FILL);
						m.postTranslate(this.getScrollX(),this.getScrollY());
						shader.setLocalMatrix(m);
						paint.setShader(shader);
						
						canvas.drawRect(dstRectMask, paint);
						masking.lock = false;
					}
				}
				
				canvas.restoreToCount(nSaveCount);

			} else {
				Paint p = new Paint();
				RectF dst = new RectF(0, 0, this.getWidth(), this.getHeight());
				
				// Fade effects set the alpha from the factor: 0.5 gives 127. Push effects offset
				// the rectangle by the part not yet done; for example, PushLeft at factor 0.25 on
				// a 400-pixel-wide view shifts it by -300, so it spans -300 to 100. Any other
				// effect name draws the rectangle in place.
				if (component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide")) {
					p.setAlpha((int)(effectFactor * 255));
				} else {
				
					if (component.effect.equals("PushLeft")) {
						int nShiftX = -(int)((1.0 - effectFactor) * this.getWidth());
						dst.left += nShiftX;
						dst.right += nShiftX;
					} else if (component.effect.equals("PushRight")) {
						int nShiftX = (int)((1.0 - effectFactor) * this.getWidth());
						dst.left += nShiftX;
						dst.right += nShiftX;
					} else if (component.effect.equals("PushTop")) {
						int nShiftY = -(int)((1.0 - effectFactor) * this.getHeight());
						dst.top += nShiftY;
						dst.bottom += nShiftY;
					} else if (component.effect.equals("PushDown")) {
						int nShiftY = +(int)((1.0 - effectFactor) * this.getHeight());
						dst.top += nShiftY;
						dst.bottom += nShiftY;			
					}
				}
				p.setColor(component.backColor);				
				p.setStyle(Paint.Style.FILL);
				
				if (!MozzoHardwareAcc.isHardwareAccelerated(this)) {
					// During the transition the zone is clipped with zero scroll offsets.
					component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor, false, 0, 0);
				}
				
				canvas.drawRect(dst,p);
				
				if (MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle")) {
					if (masking == null) {
						try {
							MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
						} catch (IOException e) {
							Log.e("MOZZO", "IOException caught while generating mask for web view");
						}
					} else {
						masking = MozzoBitmapManager.instance.lockBitmap(masking);
					}
					
					if (masking != null) {
						RectF srcRectMask = new RectF(0, 0, masking.width, masking.height);
						RectF dstRectMask = new RectF(0, 0, this.getWidth(), this.getHeight());
						
						BitmapShader shader = new BitmapShader(masking.bmp, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
						Matrix m = new Matrix();
						Paint paint = new Paint();
						
						m.setRectToRect(srcRectMask, dstRectMask, Matrix.ScaleToFit.FILL);
						m.postTranslate(this.getScrollX(),this.getScrollY());
						shader.setLocalMatrix(m);
						paint.setShader(shader);
						
						canvas.drawRect(dstRectMask, paint);
						masking.lock = false;
					}
				}
			}
		} else {
			// Without clipping, the web content is drawn with no zone clip or mask.
			super.onDraw(canvas);
			
		}
		
	}
	
	@Override
	public void unload() {
		// destroy tears down the WebView, and then its drawing cache is dropped.
		destroy();
		this.destroyDrawingCache();
	}
	
	@Override
	public void layout() {
		if (magView.hardwareAcc) {
			this.setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
		
		// After positioning, an effect other than "None" starts a one-second animation if no
		// factor has been set yet; with no effect the view becomes ready at once.
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
		if (!ready) {
			if (effectFactor == -1 && component.effect != null && !component.effect.equals("None")) {
				MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
				oEffect.setDuration(1000l);
				oEffect.setAnimationListener(this);
				this.startAnimation(oEffect);
			} else if (component.effect == null || component.effect.equals("None")) {
				ready = true;
			}
		}
		
		// Under hardware acceleration, the mask for a non-rectangular zone is generated again on
		// every layout.
		if (MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle")) {
			try {
				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
			} catch (IOException e) {
				Log.e("MOZZO", "IOException caught while generating mask for web view");
			}
		}
	}

	public MozzoIAComponent getComponent() {
		return component;
	}

	public MozzoPage getPage() {
		return page;
	}

	/**
	 * postInvalidate schedules the redraw and can be called from any thread.
	 */
	public void setEffectInterpolation(float factor) {
		effectFactor = factor;
		postInvalidate();
	}
	
	public boolean acceptScroll() {
		return true;
	}

	/**
	 * Double tap, scale and swipe are refused when the component has its events disabled. Scroll
	 * and single tap are always accepted, and touch up and touch down never are.
	 */
	public boolean acceptDoubleTap() {
		return !component.eventsDisabled;
	}

	public boolean acceptScale() {
		return !component.eventsDisabled;
	}

	public boolean acceptSwipe() {
		return !component.eventsDisabled;
	}

	public boolean onSwipe(int direction, float xdown, float ydown, float velocityX, float velocityY) {
		return !component.eventsDisabled;
	}
	
	public boolean onDoubleTap(float x, float y) {
		return !component.eventsDisabled;
	}
	
	public boolean onScroll(float distanceX, float distanceY, float xdown, float ydown) {
		return true;
	}

	public boolean onSingleTap(float x, float y) {
		return true;
	}

	public boolean onScale(float x, float y, float factor) {
		return !component.eventsDisabled;
	}
	
	public boolean acceptTouchUp() {
		return false;
	}
	
	public boolean acceptTouchDown() {
		return false;
	}
	
	public boolean onTouchUp() {
		return false;
	}
	
	public boolean onTouchDown(float x, float y) {
		return false;
	}
	
	public MozzoBitmap getMasking() {
		return masking;
	}
	
	public void setMasking(MozzoBitmap mBmp) {
		this.masking = mBmp;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// The guard means only the first animation end triggers a relayout.
		if (!ready) {
			ready = true;
			this.requestLayout();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
	
	/**
	 * Tears the view down and returns magView to its earlier state: the picto is shown again, the
	 * view is removed, and events stop being routed to the activated view.
	 */
	public void reverseEffect() {
		this.unload();
		this.component.hidePicto = false;
		this.magView.removeView(this);
		this.magView.routeEventsToActivated = false;
		this.magView.requestLayout();
	}
}
