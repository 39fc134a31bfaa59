/*
 * Shows a paged content in a RelativeLayout. onDraw paints each page from one whole-page bitmap
 * or, when none is returned, from a grid of 256-pixel HD tiles, and a child pictoLayer paints
 * animated component pictos on top. Activated component views and mask views are added as
 * children, ordered by layer. Each gesture callback offers the event to the controller first, then
 * to activated views, and only then zooms, pans, flips or drag-scrolls pages. A flip or scroll
 * sets flipping and starts an Animation; onAnimationEnd commits flipNextPage, reloads HD tiles and
 * components and runs autostart. computeDimension derives the content size and the ratios that
 * drawing and hit testing share.
 */
package com.melvarex.mozzo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.at.ATParams;
import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.IAC.MozzoIAC_Button;
import com.melvarex.mozzo.IAC.MozzoIAC_EditCheckable;
import com.melvarex.mozzo.IAC.MozzoIAC_EditGroup;
import com.melvarex.mozzo.IAC.MozzoIAC_Popup;
import com.melvarex.mozzo.IAC.MozzoIAC_Text;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.views.MozzoRealVideoView;
import com.melvarex.mozzo.views.MozzoVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;

/**
 * Main view of the reader that displays a mz content
 */
public class MozzoMagView extends RelativeLayout implements Animation.AnimationListener, MozzoGestureListener, MozzoHDLoadedListener {

	/**
	 * 		Fraction of the parent size used by the content
	 */
	public static final float RATIO_TO_SCREEN = 1.0f;
	/**
	 * 		Factor applied to the content height to compute the maximum zoom level
	 */
	private static final float MAX_ZOOM_RATIO = 2.5f;
	/**
	 * 		Maximum zoom level
	 */
	private float max_zoom;
	/**
	 * 		The Mz content displayed by this View
	 */
	public MozzoMzFile mzFile;
	/**
	 * 		Index of the currently displayed page
	 */
	public int currentPage;
	/**
	 * Page shown before the last horizontal flip, or -1 before any; updatePageIndex sets it and
	 * flipPage passes it to getPageIndexForDirection.
	 */
	public int lastPage = -1;
	/**
	 * 		Current zoom level (1 means no zoom, upside to the reader's max_zoom)
	 */
	public float currentZoom;
	/**
	 * 		Is the device in landscape mode ?
	 */
	public boolean landscape = false;
	/**
	 * 		With of the main layer (pictoLayer)
	 */
	public int magWidth;
	/**
	 * 		Height of the main layer (pictoLayer)
	 */
	public int magHeight;
	/**
	 * 		Shift in X, used when scrolling
	 */
	public float shiftX;
	/**
	 * 		Shift in Y, used when scrolling
	 */
	public float shiftY;
	/**
	 * 		Width of the reading activity container
	 */
	public int parentWidth;
	/**
	 * 		Height of the reading activity container
	 */
	public int parentHeight;
	/**
	 * 		The gesture filter used for the reader (allows scrolling and other gestures to work)
	 */
	public MozzoGestureFilter gestureFilter;
	/**
	 * 		Are we zooming ?
	 */
	public volatile boolean zooming;
	/**
	 * 		Are we flipping pages ?
	 */
	private boolean flipping;
	/**
	 * 		Direction of the flip effect (if any)
	 */
	private int flipDirection;
	/**
	 * 		The next page index (if we are currently flipping)
	 */
	private int flipNextPage;

	/**
	 * 		Alpha used by drawPage() during the page flip
	 */
	public int flipAlpha;
	
	/**
	 * 		Translation used by drawPage() during the page flip
	 */
	public float translateForFlip;
	/**
	 * Flip offset staged for the next frame; onDraw copies it into translateForFlip first, so
	 * every drawPage call in one frame uses the same value.
	 */
	public float translateForFlipFromInterpolator;
	/**
	 * 		Components of the left page
	 */
	private ArrayList <MozzoIAComponent> leftComponents;
	/**
	 * 		Components of the right page
	 */
	private ArrayList <MozzoIAComponent> rightComponents;
	/**
	 * 		Composite masks for the left page (allows the user to see scrolling text behind an image for example)
	 */
	public ArrayList <MozzoMaskView> leftMaskViews;
	/**
	 * 		Composite masks for the right page (allows the user to see scrolling text behind an image for example)
	 */
	private ArrayList <MozzoMaskView> rightMaskViews;
	/**
	 * 		Activated components
	 */
	public ArrayList <MozzoIACView> activatedComponent = new ArrayList<MozzoIACView>();
	/**
	 * 		If this flag is true then all events are sent to activated components, otherwise they are handled by the reader
	 */
	public boolean routeEventsToActivated;
	/**
	 * 		The controller of this view
	 */
	public MozzoReaderController controller;
	/**
	 * 		Padding removed from the height when the content fills the measured height
	 */
	public int padding = 0;
	/**
	 * 		Size of an HD tile on screen
	 */
	private float m_wRatioForHD, m_hRatioForHD;
	/**
	 * 		Ratios made to draw pictos and components in the main view
	 */
	public float m_wRatioForPicto, m_hRatioForPicto;
	/**
	 * 		If false filtering is disabled (during animations)
	 */
	public volatile boolean filteringOn = true;
	/**
	 * 		Timestamp of the last layout, used to throttle doLayout()
	 */
	private long lastTimeLayout = 0;
	/**
	 * 		Source rectangle of an HD tile
	 */
	private RectF srcRectForHD = new RectF(0,0,256,256);
	/**
	 * Pinch point in unzoomed content pixels, computed in onScale by dividing the content-relative
	 * touch position by currentZoom.
	 */
	public int[] scaleCoord;
	/**
	 * Offset of the unzoomed pinch point from the content centre; onScale sets the shift to this
	 * times (1 - newZoom) to keep the point in place, e.g. 100 px right of centre at zoom 2 gives
	 * shiftX = 100 - 200 = -100.
	 */
	public int scale_org_width, scale_org_height;
	/**
	 * 		Layer drawing the pictos of the components
	 */
	public View pictoLayer;
	/**
	 * 		pictoLayer is animated only if this flag is true
	 */
	public volatile boolean pictoLayerAnimated = true;
	/**
	 * Phase of the picto animation, from 0 to 1 and back; it stays -1 until the first animation
	 * frame arrives.
	 */
	private float pictoAnimationFactor = -1;
	/**
	 * 		If true OpenGl is used for rendering
	 */
	public boolean hardwareAcc = false;
	/**
	 * 		Are we in slide mode ?
	 */
	public boolean slideMode = false;
	/**
	 * When true, a one-finger drag at zoom 1 moves pages with the finger (onScroll), and drawPage
	 * clips each page to its resting slot.
	 */
	public boolean scrollMode = false;
	/**
	 * Pieces animated on their own during a slide-mode flip, built by prepareFlipAnimation; pieces
	 * flagged erase are kept at the front of the list.
	 */
	private ArrayList<MozzoFlipAnimElement> flipAnimElements = null;
	/**
	 * Copy of the next page's bitmap with its erase pieces painted over; while set, drawPage draws
	 * it in place of the page bitmap. onAnimationEnd drops it.
	 */
	private Bitmap bmpForFlipNext = null;
	/**
	 * Same as bmpForFlipNext but for the page being left.
	 */
	private Bitmap bmpForFlipCurrent = null;
	/**
	 * 		Handler used for delayed start
	 */
	private Handler delayedStartHandler = new Handler();
	/**
	 * 		Items to delay their start
	 */
	private ArrayList<Runnable> delayedComponents = new ArrayList<Runnable>();
	/**
	 * 		Next set of variable are local variables allowing for garbage colleciton optimization
	 */
	private Paint filtering = new Paint();
	/**
	 * Reused on every picto and tile draw so drawing allocates no matrix.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * Reused by drawPage for the page bitmap's source and destination rectangles.
	 */
	private Rect srcRectDrawPage = new Rect();
	private RectF dstRectDrawPage = new RectF();
	/**
	 * 		The garbage collector thread
	 */
	public Thread garbageThread;
	/**
	 * 		Garbage collector thread ends when garbageEnd is true
	 */
	public boolean garbageEnd = false;
	/**
	 * 		MozzoExternaRuleListener for rule evaluation, may be null, use externalRule() in other classes
	 */
	public MozzoExternalRuleListener externalRuleListener = null;
	/**
	 * True from the first drag move of a page scroll until its settle animation ends; onDraw then
	 * draws leftScrollingPage and rightScrollingPage as neighbours.
	 */
	public boolean isScrolling = false;
	/**
	 * Scroll axis: true moves pages along X, false along Y (only possible with a page navigation
	 * scheme).
	 */
	public boolean scrollHorizontal = true;
	/**
	 * Neighbour revealed by a positive scrollingShift, or -1 when there is none in that direction.
	 */
	public int leftScrollingPage = -1;
	/**
	 * Neighbour revealed by a negative scrollingShift, or -1 when there is none.
	 */
	public int rightScrollingPage = -1;
	/**
	 * Current drag offset in pixels along the scroll axis; 0 means the current page rests in
	 * place.
	 */
	public float scrollingShift = 0;
	/**
	 * True while the settle animation started by onTouchUp runs; gestures are ignored until
	 * onAnimationEnd clears it.
	 */
	public boolean scrollAnimating = false;
	/**
	 * When true, the page index is stored per contentId in SharedPreferences on each page change
	 * and read back by init.
	 */
	public boolean saveLastPage;
	/**
	 * Set when a swipe arrives during a drag scroll, so onTouchUp finishes the page change
	 * whatever the distance dragged.
	 */
	public boolean forceScrolling = false;
	
	/**
	 * Builds the view without content: init and the rest of the full constructor are not run, so
	 * mzFile, pictoLayer and gestureFilter stay null.
	 */
	public MozzoMagView(Context context) {
		super(context);
	}
	
