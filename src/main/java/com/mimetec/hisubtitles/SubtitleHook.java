/*
 * Ties a subtitle SurfaceView's lifecycle to HiSubtitlesExtension commands for one MediaPlayer.
 * Registering a view drops any earlier one, sets its holder to RGBA_8888 and listens for surface
 * callbacks. When the surface is created, it is sent to the player and subtitles are enabled.
 * reset hides the view and saves its visibility; prepare restores it and re-sends the surface if
 * one still exists.
 */
package com.mimetec.hisubtitles;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public final class SubtitleHook implements SurfaceHolder.Callback {
    private static final String TAG = SubtitleHook.class.getName();

    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;
    private HiSubtitlesExtension hiSubtitlesExtension;
    private Surface mSurface;
    /**
     * -1 means no saved visibility. reset stores a value, and prepare restores it once and then
     * clears it.
     */
    private int mOldVisibleStatus = -1;
    private MediaPlayer mMediaPlayer;

    public SubtitleHook(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) {
            throw new NullPointerException("Please, specify non null MediaPlayer instance");
        }
        mMediaPlayer = mediaPlayer;
    }

    public void setSubtitlesSurfaceView(SurfaceView surfaceView) {
        // Releasing first unregisters the old holder's callback, so a previous view can no longer
        // call into this object.
        release();
        mSurfaceView = surfaceView;
        // The extension is built even for a null view; its initializeHiSubtitles then only logs a
        // warning.
        hiSubtitlesExtension = new HiSubtitlesExtension(mMediaPlayer, mSurfaceView);
        if (mSurfaceView == null) return;
        mSurfaceHolder = mSurfaceView.getHolder();
        if (mSurfaceHolder == null) {
            throw new IllegalArgumentException("Surface holder is null!");
        }
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
        mSurfaceHolder.addCallback(this);
    }

    public void reset() {
        if (mSurfaceView == null) {
            throw new IllegalStateException("Please, call setSubtitleSurfaceView() before call this method");
        }
        // For example, a view that was VISIBLE is saved as VISIBLE and hidden with GONE until
        // prepare runs.
        mOldVisibleStatus = mSurfaceView.getVisibility();
        mSurfaceView.setVisibility(View.GONE);
    }

    public void prepare() {
        if (mSurfaceView == null) {
            throw new IllegalStateException("Please, call setSubtitleSurfaceView() before call this method");
        }
        if (mOldVisibleStatus != -1) {
            mSurfaceView.setVisibility(mOldVisibleStatus);
            mOldVisibleStatus = -1;
        }
        // mSurface is non-null only between surfaceCreated and surfaceDestroyed, so a destroyed
        // surface is never re-sent.
        if (mSurface != null) hiSubtitlesExtension.initializeHiSubtitles();
    }

    public void release() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
        }
        this.mSurfaceView = null;
        this.mSurfaceHolder = null;
        this.mSurface = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            Log.e(TAG, "Surface holder is null!");
            return;
        }
        // The holder's surface is kept so that prepare can later tell whether it is still alive.
        mSurface = surfaceHolder.getSurface();
        hiSubtitlesExtension.setHiSubtitleSurface(mSurface);
        hiSubtitlesExtension.setHiSubtitlesEnabled(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // ignored
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Clearing this makes prepare skip re-initializing until a new surface is created.
        mSurface = null;
    }
}
