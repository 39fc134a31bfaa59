/*
 * Shows a horizontally scrolling strip of page thumbnails along the bottom of the reader, with a
 * bar above it holding a page label and a close button, and lets the user jump to a page. onLayout
 * sizes the thumbnails from the view's smaller side and the file's page aspect ratio, then sets
 * the pixel offset shiftX so the current page starts centred. onScroll moves shiftX, clipShift
 * bounds it, and onDraw paints only the thumbnails that fall inside the view for that offset. Two
 * layouts follow controller.magView.slideMode: single columns, which mzFile.pageNavScheme can
 * group under a count badge, or two-page spreads. A single tap in the strip maps x plus shiftX
 * back to a page, closes the navigator and calls goToPage; a tap above the strip only closes it.
 */
package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoIACView;

import java.io.IOException;
import java.util.ArrayList;

public class MozzoPagesNavigator extends RelativeLayout implements MozzoIACView {
	
	private MozzoMzFile mzFile;
	/**
	 * Thumbnail size in pixels, set in onLayout; pageW follows the file's width/height ratio
	 * applied to pageH.
	 */
	private int pageW;
	public int pageH;
	
	public RelativeLayout rel; 
	public RelativeLayout pageNavBar; 
	public TextView pageLabel; 
	public Button closeButton; 
	/**
	 * shiftX is how far the strip is scrolled left, in pixels; interPage is the gap before each
	 * column or spread. Both are set in onLayout, and every draw and tap hit-test is computed from
	 * them.
	 */
	public int shiftX, interPage;
	/**
	 * Page the strip is centred on when layout changes; updated after a tap so the next layout
	 * recentres on it.
	 */
	private int currentPage;

	
	
	/**
	 * These fractions are applied in onLayout to the smaller side of the view to size the bottom
	 * area, the thumbnails and the gaps.
	 */
	private static float MAX_PERCENT_HEIGHT = 0.3f; // il s'agit du pourcentage maximum d'occupation de la partie basse de l'ecran
	private static float PAGE_HEIGHT_PERCENT = 0.9f; // il s'agit du pourcentage d'occupation de la partie basse de l'ecran par les pages
	private static float INTERPAGE_PERCENT = 0.1f; // il s'agit du pourcentage d'occupation de la partie basse de l'ecran par l'espace entre les pages
		
	private MozzoReaderController controller;
	

	Context context;
	public MozzoPagesNavigator(Context context, MozzoMzFile mzFile, MozzoReaderController controller) {
		super(context);
		this.context = context;
		this.mzFile=mzFile;
		this.shiftX=0;
		
		this.controller = controller;
		currentPage = controller.magView.currentPage;
		
		setWillNotDraw(false);
		
		LayoutInflater layoutInflater = (LayoutInflater)
		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
		// The inflated bar is added first so that findViewById below can find the label and the
		// nav bar inside it.
		rel = (RelativeLayout) layoutInflater.inflate(MozzoConsts.RES_ID_PAGE_BAR,null);				
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);														
		this.addView(rel, param);		
		pageLabel = (TextView)findViewById(MozzoConsts.RES_ID_CURRENT_PAGE_LABEL);		
		pageNavBar = (RelativeLayout)findViewById(MozzoConsts.RES_ID_PAGE_NAV_BAR);	
		