	/**
	 * 		Constructor
	 * @param mz	content to be displayed
	 * @param controller	controller of this View
	 */
	@SuppressLint("NewApi")
	public MozzoMagView(Context context, final MozzoMzFile mz, MozzoReaderController controller, boolean slideMode, boolean scrollMode, boolean saveLastPage) {
		super(context);
		// Hardware acceleration is read here and again on every onLayout; picto and flip drawing
		// choose between the path-with-shader route and plain drawBitmap from it.
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		this.slideMode = slideMode;
		this.scrollMode = scrollMode;
		this.saveLastPage = saveLastPage;
		// The shared bitmap manager is pointed at this content before init asks it for any page or
		// picto bitmap.
		MozzoBitmapManager.instance.mzFile = mz;
		this.controller = controller;
		// The controller gets a back-reference; every gesture below is offered to it before this
		// view handles it.
		this.controller.magView = this;
		
		// Background loop: while no flip runs, it checks every 2 s and frees bitmaps when less
		// than half of MAX_SIZE is available; during a flip it only sleeps 1 s and checks again.
		// Every exception, interruption included, is swallowed, so only garbageEnd (set by
		// destroy) ends it.
		garbageThread = new Thread() {
			public void run() {
				while (!garbageEnd) {
					try {
						if (!flipping) {
							if (MozzoBitmapManager.instance.available < (MozzoBitmapManager.instance.MAX_SIZE >> 1)) {
								MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
							}
							Thread.sleep(2000);							
						} else {
							Thread.sleep(1000);
						}
					} catch (Exception e) {
						
					}
				}
			}
		};
		garbageThread.start();
		
		// Layer drawing the pictos above the pages
		pictoLayer = new View (context) {
			// Draws the pictos of the components
			public void onDraw(Canvas canvas) {
				// Nothing is drawn during a flip or drag scroll; in slide mode
				// prepareFlipAnimation turns pictos into flip pieces that drawFlipComponents draws
				// instead.
				if (!flipping) {
					if (MozzoMagView.this.slideMode) {
						if (mzFile.getPage(currentPage) != null && leftComponents != null) {
							drawPagePictos(canvas, leftComponents, false);
						}
					} else {
						// A spread pairs an odd left page with the next even page: currentPage 3
						// or 4 both give left page 3 and right page 4. In portrait only the side
						// equal to currentPage is drawn.
						int nLeftPage = (currentPage & 0x01) == 1 ? currentPage : currentPage - 1;
						if (mzFile.getPage(nLeftPage) != null && leftComponents != null && (landscape || (!landscape && currentPage == nLeftPage))) {
							drawPagePictos(canvas, leftComponents, false);
						}
						if (mzFile.getPage(nLeftPage + 1) != null && rightComponents != null && (landscape || (!landscape && currentPage == nLeftPage + 1))) {
							drawPagePictos(canvas, rightComponents, true);
						}
					}				
				}
			}

			// For each component with a visible picto, loads the picto bitmap, builds one matrix
			// that scales, rotates, mirrors and positions it in view pixels, and draws it. Picto x
			// and y are its centre in content units; m_wRatioForPicto and m_hRatioForPicto convert
			// content units to pixels.
			public void drawPagePictos(Canvas canvas, ArrayList<MozzoIAComponent> components, boolean onRight) {
				Iterator<MozzoIAComponent> i = components.iterator();
				MozzoIAComponent currentComponent;
				MozzoBitmap pictoBmp;
				RectF srcRect, dstRect;
				
				while (i.hasNext()) {
					currentComponent = i.next();
					if (currentComponent.picto != null && !currentComponent.hidePicto) {
						// The shared filtering Paint is set per picto and restored in the finally
						// block, since drawPage uses the same Paint.
						filtering.setFilterBitmap(filteringOn);						
						try {
							pictoBmp = MozzoBitmapManager.instance.getFromZip(currentComponent.picto.name);
							if (pictoBmp == null) {
								// A picto whose bitmap cannot be loaded is skipped; the finally
								// block still runs for it.
								continue;
							}
							
							srcRect = new RectF(0, 0, pictoBmp.width, pictoBmp.height);
							dstRect = new RectF(0, 0, currentComponent.picto.width * m_wRatioForPicto, currentComponent.picto.height * m_hRatioForPicto);
							float angle = 0;
							boolean hasAlpha = false;
							
							// Pictos can have "effects". Here, the effect is either: bumpy picto, alpha animation, or rotation of the picto
							if (currentComponent.picto.effect == null || currentComponent.picto.effect.equals("None")) {
								
							} else if (currentComponent.picto.effect.equals("Bump")) {
								// Bump grows the picto by up to 10% on each side around its own
								// rectangle: at factor 1 a 100 px wide picto spans -10 to 110.
								dstRect = new RectF(-dstRect.right * pictoAnimationFactor * 0.1f, -dstRect.bottom * pictoAnimationFactor * 0.1f, dstRect.right + dstRect.right * pictoAnimationFactor * 0.1f, dstRect.bottom + dstRect.bottom * pictoAnimationFactor * 0.1f);
							} else if (currentComponent.picto.effect.equals("Alpha")) {
								// Alpha fades with the animation phase, e.g. factor 0.5 gives
								// alpha 127.
								filtering.setAlpha( (int)(255 * pictoAnimationFactor) );
								hasAlpha = true;
							} else if (currentComponent.picto.effect.equals("Rotate")) {
								// Rotate swings the picto between -10 and +10 degrees (factor 0
								// gives -10, 1 gives +10), added to its own angle.
								angle = (pictoAnimationFactor - 0.5f) * 20;
							}
							
							matrix.reset();
							// FILL stretches each axis on its own, so the bitmap matches the
							// picto's width and height exactly.
							matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
							
							// If a picto is rotated, we do the operation with a pre-translation in (0,0), so we can get the rotation from the middle of the picto
							matrix.preTranslate((pictoBmp.width >> 1), (pictoBmp.height >> 1));
							// Pre-operations act in bitmap space before the scaling, so the
							// rotation pivots on the bitmap centre.
							matrix.preRotate(currentComponent.picto.angle + angle);
							matrix.preTranslate(-(pictoBmp.width >> 1), -(pictoBmp.height >> 1));
							// Same origin as drawPage uses: the content centred in the view plus
							// the pan shift, so pictos stay on their pages while panning.
							matrix.postTranslate(((getWidth() - magWidth)>>1) + shiftX, ((getHeight() - magHeight)>>1) + shiftY);
							// Moves from the picto centre to its top-left in pixels: x 200 and
							// width 100 at ratio 0.5 give 75 px.
							matrix.postTranslate(m_wRatioForPicto * (currentComponent.picto.x - (currentComponent.picto.width >> 1)),
									m_hRatioForPicto * (currentComponent.picto.y - (currentComponent.picto.height >> 1)));
							if (!MozzoMagView.this.slideMode && landscape && onRight) {
								// In two-page landscape the right page starts half of magWidth to
								// the right.
								matrix.postTranslate(magWidth>>1, 0);
							}
							
							// Here, we handle the "mirrored picto" effect, flipped about the picto's centre
							if (currentComponent.picto.mirrorX) {
								// Mirroring is pre-applied about the bitmap centre, so the picto
								// flips in place; mirrorX takes precedence when both are set.
								matrix.preScale(-1, 1, pictoBmp.width / 2f, pictoBmp.height / 2f);
							}
							else if (currentComponent.picto.mirrorY) {
								matrix.preScale(1, -1, pictoBmp.width / 2f, pictoBmp.height / 2f);
							}
							
							
							// We draw either the picto bitmap or the path we created above
							if (hardwareAcc) {
								// On hardware the bitmap is drawn as a shader-filled path of its
								// transformed bounds; shader and path share the matrix, so the
								// texture lines up with the shape.
								BitmapShader shader = new BitmapShader(pictoBmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
								shader.setLocalMatrix(matrix);
								filtering.setShader(shader);
								Path path = new Path();
								path.moveTo(0, 0);
								path.lineTo(pictoBmp.width, 0);
								path.lineTo(pictoBmp.width, pictoBmp.height);
								path.lineTo(0, pictoBmp.height);
								path.transform(matrix);
								if (hasAlpha) {
					                  ColorMatrix cm = new ColorMatrix();
					         
					                  cm.set(new float[] { 1, 0, 0, 0, 0,
					                                       0, 1, 0, 0, 0,
					                                       0, 0, 1, 0, 0,
					                                       0, 0, 0, 1,  -(float) (filtering.getAlpha() /255)});
					         
					                  filtering.setColorFilter(new ColorMatrixColorFilter(cm));
								}
								canvas.drawPath(path, filtering);
							} else {
								canvas.drawBitmap(pictoBmp.bmp, matrix, filtering);
							}
							// Clears the bitmap's lock flag once drawn, as every other draw in
							// this class does after using a managed bitmap.
							pictoBmp.lock = false;
						} catch (IOException e) {
							Log.e("MOZZO", "IOException caught while drawing picto", e);
						} finally {
							// Resets alpha, shader and colour filter so the next picto and
							// drawPage start from a plain Paint.
							filtering.setAlpha(255);
							filtering.setShader(null);
							filtering.setColorFilter(null);
						}
					}
					
				}			
			}
			
		};
		// init runs only once pictoLayer exists: addMaskView and addComponentView call
		// pictoLayer.bringToFront, and init hands this view to the component loading calls.
		init(mz);

		// Here we create the internal animatino for Pictos
		Animation animation = new Animation () {
			// The animation serves only as a clock: each frame stores interpolatedTime as the
			// picto phase and repaints pictoLayer. It ramps 0 to 1 in one second and back,
			// forever; setting pictoLayerAnimated to false freezes the phase.
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (pictoLayerAnimated) {
					pictoAnimationFactor = interpolatedTime;
					MozzoMagView.this.pictoLayer.postInvalidate();
				}				
			}
			
		};
		animation.setDuration(1000);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		// The transformation is left as identity, so running it moves neither view. Later
		// startAnimation calls on this view (zoom, flip, scroll) replace it here, while pictoLayer
		// keeps its own.
		startAnimation(animation);
		pictoLayer.startAnimation(animation);
		
		// pictoLayer is attached as a child of this view
		addView(pictoLayer);		
	}
	
	private void init(MozzoMzFile mz) {
		// A ViewGroup skips onDraw by default; pages are drawn there, so drawing is turned on.
		setWillNotDraw(false);
		// The gesture filter and the error dialogs below need the context to be an Activity.
		gestureFilter = new MozzoGestureFilter((Activity)getContext(), this);
		mzFile = mz;
		shiftX = shiftY = 0;
		zooming = flipping = false;
		leftComponents = rightComponents = null;
		leftMaskViews = rightMaskViews = null;
		routeEventsToActivated = false;
		
		// Components are parsed here
		try {
			// A JSON error shows the components error dialog, but init goes on and still loads the
			// page.
			mz.loadAllComponents(getContext(), this);
		} catch (JSONException e1) {
			((Activity)getContext()).showDialog(MozzoConsts.ERROR_LOADING_IA);
		}
		
		if (saveLastPage) {
			SharedPreferences pref = getContext().getSharedPreferences("MOZZOREADERPAGES", Context.MODE_PRIVATE);
			// The saved page is keyed by contentId and defaults to 0 when none was stored.
			currentPage = pref.getInt(mz.contentId, 0);
		} else {
			currentPage = 0;
		}
	      
		
		currentZoom = 1;
		
		// Here we load the first page and we request layout
		try {
			mz.load(currentPage);
			// This view is the HD listener, so hdLoaded requests a layout once tiles arrive.
			mz.loadHD(currentPage, this);
			loadComponents();
			mz.playAudio();
			
			// Autostart is deferred: the outer post waits for the view's queue, the handler adds
			// 250 ms, and the inner post returns to the view's queue. Autostart therefore never
			// runs inside the constructor.
			final Runnable r = new Runnable() {
				public void run() {
					post (new Runnable() {
						public void run() {
							autostartComponent(false);							
						}
					});
				}
			};
			
			post (new Runnable() {
				public void run() {
					delayedStartHandler.postDelayed(r, 250);
					
				}
			});
			
			
		} catch (Exception e) {
			Log.e("MOZZO", "Exception caught while initializing main view", e);
			((Activity)getContext()).showDialog(MozzoConsts.ERROR_INIT_MAG);
		}
	}

