/*
 * Video surface view that exposes its holder's Surface to the player and tells a listener when
 * that surface is created, destroyed and ready. Surface callbacks set a lock-guarded flag and wake
 * waiters; setSurfaceListener starts a background task that blocks on that flag, then reports
 * readiness on the main thread. Video sizes from MediaPlayer feed onMeasure, which scales the view
 * by the scale mode, and clearSurface paints the surface black through a throwaway EGL context.
 */
package tv.fenlebex.library.managers.media.impl.playerview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerSurface;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.messages.Logger;

/**
 * Wrapper for native (Android) {@link android.view.SurfaceView} implementation.
 */
public class NativeSurfaceView extends VideoView implements PlayerSurface,
        SurfaceHolder.Callback {

    public Surface getSurface() {
        return surfaceHolder.getSurface();
    }

    /**
     * Paints the current surface opaque black by creating a temporary EGL display, context and
     * window surface on it, clearing and swapping once, then tearing everything down in reverse
     * order. Any exception or linkage error is logged and swallowed, so callers always return
     * normally.
     */
    public void clearSurface() {

        Logger.debug("NativeSurfaceView", "clearSurface called2");

        // Skipped entirely below API 17, where the EGL14 constants used here are unavailable.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                EGL10 egl10 = (EGL10) EGLContext.getEGL();
                EGLDisplay display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                egl10.eglInitialize(display, null);

                // 8 bits per channel. The OpenGL ES 2 renderable type matches the client version 2
                // context below.
                int attributes[] = {
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_NONE, 0,
                        EGL14.EGL_NONE};

                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfig = new int[1];
                egl10.eglChooseConfig(display, attributes, configs, configs.length, numConfig);
                EGLConfig config = configs[0];

                int[] attrib_list = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};

                EGLContext context = egl10.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib_list);
                // The window surface wraps the holder's Surface, so this relies on surfaceHolder
                // having been set by the overlay constructor.
                EGLSurface eglSurface = egl10.eglCreateWindowSurface(display, config, surfaceHolder.getSurface(), new int[]{EGL14.EGL_NONE});

                egl10.eglMakeCurrent(display, eglSurface, eglSurface, context);

                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                egl10.eglSwapBuffers(display, eglSurface);

                egl10.eglDestroySurface(display, eglSurface);
                egl10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl10.eglDestroyContext(display, context);
                egl10.eglTerminate(display);
            } catch (Exception | LinkageError ex) {
                Logger.error("NativeSurfaceView", "Exception occured while clearing surface");
            }
        }

        Logger.debug("NativeSurfaceView", "clearSurface finished");
    }

    @Override
    public void setDimensions(int w, int h) {
        // Edits the existing layout params in place, so the view must already have been given
        // params by its parent or caller.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = w;
        params.height = h;
        setLayoutParams(params);
    }

    @Override
    public void setMargins(int left, int top, int right, int bottom) {
        // Copies the current params into RelativeLayout params so margins can be set, keeping
        // width and height.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getLayoutParams());
        params.leftMargin = left;
        params.topMargin = top;
        params.rightMargin = right;
        params.bottomMargin = bottom;
        setLayoutParams(params);
    }

    @Override
    public void setViewFocusable(boolean value) {
        setFocusable(value);
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }

    public enum ScaleMode {
        Stretch, Fit, Crop
    }

    public interface SurfaceListener {
        void onSurfaceCreated();

        void onSurfaceDestroyed();

        void onSurfacePrepared();
    }

    private SurfaceListener surfaceListener;

    private boolean surfaceReady = false;
    private final Object surfaceLock = new Object();

    private ScaleMode scaleMode = ScaleMode.Stretch;

    /**
     * Last size reported by the player; 0 until then, which makes onMeasure assume 4:3.
     */
    private int videoWidth;
    private int videoHeight;

    private SurfaceHolder surfaceHolder;

    @Override
    public View getView() {
        return this;
    }

    public NativeSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor sets surfaceHolder, asks for an RGBX_8888 surface and registers the
     * view as its holder callback, so the ready flag and listener callbacks work only for views
     * built here. With useOverlay the surface is placed above the window and other media surfaces.
     */
    public NativeSurfaceView(Context context, boolean useOverlay) {
        super(context);
        if (useOverlay) {
            setZOrderMediaOverlay(true);
            setZOrderOnTop(true);
        }
        surfaceHolder = getHolder();
        surfaceHolder.setFormat(PixelFormat.RGBX_8888);
        surfaceHolder.addCallback(this);
    }

    public NativeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // notifyAll wakes any SurfacePreparedTask blocked in wait; the listener is called while
        // still holding the lock.
        synchronized (surfaceLock) {
            surfaceReady = true;
            surfaceLock.notifyAll();
            if (surfaceListener != null) {
                surfaceListener.onSurfaceCreated();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (surfaceLock) {
            surfaceReady = false;
            surfaceLock.notifyAll();

            // Calls fastForward on the player manager under the lock, before the listener hears of
            // the destruction.
            MediaPlayerManager.getInstance().fastForward();

            if (surfaceListener != null) {
                surfaceListener.onSurfaceDestroyed();
            }
        }
    }

    /**
     * Set surface listener, implementing basic callbacks.
     *
     * @param listener Implementation of {@link SurfaceListener}.
     */
    public void setSurfaceListener(SurfaceListener listener) {
        // Each call starts a new task; if the surface already exists it completes at once,
        // otherwise it waits for surfaceCreated. The listener read in onPostExecute is whichever
        // is current then, so clearing it first suppresses onSurfacePrepared.
        surfaceListener = listener;
        // wait for surface and dispatch prepared
        new SurfacePreparedTask().execute();
    }

    /**
     * Clear previously set surface listener.
     */
    public void clearSurfaceListener() {
        surfaceListener = null;
    }

    /**
     * Blocks a background thread until the surface exists, then reports on the main thread; an
     * interrupt returns false and nothing is dispatched.
     */
    private class SurfacePreparedTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            synchronized (surfaceLock) {
                // Loops rather than waiting once, so a wake-up from surfaceDestroyed, which leaves
                // the flag false, keeps waiting.
                while (!surfaceReady) {
                    try {
                        surfaceLock.wait();
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dispatchPrepared(result);
        }

        protected void dispatchPrepared(Boolean prepared) {
            if (!prepared) {
                return;
            }
            if (surfaceListener != null) {
                surfaceListener.onSurfacePrepared();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        int sarNum = videoWidth;
        int sarDen = videoHeight;

        // A zero dimension means no video size yet, so 4:3 is assumed, which also keeps the
        // divisions below from dividing by zero.
        if (sarNum == 0 || sarDen == 0) {
            sarNum = 4;
            sarDen = 3;
        }

        // Fit shrinks one side so the view matches the video aspect inside the given space, Crop
        // grows one side so it covers the space, and Stretch keeps the default sizes. Example: a
        // 1920x1080 space with unknown video size (so 4:3); Fit compares 4*1080=4320 with
        // 1920*3=5760 and sets width to 1080*4/3=1440, while Crop sets height to 1920*3/4=1440.
        if (scaleMode == ScaleMode.Fit) {
            if (sarNum * height < width * sarDen) {
                width = height * sarNum / sarDen;
            } else if (sarNum * height > width * sarDen) {
                height = width * sarDen / sarNum;
            }
        } else if (scaleMode == ScaleMode.Crop) {
            if (sarNum * height > width * sarDen) {
                width = height * sarNum / sarDen;
            } else if (sarNum * height < width * sarDen) {
                height = width * sarDen / sarNum;
            }
        }
        setMeasuredDimension(width, height);
    }

    public MediaPlayer.OnVideoSizeChangedListener getOnVideoSizeChangedListener() {
        return new MediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // Sizes are read from the player rather than the callback arguments; a zero size
                // is stored but changes neither the buffer size nor the layout.
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                if (videoWidth != 0 && videoHeight != 0) {
                    getHolder().setFixedSize(videoWidth, videoHeight);
                    requestLayout();
                }
            }
        };
    }
}
