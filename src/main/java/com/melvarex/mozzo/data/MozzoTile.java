package com.melvarex.mozzo.data;

import com.melvarex.mozzo.MozzoBitmap;

/**
 * One HD tile of a page: its offset from the page's hd_offset and its byte size in the mz file;
 * bmp is set and cleared by MozzoBitmapManager.
 */
public class MozzoTile
{
	/**
	 * A tile's position in the mz file is the page's hd_offset plus offset.
	 */
	public int offset;
	public int size;
	public MozzoBitmap bmp = null;

	public MozzoTile(int offset, int size)
	{
		this.offset = offset;
		this.size = size;
	}
}
