package com.melvarex.mozzo;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.melvarex.mozzo.zones.MozzoZone;

/**
 * One element moved during a slide-mode page flip: a rectangle of the page (page units), erased
 * with backColor or drawn from an image or a snapshot of its view.
 */
public class MozzoFlipAnimElement {
	public Rect rect;
	public boolean erase;
	/**
	 * image names the picture to draw. For a view, viewImage holds its snapshot instead.
	 */
	public String image;
	public int layer;
	public boolean current;
	public int backColor;
	public MozzoZone mask;
	public Bitmap viewImage;
}
