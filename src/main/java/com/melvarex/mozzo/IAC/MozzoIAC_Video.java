/*
 * Describes a video component and how it is shown. initSpecific reads the platform and link plus
 * platform-specific keys. activate picks an embedded view by platform. toFullscreen either hands
 * the link to the YouTube app or starts one of two full-screen activities, passing this component
 * through static weak references. For "Kewego" links, getKewegoStreamURL turns the link into a
 * stream address through two blocking HTTP calls. Both run HttpOperation on a background thread
 * and read its outcome from the shared httpResponse and exception fields, which each caller resets
 * first, so requests must not overlap.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenRealVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenVideo;
import com.melvarex.mozzo.views.MozzoRealVideoView;
import com.melvarex.mozzo.views.MozzoVideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Video extends MozzoIAComponent
{
	public String plateforme;
	public String link;
	public String brightCoveId;
	public String brightCoveKey;
	public boolean controlBar;
	public boolean loop;
	/**
	 * Cached app token; null or empty means it must be fetched before the next stream lookup.
	 */
	private String kewegoAppToken = null;
	/**
	 * Outcome of the last HttpOperation. httpResponse holds the body on HTTP 200 and stays as the
	 * caller left it on any other status. When the request throws, httpResponse is set to "error"
	 * and exception is filled.
	 */
	private Exception exception;
	private String httpResponse;
	
	/**
	 * Runs one GET on a background thread; the URL is params[0], and results are written to the
	 * enclosing fields rather than returned.
	 */
	class HttpOperation extends AsyncTask<String, Void, Void>
	{
	    @Override
	    protected void onPreExecute() 
	    {
	        super.onPreExecute();
	    }

	    // This is run in a background thread
	    @Override
	    protected Void doInBackground(String... params) 
	    {
	        DefaultHttpClient httpClient = new DefaultHttpClient();
	        HttpGet request = new HttpGet(params[0]);
	        try
	        {
	            HttpResponse response = httpClient.execute(request);
	            StatusLine status = response.getStatusLine();
	            if (status.getStatusCode() == HttpStatus.SC_OK) 
	            {
	                HttpEntity entity = response.getEntity();
	                InputStream content = entity.getContent();
	                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	                StringBuilder sbuilder = new StringBuilder();
	
	                String line;
	                // readLine drops line breaks, so a multi-line body is joined into one line;
	                // JSON parsing is unaffected.
	                while ((line = reader.readLine()) != null) 
	                {
	                    sbuilder.append(line);
	                }
	                httpResponse = sbuilder.toString();
	            }
	        }
	        catch (ClientProtocolException cpe)
	        {
	            Log.e("MOZZO", "ClientProtocolException caught while doing httpRequest in video component", cpe);
	            exception = cpe;
	            httpResponse = "error";
	        }
	        catch (IOException ioe)
	        {
	        	Log.e("MOZZO", "IOException caught while doing httpRequest in video component", ioe);
	            exception = ioe;
	            httpResponse = "error";
	        }
	        
			return null;
	    }
	
	    protected void onPostExecute() 
	    {
	    }
	}
	
	public String getKewegoStreamURL() throws JSONException, ClientProtocolException, IOException
	{
		int nExtension;
		String sSig = null;
		String sApiCallURL = null;
		
		// The signature is the last path segment without its extension, so a link ending
		// "/abc123.mp4" yields "abc123". A link without "/" is used whole, and a name starting
		// with "." keeps it because only positions above 0 count.
		sSig = link.substring(link.lastIndexOf("/") + 1);
		nExtension = sSig.indexOf(".");
		if (nExtension > 0)
			sSig = sSig.substring(0, nExtension);

		// The token is fetched once and reused across calls.
		if (kewegoAppToken == null || kewegoAppToken.equals(""))
			getKewegoAppToken();
		 
		sApiCallURL = MozzoConsts.kewegoApiURL + "/iphone/getStreamURL/?format=iphone&APIFormat=json&appToken=" + kewegoAppToken + "&sig=" + sSig;
		
		httpResponse = "";
		exception = null;
		HttpOperation httpOperation = new HttpOperation();
		// execute starts the task and get() blocks this thread until doInBackground finishes. An
		// interruption or failure there is only printed, and the method continues with whatever
		// httpResponse holds.
		httpOperation.execute(sApiCallURL);
		try 
		{
			httpOperation.get();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
		// The "error" marker is turned back into a fresh exception of the same type, after the
		// original is logged.
		if (TextUtils.equals(httpResponse, "error"))
		{
			if (exception instanceof ClientProtocolException)
			{
				Log.e("MOZZO", "ClientProtocolException caught while getting kewego video url", exception);
				throw new ClientProtocolException();
			}
			else if (exception instanceof IOException)
			{
				Log.e("MOZZO", "IOException caught while getting kewego video url", exception);
				throw new IOException();
			}
		}
		
		// A non-200 status leaves httpResponse empty, so parsing fails here and the JSONException
		// is logged and rethrown.
		try
		{
			Log.d("HTTP RESPONSE", httpResponse);
			JSONObject jsonRoot = new JSONObject(httpResponse);
			JSONObject kewegoResponse = jsonRoot.getJSONObject("kewego_response");
			JSONObject message = kewegoResponse.getJSONObject("message");
			return message.getString("videoStream");
		}
		catch (JSONException e)
		{
			Log.e("MOZZO", "JSONException caught while getting kewego video url", e);
			throw e;
		}
	}
	
	private void getKewegoAppToken() throws ClientProtocolException, IOException, JSONException
	{
		String sApiCallURL = MozzoConsts.kewegoApiURL + "/app/getToken/?appKey=" + MozzoConsts.kewegoKey + "&APIFormat=json";
		
		// Clearing the token first means a failure leaves it empty, so the next getKewegoStreamURL
		// call fetches it again.
		kewegoAppToken = "";
		httpResponse = "";
		exception = null;
 
		HttpOperation httpOperation = new HttpOperation();
		httpOperation.execute(sApiCallURL);
		try 
		{
			httpOperation.get();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		if (TextUtils.equals(httpResponse, "error"))
		{
			if (exception instanceof ClientProtocolException)
			{
				throw new ClientProtocolException();
			}
			else if (exception instanceof IOException)
			{
				throw new IOException();
			}
		}

		try
		{
			JSONObject jsonRoot = new JSONObject(httpResponse);
			JSONObject kewegoResponse = jsonRoot.getJSONObject("kewego_response");
			JSONObject message = kewegoResponse.getJSONObject("message");
			kewegoAppToken = message.getString("appToken");
		}
		catch (JSONException e)
		{
			Log.e("MOZZO", "JSONException caught while getting kewego app token", e);
			throw e;
		}
	}
	
	public MozzoIAC_Video(Context context, JSONObject jsonContent, MozzoMzFile mzFile, int pageNum) throws JSONException
	{
		super(context, jsonContent, mzFile, pageNum);
	}
	
	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOtherActivated)
	{
		super.activate(magView, page, closeOtherActivated);
		
		// Only these two platforms use MozzoRealVideoView, obtained through getInstance; every
		// other platform gets a new MozzoVideoView.
		if(plateforme.equals("Kewego") || plateforme.equals("Explicit"))
		{
			MozzoRealVideoView videoView = MozzoRealVideoView.getInstance(magView.getContext(), page, this, magView);
			magView.addComponentView(videoView, closeOtherActivated);
		}
		else
		{
			MozzoVideoView videoView = new MozzoVideoView(magView.getContext(), page, this, magView);
			magView.addComponentView(videoView, closeOtherActivated);
		}
	}
	
	/**
	 * Extracts the video id from a link starting with "http": it takes the text after "v=" up to
	 * the next "&", so "watch?v=XYZ&t=5" gives "XYZ". Without "v=", indexOf returns -1, start
	 * becomes 1, and the id is taken after the last "/". Any other link is returned unchanged as
	 * the id.
	 */
	public String getYouTubeTagFromLink()
	{
		if(link.startsWith("http"))
		{
			int start = link.indexOf("v=") + 2;
			if(start == 1)
				start = link.lastIndexOf("/") + 1;
			int end = link.indexOf("&", start);
			if(end == -1)
				end = link.length();
			return link.substring(start, end);
		}
		else
		{
			return link;
		}
	}

	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException
	{
		JSONObject properties = jsonContent.getJSONObject("Properties");

		plateforme = properties.getString("Platform");
		link = properties.getString("Link");
		// The two BrightCove keys are required only for that platform and stay null otherwise.
		if(plateforme.equals("BrightCove"))
		{
			brightCoveId = properties.getString("BrightCoveID");
			brightCoveKey = properties.getString("BrightCoveKey");
		}
		// A missing or non-boolean "AutoReplay" falls back to false; "ControlBar" uses optBoolean,
		// which gives false when the key is absent.
		try
		{
			loop = properties.getBoolean("AutoReplay");
		}
		catch(JSONException e)
		{
			loop = false;
		}
		controlBar = properties.optBoolean("ControlBar");
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button sender)
	{
		// Set before any activity is started, in all three branches.
		controller.doNotDestroy = true;
		
		if(plateforme.equals("Kewego") || plateforme.equals("Explicit"))
		{
			try
			{
				// Exceptions from freeUpSomeBmpSync are ignored so the activity still starts.
				MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
			}
			catch(Exception e){}
			
			// An Intent cannot carry the component object, so it is handed over through static
			// fields of the activity class; the weak references do not keep the component alive.
			MozzoFullscreenRealVideo.component = new WeakReference<>(this);
			MozzoFullscreenRealVideo.mzFile = new WeakReference<>(this.mzFile);
			Intent intent = new Intent(context, MozzoFullscreenRealVideo.class);
			context.startActivity(intent);
		}
		else if(plateforme.equals("YouTube"))
		{
			// Tries the installed YouTube app through the vnd.youtube scheme and returns on
			// success. If startActivity throws, for instance because no app handles the scheme,
			// control falls through to the in-app full-screen player.
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + getYouTubeTagFromLink()));
				intent.putExtra("force_fullscreen", true);
				context.startActivity(intent);
				return;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			try
			{
				MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
			}
			catch(Exception e){}
			MozzoFullscreenVideo.component = new WeakReference<>(this);
			Intent intent = new Intent(context, MozzoFullscreenVideo.class);
			context.startActivity(intent);
		}
		else
		{
			// Any other platform goes straight to the in-app player after the same
			// freeUpSomeBmpSync call.
			try
			{
				MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
			}
			catch(Exception e){}
			MozzoFullscreenVideo.component = new WeakReference<>(this);
			Intent intent = new Intent(context, MozzoFullscreenVideo.class);
			context.startActivity(intent);
		}
	}
}
