/*
 * Draws an interactive component's mask over the magazine view and animates it by the component's
 * effect. The constructor starts the effect animation and, for a button, adds a background image
 * view to the magazine view. Each step of the animation goes through setEffectInterpolation, which
 * stores bumpFactor, redraws and asks for a new layout. layout passes bumpFactor to the layout
 * helper, and onDraw uses it for alpha or rotation after it has picked, loaded or generated the
 * mask bitmap and locked it.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.melvarex.mozzo.IAC.MozzoIAC_Button;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.IOException;
import java.util.Iterator;

public class MozzoMaskView extends View implements MozzoIACView   
{
	public MozzoPage page;
	public MozzoIAComponent component;
	public MozzoMagView magView;
	/**
	 * Bitmap drawn by onDraw. It is locked while drawn and unlocked at the end of each draw.
	 */
	public MozzoBitmap masking;

	/**
	 * Effect progress set by setEffectInterpolation and read by layout and onDraw; for Bump it is
	 * already scaled by 0.06.
	 */
	private float bumpFactor;
	
	/**
	 * Image shown when no linked component is active; the On image is used when one is. If onDraw
	 * ends up with no image name, the mask is generated from the page tiles.
	 */
	public String buttonImageOff;
	private String buttonImageOn;
	/**
	 * Image view added to the magazine view behind a button; the helper lays it out only for the
	 * Rotate effect.
	 */
	public ImageView backgroundView;

	public MozzoMaskView(Context context, MozzoPage page, MozzoIAComponent component, MozzoMagView magView, String buttonImageOff, String buttonImageOn)
	{
		super(context);

		this.page = page;
		this.component = component;
		this.magView = magView;
		
		this.buttonImageOff = buttonImageOff; 
		this.buttonImageOn = buttonImageOn;

		// The overridden animate() reads component, so this call has to stay after the fields are
		// assigned.
		animate();
		
		if(component.hideInReader)
		{
			setVisibility(INVISIBLE);
		}

		if(MozzoIAC_Button.class.isInstance(component))
		{
			try 
			{
				backgroundView = new ImageView(getContext());
				// A mask name containing .png shows that archive image at the component's opacity;
				// any other name gets the component's plain colour.
				if(component.zone.maskName.contains(".png"))
				{
					MozzoBitmap back = MozzoBitmapManager.instance.getFromZip(component.zone.maskName);
					if(back != null)
						backgroundView.setImageBitmap(back.bmp);
					backgroundView.setAlpha(component.opacity);
				}
				else
				{
					backgroundView.setBackgroundColor(component.backColor);
				}
				magView.addView(backgroundView);

			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public MozzoIAComponent getComponent() {
		return component;
	}

	@Override
	public MozzoPage getPage() {
		return page;
	}

	@Override
	public void layout() 
	{
		if(getComponent().zone != null)
			MozzoIAC_LayoutHelper.layout(magView, this, this, bumpFactor);				
	}

	@Override
	public void setMasking(MozzoBitmap masking) {
		this.masking = masking;
	}

	/**
	 * Starts an endlessly reversing MozzoEffectAnimation: 300 ms for Bump, 1000 ms for Alpha and
	 * Rotate. Other effects start nothing, and the method returns null.
	 */
	@Override
	public ViewPropertyAnimator animate() {	
		if(component.effect != null)
		{
			if(component.effect.equals("Bump"))
			{
				MozzoEffectAnimation anim = new MozzoEffectAnimation(this);
				anim.setDuration(300);
				anim.setRepeatMode(Animation.REVERSE);
				anim.setRepeatCount(Animation.INFINITE);
				this.startAnimation(anim);
			}
			else if(component.effect.equals("Alpha"))
			{
				MozzoEffectAnimation anim = new MozzoEffectAnimation(this);
				anim.setDuration(1000);
				anim.setRepeatMode(Animation.REVERSE);
				anim.setRepeatCount(Animation.INFINITE);
				this.startAnimation(anim);
			} 
			else if(component.effect.equals("Rotate"))
			{
				MozzoEffectAnimation anim = new MozzoEffectAnimation(this);
				anim.setDuration(1000);
				anim.setRepeatMode(Animation.REVERSE);
				anim.setRepeatCount(Animation.INFINITE);
				this.startAnimation(anim);
			}
		}

		return null;
	}

	public void unsetAnimation() {
		if(getAnimation() != null)
		{
			getAnimation().cancel();
			getAnimation().reset();
			setAnimation(null);
		}
	}

	@Override
	public void unload() {
		unsetAnimation();

		if(masking != null)
			MozzoBitmapManager.instance.unload(masking);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Off is the default. A button switches to On when one of its linked component names
		// matches the component of a view in magView.activatedComponent and an On image is set.
		String backImage = buttonImageOff;
		
		// Gestion d'un éventuel bouton modifiant l'affichage d'un mask
		if(MozzoIAC_Button.class.isInstance(this.component) && ((MozzoIAC_Button)this.component).linkedComponents != null)
		{
			Iterator<String> iterator;

			try
			{
				iterator = ((MozzoIAC_Button)this.component).linkedComponents.iterator();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return;
			}
				
			String currentCmpt;
				
			while(iterator.hasNext())
			{
				currentCmpt = iterator.next();
					
				if(magView.activatedComponent != null)
				{
					Iterator<MozzoIACView> viewsIterator = magView.activatedComponent.iterator();
					MozzoIACView next;
						
					while(viewsIterator.hasNext())
					{
						next = viewsIterator.next();
							
						if(next.getComponent() != null && next.getComponent().name.equals(currentCmpt))
						{
							if(this.buttonImageOn != null && !this.buttonImageOn.equals(""))
							{
								backImage = this.buttonImageOn;
								// Dropping masking makes the On image load below; break only
								// leaves the inner loop.
								masking = null;
								break;
							}
						}
					}
				}
			}
		}
		
		// A mask still holding the other state's image is dropped, so the image of this state loads.
		if(this.masking != null && backImage != null && !backImage.equals(this.masking.name))
			masking = null;

		// Loops until a locked mask is held; a mask evicted meanwhile is loaded again, and a mask
		// that cannot be had leaves the loop with nothing to draw.
		while(this.masking == null || this.masking.lock == false)
		{
			// With no image to show, the mask is built from the page tiles for this view. If
			// masking is still null after that, nothing could be made, and the loop ends with
			// nothing drawn.
			if(this.masking == null && backImage == null)
			{
				try 
				{
					MozzoIAC_LayoutHelper.generateMask(this.page, this.magView, this.component, this, false);
				} 
				catch (IOException e) 
				{
					Log.e("MOZZO", "IOException caught on mask generation", e);

					if(this.masking != null)
						MozzoBitmapManager.instance.unload(this.masking);
					this.masking = null;
				}
				if(this.masking == null)
					break;
			}
			else if(this.masking == null && backImage != null)
			{
				try 
				{
					// A null result or an IOException leaves masking null, and the loop ends.
					this.masking = MozzoBitmapManager.instance.getFromZip(backImage);
				} 
				catch (IOException e) 
				{
					System.out.println(e);
					e.printStackTrace();
				}
				if(this.masking == null)
					break;
			}
			else
			{
				// The value the manager returns replaces masking, and the loop condition checks it
				// again.
				this.masking = MozzoBitmapManager.instance.lockBitmap(this.masking);
			}

			Thread.yield();
		}

		if(this.masking != null)
		{
			// Affichage du mask
			RectF src_rect = new RectF(0,0, this.masking.width, this.masking.height);
			RectF dst_rect = new RectF(0,0, getWidth(), getHeight());


			Paint draw_paint = new Paint();
			float rotate = 0;

			if(this.component.effect != null && this.component.effect.equals("Alpha") && backImage != null && !backImage.equals(""))
			{
				// An image mask fades as a whole: bumpFactor 0.5 gives a paint alpha of 127.
				int alpha = (int)(bumpFactor * 255);
				draw_paint.setAlpha(alpha);
			}
			
			// ### Transparence ####
			if(this.component.effect != null && this.component.effect.equals("Alpha") && (backImage == null || backImage.equals("")) )
			{
				// A plain mask is recoloured with the RGB bytes of backColor. The last row of the
				// matrix subtracts 256 times bumpFactor from each pixel's alpha, so at 0.25 an
				// alpha of 255 becomes 191, and results are clamped at 0.
				float r = (float)((this.component.backColor & 0x00FF0000)>>16);
				float g = (float)((this.component.backColor & 0x0000FF00)>>8);
				float b = (float)(this.component.backColor & 0x000000FF);

				ColorMatrix colorMatrix_Alpha = new ColorMatrix();

				float alpha = 256 * bumpFactor;

				float colorMatrix_Elements[] = {
						0,0,0,0, r,
						0,0,0,0, g,
						0,0,0,0, b,
						0,0,0,1, -alpha
				};
				colorMatrix_Alpha.set(colorMatrix_Elements);

				draw_paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix_Alpha));
			}
			// ############################


			// ### Rotation ####
			if(this.component.effect != null && this.component.effect.equals("Rotate"))
			{
				// bumpFactor 0.5 gives no turn and 1 gives 10 degrees. The target keeps the
				// unturned zone size because layout has already enlarged the view to hold the
				// turned shape.
				rotate = 20 * (bumpFactor - 0.5f);

				float sx = this.component.zone.maskWidth*magView.m_wRatioForPicto;
				float sy = this.component.zone.maskHeight*magView.m_hRatioForPicto;
				dst_rect = new RectF(0, 0, sx, sy);
			}
			// #################


			// ### Gère du filtre d'affichage
			if(!this.magView.zooming)
				draw_paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
			// #################.

			if(this.masking != null)
			{
				Matrix shaderMatrix = new Matrix();
				// Maps bitmap pixels onto the target rectangle. The outline path below goes
				// through the same matrix, so only the mapped bitmap area is painted.
				shaderMatrix.setRectToRect(src_rect, dst_rect, Matrix.ScaleToFit.FILL);

				BitmapShader shader = new BitmapShader(this.masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

				if(rotate != 0)
				{
					// The pre steps turn the bitmap about its own centre before scaling;
					// postTranslate then centres the target inside the larger view.
					shaderMatrix.preTranslate(this.masking.width>>1, this.masking.height>>1);
					shaderMatrix.preRotate(rotate);
					shaderMatrix.preTranslate(-(this.masking.width>>1),-(this.masking.height>>1));

					shaderMatrix.postTranslate((getWidth() - dst_rect.width())*0.5f, (getHeight() - dst_rect.height())*0.5f);
				}

				shader.setLocalMatrix(shaderMatrix);
				draw_paint.setShader(shader);

				// Outline of the bitmap in its own pixels. Drawn with the shader, it keeps CLAMP
				// from spreading edge pixels over the rest of the view.
				Path p = new Path();
				p.moveTo(0,0);
				p.lineTo(this.masking.width, 0);
				p.lineTo(this.masking.width, this.masking.height);
				p.lineTo(0, this.masking.height);

				p.transform(shaderMatrix);
				///////////////////////////////////////////////////////////////////////////////////////////

				canvas.drawPath(p, draw_paint);
			}

			// Releases the lock taken in the loop above so the manager can evict the mask between
			// draws.
			this.masking.lock = false;
		}
	}


	// Cette fonction va provoquer l'affichage d'une frame
	// pour tracer in effet qui évolue au cours du temps il faut souvent
	// récupérer la frame qui déclenche et interpoler à partir du temp passé
	@Override
	public void setEffectInterpolation(float factor)
	{
		// Ignored while zooming. With Bump, a factor of 1 makes layout grow the frame by 6 percent
		// of the zone on each side. postInvalidate works from any thread, and requestLayout on
		// magView runs layout again with the new value.
		if(!this.magView.zooming)
		{
			if(this.component.effect.equals("Bump"))
				bumpFactor = 0.06f * factor;				
			else
				bumpFactor = factor;

			// Update de l'élément dans le magview
			postInvalidate();
			magView.requestLayout();
		}
	}

	/**
	 * All six accept methods return false, refusing scroll, double tap, swipe, scale, touch up and
	 * touch down; of the handlers, only onSingleTap returns true.
	 */
	@Override
	public boolean acceptScroll() {
		return false;
	}

	@Override
	public boolean acceptDoubleTap() {
		return false;
	}

	@Override
	public boolean acceptSwipe() {
		return false;
	}

	@Override
	public boolean acceptScale() {
		return false;
	}

	@Override
	public boolean onSwipe(int direction, float startX, float startY, float velocityX,float velocityY) {
		return false;
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		return false;
	}

	@Override
	public boolean onScroll(float distanceX, float distanceY, float startX, float startY) {
		return false;
	}

	@Override
	public boolean onSingleTap(float x, float y) {
		return true;
	}

	@Override
	public boolean onScale(float detectorX, float detectorY, float scaleFactor) {
		return false;
	}

	@Override
	public boolean acceptTouchUp() {
		return false;
	}

	@Override
	public boolean acceptTouchDown() {
		return false;
	}

	@Override
	public boolean onTouchUp() {
		return false;
	}

	@Override
	public boolean onTouchDown(float x, float y) {
		return false;
	}

	@Override
	public MozzoBitmap getMasking() {
		return this.masking;
	}

	@Override
	public void reverseEffect() {
		// After the mask is released, the picto shows again and events stop going to activated
		// views. requestLayout makes the magazine view lay out its children without this view.
		this.unload();
		this.component.hidePicto = false;
		this.magView.removeView(this);
		this.magView.routeEventsToActivated = false;
		this.magView.requestLayout();
	}
}
