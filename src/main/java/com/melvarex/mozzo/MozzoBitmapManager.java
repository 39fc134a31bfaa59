/*
 * Keeps one shared cache of decoded bitmaps loaded from an MZ container, archive files, raw
 * resources, local files or URLs. Each bitmap is charged against a byte budget, estimated as four
 * bytes per pixel. Each get method ages every cached entry by one and returns a matching entry
 * locked. On a miss it measures the image's bounds, evicts unlocked entries if the budget runs
 * low, decodes the image and stores it as a new locked entry. Eviction removes the unlocked entry
 * with the highest count, and unloading clears the links that tiles, pages and mask views hold to
 * it. URL loads run on a background thread, with per-URL listeners kept in m_oCurrentDownloads;
 * every public method, and that thread, locks the singleton instance.
 */
package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.mozzo.views.MozzoMaskView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * @category Supporting Class
 * 
 * @description
 * 
 * Singleton class to manage bitmaps efficiently
 * 
 */
public class MozzoBitmapManager {
	/**
	 * Byte budget for all cached bitmaps; a load whose estimated size is at least this is refused,
	 * and eviction starts when the budget left would drop below a quarter of it (MAX_SIZE>>2).
	 */
	public int MAX_SIZE = 0;
	/**
	 * Bytes left in the budget: each load and linkToComponent subtracts the entry's
	 * uncompressedSize, and unloadImpl adds it back. It is copied from MAX_SIZE once, in the
	 * constructor.
	 */
	public int available; 
	// Only one Bitmap Manager for all contents !
	public static MozzoBitmapManager instance = new MozzoBitmapManager();
	
	/**
	 * Used to open raw resources and to reopen the MZ file, so resource and MZ loads need it set
	 * beforehand.
	 */
	public Context context;
	
	/**
	 * Container read by getFromMz and the MZ helpers; the ZIP loaders also use its contentId to
	 * locate files, so it must be set before any of them is called.
	 */
	public MozzoMzFile mzFile = null;
	
	/**
	 * Shared options for full decodes: purgeable, input-shareable pixels without dithering.
	 * Bounds-only measurements build their own options instead.
	 */
	private BitmapFactory.Options bitmapOptions;
	
	/**
	 * @description Current downloads are stored in the manager and the associated listeners
	 * When a download is finished each listener is called
	 * Access to this hashmap is synchronized on itself
	 */
	public HashMap<String, ArrayList<MozzoBitmapLoadListener>> m_oCurrentDownloads = new HashMap<String, ArrayList<MozzoBitmapLoadListener>>();

	/**
	 * Every cached entry, searched linearly by the get methods and scanned by eviction; entries
	 * made by linkToComponent are never added here.
	 */
	private ArrayList<MozzoBitmap> bitmaps = new ArrayList<MozzoBitmap>();
	
	/**
	 * Private so that instance is the only manager; MAX_SIZE is read here before anything else can
	 * change it.
	 */
	private MozzoBitmapManager(){
		available = MAX_SIZE;
		bitmapOptions= new BitmapFactory.Options();
		bitmapOptions.inDither=false;
		bitmapOptions.inPurgeable=true;
		bitmapOptions.inInputShareable = true;
	}
	
