/*
 * Keeps string key/value pairs in one JSONObject, saved as a single UTF string in
 * Mozzo_KeyValues.json under a working directory. setWorkingDirectory must run first: it sets the
 * directory and loads the file, and a missing file or any load failure starts an empty set. A
 * value set with sessionPermanent true stays in memory until saveKeyValues runs; otherwise each
 * set saves the whole set at once.
 */
package com.melvarex.mozzo.data;

import com.melvarex.mozzo.MozzoFileProxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoTextKeyManager
{
	public static MozzoTextKeyManager instance = new MozzoTextKeyManager();
	
	
	private String filePath;
	private JSONObject keyValues;
	
	private MozzoTextKeyManager()
	{
		filePath = "";
		keyValues = null;
	}
	
	public void setWorkingDirectory(String workingDirectory)
	{
		filePath = workingDirectory;
		
		File keyValueFile = MozzoFileProxy.getFile("Mozzo_KeyValues.json", filePath);
		
		if (keyValueFile.exists())
		{
			try
			{
				DataInputStream dIns = new DataInputStream(new FileInputStream(keyValueFile));
				
				// readUTF matches the writeUTF in saveKeyValues; a file that cannot be read or
				// parsed falls back to an empty set.
				String jTxt = dIns.readUTF();
				dIns.close();
				
				keyValues = new JSONObject(jTxt);
			}
			catch(Exception e)
			{
				keyValues = new JSONObject();
			}
		}
		else
		{
			keyValues = new JSONObject();
		}
	}
	
	public void resetData()
	{
		File keyValueFile = MozzoFileProxy.getFile("Mozzo_KeyValues.json", filePath);

		if (keyValueFile.exists())
		{
			keyValueFile.delete();
		}
		
		keyValues = new JSONObject();
		
	}
	
	public String getValueForKey(String key)
	{
		try
		{
			if (keyValues!= null && key != null)
			{
				// A missing key makes getString throw, and that is returned as null, the same as
				// for a null key or no loaded data.
				return keyValues.getString(key);
			}
			else
			{
				return null;
			}
		}
		catch (JSONException e)
		{	
			return null;
		}
	}

	public void setValueForKey(String key, String value, boolean sessionPermanent)
	{
		try
		{
			keyValues.put(key, value);
		}
		catch (JSONException e)
		{
		}
		
		if (!sessionPermanent)
			saveKeyValues();
	}
	
	public void saveKeyValues()
	{
		
		File keyValueFile = MozzoFileProxy.getFile("Mozzo_KeyValues.json", filePath);
		// Written aside first, so a failed save leaves the stored values as they were.
		File newFile = MozzoFileProxy.getFile("Mozzo_KeyValues.json.new", filePath);
		
		try
		{
			DataOutputStream dOs = new DataOutputStream(new FileOutputStream(newFile));
			// writeUTF limits the encoded text to 65535 bytes. Larger data throws, the exception
			// is ignored below, and the old file stays in place.
			dOs.writeUTF(keyValues.toString());
			
			dOs.close();

			if (keyValueFile.exists())
			{
				keyValueFile.delete();
			}
			// The old file is deleted first so that the new file can take its name.
			newFile.renameTo(keyValueFile);
		}
		catch (Exception e) {}
		
	}
	
}
