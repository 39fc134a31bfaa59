/*
 * Shows a sequence of images from an unpacked zip folder as an object that can be spun by
 * dragging. The constructor lists the files whose names start with "im-" and sorts them in natural
 * order. onDraw draws the image at currentPicture, scaled to fill the view. Scroll, swipe and
 * touch callbacks move that index. setEffectInterpolation receives an animation factor: until
 * ready is set, it drives the entry transition in onDraw; afterwards it spins the object with
 * inertia from the last swipe velocity. On hardware-accelerated canvases, a non-rectangular zone
 * is shaped by drawing a generated mask over the frame instead of clipping.
 */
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

import com.melvarex.mozzo.IAC.MozzoIAC_3DObj;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Mozzo3DObjectView extends View implements MozzoIACView, Animation.AnimationListener {

	private MozzoPage page;
	private MozzoIAC_3DObj component;
	private MozzoMagView magView;
	/**
	 * Stays false until the entry effect ends, or until layout finds no effect. While false,
	 * onScroll ignores drags, the foreground image is skipped and setEffectInterpolation does not
	 * spin.
	 */
	private volatile boolean ready = false;
	private volatile boolean animating = false;
	/**
	 * -1 means no effect factor has arrived yet. layout starts the entry animation only while it
	 * is still -1, and onDraw applies transitions only when it is not -1.
	 */
	private float effectFactor = -1.0f;
	private boolean scrolling = false;
	private float velocity;

	private ArrayList<String> pictures = new ArrayList<String>();

	private int currentPicture = 0;

	public MozzoBitmap masking;
	
	private boolean hardwareAcc = false;

	public Mozzo3DObjectView(Context context, MozzoPage page, MozzoIAC_3DObj component, MozzoMagView magView) {
		super(context);
		this.page = page;
		this.component = component;
		this.magView = magView;

		// The folder name is the zip filename minus its last four characters, under the content
		// id; for example, "obj.zip" gives "<contentId>/obj".
		File dir = MozzoFileProxy.getDir(magView.mzFile.contentId + "/" + component.zipFilename.substring(0, component.zipFilename.length() - 4));
		String[] files = dir.list(new FilenameFilter() {
			public boolean accept(File file, String name) {
				if (name.startsWith("im-")) {
					return true;
				}
				return false;
			}
		});
		for (int i = 0; i < files.length; i++) {
			pictures.add(files[i]);
		}

		// Natural order: digit runs are compared by numeric value
		Comparator<String> comparator = new Comparator<String>() {
			@Override
			public int compare(String object1, String object2) {
				int i, j;
				int l1 = object1.length();
				int l2 = object2.length();

				// Walks both strings together. When both hold a digit, the whole digit runs are
				// read as numbers: "im-2.png" against "im-10.png" compares 2 with 10 and returns
				// -1, whereas plain string order would put "im-10" first.
				for (i = 0, j = 0; i < l1 && j < l2; i++, j++) {
					if (object1.charAt(i) >= '0' && object1.charAt(i) <= '9' && object2.charAt(j) >= '0' && object2.charAt(j) <= '9') {
						int n1 = 0, n2 = 0;
						while (i < l1 && (object1.charAt(i) >= '0' && object1.charAt(i) <= '9')) {
							n1 = n1 * 10 + (object1.charAt(i++) - '0');
						}
						while (j < l2 && (object2.charAt(j) >= '0' && object2.charAt(j) <= '9')) {
							n2 = n2 * 10 + (object2.charAt(j++) - '0');
						}
						if (n1 < n2) {
							return -1;
						}
						else if (n1 > n2) {
							return 1;
						}
						// The loop's own step must not pass over the character after the run.
						i--;
						j--;
					}
					else {
						if (object1.charAt(i) != object2.charAt(j)) {
							if (object1.charAt(i) < object2.charAt(j)) {
								return -1;
							}
							else {
								return 1;
							}
						}
					}
				}
				// If both strings end together, the shorter one sorts first, so "im-01" (equal in
				// value to "im-1") sorts after "im-1". If only object1 ran out, it is a prefix and
				// sorts first.
				if (i == l1 && j == l2) {
					return l1 - l2;
				}
				else if (i == l1) {
					return -1;
				}
				else {
					return 1;
				}
			}
		};

		Collections.sort(pictures, comparator);

		// Makes sure the view's own onDraw is run.
		setWillNotDraw(false);

	}


	public void onDraw(Canvas c) {
		
		// Get hardware acceleration status
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);

		// Restored at the end so the zone clipping set below does not leak into later drawing.
		int nSaveCount = c.save();

		Paint filtering = new Paint();
		RectF dstRect = new RectF(0, 0, getWidth(), getHeight());

		filtering.setAlpha(255);

		if (!hardwareAcc)
			component.zone.setClipping(c, magView.m_wRatioForPicto, magView.m_hRatioForPicto, ready, component.backColor, false, 0, 0);

		// During the entry effect, a factor of 0 is the start and 1 the end. For PushLeft with a
		// factor of 0.25 and a width of 400, the shift is -(0.75 × 400) = -300: the frame starts
		// 300 px to the left and slides to 0.
		if (!ready && effectFactor != -1.0f) {
			if (component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide")) {
				filtering.setAlpha((int) (effectFactor * 255));
			}
			else if (component.effect.equals("PushLeft")) {
				int nShiftX = -(int) ((1.0 - effectFactor) * getWidth());
				dstRect.left += nShiftX;
				dstRect.right += nShiftX;
			}
			else if (component.effect.equals("PushRight")) {
				int nShiftX = (int) ((1.0 - effectFactor) * getWidth());
				dstRect.left += nShiftX;
				dstRect.right += nShiftX;
			}
			else if (component.effect.equals("PushTop")) {
				int nShiftY = -(int) ((1.0 - effectFactor) * getHeight());
				dstRect.top += nShiftY;
				dstRect.bottom += nShiftY;
			}
			else if (component.effect.equals("PushDown")) {
				int nShiftY = (int) ((1.0 - effectFactor) * getHeight());
				dstRect.top += nShiftY;
				dstRect.bottom += nShiftY;
			}
		}
		else if (!magView.zooming) {
			filtering.setFilterBitmap(true);
			filtering.setAntiAlias(true);
		}

		// The background fill uses dstRect, so it moves together with a Push transition.
		if (component.opacity > 0) {
			Paint paint = new Paint();
			if (component.opacity < 100) {
				paint.setAlpha((255 * component.opacity) / 100);
			}
			else {
				paint.setAlpha(255);
			}
			paint.setColor(component.backColor);
			paint.setStyle(Paint.Style.FILL);
			c.drawRect(dstRect, paint);
		}

		try {
			// Fetched again on every draw. Matrix.ScaleToFit.FILL stretches the frame to the view,
			// so its aspect ratio is not kept.
			MozzoBitmap bmp = MozzoBitmapManager.instance.getFromZip(pictures.get(currentPicture),
					component.zipFilename.substring(0, component.zipFilename.length() - 4));

			if (bmp != null) {
				RectF srcRect = new RectF(0, 0, bmp.width, bmp.height);
				Matrix m = new Matrix();
				m.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
				c.drawBitmap(bmp.bmp, m, filtering);
				bmp.lock = false;
			}
		}
		catch (IOException ioe) {
			Log.e("MOZZO", "IOException caught while rendering object 3D view", ioe);
		}

		if (ready && component.foregroundImage != null && !component.foregroundImage.equals("")) {
			try {
				MozzoBitmap foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage);
				float wRatio = getWidth() / ((float) foregroundImage.bmp.getWidth());
				float hRatio = getHeight() / ((float) foregroundImage.bmp.getHeight());

				RectF srcForegroundRect = new RectF(0, 0, foregroundImage.bmp.getWidth(), foregroundImage.bmp.getHeight());
				// Each half-size is scaled by view/bitmap, so the rectangle covers about the whole
				// view. With a view 400 px wide and a bitmap 201 px wide, 201>>1 = 100, times
				// 400/201, gives about 199, so left ≈ 1 and right ≈ 399.
				RectF dstForegroundRect = new RectF(
						(getWidth() >> 1) - ((foregroundImage.bmp.getWidth() >> 1) * wRatio), // left
						(getHeight() >> 1) - ((foregroundImage.bmp.getHeight() >> 1) * hRatio), // top
						(getWidth() >> 1) + ((foregroundImage.bmp.getWidth() >> 1) * wRatio), // right
						(getHeight() >> 1) + ((foregroundImage.bmp.getHeight() >> 1) * hRatio)); // bottom
				Matrix m = new Matrix();
				m.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);
				
				// When the canvas is accelerated, the image is drawn as a rectangle filled through
				// a BitmapShader. Otherwise drawBitmap is used.
				if (hardwareAcc) {
					BitmapShader shader = new BitmapShader(foregroundImage.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					shader.setLocalMatrix(m);
					filtering.setShader(shader);
					c.drawRect(dstForegroundRect, filtering);	
				}
				else {
					c.drawBitmap(foregroundImage.bmp, m, filtering);
				}
				foregroundImage.lock = false;
			}
			catch (IOException ioe) {
				Log.e("MOZZO", "IOException caught while drawing diaporama", ioe);
			}
		}
		
		// Mask Reshape with hardware accelerated canvas
		if (hardwareAcc && !component.zone.maskType.equals("rectangle")) {
			// If there is no mask yet, generation is requested. If there is one, it is relocked
			// through the bitmap manager, and the returned bitmap replaces the field.
			if (masking == null) {
				try {
					MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
				}
				catch (IOException ioe) {
					Log.e("MOZZO", "IOException caught while generating mask for 3D object view");
				}
			}
			else {
				masking = MozzoBitmapManager.instance.lockBitmap(masking);
			}

			if (masking != null) {
				RectF srcRectMask = new RectF(0, 0, masking.width, masking.height);
				RectF dstRectMask = new RectF(0, 0, getWidth(), getHeight());
				Matrix m = new Matrix();
				m.setRectToRect(srcRectMask, dstRectMask, Matrix.ScaleToFit.FILL);
				if (hardwareAcc) {
					BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					Paint paint = new Paint();
					shader.setLocalMatrix(m);
					paint.setShader(shader);
					c.drawRect(dstRectMask, paint);
				}
				else {
					c.drawBitmap(masking.bmp, m, null);
				}
				masking.lock = false;
			}
		}

		c.restoreToCount(nSaveCount);

	}

	/**
	 * Cancels any running entry effect or spin, then hands the mask back to the bitmap manager.
	 */
	public void unload() {

		if (getAnimation() != null) {
			getAnimation().cancel();
			setAnimation(null);
		}
		this.destroyDrawingCache();
		if (masking != null) {
			MozzoBitmapManager.instance.unload(masking);
		}
	}

	public void layout() {
		
		// Get hardware acceleration status
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);

		if (hardwareAcc && !component.zone.maskType.equals("rectangle")) {
			try {
				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
			}
			catch (IOException ioe) {
				Log.e("MOZZO", "IOException caught while generating mask for 3D object view");
			}
		}

		// With no effect, the view is ready at once. Otherwise a 1000 ms animation starts, and
		// onAnimationEnd marks the view ready.
		if (!ready) {
			if (effectFactor == -1.0f && component.effect != null && !component.effect.equals("None")) {
				MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
				oEffect.setDuration(1000);
				oEffect.setAnimationListener(this);
				this.startAnimation(oEffect);
			}
			else if (component.effect == null || component.effect.equals("None")) {
				ready = true;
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
	public void setEffectInterpolation(float i) {
		// The spin slows as i nears 1. With a velocity of 2000 and i = 0, x = 50 and the step is
		// (int)(2500 × 0.01) = 25 frames. At i = 0.9, x = 5 and the step is (int)0.25 = 0. The
		// sign of x follows the velocity.
		if (ready) {
			float x = velocity * (1.0f - i) * 0.025f;
			if (x < 0) {
				currentPicture -= (int) ((x * x) * 0.01);
			}
			else {
				currentPicture += (int) ((x * x) * 0.01);
			}

			// Wraps the index into range; repeated passes handle steps larger than the list. With
			// 36 pictures, index 40 becomes 4 and index -3 becomes 33.
			while (currentPicture < 0) {
				currentPicture += pictures.size();
			}
			while (currentPicture >= pictures.size()) {
				currentPicture -= pictures.size();
			}
		}

		effectFactor = i;

		postInvalidate();
	}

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

	@Override
	public boolean onSwipe(int direction, float xpc, float ypc, float velocityX, float velocityY) {
		if (component.eventsDisabled) {
			return false;
		}
		velocity = velocityX;
		// Only stores velocityX unless a drag is under way. If it is, the swipe ends the drag and
		// hands over to onTouchUp to start the inertial spin.
		if (scrolling) {
			return onTouchUp();
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(float xpc, float ypc) {
		return false;
	}

	@Override
	public boolean onScroll(float deltaX, float deltaY, float xpc, float ypc) {
		if (!ready) {
			return true;
		}
		if (getAnimation() != null) {
			getAnimation().cancel();
		}
		scrolling = true;

		// The step grows with the square of the drag and goes against its sign. A delta of 10
		// gives (int)2.0 = 2 frames; a delta of 7 gives (int)0.98 = 0, so very slow drags do not
		// turn the object.
		if (deltaX > 0) {
			currentPicture -= (int) ((deltaX * deltaX) * 0.02);
		}
		else {
			currentPicture += (int) ((deltaX * deltaX) * 0.02);
		}

		while (currentPicture < 0) {
			currentPicture += pictures.size();
		}
		while (currentPicture >= pictures.size()) {
			currentPicture -= pictures.size();
		}

		postInvalidate();
		return true;
	}

	@Override
	public boolean onSingleTap(float xpc, float ypc) {
		return true;
	}

	@Override
	public boolean onScale(float xpc, float ypc, float scalePercent) {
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
		// A spin or entry effect already running is left alone, and the event is still consumed.
		if (animating) {
			return true;
		}
		// The spin lasts |velocity| milliseconds; for example, a swipe of -1500 gives a spin of
		// 1500 ms.
		if (scrolling && velocity != 0) {
			MozzoEffectAnimation animation = new MozzoEffectAnimation(this);
			animation.setAnimationListener(this);
			animation.setDuration((long) Math.abs(velocity));
			this.startAnimation(animation);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchDown(float xpc, float ypc) {
		// A finger put down on a settled view stops the spin. The event is not consumed, so it
		// still reaches the magazine view.
		if (ready && getAnimation() != null) {
			getAnimation().cancel();
		}
		return false;
	}

	/**
	 * Effect animation was finished, reset the scrolling state and redraw.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// Shared by the entry effect and by spins. The first end also switches the view to ready.
		animating = false;
		scrolling = false;
		velocity = 0;
		if (!ready) {
			ready = true;
		}
		postInvalidate();
	}

	/**
	 * Animation repeated.
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * Animation started.
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		animating = true;
	}

	@Override
	public MozzoBitmap getMasking() {
		return masking;
	}

	@Override
	public void setMasking(MozzoBitmap mBmp) {
		masking = mBmp;
	}

	@Override
	public void reverseEffect() {
		unload();
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}

}