	/**
	 * @description Get a bitmap from MZ (ID stored in tile_id or cover)
	 * @param offset
	 * @param length 
	 * @param tile Can be null
	 * @return
	 */
	public synchronized MozzoBitmap getFromMz(int offset, int length, MozzoTile tile, MozzoPage page, boolean mini) throws IOException {
		// Probe read on the data stream; if it throws, the stream is rebuilt from the raw resource
		// when rawResId is not -1, otherwise from the file contentId+".mz".
		try{
			mzFile.dataFileStream.read();
		}catch (IOException e){
			if(mzFile.rawResId != -1)
				mzFile.dataFileStream = new DataInputStream(context.getResources().openRawResource(mzFile.rawResId));
			else{
				File mz_file = MozzoFileProxy.getFile(mzFile.contentId+".mz");
				mzFile.dataFileStream = new DataInputStream(new FileInputStream(mz_file));
			}
		}
		
		Iterator<MozzoBitmap> it;
		
		// Ages every entry by one; the hit below takes its own increment back, so entries not
		// asked for grow older and become eviction victims first. Example: counts 0 and 3, asking
		// for the first leaves 0 and 4.
		for(it = bitmaps.iterator(); it.hasNext();){
			MozzoBitmap cur = it.next();
			cur.count++;
		}
		
		// Looks for an MZ entry (source 1) at the same offset and returns it locked. A match whose
		// bmp is null is dropped and the search stops at once, so the iterator is never advanced
		// after the removal.
		for(it = bitmaps.iterator(); it.hasNext();){
			MozzoBitmap cur = it.next();
			if(cur.source == 1){
				if(cur.offset == offset){
					if(cur.bmp != null){
						cur.count--;
						cur.lock = true;
						return cur;
					}
					else{
						bitmaps.remove(cur);
						break;
					}
				}
			}
		}
		
		//Finally if we are here, we do not have the bitmap
		int size = getBmpSizeFromMz(offset, length);
		
		// Size comes from a bounds-only decode as width*height*4; e.g. 200x100 gives 80000 bytes,
		// refused whenever MAX_SIZE is 80000 or less.
		if (size >= MAX_SIZE) { // if bitmap >= max then return null Bitmap
			
			Log.i("MOZZO", "Not enough memory to load bitmap from MZ");
			
			return null;
		}
		
		try {
			// Evicts when the budget left after this load would be under a quarter of MAX_SIZE;
			// e.g. MAX_SIZE 4000000, available 1500000 and size 600000 leave 900000, below
			// 1000000, so freeUpSomeBmp runs.
			if (available-size < MAX_SIZE>>2)
				this.freeUpSomeBmp(-1); // Free up some bmp memory if possible
		} catch (Exception e) {
			
			Log.i("MOZZO", "Not enough memory to load bitmap from MZ");
			
			return null;
		}
		
		MozzoBitmap mozzo_bmp = new MozzoBitmap();
		// getBmpFromMz turns an OutOfMemoryError into an Exception, caught here so the caller just
		// gets null and nothing is charged to the budget.
		try{
			mozzo_bmp.source = 1;		
			mozzo_bmp.offset = offset;
			mozzo_bmp.count = 0;
			mozzo_bmp.uncompressedSize = size;
			mozzo_bmp.bmp = getBmpFromMz(offset, length);
		}catch(Exception e){
			
			Log.e("MOZZO", "Exception caught while getting bitmap from mz (probably because of an OutOfMemory)", e);
			
			return null;
		}
		
		mozzo_bmp.width = mozzo_bmp.bmp.getWidth();
		mozzo_bmp.height = mozzo_bmp.bmp.getHeight();
		
		// Links the entry both ways so that unloadImpl can clear tile.bmp, and the page's
		// mtb_bitmap or tb_bitmap picked by mini, when this bitmap is evicted.
		if(tile != null){
			mozzo_bmp.tile = tile;
			tile.bmp = mozzo_bmp;
		}
		if(page != null){
			mozzo_bmp.page = page;
			mozzo_bmp.mini = mini;
			if(mini)
				page.mtb_bitmap = mozzo_bmp;
			else
				page.tb_bitmap = mozzo_bmp;
		}	
		// New entries start locked with count 0, so eviction skips them while the lock holds.
		mozzo_bmp.lock = true;
		available -= mozzo_bmp.uncompressedSize;
		bitmaps.add(mozzo_bmp);
		return mozzo_bmp;
	}
	
