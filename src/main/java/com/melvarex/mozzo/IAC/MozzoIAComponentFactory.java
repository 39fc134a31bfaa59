/*
 * Turns one component's JSON into the component class named by its "Type" string and passes on the
 * context, mz file and page number. Only buttons also receive the page and the magazine view. A
 * JSONException from a constructor is logged and yields null, as an unrecognised type does, so a
 * caller building a page's components must skip null results and go on with the rest.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.util.Log;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the component class named by the "Type" of a component's JSON.
 */
public class MozzoIAComponentFactory {

	/**
	 * Returns null for an unknown type, and for a component whose JSON its class rejects, so the
	 * other components of the page still load.
	 */
	public static MozzoIAComponent instanciate(Context context, JSONObject json, MozzoMzFile mzFile, MozzoPage page, MozzoMagView magView, int pageNum) {
		// optString gives "" when "Type" is missing, which matches no branch and so ends in null.
		String type = json.optString("Type");
		try {
			// Matching is exact and case-sensitive: "button" or "Button " with a trailing space
			// returns null.
			if (type.equals("Button")) {
				return new MozzoIAC_Button(context, json, mzFile, page, magView, pageNum);
			} else if (type.equals("GoToPage")) {
				return new MozzoIAC_GoToPage(context, json, mzFile, pageNum);
			} else if (type.equals("Diapo")) {
				return new MozzoIAC_Diapo(context, json, mzFile, pageNum);
			} else if (type.equals("Text")) {
				return new MozzoIAC_Text(context, json, mzFile, pageNum);
			} else if (type.equals("Web")) {
				return new MozzoIAC_Web(context, json, mzFile, pageNum);
			} else if (type.equals("HTML5")) {
				return new MozzoIAC_HTML5(context, json, mzFile, pageNum);
			} else if (type.equals("Video")) {
				return new MozzoIAC_Video(context, json, mzFile, pageNum);
			} else if (type.equals("Audio")) {
				return new MozzoIAC_Audio(context, json, mzFile, pageNum);
			} else if (type.equals("Tooltip")) {
				return new MozzoIAC_Tooltip(context, json, mzFile, pageNum);
			} else if (type.equals("Popup")) {
				return new MozzoIAC_Popup(context, json, mzFile, pageNum);
			} else if (type.equals("Panorama")) {
				return new MozzoIAC_Panorama(context, json, mzFile, pageNum);
			} else if (type.equals("3DObj")) {
				return new MozzoIAC_3DObj(context, json, mzFile, pageNum);
			} else if (type.equals("EditText")) {
				return new MozzoIAC_EditText(context, json, mzFile, pageNum);
			} else if (type.equals("EditSpinner")) {
				return new MozzoIAC_EditSpinner(context, json, mzFile, pageNum);
			} else if (type.equals("EditGroup")) {
				return new MozzoIAC_EditGroup(context, json, mzFile, pageNum);
			}
		} catch (JSONException e) {
			// Only JSONException is caught; any other exception from a constructor reaches the
			// caller.
			Log.e("MOZZO", "JSONException caught while creating a component of type " + type, e);
		}
		// Reached both for an unknown type and after a logged JSONException.
		return null;
	}
}
