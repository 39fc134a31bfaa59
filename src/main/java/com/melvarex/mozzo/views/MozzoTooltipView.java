/*
 * Shows a web view inside a dark shadow frame, laid over the mag view as a tooltip for a
 * component. The constructor adds the web view as the only child, onLayout insets it by 16 units
 * scaled by the mag view's picto ratios, and onDraw paints a 16-pixel gradient band around the
 * edges. reverseEffect undoes the overlay by unloading the web view, showing the component's picto
 * again, detaching from the mag view and stopping event routing. The event methods accept scroll,
 * scale and taps, refuse double taps and raw touches, and allow swipes only while the component's
 * events are enabled.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

public class  MozzoTooltipView extends RelativeLayout implements MozzoIACView {
	
	public MozzoIAComponent	component;
	public MozzoPage			page;
	public MozzoWebView		webView;
	public MozzoMagView    	magView;
	
	public MozzoTooltipView(Context context, MozzoPage _page, MozzoIAComponent _compo, MozzoMagView _magView, MozzoWebView _webView ) {
		super(context);
		// A ViewGroup skips onDraw by default, so without this the shadow frame would never be
		// painted.
		this.setWillNotDraw(false);
		magView		= _magView;
		component 	= _compo;
		webView		= _webView;		
		page		= _page;
		
		addView(webView);
	}
	
    @Override
    protected void  onLayout(boolean changed, int l, int t, int r, int b) {    	
    	// The bounds come from the web view's own measured size, not from l, t, r, b. For example,
    	// with a ratio of 1.5 the inset is 24, so a web view measured 400 wide spans x from 24 to
    	// 376.
    	webView.layout(
    				   (int)(16*magView.m_wRatioForPicto), (int)(16*magView.m_hRatioForPicto),
    				   (int)(webView.getMeasuredWidth()-(16*magView.m_wRatioForPicto)),
    				   (int)(webView.getMeasuredHeight()-(16*magView.m_hRatioForPicto)));
    }
    
    
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	//Draw shadow
    	{
	    	// The band here is a constant 16 pixels, not scaled like the onLayout inset. Each edge
	    	// goes from transparent at the outer border to 0xAA black at 16 pixels in. Left and
	    	// right strips run only from y=16 to height-16 so they leave the corner squares to the
	    	// radial gradients.
	    	LinearGradient linearGradientLeft = new LinearGradient(0, 0, 16, 0, 0x00000000, 0xAA000000, Shader.TileMode.CLAMP);
	    	Paint linearGradientLeftPaint = new Paint();
	    	linearGradientLeftPaint.setShader(linearGradientLeft);
	    	canvas.drawRect(0, 16, 16, this.getHeight()-16, linearGradientLeftPaint);
	    	
	    	LinearGradient linearGradientRight = new LinearGradient(this.getWidth()-16, 0, this.getWidth(), 0, 0xAA000000, 0x00000000, Shader.TileMode.CLAMP);
	    	Paint linearGradientRightPaint = new Paint();
	    	linearGradientRightPaint.setShader(linearGradientRight);
	    	canvas.drawRect(this.getWidth()-16, 16, this.getWidth(), this.getHeight()-16, linearGradientRightPaint);
	
	    	LinearGradient linearGradientTop = new LinearGradient(0, 0, 0, 16, 0x00000000, 0xAA000000, Shader.TileMode.CLAMP);
	    	Paint linearGradientTopPaint = new Paint();
	    	linearGradientTopPaint.setShader(linearGradientTop);
	    	canvas.drawRect(16, 0, this.getWidth()-16, 16, linearGradientTopPaint);
	
	    	LinearGradient linearGradientBottom = new LinearGradient(0, this.getHeight()-16, 0, this.getHeight(), 0xAA000000,0x00000000, Shader.TileMode.CLAMP);
	    	Paint linearGradientBottomPaint = new Paint();
	    	linearGradientBottomPaint.setShader(linearGradientBottom);
	    	canvas.drawRect(16, this.getHeight()-16, this.getWidth()-16, this.getHeight(), linearGradientBottomPaint);
	
	    	// Each corner uses a radial gradient centred on the inner corner of its 16x16 square
	    	// with radius 16. It is darkest at that inner point and fades outward, joining the two
	    	// adjacent edge strips. Square corners farther than 16 from the centre clamp to
	    	// transparent.
	    	RadialGradient radialGradientTopLeft = new RadialGradient(16, 16, 16, 0xAA000000,0x00000000, Shader.TileMode.CLAMP);
	    	Paint radialGradientTopLeftPaint = new Paint();
	    	radialGradientTopLeftPaint.setShader(radialGradientTopLeft);
	    	canvas.drawRect(0, 0, 16, 16, radialGradientTopLeftPaint);
	
	    	RadialGradient radialGradientTopRight 	= new RadialGradient(this.getWidth()-16, 16, 16, 0xAA000000,0x00000000, Shader.TileMode.CLAMP);
	    	Paint radialGradientTopRightPaint 		= new Paint();
	    	radialGradientTopRightPaint.setShader(radialGradientTopRight);
	    	canvas.drawRect(this.getWidth()-16, 0, this.getWidth(), 16, radialGradientTopRightPaint);
	
	    	RadialGradient radialGradientBottomLeft = new RadialGradient(16, this.getHeight()-16, 16, 0xAA000000,0x00000000, Shader.TileMode.CLAMP);
	    	Paint radialGradientBottomLeftPaint 	= new Paint();
	    	radialGradientBottomLeftPaint.setShader(radialGradientBottomLeft);
	    	canvas.drawRect(0, this.getHeight()-16, 16, this.getHeight(), radialGradientBottomLeftPaint);
	
	    	RadialGradient radialGradientBottomRight	= new RadialGradient(this.getWidth()-16, this.getHeight()-16, 16, 0xAA000000,0x00000000, Shader.TileMode.CLAMP);
	    	Paint radialGradientBottomRightPaint 		= new Paint();
	    	radialGradientBottomRightPaint.setShader(radialGradientBottomRight);
	    	canvas.drawRect( this.getWidth()-16, this.getHeight()-16, this.getWidth(), this.getHeight(), radialGradientBottomRightPaint);
    	}
   
    }

	@Override	public MozzoIAComponent 	getComponent 					() { return component; }
	@Override	public MozzoPage 			getPage 						() { return page; }
	
	@Override	public void 		 		layout 							() {	}
	@Override	public void 		 		setEffectInterpolation 			(float f) {
	}
	
	/**
	 * The web view is unloaded first and the picto flag cleared. Then the view is removed and
	 * event routing turned off, so the mag view stops forwarding gestures here. requestLayout
	 * makes the mag view lay out again without this child.
	 */
	@Override	public void 		 		reverseEffect() {
		unload();
		component.hidePicto 					= false;
		magView.removeView(this);
		magView.routeEventsToActivated 			= false;
		magView.requestLayout();
	}

	@Override	public void 		 		unload() {
		webView.unload();
	}
	
	@Override	public boolean 		 		acceptScroll 					() { return true; }
	@Override	public boolean 		 		acceptDoubleTap 				() { return false; }
	@Override	public boolean 		 		acceptScale 					() { return true; }
	/**
	 * Swipes are taken only while the component has not disabled events, matching onSwipe below.
	 */
	@Override	public boolean 		 		acceptSwipe 					() { return !component.eventsDisabled; }
	@Override	public boolean 		 		acceptTouchUp 					() { return false; }
	@Override	public boolean 		 		acceptTouchDown 				() { return false; }
	
	
	/**
	 * Single taps, scrolls and scales are reported as handled whatever their coordinates. Double
	 * taps and touch up or down are reported as not handled.
	 */
	@Override	public boolean 		 		onSingleTap 					(float x, float y) {	return true; 					}
	@Override	public boolean 		 		onScroll	 					(float x, float y, float startX, float startY) {	return true; }
	@Override	public boolean 		 		onDoubleTap 					(float x, float y) {	return false; 					}
	@Override	public boolean 		 		onScale 						(float xx, float yy, float factor) {	return true; }
	@Override	public boolean 		 		onSwipe 						(int direction, float startX, float startY, float velocityX, float velocityY) {	return !component.eventsDisabled; }
	@Override	public boolean 		 		onTouchUp 						() {	return false; }
	@Override	public boolean 		 		onTouchDown 					(float x, float y) {	return false; }
	/**
	 * The tooltip has no masking bitmap, and setMasking discards any value given.
	 */
	@Override	public MozzoBitmap			getMasking 						() {	return null; }
	@Override	public void 		 		setMasking 						(MozzoBitmap mBmp) {}
}
