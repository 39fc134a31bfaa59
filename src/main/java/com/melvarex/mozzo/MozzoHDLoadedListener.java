/*
 * Callback with no arguments, called when HD loading has completed.
 */
package com.melvarex.mozzo;

public interface MozzoHDLoadedListener {

	public void hdLoaded();
}
