/*
 * Plain mutable record tying a Bitmap to its dimensions, source, tile, page and view; every field
 * is public and there are no methods, so callers read and write them directly.
 */
package com.melvarex.mozzo;

import android.graphics.Bitmap;

import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.views.MozzoIACView;

public class MozzoBitmap {

    public Bitmap bmp = null;
    public boolean mini = false;
    public String URL;
    public int width = 0;
    public int height = 0;
    public int source = 0;
    public MozzoTile tile = null;
    public int offset = 0;
    public int count = 0;
    public int uncompressedSize = 0;
    public String name;
    /**
     * Volatile, so a value written on one thread is visible to reads on other threads without
     * extra synchronization.
     */
    public volatile boolean lock = false;
    public MozzoPage page = null;
    public MozzoIACView component = null;
}
