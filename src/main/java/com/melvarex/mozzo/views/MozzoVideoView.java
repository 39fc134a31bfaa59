/*
 * Shows a video zone of a magazine page inside a WebView. The constructor picks the player from
 * component.plateforme and loads either an embed URL or generated HTML. A WebChromeClient moves a
 * fullscreen custom view into a black layer on the activity's decor view until hideVideoView
 * removes it. Drawing depends on hardware acceleration: with it, onDraw paints the zone's mask
 * bitmap and foreground image over the web content; without it, onLayout adds a SurfaceView
 * overlay that redraws the page around the zone through the zone clipping. An entry effect runs
 * once: layout starts an animation, each setEffectInterpolation call stores a factor that onDraw
 * uses for a cover rectangle, and onAnimationEnd sets ready and relayouts.
 */
package com.melvarex.mozzo.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;
import java.util.Iterator;

@SuppressLint("SetJavaScriptEnabled")
public class MozzoVideoView extends WebView implements MozzoIACView, Animation.AnimationListener {	
	
	public MozzoPage page ;
	public MozzoIAC_Video component ;	
	public MozzoMagView magView ;
	
	/**
	 * Set to true on the first layout call and not read anywhere else in this class.
	 */
	private boolean loaded ;
	/**
	 * False while the entry effect is still due or running; onDraw draws the cover only while this
	 * is false. It is volatile because setEffectInterpolation calls postInvalidate and may run off
	 * the UI thread.
	 */
	private volatile boolean ready = false ;
	/**
	 * -1.0f means no interpolation factor has arrived yet. onDraw skips the cover in that case,
	 * and layout starts the effect animation only while the value is still -1.0f.
	 */
	private float effectFactor = -1.0f ;
	/**
	 * Mask bitmap drawn over the view in hardware-accelerated mode for non-rectangular zones. It
	 * is also read and set through getMasking and setMasking.
	 */
	public MozzoBitmap masking = null ;
	private SurfaceView flashSurface = null;
	/**
	 * Software-mode overlay built once in onLayout. It redraws the page content around a
	 * non-rectangular zone.
	 */
	public SurfaceView drawOver ;

	/**
	 * Drawing objects reused on every onDraw so that no objects are allocated per frame. filtering
	 * serves both the cover fill and the foreground bitmap.
	 */
	private Paint filtering = new Paint();
	private RectF dstRect = new RectF();
	private Rect srcRectMask = new Rect();
	private Rect dstRectMask = new Rect();
	private Matrix matrix = new Matrix();
	private RectF srcForegroundRect = new RectF();
	private RectF dstForegroundRect = new RectF();	
	
    private WebSettings webSettings;
    private WebChromeClient webChromeClient;
    private VideoView mCustomVideoView;
    private WebChromeClient.CustomViewCallback mViewCallback;
    private FrameLayout mVideoLayout;
    private boolean mIsFullscreen = false;
    private ViewGroup mRootLayout;
    
    // URL format strings for the video platforms
    private final String dailyMotionUrl = "%s?html=1&fullscreen=1&autoPlay=1";
    /**
     * The %s receives the video tag extracted from component's link. For the DailyMotion and Vimeo
     * templates it receives component.link itself.
     */
    private final String youTubeUrl = "http://www.youtube.com/embed/%s?autoplay=1";
    private final String vimeoUrl = "http://player.vimeo.com/video/%s?autoplay=1";

	public MozzoVideoView(Context context, MozzoPage page,MozzoIAC_Video component, MozzoMagView magView) {
		super(context);
		this.page = page ;
		this.component = component ;
		this.magView = magView;
		loaded = false;
		setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        
        // Consumes ACTION_MOVE so the WebView never scrolls its content. Every other action
        // returns false and is handled normally.
        setOnTouchListener(new OnTouchListener() {
       	 
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });
        
		// init reads component and magView, so it must run after the fields above are set.
		init();		
	}
	