	/**
	 * 		Load components for current page
	 */
	synchronized private void loadComponents() {
		// Slide mode uses one page and fills only leftComponents; spreads load both pages with the
		// same odd-left pairing as drawing.
		if (slideMode) {
			leftComponents = mzFile.loadComponents(currentPage, getContext(), this);
		} else {
			if ((currentPage & 0x01) == 1) {
				leftComponents = mzFile.loadComponents(currentPage, getContext(), this);
				rightComponents = mzFile.loadComponents(currentPage + 1, getContext(), this);				
			} else {
				leftComponents = mzFile.loadComponents(currentPage - 1, getContext(), this);
				rightComponents = mzFile.loadComponents(currentPage, getContext(), this);				
			}			
		}	
		
		// Collects each distinct group of checkable components on the loaded pages (contains uses
		// equals), then calls onChanged once per group with this view.
		ArrayList<MozzoIAC_EditGroup> groups = new ArrayList<MozzoIAC_EditGroup>();
		
		if (leftComponents != null) {
			Iterator<MozzoIAComponent> i = leftComponents.iterator();
			MozzoIAComponent current;
			while (i.hasNext()) {
				current = i.next();
				if (MozzoIAC_EditCheckable.class.isInstance(current) && ((MozzoIAC_EditCheckable)current).getGroup() != null && !groups.contains(((MozzoIAC_EditCheckable)current).getGroup())) {
					groups.add(((MozzoIAC_EditCheckable)current).getGroup());
				}
			}			
		}
		
		if (rightComponents != null) {
			Iterator<MozzoIAComponent> i = rightComponents.iterator();
			MozzoIAComponent current;
			while (i.hasNext()) {
				current = i.next();
				if (MozzoIAC_EditCheckable.class.isInstance(current) && ((MozzoIAC_EditCheckable)current).getGroup() != null && !groups.contains(((MozzoIAC_EditCheckable)current).getGroup())) {
					groups.add(((MozzoIAC_EditCheckable)current).getGroup());
				}
			}			
		}
		
		Iterator<MozzoIAC_EditGroup> j = groups.iterator();
		while (j.hasNext()) {
			j.next().onChanged(this);
		}
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specSizeH = MeasureSpec.getSize (heightMeasureSpec);
		int specSizeW = MeasureSpec.getSize (widthMeasureSpec);
		
		// The content size is computed from the spec sizes, whatever the spec mode, so magWidth
		// and the ratios are current before super measures the children.
		computeDimension (specSizeW, specSizeH);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Paints each erase piece of the chosen page (current or next) over the page image with its
	 * colour made fully opaque, shaped by its mask path or else by its rectangle. xRatio and
	 * yRatio map content units into dstRect.
	 */
	private void eraseFlipComponents(Canvas canvas, RectF dstRect, boolean current) {
		Iterator<MozzoFlipAnimElement> i = flipAnimElements.iterator();
		float xRatio = dstRect.width() / mzFile.width;
		float yRatio = dstRect.height() / mzFile.height;
		while (i.hasNext()) {
			MozzoFlipAnimElement currentAnimElement = i.next();
			if (current != currentAnimElement.current || !currentAnimElement.erase) {
				continue; 
			}
			int saveCount = canvas.save();
			canvas.clipRect(dstRect);
			if (currentAnimElement.mask != null) {
				// OR-ing 255<<24 forces full opacity, e.g. backColor 0x336699 becomes 0xFF336699.
				currentAnimElement.mask.drawPath(canvas, xRatio, yRatio, true, (255<<24) | currentAnimElement.backColor, (int)(dstRect.left + currentAnimElement.rect.left * xRatio), (int)(dstRect.top + currentAnimElement.rect.top * yRatio));
			} else {
				RectF backRect = new RectF();
				Paint backColor = new Paint();				
				backRect.left = dstRect.left + currentAnimElement.rect.left * xRatio;
				backRect.right = dstRect.left + currentAnimElement.rect.right * xRatio;
				backRect.top = dstRect.top + currentAnimElement.rect.top * yRatio;
				backRect.bottom = dstRect.top + currentAnimElement.rect.bottom * yRatio;
				backColor.setColor((255<<24) | currentAnimElement.backColor);
				backColor.setStyle(Paint.Style.FILL);
				canvas.drawRect(backRect, backColor);
				
			}
			canvas.restoreToCount(saveCount);
			
		}		
	}
	
	/**
	 * Draws each piece of one side at an offset that depends on its layer. Layers 0 and 1 move
	 * toward negative coordinates and layers 2 and 3 toward positive ones, 1 and 3 at twice the
	 * speed. On the current page the offset starts at 0; on the next page it starts one page away
	 * and reaches 0 when |translateForFlip| equals the page size.
	 */
	private void drawFlipComponents(Canvas canvas, MozzoBitmap pageBmp, RectF dstRect, boolean current) {
		Iterator<MozzoFlipAnimElement> i = flipAnimElements.iterator();
		float xRatio = dstRect.width() / mzFile.width;
		float yRatio = dstRect.height() / mzFile.height;

		
		while (i.hasNext()) {
			MozzoFlipAnimElement currentAnimElement = i.next();
			if (current != currentAnimElement.current) {
				continue; 
			}
			
			int saveCount = canvas.save();
			float shift = 0;
			
			// With magWidth 800 and translateForFlip 200: layer 0 gives -200 current and -600
			// next, and layer 3 gives 400 current and 1200 next. A layer outside 0 to 3 leaves the
			// piece unshifted.
			switch (currentAnimElement.layer) {
			case 0:
				if (current) {
					shift = -Math.abs(translateForFlip);
				} else {
					// Left and right flips are horizontal; up and down flips are vertical.
					if (flipDirection == MozzoGestureFilter.SWIPE_RIGHT || flipDirection == MozzoGestureFilter.SWIPE_LEFT) {
						shift = Math.abs(translateForFlip) - magWidth;						
					} else {
						shift = Math.abs(translateForFlip) - magHeight;						
					}
					
				}
				break;
			case 1:
				if (current) {
					shift = -Math.abs(translateForFlip * 2);
				} else {
					if (flipDirection == MozzoGestureFilter.SWIPE_RIGHT || flipDirection == MozzoGestureFilter.SWIPE_LEFT) {
						shift = (Math.abs(translateForFlip) - magWidth) * 2;						
					} else {
						shift = (Math.abs(translateForFlip) - magHeight) * 2;						
					}
				}
				break;
			case 2:
				if (current) {
					shift = Math.abs(translateForFlip);
				} else {
					if (flipDirection == MozzoGestureFilter.SWIPE_RIGHT || flipDirection == MozzoGestureFilter.SWIPE_LEFT) {
						shift = magWidth - Math.abs(translateForFlip);						
					} else {
						shift = magHeight - Math.abs(translateForFlip);						
					}
				}
				break;
			case 3:
				if (current) {
					shift = Math.abs(translateForFlip * 2);
				} else {
					if (flipDirection == MozzoGestureFilter.SWIPE_RIGHT || flipDirection == MozzoGestureFilter.SWIPE_LEFT) {
						shift = (magWidth - Math.abs(translateForFlip)) * 2;						
					} else {
						shift = (magHeight - Math.abs(translateForFlip)) * 2;						
					}
				}
				break;
			}
			
			// Clips to the page rectangle so moving pieces never draw outside their page.
			canvas.clipRect(dstRect);
				RectF backRect = new RectF();
				backRect.left = dstRect.left + currentAnimElement.rect.left * xRatio;
				backRect.right = dstRect.left + currentAnimElement.rect.right * xRatio;
				backRect.top = dstRect.top + currentAnimElement.rect.top * yRatio;
				backRect.bottom = dstRect.top + currentAnimElement.rect.bottom * yRatio;
				if (flipDirection == MozzoGestureFilter.SWIPE_RIGHT || flipDirection == MozzoGestureFilter.SWIPE_LEFT) {
					backRect.left += shift;
					backRect.right += shift;										
				} else {
					backRect.top += shift;
					backRect.bottom += shift;					
				}
			
			// Three sources: an image from the zip (picto or button off state), a prepared bitmap
			// (viewImage), or the piece's own area cut from the page bitmap.
			if ((currentAnimElement.image != null && currentAnimElement.image.length() != 0) || currentAnimElement.viewImage != null) {
				if (currentAnimElement.viewImage == null) {
					try {
						MozzoBitmap bmp = MozzoBitmapManager.instance.getFromZip(currentAnimElement.image);
						if (bmp != null) {
							Paint paint = new Paint();
							Rect srcRect = new Rect(0, 0, bmp.width, bmp.height);
							
					        paint.setFilterBitmap(false);
					        // Cross-fade: the current piece fades as flipAlpha rises while the
					        // next one appears, e.g. flipAlpha 64 gives 191 and 64.
					        paint.setAlpha(current ? 255 - flipAlpha : flipAlpha);
							
							canvas.drawBitmap(bmp.bmp, srcRect, backRect, paint);
							bmp.lock = false;
						}					
					} catch (Exception e) {
						
					}
				} else { 		
					// An imageview able to "get away" was found, let's draw it
					Rect srcRect = new Rect(0, 0, currentAnimElement.viewImage.getWidth(), currentAnimElement.viewImage.getHeight());
					Paint paint = new Paint();					
			        paint.setFilterBitmap(false);
			        paint.setAlpha(current ? 255 - flipAlpha : flipAlpha);

					canvas.drawBitmap(currentAnimElement.viewImage, srcRect, backRect, paint);
				}
			} else {
				Rect srcRectFlip = new Rect();
				// The page bitmap may be smaller than the content (flips ask for the (0, 0) size),
				// so content units are scaled to bitmap pixels: left 100 on 1000-wide content and
				// a 500 px bitmap gives 50.
				float bmpXRatio = (float)pageBmp.width / (float)mzFile.width;
				float bmpYRatio = (float)pageBmp.height / (float)mzFile.height;
				srcRectFlip.left = (int)(currentAnimElement.rect.left * bmpXRatio);
				srcRectFlip.right = (int)(currentAnimElement.rect.right * bmpXRatio);
				srcRectFlip.top = (int)(currentAnimElement.rect.top * bmpYRatio);
				srcRectFlip.bottom = (int)(currentAnimElement.rect.bottom * bmpYRatio);
				
				// A non-rectangular piece is clipped to its mask shape, a rectangular one to
				// backRect.
				if (currentAnimElement.mask != null) {
					currentAnimElement.mask.setClipping(canvas, xRatio, yRatio, false, (255<<24) | currentAnimElement.backColor, false, (int)(dstRect.left + currentAnimElement.rect.left * xRatio + shift), (int)(dstRect.top + currentAnimElement.rect.top * yRatio));								
				} else {
					canvas.clipRect(backRect);					
				}
				Paint paint = new Paint();
		        paint.setFilterBitmap(false);
		        paint.setAlpha(current ? 255 - flipAlpha : flipAlpha);
				canvas.drawBitmap(pageBmp.bmp, srcRectFlip, backRect, paint);
			}
			
			
			canvas.restoreToCount(saveCount);
		}
	}
	
	/**
	 * Draws one page in its slot (the left or right half in two-page landscape), centred in the
	 * view, moved by the pan shift and then by any scroll or flip offset. When no whole-page
	 * bitmap is returned it draws the HD tile grid. Exceptions are logged and the frame goes on.
	 */
	private void drawPage(int index, boolean onRight, boolean current, Canvas canvas) {
		try {
			MozzoPage pageObj = mzFile.getPage(index);
			if (pageObj == null) {
				return;
			}
			try {
				// If we are flipping, the bitmap can be much smaller so it fits in memory
				MozzoBitmap pageBmp;
				if (flipping) {
					pageBmp = pageObj.getBitmapForSize(0, 0, false);
				} else {					
					// A landscape spread page gets half of magWidth. The last argument is true
					// only when no zoom animation runs and the view is zoomed in or cannot zoom at
					// all.
					pageBmp = pageObj.getBitmapForSize((landscape && !slideMode) ? magWidth >> 1 : magWidth, magHeight, !zooming && (currentZoom > 1 || max_zoom == 1));
				}
					
				if (pageBmp != null) {
					// This is the optimistic case, where the page fits in a single bitmap
					srcRectDrawPage.set(0, 0, pageBmp.width, pageBmp.height);
					dstRectDrawPage.set(0, 0, landscape ? magWidth >> 1 : magWidth, magHeight);
					if (!slideMode && landscape && onRight) {
						dstRectDrawPage.left += (magWidth >> 1);
						dstRectDrawPage.right += (magWidth >> 1);
					}
					
					// Create the drawing transformation
					dstRectDrawPage.left += ((getWidth() - magWidth)>>1) + shiftX;
					dstRectDrawPage.right += ((getWidth() - magWidth)>>1) + shiftX;
					dstRectDrawPage.top += ((getHeight() - magHeight)>>1) + shiftY;
					dstRectDrawPage.bottom += ((getHeight() - magHeight)>>1) + shiftY;
					
					// The resting slot is saved before scroll or flip offsets, so scroll mode can
					// clip each page to it.
					float fOrgLeft = dstRectDrawPage.left;
					float fOrgRight = dstRectDrawPage.right;
					float fOrgTop = dstRectDrawPage.top;
					float fOrgBottom = dstRectDrawPage.bottom;
					// While scrolling, the current page moves by scrollingShift and a neighbour
					// sits one page beyond on its side: magWidth 800 and shift -300 put the
					// current page at -300 and the right neighbour at 500.
					if (isScrolling) {
						if (scrollHorizontal) {
							if (current) {
								dstRectDrawPage.left += scrollingShift;
								dstRectDrawPage.right += scrollingShift;
							} else {
								if (onRight) {
									dstRectDrawPage.left += scrollingShift + magWidth;
									dstRectDrawPage.right += scrollingShift + magWidth;									
								} else {
									dstRectDrawPage.left += scrollingShift - magWidth;
									dstRectDrawPage.right += scrollingShift - magWidth;
								}
							}
						} else {
							if (current) {
								dstRectDrawPage.top += scrollingShift;
								dstRectDrawPage.bottom += scrollingShift;
							} else {
								if (onRight) {
									dstRectDrawPage.top += scrollingShift + magHeight;
									dstRectDrawPage.bottom += scrollingShift + magHeight;									
								} else {
									dstRectDrawPage.top += scrollingShift - magHeight;
									dstRectDrawPage.bottom += scrollingShift - magHeight;
								}
							}
						}
					} else if (flipping) {
						// Make the animation of transition (flip effect)
						if (flipDirection == MozzoGestureFilter.SWIPE_RIGHT) {
							dstRectDrawPage.left += translateForFlip - (current ? 0 : magWidth);
							dstRectDrawPage.right += translateForFlip - (current ? 0 : magWidth);
						} else if (flipDirection == MozzoGestureFilter.SWIPE_LEFT) {					
							dstRectDrawPage.left += translateForFlip + (current ? 0 : magWidth);
							dstRectDrawPage.right += translateForFlip + (current ? 0 : magWidth);
						} else if (flipDirection == MozzoGestureFilter.SWIPE_DOWN) {					
							dstRectDrawPage.top += translateForFlip - (current ? 0 : magHeight);
							dstRectDrawPage.bottom += translateForFlip - (current ? 0 : magHeight);
						} else if (flipDirection == MozzoGestureFilter.SWIPE_UP) {					
							dstRectDrawPage.top += translateForFlip + (current ? 0 : magHeight);
							dstRectDrawPage.bottom += translateForFlip + (current ? 0 : magHeight);
						}
						// Same cross-fade as the flip pieces: the current page loses what the next
						// page gains.
						filtering.setAlpha(current ? 255 - flipAlpha : flipAlpha);
					} else {
						filtering.setAlpha(255);
					}
					filtering.setFilterBitmap(filteringOn);
					
					// The clip is saved and restored around the page bitmap only, so flip pieces
					// drawn afterwards clip to the page rectangle themselves.
					int clipSave = canvas.save();
					if (scrollMode) {
						canvas.clipRect(fOrgLeft, fOrgTop, fOrgRight, fOrgBottom);					
					}
					// Prepared flip bitmaps, with the animated pieces already erased, take
					// precedence over the page bitmap.
					if (current && bmpForFlipCurrent != null) {
						canvas.drawBitmap(bmpForFlipCurrent, srcRectDrawPage, dstRectDrawPage, filtering);
						
					} else if (!current && bmpForFlipNext != null) {
						canvas.drawBitmap(bmpForFlipNext, srcRectDrawPage, dstRectDrawPage, filtering);					
					} else {
						canvas.drawBitmap(pageBmp.bmp, srcRectDrawPage, dstRectDrawPage, filtering);	
					}
					canvas.restoreToCount(clipSave);
					if (flipping && slideMode && flipAnimElements != null) {
						if (flipAnimElements.size() > 0) {
							drawFlipComponents(canvas, pageBmp, dstRectDrawPage, current);																
						}
					}
					
					filtering.setAlpha(255);
					
					pageBmp.lock = false;
				} else {
					// If the page bitmap was not generated, we draw the HD tiles
						Iterator<MozzoTile> i = pageObj.hd_tiles.iterator();
						MozzoTile currentTile;
						int column = 0, row = 0;
						float l, t;
						int w = getWidth(), h = getHeight();
						
						l = ((w - magWidth)>>1) + shiftX;
						t = ((h - magHeight)>>1) + shiftY;
						if (!slideMode && landscape && onRight) {
							l += (magWidth >> 1);
						}
						
						
						while (i.hasNext()) {
							currentTile = i.next();
							if (l > w || t > h || l + m_wRatioForHD < 0 || t + m_hRatioForHD < 0) {
								
							} else {						
								dstRectDrawPage.set(l, t, l + m_wRatioForHD, t + m_hRatioForHD);
								try {
									// Each visible tile is locked, loaded from the content data at
									// hd_offset plus its offset when not yet in memory, stretched
									// from 256 px to the on-screen tile size, then unlocked.
									MozzoBitmapManager.instance.lockBitmap(currentTile.bmp);
									if (currentTile.bmp == null) {
										MozzoBitmapManager.instance.getFromMz(pageObj.hd_offset + currentTile.offset, currentTile.size, currentTile, null, false);
									}					
									matrix.reset();
									filtering.setFilterBitmap(filteringOn);
									matrix.setRectToRect(srcRectForHD, dstRectDrawPage, Matrix.ScaleToFit.FILL);
									canvas.drawBitmap(currentTile.bmp.bmp, matrix, filtering);
									currentTile.bmp.lock = false;
								} catch (IOException e) {
									System.out.println(e);
									e.printStackTrace();
								}
								
							}
							
							
							t += m_hRatioForHD;
							if (++row >= pageObj.hd_rows) {
								t=((h - magHeight)>>1) + shiftY;
								row = 0;
								l += m_wRatioForHD;
								column++;
							}
						}	
				}
			} catch (IOException e) {
				Log.e("MOZZO", "IOException caught while drawing HD tiles", e);
			}
		} catch (Exception e) {
			Log.e("MOZZO", "Exception caught while drawing HD tiles", e);
		}		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Latches the flip offset once per frame before any page is drawn.
		translateForFlip = translateForFlipFromInterpolator;
		try {					
			// During a flip the target pages are drawn first, so the current pages, drawn next,
			// paint over them; a drag scroll draws its two neighbours in that place.
			if (flipping) {
				if (isScrolling) {
					if (leftScrollingPage != -1) {
						drawPage(leftScrollingPage, false, false, canvas);						
					}
					if (rightScrollingPage != -1) {
						drawPage(rightScrollingPage, true, false, canvas);
					}
				} else {
					int nNext = 0;
					if (landscape) {
						// In landscape the target is widened to its spread: flipNextPage 6 draws
						// page 5 here and, outside slide mode, page 6 on the right.
						nNext = (flipNextPage & 0x01) == 1 ? flipNextPage : flipNextPage - 1;						
					} else {
						nNext = flipNextPage;
					}
					drawPage(nNext, false, false, canvas);
					if (landscape && !slideMode) {
						nNext = (flipNextPage & 0x01) == 1 ? flipNextPage + 1 : flipNextPage;
						drawPage(nNext, true, false, canvas);
					}					
				}
			}	
			if (slideMode) {
				int nLeftPage = currentPage;
				if (mzFile.getPage(nLeftPage) != null) {
					drawPage(nLeftPage, false, true, canvas);	
				}					
			} else {
				// The below code chooses the bitmaps to draw based on the landscape and zoom level
				int nLeftPage = (currentPage & 0x01) == 1 ? currentPage : currentPage - 1;
				// Right page of the spread: currentPage 3 or 4 both give 4.
				int nRightPage = (currentPage & 0x01) == 1 ? currentPage + 1 : currentPage;
				if (mzFile.getPage(nLeftPage) != null && (landscape || (!landscape && currentPage == nLeftPage))) {
					drawPage(nLeftPage, false, true, canvas);	
				}
				if (mzFile.getPage(nRightPage) != null && (landscape || (!landscape && currentPage == nRightPage))) {
					drawPage(nRightPage, true, true, canvas);	
				}				
			}					
		} catch (Exception e) {
			Log.e("MOZZO", "Exception caught while drawing pages", e);
		}
	}

	/**
	 * Adds each mask that is not yet a child, starts its animation, and finally brings pictoLayer
	 * to the front; masks already attached are left alone.
	 */
	private void addMaskViews(ArrayList<MozzoMaskView> masks) {
		if (masks != null) {
			Iterator<MozzoMaskView> i = masks.iterator();
			MozzoMaskView currentMask;
			while (i.hasNext()) {
				currentMask = i.next();						
				if (indexOfChild(currentMask) == -1) {
		    		int count = getChildCount();
		    		int maskLayer = currentMask.getComponent().layer;
		    		int currentLayer = -1;
		    		int index = -1;
		    		View child;
		    		MozzoIACView current;
		    		for (int j=0; j < count; j++) {
		    			child = getChildAt(j);
		    			if (MozzoIACView.class.isInstance(child)) {
		    				current = (MozzoIACView)child;
		    				if (current.getComponent() != null && current.getComponent().layer > maskLayer && current.getComponent().layer < currentLayer) {
		    					currentLayer = current.getComponent().layer;
		    					index = indexOfChild(child);
		    				}		    				
		    			}
		    		}
		    		if (index != -1) {
		    			addView(currentMask, index);
		    		} else {
		    			addView(currentMask);
		    		}
		    		currentMask.animate();
				}
			}			
		}
		pictoLayer.bringToFront();
	}
	
	/**
	 * 		Should be called when device rotates, after having tested that the new
	 * rotation leads to another landscape / portrait mode toggling
	 * @param parentWidth	width of container
	 * @param parentHeight	height of container
	 *
	 */
	public void computeDimension(int parentWidth, int parentHeight) {
		// Stores the parent size, updates landscape in spread mode, and fits the content into the
		// parent at the current zoom. It also sets max_zoom, the HD tile size on screen and the
		// picto ratios that drawing and hit testing read.
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		if (!slideMode) {
			// On a change of orientation in spread mode: going to portrait removes the masks of
			// the page that leaves the screen (right page when currentPage is odd) and closes
			// views tied to another page; going to landscape adds both lists back.
			if (landscape != (parentWidth > parentHeight)) {
				if (parentWidth <= parentHeight) {
					if ((currentPage & 0x01) == 1) {
						removeMaskViews(rightMaskViews, false);
					} else {
						removeMaskViews(leftMaskViews, false);
					}
					// Iterates a copy because closeActivated removes views from
					// activatedComponent.
					Iterator<MozzoIACView> i = new ArrayList<MozzoIACView>(activatedComponent).iterator();
					MozzoIACView current;
					while (i.hasNext()) {
						current = i.next();
						if (mzFile.getPage(currentPage) != current.getPage() && current.getPage() != null) {
							closeActivated(current, false);
						}					
					}			
				} else {
					addMaskViews(leftMaskViews);
					addMaskViews(rightMaskViews);
				}
			}			
			landscape = (parentWidth > parentHeight);			
		}
		float physicalWidth, physicalHeight, physicalRatio, adaptedWidth, adaptedHeight;
		if (!slideMode && landscape) {
				// A landscape spread is two pages wide.
				physicalWidth = mzFile.width << 1;
		} else {
			physicalWidth = mzFile.width;
		}
		physicalHeight = mzFile.height;
		physicalRatio = physicalWidth / physicalHeight;
		adaptedWidth = this.parentWidth * RATIO_TO_SCREEN;
		// Fit by width, then clamp by height: 768x1024 pages as a spread in a 1280x800 parent give
		// ratio 1.5 and height 853, clamped to 800 with width 1200.
		adaptedHeight = adaptedWidth / physicalRatio;
		if (adaptedHeight > this.parentHeight * RATIO_TO_SCREEN) {
			adaptedHeight = this.parentHeight * RATIO_TO_SCREEN;
			adaptedWidth = adaptedHeight * physicalRatio;
		}
		magWidth = (int)(adaptedWidth * currentZoom);
		magHeight = (int)(adaptedHeight * currentZoom);
		// When the content fills the measured height, padding is taken off and the width
		// recomputed at the same ratio: padding 20 gives 780 and 1170.
		if (magHeight == getMeasuredHeight()) {
			magHeight -= padding;
			magWidth = (int)(magHeight * physicalRatio);
		}
		// Maximum zoom is 2.5 times the content's full height over its fitted height: 2.5 x 1024 /
		// 800 = 3.2. It is never below 1.
		max_zoom = MAX_ZOOM_RATIO * mzFile.height / adaptedHeight;
		
		if (max_zoom < 1) {
			max_zoom = 1;
		}

		
		// On-screen size of one 256 px HD tile: page pixels times 256 over content width, e.g. a
		// 600 px page of 768-wide content gives 200.
		m_wRatioForHD = (float)(((!slideMode && landscape) ? (magWidth >> 1) << 8 : magWidth << 8)) / mzFile.width;
		m_hRatioForHD = (float)(magHeight << 8) / mzFile.height;

		// Pixels per content unit for one page, e.g. 600 / 768 = 0.78125.
		m_wRatioForPicto = (float)(((!slideMode && landscape) ? (magWidth >> 1) : magWidth)) / mzFile.width;
		m_hRatioForPicto = (float)(magHeight) / mzFile.height;
	}
	
	/**
	 * Single listener for zoom, flip, fling and scroll-settle animations. A zoom only clears its
	 * flag. A flip, and a drag scroll (which also set flipping), commits flipNextPage, loads HD
	 * for the page and its spread partner, rebuilds components from empty lists and runs
	 * autostart.
	 */
	public void onAnimationEnd(Animation a) {
		filteringOn = MozzoConsts.FILTER_BITMAP_DEFAULT;
		if (zooming) {
			zooming = false;
		} else if (flipping) {
			flipping = false;
			if (bmpForFlipCurrent != null) {
				// No need to recycle this one
				bmpForFlipCurrent = null;
			}
			if (bmpForFlipNext != null) {
				// Recycle is needed before Honeycomb to find memory available
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					bmpForFlipNext.recycle();					
				}
				bmpForFlipNext = null;
			}
			// flipNextPage is equal to currentPage when a drag scroll snaps back, so the same page
			// is then reloaded.
			updatePageIndex();
			mzFile.loadHD(currentPage, this);
			if (!slideMode) {
				if ((currentPage & 0x01) == 1) {
					mzFile.loadHD(currentPage + 1, this);					
				} else {
					mzFile.loadHD(currentPage - 1, this);
				}
			}	
			
			leftMaskViews = null;
			rightMaskViews = null;
			leftComponents = null;
			rightComponents = null;
			loadComponents();		
			autostartComponent(false);
		}
		// A scroll settle also went through the flip branch above; this resets the drag state
		// afterwards.
		if (scrollAnimating) {
			scrollingShift = 0;
			leftScrollingPage = rightScrollingPage = -1;
			isScrolling = false;
			scrollAnimating = false;
		}
		// This layout places the new page's views, so the 35 ms limit does not skip it.
		lastTimeLayout = 0;
		requestLayout();
	}
	
