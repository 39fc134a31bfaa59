/*
 * Reports whether a view is hardware accelerated, calling View.isHardwareAccelerated through
 * reflection. The method lookup happens once and is cached in static fields. A failed lookup or a
 * failed call makes the result false.
 */
package com.melvarex.mozzo.utils;

import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MozzoHardwareAcc {
	
	private static Method isHardwareAcc = null;
	/**
	 * Set after the first attempt even when the lookup fails, so a missing method is not looked up
	 * again and every later call returns false.
	 */
	private static boolean isHardwareAccInit = false;
	
	public static boolean isHardwareAccelerated(View view) {
		
		if(!isHardwareAccInit)	{
			
	        // Try to get the method isHardwareAccelerated() in order to check if hardware acceleration is available
	        try {
	            Class<?>[] mParamTypes = new Class[0];
	            isHardwareAcc =  View.class.getMethod("isHardwareAccelerated", mParamTypes);
	        } catch (SecurityException e) {
	        	Log.e("MOZZO", "SecurityException caught while checking for hardware acceleration");
	        } catch (NoSuchMethodException e) {
	        	Log.e("MOZZO", "NoSuchMethodException caught while checking for hardware acceleration");
	        }
		    
	        isHardwareAccInit = true;
	    }
	    
	    if(isHardwareAcc != null) {

	        try {
	        	Object[] mParams = new Object[0];
		        // Invoked with no arguments, and the Boolean result is unboxed.
		        return (Boolean)isHardwareAcc.invoke(view, mParams);
	        } catch (IllegalArgumentException e) {
	        	Log.e("MOZZO", "IllegalArgumentException caught while checking for hardware acceleration");
	        } catch (IllegalAccessException e) {
	        	Log.e("MOZZO", "IllegalAccessException caught while checking for hardware acceleration");
	        } catch (InvocationTargetException e) {
	        	Log.e("MOZZO", "InvocationTargetException caught while checking for hardware acceleration");
	        }
	    }
	    
	    return false;
	    
	}

}
