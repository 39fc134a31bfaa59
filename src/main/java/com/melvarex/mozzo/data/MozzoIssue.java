/*
 * Holds the catalogue data and download progress of one issue, and fetches its cover. An issue is
 * built either from loose catalogue fields, which also set ownership and the page modes, or from a
 * JSON array of id, name and date. downloadCover copies domain plus contentId plus ".png" over
 * HTTP into a file from MozzoFileProxy, then calls the listener. The two up-to-date checks compare
 * such local files against remoteCoverDateTime. The length fields start at -1 and feed the
 * progress getters, which return fractions and a page number.
 */
package com.melvarex.mozzo.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoNotEnoughSpaceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class MozzoIssue
{	
	public String	contentId	= "";
	public String	name		= "";
	public String	publicationDate = "";
	public String	periodicity;
	public String	domain;
	public String	description;
	/**
	 * volatile so that a change made on one thread is seen by other threads without locking.
	 */
	public volatile boolean	downloading		= false;
	/**
	 * -1 marks a length not yet known; the progress getters return 0 until their total is
	 * positive.
	 */
	public long		mzFileLength	= -1;
	public long		currentMZLength	= -1;	//Downloaded portion of the mz file
	public long		iaFileLength	= -1;
	public long		currentIALength	= -1;	//Downloaded portion of the IA file
	
	public long		totalFileLength	= -1;
	public long		currentTotalLength= -1; //Total downloaded portion
	
	public int		nbPages;
	public boolean	owned			= false;
	public volatile boolean	paymentInProgress= false;
	public String	ccy;
	public float	price;
	public String	productId;
	public int		mediaBoxVer;
	public boolean	subscribed		= false;
	
	public int slideMode = 0;
	public boolean scrollMode = false;

	/**
	 * Maps currency code to price text; filled by addPrice and read by getPriceForCcy.
	 */
	public HashMap<String, String> prices = new HashMap<String, String>();
	
	public Date remoteCoverDateTime;
	
	/**
	 * Default constructor
	 */
	public MozzoIssue(){}
	
	/**
	 * Constructor
	 */
	public MozzoIssue(String title, String date, String contentId, String periodicity, String description, String owned, boolean paymentInProgress, float price, String ccy, String productId, int mediaBoxVer, String onePageMode, String flipPageMode, String domain, Date remoteCoverDateTime)
	{
		this.contentId = contentId;
		this.name = title;
		this.publicationDate = date;
		this.periodicity = periodicity;
		this.domain = domain;
		// True only for exactly "1"; any other text, such as "0" or "true", leaves the issue not
		// owned.
		this.owned = owned.equals("1");
		this.paymentInProgress = paymentInProgress;
		this.price = price;
		this.ccy = ccy;
		this.productId = productId;
		this.mediaBoxVer = mediaBoxVer;
		this.description = description;
		this.remoteCoverDateTime = remoteCoverDateTime;
		
		// A non-numeric value throws NumberFormatException.
		if((onePageMode!=null) && !TextUtils.equals(onePageMode, ""))
		{
			slideMode = Integer.parseInt(onePageMode);
		}
		else
		{
			slideMode = 0;
		}
		
		
		if((flipPageMode!=null) && flipPageMode.length()>0)
		{
			int flippageModeInt = Integer.parseInt(flipPageMode);
			
			// Only bit 0 of the number counts: "3" turns scroll mode on and "2" leaves it off.
			if ((flippageModeInt&1)==1)	
				scrollMode = true;
			else
				scrollMode = false;
		}
		else
		{
			scrollMode = false;
		}
		
	}
	
	/*
	 * Constructor
	 */
	public MozzoIssue(JSONArray issue, String domain) throws JSONException
	{
		try
		{
			// Array positions are fixed: 0 is the id, 1 the name and 2 the date; all other fields
			// keep their defaults.
			contentId = issue.getString(0);
			name = issue.getString(1);
			publicationDate = issue.getString(2);
			this.domain = domain;
		}
		catch(JSONException e)
		{
			Log.e("MOZZO", "JSON Exception caught in constructor of MozzoIssue", e);
			// The exception is logged, then rethrown so that the caller still sees the failure.
			throw e;
		}
		
	}
	
	public String toString()
	{
		// An issue with an empty date shows as "No selection"; otherwise it shows as the name
		// followed by the date in brackets.
		if (publicationDate.equals(""))
		{
			return "No selection";
		}
		else
		{
			return name+" ["+publicationDate+"]";
		}
	}
	
	public void downloadCover(Context context, MozzoCoverLoadedListener listener) throws MozzoNotEnoughSpaceException, IOException, ClientProtocolException
	{
		DefaultHttpClient client = new DefaultHttpClient();
		// The URL is domain and contentId joined with no separator, so domain must already end
		// with whatever separator the server needs.
		HttpGet request = new HttpGet(domain+contentId+".png");
		HttpResponse response;
		
		try 
		{
			response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				InputStream is = response.getEntity().getContent();
	
				try 
				{
					// The response's content length is handed to MozzoFileProxy along with the
					// name; a MozzoNotEnoughSpaceException from here is logged and rethrown.
					File coverPathOnDisk = MozzoFileProxy.getFile(contentId+".png", response.getEntity().getContentLength());
	
					FileOutputStream output = new FileOutputStream(coverPathOnDisk);
	
					byte[] data = new byte[4096];
					int cursor = 4096;
					// Copies in 4096-byte chunks until read returns -1 at end of stream, yielding
					// the thread after each write.
					while ((cursor = is.read(data, 0, 4096)) > 0)
					{
						output.write(data, 0, cursor);
						Thread.yield();
					}
	
					output.close();
	
					// The listener is told only after the whole file is written and closed.
					listener.coverLoaded(this);
				}
				catch(MozzoNotEnoughSpaceException ex)
				{
					Log.e("MOZZO", "Not enough space to save cover.", ex);
					throw ex;
				}
				finally
				{
					is.close();
				}
			}
			else
			{
				// A non-200 status becomes an IOException carrying the code and the URL; the
				// IOException handler below logs it as well.
				throw new IOException("Error "+Integer.toString(response.getStatusLine().getStatusCode())+" : "+domain+contentId+".png");
			}
		}
		catch (ClientProtocolException e)
		{
			// ClientProtocolException is a subclass of IOException, so it has to be caught before
			// the general IOException handler.
			Log.e("MOZZO", "Client protocol exception caught while getting cover", e);
			throw e;
		}
		catch(IOException e)
		{
			Log.e("MOZZO", "IOException caught while getting cover", e);
			throw e;
		}
	}
	
	public boolean checkCoverPresentAndUpToDate(Context context)
	{
		File checkCover = MozzoFileProxy.getFile(contentId+".png");
		if(!checkCover.exists()) 
			return false;
		else
		{
			Date lastModificationDate = new Date(checkCover.lastModified());
			boolean isTheIssueCoverUpToDate = false;
			
			// The cover counts as up to date only when the remote time is strictly earlier than
			// the local file's modification time; with no remote time it counts as stale.
			if (remoteCoverDateTime != null && lastModificationDate != null)
				isTheIssueCoverUpToDate = remoteCoverDateTime.before(lastModificationDate);
			else
				isTheIssueCoverUpToDate = false;
			
			return isTheIssueCoverUpToDate;	
		}
	}
	
	public boolean isOnHDAndUpToDate(Context context)
	{
		File checkMZ = MozzoFileProxy.getFile(contentId+".mz");
		if(!checkMZ.exists()) 
			return false;
		else
		{
			Date lastModificationDate = new Date(checkMZ.lastModified());
			boolean isTheIssueMzUpToDate = false;
			
			// Unlike the cover check, a missing remote time counts the mz file as current.
			if (remoteCoverDateTime != null && lastModificationDate != null)
				isTheIssueMzUpToDate = remoteCoverDateTime.before(lastModificationDate);
			else
				isTheIssueMzUpToDate = true;
			
			return isTheIssueMzUpToDate;	
		}
		
	}
	
	
	public float getDownloadedPercent()
	{
		if(totalFileLength > 0 && currentTotalLength >=0)
		{
			// The result is a fraction, not a percentage: 250 of 1000 bytes gives 0.25.
			return (float)currentTotalLength / (float)totalFileLength;
		}

		return 0;
	}
	
	
	public float getDownloadedMZCurrentPagePercent()
	{
		if(mzFileLength > 0 && currentMZLength >=0 && nbPages>0)
		{
			// Bytes per page: 1000 bytes over 4 pages gives 250.
			int bytesPerPage = (int)(mzFileLength/nbPages);
			// This is the zero-based page the download has reached. With 250 bytes per page and
			// 600 bytes loaded it is 2, which leaves a remainder of 100 and a result of 0.4.
			int	downloadedCurrentPage = (int)(currentMZLength / bytesPerPage);
			int currentRemainder = (int)(currentMZLength-(downloadedCurrentPage*bytesPerPage));
			return (float)currentRemainder / (float)bytesPerPage;
		}

		
		
		return 0;
	}
	
	
	public int getDownloadedMZCurrentPage()
	{
		if(mzFileLength > 0 && currentMZLength >=0 && nbPages>0)
		{
			int bytesPerPage = (int)(mzFileLength/nbPages);
			int	downloadedCurrentPage = (int)(currentMZLength / bytesPerPage);
			
			// A finished download of 1000 of 1000 bytes over 4 pages gives index 4. It is pulled
			// back to 3, so the 1-based result is page 4 rather than 5.
			if(downloadedCurrentPage==nbPages)
				downloadedCurrentPage--;
			
			return downloadedCurrentPage+1;
		}
		
		return 0;
	}
	
	
	public long getIAFileLength(Context context)
	{
		File tmp = MozzoFileProxy.getFile(contentId+"_1.zip");
		// File.length returns 0 when the file does not exist.
		return tmp.length();
	}
	
	public void addPrice(String price, String ccy)
	{
		// Prices are keyed by currency, so a second price for the same currency replaces the
		// first.
		prices.put(ccy, price);	
	}
	
	public float getPriceForCcy(String currencyCode)
	{
		String priceFound = prices.get(currencyCode);
		
		// -1 means no usable price for that currency; non-numeric text throws
		// NumberFormatException.
		if (priceFound != null && priceFound.length()>0)
			return Float.parseFloat(priceFound);
		else
			return -1;
		
	}
	
	
	
}