	/**
	 * 		Starts the components flagged as autostart on the displayed pages
	 */
	public void autostartComponent(boolean inhibFullscreen) {
		if (landscape && !slideMode) {
			int nLeft = (currentPage & 0x01) == 1 ? currentPage : currentPage - 1;
			if (leftComponents != null) {
				Iterator<MozzoIAComponent> i = leftComponents.iterator();
				while (i.hasNext()) {
					final MozzoIAComponent currentComponent = i.next();
					if (currentComponent.autostart) {
						if (currentComponent.autostartDelay == 0) {
							currentComponent.activate(this, mzFile.getPage(nLeft), false);
						} else {
							final Runnable r = new Runnable() {
									public void run() {									
										final Runnable self = this;
										post (new Runnable() {
											public void run() {
												synchronized(delayedComponents) {
													delayedComponents.remove(self);
													if (flipping) {
														// The page may have changed during the delay: with
														// currentPage 4 in a landscape spread, components of
														// pages 3 and 4 are accepted.
														return;
													}
													if (landscape && !slideMode) {
														if ((currentPage & 0x01) == 0) {
															if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage - 1) {
																currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
															}
														} else {
															if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage + 1) {
																currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
															}
														}
													} else if (currentComponent.pageNum == currentPage) {
														currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
													}
												}
											}							
										});
									}
							};
							synchronized(delayedComponents) {
								delayedComponents.add(r);
								delayedStartHandler.postDelayed(r, currentComponent.autostartDelay * 1000);								
							}		
						}
					}
				}
			}			
			if (rightComponents != null) {				
				Iterator<MozzoIAComponent> i = rightComponents.iterator();
				while (i.hasNext()) {
					final MozzoIAComponent currentComponent = i.next();
					if (currentComponent.autostart) {
						if (currentComponent.autostartDelay == 0) {
							currentComponent.activate(this, mzFile.getPage(nLeft + 1), false);
						} else {
							final Runnable r = new Runnable() {
									public void run() {
										final Runnable self = this;
										post (new Runnable() {
											public void run() {
												synchronized(delayedComponents) {
													delayedComponents.remove(self);
													if (flipping) {
														return;
													}
													if (landscape && !slideMode) {
														if ((currentPage & 0x01) == 0) {
															if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage - 1) {
																currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
															}
														} else {
															if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage + 1) {
																currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
															}
														}
													} else if (currentComponent.pageNum == currentPage) {
														currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
													}
												}												
											}											
										});									
									}
								};
							synchronized(delayedComponents) {
								delayedComponents.add(r);
								delayedStartHandler.postDelayed(r, currentComponent.autostartDelay * 1000);								
							}		
						}
					}
				}				
			}
		} else {
			ArrayList<MozzoIAComponent> components = null;
			if (slideMode) {
				components = leftComponents;				
			} else {
				// In portrait spread mode the visible page's list is used: rightComponents for an
				// even currentPage, leftComponents for an odd one.
				components = (currentPage & 0x01) == 0 ? rightComponents : leftComponents;				
			}
			if (components != null) {
				// Walks from the last component to the first.
				ListIterator<MozzoIAComponent> i = components.listIterator(components.size());
				
				while (i.hasPrevious()) {
					final MozzoIAComponent currentComponent = i.previous();
					// With inhibFullscreen, autostart buttons flagged fullscreen are skipped.
					if (currentComponent.autostart && (!inhibFullscreen || !MozzoIAC_Button.class.isInstance(currentComponent) || !((MozzoIAC_Button)currentComponent).fullscreen)) {
						if (currentComponent.autostartDelay == 0) {
							currentComponent.activate(this, mzFile.getPage(currentPage), false);
						} else {
							final Runnable r = new Runnable() {
									public void run() {
										final Runnable self = this;
										post (new Runnable() {
											public void run() {
												synchronized(delayedComponents) {
													delayedComponents.remove(self);
													if (flipping) {
														return;
													}
													if (landscape && !slideMode) {
														if ((currentPage & 0x01) == 0) {
															if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage - 1) {
																currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
															}
														} else {
															if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage + 1) {
																currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
															}
														}
													} else if (currentComponent.pageNum == currentPage) {
														currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
													}
												}												
											}											
										});									
									}
								};
							// In this branch registration is itself posted, so the delay starts
							// from the view's queue; the landscape branch above registers at once.
							post (new Runnable() {
								public void run() {
									synchronized(delayedComponents) {
										delayedComponents.add(r);
										delayedStartHandler.postDelayed(r, currentComponent.autostartDelay * 1000);
									}
								}								
							});
								
						}
					}
				}
			}		
		}			
	}
	
	public void onAnimationRepeat(Animation a) {}
	
	/**
	 * 		Called when a mz has to be closed and its views used have to be removed from the reader's view
	 * @param masks		list of views
	 * @param unload	true if views have to be unloaded from memory
	 */
	private void removeMaskViews(ArrayList<MozzoMaskView> masks, boolean unload) {
		// A mask's background view is removed whatever happens; the mask itself only if it is a
		// child, after unload or, when kept in memory, after unsetAnimation.
		if (masks != null) {
			Iterator<MozzoMaskView> i = masks.iterator();
			MozzoMaskView currentMask;
			while (i.hasNext()) {
				currentMask = i.next();						
				if (currentMask.backgroundView != null) {
					removeView(currentMask.backgroundView);
				}
				if (indexOfChild(currentMask) != -1) {
					if (unload) {
						currentMask.unload();						
					} else {
						currentMask.unsetAnimation();
					}
					removeView(currentMask);				
				}
			}			
		}		
	}

	/**
	 * Only flips turn bitmap filtering off here (a double-tap zoom does it itself); onAnimationEnd
	 * sets it back to FILTER_BITMAP_DEFAULT.
	 */
	public void onAnimationStart(Animation animation) {
		if (flipping) {
			filteringOn = false;			
		}
	}
	
	/**
	 * Prepares one side of a slide-mode flip. For each picto and each component with flipAnimType
	 * other than 0 it adds a moving piece. It then copies the page bitmap, paints the erase pieces
	 * over the copy and keeps it as the current or next flip bitmap. flipAnimElements and
	 * flipNextPage must be set first, as flipPage does.
	 */
	public void prepareFlipAnimation(ArrayList<MozzoIAComponent> components, boolean current) {
		int pageIndex;
		if (current) {
			pageIndex = currentPage;
		} else {
			pageIndex = flipNextPage;
		}
		if (slideMode && components != null) {
			Iterator<MozzoIAComponent> i = components.iterator();
			MozzoIAComponent currentComponent;
			while (i.hasNext()) {
				currentComponent = i.next();
				if (currentComponent.picto != null) {
					MozzoFlipAnimElement flipAnimElement = new MozzoFlipAnimElement();
					// The picto's rectangle in content units, centred on its x and y.
					flipAnimElement.rect = new Rect(currentComponent.picto.x - (currentComponent.picto.width >> 1), 
							currentComponent.picto.y - (currentComponent.picto.height >> 1),
							currentComponent.picto.x + (currentComponent.picto.width >> 1),
							currentComponent.picto.y + (currentComponent.picto.height >> 1));				
					flipAnimElement.erase = false;
					flipAnimElement.image =	currentComponent.picto.name;
					// Pictos move with layer 0 for right and down flips, and with layer 2 otherwise.
					flipAnimElement.layer = (flipDirection == MozzoGestureFilter.SWIPE_RIGHT || flipDirection == MozzoGestureFilter.SWIPE_DOWN) ? 0 : 2;
					flipAnimElement.current = current;
					flipAnimElements.add(flipAnimElement);
				}
				if (currentComponent.flipAnimType != 0) {
					int layer = -1;
									
					// flipAnimDirection 0 follows the swipe, 1 forces layers 0 and 1, 2 forces 2
					// and 3; a non-zero flipAnimSpeed picks the double-speed layer. Any other
					// direction leaves -1, which moves nothing.
					switch (currentComponent.flipAnimDirection) {
						case 0:
							if (flipDirection == MozzoGestureFilter.SWIPE_RIGHT || flipDirection == MozzoGestureFilter.SWIPE_DOWN) {
								layer = currentComponent.flipAnimSpeed == 0 ? 0 : 1;							
							} else {
								layer = currentComponent.flipAnimSpeed == 0 ? 2: 3;
							}
							break;
						case 1:
							layer = currentComponent.flipAnimSpeed == 0 ? 0 : 1;
							break;
						case 2:
							layer = currentComponent.flipAnimSpeed == 0 ? 2: 3;							
					}
						
					Bitmap viewImage = null;
					// For the current page, an open view of the component is rendered into a
					// bitmap so its live state moves with the flip.
					if (current) {
						// Find a matching view
						Iterator<MozzoIACView> j = activatedComponent.iterator();
						MozzoIACView currentView;
						while (j.hasNext()) {
							currentView = j.next();
							if (currentView.getComponent() == currentComponent) {
								viewImage = Bitmap.createBitmap(((View) currentView).getWidth(), ((View) currentView).getHeight(), Bitmap.Config.ARGB_8888); 
								Canvas tmpCanvas = new Canvas(viewImage);
								((View)currentView).draw(tmpCanvas);
								break;
							}
						}
					}
					// Type 1 with such a snapshot adds no piece.
					if (currentComponent.flipAnimType == 1 && viewImage != null) {
						// Nothing to do
					} else {				
						MozzoFlipAnimElement flipAnimElement = new MozzoFlipAnimElement();
						flipAnimElement.current = current;
						flipAnimElement.backColor = currentComponent.backColor;
						flipAnimElement.rect = new Rect(currentComponent.zone.xInPage, 
								currentComponent.zone.yInPage,
								currentComponent.zone.xInPage + currentComponent.zone.maskWidth,
								currentComponent.zone.yInPage + currentComponent.zone.maskHeight);
						flipAnimElement.layer = layer;					
						flipAnimElement.erase = true;
						
						// Set the mask if any is needed
						if (currentComponent.zone != null && !currentComponent.zone.maskType.equals("rectangle")) {
							flipAnimElement.mask = currentComponent.zone;
						} else {
							flipAnimElement.mask = null;
						}
	
						if (viewImage != null) {
							// An imageview able to "get away" was found, let's draw it 
							flipAnimElement.viewImage = viewImage;
							flipAnimElement.erase = false;
						} else if (currentComponent.getClass() == MozzoIAC_Button.class) {
							// The component is a button, so we draw its "Off" state in the animation
							if (((MozzoIAC_Button)currentComponent).buttonImageOff != null && ((MozzoIAC_Button)currentComponent).buttonImageOff.length() > 0) {
								flipAnimElement.image = ((MozzoIAC_Button)currentComponent).buttonImageOff; 
								flipAnimElement.erase = false;
							}						
						} else if (hardwareAcc && flipAnimElement.mask != null) {
							// We don't erase the current component in this case, instead, a view is created
							flipAnimElement.viewImage = Bitmap.createBitmap(flipAnimElement.rect.width(), flipAnimElement.rect.height(), Bitmap.Config.ARGB_8888);
							Canvas canvas2 = new Canvas(flipAnimElement.viewImage);							
							Paint paint = new Paint();
							paint.setFilterBitmap(false);							
							flipAnimElement.mask.drawPath(canvas2, 1, 1, true, 0xFF000000, 0, 0);
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
							try {
								MozzoPage page = mzFile.getPage(pageIndex);
								MozzoBitmap pageBmp = page.getBitmapForSize(0, 0, false);					
								float xRatio = (float)pageBmp.width / (float)mzFile.width;
								float yRatio = (float)pageBmp.height / (float)mzFile.height;

								if (pageBmp != null) {									
									canvas2.drawBitmap(pageBmp.bmp,
											new Rect (
													(int)(flipAnimElement.mask.xInPage * xRatio),
													(int)(flipAnimElement.mask.yInPage * yRatio),
													(int)((flipAnimElement.mask.xInPage + flipAnimElement.mask.maskWidth) * xRatio),
													(int)((flipAnimElement.mask.yInPage + flipAnimElement.mask.maskHeight) * yRatio)
													),
											new Rect (
													0,
													0,													
													flipAnimElement.rect.width(),
													flipAnimElement.rect.height()
											),
											paint);
									pageBmp.lock = false;									
								}	
							} catch (Exception e) {}
						}	
						// Erase pieces go first and others last, so drawFlipComponents draws
						// cut-out page areas beneath image and snapshot pieces.
						if (flipAnimElement.erase) {
							flipAnimElements.add(0, flipAnimElement);							
						} else {
							flipAnimElements.add(flipAnimElement);														
						}
					}
				}
			}			
		}		
		// Erase all components with animation
		try {
			// The copy is a new ARGB bitmap the size of the page bitmap, so erasing never touches
			// the cached page bitmap.
			MozzoPage page = mzFile.getPage(pageIndex);
			MozzoBitmap pageBmp = page.getBitmapForSize(0, 0, false);
			if (pageBmp != null) {
				Bitmap bmpForFlip = Bitmap.createBitmap(pageBmp.width, pageBmp.height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmpForFlip);
				Paint paint = new Paint();
				paint.setAlpha(0);
				paint.setColor(0xFFFFFF);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawBitmap(pageBmp.bmp, new Rect(0, 0, pageBmp.width, pageBmp.height), new Rect(0, 0, pageBmp.width, pageBmp.height), null);
				eraseFlipComponents(canvas, new RectF(0, 0, pageBmp.width, pageBmp.height), current);
				pageBmp.lock = false;
				// A previous flip bitmap for the same side is replaced, recycled first before
				// Honeycomb.
				if (current) {
					if (bmpForFlipCurrent != null) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							bmpForFlipCurrent.recycle();							
						}

						bmpForFlipCurrent = null;
					}
					bmpForFlipCurrent = bmpForFlip;
				} else {
					if (bmpForFlipNext != null) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							bmpForFlipNext.recycle();								
						}
						bmpForFlipNext = null;
					}
					bmpForFlipNext = bmpForFlip;					
				}
			}				
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * 		Called before show the animation for a transition between two pages
	 */
	public void beforeFlip() {
		// Closes every activated view, permanent ones included, without reverse effects, drops
		// both component lists and unloads the masks; the right list is used only outside slide
		// mode.
		closeAllActivated(true,false);
		leftComponents = null;
		rightComponents = null;
		removeMaskViews(leftMaskViews, true);
		if (!slideMode) {
			removeMaskViews(rightMaskViews, true);
		}
		leftMaskViews = rightMaskViews = null;	
	}

	/**
	 * Converts screen coordinates to pixels from the content's top-left: at screen x 0, a 1280 px
	 * view with magWidth 1200 and no shift maps a touch at 100 to 60.
	 */
	public void getInMagCoord(float x, float y, int[] coordOutput) {
		int[] coord = new int[2];
		getLocationOnScreen(coord);
		coordOutput[0] = (int)(x - coord[0] - ((getWidth() - magWidth)>>1) - shiftX);
		coordOutput[1] = (int)(y - coord[1] - ((getHeight() - magHeight)>>1) - shiftY);
	}

	/**
	 * Offers the tap to the controller, then to activated views when routing is on, then to views
	 * under the point. Inside the content, and outside slide mode with max_zoom above 1, it
	 * toggles a 250 ms zoom about the point between 1 and max_zoom; any zoom other than 1 returns
	 * to 1. Video views are closed first.
	 */
	public void onDoubleTap(float x, float y) {
		if (controller.onDoubleTap(x, y)) {
			return;
		}
		if (!flipping && !zooming) {
			if (routeEventsToActivated) {
				Iterator<MozzoIACView> i = activatedComponent.iterator();
				MozzoIACView current;
				while (i.hasNext()) {
					current = i.next();
					if (current.acceptDoubleTap() && current.onDoubleTap(x, y)) {
						return;
					}
				}
			}
			int[] coord = new int[2];
			getInMagCoord(x, y, coord);			
			Iterator<MozzoIACView> i = activatedComponent.iterator();
			MozzoIACView current;
			while (i.hasNext()) {
				current = i.next();
				if (current.acceptDoubleTap() && checkActivatedComponentForCoord(current, coord)) {
					if (current.onDoubleTap(x, y)) {
						return;
					}
				}
			}
			if (coord[0] < 0 || coord[1] < 0 || coord[0] > magWidth || coord[1] > magHeight) {
				return;
			}			
			if (max_zoom > 1 && !slideMode) {
				MozzoZoomAnimation zoomAnimation;
				if (currentZoom == 1) {
					zoomAnimation = new MozzoZoomAnimation(1, max_zoom, coord[0], coord[1], false, this);
				} else {
					zoomAnimation = new MozzoZoomAnimation(currentZoom, 1, coord[0], coord[1], true, this);
				}
				zoomAnimation.setDuration(250);
				zoomAnimation.setAnimationListener(this);
				zooming = true;
				filteringOn = false;
				ArrayList<MozzoIACView> toClose = new ArrayList<MozzoIACView>();
				i = activatedComponent.iterator();	
				while (i.hasNext()) {
					current = i.next();
					if (current.getClass() == MozzoVideoView.class || current.getClass() == MozzoRealVideoView.class) {
						toClose.add(current);
					}
				}			
				i = toClose.iterator();
				while (i.hasNext()) {
					closeActivated(i.next(), false);
				}
				startAnimation(zoomAnimation);
			}
		}		
	}

	/**
	 * During a drag scroll not yet settling, a swipe ends it. A vertical swipe with no navigation
	 * scheme just releases, and onTouchUp then decides by distance; otherwise the axis follows the
	 * swipe and, if a page exists that way, the change is forced. onTouchUp then sets
	 * scrollAnimating, so the part below is skipped.
	 */
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		if (controller.onSwipe(direction, startX, startY, velocityX, velocityY)) {
			return;
		}
		if (isScrolling && !scrollAnimating) {
			if (mzFile.pageNavScheme == null && (direction == MozzoGestureFilter.SWIPE_DOWN || direction == MozzoGestureFilter.SWIPE_UP)) {
				onTouchUp();	
			} else {
				if (direction == MozzoGestureFilter.SWIPE_LEFT || direction == MozzoGestureFilter.SWIPE_RIGHT) {
					scrollHorizontal = true;
				} else {
					scrollHorizontal = false;
				}
				if (!determineLeftAndRightPage(scrollingShift)) {
					return;
				}
				forceScrolling = true;
				onTouchUp();				
			}
		}
		if (!flipping && !zooming && !scrollAnimating) {
			if (routeEventsToActivated) {
				Iterator<MozzoIACView> i = activatedComponent.iterator();
				MozzoIACView current;
				while (i.hasNext()) {
					current = i.next();
					if (current.acceptSwipe() && current.onSwipe(direction, startX, startY, velocityX, velocityY)) {
						return;
					}
				}
			}			
			int[] coord = new int[2];
			getInMagCoord(startX, startY, coord);	
			Iterator<MozzoIACView> i = activatedComponent.iterator();						
			MozzoIACView current;
			while (i.hasNext()) {
				current = i.next();
				if (checkActivatedComponentForCoord(current, coord)) {
					if (current.acceptSwipe() && current.onSwipe(direction, startX, startY, velocityX, velocityY)) {
						return;
					}
				}
			}
			if (currentZoom == 1) {
				if (!slideMode && (direction == MozzoGestureFilter.SWIPE_DOWN || direction == MozzoGestureFilter.SWIPE_UP)) {
					// In spread mode a vertical swipe whose horizontal speed is at least a third
					// of its vertical speed counts as horizontal: vx 300 and vy 600 give 300 >=
					// 198, so SWIPE_RIGHT.
					if (Math.abs(velocityX) >= Math.abs(velocityY * 0.33f)) {
						direction = velocityX > 0 ? MozzoGestureFilter.SWIPE_RIGHT : MozzoGestureFilter.SWIPE_LEFT;
					}
				}				
				flipPage(direction, -1);
			} else {
				// When zoomed, the swipe pans with 2% of the velocity over 500 ms.
				MozzoScrollAnimation animation = new MozzoScrollAnimation(velocityX * 0.02f, velocityY * 0.02f, this);
				animation.setAnimationListener(this);
				animation.setDuration(500);
				startAnimation(animation);
			}
		}
	}

	/**
	 * Destination -1 asks the content for the page in the swipe's direction, two pages on in a
	 * landscape spread and one otherwise; a -1 answer aborts before any state changes. A given
	 * destination is used as is.
	 */
	private void flipPage(int direction, int destination) {
		flipDirection = direction;
		if (destination == -1) {
			if (!slideMode && landscape) {
				flipNextPage = mzFile.getPageIndexForDirection(flipDirection, currentPage, 2, lastPage); // two pages to increment in landscape
				if (flipNextPage == -1) {
					return;
				}
			} else {
				flipNextPage = mzFile.getPageIndexForDirection(flipDirection, currentPage, 1, lastPage);
				if (flipNextPage == -1) {
					return;					
				}		
			}		
		} else {
			flipNextPage = destination;
		}
		// flipping is set before prepareFlipAnimation, and prepareFlipAnimation runs before
		// beforeFlip, which clears leftComponents and closes the views it snapshots.
		flipping = true;
		
		if (slideMode) {
			flipAnimElements = new ArrayList<MozzoFlipAnimElement>();
			prepareFlipAnimation(leftComponents, true);
			prepareFlipAnimation(mzFile.loadComponents(flipNextPage, getContext(), this), false);
		}
		beforeFlip();
		MozzoTranslatePageAnimation animation = new MozzoTranslatePageAnimation(this, flipDirection);
		if (slideMode) {
			// Slide-mode flips last 1000 ms, page flips 500 ms.
			animation.setDuration(1000);
		} else {
			animation.setDuration(500);
		}
		animation.setAnimationListener(this);
		startAnimation(animation);
	}

	/**
	 * Commits the flip target as currentPage, saves it when saveLastPage is set, and reports the
	 * page view to the analytics libraries whose flags are on.
	 */
	private void updatePageIndex() {
		if (flipDirection == MozzoGestureFilter.SWIPE_LEFT || flipDirection == MozzoGestureFilter.SWIPE_RIGHT) {
			// Remembered so the user can navigate back and forth
			lastPage = currentPage;
		}				
		currentPage = flipNextPage;		
		
		if (saveLastPage) {
			SharedPreferences pref = getContext().getSharedPreferences("MOZZOREADERPAGES", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
		    editor.putInt(mzFile.contentId, currentPage);
		    // commit writes synchronously before returning.
		    editor.commit();			
		}
		
    	if (MozzoConsts.ENABLE_FLURRY) {
    		HashMap<String, String> params = new HashMap<String, String>();
    		params.put("contentName", mzFile.name);
    		params.put("contentDate", mzFile.date);
    		params.put("currentPage", String.valueOf(currentPage));
    		FlurryAgent.onEvent("readPages", params);    		    		
    	}
    	if (MozzoConsts.XITI_IS_ACTIVATED) {
    		ATParams atp = new ATParams();			
			atp.setPage("Issue_" + mzFile.name + "_Page_n_" + currentPage);
			atp.xt_sendTag();
    	}	
    	if (!MozzoConsts.FLURRY_APP_KEY.isEmpty()) {
			Map<String, String> articleParams = new HashMap<String, String>();
			articleParams.put("Titre_Edition", mzFile.name);
			articleParams.put("Num\u00e9ro", String.format("%d", currentPage));
			FlurryAgent.logEvent("Page", articleParams, true);			
    	}
	}

	/**
	 * Finds the pages a drag could reveal. With a navigation scheme, horizontal neighbours are the
	 * first pages of the adjacent columns and vertical ones the pages above and below in the same
	 * column. Without it they are currentPage ± 1. Returns false when the step's direction has no
	 * page: a positive step needs a left page, a negative one a right page, so page 0 with step 5
	 * gives false.
	 */
	private boolean determineLeftAndRightPage(float scrollingStep) {
		if (mzFile.pageNavScheme != null) {
			int columnIndex = mzFile.getColumnForPage(currentPage);
			ArrayList<Integer> column = mzFile.pageNavScheme.get(columnIndex);
			int position = mzFile.getPageIndexInColumn(currentPage);
System.out.println("sh " + scrollHorizontal);
			if (scrollHorizontal) {
				if (columnIndex > 0) {
					leftScrollingPage = mzFile.pageNavScheme.get(columnIndex - 1).get(0);				
				} else {
					leftScrollingPage = -1;
				}					
			} else {
				if (position > 0) {
					leftScrollingPage = column.get(position - 1);
				} else {
					leftScrollingPage = -1;
				}											
			}
System.out.println("lsp " + leftScrollingPage);
			if (scrollingStep > 0 && leftScrollingPage == -1) {
				return false;
			}
			if (scrollHorizontal) {
				if (columnIndex == mzFile.pageNavScheme.size() - 1) {
					rightScrollingPage = -1;
				} else {
					rightScrollingPage = mzFile.pageNavScheme.get(columnIndex + 1).get(0);				
				}	
			} else {
				if (position < column.size() - 1) {
					rightScrollingPage = column.get(position + 1);
				} else {
					rightScrollingPage = -1;
				}											
			}
System.out.println("rsp " + leftScrollingPage);
			if (scrollingStep < 0 && rightScrollingPage == -1) {
				return false;
			}
		} else {
			if (currentPage == 0 && scrollingStep > 0) {
				return false;
			}
			leftScrollingPage = currentPage - 1;
			if (currentPage == mzFile.nbPages - 1 && scrollingStep < 0) {
				return false;
			}
			rightScrollingPage = currentPage + 1;		
		}
		return true;			
	}

	/**
	 * While no drag scroll runs, the move goes to the controller, then to activated views, and
	 * when zoomed pans the content within clipShifts limits. In scroll mode at zoom 1 it then
	 * moves pages with the finger; the first move picks the axis (always X without a navigation
	 * scheme), finds neighbours and sets flipping, so other gestures wait and onAnimationEnd
	 * commits the result.
	 */
	public void onScroll(float x, float y, float startX, float startY) {
		if (!isScrolling) {
			if (controller.onScroll(x, y, startX, startY)) {
				return;
			}			
			if (!flipping && !zooming && !scrollAnimating) {
				if (routeEventsToActivated) {
					Iterator<MozzoIACView> i = activatedComponent.iterator();
					MozzoIACView current;
					while (i.hasNext()) {
						current = i.next();
						if (current.acceptScroll() && current.onScroll(x, y, startX, startY)) {
							return;
						}
					}
				}				
				
				int[] coord = new int[2];
				getInMagCoord(startX, startY, coord);
				Iterator<MozzoIACView> i = activatedComponent.iterator();
				MozzoIACView current;
				while (i.hasNext()) {
					current = i.next();
					if (checkActivatedComponentForCoord(current, coord)) {
						if (current.acceptScroll() && current.onScroll(x, y, startX, startY)) {
							return;
						}
					}
				}
				if (currentZoom > 1) {
					shiftX -= x;
					shiftY -= y;
					clipShifts();
					requestLayout();
				}		
			}			
		}
		if (scrollMode && currentZoom == 1) {			
			if (scrollAnimating) {
				return;
			}
			float scrollingStep = 0;
			if (!isScrolling) {
				if (mzFile.pageNavScheme == null) {
					scrollHorizontal = true;
					scrollingStep = -x;					
				} else {
					if (Math.abs(x) > Math.abs(y)) {
						scrollHorizontal = true;
						scrollingStep = -x;
					} else {
						scrollHorizontal = false;
						scrollingStep = -y;											
					}					
				}
			} else {
				if (scrollHorizontal) {
					scrollingStep = -x;
				} else {
					scrollingStep = -y;					
				}
			}
			if (scrollingStep == 0) {
				return;
			}			
			if (!isScrolling) {
				if (!determineLeftAndRightPage(scrollingStep)) {
					return;
				}
				beforeFlip();
				scrollingShift = 0;
				isScrolling = true;
				flipping = true;
			}
			// The offset is kept from passing 0 toward a missing neighbour: shift -20 and step +50
			// with no left page give step 20, so the shift stops at 0.
			if (scrollingShift + scrollingStep > 0 && leftScrollingPage == -1) {
				scrollingStep = -scrollingShift;
			}
			if (scrollingShift + scrollingStep < 0 && rightScrollingPage == -1) {
				scrollingStep = -scrollingShift;
			}
			scrollingShift += scrollingStep;		
			postInvalidate();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {		
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		if ((System.currentTimeMillis() - lastTimeLayout) > 35) {
			doLayout();
			lastTimeLayout = System.currentTimeMillis();
		}

		if (changed) {

			Iterator<MozzoIACView> i = new ArrayList<MozzoIACView>(activatedComponent).iterator();
			MozzoIACView current;
			
			try {					
				while (i.hasNext()) {
					current = i.next();
					// Videos are closed when the layout changes
					if (current.getClass() == MozzoVideoView.class || current.getClass() == MozzoRealVideoView.class) {
			    		closeActivated(current, false);
			    	}
				}				
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		postInvalidate();
	}

	@SuppressLint("NewApi")
	public void doLayout() {
		Iterator<MozzoIACView> j = activatedComponent.iterator();
		MozzoIACView mozzoIACView;
		while (j.hasNext()) {
			mozzoIACView = j.next();
			mozzoIACView.layout();
		}
		
		Iterator<MozzoMaskView> i;
		if (leftMaskViews != null) {
			i = leftMaskViews.iterator();
			while (i.hasNext()) {
				i.next().layout();
			}			
		}
		if (!slideMode && rightMaskViews != null) {
			i = rightMaskViews.iterator();
			while (i.hasNext()) {
				i.next().layout();
			}			
		}
		pictoLayer.layout(0, 0, getWidth(), getHeight());
		pictoLayer.postInvalidate();
	}

	/**
	 * Callback from loadHD; the requested layout posts a redraw that picks up the tiles.
	 */
	public void hdLoaded() {
		requestLayout();		
	}

	/**
	 * After the controller and activated views, a tap is converted to content units and tested
	 * against the components of the tapped page; if none activates, non-permanent views close with
	 * their reverse effect. In a spread, x past the content width is on the right page: 700 px at
	 * ratio 0.78125 is 896, which gives x 128 on the right page.
	 */
	public void onSingleTap(float x, float y) {
		if (controller.onSingleTap(x, y)) {
			return;
		}
		if (!zooming && !flipping && !scrollAnimating) {
			if (routeEventsToActivated) {
				Iterator<MozzoIACView> i = activatedComponent.iterator();
				MozzoIACView current;
				while (i.hasNext()) {
					current = i.next();
					if (current.onSingleTap(x, y)) {
						return;
					}
				}
			}			
			int[] coord = new int[2];
			getInMagCoord(x, y, coord);
			Iterator<MozzoIACView> i = activatedComponent.iterator();
			MozzoIACView current;
			while (i.hasNext()) {
				current = i.next();
				if (checkActivatedComponentForCoord(current, coord)) {
					if (current.onSingleTap(x, y)) {
						return;
					}
				}
			}
			coord[0] = (int)(coord[0] / m_wRatioForPicto);
			coord[1] = (int)(coord[1] / m_hRatioForPicto);
			if (landscape && !slideMode) {
				if (coord[0] > mzFile.width) {
					if (rightComponents != null && checkTouchOnComponents(rightComponents, coord[0] - mzFile.width, coord[1], true)) {
						return;
					}
				} else if (leftComponents != null && checkTouchOnComponents(leftComponents, coord[0], coord[1], false)) {
					return;
				}			
			} else if (slideMode) {
				if (leftComponents != null && checkTouchOnComponents(leftComponents, coord[0], coord[1], false)) {
					return;
				}				
				
			} else if ((currentPage & 0x01) == 1) {
				if (leftComponents != null && checkTouchOnComponents(leftComponents, coord[0], coord[1], false)) {
					return;
				}
			} else if ((currentPage & 0x01) == 0) {
				if (rightComponents != null && checkTouchOnComponents(rightComponents, coord[0], coord[1], true)) {
					return;
				}
			}
			closeAllActivated(false, true);
		}		
	}

	/**
	 * Tests components from the last to the first and stops at the first hit, skipping those whose
	 * mask view is invisible. A button closes its open linked views (text views excluded); any
	 * other component closes its own open view. Returns true only when something was activated, so
	 * a close falls through to onSingleTap's closeAllActivated.
	 */
	private boolean checkTouchOnComponents(ArrayList <MozzoIAComponent> components, int x, int y, boolean rightPage) {
		ListIterator<MozzoIAComponent> i = components.listIterator(components.size());
		MozzoIAComponent component;
		boolean maskFound, maskHidden;
		boolean closed;
		boolean found;
		boolean activated = false;
		int nPage;
		
		while (i.hasPrevious()) {
			component = i.previous();
			maskHidden = maskFound = false;
			if (leftMaskViews != null) {
				Iterator<MozzoMaskView> itMask = leftMaskViews.iterator();
				MozzoMaskView currentMask;
				while (itMask.hasNext()) {
					currentMask = itMask.next();
					if (currentMask.component == component) {
						maskFound = true;
						maskHidden = (currentMask.getVisibility() == INVISIBLE);
						break;
					}
				}
			}
			if (!maskFound && rightMaskViews != null) {
				Iterator<MozzoMaskView> itMask = rightMaskViews.iterator();
				MozzoMaskView currentMask;
				while (itMask.hasNext()) {
					currentMask = itMask.next();
					if (currentMask.component == component) {
						maskFound = true;
						maskHidden = (currentMask.getVisibility() == INVISIBLE);
						break;
					}
				}				
			}
			if (maskFound && maskHidden) {
				continue;
			}
			// A component with activateWithPicto counts only when touched on its picto.
			if (component.onTouch(x, y, false) && (!component.activateWithPicto || component.touchPicto)) {
				if (slideMode) {
					nPage = currentPage;					
				} else if (landscape) {
					// Page for the hit in a spread: currentPage 4 gives 4 on the right and 3 on
					// the left; currentPage 3 gives 4 and 3.
					nPage = rightPage ? (((currentPage & 0x01) == 0) ? currentPage : currentPage + 1) : (((currentPage & 0x01) == 0) ? currentPage - 1: currentPage);
				} else {
					nPage = currentPage;
				}
				// If component touched and already activated and requested to close, and not another activated component
				// Do not return in this case since another component is allowed to be activated at the same time
				// Note : a button can have an associated component, and several buttons can have associated components
				closed = false;

				Iterator<MozzoIACView> j = activatedComponent.iterator();
				MozzoIACView current;
				ArrayList<MozzoIACView> toClose = new ArrayList<MozzoIACView>();
				found = false;
				while (j.hasNext()) {
					current = j.next();						
					if (MozzoIAC_Button.class.isInstance(component)) {
						if (((MozzoIAC_Button)component).linkedComponents != null) {
							Iterator<String> iName = ((MozzoIAC_Button)component).linkedComponents.iterator();
							String currentName;
							while (iName.hasNext()) {
								currentName = iName.next();
								if (currentName.equals(current.getComponent().name)) {
									found = true;
									if (current.getComponent() != null && current.getComponent().getClass() != MozzoIAC_Text.class) {
										toClose.add(current);
									}
									break;
								}
							}
						}
					} else if (current.getComponent() == component) {
						found = true;
						if (current.getComponent() != null && current.getComponent() == component && (current.getComponent() == null || current.getComponent().getClass() != MozzoIAC_Text.class)) {
							closeActivated(current, true);
							closed = true;
							break;
						}							
					}
				}
				if (!toClose.isEmpty()) {
					Iterator<MozzoIACView> iToClose = toClose.iterator();
					MozzoIACView currentToClose;
					while (iToClose.hasNext()) {
						currentToClose = iToClose.next();
						closeActivated(currentToClose, true);
					}
					closed = true;
				}
				if ((!closed && !found)) {
					component.activate(this, mzFile.getPage(nPage), true);
					activated = true;
				}		
				break;					
			}
		}		
		
		return activated;
	}

	/**
	 * Ignores pages out of range or already shown. Without animation it runs beforeFlip and the
	 * flip end straight away. Otherwise a later column flips LEFT and an earlier one RIGHT; in the
	 * same column a later row flips UP, an earlier one DOWN. Without a navigation scheme a higher
	 * page flips LEFT.
	 */
	public void goToPage(int page, boolean noFlipAnim) {
		if (page >= 0 && page < mzFile.nbPages && page != currentPage) {
			if (noFlipAnim) {
				beforeFlip();
				flipNextPage = page;
				flipping = true;
				onAnimationEnd(null);
			} else {
				int direction;
				if (mzFile.pageNavScheme != null) {
					int currentCol = mzFile.getColumnForPage(currentPage);
					int nextCol = mzFile.getColumnForPage(page);
					if (currentCol < nextCol) {
						direction = MozzoGestureFilter.SWIPE_LEFT;
					} else if (currentCol > nextCol) {
						direction = MozzoGestureFilter.SWIPE_RIGHT;
					} else {
						int currentRow = mzFile.getPageIndexInColumn(currentPage);
						int nextRow = mzFile.getPageIndexInColumn(page);
						if (currentRow < nextRow) {
							direction = MozzoGestureFilter.SWIPE_UP;
						} else {
							direction = MozzoGestureFilter.SWIPE_DOWN;
						}
					}
				} else {
					direction = (currentPage < page ? MozzoGestureFilter.SWIPE_LEFT : MozzoGestureFilter.SWIPE_RIGHT);
				}				
				flipPage(direction, page);
			}
		}
	}

	/**
	 * Registers the view as activated and inserts it before the child with the smallest layer
	 * above its own, so higher layers stay on top: layer 2 among children of layers 5 and 3 goes
	 * before the 3. The bound starts at 9999. A view already in this layout is made visible and
	 * removed first.
	 */
	public void addComponentView(MozzoIACView view, boolean closeOtherActivated) {
		if (closeOtherActivated) {
			closeAllActivated(false, false);							
		}
		activatedComponent.add(view);
		if (((View)view).getParent() == this) {
			((View)view).setVisibility(View.VISIBLE);
			removeView((View)view);
		}
		
		// Find where to put the view depending on the layer of the views already drawn
		// Insert it below the lowest view having a higher layer
		int count = getChildCount();
		int maskLayer = view.getComponent().layer;
		int currentLayer = 9999;
		int index = -1;
		View child;
		MozzoIACView current;
		for (int i=0; i < count; i++) {
			child = getChildAt(i);
			if (MozzoIACView.class.isInstance(child)) {
				current = (MozzoIACView)child;
				if (current.getComponent() != null && current.getComponent().layer > maskLayer && current.getComponent().layer < currentLayer) {
					currentLayer = current.getComponent().layer;
					index = indexOfChild(child);
				}		    				
			} else if (MozzoMaskView.class.isInstance(child)) {
				MozzoMaskView currentMask = (MozzoMaskView)child;
				if (currentMask.component != null && currentMask.component.layer > maskLayer && currentMask.component.layer < currentLayer) {
					currentLayer = currentMask.component.layer;
					index = indexOfChild(child);
				}		    				
			}
		}
		if (((View)view).getParent() != null) {
			((ViewGroup)((View)view).getParent()).removeView((View)view);
		} 
		if (index != -1) {
			addView((View)view, index);
		} else {
			addView((View)view);
		}
		// pictoLayer goes back on top; a popup is then raised above even the pictos.
		pictoLayer.bringToFront();
		if (view.getComponent() != null && view.getComponent().getClass() == MozzoIAC_Popup.class) {
			((View)view).bringToFront();
		}
		requestLayout();
	}

	/**
	 * Ignored for factor 1 or while an animation runs. Outside slide mode, a pinch inside the
	 * content zooms to currentZoom times factor, clamped to 1..max_zoom. A posted runnable applies
	 * it, shifting so the pinch point stays in place, and recomputes size, limits and layout.
	 */
	public void onScale(float x, float y, float factor) {
		if (factor == 1 || zooming || flipping || scrollAnimating) {
			return;
		}
		if (controller.onScale(x, y, factor)) {
			return;
		}
		if (!flipping && !zooming) {
			if (routeEventsToActivated) {
				Iterator<MozzoIACView> i = activatedComponent.iterator();
				MozzoIACView current;
				while (i.hasNext()) {
					current = i.next();
					if (current.acceptScale() && current.onScale(x, y, factor)) {
						return;
					}
				}
			}
			
			int[] coord = new int[2];
			getInMagCoord(x, y, coord);				
			scaleCoord = new int[2];
			scaleCoord[0] = (int)(coord[0] / currentZoom);
			scaleCoord[1] = (int)(coord[1] / currentZoom);
			scale_org_width = (int)(scaleCoord[0] - magWidth / currentZoom * 0.5f);
			scale_org_height = (int)(scaleCoord[1] - magHeight / currentZoom * 0.5f);
			Iterator<MozzoIACView> i = activatedComponent.iterator();
			MozzoIACView current;
			while (i.hasNext()) {
				current = i.next();
				if (current.acceptScale() && checkActivatedComponentForCoord(current, coord)) {
					if (current.onScale(x, y, factor)) {
						return;
					}					
				}
			}
			if (coord[0] < 0 || coord[1] < 0 || coord[0] > magWidth || coord[1] > magHeight) {
				return;
			}			
			if (!slideMode) {
				float destZoom = currentZoom * factor;
				if (destZoom < 1.0f) {
					destZoom = 1.0f;
				} else if (destZoom > max_zoom) {
					destZoom = max_zoom;
				}
				i = new ArrayList<MozzoIACView>(activatedComponent).iterator();	
				while (i.hasNext()) {
					current = i.next();
					if (current.getClass() == MozzoVideoView.class || current.getClass() == MozzoRealVideoView.class) {
						closeActivated(current, false);
					}
				}
				final float dZoom = destZoom;
				post(new Runnable() {
					public void run() {
						currentZoom = dZoom;
						shiftX = scale_org_width - scale_org_width * dZoom;
						shiftY = scale_org_height - scale_org_height * dZoom;				
						
						computeDimension (parentWidth, parentHeight);
						
						clipShifts();
						doLayout();
						invalidate();		
					}
				});
			}
		}		
	}	

	/**
	 * Converts content pixels to content units and asks the view's component whether the point is
	 * inside; in a spread, views not on the left page are tested with x minus the content width.
	 */
	public boolean checkActivatedComponentForCoord(MozzoIACView component, int[] coord) {
		if (component == null || component.getComponent() == null) {
			return false;  
		}
		int coordX, coordY;
		coordX = (int)(coord[0] / m_wRatioForPicto);
		coordY = (int)(coord[1] / m_hRatioForPicto);
		if (landscape && !slideMode) {
			int nLeft = (currentPage & 0x01) == 1 ? currentPage : currentPage - 1;
			if (component.getPage() == mzFile.getPage(nLeft)) {
				if (component.getComponent().onTouch(coordX, coordY, true)) {
					return true;
				}
			} else {
				if (component.getComponent() != null && component.getComponent().onTouch(coordX - mzFile.width, coordY, true)) {
					return true;						
				}
			}
		} else {
			if (component.getComponent().onTouch(coordX, coordY, true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When the content overflows the view, the shift is limited to half the overflow each way
	 * (magWidth 2000 in 1280 px gives ±360); otherwise it is 0, so the content stays centred.
	 */
	public void clipShifts() {
		if (magWidth > getWidth()) {
			if (shiftX > ((magWidth - getWidth()) >> 1)) {
				shiftX = ((magWidth - getWidth()) >> 1);
			}
			if (shiftX < ((getWidth() - magWidth) >> 1)) {
				shiftX = ((getWidth() - magWidth) >> 1);
			}
		} else {
			shiftX = 0;
		}
		if (magHeight > getHeight()) {
			if (shiftY > ((magHeight - getHeight()) >> 1)) {
				shiftY = ((magHeight - getHeight()) >> 1);
			}
			if (shiftY < ((getHeight() - magHeight) >> 1)) {
				shiftY = ((getHeight() - magHeight) >> 1);
			}	
		} else {
			shiftY = 0;
		}
	}

	/**
	 * Files the mask under the left list in slide mode, under the right list when it belongs to
	 * the spread's right page, and under the left list otherwise. In portrait it becomes a child
	 * only when its page is the one shown: with currentPage 4 a page 3 mask stays listed but
	 * detached until computeDimension adds it back in landscape.
	 */
	synchronized public void addMaskView(MozzoMaskView maskView, MozzoPage page) {
		MozzoPage rightPage = null; 
		int nRight = -1;
		if (slideMode) {
			if (leftMaskViews == null) {
				leftMaskViews = new ArrayList<MozzoMaskView>();
			}
			leftMaskViews.add(maskView);
		} else {
			nRight = (currentPage & 0x01) == 1 ? currentPage + 1 : currentPage;
			rightPage = mzFile.getPage(nRight);
			if (page == rightPage) {
				if (rightMaskViews == null) {
					rightMaskViews = new ArrayList<MozzoMaskView>();
				}
				rightMaskViews.add(maskView);
			} else {
				if (leftMaskViews == null) {
					leftMaskViews = new ArrayList<MozzoMaskView>();
				}
				leftMaskViews.add(maskView);			
			}
		}
		
		int count = getChildCount();
		int maskLayer = maskView.getComponent().layer;
		int currentLayer = -1;
		int index = -1;
		View child;
		MozzoIACView current;
		for (int i=0; i < count; i++) {
			child = getChildAt(i);
			if (MozzoIACView.class.isInstance(child)) {
				current = (MozzoIACView)child;
				if (current.getComponent() != null && current.getComponent().layer > maskLayer && current.getComponent().layer < currentLayer) {
					currentLayer = current.getComponent().layer;
					index = indexOfChild(child);
				}		    				
			} else if (MozzoMaskView.class.isInstance(child)) {
				MozzoMaskView currentMask = (MozzoMaskView)child;
				if (currentMask.component != null && currentMask.component.layer > maskLayer && currentMask.component.layer < currentLayer) {
					currentLayer = currentMask.component.layer;
					index = indexOfChild(child);
				}		    				
			}
		}
		
		if ((!landscape && ((page == rightPage && currentPage == nRight)
				|| (page != rightPage && currentPage != nRight)))
				|| landscape || slideMode) {
			if (index != -1) {
				addView(maskView, index);
			} else {
				addView(maskView);
			}
		}
		pictoLayer.bringToFront();
		requestLayout();
	}

	/**
	 * Activates the first component with exactly this name on the given page, if that page is
	 * shown, then redraws every mask.
	 */
	synchronized public void activateComponent(MozzoPage page, String componentName, boolean closeOtherActivated) {
		if (slideMode) {
			if (mzFile.getPage(currentPage) == page && leftComponents != null) {
				Iterator<MozzoIAComponent> i = leftComponents.iterator();					
				MozzoIAComponent currentComponent;
				while (i.hasNext()) {
					currentComponent = i.next();
					if (currentComponent.name.equals(componentName)) {
						currentComponent.activate(this, page, closeOtherActivated);
						break;
					}
				}
			}
		} else {
			int nLeft = (currentPage & 0x01) == 1 ? currentPage : currentPage - 1;
			if (mzFile.getPage(nLeft) == page && leftComponents != null) {
				Iterator<MozzoIAComponent> i = leftComponents.iterator();					
				MozzoIAComponent currentComponent;
				while (i.hasNext()) {
					currentComponent = i.next();
					if (currentComponent.name.equals(componentName)) {
						currentComponent.activate(this, page, closeOtherActivated);
						break;
					}
				}			
			} else if (mzFile.getPage(nLeft + 1) == page && rightComponents != null) {
				Iterator<MozzoIAComponent> i = rightComponents.iterator();					
				MozzoIAComponent currentComponent;
				while (i.hasNext()) {
					currentComponent = i.next();
					if (currentComponent.name.equals(componentName)) {
						currentComponent.activate(this, page, closeOtherActivated);
						break;
					}
				}	
			}			
		}
		
		if (leftMaskViews != null) {
			Iterator<MozzoMaskView> j = leftMaskViews.iterator();					
			while (j.hasNext()) {
				j.next().postInvalidate();
			}				
		}
		
		if (rightMaskViews != null) {
			Iterator<MozzoMaskView> j = rightMaskViews.iterator();					
			while (j.hasNext()) {
				j.next().postInvalidate();
			}						
		}
	}

	/**
	 * Cancels the view's animation. With allowReverseEffect and a component flagged reverseEffect,
	 * the view runs its reverse effect and only leaves the activated list. Otherwise it is
	 * unloaded and, when tied to a page, its picto is shown again and it is removed, except the
	 * shared real video instance, which is hidden so it stays attached.
	 */
	public void closeActivated(MozzoIACView toClose, boolean allowReverseEffect) {
		if (((View)toClose).getAnimation() != null) {
			((View)toClose).getAnimation().cancel();
		}
		((View)toClose).setAnimation(null);
		if (toClose !=  null && toClose.getComponent() != null && allowReverseEffect && toClose.getComponent().reverseEffect) {
			toClose.reverseEffect();		
			activatedComponent.remove(toClose);
		} else {
			toClose.unload();
			activatedComponent.remove(toClose);
			if (toClose !=  null && toClose.getPage() != null) {
				if (toClose.getComponent() != null) {
					toClose.getComponent().hidePicto = false;
				}
				if (toClose != MozzoRealVideoView.instance) {
					try {
						removeView((View)toClose);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (hardwareAcc) {
						((View)toClose).setAlpha(0);						
					} else {
						((View)toClose).setVisibility(View.GONE);
					}
				}
				routeEventsToActivated = false;
				requestLayout();
			}
		}
	}

	/**
	 * Lets the cleanup loop end after its current sleep, closes every activated view, permanent
	 * ones included, and unloads the masks.
	 */
	public void destroy() {
		garbageEnd = true;
		closeAllActivated(true,false);
		removeMaskViews(leftMaskViews, true);
		if (!slideMode) {
			removeMaskViews(rightMaskViews, true);
		}
	}

	/**
	 * On release of a drag scroll the page change completes when forced or past one eighth of a
	 * page, otherwise it snaps back. Duration is 750 ms per full page of remaining distance:
	 * magWidth 800 and shift -300 go to -800 on the right page over 468 ms. Touch-up then reaches
	 * activated views.
	 */
	public void onTouchUp() {
		if (isScrolling && !scrollAnimating) {
			scrollAnimating = true;
			float scrollingDestination, durationFactor;
			if (scrollHorizontal) {			
				if (forceScrolling || Math.abs(scrollingShift) > magWidth * 0.125f) {
					scrollingDestination = scrollingShift > 0 ? magWidth : -magWidth;
					flipNextPage = scrollingShift > 0 ? leftScrollingPage : rightScrollingPage;
				} else {
					scrollingDestination = 0;
					flipNextPage = currentPage;
				}
				durationFactor = (float)Math.abs(scrollingShift - scrollingDestination) / (float)magWidth;
			} else {
				if (forceScrolling || Math.abs(scrollingShift) > magHeight * 0.125f) {
					scrollingDestination = scrollingShift > 0 ? magHeight : -magHeight;
					flipNextPage = scrollingShift > 0 ? leftScrollingPage : rightScrollingPage;
				} else {
					scrollingDestination = 0;
					flipNextPage = currentPage;
				}				
				durationFactor = (float)Math.abs(scrollingShift - scrollingDestination) / (float)magHeight;
			}
			forceScrolling = false;
			
			MozzoScrollPageAnimation animation = new MozzoScrollPageAnimation(this, scrollingShift, scrollingDestination);
			animation.setDuration((int)(750 * durationFactor));
			animation.setAnimationListener(this);
			startAnimation(animation);
		}
		if (!flipping && !zooming && !scrollAnimating) {
			if (routeEventsToActivated) {
				Iterator<MozzoIACView> i = activatedComponent.iterator();
				MozzoIACView current;
				while (i.hasNext()) {
					current = i.next();
					if (current.onTouchUp()) {
						return;
					}
				}
			}			
			Iterator<MozzoIACView> i = activatedComponent.iterator();					
			MozzoIACView current;
			while (i.hasNext()) {
				current = i.next();
				if (current.acceptTouchUp() && current.onTouchUp()) {
					return;
				}
			}					
		}
	}

	/**
	 * Only activated views under the touch point receive touch-down.
	 */
	public void onTouchDown(float x, float y) {
		if (!flipping && !zooming && !scrollAnimating) {
			int[] coord = new int[2];
			getInMagCoord(x, y, coord);
			if (routeEventsToActivated) {
				Iterator<MozzoIACView> i = activatedComponent.iterator();					
				MozzoIACView current;
				while (i.hasNext()) {
					current = i.next();
					if (checkActivatedComponentForCoord(current, coord) && current.onTouchDown(x, y)) {
						return;
					}
				}
			}
			Iterator<MozzoIACView> i = activatedComponent.iterator();					
			MozzoIACView current;
			while (i.hasNext()) {
				current = i.next();
				if (current.acceptTouchDown()) {
					if (checkActivatedComponentForCoord(current, coord)) {
						if (current.onTouchDown(x, y)) {
							return;
						}						
					}
				}
			}					
		}		
	}

	/**
	 * Without includePermanent, pending delayed activations are cancelled too. Views are gathered
	 * first, because closeActivated removes them from the list being scanned.
	 */
	public void closeAllActivated(boolean includePermanent, boolean allowReverseEffect) {
		if (!includePermanent) {
			synchronized(delayedComponents) {
				Iterator<Runnable> j = delayedComponents.iterator();
				Runnable current;
				while (j.hasNext()) {
					current = j.next();
					delayedStartHandler.removeCallbacks(current);
					j.remove();
				}				
			}			
		}

		Iterator<MozzoIACView> i = activatedComponent.iterator();
		MozzoIACView current;
		ArrayList<MozzoIACView> toClose = new ArrayList<MozzoIACView>();
		while (i.hasNext()) {
			current = i.next();
			if (includePermanent || (current.getComponent() == null || !current.getComponent().permanent)) {
				toClose.add(current);
			}
		}
		i = toClose.iterator();
		while (i.hasNext()) {
			current = i.next();
			closeActivated(current, allowReverseEffect);
		}			
	}

	/**
	 * Looks among activated views first, then the left and right masks; null when the component
	 * has no view.
	 */
	public MozzoIACView getViewForComponent(MozzoIAComponent c) {
		Iterator<MozzoIACView> i = activatedComponent.iterator();
		MozzoIACView current;
		while (i.hasNext()) {
			current = i.next();
			if (current.getComponent() == c) {
				return current;
			}
		}
		
		if (leftMaskViews != null) {
			Iterator<MozzoMaskView> j = leftMaskViews.iterator();
			MozzoMaskView currentMask;
			while (j.hasNext()) {
				currentMask = j.next();
				if (currentMask.component == c) {
					return currentMask;
				}
			}				
		}
		if (rightMaskViews != null) {
			Iterator<MozzoMaskView> j = rightMaskViews.iterator();
			MozzoMaskView currentMask;
			while (j.hasNext()) {
				currentMask = j.next();
				if (currentMask.component == c) {
					return currentMask;
				}
			}			
			
		}
		return null;
	}

	/**
	 * A name not starting with "issue" is prefixed with "issue", contentId and "_"; the first
	 * component on that page whose name starts with the result is returned, left list first. With
	 * contentId 42, "btn" matches "issue42_btn1".
	 */
	public MozzoIAComponent getComponent(String name, int page) {
		if (name == null) {
			return null;
		}
		if (name != null && !name.startsWith("issue")) {
			name = "issue" + mzFile.contentId + "_" + name;
		}
		Iterator<MozzoIAComponent> i = leftComponents.iterator();
		MozzoIAComponent current;
		while (i.hasNext()) {
			current = i.next();
			if (current.pageNum == page && current.name != null && name != null && current.name.startsWith(name)) {
				return current;
			}
		}
		if (rightComponents != null) {
			i = rightComponents.iterator();
			while (i.hasNext()) {
				current = i.next();
				if (current.pageNum == page && current.name != null && name != null && current.name.startsWith(name)) {
					return current;
				}
			}			
		}
		return null;
	}

	/**
	 * Delay is in seconds and follows the autostart pattern: the runnable is cancelled by
	 * closeAllActivated(false, ...) and activates only if no flip runs and the component's page is
	 * still shown.
	 */
	public void activateComponent(final MozzoIAComponent c, final int delay) {
		if (delay == 0) {
			c.activate(this, mzFile.getPage(c.pageNum), false);
		} else {
			final Runnable r = new Runnable() {
					public void run() {									
						final Runnable self = this;
						post (new Runnable() {
							public void run() {
								synchronized(delayedComponents) {
									delayedComponents.remove(self);
									if (flipping) {
										return;
									}
									if (landscape && !slideMode) {
										if ((currentPage & 0x01) == 0) {
											if (c.pageNum == currentPage || c.pageNum == currentPage - 1) {
												c.activate(MozzoMagView.this, mzFile.getPage(c.pageNum), false);
											}
										} else {
											if (c.pageNum == currentPage || c.pageNum == currentPage + 1) {
												c.activate(MozzoMagView.this, mzFile.getPage(c.pageNum), false);
											}
										}
									} else if (c.pageNum == currentPage) {
										c.activate(MozzoMagView.this, mzFile.getPage(c.pageNum), false);
									}
								}
							}							
						});
					}
			};
			post (new Runnable() {
				public void run() {
					synchronized(delayedComponents) {
						delayedComponents.add(r);
						delayedStartHandler.postDelayed(r, delay * 1000);
					}
				}								
			});				
		}		
	}

	/**
	 * Forwards the rule to the listener when one is set and does nothing otherwise.
	 */
	public void externalRule(String rule) {
		if (externalRuleListener != null) {
			this.externalRuleListener.evaluateRule(rule);
		}
	}
}
