/*
 * Shows a video inside a page zone of a MozzoMagView, with an optional overlay that paints the
 * page back around a non-rectangular zone. getInstance() hands out one shared view rebound to a
 * page and component, and layout() then builds the VideoView and overlay once and picks the video
 * source, until unload() resets the guard flags. When the player is prepared, a posted callback
 * starts playback and sets ready, which lets the VideoView draw to the screen once a 500 ms window
 * has passed. Double tap moves the video to fullscreen and single tap toggles the control bar.
 */
package com.melvarex.mozzo.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * mozzo view class for video real time view<br />
 */
public class MozzoRealVideoView extends RelativeLayout implements
		MozzoIACView {
	// references part
	public MozzoPage page;
	/**
	 * Supplies the zone geometry and mask type, the link, platform, loop, control-bar and event
	 * flags used by layout() and the gesture handlers.
	 */
	public MozzoIAC_Video component;
	public MozzoMagView magView;
	/**
	 * Cleared by getInstance() and unload() and set when layout() assigns a source; the prepared
	 * callback checks it so that a late prepare after unload() does nothing.
	 */
	private boolean loaded;
	
	public VideoView video = null;
	public SurfaceView drawOver = null;
	private File tmpFile = null;

	public static MozzoRealVideoView instance = null;
	
	// masking attributes
	public MozzoBitmap masking = null;
	/**
	 * Chooses the overlay path in draw(): false clips the canvas and repaints the page, true
	 * stretches the mask bitmap.
	 */
	private boolean hardwareAcc = false;
	
	/**
	 * Until this is true, the VideoView draws its children only onto a throwaway canvas.
	 */
	public boolean ready = false;
	/**
	 * Holds 0 after unload(), the time playback started once ready is set, and -1 after the 500 ms
	 * window has passed.
	 */
	public long readyStart = 0L;
	
	/**
	 * Single shared instance: each call rebinds it to the given page, component and view and marks
	 * it not loaded, so only one real video view exists at a time. A new Activity gets a new one.
	 */
	public static MozzoRealVideoView getInstance (Context context, MozzoPage page, MozzoIAC_Video component, MozzoMagView magView) {
		// Contexts are compared by identity, so the same Activity keeps its instance.
		if ( instance == null || instance.getContext() != context) {
			instance = new MozzoRealVideoView(context);
		}
		
		instance.page = page;
		instance.component = component;
		instance.magView = magView;
		
		instance.loaded = false;
		
		return instance;
	}

	/**
	 * Guard that makes layout() do its setup once until unload() clears it.
	 */
	private boolean videoIsPlaying;
	private MediaController mediaController;

	private MozzoRealVideoView(Context context) {
		super(context);
	}

	/**
	 * Flags reset at once, but the view teardown is posted so it runs on this view's message
	 * queue; the component's foreground image is also released if the bitmap manager finds it.
	 */
	public void unload() {
		loaded = false;
		ready = false;
		readyStart = 0;
		videoIsPlaying = false;
		
		post(new Runnable() {
			public void run() {
				if (video != null) {
					video.setVisibility(GONE);
					video.stopPlayback();
					
					removeView(video);
					
					video = null;
				}
				if (drawOver != null) {
					removeView(drawOver);
					
					drawOver = null;
				}
				MozzoBitmap foreground = MozzoBitmapManager.instance.findFromZip(component.foregroundImage);
				if(foreground != null) {
					MozzoBitmapManager.instance.unload(foreground);
				}
			}
		});		
	}

	/**
	 * Called on every layout pass, so the early return keeps the players and listeners from being
	 * rebuilt.
	 */
	public void layout() {
		if (videoIsPlaying) {
			return;
		}
		videoIsPlaying = true;

		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);

		// we check if hardware acceleration available & enabled
		hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);

		// A failed mask is only logged; draw() retries generation while masking is still null.
		if (hardwareAcc && !component.zone.maskType.equals("rectangle")) {
			try {
				MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
			} catch (IOException e) {
				Log.e("MOZZO", "IOException caught while generating mask for real video view");
			}
		}

		if (video == null) {
			video = new VideoView(getContext()) {
				// Swallows touches so the VideoView's own touch handling never runs.
				public boolean onTouchEvent(MotionEvent evt) {
					// consume touch events without processing them
					return true;
				}

				// Example with readyStart=1000: at 1400 the frame goes to the throwaway canvas and
				// a redraw is posted; at 1600 readyStart becomes -1 but that frame is still thrown
				// away; the next frame reaches the real canvas.
				protected void dispatchDraw(Canvas c) {
					if (ready) {
						if (readyStart > 0) {
							// keep drawing off-screen for the first 500 ms after start
							if (System.currentTimeMillis() - readyStart > 500) {
								readyStart = -1;
							}
	
							// we draw on a new canvas
							Canvas noop = new Canvas();
							super.dispatchDraw(noop);
	
							postInvalidate();
						} else {
							// we draw on the given canvas
							super.dispatchDraw(c);
						}
					} else {
						Canvas noop = new Canvas();
						super.dispatchDraw(noop);
					}
				}
			};
			addView(video);
		}

		// The overlay exists only for non-rectangular zones.
		if (!component.zone.maskType.equals("rectangle") && drawOver == null) {
			drawOver = new SurfaceView(getContext()) {
				@Override
				public void draw(Canvas canvas) {
					// Restored at the end so the zone clipping does not leak to later drawing.
					int nSaveCount = canvas.save();
					if (! hardwareAcc) {
						// The canvas is clipped to the zone shape, then page pixels are repainted
						// inside the clip.
						component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor, true, 0, 0);
						
						try {
							// Requested width is half the magazine width in landscape.
							MozzoBitmap src = page.getBitmapForSize(
									(magView.landscape) ? magView.magWidth >> 1 : magView.magWidth, 
									magView.magHeight,
									!magView.zooming);
							if (src == null) {
								
								// tiled page draw
								Iterator<MozzoTile> iTiles = page.hd_tiles.iterator();
								int x = 0, y = 0;
								int width = 256;
								int height = 256;
								// Source rect spans a whole 256x256 tile, mapped onto one 256-unit
								// cell of the destination.
								RectF srcPageRect = new RectF(0, 0, 256, 256);
	
								while (iTiles.hasNext()) {
									MozzoTile tile = iTiles.next();
	
									Matrix matrix = new Matrix();
									float xInPage = x * width;
									float yInPage = y * height;
	
									// only draw tiles that intersect the zone
									if ( component.zone.xInPage <= xInPage + width &&
										 component.zone.xInPage + component.zone.maskWidth >= xInPage &&
										 component.zone.yInPage <= yInPage + height &&
										 component.zone.yInPage + component.zone.maskHeight >= yInPage) {
									
										// The tile's page position is offset by the zone origin,
										// then scaled; with zone xInPage=300 and x=1, the left
										// edge is (256-300) times the width ratio, that is -44
										// times the ratio.
										RectF dstPageRect = new RectF(
												(- component.zone.xInPage + x * width) * magView.m_wRatioForPicto,
												(- component.zone.yInPage + y * height) * magView.m_hRatioForPicto,
												(- component.zone.xInPage + (x + 1) * width) * magView.m_wRatioForPicto,
												(- component.zone.yInPage + (y + 1) * height) * magView.m_hRatioForPicto);
	
										matrix = new Matrix();
										matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL);
			
										try {
											// A tile with no bitmap is fetched from the page's
											// hd_offset plus its own offset.
											if (tile.bmp == null) {
												MozzoBitmapManager.instance.getFromMz(page.hd_offset + tile.offset, tile.size, tile, null, false);
											}
											canvas.drawBitmap(tile.bmp.bmp, matrix, null);
											// The lock is cleared after each draw so the manager
											// may reclaim the bitmap.
											tile.bmp.lock = false;
										} catch (IOException e) {
											Log.e("MOZZO", "IOException caught while drawing video view mask", e);
										}
									}
	
									y++;
									if (y >= page.hd_rows) {
										y = 0;
										x++;
									}
								}
							} else {
								// Maps page coordinates into the bitmap's resolution: a 512-pixel
								// bitmap of a 1024-wide file gives 0.5, so zone x=300 becomes 150.
								float wPageRatio = (float)src.width / magView.mzFile.width;
								float hPageRatio = (float)src.height / magView.mzFile.height;
								
								RectF srcPageRect = new RectF(
										(int) ((float)component.zone.xInPage * wPageRatio),
										(int) ((float)component.zone.yInPage * hPageRatio),
										(int) ((float)(component.zone.xInPage + component.zone.maskWidth) * wPageRatio),
										(int) ((float)(component.zone.yInPage + component.zone.maskHeight) * hPageRatio));
								
								// The zone crop is stretched to fill the whole view.
								RectF dstPageRect = new RectF(0, 0, getWidth(), getHeight());
								
								Matrix matrix = new Matrix();
								matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL);
								
								canvas.drawBitmap(src.bmp, matrix, null);
								src.lock = false;
							}
						} catch (IOException e) {
							Log.e("MOZZO", "IOException caught while drawing video view mask", e);
						}
					} else if (hardwareAcc && !component.zone.maskType.equals("rectangle")) {
						
						if (masking == null) {
							
							try {
								MozzoIAC_LayoutHelper.generateMask(page, magView, component, MozzoRealVideoView.this, true);
							} catch (IOException e) {
								Log.e("MOZZO", "IOException caught while generating mask for real video view");
							}
							
						}
						else {
							// An existing mask is passed back through the manager's lockBitmap,
							// and its result replaces the reference.
							masking = MozzoBitmapManager.instance.lockBitmap(masking);
						}

						// The mask is stretched over the view, then unlocked.
						if (masking != null) {
							Rect srcRectMask = new Rect(0, 0, masking.width, masking.height);
							Rect dstRectMask = new Rect(0, 0, getWidth(), getHeight());
							
							canvas.drawBitmap(masking.bmp, srcRectMask, dstRectMask, null);
							masking.lock = false;
						}
					}
					canvas.restoreToCount(nSaveCount);
				}
			};
			// Without this, draw() would not be called on the SurfaceView; z-order on top keeps
			// the overlay above the video surface.
			drawOver.setWillNotDraw(false);
			drawOver.setZOrderOnTop(true);
			addView(drawOver);
		}

		if (video != null) {
			// The children are laid out by hand to fill this view.
			video.layout(0, 0, getWidth(), getHeight());
		}
		if (drawOver != null) {
			drawOver.layout(0, 0, getWidth(), getHeight());
		}
		
		((Activity) getContext()).getWindow().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
		
		// The close is posted to the mag view so it runs after this callback; returning false
		// leaves the error unhandled for VideoView's default handling.
		video.setOnErrorListener (new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				magView.post(new Runnable() {
					@Override
					public void run() {
						magView.closeActivated(MozzoRealVideoView.this, false);
						
					}});
				return false;
			}
		});
		
		// The source and prepared listener are set once per load.
		if ( !loaded) {
			loaded = true;
			
			if (hardwareAcc) {
				setAlpha(1);
			}
			
			// The work is posted to this view and rechecks video and loaded, since unload() may
			// have run in between.
			video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				public void onPrepared(final MediaPlayer mp) {
					post(new Runnable() {
						public void run() {
							if ( video != null && loaded) {
								if ( component.loop) {
									mp.setLooping(true);
								}
								video.setKeepScreenOn(true);
								
								mediaController = new MediaController(getContext());
								mediaController.setMediaPlayer(video);
								video.setMediaController(mediaController);
								mediaController.setEnabled(true);
								
								// Keeps the video surface below the overlay, which was placed on
								// top.
								video.setZOrderOnTop(false);
								
								if (component.controlBar) {
									mediaController.setAnchorView(video);
									mediaController.show();
								}
								video.start();
								video.requestFocus();
								
								// ready is set in a further post, after start() has been called.
								post(new Runnable() {
									public void run() {
										if (video != null) {
											ready = true;
											readyStart = System.currentTimeMillis();
											video.postInvalidate();
										}
									}
								});
							}
						}
					});
				}
			});

			// For this platform the stream URL comes from the component; each failure shows a
			// dialog and then closes the view, with IOException getting the no-connection dialog.
			if (component.plateforme.equals("Kewego")) {
				try {
					video.setVideoURI(Uri.parse(component.getKewegoStreamURL()));
				} catch (ClientProtocolException e) {
					Log.e("MOZZO", "ClientProtocolException caught on setting kewego video url", e);
					((Activity) getContext()).showDialog(MozzoConsts.DIAG_VIDEO_ERROR);
					postClose();
				} catch (JSONException e) {
					Log.e("MOZZO", "JSONException caught on setting kewego video url", e);
					((Activity) getContext()).showDialog(MozzoConsts.DIAG_VIDEO_ERROR);
					postClose();
				} catch (IOException e) {
					Log.e("MOZZO", "IOException caught on setting kewego video url", e);
					((Activity) getContext()).showDialog(MozzoConsts.NO_CONNEXION);
					postClose();
				}
			} else if (component.link.startsWith("http://") || component.link.startsWith("https://")) {
				video.setVideoURI(Uri.parse(component.link));
			} else {
				tmpFile = MozzoFileProxy.getFile(component.link, magView.mzFile.contentId);

				video.setVideoURI(Uri.fromFile(tmpFile));
			}
		}
	}

	/**
	 * Closes this view once the layout pass that found the failure is over: layout() runs while
	 * MozzoMagView.doLayout() iterates the activated components.
	 */
	private void postClose() {
		magView.post(new Runnable() {
			@Override
			public void run() {
				magView.closeActivated(MozzoRealVideoView.this, false);
			}});
	}

	@Override
	public MozzoIAComponent getComponent() {
		return component;
	}

	@Override
	public MozzoPage getPage() {
		return page;
	}
	
	@Override
	public void setEffectInterpolation(float inter) {
	}
	
	public boolean acceptScroll() {
		return false;
	}
	
	/**
	 * The view never accepts scroll, scale, swipe or touch events, but accepts double taps while
	 * events are enabled.
	 */
	public boolean acceptDoubleTap() {
		return !component.eventsDisabled;
	}
	
	public boolean acceptScale() {
		return false;
	}

	public boolean acceptSwipe() {
		return false;
	}

	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		return false;
	}
	
	/**
	 * Teardown comes first, then the view is closed and the component replays fullscreen.
	 */
	public boolean onDoubleTap(float x, float y) {
		unload();
		
		magView.closeActivated(this, false);
		component.toFullscreen(page, getContext(), magView.controller, null);
		return true;
	}

	public boolean onScroll(float x, float y, float startX, float startY) {
		return false;
	}
	
	/**
	 * The control bar toggles even when events are disabled; the tap is reported as consumed only
	 * for enabled, non-permanent components.
	 */
	public boolean onSingleTap(float x, float y) {
		if (component.controlBar && mediaController != null) {
			if (!mediaController.isShowing()) {
				mediaController.show();
			} else {
				mediaController.hide();
			}
		}
		return !component.eventsDisabled && ! component.permanent;
	}

	public boolean onScale(float x, float y, float factor) {
		return false;
	}
	
	public boolean acceptTouchUp() {
		return false;
	}
	
	public boolean acceptTouchDown() {
		return false;
	}

	public boolean onTouchUp() {
		return false;
	}

	public boolean onTouchDown(float x, float y) {
		return false;
	}

	@Override
	public MozzoBitmap getMasking() {
		return masking;
	}

	@Override
	public void setMasking(MozzoBitmap mBmp) {
		masking = mBmp;
	}
	
	/**
	 * The picto is shown again, this view is detached, event routing to it stops and the mag view
	 * is laid out again.
	 */
	@Override
	public void reverseEffect() {
		unload();
		
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}
}
