/*
 * Builds a component's mask bitmap from a page's high-definition tiles and places a component's
 * view over the magazine view. generateMask allocates a bitmap the size of the zone, links it to
 * the view, then draws every tile that overlaps the zone into it. layout converts the zone's page
 * coordinates to screen pixels and widens the frame for the Bump and Rotate effects.
 */
package com.melvarex.mozzo.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;
import java.util.Iterator;

public class MozzoIAC_LayoutHelper {
	/**
	 * Does nothing when the view already holds a mask or the component has no zone. inverse
	 * selects the blending or clipping that keeps what lies outside the mask. A tile IOException
	 * is logged and rethrown; an allocation failure ends the method before any mask is linked.
	 */
	public static void generateMask(MozzoPage page, MozzoMagView magView, MozzoIAComponent component, MozzoIACView component_view, boolean inverse) throws IOException
	{
		MozzoBitmap masking = component_view.getMasking();

		if(masking == null && component != null && component.zone != null)
		{
			// ARGB_8888 uses four bytes per pixel, hence the shift by two: a 100 by 50 mask asks
			// the manager to free 20000 bytes.
			int nbBytes = (component.zone.maskWidth * component.zone.maskHeight) << 2;

			try
			{
				MozzoBitmapManager.instance.freeUpSomeBmpSync(nbBytes);
			}
			catch(Exception ex)
			{
				// Impossible d'allouer "nbBytes" - ça ne va même pas il y a tout qui va planter => on sort
				return;
			}

			Paint fill_paint = new Paint();
			fill_paint.setFilterBitmap(true);

			Bitmap bmp = null;

			try
			{
				bmp = Bitmap.createBitmap(component.zone.maskWidth, component.zone.maskHeight, Bitmap.Config.ARGB_8888);	
			}
			catch(OutOfMemoryError e)
			{
				System.out.println(e);
				return;
			}

			masking = MozzoBitmapManager.instance.linkToComponent(bmp, component_view);

			Canvas canvas_bmp = new Canvas(bmp);


			////////////////////////////////////////////////////////////////
			// !!! HACK accélération HW => le masque semble fausse !!! ////
			////////////////////////////////////////////////////////////////

			if(WebView.class.isInstance(component_view) && MozzoHardwareAcc.isHardwareAccelerated((View)component_view))
			{
				// La zone n'est pas bonne => on charge alors le mask de IAC_Text comme image
				MozzoBitmap mask_bmp = MozzoBitmapManager.instance.getFromZip(component.zone.maskName);

				if(mask_bmp != null)
				{
					// The archive mask is drawn first as the destination, so SRC_IN or SRC_OUT on
					// fill_paint keeps the tile pixels inside or outside it.
					canvas_bmp.drawBitmap(mask_bmp.bmp, 0, 0, null);
					mask_bmp.lock = false;
					MozzoBitmapManager.instance.unload(mask_bmp);
				}

				// The tiles are drawn with fill_paint, so the blend mode goes there.
				if(inverse)
					fill_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
				else
					fill_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			}
			///////////////////////////////////////////////////////////
			///////////////////////////////////////////////////////////



			// Dessin de la vue "texte" (couleurs + transparence [inversé : mode de fusion pour effacer] + mask carré à partir IAC_Text)
			// Problèmatique => les tiles
			Iterator<MozzoTile> iterator = page.hd_tiles.iterator();
			// col and row give the grid position of the current tile. Tiles are taken as 256
			// pixels square and listed column by column: row advances first and wraps to the next
			// column after hd_rows.
			int col = 0;
			int row = 0;
			MozzoTile tile;

			int tile_w = 256;
			int tile_h = 256;

			while(iterator.hasNext())
			{
				tile = iterator.next();


				float px = col * tile_w;
				float py = row * tile_h;

				// Overlap test between the tile and the zone in page pixels. Example: xInPage 300
				// and maskWidth 100 against column 1 (px 256): 300 < 512 and 400 >= 256, so the
				// tile is drawn at x -44.
				if(component.zone.xInPage < (px + tile_w)
						&& (component.zone.xInPage + component.zone.maskWidth >= px) 
						&& component.zone.yInPage < (py + tile_h) 
						&& (component.zone.yInPage + component.zone.maskHeight >= py) )
				{
					try {
						// Load de la tile (décompression)
						if(tile.bmp == null)
						{
							MozzoBitmapManager.instance.getFromMz(page.hd_offset + tile.offset, tile.size, tile, null, false);
						}

						fill_paint.setFilterBitmap(true);

						/////////////////////////////
						// Mode de fusion sans HW //
						////////////////////////////////
						if(!WebView.class.isInstance(component_view) || !MozzoHardwareAcc.isHardwareAccelerated((View)component_view))
						{
							// Without the hardware path, the zone prepares the canvas before each
							// tile draw, and inverse is passed on.
							component.zone.setClipping(canvas_bmp, 1, 1, false, 0, inverse, 0, 0);
						}
						////////////////////////////////

						canvas_bmp.drawBitmap(tile.bmp.bmp, -component.zone.xInPage + col * tile_w, -component.zone.yInPage + row * tile_h , fill_paint);
						tile.bmp.lock = false;
					}
					catch (IOException e) 
					{
						Log.e("MOZZO", "IOException caught while generating mask", e);

						throw e;
					}
				}

				row++;

				if(row >= page.hd_rows)
				{
					row = 0;
					col++;
				}
			}
		}
	}
	
