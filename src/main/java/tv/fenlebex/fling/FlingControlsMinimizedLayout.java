/*
 * A minimized floating panel that shows artwork for whatever is currently being flung to a cast
 * device. showFling copies the given playback state into the panel's own PlaybackState, starts an
 * artwork lookup, makes the panel visible and subscribes to CastManager; hide clears the image,
 * hides the panel and unsubscribes. While subscribed, onPlaybackChanged starts a new lookup only
 * when the title changes. setImage picks a lookup by media type and runs it on a BackgroundTask,
 * and loaded images reach the ImageView through setImageDrawable on the main thread. The same
 * object also serves as a touch listener that lets the flingMinimizedView be dragged around a
 * FrameLayout parent.
 */
package tv.fenlebex.fling;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.device.api.ConnectionState;
import tv.fenlebex.library.managers.device.api.DeviceListener;
import tv.fenlebex.library.managers.device.api.PlaybackState;
import tv.fenlebex.library.managers.device.cast.CastManager;
import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

/**
 * One instance is both the drag handler for the minimized view and the cast device listener, so
 * the playback callbacks and the touch handling share the same fields.
 */
public class FlingControlsMinimizedLayout extends RelativeLayout implements View.OnTouchListener, DeviceListener
{
    /**
     * Built from the runtime class, so a subclass logs under its own simple name.
     */
    private final String                logTag = getClass().getSimpleName();

    /**
     * Stays null until onFinishInflate runs, which is why showFling and hide check it first.
     */
    private ImageView                   flingImageView;

    /**
     * Raw screen coordinates recorded on ACTION_DOWN and compared on ACTION_UP to tell a tap from
     * a drag.
     */
    private int                         touchStartX, touchStartY;

    /**
     * The panel keeps its own PlaybackState and fills it through copyFrom rather than holding the
     * caller's object; setImage and the background tasks read the title and media type from it.
     */
    private PlaybackState flingState;


    public FlingControlsMinimizedLayout(Context context)
    {
        super(context);
    }


    public FlingControlsMinimizedLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public FlingControlsMinimizedLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // The background is a rectangle filled with the theme's player colour, with an 8-pixel
        // stroke in the theme's border colour.
        GradientDrawable d = new GradientDrawable();
        d.setColor(ThemeHelper.resolveColor("color-player"));
        d.setStroke(8, ThemeHelper.resolveColor("color-border"));
        setBackground(d);

        // The panel starts hidden and only becomes visible through showFling.
        setVisibility(INVISIBLE);

        // flingState is created here together with flingImageView, so the null check in showFling
        // also protects flingState from being used before inflation.
        flingState = new PlaybackState();

