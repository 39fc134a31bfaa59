/*
 * Elliptical zone: its path is the oval inscribed in its bounds, with width and height scaled by
 * the ratios.
 */
package com.melvarex.mozzo.zones;

import android.graphics.Path;
import android.graphics.RectF;

public class MozzoZoneEllipse extends MozzoZone {

	public MozzoZoneEllipse(int x, int y, int width, int height) {
		super("ellipse", x, y, width, height);
	}

	@Override
	protected Path getPath(float xRatio, float yRatio, int x, int y) {
		Path path = new Path();
		// For example, width 100 and height 50 with ratios 2 and 1 at (10, 20) give the oval
		// inside 10,20 to 210,70.
		path.addOval(new RectF(x, y, x + maskWidth * xRatio, y + maskHeight * yRatio), Path.Direction.CW);
		return path;
	}
}