	@SuppressLint("NewApi")
    private void init() {
        
        // From KitKat on, the WebView is rendered with a software layer.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
            setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        
        // The fullscreen player layer is later added to and removed from this decor view. The
        // context must therefore be an Activity, or the cast fails.
        mRootLayout = (ViewGroup)((Activity) getContext()).getWindow().getDecorView();
        
        webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        
        // Web Chrome Client to provide fullscreen
        webChromeClient = new WebChromeClient() {            

	            @Override
	            public View getVideoLoadingProgressView() {
	                // Spinner shown while the fullscreen video is loading.
	                ProgressBar pb = new ProgressBar(getContext());
	                pb.setIndeterminate(true);
	                return pb;
	            }            
	
	            @Override
	            public void onShowCustomView(View view, CustomViewCallback callback) {
	                super.onShowCustomView(view, callback);
	
	                ((Activity) getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);
	                mIsFullscreen = true;
	                // The callback is kept so that hideVideoView can report the custom view as
	                // hidden.
	                mViewCallback = callback;
	                if (view instanceof FrameLayout) {
	                    FrameLayout frame = (FrameLayout)view;                
	                    // When the focused child is a native VideoView, it is detached from its
	                    // frame and reparented on its own. That gives access to its completion
	                    // event, which closes fullscreen at the end of the video. Any other
	                    // content is reparented as the whole view.
	                    if (frame.getFocusedChild() instanceof VideoView) {
	                        VideoView video = (VideoView) frame.getFocusedChild();                    
	                        frame.removeView(video);                    
	                        
	                        setupVideoLayout(video);
	
	                        mCustomVideoView = video;
	                        mCustomVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                            @Override
	                            public void onCompletion(MediaPlayer mediaPlayer) {
	                                hideVideoView();
	                            }
	                        });
	                    } else {                    
	                        setupVideoLayout(view);
	                    }
	                }
            }
	
