/*
 * Shows a row of rolling character wheels, one per component.numOfDigit, each limited to '0'-'9'
 * when component.isNumeric and to 'a'-'z' otherwise. The joined value is kept in
 * MozzoTextKeyManager under component.key. A scroll that starts inside a wheel's rect adds to that
 * wheel's pixel shift, and clipShift bounds it. On touch up, stopScrolling rounds the shift to
 * whole characters, changes the wheel's char and animates the leftover offset to zero. When that
 * animation ends, the joined string of all wheels is stored again.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.melvarex.mozzo.IAC.MozzoIAC_EditSpinner;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;

import java.util.ArrayList;
import java.util.Iterator;

public class MozzoSpinnerView extends ViewGroup implements MozzoIACView {

	public MozzoPage page;
	public MozzoIAC_EditSpinner component;
	public MozzoMagView magView;
	/**
	 * Wheels in left-to-right order; wheel i shows character i of the stored value.
	 */
	public ArrayList<MozzoSpinner> spinners = new ArrayList<MozzoSpinner>();
	
	/**
	 * One wheel: value is the centred character and shift is the drag offset in pixels. One
	 * character step is half the wheel's height, and a positive shift moves the strip up toward
	 * later characters.
	 */
	public class MozzoSpinner extends View implements Animation.AnimationListener {

		public int index;
		
		public char value;		
		public float shift = 0;
		public float shiftAnimStart;
		/**
		 * Wheel bounds in the parent's coordinates, set by onLayout and used by onScroll for hit
		 * testing.
		 */
		public Rect rect = new Rect();
		/**
		 * Set by onScroll and cleared by stopScrolling; onTouchUp settles only wheels that have it
		 * set.
		 */
		public boolean scrolling = false;
		
		public MozzoSpinner(Context context, int index) {
			super(context);
			this.index = index;
			// Starts on the first character; setValue then overwrites the wheels its value covers.
			this.value = component.isNumeric ? '0' : 'a';
			this.setWillNotDraw(false);
		}
		
		/**
		 * Settles a wheel after a drag. Example with a 100 px wheel (d = 50): shift 80 gives mul =
		 * (80 + 25) / 50, truncated to 2, so value moves on two characters and shift becomes -20,
		 * which the animation eases to 0; shift -80 gives -2.1, truncated to -2.
		 */
		public void stopScrolling() {
			int h = getHeight();
			int d = h >> 1;
			// Round the scroll offset to the nearest whole character
			int mul;
			if(shift > 0)
				mul = (int) ((shift + d * 0.5f) / d);
			else if(shift < 0)
				mul = (int) ((shift - d * 0.5f) / d);
			else
				mul = 0;
			value += mul;
			// The lower clamp is '0' for digits and 'a' for letters.
			char from = component.isNumeric ? '0' : 'a';
			if(value < from)
				value = from;
			else if(component.isNumeric) {
				if(value > '9')
					value = '9';
			}
			else
				if(value > 'z')
					value = 'z';
			// Cancels the jump in value, so the drawn position is unchanged until the animation
			// moves it.
			shift -= (float) mul * d;
			// Kept in a field because applyTransformation reads it on later frames.
			shiftAnimStart = shift;
			
			// Animate the remaining offset back to zero
			Animation a = new Animation() {
				
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					shift = shiftAnimStart * (1f - interpolatedTime);
					postInvalidate();
				}
			};
			a.setDuration(500);
			a.setAnimationListener(this);
			this.startAnimation(a);
			// Cleared at once so a later touch up does not settle this wheel again; onAnimationEnd
			// stores the value after the 500 ms run.
			scrolling = false;
			postInvalidate();
		}
		
		/**
		 * Lets the centre go at most half a step past the first or last character. Example,
		 * numeric, d = 50, value '0': shift -80 gives mul = -1, below zero, so shift becomes -25;
		 * with value '9', running past the end sets shift to 25.
		 */
		public void clipShift() {
			int h = getHeight(), mul;
			int d = h >> 1;
			mul = (int) ((shift + d * 0.5f) / d);
			
			char from, to;
			if(component.isNumeric) {
				from = '0';
				to = '9';				
			}
			else {
				from = 'a';
				to = 'z';
			}
			int nchar = to - from + 1;
			
			if(value - from + mul < 0) {
				shift = (from - value) * d - 0.5f * d;
			}
			else if(value - from + mul > nchar-1) {
				shift = (nchar-1 - value + from) * d + 0.5f * d;
			}
		}
		
		@Override
		public void onDraw(Canvas canvas) {

			Paint p = new Paint();
		
			p.setColor(0xFFFFFFFF);
			p.setAntiAlias(true);
			p.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawRect(0, 0, getWidth(), getHeight(), p);			
			
			char from;
			if(component.isNumeric)
				from = '0';
			else
				from = 'a';
			
			char c = from;
			int h = getHeight(), d = h >> 1;
			// Top of the first character's slot: with value at from, shift 0 and a 100 px wheel,
			// pos = 25, so the slot spans 25 to 75 and is centred; each later character sits d
			// lower.
			float pos = -((value - from) * d) + (d >> 1) - shift;
			char[] carray = new char[1];
			Rect bounds = new Rect();
			// Stops once a slot starts below the bottom edge or after '9' or 'z'; slots above the
			// top are drawn but clipped.
			while(pos < h) {
				carray[0] = c;
				p.setTextSize(0.9f * d);
				p.getTextBounds(carray, 0, 1, bounds);
				p.setColor(0xff000000);
				// Centres the glyph across the wheel and puts the baseline half the spare height
				// above the slot's bottom.
				canvas.drawText(
						carray, 
						0, 
						1, 
						(getWidth() - bounds.width()) >> 1, 
						pos + d - ((d - bounds.height()) >> 1),
						p);
				c++;
				pos += d;
				if(component.isNumeric) {
					if(carray[0] == '9')
						break;
				}
				else {
					if(carray[0] == 'z')
						break;
				}
			}
			
			// Mirrored shading on the top and bottom halves
			LinearGradient mLinearGradient = new LinearGradient(0, 0, 0, (h >> 1), 0xaa000000, 0x00000000, Shader.TileMode.MIRROR);
	        Paint p2 = new Paint();
	        p2.setAntiAlias(true);
	        p2.setShader(mLinearGradient);
	        canvas.drawRect(0, 0, getWidth(), h >> 1, p2);
	        // MIRROR repeats the gradient in reverse past h/2, so this band runs from clear at the
	        // middle to dark at the bottom edge.
	        canvas.drawRect(0, h >> 1, getWidth(), h, p2);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Stores the joined value of every wheel, not just this one.
			setValue(spinnerValue());
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
	}
	
	public MozzoSpinnerView(Context context, MozzoPage page, final MozzoIAC_EditSpinner component, MozzoMagView magView) {
		super(context);

		this.page = page;
		this.component = component;
		this.magView = magView;
		
		// Wheels are created after component is set because each wheel's constructor reads it.
		for(int i = 0 ; i < component.numOfDigit ; ++i) {
			MozzoSpinner spinner = new MozzoSpinner(context, i);
			spinners.add(spinner);
			addView(spinner);
		}
		
		component.spinnerView = this;
		
		// The stored value wins, then the default; an empty default becomes numOfDigit copies of
		// '0' or 'a', so three letter wheels start as "aaa".
		String v = MozzoTextKeyManager.instance.getValueForKey(component.key);
		if(v == null || v.length() == 0)
			v = component.defaultValue;
		if(v.length() == 0) {
			for(int i = 0 ; i < component.numOfDigit ; ++i)
				v += component.isNumeric ? '0' : 'a';
		}
		setValue(v);
		
		// ViewGroup skips onDraw by default; this enables the gradient frame.
		setWillNotDraw(false);
	}
	
	
	
	@Override
	public void onDraw(Canvas canvas) {
        
        int cgrad1 = 0xFF9999CC;
        int cgrad2 = 0xFF555588;       
        
        LinearGradient mLinearGradient = new LinearGradient(0, 0, 0, getHeight(), cgrad1, cgrad2, Shader.TileMode.REPEAT);
        Paint p2 = new Paint();
        p2.setAntiAlias(true);
        p2.setShader(mLinearGradient);
        
        RectF r2 = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(r2, 4, 4, p2);
        
	}
	
	public String spinnerValue() {
		String v = "";
		for(int i = 0 ; i < spinners.size() ; ++i) 
			v = v + spinners.get(i).value;
		return v;
	}
	
	/**
	 * Chars beyond the wheel count are ignored, and wheels past the string's end keep their char,
	 * but the whole given string is stored.
	 */
	public void setValue(String v) {
		for(int i = 0 ; i < v.length() && i < spinners.size() ; ++i) {
			spinners.get(i).value = v.charAt(i);
			spinners.get(i).postInvalidate();
		}
		MozzoTextKeyManager.instance.setValueForKey(component.key, v, component.sessionPermanent);
	}

	@Override
	public void unload() {
		component.spinnerView = null;
	}

	@Override
	public void layout() {
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
	}

	@Override
	public MozzoIAComponent getComponent() {
		return this.component;
	}

	@Override
	public MozzoPage getPage() {
		return this.page;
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
	public boolean acceptSwipe() {
		return true;
	}

	@Override
	public boolean acceptScale() {
		return false;
	}

	@Override
	public boolean onScroll(float x, float y, float startx, float starty) {

		// The start point arrives in screen coordinates; subtracting this view's screen origin
		// matches the wheels' rects. Only the first wheel containing it moves, and a start outside
		// every wheel returns false.
		int coord[] = new int[2];
		getLocationOnScreen(coord);
		startx -= coord[0];
		starty -= coord[1];
		
		Iterator<MozzoSpinner> i = spinners.iterator();
		while(i.hasNext()) {
			MozzoSpinner s = i.next();
			if(s.rect.contains((int) startx, (int) starty)) {
				s.shift += y;
				s.scrolling = true;
				s.clipShift();
				s.postInvalidate();
				return true;
			}
		}
		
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
		Iterator<MozzoSpinner> i = spinners.iterator();
		while(i.hasNext()) {
			MozzoSpinner s = i.next();
			if(s.scrolling) {
				s.stopScrolling();
			}
		}
		return false;
	}

	@Override
	public boolean onTouchDown(float x, float y) {
		return false;
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		return false;
	}

	@Override
	public boolean onSwipe(int direction, float fromx, float fromy, float velocityX,
			float velocityY) {
		return false;
	}
	
	@Override
	public boolean onSingleTap(float x, float y) {
		return true;
	}

	@Override
	public boolean onScale(float ax, float ay, float ratio) {
		return false;
	}

	/**
	 * Runs only when bounds change. With a 4 px border and 2 px gaps, a 208 px wide view with 4
	 * wheels gets w = 50, so the first wheel spans x 6 to 52; the same box goes into rect.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if(changed) {
			int h = b - t - 8;
			int w = (r - l - 8) / component.numOfDigit;
			Iterator<MozzoSpinner> i = spinners.iterator();
			int pos = 4;
			while(i.hasNext()) {
				MozzoSpinner s = i.next();
				s.measure(
					MeasureSpec.makeMeasureSpec(w - 4, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				s.layout(pos + 2, 4, pos + w - 2, 4 + h);
				s.rect.set(pos + 2, 4, pos + w - 2, 4 + h);
				pos += w;
			}
		}
	}

	@Override
	public MozzoBitmap getMasking() {
		return null;
	}

	@Override
	public void setMasking(MozzoBitmap mBmp) {
		
	}

	@Override
	public void setEffectInterpolation(float interpolation) {
		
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
