package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoGestureListener;
import com.melvarex.mozzo.data.MozzoMzFile;

import java.io.File;

/*
 * Fullscreen video view
 */
public class MozzoFullscreenRealVideoView extends SurfaceView implements MozzoGestureListener,
    MediaPlayer.OnVideoSizeChangedListener,
    SurfaceHolder.Callback,
    MediaPlayer.OnPreparedListener,
    MediaController.MediaPlayerControl,
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnErrorListener {
    /**
     * Last buffering percentage reported by the player, returned to the MediaController.
     */
    private int bufferPercent = 0;
    private MediaController controller;
    private MediaPlayer player;
    private MozzoIAC_Video component;
    /**
     * Guards loadVideo so a recreated surface does not build a second player.
     */
    private boolean loaded;
    private MozzoMzFile mzFile;
    public MozzoGestureFilter gestureFilter;
    // Filename of the local copy
    private File tmpFile = null;

    /**
     * Instantiates a new mozzo fullscreen real video view.
     *
     * @param context the context
     * @param component the component
     * @param mzFile the mz file
     */
    public MozzoFullscreenRealVideoView(Context context, MozzoIAC_Video component, MozzoMzFile
                                        mzFile) {
        super(context);

        gestureFilter = new MozzoGestureFilter((Activity) context, this);

        this.mzFile = mzFile;

        // Set the video component
        this.component = component;
        // Don't be loaded yet (see surfaceCreated)
        this.loaded = false;

        // Set the type and callback
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        getHolder().addCallback(this);
    }

    /* (non-Javadoc)
     * @see com.melvarex.mozzo.MozzoGestureListener#onSwipe(int, float, float, float, float)
     */
    public void onSwipe(int direction, float x, float y, float vx, float vy) {
    }

    /* (non-Javadoc)
     * @see com.melvarex.mozzo.MozzoGestureListener#onDoubleTap(float, float)
     */
    public void onDoubleTap (float x, float y) {
    }

    /* (non-Javadoc)
     * @see com.melvarex.mozzo.MozzoGestureListener#onScroll(float, float, float, float)
     */
    public void onScroll(float distanceX, float distanceY, float x, float y) {
    }

    /* (non-Javadoc)
     * @see com.melvarex.mozzo.MozzoGestureListener#onScale(float, float, float)
     */
    public void onScale(float focusX, float focusY, float scaleFactor) {
    }

    /* (non-Javadoc)
     * @see com.melvarex.mozzo.MozzoGestureListener#onSingleTap(float, float)
     */
    public void onSingleTap (float x, float y) {
        if (controller != null) {
            if (controller.isShowing()) {
                controller.hide();
            } else {
                // show(0) keeps the controller visible until the next tap hides it.
                controller.show(0);
            }
        }
    }

    /**
     * Unload.
     */
    public void unload() {
        // player is null until the surface is created; after release it must not be used again.
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // still preparing, or never given its source: there is nothing to stop
            }
            player.release();
            player = null;
        }
    }

    /* (non-Javadoc)
     * @see android.view.SurfaceView#onMeasure(int, int)
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.i("MOZZO", "onMeasure");
        // Adjust measurements to maintain video aspect ratio
        int nWidth, nHeight;
        int nAdaptedHeight, nAdaptedWidth;

        if (player != null) {
            // Get the parent's values
            int nParentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int nParentHeight = MeasureSpec.getSize(heightMeasureSpec);

            // A video size of 0 before preparation gives a zero or unusable ratio;
            // onVideoSizeChanged measures again once the size is known.
            nWidth = player.getVideoWidth();
            nHeight = player.getVideoHeight();

            // Try to adapt to the maximum height
            nAdaptedHeight = nParentHeight;
            // Fit to the parent height first: parent 800x480 and a 640x360 video give width 853,
            // which is too wide, so the width is fitted instead, giving 800x450.
            nAdaptedWidth =  (int) ((float) nAdaptedHeight * nWidth / nHeight);

            // If adaptation exceed the max width, considers the width to be the max width
            if (nAdaptedWidth > nParentWidth) {
                nAdaptedWidth = nParentWidth;
                nAdaptedHeight =  (int) ((float) nAdaptedWidth * nHeight / nWidth);
            }

            // Set everything
            getHolder().setFixedSize(nAdaptedWidth, nAdaptedHeight);
            super.onMeasure(MeasureSpec.makeMeasureSpec(
                                nAdaptedWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                nAdaptedHeight, MeasureSpec.EXACTLY));
        } else {
            // Before a player exists, the parent's specs are used as they are.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /* (non-Javadoc)
     * @see com.melvarex.mozzo.MozzoGestureListener#onTouchUp()
     */
    public void onTouchUp() {

    }

    /* (non-Javadoc)
     * @see com.melvarex.mozzo.MozzoGestureListener#onTouchDown(float, float)
     */
    public void onTouchDown(float x, float y) {
    }

    /* (non-Javadoc)
     * @see android.media.MediaPlayer.OnVideoSizeChangedListener#onVideoSizeChanged(android.media.MediaPlayer, int, int)
     */
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.i("MOZZO", "onVideoSizeChanged");
        // Adjust the size of the view if video size changed
        this.measure(
            MeasureSpec.makeMeasureSpec(((View) this.getParent()).getWidth(),
                                        MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(((View) this.getParent()).getHeight(),
                                        MeasureSpec.EXACTLY)
        );
    }

    /* (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("MOZZO", "surfaceChanged");
    }

    /* (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
     */
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Load the video for displaying.
     */
    private void loadVideo() {
        // Create the media player
        player = new MediaPlayer();

        // Attach the player to the surface
        player.setDisplay(getHolder());

        player.setOnErrorListener(this);

        // Load the media
        try {
            // The source is picked in order: platform stream URL, then a plain http link, then a
            // file copied out of the MzFile.
            if (component.plateforme.equals("Kewego")) {
                player.setDataSource(getContext(), Uri.parse(component.getKewegoStreamURL()));
            } else {
                // Live streaming
                if (component.link.startsWith("http://") || component.link.startsWith("https://")) {
                    // No need for the file proxy here
                    player.setDataSource(getContext(), Uri.parse(component.link));
                } else {
                    // Try to load the file from the MzFile
                    tmpFile = MozzoFileProxy.getFile(component.link, mzFile.contentId);
                    player.setDataSource(getContext(), Uri.fromFile(tmpFile));
                }
            }
        } catch (Exception e) {
            Log.e("MOZZO", "Caught exception while setting video datasource", e);
            ((Activity) getContext()).showDialog(MozzoConsts.DIAG_VIDEO_ERROR);
            return;
        }

        try {
            // Prepare Asynchronously
            player.prepareAsync();
        } catch (Exception e) {
            Log.e("MOZZO", "Caught exception while setting the video player to prepared state", e);
            ((Activity) getContext()).showDialog(MozzoConsts.DIAG_VIDEO_ERROR);
            return;
        }

        // Set listeners
        player.setOnBufferingUpdateListener(this);
        player.setOnVideoSizeChangedListener(this);
        player.setOnPreparedListener(this);
    }

    /**
     * Surface created. Load the video here
     *
     * @param holder the holder
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("MOZZO", "surface created");
        if (!this.loaded) {
            this.loaded = true;
            loadVideo();
        }
    }

    /* (non-Javadoc)
     * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
     */
    public void onPrepared(MediaPlayer mp) {
        Log.i("MOZZO", "onPrepared");
        controller = new MediaController(getContext());
        controller.setMediaPlayer(this);
        controller.setAnchorView(this);
        // Started on the UI thread after the view is attached, so the anchored controller can
        // show.
        post(new Runnable() {

            public void run() {
                controller.setEnabled(true);
                controller.show();
                player.start();
            }
        });
    }

    /* (non-Javadoc)
     * @see android.widget.MediaController.MediaPlayerControl#canPause()
     */
    public boolean canPause() {
        return true;
    }

    /* (non-Javadoc)
     * @see android.widget.MediaController.MediaPlayerControl#canSeekBackward()
     */
    public boolean canSeekBackward() {
        return true;
    }
    /* (non-Javadoc)
     * @see android.widget.MediaController.MediaPlayerControl#canSeekForward()
     */

    public boolean canSeekForward() {
        return true;
    }

    /* (non-Javadoc)
     * @see android.widget.MediaController.MediaPlayerControl#getAudioSessionId()
     */

    public int getAudioSessionId() {
        // 0 is returned as the audio session id.
        return 0;
    }

    /* (non-Javadoc)
     * @see android.widget.MediaController.MediaPlayerControl#getBufferPercentage()
     */

    public int getBufferPercentage() {
        return bufferPercent;
    }

    /* (non-Javadoc)
     * @see android.widget.MediaController.MediaPlayerControl#getCurrentPosition()
     */

    public int getCurrentPosition() {
        try {
            Log.i("MOZZO", "getcurrentposition");
            return player.getCurrentPosition();
        } catch (Exception e) {
            // The control calls tolerate a released or unprepared player: errors give -1 or false,
            // or are ignored.
            return -1;
        }
    }

    /* (non-Javadoc)
     * @see android.widget.MediaController.MediaPlayerControl#getDuration()
     */

    public int getDuration() {
        try {
            return player.getDuration();
        } catch (Exception e) {
            return -1;
        }
    }

    /* (non-Javadoc)
     * @see android.widget.MediaController.MediaPlayerControl#isPlaying()
     */

    public boolean isPlaying() {
        try {
            return player.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see android.widget.MediaController.MediaPlayerControl#pause()
     */

    public void pause() {
        try {
            player.pause();
        } catch (Exception e) {
        }
    }

    /* (non-Javadoc)
     * @see android.widget.MediaController.MediaPlayerControl#seekTo(int)
     */

    public void seekTo(int pos) {
        try {
            player.seekTo(pos);
        } catch (Exception e) {
        }
    }

    /* (non-Javadoc)
     * @see android.widget.MediaController.MediaPlayerControl#start()
     */

    public void start() {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    /* (non-Javadoc)
     * @see android.media.MediaPlayer.OnBufferingUpdateListener#onBufferingUpdate(android.media.MediaPlayer, int)
     */
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
    }

    /* (non-Javadoc)
     * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // When the media server dies the player is unusable: release it and build a new one. Other
        // errors return false, so the player reports completion.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            Log.e("MOZZO", "Got MediaPlayer Error 100");
            mp.release();
            loadVideo();
            return true;
        }
        return false;
    }
}
