/*
 * Hosts the reader as a RelativeLayout: it loads a content file, builds the magazine view from it,
 * draws a background bitmap scaled to cover itself, and centers the magazine view on each layout.
 * A page navigator can be slid in over the content; while it is open it is registered with the
 * magazine view to receive gestures, and the end callback of the close animation removes and
 * destroys it. Extra overlay components live in a list that is measured, laid out and destroyed
 * with the controller, and is offered taps, swipes, scrolls and scales in insertion order, the
 * first one returning true stopping propagation.
 */
package com.melvarex.mozzo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoTextKeyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class MozzoReaderController extends RelativeLayout implements Animation.AnimationListener{
	
	public MozzoMagView magView;
	public MozzoPagesNavigator pageNav;
	/**
	 * Slide fraction read by onLayout: at 0 the navigator is pushed below its resting place by its
	 * panel height plus page height plus two gaps, and at 1 it sits flush with the bottom edge.
	 */
	public float slidePageNav;
	private MozzoMzFile mzFile;
	public ArrayList<MozzoCmptOverController> components=new ArrayList<MozzoCmptOverController>();
	public boolean doNotDestroy=false;
	/**
	 * Set to false when the navigator opens and back to true as soon as the close animation
	 * starts, not when it ends.
	 */
	public volatile boolean isSlideClosed=true;
	
	public MozzoReaderController(Context context) {
		super(context);
		init();
		// A ViewGroup skips onDraw by default, so without this the background bitmap would never
		// be drawn.
		setWillNotDraw(false);
	}
	
	public MozzoReaderController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		setWillNotDraw(false);
	}
	
	@SuppressLint("NewApi")
	private void init(){
		magView=null;
		mzFile=null;
		pageNav=null;
		
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			// With splitting off, the pointers of a multi-touch gesture are not dispatched to
			// different children, so pinch gestures reach one view whole.
			setMotionEventSplittingEnabled(false);
		}
		
	}
	
	@Override
    public void onDraw(Canvas canvas) {
		
		MozzoBitmap img=MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_BACKGROUND);
		if(img!=null){
			Paint p=new Paint();
			
			// Picks the scale that covers the view and crops the overflow. Example: a 1000x500
			// image in a 500x500 view gives ratio 2, but 500/2=250 is short of 500, so ratio
			// becomes 1 and dstRect is (-250,0,750,500), cropping 250 px on each side.
			float ratio = img.width/(float)getWidth();
	    	if(img.height/ratio<getHeight()){
	    		ratio = img.height/(float)getHeight();
	    	}
	    	
	    	int w_rect=(int) (img.width/ratio);
	    	int h_rect=(int) (img.height/ratio);
			Rect dstRect = new Rect((getWidth()-w_rect)>>1, (getHeight()-h_rect)>>1, (getWidth()+w_rect)>>1, (getHeight()+h_rect)>>1);
			
			BitmapShader shader = new BitmapShader(img.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			
			Matrix shaderMatrix = new Matrix();
			// The shader matrix maps bitmap pixels onto dstRect, so drawRect paints the scaled
			// image without allocating a scaled bitmap.
			shaderMatrix.setScale(dstRect.width()/ (float) img.width, dstRect.height() / (float) img.height);
			shaderMatrix.postTranslate(dstRect.left, dstRect.top);
			shader.setLocalMatrix(shaderMatrix);
			p.setShader(shader);
			  
			canvas.drawRect(dstRect, p);
			
			img.lock=false;
		}		
		
	}

	public void init(String contentID, String codeWeb, String domain, String pubdate, MozzoExternalRuleListener externalRuleListener, boolean isMagContent, boolean isSlideMode, boolean isScrollMode){
		
		//Set working directory for text keys
		MozzoTextKeyManager.instance.setWorkingDirectory(contentID);
		// On a load failure the .mz file is deleted so it is not read again, and the error dialog
		// is posted to run on the UI thread.
		mzFile=new MozzoMzFile(contentID, codeWeb, domain, pubdate);
		try{
			mzFile.load(getContext());
		}catch(Exception e){
			Log.e("MOZZO", "Exception caught while loading mz file", e);
			//we delete the mz if we can't read it
			File corruptedMz=MozzoFileProxy.getFile(contentID+".mz");
			if(corruptedMz.exists()){corruptedMz.delete();}
			post(new Runnable() {
				
				@Override
				public void run() {
					((Activity)getContext()).showDialog(MozzoConsts.DIAG_ERROR_LOAD_MZ);
				}
			});
			
			return;
		}
		
		// The view is built in a posted runnable, so magView is still null when init returns;
		// pageNavigation and the event routing need it set. Index 0 keeps it beneath the navigator
		// and the extra components.
		post(new Runnable() {
			
			@Override
			public void run() {
				magView=new MozzoMagView(getContext(), mzFile, MozzoReaderController.this, isSlideMode, isScrollMode, isMagContent);
				magView.externalRuleListener=externalRuleListener;
				LayoutParams param=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				addView(magView, 0, param);			
			}
		});
				
	}
	
	/**
	 * Like init, a load failure here shows the dialog and builds no magView.
	 */
	public void initFromEmbedded(int id, boolean isSlideMode, boolean isScrollMode, boolean hasIAs){
		
		mzFile=new MozzoMzFile(id, hasIAs);
		try{
			mzFile.load(getContext());
		}catch(Exception e){
			Log.e("MOZZO", "Exception caught while loading mz file", e);
			((Activity)getContext()).showDialog(MozzoConsts.DIAG_ERROR_LOAD_MZ);
			return;
		}
				
		// Unlike init, this runs synchronously, attaches no external rule listener, passes false
		// for the content flag, and appends magView after any existing children.
		magView=new MozzoMagView(getContext(), mzFile, MozzoReaderController.this, isSlideMode, isScrollMode, false);
		LayoutParams param=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(magView, param);
		
	}
	
	public void pageNavigation()
	{
		// Requires magView to be set. The open animation has no listener, so nothing runs when it
		// ends; only closePageNav registers this class for onAnimationEnd.
		LayoutParams param=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		slidePageNav=0;
		isSlideClosed=false;
		pageNav=new MozzoPagesNavigator(getContext(), mzFile, MozzoReaderController.this);
		this.addView(pageNav,param);
		// The navigator gets the gestures while it is open; onAnimationEnd undoes both on close.
		magView.activatedComponent.add(pageNav);
		magView.routeEventsToActivated=true;
		
		MozzoPopupPageNavAnimation an=new MozzoPopupPageNavAnimation(this, true);
        an.setDuration(750);
		this.startAnimation(an);
	}
	
	public void closePageNav(){
		
		MozzoPopupPageNavAnimation an=new MozzoPopupPageNavAnimation(this, false);
		isSlideClosed=true;
		an.setAnimationListener(this);
        an.setDuration(750);
		this.startAnimation(an);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if(magView!=null){
			int parentW=getWidth();
			int parentH=getHeight();
			
			int w=magView.getWidth();
			int h=magView.getHeight();
			
			// Centers magView at its current size, not the parent's; for example a 1000x1500 view
			// in a 1080x1920 parent is placed at (40,210).
			magView.layout(((parentW-w)>>1), ((parentH-h)>>1), ((parentW-w)>>1) + w, ((parentH-h)>>1) + h);
		}
		
		if(pageNav!=null){
			// Example: panel height 100, pageH 300 and interPage 10 give a full offset of 420, so
			// a slidePageNav of 0.5 lowers the navigator by 210 px.
			int slidePosition=(int)((1-slidePageNav)*(pageNav.rel.getMeasuredHeight()+ pageNav.pageH +(pageNav.interPage<<1)));
			pageNav.layout(0, getHeight()-pageNav.getMeasuredHeight()+slidePosition, getWidth(), getHeight()+slidePosition);
		}
		
		for(Iterator<MozzoCmptOverController> i=components.iterator();i.hasNext();){
			MozzoCmptOverController current=i.next();
			current.layout(this);
		}
		
	}		
	
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Components receive the raw spec sizes, whatever the spec mode.
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
                
        for(Iterator<MozzoCmptOverController> i=components.iterator();i.hasNext();){
			MozzoCmptOverController current=i.next();
			current.measure(this, w, h);
		}
                
    }
    
    /**
     * Releases the magazine view, navigator, file and every extra component, in that order,
     * without removing any child view.
     */
    public void destroy(){    	
    	if(magView!=null){magView.destroy();}
    	if(pageNav!=null){pageNav.destroy();}
    	if(mzFile!=null){mzFile.destroy();}
    	for(Iterator<MozzoCmptOverController> i=components.iterator();i.hasNext();){
			MozzoCmptOverController current=i.next();
			current.destroy();
		}
    }
    
    /**
     * The component's view is added last, so it draws above magView and an open navigator.
     */
    public void addExtraComponent(MozzoCmptOverController cmpt){
    	components.add(cmpt);
    	addView(cmpt.getView());
    }
    
    public void removeExtraComponent(MozzoCmptOverController cmpt){
    	components.remove(cmpt);
    	removeView(cmpt.getView());
    }
	
	@Override
	public void onAnimationEnd(Animation arg0) {
		this.removeView(pageNav);
		if(pageNav!=null){
			pageNav.destroy();
		}
		magView.closeAllActivated(true, false);
		magView.routeEventsToActivated=false;
        pageNav=null;
        
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}
	
	/**
	 * Each gesture handler below walks the components in insertion order; returning false means no
	 * component consumed the event.
	 */
	public boolean onDoubleTap(float x, float y){
		for(Iterator<MozzoCmptOverController> i=components.iterator();i.hasNext();){
			MozzoCmptOverController current=i.next();
			//the event has been intercepted, we stop propagation
			if(current.onDoubleTap(x, y)){
				return true;
			}
		}
		return false;
	}
	
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY){
		for(Iterator<MozzoCmptOverController> i=components.iterator();i.hasNext();){
			MozzoCmptOverController current=i.next();
			//the event has been intercepted, we stop propagation
			if(current.onSwipe(direction, velocityX, velocityY, startX, startY)){
				return true;
			}
		}
		return false;
	}
	
	public boolean onScroll(float x, float y, float startX, float startY){
		for(Iterator<MozzoCmptOverController> i=components.iterator();i.hasNext();){
			MozzoCmptOverController current=i.next();
			//the event has been intercepted, we stop propagation
			if(current.onScroll(x, y, startX, startY)){
				return true;
			}
		}
		return false;
	}
	
	public boolean onSingleTap(float x, float y){
		for(Iterator<MozzoCmptOverController> i=components.iterator();i.hasNext();){
			MozzoCmptOverController current=i.next();
			//the event has been intercepted, we stop propagation
			if(current.onSingleTap(x, y)){
				return true;
			}
		}
		return false;
	}
	
	public boolean onScale(float x, float y, float factor){
		for(Iterator<MozzoCmptOverController> i=components.iterator();i.hasNext();){
			MozzoCmptOverController current=i.next();
			//the event has been intercepted, we stop propagation
			if(current.onScale(factor, x, y)){
				return true;
			}
		}
		return false;
	}
	
}
