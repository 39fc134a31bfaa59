/*
 * Rectangular zone: its path is its own bounding box from (x, y), with width and height scaled by
 * the ratios.
 */
package com.melvarex.mozzo.zones;

import android.graphics.Path;

public class MozzoZoneRectangle extends MozzoZone {

	public MozzoZoneRectangle(int x, int y, int width, int height) {
		super("rectangle", x, y, width, height);
	}

	@Override
	protected Path getPath(float xRatio, float yRatio, int x, int y) {
		Path path = new Path();
		path.addRect(x, y, x + maskWidth * xRatio, y + maskHeight * yRatio, Path.Direction.CW);
		return path;
	}
}
