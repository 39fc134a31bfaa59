/*
 * Downloads and reads paginated, tiled magazine content and its interactive layer. download
 * fetches the .mz file and, optionally, an interactivities zip over HTTP on low-priority threads,
 * then reports through MozzoMzLoadedListener. load(Context) parses the binary header into
 * MozzoPage objects with computed byte offsets, then reads published.json and pageNav.json.
 * loadAllComponents builds each page's component list, which loadComponents later prepares for
 * display. The pages list must exist, so load(Context) has to run before any per-index call;
 * jsonPages, pageNavScheme, blockedTransitions and audioPlayer are shared state that the later
 * methods read.
 */
package com.melvarex.mozzo.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.melvarex.mozzo.IAC.MozzoIAC_Button;
import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;
import com.melvarex.mozzo.IAC.MozzoIAC_DiapoGroup;
import com.melvarex.mozzo.IAC.MozzoIAC_EditGroup;
import com.melvarex.mozzo.IAC.MozzoIAC_GoToPage;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.IAC.MozzoIAComponentFactory;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoHDLoadedListener;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoNotEnoughSpaceException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoMzFile
{
	/**
	 * Set only when the content comes from a downloaded file, because the raw-resource path opens
	 * no FileInputStream; destroy closes it when it is non-null.
	 */
	public FileInputStream fileStream;
	public DataInputStream dataFileStream;
	
	public int nbPages;
	public int width;
	public int height;
	/**
	 * Tile grid size from the header; tilesPerColumn * tilesPerRow is the number of tile sizes
	 * read for each page.
	 */
	private int tilesPerColumn;
	private int tilesPerRow;
	
	/**
	 * Stays null until load(Context) runs, so every index-based method below needs load to have
	 * run first.
	 */
	private ArrayList<MozzoPage> pages;
	/**
	 * The "Pages" object of published.json. It stays null when that file is absent or hasIAs is
	 * false, and loadAllComponents clears it after one use.
	 */
	private JSONObject jsonPages;
	
	public static final Object lockMZFile = new Object();
	
	public String contentId;
	/**
	 * -1 means the content is the downloaded file contentId + ".mz"; any other value makes
	 * openMZFile read that raw resource instead.
	 */
	public int rawResId = -1;
	
	public String domain;
	public String name;
	public String date;

	/**
	 * Decides whether load(Context) also reads published.json and pageNav.json; the download
	 * constructor keeps the default of true.
	 */
	public boolean hasIAs = true;

	/**
	 * Each inner list is one column holding page indexes in vertical order. Null means navigation
	 * is linear, and getColumnForPage and getPageInScheme read it without a null check.
	 */
	public ArrayList<ArrayList<Integer>> pageNavScheme = null;
	/**
	 * 1 gives up/down arrow buttons and 2 gives one numbered button per page of the column; any
	 * other value adds no navigation buttons.
	 */
	public int buttonStyle = 0;
	/**
	 * Everything but its last four characters is used as the folder prefix for button images, e.g.
	 * "nav.zip" gives "nav/slide_up.png".
	 */
	public String buttonFile = "";
	public int navArrowWidth;
	public int navArrowHeight;
	public int navArrowUpX;
	public int navArrowUpY;
	public int navArrowDownX;
	public int navArrowDownY;

	public int navNumberWidth;
	public int navNumberHeight;
	public int navNumberX;
	public int navNumberY;
	
	/**
	 * Triples [pageA, pageB, direction] as read by isBlockedTransition; null when pageNav.json
	 * lists none.
	 */
	public ArrayList<ArrayList<Integer>> blockedTransitions;
	
	public String audioFile;
	public boolean audioFileLoop;
	/**
	 * A percentage with a default of 100; playAudio divides it by 100 for MediaPlayer.setVolume.
	 */
	public int audioFileVolume;
	public MediaPlayer audioPlayer = null;
	
	/**
	 * Builds downloadable content; rawResId stays -1 and hasIAs stays true.
	 */
	public MozzoMzFile(String contentId, String domain, String name, String date)
	{
		this.contentId = contentId;
		fileStream = null;

		pages = null;
		
		this.domain = domain;
		this.name = name;
		this.date = date;
	}
	
	/**
	 * Builds content bundled as a raw resource, so download is not needed before load.
	 */
	public MozzoMzFile(int resId, boolean hasIAs)
	{
		this.rawResId = resId;
		this.hasIAs = hasIAs;
	}

	/**
	 * Downloads the .mz file only when it is not already on disk, then chains to
	 * downloadInteractivies or reports success. Listener callbacks run on the worker thread
	 * whenever a download happens, and context must be an Activity for the out-of-space dialog.
	 */
	public void download(final ProgressDialog prog, final Context context, final MozzoMzLoadedListener loadListener, final boolean loadIA)
	{
		// The one-argument lookup only locates the file; a null or missing result starts the
		// download.
		final File checkMZ = MozzoFileProxy.getFile(contentId +".mz");
		if (checkMZ == null || !checkMZ.exists())
		{
			Thread downloadThread = new Thread() {
				public void run()
				{
					final DefaultHttpClient httpClient = new DefaultHttpClient();
					final HttpGet request = new HttpGet("http://" + domain +"/"+ contentId + ".mz");
					HttpResponse response;
					try {
						response = httpClient.execute(request);
						final int responseCode = response.getStatusLine().getStatusCode();
						// A non-200 status is turned into an IOException, so it takes the same
						// error path as a network failure.
						if(responseCode != 200)
							throw new IOException("Error");

						InputStream in = response.getEntity().getContent();
						try 
						{
							// Passing the expected length lets the proxy throw
							// MozzoNotEnoughSpaceException before any bytes are written.
							final File file = MozzoFileProxy.getFile(contentId +".mz", response.getEntity().getContentLength());
							final FileOutputStream mzFile = new FileOutputStream(file);
							
							final byte[] buffer = new byte[4096];
							int len;
							long total = 0;
							// Progress is a percentage held in long arithmetic, so total*100
							// cannot overflow: 1,000,000 of 2,500,000 bytes gives 40. A length of
							// zero or less (unknown) switches the dialog to indeterminate.
							final long max = response.getEntity().getContentLength();
							
							if(max > 0)
							{
								prog.setIndeterminate(false);
							}
							else
								prog.setIndeterminate(true);

							// read returns -1 at end of stream, so the > 0 test ends the loop
							// there.
							while((len = in.read(buffer, 0, 4096)) > 0)
							{
								mzFile.write(buffer, 0, len);
								total += len;

								if(max > 0)
									prog.setProgress((int)((total*100)/max));

							}
							
							mzFile.close();
						}
						catch (MozzoNotEnoughSpaceException nse)
						{
							Log.e("MOZZO", "MozzoNotEnoughSpaceException caught while downloading mz file", nse);
							// On this path the listener gets no callback; the dialog, shown on the
							// UI thread because this code runs on the worker, is the only report.
							prog.cancel();
							((Activity)context).runOnUiThread(new Runnable() {
								public void run() {
									((Activity)context).showDialog(MozzoConsts.DIAG_NOT_ENOUGH_SPACE_MZ);
								}
							});
							return;
						}
						finally
						{
							// Runs on every path, including the early return above, so the
							// response stream is always closed.
							in.close();
						}
					} catch(ClientProtocolException e)
					{
						Log.e("MOZZO", "ClientProtocolException caught while downloading mz file", e);
						loadListener.onMzLoadError(true);
						return; 
					} catch (IOException e)
					{
						Log.e("MOZZO", "IOException caught while downloading mz file", e);
						// a file cut short must not pass for the content next time
						checkMZ.delete();
						loadListener.onMzLoadError(true);
						return;
					}
					
					// Reached only after a full download; the zip step is skipped when the caller
					// did not ask for interactivities.
					if(loadIA)
						downloadInteractivies(prog, context, loadListener);
					else
						loadListener.onMzLoaded(MozzoMzFile.this);
				}
			};
			

			downloadThread.setPriority(Thread.MIN_PRIORITY);
			downloadThread.start();
		}
		else if(loadIA)
			downloadInteractivies(prog, context, loadListener);
		else
			loadListener.onMzLoaded(this);
	}
	
	/**
	 * Always downloads contentId + "_1.zip" from the fixed public contents path, even if a copy
	 * already exists. It saves the zip with the same progress handling as download, then cancels
	 * the dialog and calls onMzLoaded. Unlike download, an out-of-space failure here is reported
	 * through onMzLoadError.
	 */
	public void downloadInteractivies(final ProgressDialog prog, final Context context, final MozzoMzLoadedListener loadListener)
	{
		Thread downloadThread = new Thread() {
			public void run()
			{
				final DefaultHttpClient httpClient = new DefaultHttpClient();
				final HttpGet request = new HttpGet("http://" + domain +"/MozzoMagV2/Contents/Publics/"+ contentId + "_1.zip");
				HttpResponse response;
				try {
					response = httpClient.execute(request);
					if(response.getStatusLine().getStatusCode() != 200)
						throw new IOException("Error");
					InputStream in = response.getEntity().getContent();
					try 
					{
						final File file = MozzoFileProxy.getFile(contentId +"_1.zip", response.getEntity().getContentLength());
						final FileOutputStream iasFile = new FileOutputStream(file);
						
						final byte[] buffer = new byte[4096];
						int len;
						long total = 0;
						final long max = response.getEntity().getContentLength();
						
						if(max > 0)
						{
							prog.setIndeterminate(false);
						}
						else
							prog.setIndeterminate(true);
						
						while((len = in.read(buffer, 0, 4096)) > 0)
						{
							iasFile.write(buffer, 0, len);
							total += len;

							if(max > 0)
								prog.setProgress((int)((total*100)/max));
							
						}
						
						iasFile.close();
					}
					catch (MozzoNotEnoughSpaceException e)
					{
						Log.e("MOZZO", "MozzoNotEnoughSpaceException caught while downloading interactivities", e);
						loadListener.onMzLoadError(true);
						return;
					}
					finally
					{
						in.close();
					}
				} catch(ClientProtocolException e)
				{
					Log.e("MOZZO", "ClientProtocolException caught while downloading interactivities", e);
					loadListener.onMzLoadError(true);
					return;
				} catch (IOException e)
				{
					Log.e("MOZZO", "IOException caught while downloading interactivities", e);
					loadListener.onMzLoadError(true);
					return;
				}
				
				prog.cancel();
				loadListener.onMzLoaded(MozzoMzFile.this);
			}
		};
		

		downloadThread.setPriority(Thread.MIN_PRIORITY);
		downloadThread.start();
	}

	/**
	 * Opens the raw resource or the downloaded file as a DataInputStream positioned at the header,
	 * and marks that position so a reset can return to it on streams that support marking.
	 */
	public void openMZFile(Context context) throws FileNotFoundException
	{
		if(rawResId != -1)
		{
			dataFileStream = new DataInputStream(context.getResources().openRawResource(rawResId));
			dataFileStream.mark(0);
		}
		else
		{
			File file = MozzoFileProxy.getFile(contentId +".mz");
			fileStream = new FileInputStream(file);
			this.dataFileStream = new DataInputStream(this.fileStream);
			this.dataFileStream.mark(0);
		}
	}
	
	/**
	 * The header is five big-endian ints: nbPages, width, height, tilesPerRow, tilesPerColumn.
	 * Next, for each page, come its tile sizes followed by its tb and mtb sizes, four bytes each.
	 * Data starts after this table: the tiles and tb block of each page in order, then every
	 * page's mtb block. A JSONException from loadInteractivities reaches the caller without
	 * passing through the logging catches.
	 */
	public void load(Context context) throws IOException, FileNotFoundException, JSONException
	{
		try
		{
			this.openMZFile(context);
			
			this.nbPages = dataFileStream.readInt();
			this.width = dataFileStream.readInt();
			this.height = dataFileStream.readInt();
			this.tilesPerRow = dataFileStream.readInt();
			this.tilesPerColumn = dataFileStream.readInt();
			
			// Negative counts are rejected before they can drive the loops below or the offset
			// arithmetic.
			if(this.nbPages < 0 || this.tilesPerColumn < 0 || this.tilesPerRow < 0)
				throw new IOException("Invalid mz header");
			
			// The product is taken in long so a huge grid is detected instead of wrapping.
			long tilesPerPage = (long)this.tilesPerColumn * this.tilesPerRow;
			if(tilesPerPage > Integer.MAX_VALUE)
				throw new IOException("Invalid mz header");
			
			// Makes 20 + nbPages*(tiles+2)*4 fit in an int, by rearranging that bound as tiles+2
			// <= (MAX-20)/4/nbPages. Integer division only tightens it, and the nbPages > 0 guard
			// avoids dividing by zero.
			if(this.nbPages > 0 && tilesPerPage + 2 > (Integer.MAX_VALUE - 4L*5) / 4 / this.nbPages)
				throw new IOException("Invalid mz header");
			
			// The table size, which is where the first tile starts. With 3 pages of 2x2 tiles it
			// is 20 + 3*4*4 + 3*2*4 = 92.
			int offset = 4*5 + this.nbPages * this.tilesPerColumn * this.tilesPerRow * 4 + this.nbPages * 2 * 4;
			
			this.pages = new ArrayList<MozzoPage>();

			for(int i=0; i<nbPages; i++)
			{			
				MozzoPage page = new MozzoPage(offset, this.width, this.height, this.tilesPerColumn, this.tilesPerRow);
				
				for(int j=0; j<this.tilesPerColumn * this.tilesPerRow; j++)
				{
					int tileSize = this.dataFileStream.readInt();
					// The tile's position is stored relative to the page's hd_offset, while offset
					// itself stays absolute.
					MozzoTile tile = new MozzoTile(offset - page.hd_offset, tileSize);
					offset = addToOffset(offset, tileSize);
					
					page.addTile(tile);
				}
				
				page.tb_offset = offset;
				page.tb_size = this.dataFileStream.readInt();
				offset = addToOffset(offset, page.tb_size);
				
				page.mtb_size = this.dataFileStream.readInt();
				this.pages.add(page);
			}
			
			// A second pass is needed because the mtb blocks start only after every page's tiles
			// and tb block, a point known only once the first pass ends.
			for(MozzoPage page: this.pages)
			{
				page.mtb_offset = offset;
				offset = addToOffset(offset, page.mtb_size);
			}
		} catch (FileNotFoundException e)
		{
			Log.e("MOZZO", "FileNotFoundException caught while loading mz file", e);
			throw e;
		} catch (IOException e)
		{
			Log.e("MOZZO", "IOException caught while loading mz file", e);
			throw e;
		}
		
		// Runs only after the binary parse succeeded, since any IOException above has already left
		// the method.
		if(hasIAs)
		{
			this.loadInteractivities(context);
			this.loadNavScheme(context);
		}
	}
	
	/**
	 * Adds a block size to a running offset, throwing for negative sizes or an int overflow. For
	 * example, offset 2,147,483,000 plus size 1000 exceeds Integer.MAX_VALUE and throws.
	 */
	private static int addToOffset(int offset, int size) throws IOException
	{
		if(size < 0 || offset > Integer.MAX_VALUE - size)
			throw new IOException("Invalid mz file");
		return offset + size;
	}
	
	/**
	 * With no pageNav.json, pageNavScheme stays null and navigation is linear. Once the file
	 * exists, pageNavScheme is non-null even if parsing fails, and errors are only printed.
	 * Columns added before the failure stay in place, and button settings keep their earlier
	 * values.
	 */
	private void loadNavScheme(Context context)
	{
		final File schemeFile = MozzoFileProxy.getFile("pageNav.json", contentId);
		
		if(schemeFile.exists())
		{
			pageNavScheme = new ArrayList<ArrayList<Integer>>();
			
			try
			{
				BufferedReader jsonFileReader = new BufferedReader(new InputStreamReader(new FileInputStream(schemeFile), "ISO-8859-1"));
				String line;
				StringBuilder sbuilder = new StringBuilder();
				
				// Lines are joined without separators, which is harmless for JSON because line
				// breaks there are only whitespace.
				while((line = jsonFileReader.readLine()) != null)
				{
					sbuilder.append(line);
				}
				
				jsonFileReader.close();
				
				JSONObject jsonRoot = new JSONObject(sbuilder.toString());
				JSONArray jsonScheme = jsonRoot.getJSONArray("Scheme");
				
				for(int i=0; i<jsonScheme.length(); i++)
				{
					JSONArray jsonCurrentColumn = jsonScheme.getJSONArray(i);
					ArrayList<Integer> currentColumn = new ArrayList<Integer>();
					
					for(int j=0; j<jsonCurrentColumn.length(); j++)
					{
						currentColumn.add(new Integer(jsonCurrentColumn.getInt(j)));
					}
					
					pageNavScheme.add(currentColumn);
				}
				
				// optJSONArray gives null when the key is absent; the list is created only for a
				// non-empty array, so blockedTransitions stays null otherwise.
				JSONArray jsonBlockedTransitions = jsonRoot.optJSONArray("BlockedTransitions");
				blockedTransitions = null;
				
				if(jsonBlockedTransitions != null)
				{
					if(jsonBlockedTransitions.length() > 0)
						blockedTransitions = new ArrayList<ArrayList<Integer>>();
					
					for(int i=0; i<jsonBlockedTransitions.length(); i++)
					{
						// Each entry needs at least three ints; a shorter one makes getInt throw
						// into the outer catch and stops all later parsing.
						JSONArray jsonBlockedTransition = jsonBlockedTransitions.getJSONArray(i);
						ArrayList<Integer> blockedTransition = new ArrayList<Integer>();
						
						blockedTransition.add(jsonBlockedTransition.getInt(0));
						blockedTransition.add(jsonBlockedTransition.getInt(1));
						blockedTransition.add(jsonBlockedTransition.getInt(2));
						
						blockedTransitions.add(blockedTransition);
					}
				}
				
				// Buttons
				buttonStyle = jsonRoot.getInt("ButtonStyle");
				// Both keys are required, and a missing one ends parsing before any button
				// geometry is read.
				buttonFile = jsonRoot.getString("ButtonFile");
	
				if(buttonStyle == 1)
				{
					navArrowWidth = jsonRoot.getInt("ArrowWidth");
					navArrowHeight = jsonRoot.getInt("ArrowHeight");
					navArrowUpX = jsonRoot.getInt("ArrowUpX");
					navArrowUpY = jsonRoot.getInt("ArrowUpY");
					navArrowDownX = jsonRoot.getInt("ArrowDownX");
					navArrowDownY = jsonRoot.getInt("ArrowDownY");
				}
				else if(buttonStyle == 2)
				{
					navNumberWidth = jsonRoot.getInt("NumberWidth");
					navNumberHeight = jsonRoot.getInt("NumberHeight");
					navNumberX = jsonRoot.getInt("NumberX");
					navNumberY = jsonRoot.getInt("NumberY");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads published.json when present. AudioFile, AudioFileLoop and AudioVolume are optional,
	 * because the getters throw when a key is missing or mistyped; they fall back to null, false
	 * and 100. "Pages" is required, and its JSONException propagates out of load.
	 */
	private void loadInteractivities(Context context) throws JSONException, IOException
	{
		File interactivitiesFile = MozzoFileProxy.getFile("published.json", contentId);
		
		if(interactivitiesFile.exists())
		{
			try
			{
				BufferedReader jsonFileReader = new BufferedReader(new InputStreamReader(new FileInputStream(interactivitiesFile), "ISO-8859-1"));
				String line;
				StringBuilder sbuilder = new StringBuilder();
				
				while((line = jsonFileReader.readLine()) != null)
				{
					sbuilder.append(line);
				}
				
				jsonFileReader.close();
				
				try
				{
					JSONObject publishedJSONRoot = new JSONObject(sbuilder.toString());
					
					try
					{
						audioFile = publishedJSONRoot.getString("AudioFile");
					}
					catch(Exception e)
					{
						audioFile = null;
					}
					
					try
					{
						audioFileLoop = publishedJSONRoot.getBoolean("AudioFileLoop");
					}
					catch(Exception e)
					{
						audioFileLoop = false;
					}
					
					try
					{
						audioFileVolume = publishedJSONRoot.getInt("AudioVolume");
					}
					catch(Exception e)
					{
						audioFileVolume = 100;
					}
					
					jsonPages = publishedJSONRoot.getJSONObject("Pages");
				}
				catch(JSONException e)
				{
					Log.e("MOZZO", "JSON Exception caught while loading interactivities", e);
					throw e;
				}
			}
			catch(IOException e)
			{
				Log.e("MOZZO", "IOException caught while loading interactivities", e);
				throw e;
			}
		}
	}
	
	/**
	 * For each page, instantiates its JSON components, links slideshow groups and edit groups, and
	 * adds scheme navigation buttons. It then marks the components named by buttons, and stores
	 * the list on the page. Because jsonPages is cleared at the end, a second call yields pages
	 * with navigation buttons only.
	 */
	public void loadAllComponents(Context context, MozzoMagView magView) throws JSONException
	{
		int i_end = this.pages.size();
		
		for(int i=0; i<i_end; i++)
		{
			ArrayList<MozzoIAComponent> result = new ArrayList<MozzoIAComponent>();
			
			if(jsonPages != null)
			{
				// Page keys are zero-padded to three digits: 7 gives "007", 42 gives "042", and
				// 1000 stays "1000".
				String pageName = ((i < 10) ? "00" : ((i < 100) ? "0" : "")) + Integer.toString(i);
				
				try
				{
					JSONObject pageJSONObj = jsonPages.getJSONObject(pageName);
					JSONArray components = pageJSONObj.getJSONArray("Components");
					
					int j_end = components.length();
					for(int j=0; j<j_end; j++)
					{
						MozzoIAComponent component = MozzoIAComponentFactory.instanciate(context, components.getJSONObject(j), this, this.pages.get(i), magView, i);
						
						if(component != null)
							result.add(component);
					}
					
				}
				catch (JSONException e)
				{
				}
			}
			
			// Group all diapos
			Iterator<MozzoIAComponent> c = result.iterator();
			MozzoIAComponent currentComponent;
			ArrayList<MozzoIAC_DiapoGroup> diapoGroups = new ArrayList<MozzoIAC_DiapoGroup>();
			
			while(c.hasNext())
			{
				currentComponent = c.next();
				if(MozzoIAC_Diapo.class.isInstance(currentComponent))
				{
					MozzoIAC_Diapo currentDiapo = (MozzoIAC_Diapo)currentComponent;
					
					// A group is looked up by the diapo's own name, so a diapo already pulled into
					// a group reuses it. Otherwise a new group is built from the first diapo
					// matching each linked name. getString can throw a JSONException out of this
					// method.
					if(currentDiapo.diapoLinkedName != null && currentDiapo.diapoLinkedName.length() > 0)
					{
						boolean found = false;
						Iterator<MozzoIAC_DiapoGroup> groupIterator = diapoGroups.iterator();
						
						while(groupIterator.hasNext())
						{
							MozzoIAC_DiapoGroup currentGroup = groupIterator.next();
							found = currentGroup.hasDiapoWithName(currentComponent.name);
							
							if(found)
							{
								currentDiapo.group = currentGroup;
								break;
							}
						}
						
						if(!found)
						{
							int j;
							MozzoIAC_DiapoGroup group = new MozzoIAC_DiapoGroup();
							
							for(j=0; j < currentDiapo.diapoLinkedName.length(); j++)
							{
								Iterator<MozzoIAComponent> cIterator = result.iterator();
								MozzoIAComponent currentLinkedComponent;
								
								while(cIterator.hasNext())
								{
									currentLinkedComponent = cIterator.next();
									if(MozzoIAC_Diapo.class.isInstance(currentLinkedComponent) && currentLinkedComponent.name.equals(currentDiapo.diapoLinkedName.getString(j)))
									{
										group.diaporamas.add((MozzoIAC_Diapo) currentLinkedComponent);
										break;
									}
								}
							}
							
							// The names are cleared once the group exists. The diapo joins its own
							// group only if its name is in its list.
							currentDiapo.diapoLinkedName = null;
							currentDiapo.group = group;
							diapoGroups.add(group);
						}
						
					}
				}
				else if(MozzoIAC_EditGroup.class.isInstance(currentComponent))
				{
					MozzoIAC_EditGroup editGroup = (MozzoIAC_EditGroup)currentComponent;
					// Receives the whole page list, so edit groups can refer to any component on
					// the same page.
					editGroup.linkToComponents(result);
				}
			}
			
			// Buttons are added only in slide mode, and only for pages in the scheme whose column
			// holds more than one page. Appended last, they get the highest layers in
			// loadComponents.
			if(pageNavScheme != null && magView.slideMode && this.getColumnForPage(i) >= 0)
			{
				int columnIndex = this.getColumnForPage(i);
				ArrayList<Integer> column = pageNavScheme.get(columnIndex);
				int posInColumn = this.getPageIndexInColumn(i);
				
				if(column.size() > 1)
				{
					if(buttonStyle == 1)
					{
						int k = posInColumn;
						int dstPageDest;
						String imgName;
						
						if(k > 0)
						{
							dstPageDest = column.get(k-1);
							// buttonFile needs at least four characters, or substring throws
							// StringIndexOutOfBoundsException.
							imgName = buttonFile.substring(0, buttonFile.length() - 4) + "/slide_up.png";
							result.add(new MozzoIAC_GoToPage(context, dstPageDest, imgName, navArrowUpX, navArrowUpY, navArrowWidth, navArrowHeight, this));
						}
						
						if(k+1 < column.size())
						{
							dstPageDest = column.get(k+1);
							imgName = buttonFile.substring(0, buttonFile.length() - 4) + "/slide_down.png";
							result.add(new MozzoIAC_GoToPage(context, dstPageDest, imgName, navArrowDownX, navArrowDownY, navArrowWidth, navArrowHeight, this));
						}
					}
					else if(buttonStyle == 2)
					{
						// Buttons stack downward from navNumberY by navNumberHeight. For column
						// [4,5,6] on page 5 this gives slide1.png to page 4, slide2_s.png with
						// target -1, then slide3.png to page 6.
						int currentY = navNumberY;
						
						for(int k=0; k<column.size(); k++)
						{
							String imgName = "";
							int dstPageDest = column.get(k);
							
							if(posInColumn == k)
							{
								dstPageDest = -1;
								imgName = buttonFile.substring(0, buttonFile.length() - 4) + "/slide" + (k+1) + "_s.png";
							}
							else
							{
								imgName = buttonFile.substring(0, buttonFile.length() - 4) + "/slide" + (k+1) + ".png";
							}
							
							result.add(new MozzoIAC_GoToPage(context, dstPageDest, imgName, navNumberX, currentY, navNumberWidth, navNumberHeight, this));
							currentY += navNumberHeight;
						}
					}
				}
			}
			
			this.pages.get(i).components = result;
			
			// Create links between buttons & pictos
			if (result.size()!=0)
			{
				Iterator<MozzoIAComponent> k = result.iterator();
				MozzoIAComponent currentCmpt;
				MozzoIAC_Button button;
				
				while(k.hasNext())
				{
					currentCmpt = k.next();
					// An exact class match, so subclasses of MozzoIAC_Button do not mark their
					// linked components.
					if(currentCmpt.getClass() == MozzoIAC_Button.class)
					{
						button = (MozzoIAC_Button) currentCmpt;
						
						Iterator<String> m = button.linkedComponents.iterator();
						String currentName;
						MozzoIAComponent destComponent;
						
						while(m.hasNext())
						{
							currentName = m.next();
							
							Iterator<MozzoIAComponent> l = result.iterator();
							
							while(l.hasNext())
							{
								destComponent = l.next();
								
								// Only the first component with a matching name is marked, and
								// navigation buttons added above can match too.
								if(destComponent.name.equals(currentName))
								{
									destComponent.activateWithPicto = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		jsonPages = null;
	}
	
	/**
	 * Returns the page's own stored list, not a copy, after initializing each component with its
	 * list position as layer. It returns null for a bad index or before loadAllComponents has run.
	 */
	public ArrayList<MozzoIAComponent> loadComponents(int index, Context context, MozzoMagView magView)
	{
		if(index < 0 || index >= this.pages.size())
			return null;
		
		ArrayList<MozzoIAComponent> result = this.pages.get(index).components;
		if(result == null)
			return null;
		
		Iterator<MozzoIAComponent> i = result.iterator();
		MozzoIAComponent currentComponent;
		
		int nLayer = 0;
		while(i.hasNext())
		{
			currentComponent = i.next();
			currentComponent.initializeForView(this.pages.get(index), magView, nLayer);
			nLayer++;
		}
		return result;
	}
	
	public void loadHD(int index, MozzoHDLoadedListener listener)
	{
		// Out-of-range indexes are ignored silently here and in the load, unload and unloadHD
		// delegates below.
		if(index < 0 || index >= this.pages.size())
			return;
		
		this.pages.get(index).loadHD(listener);
	}

	public void load(int index) throws IOException
	{
		if(index < 0 || index >= this.pages.size())
			return;
		
		this.pages.get(index).load();
	}
	
	public void unload(int index)
	{
		if(index < 0 || index >= this.pages.size())
			return;
		
		this.pages.get(index).unload();
	}
	
	public void unloadHD(int index)
	{
		if(index < 0 || index >= this.pages.size())
			return;
		
		this.pages.get(index).unloadHD();
	}
	
	/**
	 * Returns null rather than throwing for an index outside the loaded pages.
	 */
	public MozzoPage getPage(int index)
	{
		if(index < 0 || index >= this.pages.size())
			return null;
		
		return this.pages.get(index);
	}
	
	/**
	 * Releases the audio player, unloads every page and closes the downloaded file stream; a close
	 * failure is only logged. The last call purges shared state in the MozzoBitmapManager
	 * singleton.
	 */
	public void destroy()
	{
		if(audioPlayer != null)
		{
			audioPlayer.reset();
			audioPlayer.release();
			audioPlayer = null;
		}
		
		if(this.pages != null)
		{
			Iterator<MozzoPage> i = this.pages.iterator();
			MozzoPage page;
			
			while(i.hasNext())
			{
				page = i.next();
				page.unload();
			}
		}
		
		try
		{
			if(fileStream != null)
				fileStream.close();
		}
		catch(IOException e)
		{
			Log.e("MOZZO", "IOException caught while closing mz file stream", e);
		}
		MozzoBitmapManager.instance.purgeMZ_Zip();
	}
	
	/**
	 * Returns the index of the first column containing page, or -1 if none does. With scheme
	 * [[0],[1,2,3],[4]], page 2 gives 1. pageNavScheme must be non-null.
	 */
	public int getColumnForPage(int page)
	{
		int result = -1;
		
		Iterator<ArrayList<Integer>> i = pageNavScheme.iterator();
		Iterator<Integer> j;
		
		while(i.hasNext())
		{
			ArrayList<Integer> currentColumn = i.next();
			j = currentColumn.iterator();
			
			while(j.hasNext())
			{
				if(j.next().intValue() == page)
				{
					result = pageNavScheme.indexOf(currentColumn);
					break;
				}
			}
			
			if(result != -1)
				break;
		}
		
		return result;
	}
	
	/**
	 * The position of page inside its column, or -1 when it is not in the scheme; with the scheme
	 * above, page 3 gives 2.
	 */
	public int getPageIndexInColumn(int page)
	{
		int result = -1;
		int columnIndex = this.getColumnForPage(page);
		
		if(columnIndex != -1)
		{
			ArrayList<Integer> column = pageNavScheme.get(columnIndex);
			Iterator<Integer> i = column.iterator();
			Integer pageNum;

			while(i.hasNext())
			{
				pageNum = i.next();
				if(pageNum.intValue() == page)
				{
					result = column.indexOf(pageNum);
					break;
				}
			}
		}

		return result;
	}
	
	/**
	 * Returns -1 for any row or column outside the scheme, which lets callers step past either end
	 * without their own checks.
	 */
	public int getPageInScheme(int row, int col)
	{
		int result = -1;
		
		if(col >= 0 && col < pageNavScheme.size())
		{
			ArrayList<Integer> column = pageNavScheme.get(col);
			
			if(row >= 0 && row < column.size())
				result = column.get(row);
		}
		
		return result;
	}
	
	/**
	 * Only the first triple that joins the two pages is consulted. Direction 2 blocks both ways, 1
	 * blocks pageA to pageB, and 0 blocks pageB to pageA. With [3,4,1], going 3 to 4 is blocked
	 * but 4 to 3 is allowed.
	 */
	public boolean isBlockedTransition(int src, int dst)
	{
		boolean bResult = false;
		
		if(blockedTransitions != null)
		{
			Iterator<ArrayList<Integer>> i = blockedTransitions.iterator();
			ArrayList<Integer> blockedTransition;
			
			while(i.hasNext())
			{
				blockedTransition = i.next();
				if( (blockedTransition.get(0).intValue() == src && blockedTransition.get(1).intValue() == dst) ||
				   	(blockedTransition.get(1).intValue() == src && blockedTransition.get(0).intValue() == dst) )
				{
					// Found
					int direction = blockedTransition.get(2).intValue();
					
					if(direction == 2 || (direction == 1 && blockedTransition.get(0).intValue() == src) || (direction == 0 && blockedTransition.get(1).intValue() == src))
						bResult = true;

					break;
				}
			}
		}
		
		return bResult;
	}
	
	/**
	 * Maps a swipe to a target page, or -1 when the swipe leads outside the pages or into a
	 * blocked transition.
	 */
	public int getPageIndexForDirection(int direction, int fromPage, int pagePerScreen, int lastPage)
	{
		int result = -1;
		
		if(pageNavScheme != null)
		{
			int currentColumn = this.getColumnForPage(fromPage);
			int pageIndexInColumn = this.getPageIndexInColumn(fromPage);
			
			// left: next column, right: previous column, up: next page in column, down: previous page in column
			if(direction == MozzoGestureFilter.SWIPE_LEFT)
			{
				int lastPageColumnIndex = this.getColumnForPage(lastPage);
				
				// A sideways swipe goes back to lastPage when it lies in the target column, and
				// otherwise to that column's top. With scheme [[0],[1,2,3],[4]], a right swipe
				// from 4 with lastPage 2 returns 2, but with lastPage 0 it returns 1.
				if(lastPageColumnIndex != -1 && lastPageColumnIndex == currentColumn + 1)
					result = lastPage;
				else
					result = this.getPageInScheme(0, currentColumn+1);
			}
			else if(direction == MozzoGestureFilter.SWIPE_RIGHT)
			{
				int lastPageColumnIndex = this.getColumnForPage(lastPage);
				
				if(lastPageColumnIndex != -1 && lastPageColumnIndex == currentColumn - 1)
					result = lastPage;
				else
					result = this.getPageInScheme(0, currentColumn-1);
			}
			else if(direction == MozzoGestureFilter.SWIPE_UP)
			{
				result = this.getPageInScheme(pageIndexInColumn+1, currentColumn);
			}
			else if(direction == MozzoGestureFilter.SWIPE_DOWN)
			{
				result = this.getPageInScheme(pageIndexInColumn-1, currentColumn);
			}
		}
		else
		{
			// Without a scheme only left and right swipes move. Two pages per screen step by
			// spread: left from 1 gives 3 and from 2 gives 3, while right from 4 gives 2 and from
			// 3 gives 2.
			if(direction == MozzoGestureFilter.SWIPE_LEFT)
			{
				if(pagePerScreen == 1)
					result = fromPage+1;
				else
					result = fromPage+1 + ((fromPage & 1) == 1 ? 1 : 0);
			}
			else if(direction == MozzoGestureFilter.SWIPE_RIGHT)
			{
				if(pagePerScreen == 1)
					result = fromPage-1;
				else
					result = fromPage-1 - ((fromPage & 1) == 0 ? 1 : 0);
			}
		}
		
		if(result >= 0 && result < this.nbPages)
		{
			if(this.isBlockedTransition(fromPage, result))
				result = -1;
		}
		else
			result = -1;
		
		return result;
	}

	/**
	 * Starts the background audio again from the beginning by rebuilding the player.
	 */
	public void resume()
	{
		playAudio();
	}
	
	/**
	 * Synchronized with muteBackAudio so the shared player is not replaced while being toggled.
	 * Any earlier player is released first. The file comes from the content's folder, and volume
	 * 60 becomes 0.6. prepare blocks, and any failure releases the player and leaves audioPlayer
	 * null.
	 */
	public synchronized void playAudio()
	{
		if(audioFile == null || audioFile.length() == 0)
			return;
		
		if(audioPlayer != null)
		{
			audioPlayer.stop();
			audioPlayer.reset();
			audioPlayer.release();
			audioPlayer = null;
		}
		
		audioPlayer = new MediaPlayer();
		File file = MozzoFileProxy.getFile(audioFile, contentId);
		
		try
		{
			audioPlayer.setVolume(audioFileVolume/100.0f, audioFileVolume/100.0f);
			audioPlayer.setDataSource(file.getAbsolutePath());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			audioPlayer.release();
			audioPlayer = null;
			return;
		}
		
		audioPlayer.setLooping(audioFileLoop);
		
		try
		{
			audioPlayer.prepare();
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
			audioPlayer.release();
			audioPlayer = null;
			return;
		} catch (IOException e)
		{
			e.printStackTrace();
			audioPlayer.release();
			audioPlayer = null;
			return;
		}
		
		audioPlayer.start();
	}
	/**
	 * A toggle: pauses a playing player and resumes a paused one. It does nothing when no player
	 * exists.
	 */
	public synchronized void muteBackAudio()
	{
		if (audioPlayer!=null)
		{
			if (audioPlayer.isPlaying())
				audioPlayer.pause();
			else
				audioPlayer.start();
		}
	}
	
}
