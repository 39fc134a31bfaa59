/*
 * Shows a zoomed part of a page as a popup centered over the magazine view. The image comes from
 * the page's 256-pixel HD tiles, framed by a soft shadow band with a close button in the top-right
 * corner. layout sizes the popup to the zone's mask, capped at 95% of magView on each axis less
 * the border, and centers it. onScroll pans the content through shiftX and shiftY, which
 * clipShifts keeps within the zone. onDraw paints the shadow, then the tiles that overlap the zone
 * (clipped to the inner area), then the close icon; a single tap outside the popup or on the close
 * square asks magView to close it, and hdLoaded schedules a redraw.
 */
package com.melvarex.mozzo.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.melvarex.mozzo.IAC.MozzoIAC_Popup;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoHDLoadedListener;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;
import java.util.Iterator;

public class MozzoZoomPopupView extends View implements MozzoIACView, MozzoHDLoadedListener {
	
	public MozzoPage page;
	public MozzoIAC_Popup component;
	public MozzoMagView magView;
	private Paint paint = new Paint();
	private Matrix matrix = new Matrix();
	/**
	 * Pan offset of the zone's content in pixels, ranging from 0 down to the negative limit set in
	 * clipShifts.
	 */
	private int shiftX;
	private int shiftY;
	/**
	 * Maximum popup size, as a percentage of magView's size on each axis.
	 */
	private static final float MAX_WIDTH = 95.f;
	private static final float MAX_HEIGHT = 95.f;
	/**
	 * The border width is this fraction of the view's smaller side; the shadow band is that wide,
	 * and the close button square is twice that.
	 */
	private static final float RATIO_FOR_CLOSE_BUTTON = 0.075f;

	public MozzoZoomPopupView(Context context) {
		super(context);
	}
	
	public MozzoZoomPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MozzoZoomPopupView(Context context, MozzoPage page, MozzoIAC_Popup component, MozzoMagView magView) {
		super(context);
		
		this.page = page;
		this.component = component;
		this.magView = magView;
		this.shiftX = 0;
		this.shiftY = 0;
	}

	@Override
	public void unload() {
		// Only the drawing cache is dropped; tile bitmaps are not touched here.
		this.destroyDrawingCache();	
	}

	@Override
	public void layout() {
		// The border size comes from the view's current dimensions, so it reflects the previous
		// layout and is 0 before the first one. Example: for a 400x300 popup, minDim is 22 and
		// emptySpace 44; on a 1000-pixel-wide magView the width cap is 950-44 = 906, so a
		// 1200-wide mask gives nWidth 906 and a left edge of (1000-906-44)>>1 = 25.
		int minDim = (int)(RATIO_FOR_CLOSE_BUTTON * (this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth()));
		int emptySpace = minDim << 1;
		int nWidth = (int)(component.zone.maskWidth > ((MAX_WIDTH * magView.getWidth())/100) - emptySpace ? ((MAX_WIDTH * magView.getWidth())/100) - emptySpace : component.zone.maskWidth);
		int nHeight = (int)(component.zone.maskHeight > ((MAX_HEIGHT * magView.getHeight())/100) - emptySpace ? ((MAX_HEIGHT * magView.getHeight())/100) - emptySpace : component.zone.maskHeight);		
		this.layout((magView.getWidth() - nWidth - emptySpace) >> 1, (magView.getHeight() - nHeight - emptySpace) >> 1, ((magView.getWidth() - nWidth - emptySpace) >> 1) + nWidth + emptySpace, ((magView.getHeight() - nHeight - emptySpace) >> 1) + nHeight + emptySpace);
		// The pan offset is clamped again because the size may have changed.
		this.clipShifts();
	}

	public MozzoIAComponent getComponent() {
		return component;
	}
	
	public MozzoPage getPage() {
		return page;
	}
	
	/**
	 * The effect progress is not used by this view.
	 */
	public void setEffectInterpolation(float factor) {

	}

	/**
	 * All gestures are accepted, while touch up and touch down are refused.
	 */
	public boolean acceptScroll() {
		return true;
	}

	public boolean acceptDoubleTap() {
		return true;
	}

	public boolean acceptScale() {
		return true;
	}

