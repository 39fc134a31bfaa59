/*
 * Tracks where one page's images sit inside the mz data and loads or frees them through
 * MozzoBitmapManager. HD tiles are added one at a time, then fetched by loadHD on a low-priority
 * background thread, each at its tile offset plus hd_offset. unloadHD stops that thread at its
 * next tile check and frees the tile bitmaps. The thumbnail (tb) and mini-thumbnail (mtb) are
 * fetched at their own offsets and sizes, which start at -1 and 0 until set. HD_Lock is static, so
 * tile work on every page goes through one shared lock.
 */
package com.melvarex.mozzo.data;

import android.util.Log;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoHDLoadedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class MozzoPage
{
	public int	hd_width;
	public int	hd_height;
	public int	hd_rows;
	public int	hd_columns;
	public ArrayList<MozzoTile>	hd_tiles;
	public int	hd_offset;
	public int	tb_offset;
	public int	mtb_offset;
	private int	tiles_size;
	public int	tb_size;
	public int	mtb_size;
	
	public boolean hd_loaded;
	/**
	 * volatile because unloadHD clears it from another thread while the loading thread polls it
	 * between tiles.
	 */
	private volatile boolean hd_loading;
	
	public MozzoBitmap tb_bitmap;
	public MozzoBitmap mtb_bitmap;
	
	public ArrayList<MozzoIAComponent> components = null;
	
	public MozzoPage(int hd_offset, int width, int height, int rows, int columns)
	{
		this.hd_offset = hd_offset;
		tb_offset = -1;
		mtb_offset = -1;
		hd_width = width;
		hd_height = height;
		hd_rows = rows;
		hd_columns = columns;
		
		hd_loading = false;
		hd_loaded = false;
		hd_tiles = null;
		tiles_size = 0;
		tb_size = 0;
		mtb_size = 0;
		tb_bitmap = null;
		mtb_bitmap = null;
	}
	
	static final Object HD_Lock = new Object();
	
	
	public void addTile(MozzoTile tile)
	{
		synchronized (HD_Lock) 
		{
			if (hd_tiles == null)
				hd_tiles = new ArrayList<MozzoTile>();
			
			// tiles_size keeps the running total of the byte sizes of all added tiles.
			tiles_size += tile.size;
			hd_tiles.add(tile);
		}
	}
	
	public void loadHD(MozzoHDLoadedListener listener)
	{
		if (hd_loaded || hd_loading)
			return;
		
		final Thread oLoadHD = new Thread() {
			public void run() 
			{
				synchronized (HD_Lock) {hd_loading = true;} 
				ArrayList<MozzoTile> tilesCopy;
				
					synchronized (HD_Lock)
					{
						// The loop iterates a copy taken under the lock, so tiles that addTile
						// adds in the meantime do not disturb it.
						tilesCopy = (ArrayList<MozzoTile>)hd_tiles.clone();
					}
					
					for(Iterator<MozzoTile> i = tilesCopy.iterator(); i.hasNext();)
				{
					// unloadHD sets this to false; the thread then returns here without marking HD
					// as loaded.
					if (!hd_loading) 
						return; 

					synchronized (HD_Lock)
					{
						MozzoTile currentTile = i.next();
						try 
						{
							// Tile offsets are relative to the page's hd_offset. An IOException
							// skips only this tile and loading continues with the next one.
							MozzoBitmap bmp = MozzoBitmapManager.instance.getFromMz(currentTile.offset + hd_offset, currentTile.size, currentTile, null, false);
							// The lock flag on the fetched bitmap is cleared at once, so the tile
							// bitmap is not held.
							if(bmp!=null) bmp.lock = false;
						} catch (IOException e) 
						{
							Log.e("MOZZO", "IOException while loading HD bitmap",e);
						}
					}
				}
				
				hd_loading = false;
				hd_loaded = true;
			}
		};

		oLoadHD.setPriority(Thread.MIN_PRIORITY);
		oLoadHD.start();
	}
	
	public void load() throws IOException
	{
		
		
		// Requests both thumbnails and clears their lock flags at once; the final argument is true
		// only for the mini-thumbnail.
		MozzoBitmap bmp = MozzoBitmapManager.instance.getFromMz(tb_offset, tb_size, null, this, false);
		if(bmp != null) bmp.lock = false;
		bmp = MozzoBitmapManager.instance.getFromMz(mtb_offset, mtb_size, null, this, true);
		if(bmp != null) bmp.lock = false;
	}
	
	public MozzoBitmap getMiniThumb() throws IOException
	{
		// Spins, yielding on each pass, until mtb_bitmap is non-null and locked. The first pass
		// fetches the bitmap, and later passes ask lockBitmap to lock it.
		while (mtb_bitmap == null || (!mtb_bitmap.lock))
		{
			if (mtb_bitmap == null)
				mtb_bitmap = MozzoBitmapManager.instance.getFromMz(mtb_offset, mtb_size, null, this, true);
			else
				mtb_bitmap = MozzoBitmapManager.instance.lockBitmap(mtb_bitmap);
			
			Thread.yield();
		}
		
		return mtb_bitmap;
	}
	
	public MozzoBitmap getBitmapForSize(int width, int height, boolean authorizeHD) throws IOException
	{
		// The requested size picks the image. 300x450 gets the mini-thumbnail, and 800x600, or any
		// size with HD not authorized, gets the thumbnail. 1200x1600 with HD authorized gets null.
		if (width < 400 && height < 500)
		{
			// The calls' return values are not kept here; the loop waits for the mtb_bitmap field
			// itself to become non-null and locked.
			while (mtb_bitmap == null || (!mtb_bitmap.lock))
			{
				if (mtb_bitmap == null)
					MozzoBitmapManager.instance.getFromMz(mtb_offset, mtb_size, null, this, true);
				else
					MozzoBitmapManager.instance.lockBitmap(mtb_bitmap);
				
				Thread.yield();
			}
			
			return mtb_bitmap;
		}
		else if (width < 1025 || height < 1025 || !authorizeHD)
		{
			while (tb_bitmap == null || (!tb_bitmap.lock))
			{
				if (tb_bitmap == null)
					MozzoBitmapManager.instance.getFromMz(tb_offset, tb_size, null, this, false);
				else
					MozzoBitmapManager.instance.lockBitmap(tb_bitmap);
				
				Thread.yield();
			}

			return tb_bitmap;
		}
		else
		{
			return null;
		}
	}
	
	public void unloadHD()
	{
		if (!hd_loaded && !hd_loading)
			return;
		
		// This is cleared before the lock is taken, so a running loadHD thread stops at its next
		// tile check.
		hd_loading = false;
		synchronized (HD_Lock)
		{
			for(Iterator<MozzoTile> i = hd_tiles.iterator(); i.hasNext();)
			{
				MozzoTile currentTile = i.next();
				
				if (currentTile.bmp != null)
					MozzoBitmapManager.instance.unload(currentTile.bmp);
			}
			hd_loaded = false;
		}
	}
	
	public void unload()
	{
		if (tb_bitmap != null) 
			MozzoBitmapManager.instance.unload(tb_bitmap);
		if (mtb_bitmap != null)
			MozzoBitmapManager.instance.unload(mtb_bitmap);
		
		// Thumbnails are freed first, then the HD tiles through unloadHD.
		unloadHD();
	}
}