        // The inflated layout must contain a child with this id, or later calls on flingImageView
        // will fail.
        flingImageView = this.findViewById(R.id.flingControlsImageView);
        flingImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        flingImageView.setAdjustViewBounds(true);
    }


    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
    }


    /**
     * If it is called before inflation, nothing happens: no state is copied, nothing is shown and
     * no listener is added.
     */
    public void showFling(PlaybackState state)
    {
        if(flingImageView == null)
            return;

        // The state has to be copied before setImage runs, because every lookup reads its key and
        // media type from flingState.
        flingState.copyFrom(state);
        setImage();

        setVisibility(VISIBLE);
        // Once registered, playback changes from the cast device arrive in onPlaybackChanged until
        // hide or unregisterListener removes the panel.
        CastManager.getInstance().addListener(this);
    }



    public void hide()
    {
        // Clearing the drawable keeps the next showFling from briefly showing the previous artwork
        // while its own asynchronous lookup is still running.
        if(flingImageView != null)
            flingImageView.setImageDrawable(null);

        setVisibility(INVISIBLE);
        unregisterListener();
    }



    /**
     * Public so an owner can stop cast callbacks without also hiding the panel.
     */
    public void unregisterListener()
    {
        CastManager.getInstance().removeListener(this);
    }


    //region label/image
    public void setImage()
    {
        // Each call first resets the size to landscape. Only a successful movie lookup switches to
        // portrait, so going from a movie back to a channel restores the landscape size.
        getLayoutParams().width = (int) getContext().getResources().getDimension(R.dimen.fling_minimized_landscape_width);
        getLayoutParams().height = (int) getContext().getResources().getDimension(R.dimen.fling_minimized_landscape_height);

        // With no media type there is nothing to look up, so the cache is asked for the POSTER
        // type with a null URL and whatever it delivers is shown.
        if(flingState.getMediaType() == null)
        {
            ImageCache.getInstance().loadImage(null, ImageType.POSTER, FlingControlsMinimizedLayout.this, new ImageCallback()
            {
                @Override
                public void onLoaded(BitmapDrawable drawable)
                {
                    setImageDrawable(drawable);
                }
            });

            return;
        }

        // Inside the anonymous callbacks `this` means the callback object, so the panel is
        // captured here to pass as the view for the image loads.
        final View layout = this;

        // Each case treats flingState's title as the lookup key for its own kind of content. A
        // media type with no case here leaves the current image unchanged.
        switch(flingState.getMediaType())
        {
            // For a channel, the next program's artwork is preferred. If that lookup fails, the
            // channel's logo is used instead, and if that also fails, a CHANNEL_LOGO image is
            // loaded with a null URL.
            case CHANNEL:
                (new BackgroundTask<Program>(new Task<Program>()
                {
                    @Override
                    public Program run() throws Exception
                    {
                        return EpgManager.getInstance().getNextProgram(flingState.getTitle());
                    }
                }, new RestCallback<Program>()
                {
                    @Override
                    public void onSuccess(Program program)
                    {
                        // A successful but empty result does not trigger the channel fallback and
                        // leaves the image as it was.
                        if(program != null)
                        {
                            program.loadImage(layout, new ImageCallback()
                            {
                                @Override
                                public void onLoaded(BitmapDrawable drawable)
                                {
                                    setImageDrawable(drawable);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        // No program available: fall back to the channel icon
                        (new BackgroundTask<UserChannel>(new Task<UserChannel>()
                        {
                            @Override
                            public UserChannel run() throws Exception
                            {

                                // The same title that served as the EPG key is used here as the
                                // channel key.
                                return ChannelManagerImpl.getInstance().getChannel(flingState.getTitle());
                            }
                        }, new RestCallback<UserChannel>()
                        {
                            @Override
                            public void onSuccess(UserChannel userChannel)
                            {
                                // A null channel shows nothing. Only a failed lookup reaches the
                                // null-URL logo below.
                                if(userChannel != null)
                                {
                                    ImageCache.getInstance().loadImage(userChannel.getIconUrl(), ImageType.CHANNEL_LOGO, layout, new ImageCallback()
                                    {
                                        @Override
                                        public void onLoaded(BitmapDrawable drawable)
                                        {
                                            setImageDrawable(drawable);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Throwable t)
                            {
                                Logger.error(logTag, t);
                                ImageCache.getInstance().loadImage(null, ImageType.CHANNEL_LOGO, layout, new ImageCallback()
                                {
                                    @Override
                                    public void onLoaded(BitmapDrawable drawable)
                                    {
                                        setImageDrawable(drawable);
                                    }
                                });
                            }
                        })).execute();
                    }
                })).execute();

                break;

            // For a program, the title is used as the program key. A failure is logged and
            // replaced by a PROGRAM-type image with a null URL.
            case PROGRAM:
                (new BackgroundTask<Program>(new Task<Program>()
                {
                    @Override
                    public Program run() throws Exception
                    {
                        return EpgManager.getInstance().getProgram(flingState.getTitle());
                    }
                }, new RestCallback<Program>()
                {
                    @Override
                    public void onSuccess(Program program)
                    {
                        if(program != null)
                        {
                            program.loadImage(layout, new ImageCallback()
                            {
                                @Override
                                public void onLoaded(BitmapDrawable drawable)
                                {
                                    setImageDrawable(drawable);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        Logger.error(logTag, t);
                        ImageCache.getInstance().loadImage(null, ImageType.PROGRAM, layout, new ImageCallback()
                        {
                            @Override
                            public void onLoaded(BitmapDrawable drawable)
                            {
                                setImageDrawable(drawable);
                            }
                        });
                    }
                })).execute();

                break;

            // For a movie, the title is used as the content key for the VOD details lookup.
            case MOVIE:
                (new BackgroundTask<VodContentDetailsDto>(new Task<VodContentDetailsDto>()
                {
                    @Override
                    public VodContentDetailsDto run() throws Exception
                    {
                        return VodManagerImpl.getInstance().
                                getCmContentDetails(flingState.getTitle());
                    }
                }, new RestCallback<VodContentDetailsDto>()
                {
                    @Override
                    public void onSuccess(VodContentDetailsDto vodContentDetailsDto)
                    {
                        if(vodContentDetailsDto != null)
                        {
                            // Unlike the other branches, this load targets flingImageView itself
                            // rather than the panel.
                            ImageCache.getInstance().loadImage(vodContentDetailsDto.getDescription(), ImageType.POSTER, flingImageView, new ImageCallback()
                            {
                                @Override
                                public void onLoaded(BitmapDrawable drawable)
                                {
                                    setImageDrawable(drawable);
                                }
                            });

                            // Movie posters are shown in portrait format
                            getLayoutParams().width = (int) getContext().getResources().getDimension(R.dimen.fling_minimized_portrait_width);
                            getLayoutParams().height = (int) getContext().getResources().getDimension(R.dimen.fling_minimized_portrait_height);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        Logger.error(logTag, t);
                        // On failure the panel keeps the landscape size set at the start of
                        // setImage, because only the success path switches to portrait.
                        ImageCache.getInstance().loadImage(null, ImageType.POSTER, layout, new ImageCallback()
                        {
                            @Override
                            public void onLoaded(BitmapDrawable drawable)
                            {
                                setImageDrawable(drawable);
                            }
                        });
                    }
                })).execute();

                break;

            // For a recording, the title is used as the recording id. The recording's type then
            // decides the artwork: series, program and timeshift recordings use their program's
            // artwork, while instant recordings use their channel's logo.
            case RECORDING:

                (new BackgroundTask<RecordingItem>(new Task<RecordingItem>()
                {
                    @Override
                    public RecordingItem run() throws Exception
                    {
                        return ContentManager.getInstance().getRecordingById(flingState.getTitle());
                    }
                }, new RestCallback<RecordingItem>()
                {
                    @Override
                    public void onSuccess(RecordingItem recordingItem)
                    {
                        // Recording types not listed below fall out of the switch without changing
                        // the image.
                        switch(recordingItem.getRecordingType())
                        {
                            case SERIES:
                            case PROGRAM:
                            case TIMESHIFT:
                                // A recording without a program id starts no lookup, so the image
                                // is left as it was.
                                if(recordingItem.getProgramId() != null)
                                {
                                    (new BackgroundTask<Program>(new Task<Program>()
                                    {
                                        @Override
                                        public Program run() throws Exception
                                        {
                                            return EpgManager.getInstance().getProgram(recordingItem.getProgramId());
                                        }
                                    }, new RestCallback<Program>()
                                    {
                                        @Override
                                        public void onSuccess(Program program)
                                        {
                                            if(program != null)
                                            {
                                                program.loadImage(layout, new ImageCallback()
                                                {
                                                    @Override
                                                    public void onLoaded(BitmapDrawable drawable)
                                                    {
                                                        setImageDrawable(drawable);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onFailure(Throwable t)
                                        {
                                            // If the program lookup fails, a PROGRAM-type image is
                                            // loaded with a null URL.
                                            ImageCache.getInstance().loadImage(null, ImageType.PROGRAM, layout, new ImageCallback()
                                            {
                                                @Override
                                                public void onLoaded(BitmapDrawable drawable)
                                                {
                                                    setImageDrawable(drawable);
                                                }
                                            });
                                        }
                                    })).execute();
                                }

                                break;

                            case INSTANT:
                                (new BackgroundTask<UserChannel>(new Task<UserChannel>()
                                {
                                    @Override
                                    public UserChannel run() throws Exception
                                    {

                                        // An instant recording is tied to a channel rather than a
                                        // program, so the recording's channel id is the key here.
                                        return ChannelManagerImpl.getInstance().getChannel(recordingItem.getChannelId());
                                    }
                                }, new RestCallback<UserChannel>()
                                {
                                    @Override
                                    public void onSuccess(UserChannel userChannel)
                                    {
                                        if(userChannel != null)
                                        {
                                            ImageCache.getInstance().loadImage(userChannel.getIconUrl(), ImageType.CHANNEL_LOGO, layout, new ImageCallback()
                                            {
                                                @Override
                                                public void onLoaded(BitmapDrawable drawable)
                                                {
                                                    setImageDrawable(drawable);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable t)
                                    {
                                        Logger.error(logTag, t);
                                        ImageCache.getInstance().loadImage(null, ImageType.CHANNEL_LOGO, layout, new ImageCallback()
                                        {
                                            @Override
                                            public void onLoaded(BitmapDrawable drawable)
                                            {
                                                setImageDrawable(drawable);
                                            }
                                        });
                                    }
                                })).execute();

                                break;
                        }
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        // A failed recording lookup only logs, so the panel keeps whatever image
                        // it already had, or none after hide.
                        Logger.error(logTag, t);
                    }
                })).execute();

                break;
        }
    }


    /**
     * Image callbacks may run on any thread, but views may only be changed on the main thread, so
     * the update is posted to the main looper.
     */
    private void setImageDrawable(final BitmapDrawable drawable)
    {

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // ImageView ignores a call that passes the drawable it already holds. Setting null
                // first forces a refresh even when the same drawable instance comes back.
                flingImageView.setImageDrawable(null);
                flingImageView.setImageDrawable(drawable);
            }
        });
    }

    //endregion

    //region touch screen
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The cast assumes the touched view sits in a FrameLayout. Under any other parent this
        // throws a ClassCastException.
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) v.getLayoutParams();
        double distance;

        // Touches on any other view fall through and return false untouched.
        if(v.getId() == R.id.flingMinimizedView)
        {
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates are relative to the screen, so they stay stable while the
                    // view itself moves under the finger.
                    touchStartY = (int) event.getRawY();
                    touchStartX = (int) event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The view is centred on the finger. For example, with rawY 600 and a view
                    // height of 200, the top margin becomes 500.
                    lParams.topMargin = (int) event.getRawY() - (v.getHeight() / 2);
                    lParams.leftMargin = (int) event.getRawX() - (v.getWidth() / 2);
                    // Clearing the gravity lets the margins alone place the view.
                    lParams.gravity = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY;
                    v.setLayoutParams(lParams);
                    // Move events are consumed so the view's own handling does not also act on the
                    // drag.
                    return true;
                case MotionEvent.ACTION_UP:
                    // A release far from the press point was a drag, not a tap
                    distance = Math.sqrt((((touchStartX - event.getRawX()) * (touchStartX - event.getRawX())) + ((touchStartY - event.getRawY()) * (touchStartY - event.getRawY()))));

                    // For example, a press at (100,100) released at (103,104) gives a distance of
                    // exactly 5, which is not above 5, so the event is passed on as a tap. Longer
                    // moves are consumed, so the release is not treated as a click.
                    if(distance > 5)
                        return true;

                    break;
            }
        }

        // ACTION_DOWN, short releases and all other actions return false, so the view's normal
        // touch handling still receives them.
        return false;
    }

    //endregion


    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }



    //region device changed
    @Override
    public void onPlaybackChanged(PlaybackState state)
    {
        // A new lookup only starts when the title changes. Other state updates with the same
        // title, such as a change in playback state, do not refetch artwork and are not copied
        // into flingState.
        if(!flingState.getTitle().equals(state.getTitle()))
        {
            flingState.copyFrom(state);
            setImage();
        }
    }

    /**
     * Connection changes are ignored here. The panel is only removed through hide or
     * unregisterListener.
     */
    @Override
    public void onStatusChanged(ConnectionState connectionState)
    {

    }
    //endregion


    public View.OnTouchListener getListener()
    {
        // Returns the panel itself, so a caller can set it as the touch listener of the draggable
        // view. The id check in onTouch means it only reacts when attached to flingMinimizedView.
        return this;
    }


}