	public boolean acceptSwipe() {
		return true;
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		// Each edge band is minDim wide and runs from 0x44 black at the inner edge to transparent
		// halfway out. Each corner square uses a radial gradient centered on the inner corner with
		// radius minDim/2, so it stays transparent beyond that radius.
		int minDim = (int)(RATIO_FOR_CLOSE_BUTTON * (this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth()));
		int outDim = minDim * 2;
		
		// draw left gradient
		LinearGradient lg = new LinearGradient(minDim >> 1, 0, minDim, 0, 0x00000000, 0x44000000, Shader.TileMode.CLAMP);
		paint.setShader(lg);
		canvas.drawRect(0, minDim, minDim, this.getHeight() - minDim, paint);
		
		// draw right gradient
		lg = new LinearGradient(this.getWidth() - minDim, 0, this.getWidth() - (minDim >> 1), 0, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
		paint.setShader(lg);
		canvas.drawRect(this.getWidth() - minDim, minDim, this.getWidth(), this.getHeight() - minDim, paint);
		
		// draw top gradient
		lg = new LinearGradient(0, minDim >> 1, 0, minDim, 0x00000000, 0x44000000, Shader.TileMode.CLAMP);
		paint.setShader(lg);
		canvas.drawRect(minDim, 0, this.getWidth() - minDim, minDim, paint);
		
		// draw bottom gradient
		lg = new LinearGradient(0, this.getHeight() - minDim, 0, this.getHeight() - (minDim >> 1), 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
		paint.setShader(lg);
		canvas.drawRect(minDim, this.getHeight() - minDim, this.getWidth() - minDim, this.getHeight(), paint);
		
		// draw radial gradient in top left corner
		RadialGradient rg = new RadialGradient(minDim, minDim, minDim >> 1, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
		paint.setShader(rg);
		canvas.drawRect(0, 0, minDim, minDim, paint);
		
		// draw radial gradient in top right corner
		rg = new RadialGradient(this.getWidth() - minDim, minDim, minDim >> 1, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
		paint.setShader(rg);
		canvas.drawRect(this.getWidth() - minDim, 0, this.getWidth(), minDim, paint);
		
		// draw radial gradient in bottom left corner
		rg = new RadialGradient(minDim, this.getHeight() - minDim, minDim >> 1, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
		paint.setShader(rg);
		canvas.drawRect(0, this.getHeight() - minDim, minDim, this.getHeight(), paint);
		
		// draw radial gradient in bottom right corner
		rg = new RadialGradient(this.getWidth() - minDim, this.getHeight() - minDim, minDim >> 1, 0x44000000, 0x00000000, Shader.TileMode.CLAMP);
		paint.setShader(rg);
		canvas.drawRect(this.getWidth() - minDim, this.getHeight() - minDim, this.getWidth(), this.getHeight(), paint);
		
		// Tiles are clipped to the inner area so they do not cover the shadow band or the close
		// icon.
		int nSaveCount = canvas.save();
		canvas.clipRect(minDim, minDim, this.getWidth() - minDim, this.getHeight() - minDim);
		
		int tileX = 0;
		int tileY = 0;
		// The loop reads hd_tiles column by column: tileY advances first and wraps at hd_rows into
		// the next tileX.
		Iterator<MozzoTile> i = page.hd_tiles.iterator();
		while (i.hasNext()) {
			MozzoTile currentTile = i.next();
			
			// A tile is drawn when its 256-pixel square meets the zone, edges included. Its
			// destination is its page position relative to the zone origin, pushed in by the
			// border and moved by the pan: a tile in column 1 with xInPage 300, minDim 22 and
			// shiftX -50 lands at 256-300+22-50 = -72.
			if (component.zone.xInPage <= (tileX + 1) * 256 && component.zone.xInPage + component.zone.maskWidth >= tileX * 256 && component.zone.yInPage <= (tileY + 1) * 256 && component.zone.yInPage + component.zone.maskHeight >= tileY * 256) {
				
				// rect de la source
				Rect src = new Rect(0, 0, 256, 256);
				// rect de la destination
				Rect dst = new Rect(((tileX * 256 - component.zone.xInPage + minDim + shiftX)),
									((tileY * 256 - component.zone.yInPage + minDim + shiftY)),
									((tileX * 256 - component.zone.xInPage + minDim + shiftX)) + 256,
									((tileY * 256 - component.zone.yInPage + minDim + shiftY)) + 256);
								
				try {
					// A tile with no bitmap is read from the file at the page's HD offset plus the
					// tile's offset before it is drawn.
					if (currentTile.bmp == null) {
						MozzoBitmapManager.instance.getFromMz(page.hd_offset + currentTile.offset, currentTile.size, currentTile, null, false);
					} 
					
					// The shader is cleared because the same paint carried the gradients.
					paint.setShader(null);
					paint.setFilterBitmap(true);
					
					// On l'affiche
					canvas.drawBitmap(currentTile.bmp.bmp, src, dst, paint);
					currentTile.bmp.lock = false;
				} catch (IOException e) {
					Log.e("MOZZO", "IOException caught while drawing zoom popup", e);
				} 
			}
			
			tileY ++;
			if (tileY >= page.hd_rows) {
				tileY = 0;
				tileX ++;
			}
		} 
		
		canvas.restoreToCount(nSaveCount);
		
		// The close icon fills an outDim square in the top-right corner, the same square that
		// onSingleTap tests.
		MozzoBitmap closeIcon = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_CLOSE);
		if (closeIcon != null) {
			// draw close button
			RectF dstCloseIcon = new RectF(this.getWidth() - (outDim),
					0,
					this.getWidth(),
					outDim);
			
			matrix.reset();
			RectF srcCloseIcon = new RectF(0,0,closeIcon.width,closeIcon.height);
			matrix.setRectToRect(srcCloseIcon, dstCloseIcon, Matrix.ScaleToFit.FILL);
			
			// Under hardware acceleration the icon is drawn through a bitmap shader on a rect; in
			// software it is drawn with drawBitmap and the same matrix. In both cases its lock is
			// cleared afterwards.
			if (MozzoHardwareAcc.isHardwareAccelerated(this)) {
				BitmapShader shader = new BitmapShader(closeIcon.bmp, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
				shader.setLocalMatrix(matrix);
				paint.setShader(shader);
				
				canvas.drawRect(dstCloseIcon, paint);
			} else {
				paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP_DEFAULT);
				
				canvas.drawBitmap(closeIcon.bmp, matrix, paint);
			}
			
			closeIcon.lock = false;
		}
	}

	public void hdLoaded() {
		postInvalidate();
	}

	public boolean onSwipe(int direction, float xdown, float ydown, float velocityX, float velocityY) {
		return true;
	}

	public boolean onDoubleTap(float x, float y) {
		return true;
	}

	public boolean onScroll(float distanceX, float distanceY, float xdown, float ydown) {
		// A positive distance lowers the shift, which moves the content toward the top-left.
		shiftX -= distanceX;
		shiftY -= distanceY;
		
		this.clipShifts();
		
		this.postInvalidate();
				
		return true;
	}
	
	/**
	 * Keeps each shift between 0 and the negative overflow of the mask past the inner area.
	 * Example: maskWidth 1200, view width 950 and outDim 44 give a limit of -(1200-950+44) = -294.
	 */
	private void clipShifts() {
		int minDim = (int)(RATIO_FOR_CLOSE_BUTTON * (this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth()));
		int outDim = minDim * 2;
		
		if (shiftX > 0) { 
			shiftX = 0;
		}

		if (shiftY > 0) {
			shiftY = 0;	
		}
		
		if (shiftX < -(component.zone.maskWidth - this.getWidth() + outDim)) {
			shiftX = -(component.zone.maskWidth - this.getWidth() + outDim);
		}

		if (shiftY < -(component.zone.maskHeight - this.getHeight() + outDim)) {
			shiftY = -(component.zone.maskHeight - this.getHeight() + outDim);
		}
	}

	public boolean onSingleTap(float x, float y) {
		int minDim = (int)(RATIO_FOR_CLOSE_BUTTON * (this.getWidth() > this.getHeight() ? this.getHeight() : this.getWidth()));
		int outDim = minDim * 2;

		// The coordinates are compared with getLeft and getRight, so they are in magView's frame.
		// A tap outside the popup or inside the close square closes it, and any other tap is
		// consumed with no effect.
		if (x < this.getLeft() || x > this.getRight() || y < this.getTop() || y > this.getBottom()) {
			magView.closeActivated(this, false);
		} else {
			Rect r = new Rect(this.getLeft() + this.getWidth() - (outDim), this.getTop(), this.getLeft() + this.getWidth(), this.getTop() + (outDim));
	
			if (r.contains((int)x, (int)y)) {
				magView.closeActivated(this, false);
			}
		}
		
		return true;
	}

	public boolean onScale(float x, float y, float factor) {
		return true;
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
	
	/**
	 * This view draws no mask, so it has none to report or store.
	 */
	public MozzoBitmap getMasking() {
		return null;
	}
	
	public void setMasking(MozzoBitmap mBmp) {
		
	}
	
	/**
	 * Tears the popup down: the picto is shown again, the view is removed from magView, and events
	 * stop being routed to the activated view.
	 */
	public void reverseEffect() {
		this.unload();
		this.component.hidePicto = false;
		this.magView.removeView(this);
		this.magView.routeEventsToActivated = false;
		this.magView.requestLayout();
	}
}