		// The close button draws its resource bitmap stretched over its own bounds instead of
		// using a normal background.
		closeButton = new Button(context){

			@Override
			public void onDraw(Canvas canvas) {

				MozzoBitmap bmp = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_CLOSE);
				
				Paint paint = new Paint();
				if (isPressed()) { 
					/* état "pressé" : on assombrit le bouton */
					ColorMatrix cm=new ColorMatrix();
				    cm.set(new float[] { 1, 0, 0, 0,
				    		-50, 0, 1, 0, 0, -50, 0, 0, 1,
				    		0, -50, 0, 0, 0, 1, 0 });
					paint.setColorFilter(new ColorMatrixColorFilter(cm));
				}
				

				Rect src = new Rect(0, 0, bmp.width, bmp.height);
				Rect dst = new Rect(0, 0, this.getWidth(), this.getHeight());
				paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
				canvas.drawBitmap(bmp.bmp, src, dst, paint);
				
				// Releases the bitmap's lock once it has been drawn; the same is done after every
				// thumbnail in onDraw.
				bmp.lock = false;
			}

        };
        
        // An empty StateListDrawable serves only as a hook: each press or release repaints the
        // button so the darkened version shows.
        closeButton.setBackgroundDrawable( new StateListDrawable() {        	
			protected synchronized boolean onStateChange(int[] states) {			 
				postInvalidate(); // redessine le navigateur à chaque changement d'état du bouton			 
				return false;
			}
		});
		
		closeButton.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				// Guards against closing twice while the navigator is already sliding shut.
				if(!controller.isSlideClosed){
					controller.closePageNav();
				}
			}});
	
		addView(closeButton);

	}
	
	/**
	 * Dessiner l'ensemble
	 */
	@Override
	public void onDraw(Canvas canvas) {		
		// draw background gradient
		Shader gra = new LinearGradient(0,  getHeight() - (interPage<<1) - pageH - pageNavBar.getHeight(), 0, getHeight(), 0xFF1A1A1A, 0xFF272727, Shader.TileMode.CLAMP);		
		Paint gradPaint = new Paint();
		gradPaint.setShader(gra);		
		canvas.drawRect(new Rect(0, getHeight() - (interPage<<1)-pageH-pageNavBar.getHeight(), getWidth(), getHeight()), gradPaint);
		
		// Draw separation lines
		Paint linePaint = new Paint();
		linePaint.setColor(0xFF070707);
		canvas.drawLine(0, getHeight() - (interPage<<1) - pageH, getWidth(), getHeight() - (interPage<<1) - pageH, linePaint);
		linePaint.setColor(0xFF2C2C2C);
		canvas.drawLine(0, 1 + getHeight() - (interPage<<1) - pageH, getWidth(), 1 + getHeight() - (interPage<<1) - pageH, linePaint);
		
		// Draw the view
		if(controller.magView.slideMode){
			// Each column is interPage+pageW wide. With interPage=10, pageW=90 and shiftX=250,
			// startingPage is 2 and startX is 200-250=-50, so column 2 starts half hidden off the
			// left edge.
			int startingPage = (int)(shiftX/(float)(interPage+pageW));
			int startX = (startingPage)*(interPage+pageW) - shiftX;
			
			int nLeftPage = startingPage;
		
			while(startX < getWidth()){
				MozzoPage leftPage = null;
				int nPageNum = nLeftPage;
				int nColSize = 0;
				
				// calcul du numero de page en cas d'aggregation			
				if(mzFile.pageNavScheme != null){
					if(nLeftPage >= 0 && nLeftPage < mzFile.pageNavScheme.size()){
						ArrayList<Integer> column = mzFile.pageNavScheme.get(nLeftPage);
						if(column == null) nPageNum = -1;
						else {
							nPageNum = column.get(0);
							nColSize = column.size();
						}						
					}else{
						nPageNum = -1;
					}				
				}
				leftPage = mzFile.getPage(nPageNum);
									
				// Dessin de la page de gauche
				if(leftPage != null){
					try {												
						MozzoBitmap leftPageBmp = leftPage.getMiniThumb();											
						Rect srcRect = new Rect(0, 0, leftPageBmp.width, leftPageBmp.height);					
						
						RectF dstRect = new RectF(interPage + startX, getHeight() - interPage - pageH, interPage + startX + pageW, getHeight() - interPage - pageH + pageH);
						canvas.drawBitmap(leftPageBmp.bmp, srcRect, dstRect, null);						
						leftPageBmp.lock = false;
						
						// badge indiquant le nombre de pages agrégées dans la colonne
						if(nColSize > 1 ){
							Paint paintBadge = new Paint();
							int rayon = (int)(dstRect.height()*0.075f); 
							int xCircle =(int) (dstRect.right-rayon-(rayon>>1));
							int yCircle = (int) (dstRect.bottom-rayon-(rayon>>1));
							paintBadge.setAntiAlias(true);
							paintBadge.setColor(0xFFFF0000);
							paintBadge.setStyle(Paint.Style.FILL);
							canvas.drawCircle(xCircle, yCircle,rayon, paintBadge);
							paintBadge.setColor(0xFFFFFFFF);
							paintBadge.setStyle(Paint.Style.STROKE);
							paintBadge.setStrokeWidth(3);
							canvas.drawCircle(xCircle, yCircle,rayon, paintBadge);
							String sNum = Integer.toString(nColSize);
							Rect bounds = new Rect();
							paintBadge.setStyle(Paint.Style.FILL);
							paintBadge.setStrokeWidth(1);
							paintBadge.setTextSize(rayon*1.1f);
							paintBadge.getTextBounds(sNum, 0, sNum.length(), bounds);
							// on centre le texte dans le badge
							canvas.drawText(sNum, xCircle - (bounds.width()>>1), yCircle + (bounds.height()>>1) , paintBadge);
						}
						
						
					} catch (IOException e) {
						Log.e("MOZZO", "IOException caught while drawing page navigator", e);
					}								
				}
											
				startX += (interPage + pageW);
				nLeftPage++;
			}		
			// The label names the column under the horizontal centre of the view, counted from 1.
			int nPage = (int)((shiftX + (getWidth()>>1)) / (float)(interPage + pageW));
			pageLabel.setText("Page " + (nPage+1));		
		}else{
			// Spreads are interPage+2*pageW wide. Spread s covers indices 2s-1 and 2s, so spread 0
			// pairs index -1 with page 0; each slot is drawn only when getPage returns a page.
			int startingDblePage = (int)(shiftX/(float)(interPage+(pageW<<1)));
			int startX = (startingDblePage)*(interPage+(pageW<<1)) - shiftX;
			
			int nLeftPage = (startingDblePage<<1) - 1;
	
			while(startX < getWidth()){
	//--------Dessin de la page de gauche-----------------------------------				
				MozzoPage leftPage = mzFile.getPage(nLeftPage);
									
				if(leftPage != null){
					try {												
						MozzoBitmap leftPageBmp = leftPage.getMiniThumb();											
						Rect srcRect = new Rect(0, 0, leftPageBmp.width, leftPageBmp.height);					
						
						RectF dstRect = new RectF(interPage + startX, getHeight() - interPage - pageH, interPage + startX + pageW, getHeight() - interPage - pageH + pageH);
						canvas.drawBitmap(leftPageBmp.bmp, srcRect, dstRect, null);
						
						leftPageBmp.lock = false;
					} catch (Exception e) {
						Log.e("MOZZO", "IOException caught while drawing page navigator", e);
					}								
				}
	// ------------------------------------------------------------------------------------------------
				
	//--------Dessin de la page de droite----------------------------------------------------
				MozzoPage rightPage = mzFile.getPage(nLeftPage+1);
			
				if(rightPage != null){
					try {												
						MozzoBitmap rightPageBmp = rightPage.getMiniThumb();											
						Rect srcRect = new Rect(0, 0, rightPageBmp.width, rightPageBmp.height);					
						
						RectF dstRect = new RectF(interPage + pageW + startX, getHeight() - interPage - pageH, interPage + pageW + startX + pageW, getHeight() - interPage - pageH + pageH);
						canvas.drawBitmap(rightPageBmp.bmp, srcRect, dstRect, null);						
						
						rightPageBmp.lock = false;
					} catch (IOException e) {
						Log.e("MOZZO", "IOException caught while drawing page navigator", e);
					}				
				}
	// ------------------------------------------------------------------------------------------------
			
				startX += (interPage + (pageW<<1));
				nLeftPage += 2;
			}		
			int nDblPage = (int)((shiftX + (getWidth()>>1)) / (float)(interPage + (pageW<<1)));
			// For spread n the label reads 2n - 2n+1, for example Page 2 - 3 for n=1.
			pageLabel.setText(("Page " + (nDblPage<<1) + " - " + ((nDblPage<<1) + 1)));
		}
	}	
	
	/**
	 * La taille du bas dépend de la plus petite dimension de la vue
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		pageLabel.measure( MeasureSpec.makeMeasureSpec(pageNavBar.getHeight(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Sizes are recomputed only when the bounds change; child positions are set on every pass.
		if (changed) {
			// The smallest side is used. For a view 800 by 480, 480*0.3 gives 144, then pageH=129
			// and interPage=14; with a 3:4 page, pageW is 96. Any result under 128 is raised to
			// 128.
			int sizeH = b-t<r-l ? b-t : r-l ;
			
			if (sizeH * MAX_PERCENT_HEIGHT < 128f) sizeH = 128; // valeur minimum de 128 pixels
			else sizeH = (int)(sizeH * MAX_PERCENT_HEIGHT);
			pageH = (int)(sizeH*PAGE_HEIGHT_PERCENT);
			
			pageW = (int)((mzFile.width/(float)mzFile.height) * pageH);
			
			interPage = (int)(sizeH*INTERPAGE_PERCENT);
			// On se prépare à ajuster le shift
			if(controller.magView.slideMode){
				// Column k's centre lies at k*(interPage+pageW)+interPage+pageW/2 along the strip;
				// subtracting half the view width puts it in the middle. Spread mode does the same
				// with spread (currentPage+1)/2, whose centre is interPage+pageW into it.
				shiftX = currentPage*(interPage + pageW);
				shiftX -= (((r - l)>>1) - interPage - (pageW>>1));
			}else{
				shiftX = ((currentPage+1)>>1)*(interPage + (pageW<<1));
				shiftX -= (((r - l)>>1) - (interPage) - (pageW));
			}
			clipShift();			
		}
		
		// The bar sits directly above the thumbnail band, which is interPage*2+pageH tall at the
		// bottom of the view.
		rel.layout(0, getMeasuredHeight()- (interPage<<1)-pageH-rel.getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight()- (interPage<<1)-pageH);
		
		
		// The close button is a square as high as the nav bar, placed at its right end.
		int buttonSize = pageNavBar.getHeight();
		closeButton.measure(MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));		
		closeButton.layout(getMeasuredWidth()-buttonSize, getHeight()- (interPage<<1)-pageH-pageNavBar.getHeight(), getMeasuredWidth(), getHeight()- (interPage<<1)-pageH-pageNavBar.getHeight()+buttonSize); 

	}
	
	@Override
	public boolean acceptScroll() {
		return true;
	}

	/**
	 * Drags count only when they start inside the thumbnail band. The float offset is added with
	 * truncation to the int shiftX, then bounded and redrawn. The event is consumed either way.
	 */
	@Override
	public boolean onScroll(float offsetX, float offsetY, float originX,
			float originY) {
		
		if (originY > getBottom() - pageH -  (interPage << 1) && originY < getBottom()) {
			shiftX += offsetX;			
			clipShift();
			postInvalidate();	
		}
		return true;
	}

	/**
	 * Borne le décalage horizontal entre 0 et la largeur totale des miniatures.
	 */	
	public void clipShift(){
		// In slide mode the count is scheme columns when a scheme exists, otherwise file pages.
		// The upper bound stops the strip when the last column's trailing gap reaches the right
		// edge: in slide mode that is n*(pageW+interPage)+interPage minus the view width.
		if(shiftX < 0)
			shiftX = 0;
		else{
			int nbPages = 0;
			if(mzFile.pageNavScheme != null && controller.magView.slideMode) nbPages = mzFile.pageNavScheme.size();
			else nbPages = mzFile.nbPages;
			
			if(controller.magView.slideMode){	
				if(shiftX > nbPages*pageW + nbPages*interPage - getWidth() + interPage) shiftX = nbPages*pageW + nbPages*interPage - getWidth() + (interPage);
			}
			else{
				// In spread mode, n pages span n*pageW plus one gap per two pages, and an extra
				// 2*pageW of travel is allowed past that.
				if(shiftX > nbPages*pageW + (nbPages>>1)*interPage - getWidth() + (pageW<<1)) shiftX = nbPages*pageW + (nbPages>>1)*interPage - getWidth() + (pageW<<1);
			}
		}
	}
	
	
	@Override
	public boolean acceptDoubleTap() {
		return true;
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		return true;
	}

	
	
	@Override
	public boolean acceptSwipe() {
		return true;
	}
	
	@Override
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		// Left and right swipes fling the strip horizontally, with velocity scaled by 0.02, over one
		// second. A swipe down closes the navigator.
		if (direction == MozzoGestureFilter.SWIPE_LEFT || direction == MozzoGestureFilter.SWIPE_RIGHT) {	
			// As with scrolling, a swipe must start inside the thumbnail band to fling the strip;
			// a swipe down closes the navigator from anywhere.
			if (startY > getBottom() - pageH -  (interPage << 1) && startY < getBottom()) {
				MozzoScrollPageNavAnimation animation = new MozzoScrollPageNavAnimation(velocityX*0.02f, this);
				animation.setDuration(1000);				
				startAnimation(animation);				
			}			
		}else if (direction == MozzoGestureFilter.SWIPE_DOWN){
			controller.closePageNav();
		}
		
		return true;
	}
	
	
	@Override
	public boolean onScale(float relScaleX, float relScaleY, float originX) {
		return true;
	}
	
	@Override
	public boolean onSingleTap(float x, float y) {	
		// si on tap dans le bas de l'ecran
		if (y > getBottom() - pageH -  (interPage << 1) && y < getBottom()) {
			// on voit quelle page a été selectionné
			if(controller.magView.slideMode){
				// Hit-testing reverses the drawing layout: the strip coordinate shiftX+x divided
				// by the column width gives the column. Columns beyond the scheme or mapped to
				// null are ignored, and the tap is still consumed.
				int nPage = (int)((shiftX + x) / (interPage + pageW));
				if(mzFile.pageNavScheme != null){
					if (nPage >= mzFile.pageNavScheme.size()) return true;
					ArrayList<Integer> column = mzFile.pageNavScheme.get(nPage);
					if (column == null) return true;
					nPage = column.get(0);
				}
				
				controller.closePageNav();
				controller.magView.goToPage(nPage, false);				
				currentPage = nPage;
				postInvalidate();
			}else{
				// Example with interPage=14 and pageW=96, so a spread is 206 wide: shiftX+x=300
				// gives spread 1 with nDiff 94, inside 14..110, so the target is page 1;
				// shiftX+x=330 gives nDiff 124, so the target is page 2.
				int nDblPage = (int)((shiftX + x) / (interPage + (pageW<<1))); // On divise par la largeur + le decalage entre les 2 pages
				int nDiff = (int)(shiftX + x - nDblPage*(interPage+(pageW<<1))); // on obtient la coupe en x dans la page double
				int nDest = -1;		
				
				// si X+shift est compris entre interPage et interPage+pageW, c'est la première page
				if(nDiff > interPage && nDiff < interPage + pageW) nDest = (nDblPage<<1)-1;
				// au-delà, c'est la 2eme page
				else if (nDiff >= interPage + pageW) nDest = (nDblPage<<1);
				// un tap dans l'espace entre les pages est ignoré
				if(nDest >= 0){
					// The navigator is closed before navigating, and currentPage records the
					// target so a later layout centres on it.
					controller.closePageNav();
					controller.magView.goToPage(nDest, false);				
					currentPage = nDest;
					postInvalidate();
				}
			}
		}
		else{
			// Any tap above the thumbnail band closes the navigator.
			controller.closePageNav();
		}
		return true;
	}	

	
	public void destroy() {
		
		
	}	
	
	
	@Override
	public void unload() {
	}
	
	
	@Override
	public void setEffectInterpolation(float interpolation) {
	}	

	@Override
	public void reverseEffect() {
	}	
	
	@Override
	public void setMasking(MozzoBitmap mBmp) {
	}

	@Override
	public void layout() {
	}
	
	
	/**
	 * Scroll, swipe, scale and double tap are declared accepted, with scale and double tap doing
	 * nothing beyond consuming the event. Touch down and touch up are declined and their handlers
	 * return false.
	 */
	@Override
	public boolean acceptScale() {
		return true;
	}
	
	@Override
	public boolean acceptTouchDown() {
		return false;
	}
	
	@Override
	public boolean acceptTouchUp() {
		return false;
	}
	
	@Override
	public MozzoIAComponent getComponent() {
		return null;
	}
	
	@Override
	public MozzoBitmap getMasking() {
		return null;
	}
	
	@Override
	public MozzoPage getPage() {
		return null;
	}

	@Override
	public boolean onTouchDown(float x, float y) {
		return false;
	}
	@Override
	public boolean onTouchUp() {
		return false;
	}
}
