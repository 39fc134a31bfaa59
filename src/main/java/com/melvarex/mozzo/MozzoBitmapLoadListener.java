/*
 * Callback that is handed a MozzoBitmap once its loading has ended.
 */
package com.melvarex.mozzo;

public interface MozzoBitmapLoadListener {

	public void bitmapLoaded(MozzoBitmap bitmap);
}
