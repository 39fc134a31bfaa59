/*
 * Animates the zoom of the magazine view from one ratio to another. When zooming in, the shift
 * follows org*(1-zoom), with org the reference point's offset from the magazine center; the
 * constructor clamps that offset so the final shift keeps the content inside the view. When
 * zooming out with center set, the shift eases linearly to zero; without it the shift is left as
 * it was. Each frame posts the update to the view, which then recomputes its dimensions, lays
 * itself out and redraws.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoZoomAnimation extends Animation {	
	
	private float zoomFrom, zoomTo;
	private float zoomRatio;
	private float org_width, org_height, org_shiftX, org_shiftY;
	private MozzoMagView magView;
	private boolean center;
	
	/**
	 * custom animation 
	 * @param from the initial zoom ratio
	 * @param to the final zoom ratio
	 * @param x_ref the x coordinate of the zoom center
	 * @param y_ref the y coordinate of the zoom center
	 * @param center is the target center ?
	 * @param magView
	 */
	public MozzoZoomAnimation(float from, float to, float x_ref, float y_ref, boolean center, MozzoMagView magView){
		this.zoomFrom=from;
		this.zoomTo=to;
		this.magView=magView;
		this.center=center;
		
		float x_scale=(magView.magWidth>>1);
		float y_scale=(magView.magHeight>>1);

		// org_width and org_height hold offsets of the reference point from the magazine center,
		// not sizes.
		org_width=x_ref-x_scale;
		org_height=y_ref-y_scale;
		org_shiftX=magView.shiftX;
		org_shiftY=magView.shiftY;		
		
		if(zoomFrom<zoomTo){//zoom forward
        	boolean clipX=false;
        	boolean clipY=false;
        	
        	// The shift the zoom would reach at zoomTo before clamping.
        	float tempX=org_width-org_width*zoomTo;
    		float tempY=org_height-org_height*zoomTo;	
    		
    		// When the parent is wider than tall the file width is doubled before fitting.
    		float magWidth=magView.parentWidth>magView.parentHeight?magView.mzFile.width<<1:magView.mzFile.width;
    		float magHeight=magView.mzFile.height;
    		float inputRatio=magWidth/magHeight;
    		
    		//we take the smallest fitting
    		float parentWidth=magView.parentWidth*1.0f;
    		// Fits the content inside the parent by width first, then by height if too tall.
    		// Example: parent 1000x800 with a ratio of 1.5 gives 1000x666; at a zoomTo of 2 that
    		// becomes 2000x1333.
    		float parentHeight=parentWidth/inputRatio;
    		if(parentHeight>magView.parentHeight*1.0f){
    			parentHeight=magView.parentHeight*1.0f;
    			parentWidth=parentHeight*inputRatio;
    		}
    		
    		int new_width=(int) (parentWidth*zoomTo);
    		int new_height=(int) (parentHeight*zoomTo);
    		
    		if(new_height==magView.getMeasuredHeight()){
    			new_height-=magView.padding;
    			new_width=(int) (new_height*inputRatio); 
    		}
    		
    		// The shift binds looser than the minus, so the limit is half the overflow: a new
    		// width of 2000 in a 1000-wide view clamps tempX to the range -500..500, and content
    		// no wider than the view gets a shift of 0.
    		if(new_width>magView.getWidth()){
    			if(tempX>new_width-magView.getWidth()>>1){
    				tempX=new_width-magView.getWidth()>>1;
    				clipX=true;
    			}else if(tempX < magView.getWidth()-new_width>>1){
    				tempX=magView.getWidth()-new_width>>1;
    				clipX=true;
    			}    			
    		}else{
    			tempX=0;
    			clipX=true;
    		}
    		
    		if(new_height>magView.getHeight()){
    			if(tempY>new_height-magView.getHeight()>>1){
    				tempY=new_height-magView.getHeight()>>1;
    				clipY=true;
    			}else if(tempY < magView.getHeight()-new_height>>1){
    				tempY=magView.getHeight()-new_height>>1;
    				clipY=true;
    			}
    		}else{
    			tempY=0;
    			clipY=true;
    		}
    		
    		if(clipX && zoomTo!=1){
    			// This solves shift = org*(1 - zoomTo) back for org, so the animation ends exactly
    			// on the clamped shift. At a zoomTo of 1 the shift ends at 0 anyway.
    			org_width=tempX/(1-zoomTo);
    		}
    		
    		if(clipY && zoomTo!=1){
    			org_height=tempY/(1-zoomTo);
    		}
		}
		
	}

    @Override
    protected void applyTransformation(final float interpolatedTime, Transformation t) {
    	// Linear in the already interpolated time, so the zoom follows the animation's
    	// interpolator.
    	zoomRatio=zoomFrom+interpolatedTime*(zoomTo-zoomFrom);
    	// The view's fields are changed inside a runnable posted to the view.
    	magView.post(new Runnable() {
			
			@Override
			public void run() {
				magView.currentZoom=zoomRatio;
	        	if(zoomFrom<zoomTo){
	        		magView.shiftX=org_width-org_width*zoomRatio;
	        		magView.shiftY=org_height-org_height*zoomRatio;	        		
	        	}else{
	        		if(center){
	        			magView.shiftX=org_shiftX-org_shiftX*interpolatedTime;
	        			magView.shiftY=org_shiftY-org_shiftY*interpolatedTime;
	        		}
	        	}
	        	
	        	// Filtering is off between 10% and 90% of the run and back at the default near the
	        	// ends.
	        	if(interpolatedTime>0.1 && interpolatedTime<0.9){
	        		magView.filteringOn=false;
	        	}else{
	        		magView.filteringOn=MozzoConsts.FILTER_BITMAP_DEFAULT;
	        	}
	        	  
	        	magView.computeDimension(magView.parentWidth,magView.parentHeight);
	        	magView.doLayout();
	        	magView.invalidate();
			}
		});    	
    	
    }

}
