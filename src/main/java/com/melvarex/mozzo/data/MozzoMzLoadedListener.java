/*
 * Callback for an mz file load: the loaded file on success, or an error carrying the isKindleFire
 * flag.
 */
package com.melvarex.mozzo.data;

public interface MozzoMzLoadedListener
{
	public void onMzLoaded(MozzoMzFile mz);
	public void onMzLoadError(boolean isKindleFire);
}