	// Note : le component et son component_view sont lié
	public static void layout(MozzoMagView magView,
							  MozzoIACView component_view,
							  View view,
							  float bumpFactor)
	{
		MozzoIAComponent component = component_view.getComponent();
		MozzoPage page = component_view.getPage();
		
		if(component.zone == null)
			return;
		
		// Si on est dans un effet - calcul les nouvelles tailles
		int ptx = (int)(((magView.getWidth() - magView.magWidth) >> 1) + magView.shiftX + magView.m_wRatioForPicto * component.zone.xInPage);
		int pty = (int)(((magView.getHeight() - magView.magHeight) >> 1) + magView.shiftY + magView.m_hRatioForPicto * component.zone.yInPage);
		int sx = (int)(component.zone.maskWidth * magView.m_wRatioForPicto);
		int sy = (int)(component.zone.maskHeight * magView.m_hRatioForPicto);
		int px = ptx;
		int py = pty;

		if(magView.landscape)
		{
			boolean onTheRight = false;
			// In a landscape spread the right page is currentPage when it is even and currentPage
			// + 1 when it is odd; a component on that page moves right by half the magazine width.
			MozzoPage rightPage = (magView.currentPage & 0x01) == 0 ? magView.mzFile.getPage(magView.currentPage) : magView.mzFile.getPage(magView.currentPage + 1);

			if(rightPage == page)
				onTheRight = true;

			if(onTheRight)
				px += (magView.magWidth>>1);
		}

		float fsx = component.zone.maskWidth * magView.m_wRatioForPicto;
		float fsy = component.zone.maskHeight * magView.m_hRatioForPicto;


		// bumpFactor -1 means no effect. Bump grows the frame by bumpFactor times its size on
		// every side: fsx 200 and bumpFactor 0.06 add 12 pixels left and 12 right, 224 in all.
		if(bumpFactor != -1 && component.effect != null && component.effect.equals("Bump"))
		{
			float fdx = bumpFactor * fsx;
			float fdy = bumpFactor * fsy;


			view.layout(px - (int)fdx, 
					py - (int)fdy, 
					px + (int)fdx + sx, 
					py + (int)fdy + sy);							
		}
		else if(bumpFactor != -1 && component.effect != null && component.effect.equals("Rotate"))
		{
			///////////////////////////////////
			// Effet de "clin d'oeil"
			//////////////////////////////////

			//////////////////////////
			// Calcul du LayoutParams
			//////////////////////////
            Matrix matrix = new Matrix();

            // bumpFactor 0.5 gives no turn, 0 gives -45 degrees and 1 gives 45. The zone rectangle
            // is turned about its centre and its bounds are measured.
            float alpha = 90 * (bumpFactor - 0.5f);		 
			matrix.preTranslate(fsx * 0.5f, fsy * 0.5f);
			matrix.preRotate(alpha);
			matrix.preTranslate(-fsx * 0.5f, -fsy * 0.5f);

			Path path = new Path();
			path.moveTo(0,0);
			path.lineTo(fsx, 0);
			path.lineTo(fsx, fsy);
			path.lineTo(0, fsy);
			
			path.transform(matrix);
			
			RectF r = new RectF();
			path.computeBounds(r, true);

			// The frame grows by as far as the turned bounds reach past the unturned rectangle: a
			// 100 by 100 zone turned 45 degrees spans about -20.7 to 120.7, so about 20 pixels are
			// added on every side.
			view.layout(px + (int)r.left,
					py + (int)r.top,
					px + sx + (int)(r.right - fsx),
					py + sy + (int)(r.bottom - fsy));
			
			// inner view!
			if(view.isShown() && MozzoMaskView.class.isInstance(view) && ((MozzoMaskView)view).backgroundView != null)
			{
				((MozzoMaskView)view).backgroundView.setAdjustViewBounds(true);
				((MozzoMaskView)view).backgroundView.layout(px,
						py,
						px + sx,
						py + sy);
				// The background image keeps the unturned zone frame, and bringing this view to
				// the front keeps the mask drawn over it.
				view.bringToFront();
			}
		}
		else
		{
			view.layout(px,
					py, 
					px + sx, 
					py + sy);			
		}
	}
}