	/**
	 * @description Get a bitmap from ZIP file
	 * @param url
	 * @return
	 */
	public synchronized MozzoBitmap getFromZip(String url, String archiveContentId) throws IOException{
		Iterator<MozzoBitmap> it;
		
		for(it = bitmaps.iterator(); it.hasNext();){
			MozzoBitmap cur = it.next();
			cur.count++;
		}
		
		// Same lookup as getFromMz but over source 0 entries matched on name; a match with a null
		// bmp is dropped and reloaded below.
		for(it = bitmaps.iterator(); it.hasNext();){
			MozzoBitmap cur = it.next();
			if(cur.source == 0){
				// Keyed by archive and name: each archive holds its own im-1.png.
				if(cur.name.equals(archiveContentId + "/" + url)){
					if(cur.bmp != null){
						cur.count--;
						cur.lock = true;
						return cur;
					}
					else{
						bitmaps.remove(cur);
						break;
					}
				}
			}
		}
		
		//Finally if we are here, we do not have the bitmap
		
		int size = getBmpSizeFromZip(url, archiveContentId);
		
		if (size >= MAX_SIZE) { // if bitmap >= max then return null Bitmap
			
			Log.i("MOZZO", "Not enough memory to load bitmap from ZIP");
			
			return null;
		}
		
		try {
			if (available-size < MAX_SIZE>>2)
				this.freeUpSomeBmp(-1);
		} catch (Exception e) {
			
			Log.i("MOZZO", "Not enough memory to load bitmap from ZIP");
			
			return null;
		}

		MozzoBitmap mozzo_bmp = new MozzoBitmap();

		mozzo_bmp.source = 0;		
		mozzo_bmp.name = archiveContentId + "/" + url;
		mozzo_bmp.count = 0;
		mozzo_bmp.uncompressedSize = size;
			// getBmpFromZip returns null after an OutOfMemoryError; nothing has been charged yet,
			// so returning here leaves available unchanged.
			mozzo_bmp.bmp = getBmpFromZip(url, archiveContentId);
		
			if( mozzo_bmp.bmp == null )
				return null;

			mozzo_bmp.width = mozzo_bmp.bmp.getWidth();
			mozzo_bmp.height = mozzo_bmp.bmp.getHeight();
			
		mozzo_bmp.lock = true;
		
		available -= mozzo_bmp.uncompressedSize;
		
		bitmaps.add(mozzo_bmp);
		
		return mozzo_bmp;
	}

/**
 * @description Get a bitmap from ZIP file
 * @param url
 * @return
 */
	public synchronized MozzoBitmap getFromZip(String url) throws IOException{
	
		Iterator<MozzoBitmap> it;
		
		for(it = bitmaps.iterator(); it.hasNext();){
			MozzoBitmap cur = it.next();
			cur.count++;
		}
		
		for(it = bitmaps.iterator(); it.hasNext();){
			MozzoBitmap cur = it.next();
			if(cur.source == 0){
				// Matches name against url alone, as this overload stores it; entries from the
				// two-argument overload carry the archive prefix and do not match here.
				if(cur.name.equals(url)){
					if(cur.bmp != null){
						cur.count--;
						cur.lock = true;
						return cur;
					}
					else{
						bitmaps.remove(cur);
						break;
					}
				}
			}
		}
		
		//Finally if we are here, we do not have the bitmap
		
		int size = getBmpSizeFromZip(url);
		
		if (size >= MAX_SIZE) { // if bitmap >= max then return null Bitmap
			
			Log.i("MOZZO", "Not enough memory to load bitmap from ZIP");
			
			return null;
		}
		
		try {
			if (available-size < MAX_SIZE>>2)
				this.freeUpSomeBmp(-1);
		} catch (Exception e) {
			
			Log.i("MOZZO", "Not enough memory to load bitmap from ZIP");
			
			return null;
		}

		MozzoBitmap mozzo_bmp = new MozzoBitmap();

		mozzo_bmp.source = 0;		
		mozzo_bmp.name = url;
		mozzo_bmp.count = 0;
		mozzo_bmp.uncompressedSize = size;
		// Reads the file that MozzoFileProxy maps url to under mzFile.contentId, with no archive
		// sub-folder.
		mozzo_bmp.bmp = getBmpFromZip(url);
		
		if( mozzo_bmp.bmp == null )
			return null;

		mozzo_bmp.width = mozzo_bmp.bmp.getWidth();
		mozzo_bmp.height = mozzo_bmp.bmp.getHeight();
		
		mozzo_bmp.lock = true;
		
		available -= mozzo_bmp.uncompressedSize;
		
		bitmaps.add(mozzo_bmp);
		
		return mozzo_bmp;
	}
	
	/**
	 * Locked entry to eviction; size is -1 for a sweep or a byte count, as in freeUpSomeBmp, which
	 * throws when that many bytes cannot be freed.
	 */
	public synchronized void freeUpSomeBmpSync(int size) throws Exception {
		this.freeUpSomeBmp(size);
	}
	
