/*
 * Sends subtitle commands to a MediaPlayer by building Parcel requests and passing them through
 * MediaPlayer's declared invoke method, reached by reflection. The enable toggle maps true to mode
 * 1 and false to mode 0. Surface setup writes the Surface into the request before invoking. Both
 * command methods then read an int status from the reply, log failure when it is non-zero or the
 * reply is empty, and recycle both parcels. Surface setup only sends a command once the subtitle
 * SurfaceView holds a valid surface.
 */
package com.mimetec.hisubtitles;

import android.media.MediaPlayer;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import java.lang.reflect.Method;

public class HiSubtitlesExtension {
    private static final String TAG = HiSubtitlesExtension.class.getSimpleName();
    private static final String IMEDIA_PLAYER = "android.media.IMediaPlayer";
    /**
     * Each command code is written as the first int after the interface token, so the player can
     * tell the requests apart.
     */
    private static final int CMD_INVOKE_BASE = 5000;
    private static final int CMD_SET_SUB_MODE = CMD_INVOKE_BASE + 144;
    private static final int CMD_SET_SUB_SURFACE = CMD_INVOKE_BASE + 328;

    private MediaPlayer mMediaPlayer;
    private SurfaceView hiSubtitlesSurfaceView;

    public HiSubtitlesExtension(MediaPlayer mediaPlayer, SurfaceView hiSubtitlesSurfaceView) {
        this.mMediaPlayer = mediaPlayer;
        this.hiSubtitlesSurfaceView = hiSubtitlesSurfaceView;
    }

    public void setHiSubtitlesEnabled(boolean state) {
        if (state) {
            setHiSubtitleMode(1);
        }
        else {
            setHiSubtitleMode(0);
        }
    }

    public void initializeHiSubtitles() {
        if (hiSubtitlesSurfaceView == null) {
            Log.w(TAG, "Can not initialize HiSubtitles. SurfaceHolder has not defined!");
            return;
        }
        Surface surface = hiSubtitlesSurfaceView.getHolder().getSurface();
        // A missing or invalid surface only logs a warning, and no command is sent.
        if (surface != null && surface.isValid()) {
            Log.d(TAG, "initializeHiSubtitles()");
            setHiSubtitleSurface(surface);
        }
        else Log.w(TAG, "Can not initialize HiSubtitles. Surface has not valid!");
    }

    public void setHiSubtitleSurface(Surface surface) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInterfaceToken(IMEDIA_PLAYER);
        request.writeInt(CMD_SET_SUB_SURFACE);
        // dataPos marks where the Surface bytes begin, so the request can be rewound to that point
        // and read back into the same Surface before and after the invoke.
        int dataPos = request.dataPosition();
        surface.writeToParcel(request, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        request.setDataPosition(dataPos);
        request.setDataPosition(dataPos);
        surface.readFromParcel(request);
        playerInvoke(request, reply);
        request.setDataPosition(dataPos);
        surface.readFromParcel(request);
        // The reply is rewound so the status int is read from its start.
        reply.setDataPosition(0);
        int ret = reply.readInt();
        // An empty reply reads as 0, so the dataSize test is what reports a call that produced no
        // reply at all, such as one that failed inside playerInvoke.
        if (ret != 0 || reply.dataSize() == 0) {
            Log.e(TAG, "setHiSubtitleSurface() failed, ret = " + ret);
        }
        else Log.i(TAG, "setHiSubtitleSurface() successful!");
        request.recycle();
        reply.recycle();
    }

    private void setHiSubtitleMode(int hiSub) {
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        request.writeInterfaceToken(IMEDIA_PLAYER);
        request.writeInt(CMD_SET_SUB_MODE);
        request.writeInt(hiSub);
        playerInvoke(request, reply);
        reply.setDataPosition(0);
        int ret = reply.readInt();
        if (ret != 0 || reply.dataSize() == 0) {
            Log.e(TAG, "setHiSubtitleMode() failed, ret = " + ret);
        }
        else Log.i(TAG, "setHiSubtitleMode() successful!");
        request.recycle();
        reply.recycle();
    }

    public void playerInvoke(Parcel request, Parcel reply) {
        try {
            // The method is looked up on every call. Any exception is logged and not rethrown, so
            // callers learn of failure only through an empty reply.
            Method m = MediaPlayer.class.getDeclaredMethod("invoke", Parcel.class, Parcel.class);
            m.invoke(mMediaPlayer, request, reply);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error calling player invoke: " + e.toString());
        }
    }
}
