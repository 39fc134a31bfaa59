package com.melvarex.mozzo.zones;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main zone of a component, in page pixels: its top-left corner, its size, its shape and an
 * optional mask image.
 */
public abstract class MozzoZone {
	public int xInPage;
	public int yInPage;
	public int maskWidth;
	public int maskHeight;
	public String maskType;
	public String maskName;
	/**
	 * The zone's shape in page coordinates, asked by MozzoIAComponent.onTouch.
	 */
	public Region maskRegion;

	protected MozzoZone(String maskType, int x, int y, int width, int height) {
		this.maskType = maskType;
		this.maskName = "";
		xInPage = x;
		yInPage = y;
		maskWidth = width;
		maskHeight = height;
		maskRegion = new Region();
		// The region is the shape at scale 1, bounded by its box. For a 100x50 ellipse at (10,
		// 20), that box is (10, 20)-(110, 70).
		maskRegion.setPath(getPath(1, 1, x, y), new Region(x, y, x + width, y + height));
	}

	/**
	 * Builds the zone from a "MainZone" object: Type ("rectangle" when absent, or "ellipse"), X, Y,
	 * Width, Height and MaskName. An unknown type throws.
	 */
	public static MozzoZone instanciate(JSONObject mainZone) throws JSONException {
		String type = mainZone.optString("Type", "rectangle");
		int x = mainZone.getInt("X");
		int y = mainZone.getInt("Y");
		int width = mainZone.getInt("Width");
		int height = mainZone.getInt("Height");
		MozzoZone zone;
		if (type.equals("rectangle")) {
			zone = new MozzoZoneRectangle(x, y, width, height);
		} else if (type.equals("ellipse")) {
			zone = new MozzoZoneEllipse(x, y, width, height);
		} else {
			throw new JSONException("Unknown zone type " + type);
		}
		// Set after construction because the constructors take no mask name. An absent MaskName
		// gives an empty name.
		zone.maskName = mainZone.optString("MaskName", "");
		return zone;
	}

	/**
	 * The zone's shape scaled by the ratios, with its top-left corner at (x, y).
	 */
	protected abstract Path getPath(float xRatio, float yRatio, int x, int y);

	/**
	 * Clips the canvas to the zone's shape in zone-local coordinates moved by (x, y), or to its
	 * outside when inverse; with fill, paints color over the clipped area.
	 */
	public void setClipping(Canvas canvas, float xRatio, float yRatio, boolean fill, int color, boolean inverse, int x, int y) {
		Path path = getPath(xRatio, yRatio, x, y);
		if (inverse) {
			// clipOutPath needs API level 26 or later.
			canvas.clipOutPath(path);
		} else {
			// The clip adds to the canvas's current clip and lasts until the canvas is restored.
			canvas.clipPath(path);
		}
		if (fill) {
			// drawColor paints only inside the clip, so fill colours just the zone, or just its
			// outside when inverse.
			canvas.drawColor(color);
		}
	}

	/**
	 * Paints the zone's shape with its top-left corner at (x, y), filled or as an outline.
	 */
	public void drawPath(Canvas canvas, float xRatio, float yRatio, boolean fill, int color, int x, int y) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		canvas.drawPath(getPath(xRatio, yRatio, x, y), paint);
	}
}
