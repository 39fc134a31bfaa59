/*
 * Edits one text value stored in MozzoTextKeyManager under component.key through a single EditText
 * child that fills this view group. The constructor loads the stored text, or stores the default
 * instead, and only then attaches a watcher that writes each edit back and tells component.group.
 * Tab keys and the soft keyboard's Next action move focus through the group's editable fields, and
 * Done hides the keyboard. onLayout scales the font with the view's height relative to the zone's
 * mask height.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarex.mozzo.IAC.MozzoIAC_EditCheckable;
import com.melvarex.mozzo.IAC.MozzoIAC_EditText;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;

public class MozzoTextView extends ViewGroup implements MozzoIACView {

	public MozzoPage page;
	public MozzoIAC_EditText component;
	public MozzoMagView magView;
	public EditText textView;
	Paint paint = new Paint();
	/**
	 * When true the field's border is drawn red instead of dark grey.
	 */
	public boolean isSelected = false;
	
	public MozzoTextView(Context context, MozzoPage page, final MozzoIAC_EditText component, MozzoMagView magView) {
		super(context);
		
		this.page = page;
		this.component = component;
		this.magView = magView;

		// Adds group focus moves, cursor placement on focus and a custom frame to a plain
		// EditText.
		textView = new EditText(context) {

			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// Tab / Shift+Tab move focus between the editable fields of the group
		        if(keyCode == KeyEvent.KEYCODE_TAB) {
		        	if(event.isShiftPressed()) {
		        		if(MozzoTextView.this.component.group != null && MozzoTextView.this.component.group.hasPreviousEditable(MozzoTextView.this.component)) {
		        			MozzoIAC_EditCheckable c = MozzoTextView.this.component.group.getPreviousEditable(MozzoTextView.this.component);
		        			if(c != null && ((MozzoIAC_EditText)c).textView != null) {
		        				MozzoIAC_EditText e = (MozzoIAC_EditText)c;
		        				e.textView.textView.requestFocus();
		        			}
		        		}
		        	}
		        	else {
		        		if(MozzoTextView.this.component.group != null && MozzoTextView.this.component.group.hasNextEditable(MozzoTextView.this.component)) {
		        			MozzoIAC_EditCheckable c = MozzoTextView.this.component.group.getNextEditable(MozzoTextView.this.component);
		        			if(c != null && ((MozzoIAC_EditText)c).textView != null) {
		        				MozzoIAC_EditText e = (MozzoIAC_EditText)c;
		        				e.textView.requestFocus();
		        			}
		        		}	        		
		        	}
		        	// Tab is consumed even when no group or neighbour exists, so it never reaches
		        	// default handling.
		        	return true;
		        }
		        return super.onKeyDown(keyCode, event);
			}
			
		
			@Override
			protected void onFocusChanged(boolean focused, int direction,
					Rect previouslyFocusedRect) {
				// Puts the cursor after the last character whenever the field gains focus.
				if(focused)
					setSelection(getText().length());
				
				super.onFocusChanged(focused, direction, previouslyFocusedRect);
			}


			@Override
			public void onDraw(Canvas c) {
				// The frame is offset by the vertical scroll so it stays over the visible area
				// while multi-line text scrolls.
				int scroll = getScrollY();
				if(component.editable)
					paint.setColor(0xFFFFFFFF);
				else
					paint.setColor(0xFFCCCCCC);
				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);
				// Radius 16, or 8 for fields under 32 px tall.
				int cornerRadius = 16;
				if(getHeight() < 32)
					cornerRadius = 8;
				c.drawRoundRect(new RectF(0, scroll, getWidth(), scroll + getHeight()), cornerRadius, cornerRadius, paint);
				if(isSelected)
					paint.setColor(0xFFFF0000);
				else
					paint.setColor(0xFF444444);
				paint.setStyle(Paint.Style.STROKE);
		        c.drawRoundRect(new RectF(0, scroll, getWidth(), scroll + getHeight()), cornerRadius, cornerRadius, paint);
				// Text is drawn last, over the frame.
				super.onDraw(c);
			}
		};
		textView.setPadding(16, 6, 16, 6);
		textView.setGravity(Gravity.TOP);

		textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {	
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    if (actionId == EditorInfo.IME_ACTION_DONE) {
			    	InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
			    		      Context.INPUT_METHOD_SERVICE);
			    		imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

			    	// hide virtual keyboard
			        return true;
			    }
			    else if (actionId == EditorInfo.IME_ACTION_NEXT) {
	    			// Relies on component.group being non-null; setImeOptions below requests Next
	    			// only in that case.
	    			MozzoIAC_EditCheckable c = component.group.getNextEditable(component);
	    			if(c != null && ((MozzoIAC_EditText)c).textView != null) {
	    				MozzoIAC_EditText e = (MozzoIAC_EditText)c;
	    				e.textView.requestFocus();
	    			}
	    			else {
	    				// With no next field the keyboard is hidden, as for Done.
	    				InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
	    	    		      Context.INPUT_METHOD_SERVICE);
	    				imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
	    			}
			        return true;
			    }
			    // Any other action gets the default handling.
			    return false;
		    }
		});
		
		textView.setSingleLine(false);
		textView.setTextColor(component.fontColor);

		if(component.group == null)
			textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		else {
			// Next is offered only when another editable follows this one in the group; otherwise
			// Done.
			if(component.group.hasNextEditable(component))
				textView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			else
				textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		
		// Empty background that redraws this view on state changes
	    StateListDrawable sld = new StateListDrawable() {
            @Override
            protected synchronized boolean onStateChange(int[] states) {	
                postInvalidate();
                // The invalidate is what repaints the custom frame on focus and press changes;
                // false reports that this drawable's own look did not change.
                return false;
            }
        };
        textView.setBackgroundDrawable(sld);
		
		String v = MozzoTextKeyManager.instance.getValueForKey(component.key);
		// A missing or empty stored value is replaced by the default, which is stored at once and
		// reported to the group.
		if(v == null || v.length() == 0) {
			v = component.defaultValue;
			MozzoTextKeyManager.instance.setValueForKey(component.key, v, component.sessionPermanent);
			if(this.component.group != null)
				this.component.group.onChanged(this.magView);
		}
		// Set before the watcher below is attached, so loading the text does not write back or
		// notify the group again.
		textView.setText(v);
		// Non-editable fields neither take focus nor accept input, and get a grey fill.
		textView.setFocusable(component.editable);
		textView.setEnabled(component.editable);
		addView(textView);
		
		textView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit, keeping the stored value in step with the field.
				MozzoTextKeyManager.instance.setValueForKey(MozzoTextView.this.component.key, s.toString(), MozzoTextView.this.component.sessionPermanent);
				if(MozzoTextView.this.component.group != null)
					MozzoTextView.this.component.group.onChanged(MozzoTextView.this.magView);
			}
		});
		
		// Neighbouring fields reach this view through this link for focus moves; unload clears it.
		component.textView = this;
		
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
	public void layout() {
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
	}

	@Override
	public void unload() {
		component.textView = null;
	}

	@Override
	public boolean acceptScroll() {
		return true;
	}

	@Override
	public boolean acceptDoubleTap() {
		return true;
	}

	@Override
	public boolean acceptSwipe() {
		// Swipes are taken unless the component has events disabled.
		return !component.eventsDisabled;
	}

	@Override
	public boolean acceptScale() {
		return false;
	}

	@Override
	public boolean onScroll(float dx, float dy, float startx, float starty) {
		return true;
	}
	
	@Override
	public boolean acceptTouchUp() {
		return true;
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
	public boolean onDoubleTap(float x, float y) {
		return true;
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
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		textView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
		textView.layout(0, 0, getWidth(), getHeight());
		
		// Scale the font size with the zone's displayed height
        float ratio = (float)getHeight() / component.zone.maskHeight;
        // Example: maskHeight 100 shown 200 px tall with fontSize 12 gives 24; setTextSize(float)
        // takes scaled pixels.
        textView.setTextSize(ratio * component.fontSize);
		
	}

	@Override
	public void reverseEffect() {
		// Clears the component link first, so the component no longer points at a view that is
		// being removed.
		unload();
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}

}