	            @Override
	            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
	                // The orientation variant ignores requestedOrientation and reuses the
	                // two-argument handler.
	                onShowCustomView(view, callback);
	            }
	
	            @Override
	            public void onHideCustomView() {
	                super.onHideCustomView();            
	            }
        };
        
        setWebChromeClient(webChromeClient);
        
       // Exactly one branch runs. A plateforme matching none of the five strings loads nothing.
       // The comparisons are case-sensitive, and a null plateforme throws.
       if (component.plateforme.equals("YouTube")) {
    	   loadUrl(String.format(youTubeUrl,component.getYouTubeTagFromLink()));
       }
       else if (component.plateforme.equals("DailyMotion")) {
    	   loadUrl(String.format(dailyMotionUrl,component.link));
       }
       else if (component.plateforme.equals("Vimeo")) {
    	   Log.e("Vimeo url",String.format(vimeoUrl,component.link));
    	   loadUrl(String.format(vimeoUrl,component.link));
       }
       else if (component.plateforme.equals("BrightCove")) {
    	   // Built before any layout: the player gets the size that layout will give the zone.
    	   String sW = Integer.toString((int) (component.zone.maskWidth * magView.m_wRatioForPicto));
    	   String sH = Integer.toString((int) (component.zone.maskHeight * magView.m_hRatioForPicto)) ;
    	   String data = "<html><head/><body style=\"margin:0;\">" +
					    "<div style=\"display:none\"></div>" +
							  "<script language=\"JavaScript\" type=\"text/javascript\" " +
							  "src=\"http://admin.brightcove.com/js/BrightcoveExperiences.js\"></script>" +
							  "<object id=\"myVideo\" class=\"BrightcoveExperience\">" +
							    "<param name=\"bgcolor\" value=\"#FFFFFF\" />" +
							    "<param name=\"width\" value=\"" + sW + "\" />" +
							    "<param name=\"height\" value=\"" + sH + "\" />" +
							    "<param name=\"playerID\" value=\"" + htmlAttribute(component.brightCoveId) + "\" />" +
							    "<param name=\"playerKey\" value=\"" + htmlAttribute(component.brightCoveKey) + "\" />" +
							    "<param name=\"isVid\" value=\"true\" />" +
							    "<param name=\"isUI\" value=\"true\" />" +
							    "<param name=\"dynamicStreaming\" value=\"true\" /> " +
							    "<param name=\"@videoPlayer\" value=\"" + htmlAttribute(component.link) + "\" /> " +
							  "</object>" +
							  "<script type=\"text/javascript\">brightcove.createExperiences();</script>" +
							  "</body></html>";

    	   // The markup is passed as data, with no base URL, and the player script loads over
    	   // plain http.
    	   loadData(data, "text/html", "utf-8");
       } else if (component.plateforme.equals("Explicit")) {
    	   loadUrl(component.link);
       }
    }		

    /**
     * Escapes HTML special characters such as quotes, ampersands and angle brackets.
     * String.valueOf turns a null value into the text "null" instead of throwing.
     */
    private static String htmlAttribute(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Returns at once when not fullscreen, so repeated calls, for example from a completion event
     * and then a back key, do nothing. When fullscreen, it expects mViewCallback and mVideoLayout
     * to be set, as onShowCustomView sets them before setupVideoLayout.
     */
    public void hideVideoView() {
        // This method should be manually called on video end in all custom video players
        if (!mIsFullscreen) 
        	return;
        if (mCustomVideoView != null) {
            // mCustomVideoView is set only when the fullscreen content was a native VideoView.
            mCustomVideoView.stopPlayback();
        }
        mRootLayout.removeView(mVideoLayout);
        mViewCallback.onCustomViewHidden(); 
        webChromeClient.onHideCustomView();

        ((Activity) getContext()).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);    

        mIsFullscreen = false;
    }
    
    /**
     * Back leaves fullscreen when fullscreen is on. Otherwise it clears the page, which stops
     * playback, and closes the given activity.
     */
    public void handleBackPress(Activity activity)
    {
    	if (mIsFullscreen == true) {
    		hideVideoView();
    	} 
    	else {
    		loadUrl("");
    		activity.finish();
    	}
    }

    private void setupVideoLayout(View video) {
        // The anonymous layout catches the back key on release and closes fullscreen. All other
        // keys go to the normal dispatch.
        mVideoLayout = new FrameLayout(getContext()) {

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Handle the back button on the remote control and keyboard
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && 
                        event.getAction() ==  KeyEvent.ACTION_UP) {
                    hideVideoView();
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };

        mVideoLayout.setBackgroundResource(android.R.color.black);
        mVideoLayout.addView(video);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        // Added to the decor view to fill it, so the video covers the whole window, including the
        // page behind it.
        mRootLayout.addView(mVideoLayout, lp);
        mIsFullscreen = true;
    }
	
	 @Override
    public void onDraw(Canvas canvas) {
	
		// The cover is drawn only between the first interpolation factor and the moment ready is
		// set. Before the first factor, and after ready, the web content draws plainly.
		if (!ready && effectFactor != -1.0f)
		{
			dstRect.set(0,0,this.getWidth(),this.getHeight());
			filtering.setColor(component.backColor);
			if (component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide"))				
			{
				// The cover's opacity follows the factor: with a factor of 0.5, alpha is (int)(0.5
				// * 255) = 127. Any other effect name not tested here leaves the cover at the
				// alpha of backColor, unshifted.
				filtering.setAlpha((int) (effectFactor * 255));				
			}
			else if (component.effect.equals("PushLeft"))
			{
				// The cover slides in from the left. With a width of 400 and a factor of 0.25,
				// nShiftX = -(int)(0.75 * 400) = -300, so the rect spans -300..100. A factor of 1
				// gives a shift of 0 and full coverage.
				int nShiftX = -(int) ((1.0-effectFactor) * this.getWidth());
				dstRect.left += nShiftX;
				dstRect.right += nShiftX;
			}
			else if (component.effect.equals("PushRight"))
			{
				int nShiftX = (int) ((1.0-effectFactor) * this.getWidth());
				dstRect.left += nShiftX;
				dstRect.right += nShiftX;
			}
			else if (component.effect.equals("PushTop"))
			{
				// Same as the horizontal pushes but along the height. PushTop shifts upward and
				// PushDown shifts downward by (1 - factor) * height.
				int nShiftY = -(int) ((1.0-effectFactor) * this.getHeight());
				dstRect.top += nShiftY;
				dstRect.bottom += nShiftY;
			}
			else if (component.effect.equals("PushDown"))
			{
				int nShiftY = (int) ((1.0-effectFactor) * this.getHeight());
				dstRect.top += nShiftY;
				dstRect.bottom += nShiftY;
			}

			filtering.setStyle(Paint.Style.FILL);
			
			// In software mode, the zone's shape clip is set before the web content is drawn, so
			// both the content and the cover are cut to the zone outline.
			if (!MozzoHardwareAcc.isHardwareAccelerated(this)) { 
				component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor, false, 0, 0);
			}
			
			super.onDraw( canvas );

			// Drawn after super.onDraw, so the cover lies above the web content.
			canvas.drawRect(dstRect,filtering);
			
		}
		else
		{
			super.onDraw( canvas );
		}
		
		
		// With hardware acceleration the canvas is not clipped to the zone shape. Instead, a mask
		// bitmap the size of the view is painted over non-rectangular zones. The first frame asks
		// the layout helper to generate it. Later frames take it again through lockBitmap.
		if (MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle")) { 
			if (masking == null)
			{					
				try
				{
					MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
				}
				catch (IOException e)
				{
					Log.e("MOZZO", "IOException caught while generating mask for video view");
				}
			}
			else
			{
				masking = MozzoBitmapManager.instance.lockBitmap(masking);
			}
			if (masking != null)
			{										
				// The whole mask bitmap is stretched to the view bounds, whatever its pixel size.
				srcRectMask.set(0,0,masking.width,masking.height);
				dstRectMask.set(0,0,getWidth(),getHeight());
				canvas.drawBitmap(masking.bmp,	srcRectMask, dstRectMask, null );						
				// Reset once drawn, pairing with the lockBitmap call above.
				masking.lock = false;
			}
		}
		
		if (MozzoHardwareAcc.isHardwareAccelerated(this) && component.foregroundImage != null && !component.foregroundImage.equals("")) {
			try
			{				
				MozzoBitmap foregroundImage;
				foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage);
				
				// The scale is taken from the bitmap's pixel size against the view. When
				// foregroundImage.width equals the bitmap width, the rect fills the view: for a
				// 400-wide view and a 200-wide image, the ratio is 2 and the rect spans 200 - 100
				// * 2 = 0 to 200 + 100 * 2 = 400.
				float wRatio = ((float)getWidth()) / foregroundImage.bmp.getWidth();
				float hRatio = ((float)getHeight()) / foregroundImage.bmp.getHeight();
										
				srcForegroundRect.set(0,0,foregroundImage.width,foregroundImage.height);
				dstForegroundRect.set((getWidth() >> 1) - (foregroundImage.width >> 1) * wRatio,						
						(getHeight() >> 1) - (foregroundImage.height >> 1) * hRatio,
						(getWidth() >> 1) + (foregroundImage.width >> 1) * wRatio,
						(getHeight() >> 1) + (foregroundImage.height >> 1) * hRatio);
				
				
				matrix.reset();
				
				filtering.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
				// FILL maps the source rect onto the destination rect exactly, so the aspect ratio
				// is not kept.
				matrix.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);
				canvas.drawBitmap(foregroundImage.bmp,	matrix, filtering);
				foregroundImage.lock = false;
			}
			catch (IOException e)
			{
				Log.e("MOZZO", "IOException caught while drawing diaporama", e);
			}			
		}
	}

	@Override
	public MozzoIAComponent getComponent() {
		return component ;
	}	
	
	@Override
	public MozzoPage getPage() {
		return page ;
	}
	
	 @Override
	 public void onLayout(boolean changed, int l, int t, int r, int b) {

		 // The hardware path does all its masking in onDraw, so this override does nothing there.
		 // Note that super.onLayout is not called on either path.
		 if (MozzoHardwareAcc.isHardwareAccelerated(this)) return;		 
		 
		// The overlay is built once, and only for non-rectangular zones. Rectangular zones need no
		// page content drawn around the video.
		if (drawOver == null && !component.zone.maskType.equals("rectangle")) {			

			// Overlay drawing the page content around the video through the zone's clipping mask
			drawOver = new SurfaceView(getContext()) {
				@Override
				public void draw(Canvas canvas) {
					
					int nSaveCount =canvas.save();
					// The same zone clipping call as in onDraw, but with its sixth argument set to
					// true. The page drawn below is limited by that clip, and restoreToCount
					// removes the clip afterwards.
					component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor,true, 0, 0);
					
					try {
						// Asks for a page bitmap at half the magazine width in landscape and at
						// the full width otherwise. A null result means no bitmap of that size is
						// available and the code falls back to HD tiles.
						MozzoBitmap pageBmp = page.getBitmapForSize(magView.landscape ? magView.magWidth >> 1 : magView.magWidth, magView.magHeight, !magView.zooming);
						
	                    if (pageBmp == null)
	                    {
	                    	Iterator<MozzoTile> i = page.hd_tiles.iterator();			                
			                int left = 0, top = 0;
			                // HD tiles are fixed 256x256 page units. The source rect 0..256 covers
			                // one tile bitmap.
			                int tileWidth = 256, tileHeight = 256;			                
			                RectF srcPageRect = new RectF(0,0,256,256);
			                			                			                			                
		                	// Tiles are walked column by column. top counts up to hd_rows and then
		                	// wraps to 0 while left advances. With hd_rows = 3, the order is
		                	// (0,0), (0,1), (0,2), (1,0), and so on.
		                	while (i.hasNext())
		                	{
		                		MozzoTile currentTile = i.next();
		                		RectF dstPageRect;
		                		Matrix matrix = new Matrix();
		                		float fLeft = (left * tileWidth);
		                		float fTop = (top * tileHeight);
		                		// Skips tiles that do not overlap the zone in page units. For a
		                		// zone with xInPage 300 and maskWidth 100, the tile at left = 1
		                		// spans 256..512 and overlaps, while left = 2 starts at 512 and is
		                		// skipped.
		                		if (!(component.zone.xInPage > fLeft + tileWidth || component.zone.xInPage + component.zone.maskWidth < fLeft ||
		                				component.zone.yInPage > fTop + tileHeight || component.zone.yInPage + component.zone.maskHeight < fTop))
		                		{
		                			// The tile is placed relative to the zone's origin and scaled
		                			// to view pixels. The tile at left = 1, for a zone at x 300,
		                			// starts at (256 - 300) * m_wRatioForPicto, so its left part
		                			// falls outside the view.
		                			dstPageRect = new RectF(
		    		                		(-component.zone.xInPage + left * tileWidth) * magView.m_wRatioForPicto,
		    		                		(-component.zone.yInPage + top * tileHeight) * magView.m_hRatioForPicto,
		    		                		(-component.zone.xInPage + (left + 1) * tileWidth) * magView.m_wRatioForPicto,
		    		                		(-component.zone.yInPage + (top + 1) * tileHeight) * magView.m_hRatioForPicto);
		    		                matrix = new Matrix();
		    		                matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL);	
		    		                try {
		    		                    // A tile bitmap that is not loaded yet is read from the mz
		    		                    // file at hd_offset plus the tile's own offset. Tiles that
		    		                    // overlap the zone are therefore loaded on demand while
		    		                    // drawing.
		    		                    if (currentTile.bmp == null)
										MozzoBitmapManager.instance.getFromMz(
												page.hd_offset + currentTile.offset,currentTile.size,currentTile,null,false);																		
		    			    			
		    		                    Paint paint = new Paint();		    			    			
		    			    		    paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);			    			    		    
		    			    		    canvas.drawBitmap(
		    		                			currentTile.bmp.bmp,					                			
		    		                			matrix,
		    		                			paint
		    		                			);
		    			    		    
		    			    		    currentTile.bmp.lock = false;
		    					    } catch (IOException e) {
		    					    	Log.e("MOZZO", "IOException caught while creating video view mask", e);					    	
		    					    }	
		                		}				                		
		                		if (++top >= page.hd_rows)
		                		{
		                			top = 0;
		                			left++;
		                		}                		
		                		
		                	}
	                    }
	                    else
	                    {
	                    	// Converts zone coordinates from file units into page bitmap pixels.
	                    	// For a 512-pixel bitmap of a 1024-unit page, the ratio is 0.5, so a
	                    	// zone at x 300 is read from pixel 150.
	                    	float wPageRatio = ((float)pageBmp.width) / magView.mzFile.width;
	                    	float hPageRatio = ((float)pageBmp.height) / magView.mzFile.height;
	                    	RectF srcPageRect = new RectF(
	                    			component.zone.xInPage * wPageRatio,
	                    			component.zone.yInPage * hPageRatio,
	                    			(component.zone.xInPage + component.zone.maskWidth) * wPageRatio,
	                    			(component.zone.yInPage + component.zone.maskHeight) * hPageRatio	                			);
	                    	RectF dstPageRect = new RectF(0,0,getWidth(), getHeight());
	                    	Matrix matrix = new Matrix();
    			    		Paint paint = new Paint();
    			    		paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
    			    		matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL);				    			    		
    			    		canvas.drawBitmap(pageBmp.bmp, matrix, paint);
    			    		pageBmp.lock = false;
	                    }
					} catch (IOException e) {
						Log.e("MOZZO", "IOException caught while creating video view mask", e);
					}			                    
					// Drops the zone clip so that the foreground image is drawn over the whole
					// overlay.
					canvas.restoreToCount(nSaveCount);
					
					
					if (component.foregroundImage != null && !component.foregroundImage.equals("")) {
						try
						{				
							MozzoBitmap foregroundImage;
							foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage);
							
							// Unlike the hardware path, the scale here is the view size over the
							// zone mask size. The foreground image is therefore sized in the same
							// units as the zone, not stretched to the view.
							float wRatio = ((float)getWidth()) / component.zone.maskWidth;
							float hRatio = ((float)getHeight()) / component.zone.maskHeight;
													
							RectF srcForegroundRect = new RectF(0,0,foregroundImage.width,foregroundImage.height);
							RectF dstForegroundRect = new RectF((getWidth() >> 1) - (foregroundImage.width >> 1) * wRatio,						
									(getHeight() >> 1) - (foregroundImage.height >> 1) * hRatio,
									(getWidth() >> 1) + (foregroundImage.width >> 1) * wRatio,
									(getHeight() >> 1) + (foregroundImage.height >> 1) * hRatio);
							
							
							Matrix m = new Matrix();
				    		Paint paint = new Paint();
				    		paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
				    		m.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);				    			    		
				    		canvas.drawBitmap(foregroundImage.bmp, m, paint);
							foregroundImage.lock = false;
						}
						catch (IOException e)
						{
							Log.e("MOZZO", "IOException caught while drawing diaporama", e);
						}			
					}
					
				}
			};                    		
			drawOver.setWillNotDraw(false);
			// Keeps the overlay surface above the web content and any plugin surface.
			drawOver.setZOrderOnTop(true);
			addView(drawOver);
		}
		
		 // Put the Flash surface below the overlay
		 int i = 0,nmax = getChildCount();
		 View v;
		 while (i < nmax)
		 {
			 v = getChildAt(i);		
			 if (v.getClass().toString().equals("class com.adobe.flashplayer.FlashPaintSurface"))
			 {
				 // Children of a WebView are positioned in content coordinates, so the scroll
				 // offsets place the surface over the visible area.
				 v.layout(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());				
				 flashSurface = (SurfaceView)v;
				 
				 flashSurface.setZOrderOnTop(false);
				 if (drawOver != null) {
					 // Removing and re-adding the overlay makes it the last child, while
					 // setZOrderOnTop keeps it above the plugin surface just lowered.
					 removeView(drawOver);
					 drawOver.setZOrderOnTop(true);
					 addView(drawOver);
				 }
				 break;
			 }
			 i++;
		 }		 

		 if (drawOver != null) {
			 // Laid out again on every pass, so the overlay follows the current scroll position
			 // and size.
			 drawOver.layout(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
		 }
    }

	@Override
	public void layout() {
		
		// The layout helper sizes and places this view. Passing -1.0f matches the effectFactor
		// value that means no interpolation yet.
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1.0f) ;
		// The mask is regenerated on each layout, since the view size and the zoom ratios may have
		// changed.
		if (MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle")) {
			try
			{
				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);			
			}
			catch (IOException e)
			{
				Log.e("MOZZO", "IOException caught while generating mask for video view");
			}
		}
		
		if (!ready)
		{
			// Starts the one-second effect only once, while no factor has arrived. Once
			// effectFactor holds a value, further layouts during the animation do not restart it.
			// A null or None effect makes the view ready at once, with no cover.
			if (effectFactor == -1.0f && component.effect != null && !component.effect.equals("None"))
			{
				MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
				oEffect.setDuration(1000);			
				oEffect.setAnimationListener(this);
				startAnimation(oEffect);
				
			}
			else if (component.effect == null || component.effect.equals("None"))
			{
				ready = true;							
			}
		}
		
		if( ! loaded)
        {
        	loaded = true;          
        }       
	}

	@Override
	public void unload() {
		// Loading an empty URL clears the page before destroy releases the WebView.
		loadUrl("");
		destroy();
		destroyDrawingCache();
		// The foreground bitmap is released only if the manager still holds it.
		MozzoBitmap foreground = MozzoBitmapManager.instance.findFromZip(component.foregroundImage);
		if (foreground != null) MozzoBitmapManager.instance.unload(foreground);
	}

	@Override
	public void setEffectInterpolation(float factor) {
		effectFactor = factor; 
		// postInvalidate schedules the redraw on the UI thread, so the factor can be set from any
		// thread.
		postInvalidate ();
	}

	@Override
	public boolean acceptScroll() {
		return false;
	}

	@Override
	public boolean acceptDoubleTap() {
		return !component.eventsDisabled;
	}

	@Override
	public boolean acceptSwipe() {
		return !component.eventsDisabled;
	}

	@Override
	public boolean acceptScale() {
		return !component.eventsDisabled;
	}

	@Override
	public boolean onSwipe(int direction, float startX, float startY,float velocityX, float velocityY) {
		return !component.eventsDisabled;
	}
	
	@Override
	public boolean onDoubleTap(float x, float y) {		
		
		// Before KitKat a double tap opens the video fullscreen; from KitKat on, onSingleTap does
		// this instead. The active component is closed first.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			magView.closeActivated(this, false);
			component.toFullscreen(page, getContext(),magView.controller, null);
		}
				
		return true;
	}

	@Override
	public boolean onScroll(float x, float y, float startX, float startY) {
		return false;
	}
	
	// From KitKat on, a single tap opens the video in fullscreen
	@Override
	public boolean onSingleTap(float x, float y) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			magView.closeActivated(this, false);
			component.toFullscreen(page, getContext(),magView.controller, null);
		}	
		return true;
	}

	@Override
	public boolean onScale(float x, float y, float factor) {
		return !component.eventsDisabled;
	}

	@Override
	public boolean acceptTouchUp() {
		return false;
	}

	@Override
	public boolean acceptTouchDown() {
		return false;
	}

	@Override
	public boolean onTouchUp() {
		return false;
	}

	@Override
	public boolean onTouchDown(float x, float y) {
		return false;
	}	

	@Override
	public void onAnimationEnd(Animation arg0) {
		if (!ready)
		{
			ready = true;
			// Relayout after the effect ends, so that layout sees ready and onDraw stops drawing
			// the cover.
			requestLayout();			
		}		
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {		
		
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}	

	@Override
	public MozzoBitmap getMasking() {
		return masking;
	}	
	
	@Override
	public void setMasking(MozzoBitmap mBmp) {
		masking = mBmp;		
	}

	@Override
	public void reverseEffect() {
		
		// Tears the view down completely: the WebView is unloaded, the picto is shown again, the
		// view leaves the magazine view, events stop being routed to it, and the magazine view
		// lays out again without it.
		unload();
		component.hidePicto = false ;
		magView.removeView(this) ;
		magView.routeEventsToActivated = false;
		magView.requestLayout() ;
		
	}
}
