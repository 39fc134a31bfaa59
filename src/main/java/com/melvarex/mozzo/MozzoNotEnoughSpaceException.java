/*
 * Thrown by MozzoFileProxy.getFile(filename, size) when free bytes fall below size.
 */
package com.melvarex.mozzo;

public class MozzoNotEnoughSpaceException extends Exception {
	private static final long serialVersionUID = 1L;

	public MozzoNotEnoughSpaceException (String picName, long size)
	{
	   super ("Not enough avaible space on device to save " + picName + ". Size needed " + size + " bytes");   
	}
}