	/**
	 * @description free up some memory if possible. 
	 *            The unlocked bitmap with the highest count will be deleted first
	 *            If more than one bitmap have the same count the biggest one will be removed first
	 */
	private void freeUpSomeBmp(int size) throws Exception {
		
	
		// Loops in sweep mode (size -1) or while the budget is short of size. Each pass unloads
		// one victim; when no unlocked entry is left, sweep mode sleeps 10 ms, switches to size 0
		// and continues only while available is negative, and a positive size throws.
		while(size == -1 || available-size < 0){
			Iterator<MozzoBitmap> it = bitmaps.iterator();
			MozzoBitmap toDelete = null;
	
			// Victim is the first unlocked entry, replaced by any later unlocked one with a higher
			// count, or an equal count and a larger uncompressedSize. Example: counts 5 (40 KB), 7
			// (10 KB), 7 (20 KB) pick the last.
			while (it.hasNext()) {
				MozzoBitmap cur = it.next();
				if(toDelete == null && !cur.lock)
					toDelete = cur;
				else if(toDelete != null && toDelete.count < cur.count && !cur.lock) 
					toDelete = cur;
				else if(toDelete != null && toDelete.count == cur.count && toDelete.uncompressedSize < cur.uncompressedSize && !cur.lock) 
					toDelete = cur;
			}
	
			if(toDelete == null)
				if(size == -1){
					size = 0;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						
						Log.e("MOZZO", "Interrupted Exception caught when freeing some bitmap memory", e);
						
					}
				}
				else{
					throw new Exception("Cannot free more memory");
				}
			else	
				unloadImpl(toDelete);
		}
	}
	
	/**
	 * @description Get a bitmap from ZIP
	 */	
	private Bitmap getBmpFromZip(String url, String archiveContentId) throws IOException{
		try{
			// File is url under mzFile.contentId plus "/" plus the archive id; decoding uses the
			// shared purgeable options.
			File file = MozzoFileProxy.getFile(url, mzFile.contentId+"/"+archiveContentId);
			return BitmapFactory.decodeStream(new FileInputStream(file),null, bitmapOptions);
		}catch (OutOfMemoryError e) {
			
			Log.e("MOZZO", "OutOfMemoryError caught while loading bitmap from zip", e);
			
			return null;
		}
	}
	
	private Bitmap getBmpFromZip(String url) throws IOException{
		try{
			File file = MozzoFileProxy.getFile(url, mzFile.contentId);
			return BitmapFactory.decodeStream(new FileInputStream(file),null, bitmapOptions);
		}catch (OutOfMemoryError e) {
			
			Log.e("MOZZO", "OutOfMemoryError caught while loading bitmap from zip", e);
			
			return null;
		}
	}
	
	/**
	 * @description Get the decoded size of a bitmap from ZIP
	 */
	private int getBmpSizeFromZip(String url, String archiveContentId) throws IOException{
		// inJustDecodeBounds makes the decode fill only outWidth and outHeight without allocating
		// pixels; the estimate then assumes four bytes per pixel.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inDither=false;
		options.inPurgeable=true;
		try{
			File file = MozzoFileProxy.getFile(url, mzFile.contentId+"/"+archiveContentId);
			BitmapFactory.decodeStream(new FileInputStream(file), null, options);
		}catch (IOException e) {
			throw e;
		}
		return (options.outWidth * options.outHeight)<<2;
	}
	
	private int getBmpSizeFromZip(String url) throws IOException{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inDither=false;
		options.inPurgeable=true;
		try{
			File file = MozzoFileProxy.getFile(url, mzFile.contentId);
			BitmapFactory.decodeStream(new FileInputStream(file), null, options);
		}catch (IOException e) {
			throw e;
		}
		return (options.outWidth * options.outHeight)<<2;
	}
	
	/**
	 * @description Get the decoded size of a bitmap stored in mz file
	 */
	private int getBmpSizeFromMz(int offset, int length) throws IOException{
		// The whole encoded image (length bytes at offset) is read into memory because
		// decodeByteArray needs the bytes; getBmpFromMz reads the same bytes again for the full
		// decode.
		byte byte_array[] = new byte[length];
		
		// Holding MozzoMzFile.lockMZFile keeps each positioning and read of the shared stream
		// together, so other readers cannot move the position in between.
		synchronized(MozzoMzFile.lockMZFile){
			if(mzFile.fileStream != null){
				FileInputStream f_input_stream = mzFile.fileStream;
				FileChannel f_channel = f_input_stream.getChannel();
				// A closed channel means the file stream was closed; openMZFile reopens it and the
				// new stream and channel replace the old ones.
				if(!f_channel.isOpen()){
					mzFile.openMZFile(context);
					f_input_stream = mzFile.fileStream;
					f_channel = f_input_stream.getChannel();
				}
				try {
					f_channel.position(offset);
					f_input_stream.read(byte_array, 0 , length);
				} catch (IOException e) {					
					
					Log.e("MOZZO", "IOException while loading bitmap from mz to get info on it", e);
					
					throw e;
				}
			}else{
				// Without a file stream, reset rewinds the data stream to its mark before skipping
				// forward to offset.
				mzFile.dataFileStream.reset();
				mzFile.dataFileStream.skipBytes(offset);
				try {
					mzFile.dataFileStream.read(byte_array, 0 , length);
				} catch (IOException e) {
					
					Log.e("MOZZO", "IOException while loading bitmap from mz to get info on it", e);
					
					throw e;
				}
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inDither=false;
		options.inPurgeable=true;
			
		// Bounds-only decode of the bytes just read; no pixel memory is allocated.
		BitmapFactory.decodeByteArray(byte_array, 0, length, options);
		return (options.outWidth * options.outHeight)<<2;
	}
	
	/**
	 * @description Get a bitmap from MZ
	 */
	private Bitmap getBmpFromMz(int offset, int length) throws IOException, Exception{
		try{
			byte byte_array[] = new byte[length];
			
			synchronized(MozzoMzFile.lockMZFile){
				if(mzFile.fileStream != null){
					FileInputStream f_input_stream = mzFile.fileStream;
					FileChannel f_channel = f_input_stream.getChannel();
					if(!f_channel.isOpen()){
						mzFile.openMZFile(context);
						f_input_stream = mzFile.fileStream;
						f_channel = f_input_stream.getChannel();
					}
					try {
						f_channel.position(offset);
						f_input_stream.read(byte_array, 0 , length);
					} catch (IOException e) {						
						Log.e("MOZZO", "IOException while loading bitmap from mz to get info on it", e);
						throw e;
					}
				}else{
					mzFile.dataFileStream.reset();
					mzFile.dataFileStream.skipBytes(offset);
					try {
						mzFile.dataFileStream.read(byte_array, 0 , length);
					} catch (IOException e) {			
						Log.e("MOZZO", "IOException while loading bitmap from mz to get info on it", e);
						throw e;
					}
				}
			}
			// Decodes with default options rather than bitmapOptions.
			return BitmapFactory.decodeByteArray(byte_array, 0, byte_array.length);
		}catch(OutOfMemoryError e){
			
			Log.e("MOZZO", "OutOfMemoryError caught while loading bitmap from mz", e);
			
			// Rethrown as a plain Exception so getFromMz catches it with its other failures and
			// returns null.
			throw new Exception("OutOfMemory");
		}catch (IOException e) {
			throw e;
		}
	}
	/**
	 * @description unload a bitmap from memory
	 **/
	public synchronized void unload(MozzoBitmap mozzo_bmp){
		
		// Adds 100 to the count so, once unlocked, this entry ranks first in the victim choice; a
		// sweep then runs, and any failure is swallowed.
		mozzo_bmp.count += 100;
		
		try {
			this.freeUpSomeBmp(-1);
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * @description Get rid of MZ and ZIP bitmaps
	 */
	public synchronized void purgeMZ_Zip(){
		MozzoBitmap mzBitmap;
		
		// Only source 0 and 1 entries are collected, then unloaded in a second pass, because
		// unloadImpl removes from bitmaps and doing that while iterating it would break the
		// iterator.
		Iterator<MozzoBitmap> it = bitmaps.iterator();
		ArrayList<MozzoBitmap> mz_bitmap_list = new ArrayList<MozzoBitmap>();
		
		while(it.hasNext()){
			mzBitmap = it.next();
			if((mzBitmap.source == 0) || (mzBitmap.source == 1)){
				mz_bitmap_list.add(mzBitmap);
			}
		}
		
		it = mz_bitmap_list.iterator();
		while(it.hasNext()){
			unloadImpl(it.next());
		}
	}
	
	/**
	 * Lookup by exact name among source 0 entries without ageing any counts; a hit is locked, a
	 * miss gives null and loads nothing.
	 */
	public synchronized MozzoBitmap findFromZip(String fileName){
		Iterator<MozzoBitmap> it = bitmaps.iterator();
		
		MozzoBitmap cur;
		
		while(it.hasNext()){
			cur = it.next();
			if(cur.source == 0 && cur.name.equals(fileName)){
				cur.lock = true;
				return cur;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the entry's bytes to the budget, recycles pixels only below Honeycomb, and clears
	 * every back-reference so no tile, page or mask view keeps the dropped bitmap.
	 */
	private void unloadImpl(MozzoBitmap mozzo_bmp){
		available += mozzo_bmp.uncompressedSize;
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
			mozzo_bmp.bmp.recycle();
		mozzo_bmp.bmp = null;
		if(mozzo_bmp.tile != null)
			mozzo_bmp.tile.bmp = null;
		if(mozzo_bmp.page != null){
			if(mozzo_bmp.mini)
				mozzo_bmp.page.mtb_bitmap = null;
			else
				mozzo_bmp.page.tb_bitmap = null;
		}
		if(mozzo_bmp.component != null){
			// Treats the linked component as a MozzoMaskView and clears its masking.
			MozzoMaskView mask_view = (MozzoMaskView) mozzo_bmp.component;
			mask_view.masking = null;
		}
		
		bitmaps.remove(mozzo_bmp);
	}

	/**
	 * Wraps a bitmap decoded elsewhere, charges width*height*4 to the budget and hands it to the
	 * component; the entry is locked and never put in bitmaps, so eviction never reaches it.
	 */
	public synchronized MozzoBitmap linkToComponent(Bitmap bitmap, MozzoIACView component) {
		MozzoBitmap mBmp = new MozzoBitmap();
		mBmp.bmp = bitmap;
		mBmp.width = bitmap.getWidth();
		mBmp.height = bitmap.getHeight();
		mBmp.uncompressedSize = (mBmp.width * mBmp.height)<<2;
		mBmp.component = component;
		
		available -= mBmp.uncompressedSize;
		component.setMasking(mBmp);
		mBmp.lock = true;
		
		return mBmp;
	}

/**
 * resId is what getFromResources calls offset; throws without a context or resources, which
 * getFromResources turns into null.
 */
private int getBmpSizeFromResource(int resId) throws Exception{
		
		if ((context == null)||(context.getResources()== null))	
			throw new Exception("Exception caught while getting resources");
			
		InputStream is = context.getResources().openRawResource(resId);
				
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inDither=false;
		options.inPurgeable=true;
			
		BitmapFactory.decodeStream(is,null, options);
		return (options.outWidth * options.outHeight)<<2;
		
	}
	
	private Bitmap getBmpFromResource(int resId) {
		
		try{
			InputStream is = context.getResources().openRawResource(resId);
			
			return BitmapFactory.decodeStream(is,null, bitmapOptions);
		}catch (OutOfMemoryError e) {
			
			Log.e("MOZZO", "OutOfMemory when getting bitmap from resource");
			return null;
		}
		
	}

	/**
	 * Same lookup-then-load flow as the other getters, for local files stored as source 3 and
	 * keyed by name.
	 */
	public synchronized MozzoBitmap getFromHD(String url) throws FileNotFoundException {
		Iterator<MozzoBitmap> it;
		
		for(it = bitmaps.iterator(); it.hasNext();){
			MozzoBitmap cur = it.next();
			cur.count++;
		}
		
		for(it = bitmaps.iterator(); it.hasNext();){
			MozzoBitmap cur = it.next();
			if(cur.source == 3){
				if(cur.name.equals(url)){
					if(cur.bmp != null){
						cur.count--;
						cur.lock = true;
						return cur;
					}
					else{
						bitmaps.remove(cur);
						break;
					}
				}
			}
		}
		
		//Finally if we are here, we do not have the bitmap
		int size = getBmpSizeFromHD(url);
		
		if (size >= MAX_SIZE) { // if bitmap >= max then return null Bitmap
			
			Log.i("MOZZO", "Not enough memory to load bitmap from HD");
			
			return null;
		}
		
		try {
			if(available-size < MAX_SIZE>>2)
				this.freeUpSomeBmp(-1);
		} catch (Exception e) {
			
			Log.i("MOZZO", "Not enough memory to load bitmap from HD");
			
			return null;
		}

		MozzoBitmap mozzo_bmp = new MozzoBitmap();
		mozzo_bmp.name = url;
		mozzo_bmp.source = 3; //HD
		mozzo_bmp.count = 0;
		mozzo_bmp.uncompressedSize = size;
		// A missing file gives size 0 above but throws FileNotFoundException here, out to the
		// caller.
		mozzo_bmp.bmp = getBmpFromHD(url);
		
		if( mozzo_bmp.bmp == null )
			return null;
		
		mozzo_bmp.width = mozzo_bmp.bmp.getWidth();
		mozzo_bmp.height = mozzo_bmp.bmp.getHeight();
		
		
		mozzo_bmp.lock = true;
		available -= mozzo_bmp.uncompressedSize;
		bitmaps.add(mozzo_bmp);
		
		return mozzo_bmp;
	}
	
    /**
     * Returns 0 when the file cannot be opened, so a missing file passes the size checks in
     * getFromHD.
     */
    private int getBmpSizeFromHD(String fileName){
    	FileInputStream in = null;
    	
		File file = MozzoFileProxy.getFile(fileName);
		
		try {
			in = new FileInputStream(file);
	    
	        BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			opts.inDither=false;
			opts.inPurgeable=true;
			
			BitmapFactory.decodeStream(in,null,opts);
			return (opts.outWidth * opts.outHeight)<<2;
	        
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
        

    }

	/**
	 * An OutOfMemoryError is printed and turned into null, which getFromHD returns without
	 * charging the budget.
	 */
	private Bitmap getBmpFromHD(String fileName) throws FileNotFoundException {
		try { 
			File file = MozzoFileProxy.getFile(fileName);

			FileInputStream in = new FileInputStream(file);

			return BitmapFactory.decodeStream(in,null,bitmapOptions);
		} catch (OutOfMemoryError e) {
			System.out.println(e);
			return null;
		}		

	}
	
	/**
	 * offset is a raw resource id; source 2 entries are matched on it.
	 */
	public synchronized MozzoBitmap getFromResources(int offset) {
		Iterator<MozzoBitmap> it;
		
		for(it = bitmaps.iterator(); it.hasNext();){
			MozzoBitmap cur = it.next();
			cur.count++;
		}
		
		for(it = bitmaps.iterator(); it.hasNext();){
			MozzoBitmap cur = it.next();
			if(cur.source == 2){
				if(cur.offset == offset){
					if(cur.bmp != null){
						cur.count--;
						cur.lock = true;
						return cur;
					}
					else{
						bitmaps.remove(cur);
						break;
					}
				}
			}
		}
		
		//Finally if we are here, we do not have the bitmap
		int size = 0;
		
		try {
			// Any failure while measuring, such as a missing context, gives null.
			size = getBmpSizeFromResource(offset);
		} catch (Exception e) {
			return null;
		}
		
		if (size >= MAX_SIZE){ // if bitmap >= max then return null Bitmap
			
			Log.i("MOZZO", "Not enough memory to load bitmap from resources");
			
			return null;
		}
		
		try {
			if (available-size < MAX_SIZE>>2)
				this.freeUpSomeBmp(-1);
		} catch (Exception e) {
			Log.i("MOZZO", "Not enough memory to load bitmap from resources");
			
			return null;
		}

		MozzoBitmap mozzo_bmp = new MozzoBitmap();
		mozzo_bmp.source = 2;
		mozzo_bmp.offset = offset;
		mozzo_bmp.count = 0;
		mozzo_bmp.uncompressedSize = size;
		mozzo_bmp.bmp = getBmpFromResource(offset);
		if( mozzo_bmp.bmp == null )
			return null;
		mozzo_bmp.width = mozzo_bmp.bmp.getWidth();
		mozzo_bmp.height = mozzo_bmp.bmp.getHeight();
		
		mozzo_bmp.lock = true;
		available -= mozzo_bmp.uncompressedSize;
		
		bitmaps.add(mozzo_bmp);
		return mozzo_bmp;
	}
	
	/**
	 * Locks only an entry that still holds pixels; a null or unloaded entry gives null so the
	 * caller knows to reload it.
	 */
	public synchronized MozzoBitmap lockBitmap(MozzoBitmap bitmap){
		if( bitmap != null && bitmap.bmp != null ){
			bitmap.lock = true;
			return bitmap;
		}
		else
			return null;
	}
	
	/**
	 * @description getting a bitmap from an URL in an Asynchronous way
	 */
	
	public synchronized MozzoBitmap getBitmapFromURLAsync( final String a_sURL, final MozzoBitmapLoadListener a_oListener ) {
		Iterator<MozzoBitmap> it;
		
		for(it = bitmaps.iterator(); it.hasNext();){
			MozzoBitmap cur = it.next();
			cur.count++;
		}
		
		for(it = bitmaps.iterator(); it.hasNext();){
			MozzoBitmap oCurrentBitmap = it.next();
			// Cached URL entries (source 4) are matched on URL; a hit returns at once and no
			// listener is registered.
			if( oCurrentBitmap.source == 4 ){
				if( oCurrentBitmap.URL.equals(a_sURL) ){
					if(oCurrentBitmap.bmp != null){
						oCurrentBitmap.count--;
						oCurrentBitmap.lock = true;
						return oCurrentBitmap;
					}
					else{
						bitmaps.remove(oCurrentBitmap);
						break;
					}
				}
			}
		}
		
		//Finally if we are here, we do not have the bitmap
		Thread oLoadThread = new Thread() {	
			// Runs off the caller's thread; every failure path goes through downloadFailed, so
			// waiting listeners get null and the URL can be requested again.
			public void run() {
				
				MozzoBitmap oBitmap = null;
				Bitmap oBmp = null;
				URL oURL = null;
				URLConnection oConnection = null;
				
				try {
					oURL = new URL(a_sURL);
					oConnection = oURL.openConnection();
					oConnection.setUseCaches(true);
					oBmp = BitmapFactory.decodeStream(oConnection.getInputStream(),null,bitmapOptions);
					oConnection.getInputStream().close();
				} catch (MalformedURLException e) {
					downloadFailed(a_sURL);
					return;
				} catch (IOException e) {
					downloadFailed(a_sURL);
					return;
				}
				if( oBmp == null ){
					downloadFailed(a_sURL);
					return;
				}
				
				// Locks the singleton, the same monitor the synchronized methods use, before
				// touching bitmaps and available.
				synchronized(instance){
					
					// Shift binds looser than multiply, so this is (width*height)<<2; e.g. 300x200
					// gives 240000.
					int nSize = oBmp.getWidth() * oBmp.getHeight()<<2;
				
					if (nSize >= MAX_SIZE) { // if bitmap >= max then return null Bitmap
						
						if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
							oBmp.recycle();
						oBmp = null;
						
						downloadFailed(a_sURL);
						return;
						
					}
						
					// Unlike the synchronous getters, eviction targets the exact need:
					// freeUpSomeBmp(nSize) unloads until available covers nSize and throws when
					// unlocked entries run out.
					if( available < nSize ){
						try {
							freeUpSomeBmp(nSize);
						} catch (Exception e) {
							if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
								oBmp.recycle();
							oBmp = null;
							downloadFailed(a_sURL);
							return;
						}
					}
					
					oBitmap = new MozzoBitmap();
					oBitmap.source = 4;
					oBitmap.uncompressedSize = nSize;
					oBitmap.bmp = oBmp;
					oBitmap.width = oBitmap.bmp.getWidth();
					oBitmap.height = oBitmap.bmp.getHeight();
					oBitmap.count = 0;
					oBitmap.URL = a_sURL;
					available -= nSize;
					oBitmap.lock = true;
					bitmaps.add(oBitmap);
					
					// Call all listeners
					synchronized(m_oCurrentDownloads){
						// The list was put in by getBitmapFromURLAsync before this thread started;
						// each listener gets the locked entry, then the URL is removed so a later
						// request starts a new download.
						ArrayList<MozzoBitmapLoadListener> oListeners = m_oCurrentDownloads.get(a_sURL);
						Iterator<MozzoBitmapLoadListener> it = oListeners.iterator();
						
						while( it.hasNext() ){
							it.next().bitmapLoaded(oBitmap);
						}
						
						// Purge the HashMap
						m_oCurrentDownloads.remove(a_sURL);
					}
				}
			}
		};
		
		// Lock order is the manager, then m_oCurrentDownloads, the same order the download thread
		// uses.
		synchronized(m_oCurrentDownloads){
			// No bitmap found, if the URL is already downloading
			// Register this listener
			// Else
				// Start downloading
				// return null
			
			// The bitmap is currently downloading add it to the listener list
			if(m_oCurrentDownloads.containsKey(a_sURL)){
				ArrayList<MozzoBitmapLoadListener> oListeners = m_oCurrentDownloads.get(a_sURL);
				// A listener already waiting is not added twice, so it is called once per
				// download.
				if( !oListeners.contains(a_oListener) )
					oListeners.add(a_oListener);
				
				return null;
			}
			
			ArrayList<MozzoBitmapLoadListener> oListeners = new ArrayList<MozzoBitmapLoadListener>();
			oListeners.add(a_oListener);
			m_oCurrentDownloads.put(a_sURL, oListeners);
		}
		
		// Started only for the first request of a URL; on any miss the call returns null and the
		// result arrives through the listener.
		oLoadThread.setPriority(Thread.MIN_PRIORITY);
		oLoadThread.start();
		
		return null;
	}	
	
	/**
	 * Ends a download that gave no bitmap: its listeners get null, and the URL may be asked for
	 * again.
	 */
	private void downloadFailed(String a_sURL) {
		// The entry is removed before the listeners run, so none of them is called twice for this
		// download.
		synchronized(m_oCurrentDownloads){
			ArrayList<MozzoBitmapLoadListener> oListeners = m_oCurrentDownloads.remove(a_sURL);
			for (MozzoBitmapLoadListener oListener : oListeners) {
				oListener.bitmapLoaded(null);
			}
		}
	}
}
