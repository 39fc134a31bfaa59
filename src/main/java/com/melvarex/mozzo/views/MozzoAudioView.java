/*
 * Plays a component's audio. The constructor builds a MediaPlayer from an http(s) URL, or from a
 * local file found through the file proxy. It applies looping and the volume percent, and starts
 * playback once asynchronous preparation is done. An exception during setup releases the player
 * and leaves it null. A static SoundPool is shared by all instances, with a load listener set up
 * once. unload stops a pool stream when inSoundPool is true; otherwise it resets and releases the
 * player. The view accepts no gestures and has no mask.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoIAC_Audio;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.File;
import java.io.IOException;

public class MozzoAudioView extends RelativeLayout implements MozzoIACView {

	public int streamId = 0;

	public MediaPlayer player;
	private MozzoIAC_Audio component;
	private MozzoPage page;
	public boolean playing;
	public boolean inSoundPool;

	/**
	 * Shared by every instance for the life of the process. It holds at most four streams on the
	 * music stream.
	 */
	@SuppressWarnings("deprecation")
	private static SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	private static boolean soundPoolListener = false;

	public MozzoMagView magView;

	public MozzoAudioView(Context context, MozzoPage page, MozzoIAC_Audio component, MozzoMagView magView) {
		super(context);

		this.component = component;
		this.page = page;
		this.playing = false;
		this.magView = magView;

		// Installed only once, by the first view constructed. Its volume and loop settings come
		// from that first view's component, not from later views.
		if (!soundPoolListener) {
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					soundPool.setVolume(sampleId, MozzoAudioView.this.component.volume / 100.0f, MozzoAudioView.this.component.volume / 100.0f);
					// -1 loops the sound without end; 0 plays it once.
					soundPool.setLoop(sampleId, MozzoAudioView.this.component.loop ? -1 : 0);
					soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
				}
			});
			soundPoolListener = true;
		}

		try {
			File file;

			// An http or https URL is streamed directly. Any other URL is resolved to a file
			// inside the content's folder.
			if (component.URL.startsWith("http://") || component.URL.startsWith("https://")) {
				player = new MediaPlayer();
				player.setDataSource(component.URL);
			}
			else {
				file = MozzoFileProxy.getFile(component.URL, magView.mzFile.contentId);
				inSoundPool = false;
				player = new MediaPlayer();
				player.setDataSource(file.getAbsolutePath());
			}

			if (player != null) {
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setLooping(component.loop);
				// The volume percent is mapped to 0–1 on both channels; for example, 75 becomes
				// 0.75.
				player.setVolume(component.volume / 100.0f, component.volume / 100.0f);
				// Prepared off this thread, so a remote URL does not hold the UI; it starts once ready.
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				player.prepareAsync();
			}
		}
		catch (IllegalArgumentException iae) {
			if (player != null) {
				player.release();
			}
			player = null;
		}
		catch (IllegalStateException ise) {
			if (player != null) {
				player.release();
			}
			player = null;
		}
		catch (IOException ioe) {
			if (player != null) {
				player.release();
			}
			player = null;
		}
	}

	public void unload() {
		if (inSoundPool) {
			// streamId starts at 0; only -1 skips the stop.
			if (streamId != -1) {
				soundPool.stop(streamId);
			}
		}
		else if (player != null) {
			// The player is reset before it is released and dropped, so a second unload finds it
			// null and does nothing.
			player.reset();
			player.release();
			player = null;
		}
		this.destroyDrawingCache();
	}

	public void layout() {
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
	public void setEffectInterpolation(float i) {
	}

	@Override
	public boolean acceptScroll() {
		return false;
	}

	@Override
	public boolean acceptDoubleTap() {
		return false;
	}

	@Override
	public boolean acceptScale() {
		return false;
	}

	@Override
	public boolean acceptSwipe() {
		return false;
	}

	@Override
	public boolean onSwipe(int direction, float xpc, float ypc, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onDoubleTap(float xpc, float ypc) {
		return false;
	}

	@Override
	public boolean onScroll(float deltaX, float deltaY, float xpc, float ypc) {
		return false;
	}

	@Override
	public boolean onSingleTap(float xpc, float ypc) {
		// Not consumed, so a tap on the zone reaches the component again and stops the sound.
		return false;
	}

	@Override
	public boolean onScale(float xpc, float ypc, float scalePercent) {
		return false;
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
	public boolean onTouchDown(float xpc, float ypc) {
		return false;
	}

	@Override
	public MozzoBitmap getMasking() {
		return null;
	}

	@Override
	public void setMasking(MozzoBitmap mBmp) {
	}

	@Override
	public void reverseEffect() {
		unload();
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}

}
