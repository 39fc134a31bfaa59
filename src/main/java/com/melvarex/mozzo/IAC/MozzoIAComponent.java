package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.util.Log;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.zones.MozzoZone;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class represents an mozzo default interactivity component
 * It must be override in order to implement an Interactive action
 * One subclass must be made by interactive action, then this subclass will interact
 * with the action (either for MagView instantiation (view) or application (Activity Component)
 * 
 */
public abstract class MozzoIAComponent {
	// the following fiels would be read from the JSON
	public MozzoZone zone;
	public String name;
	
	public String foregroundImage;
	
	public String effect;
	public int opacity;
	public int backColor;
	public boolean reverseEffect;
	
	public int layer = -1;
	
	// Pictogram
	public MozzoIAC_Pictogram picto = null;
	public boolean hidePicto = false;
	
	// Activation
	public boolean activateWithPicto = false;
	public boolean autostart;
	public int autostartDelay;
	public boolean touchPicto = false;
	
	// Flip Animation helpers
	public boolean eventsDisabled = false;
	public int flipAnimType = 0;
	public int flipAnimDirection = 0;
	public int flipAnimSpeed = 0;
	
	// For the component creation process
	public int pageNum;
	protected MozzoMzFile mzFile;
	public boolean hideInReader;
	
	// Permanent?
	public boolean permanent;
	
	public Context context;
	
	/**
	 * initFromJSON runs before initSpecific, so subclass parsing sees the shared fields set;
	 * subclass field initializers run only after this constructor returns.
	 */
	public MozzoIAComponent(Context context, JSONObject jsonContent, MozzoMzFile mzFile, int pageNum) throws JSONException{
		picto = null;
		activateWithPicto = false;
		touchPicto = false;
		this.pageNum = pageNum;
		this.mzFile = mzFile;
		this.context = context;
		initFromJSON(jsonContent);
		initSpecific(jsonContent);
	}
	
	/**
	 * Leaves all JSON-driven fields at their defaults and pageNum at 0.
	 */
	public MozzoIAComponent(Context context, MozzoMzFile mzFile) {
		picto = null;
		activateWithPicto = false;
		touchPicto = false;
		this.mzFile = mzFile;
		this.context  = context;
	}
	/* 
	 * This methods must be overriden
	 * It will initialize the iac <b>from scratch</b> with the JSON data structure
	 * 
	 * Params:
	 * 		JSONObject : the current json
	 */
	protected abstract void initSpecific(JSONObject jsonContent) throws JSONException;

	public void initializeForView(MozzoPage page, MozzoMagView magView, int aZindex) {
		layer = aZindex;
	}
	
	/* 
	 * Initializes the component from a json object
	 * 
	 * @param jsonContent the JSON containing the data to instantiate this component
	 * 
	 */
	private void initFromJSON(JSONObject jsonContent) throws JSONException{
		// MainZone and Name are required and throw; a bad zone is only logged and leaves zone
		// null, which makes onTouch return false.
		JSONObject mainZone = jsonContent.getJSONObject("MainZone");
		
		name = jsonContent.getString("Name");
		
		try {
			zone = MozzoZone.instanciate(mainZone);
		} catch (JSONException e) {
			Log.e("MOZZOJSON", "JSONException caught while initializing mainZone component of an interactivity", e);
		}
		
		// We want to find the pictograms data
		try {	
			// All picto fields must be present; if any is missing there is no pictogram and the
			// component is not picto-activated. A non-numeric coordinate throws
			// NumberFormatException, which is not caught here.
			String pictoName = jsonContent.getString("PictoName");
			int pictoX = Integer.parseInt(jsonContent.getString("PictoX"));
			int pictoY = Integer.parseInt(jsonContent.getString("PictoY"));
			int pictoW = Integer.parseInt(jsonContent.getString("PictoW"));
			int pictoH = Integer.parseInt(jsonContent.getString("PictoH"));
			float pictoAngle = Float.parseFloat(jsonContent.getString("PictoAngle"));
			
			boolean pictoMirrorX = jsonContent.getBoolean("PictoMirrorX");
			boolean pictoMirrorY = jsonContent.getBoolean("PictoMirrorY");
			
			String pictoEffect = jsonContent.getString("PictoEffect");
			
			picto = new MozzoIAC_Pictogram(mzFile, pictoName, pictoX, pictoY, pictoW, pictoH, pictoMirrorX, pictoMirrorY, pictoAngle, pictoEffect);
			activateWithPicto = true;
		} catch (JSONException e) {
			// The interactivity action is maybe not made with pictogram, so we simply not add the pictogram and return
			picto = null;
			activateWithPicto = false;
		}
		
		// Effects
		try {
			effect = jsonContent.getString("Effect");
		} catch (JSONException e) {
			effect = null;
		}
		
		try
		{
			// Opaque is a percentage, default 100; it must be parsed before the background color
			// because it sets that color's alpha.
			String opaque = jsonContent.getString("Opaque");
			opacity = Integer.parseInt(opaque);
		} catch (JSONException e)
		{
			e.printStackTrace();
			opacity = 100;
		}
		
		try
		{
			JSONObject bgColor = jsonContent.getJSONObject("BackgroundColor");
			int r = Integer.parseInt(bgColor.getString("R"));
			int g = Integer.parseInt(bgColor.getString("G"));
			int b = Integer.parseInt(bgColor.getString("B"));
			
			// Alpha is 255 * opacity / 100 in the top byte and each channel is masked to its byte.
			// Example: opacity 50 and R=255,G=0,B=0 give 0x7FFF0000.
			backColor = ((255 * opacity/100) << 24) | 0xFF0000 & (r << 16) | 0xFF00 & (g << 8) | 0xFF & b;
		} catch (JSONException e)
		{
			e.printStackTrace();
			// Missing color falls back to opaque black whatever the opacity.
			backColor = 0xFF000000;
		}
		
		// Autostart
		try {
			autostart = jsonContent.getString("AutoStart").equals("true");
		} catch (JSONException e) {
			autostart = false;
		}
		
		try 
		{
			// Any failure, including a non-numeric value, gives a delay of 0.
			autostartDelay = Integer.parseInt(jsonContent.getString("AutoStartDelay"));
		} catch (Exception e)
		{
			autostartDelay = 0;
		}
		
		// Permanent
		try {
			permanent = jsonContent.getString("Permanent").equals("true");
		} catch (JSONException e) {
			permanent = false;
		}
		

		try {
			foregroundImage = jsonContent.getString("ForegroundImage");
		} catch (JSONException e) {
			foregroundImage = null;
		}
		
		try {
			eventsDisabled = jsonContent.getString("DisableEvents").equals("true");
		} catch (JSONException e) {
			eventsDisabled = false;
		}
		
		// Flip Animations
		try {
			// The three flip values are read together; if one is missing all three reset to 0.
			flipAnimType = jsonContent.getInt("FlipAnimType");
			flipAnimDirection = jsonContent.getInt("FlipAnimDirection");
			flipAnimSpeed = jsonContent.getInt("FlipAnimSpeed");
		} catch (JSONException e) {
			flipAnimType = 0;
			flipAnimDirection = 0;
			flipAnimSpeed = 0;
		}
		
		// Hide in reader
		try {
			hideInReader = jsonContent.getBoolean("HideInReader");
		} catch (JSONException e) {
			hideInReader = false;
		}

		// Reverse effect
		try{
			reverseEffect = jsonContent.getBoolean("ReverseEffect");
		}catch(JSONException e){
			reverseEffect = false;
		}
	}
	
	/*
	 * Activates interactivity, asks to pictograms
	 */
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated)
	{
		// Fullscreen buttons skip the overlap check, so hidePicto stays unchanged for them.
		if(MozzoIAC_Button.class.isInstance(this) && ((MozzoIAC_Button)this).fullscreen) return;
		
		// hide the pictogram when it overlaps the rectangular zone
		if (picto != null && zone != null && zone.maskType.equals("rectangle") &&
				(
				(picto.x - (picto.width >> 1) < zone.xInPage + zone.maskWidth) &&
				(picto.y - (picto.height >> 1) < zone.yInPage + zone.maskHeight) &&
				(picto.x + (picto.width >> 1) > zone.xInPage) &&
				(picto.y + (picto.height >> 1) > zone.yInPage)
				))
			hidePicto = true;
	}

	/**
	 * This method is called when a touch event is received, to know if the IAC
	 * should execute an action.
	 * @param relx The x of the touch event relative to the page
	 * @param rely The y of the touch event relative to the page
	 * @param forceActivation True if this IAC has to be considered activated
	 * @return True if the IAC must execute an action for this touch event, false if no action has to be executed
	 */
	public boolean onTouch(int relx, int rely, boolean forceActivation) {
		boolean onTouchResult = false;
		touchPicto = false;
		if(zone == null) {
			return false;
		}
		// Without a pictogram, or when forced, the zone itself is the hit area; bounds are strict,
		// so a touch on the zone edge misses.
		if (!activateWithPicto || forceActivation) // this IAC is of the embedded button type
		{
			if ((relx > zone.xInPage && relx < zone.xInPage + zone.maskWidth) &&
				(rely > zone.yInPage && rely < zone.yInPage + zone.maskHeight))
			{
				// Non-rectangular zones also need the touch inside maskRegion, beyond the bounding
				// box test.
				onTouchResult = (zone.maskType.equals("rectangle")) ? true : zone.maskRegion.contains(relx, rely);
			}
		}

		// Always accepting touches falling onto the pictogram, when the IAC
		// is of the embedded button type or not
		if (picto != null &&
				(relx > picto.x - (picto.width>>1) && relx < picto.x + (picto.width>>1)) &&
				(rely > picto.y - (picto.height>>1) && rely < picto.y + (picto.height>>1)))
		{
			// touchPicto records that the hit came from the pictogram; it is reset at the start of
			// each call.
			touchPicto = true;
			onTouchResult = true;
		}

		return onTouchResult;
	}

	public abstract void toFullscreen(MozzoPage page, Context context,
			                       MozzoReaderController controller, MozzoIAC_Button sender);
}
