/*
 * Returns a device identifier chosen by an integer type. It reads it from secure settings,
 * telephony, Wi-Fi connection info, a system property reached through reflection, or the Build
 * serial field. An unknown type, a missing source or a caught failure leaves the empty string, and
 * a null value from a source is also turned into the empty string.
 */
package com.melvarex.mozzo.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MozzoUID {
	
	/**
	 * These constants are the type values get understands; any other value returns the empty
	 * string.
	 */
	public static final int ANDROID_ID = 0;
	public static final int TELEPHONY_ID = 1;
	public static final int WIFI_ID = 2;
	public static final int HIDDEN_SERIAL_ID = 3;
	public static final int SERIAL_ID = 4;
	
	/**
	 * Return a device specific ID, depending on the type
	 */
	public static String get(Context context, int type) {
		
		// Kept whenever no source supplies a value.
		String id = "";
		
		switch(type) {
		
			case ANDROID_ID:
				if(Settings.Secure.ANDROID_ID != null) {
				    id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // the value 9774d56d682e549c is not a usable id, treat it as missing
                    if (id == null || id.equals("9774d56d682e549c")) id = "";
                }
				break;
			case TELEPHONY_ID:
				TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if(telMan != null) {
					try {
						// Without permission this throws, id stays empty, and the null check below
						// also covers a null from the call.
						id = telMan.getDeviceId();
					} catch (SecurityException ignored) {}
					if (id == null) id = "";
				}
				break;
			case WIFI_ID:
				WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if(wifiMan != null && wifiMan.getConnectionInfo() != null) {
					id = wifiMan.getConnectionInfo().getMacAddress();
					// recent platforms give every app 02:00:00:00:00:00, which is no device's id
					if (id == null || id.equals("02:00:00:00:00:00")) id = "";
				}
				break;
			case HIDDEN_SERIAL_ID:
				try {
		            // SystemProperties is reached through reflection, and because its get method
		            // is static, the target passed to invoke does not matter.
		            Class<?> c = Class.forName("android.os.SystemProperties");
		            Method get = c.getMethod("get", String.class);
		            String serial = (String) get.invoke(c, "ro.serialno");
		            id = (serial == null ? "" : serial);
		        }
		        catch (Exception ignored) 
		        {
		        }
		        break;
			case SERIAL_ID:
				try {
		            // Build.SERIAL is read through reflection as a static field, hence get(null).
		            Class<?> c = Class.forName("android.os.Build");
		            Field get = c.getField("SERIAL");
		            String serial = (String) get.get(null);
		            // Upper-cased here, while the hidden serial is returned as read.
		            id = (serial == null ? "" : serial.toUpperCase());
		        }
		        catch (ClassNotFoundException ignored) {}
		        catch (SecurityException ignored) {}
		        catch (NoSuchFieldException ignored) {}
		        catch (IllegalArgumentException ignored) {}
		        catch (IllegalAccessException ignored) {}
		        break;
		        
		}
		
		return id;
		
	}

}
