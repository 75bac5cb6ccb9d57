/*
 * Plays a stream with Android's built-in MediaPlayer and reports its events to a PlaybackListener.
 * Playback is set up in two steps: prepareStream stores the URL and waits, and onSurfacePrepared
 * attaches the surface, sets the data source and starts asynchronous preparation once the
 * NativeSurfaceView reports that its surface is ready. After start, a Runnable on a dedicated
 * handler thread reports progress once per second until pause, stop, reset, release, an error or
 * completion cancels it. Track queries map MediaPlayer track info to StreamLists, and video size
 * changes can be fitted into the given maximum area.
 */
package tv.fenlebex.library.managers.media.impl.player;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.i18n.TranslationKey;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.device.api.DeviceNotFoundException;
import tv.fenlebex.library.managers.device.api.DeviceType;
import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.resource.ProtocolStack;
import tv.fenlebex.library.managers.media.api.mediaplayer.MediaPlayer2;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackListener;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamTrack;
import tv.fenlebex.library.managers.media.api.mediaplayer.StreamList;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.StreamTimer;
import tv.fenlebex.library.managers.media.impl.player.drm.DrmTechnology;
import tv.fenlebex.library.managers.media.impl.player.drm.VerimatrixDrmFetcher;
import tv.fenlebex.library.managers.media.impl.playerview.NativeSurfaceView;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.messages.Logger;

public class NativeMediaPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer2, NativeSurfaceView.SurfaceListener {

	/**
	 * Runs on the HandlerThread created in the constructor; it carries only the progress loop, so
	 * removing all its callbacks stops progress reports.
	 */
	private final Handler playbackHandler;
	private final PlaybackListener playerListener;
	private final NativeSurfaceView surfaceView;
	/**
	 * True once prepareAsync has been issued without throwing, not when onPrepared arrives; every
	 * stop, reset, release or new prepareStream clears it.
	 */
	private boolean prepared;
	private final int maxWidth, maxHeight;
	private final StreamTimer renderTracker;
	/**
	 * Stays false if the device lookup throws, so the aspect-ratio layout in onVideoSizeChanged
	 * then still applies.
	 */
	private boolean isSetTopBox;

	{
		try {
			isSetTopBox = DeviceManagerImpl.getInstance().getCurrentDevice().getDeviceType() == DeviceType.ANDROID_STB || DeviceManagerImpl.getInstance().getCurrentDevice().getDeviceType() == DeviceType.STB;
		} catch (RestApiException | NoUserLoggedInException | DeviceNotFoundException e) {
			Logger.error("NativeMediaPlayer", e);
		}
	}

	public NativeMediaPlayer(PlaybackListener playerListener, NativeSurfaceView surfaceView, int maxWidth, int maxHeight) {
		super();
		// Each instance owns its own looper thread, which only release quits.
		final HandlerThread handlerThread = new HandlerThread(NativeMediaPlayer.class.getName());
		handlerThread.start();
		playbackHandler = new Handler(handlerThread.getLooper());
		this.playerListener = playerListener;
		this.prepared = false;
		setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The completion listener is not set here; play sets it and stop clears it, so a stopped
		// stream does not report completion.
		setOnPreparedListener(this);
		setOnSeekCompleteListener(this);
		setOnErrorListener(this);
		setOnInfoListener(this);
		// Video size events go to the surface view's listener rather than to this object.
		setOnVideoSizeChangedListener(surfaceView.getOnVideoSizeChangedListener());

		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
		this.renderTracker = new StreamTimer();
		this.surfaceView = surfaceView;
	}

	@Override
	public void initDrm(final String drmServerLocation) {
		// A missing flag counts as false, and then nothing happens.
		final Boolean nativePlayerDrmSupport = ConfigurationManagerImpl.getInstance().get("local.NATIVE_PLAYER_DRM_SUPPORT", Boolean.class);
		if(nativePlayerDrmSupport!= null && nativePlayerDrmSupport) {
			String vmxId = getVmxId();
			if(vmxId == null){
				try {
					// Used only when Build has no readable VMXID field; the MAC with colons
					// removed becomes the id, and a read failure abandons DRM setup.
					vmxId = DeviceManagerImpl.getInstance().getEthernetMac().replaceAll(":","");
				} catch (IOException e) {
					ExceptionUtils.printRootCauseStackTrace(e);
					return;
				}
			}
			final String finalVmxId = vmxId;
			BackgroundTask<Boolean> grantDrmTask = new BackgroundTask<Boolean>(
					new Task<Boolean>() {
						@Override
						public Boolean run() throws Exception {
							//grant Verimatrix DRM data
							VerimatrixDrmFetcher.fetchVerimatrixDrmData(drmServerLocation, finalVmxId, DrmTechnology.VMX_OTT.name());
							// Runs after the OTT fetch; if that one throws, this one is skipped
							// and onFailure receives the exception.
							VerimatrixDrmFetcher.fetchVerimatrixDrmData(drmServerLocation, finalVmxId, DrmTechnology.VMX_IPTV.name());
							return true;
						}
					},
					new RestCallback<Boolean>() {
						@Override
						public void onSuccess(Boolean result) {
							Logger.debug("NativeMediaPlayer", "Grant DRM data called successful");
						}

						@Override
						public void onFailure(Throwable t) {
							Logger.error("NativeMediaPlayer", t);
						}
					}
			);

			grantDrmTask.execute();
		}

	}

	private static String getVmxId() {
		String id = null;
		try {
			// Read by reflection because the field exists only on some builds; when it is missing
			// or unreadable the method returns null.
			Field field = Build.class.getDeclaredField("VMXID");
			id = (String)field.get(Build.class);
			Logger.info("VMXID", "id: " + id);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			e.printStackTrace();
		}
		return id;
	}

	@Override
	public void play() {
		// Calling play while already playing does nothing, so resume cannot start a second
		// progress loop.
		if (!isPlaying()) {
			setOnCompletionListener(NativeMediaPlayer.this);
			if (surfaceView != null)
				setDisplay(surfaceView.getHolder());
			super.start();
			// Must follow start, because schedulePositionUpdate only posts while isPlaying is
			// true.
			schedulePositionUpdate();
		}
	}

	@Override
	public void pause() {
		// Stops the progress loop before pausing so no update runs against a paused player.
		cancelPendingCallbacks();
		super.pause();
	}

	@Override
	public void resume() {
		play();
	}

	// Seek positions are expressed in milliseconds
	@Override
	public void seekTo(long seekPosition, long totalDuration) {
		int actualDuration = getDuration();
		Logger.debug("NativeMediaPlayer", "seek: " + seekPosition + "    totalDuration: " + totalDuration
				+ "    actualDuration: " + actualDuration);

		// A negative duration means the stream length is not known yet, so the seek is dropped.
		if (actualDuration < 0) {
			Logger.debug("NativeMediaPlayer", "Duration returned below zero, cannot do seek");
			return;
		}

		// A target at or past the end is treated as completion instead of a seek; with a duration
		// of 60000 ms, seeking to 60000 calls onCompletion.
		if (seekPosition >= actualDuration) {
			onCompletion(NativeMediaPlayer.this);
			return;
		}
		Logger.debug("NativeMediaPlayer", "seek to " + seekPosition);

		// Reaches the MediaPlayer overload; only positions below actualDuration, itself an int,
		// get here.
		seekTo((int) seekPosition);
	}

	@Override
	public void stop() {
		Logger.debug("NativeMediaPlayer", "stop called");
		setOnCompletionListener(null);
		prepared = false;
		// Clearing the URL makes a later onSurfacePrepared log an error instead of loading a
		// stream that was stopped.
		this.pendingUrl = null;
		cancelPendingCallbacks();
		super.stop();
	}

	@Override
	public void release() {
		Logger.warn("NativeMediaPlayer", "release called");
		prepared = false;
		this.pendingUrl = null;
		cancelPendingCallbacks();
		super.release();
		// Ends the handler thread, so this object cannot run progress updates after release.
		playbackHandler.getLooper().quit();
	}
	
	@Override
	public synchronized void reset() {
		Logger.info("NativeMediaPlayer", "Reset called");
		prepared = false;
		this.pendingUrl = null;
		cancelPendingCallbacks();
		super.reset();
		// Detaches the holder after the reset; play attaches it again.
		setDisplay(null);
	}

	@Override
	public boolean isPrepared()
	{
		return prepared;
	}

	/**
	 * URL waiting for the surface; non-null means a prepareStream call is still waiting for
	 * onSurfacePrepared.
	 */
	private String pendingUrl = null;

	@Override
	public synchronized void prepareStream(String streamUrl, ProtocolStack protocol,
			final PlaybackListener playbackListener) {
		this.prepared = false;
		// A second call before the surface is ready only replaces the URL, so the latest one is
		// loaded.
		boolean callInProgress = this.pendingUrl != null;
		this.pendingUrl = streamUrl;
		Logger.info("NativeMediaPlayer", "prepareStream " + streamUrl + ", isAlreadyPreparingSurface ? " + callInProgress);
		setDisplay(null);
		setSurface(null);
		surfaceView.clearSurface();
		if (!callInProgress) {
			// Registered only once while a URL is pending, since an earlier call already
			// registered this listener.
			surfaceView.setSurfaceListener(this);
		}
		// Restarts the timer that onInfo logs when the first frame renders.
		renderTracker.reset();
	}

	@Override
	public void onSurfacePrepared() {
		Logger.info("NativeMediaPlayer", "onSurfacePrepared");
		try {
			if(this.pendingUrl != null) {
            	String url = this.pendingUrl;
				Logger.info("NativeMediaPlayer", "onSurfacePrepared calling setDataSource " + url);
				setSurface(surfaceView.getSurface());
				setDataSource(url);
				// Preparation finishes in onPrepared, which notifies the listener.
				prepareAsync();
				prepared = true;
				this.pendingUrl = null;
			} else {
				Logger.error("NativeMediaPlayer", "cannot set data source to play url, since url is null!");
			}
		} catch (IOException | IllegalStateException e) {
			Logger.error("NativeMediaPlayer", e);
			// Load failures reach the listener as an unknown media error with extra 0.
			playerListener.onPlayerError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override public void onSurfaceDestroyed() {
		surfaceView.clearSurfaceListener();
		// Dropping the listener keeps a later surface from triggering a load.
		MediaPlayerManager.getInstance().fastForward();
	}

	@Override public void onSurfaceCreated() {
		super.setDisplay(surfaceView.getHolder());
	}

	// ----- MediaPlayer event handlers

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Logger.info("NativeMediaPlayer", "MediaPlayer prepared...");

		int videoWidth = mediaPlayer.getVideoWidth();
		int videoHeight = mediaPlayer.getVideoHeight();

		// Zero width or height means the size is not known yet, so the buffer size is left
		// unchanged.
		if (videoWidth != 0 && videoHeight != 0)
			this.surfaceView.getHolder().setFixedSize(videoWidth, videoHeight);

		playerListener.onPrepared();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		cancelPendingCallbacks();

		playerListener.onPlayerError(this, what, extra);

		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logger.info("NativeMediaPlayer", "MediaPlayer onCompletion...");
		cancelPendingCallbacks();

		playerListener.onPlaybackCompleted();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Logger.info("NativeMediaPlayer", "MediaPlayer onSeekComplete...");

		playerListener.onSeekComplete();

		Logger.info("NativeMediaPlayer", "MediaPlayer onSeekComplete resuming playout via start...");
		// Calls MediaPlayer's start rather than play, so it neither sets the completion listener
		// nor schedules progress updates.
		this.start();
		playerListener.onPlaying();
	}

	@Override
	public int getCurrentPosition() {
		return super.getCurrentPosition();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public StreamList getAvailableAudioStreams() {
		try {
			final List<StreamTrack> audioStreams = new ArrayList<StreamTrack>();

			TrackInfo[] infos = getTrackInfo();
			for (int i = 0; i < infos.length; i++) {
				if (infos[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
					Logger.debug("NativeMediaPlayer", "getAvailableAudioStreams found audio: " + infos[i]);
					StreamTrack st = new StreamTrack(infos[i].getLanguage(), i);
					if (st.getLanguage() != null) {
						Logger.debug("NativeMediaPlayer", "getAvailableAudioStreams found audio language = " + st.getLanguage());
					}
					audioStreams.add(st);
				}
			}
			Logger.debug("NativeMediaPlayer", "getAvailableAudioStreams size: " + audioStreams.size());
			// Returns null when there are fewer than two audio tracks or when the track query
			// throws. Each StreamTrack stores its index in getTrackInfo, which selectTrack expects.
			if(audioStreams.size() > 1) {
				final int selectedStream;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					// getSelectedTrack returns a getTrackInfo index, and subtracting one turns it
					// into a list position; with video 0, audio 1 and audio 2 selected, position 1
					// is returned. Values below zero clamp to 0, and before Lollipop the first
					// entry is assumed.
					selectedStream = getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) - 1;
				} else {
					selectedStream = 0;
				}
				return new StreamList(selectedStream<0?0:selectedStream, audioStreams);
			}
		} catch (RuntimeException e) {
			return null;
		}

		return null;
	}

	@Override
	public void changeAudioStream(int streamIndex) {
		Logger.debug("NativeMediaPlayer", "changeAudioStream " + streamIndex);
		// streamIndex is a getTrackInfo index, as stored in the StreamTrack.
		selectTrack(streamIndex);
	}

    @Override
	public StreamList getAvailableSubtitleStreams() {
		try {
			final List<StreamTrack> subtitleStreams = new ArrayList<>();

			TrackInfo[] infos = getTrackInfo();
            // add the 'disable subtitles' option
            subtitleStreams.add(new StreamTrack(LocalizationManager.getInstance().translate(TranslationKey.BEETV_SUBTITLES_DISABLE_SUBTITLES_CHOICE.getKey()), -1));
			for (int i = 0; i < infos.length; i++) {
				if (infos[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
					Logger.debug("NativeMediaPlayer", "getAvailableSubtitleStreams found subtitle: " + infos[i]);
					subtitleStreams.add(new StreamTrack(infos[i].getLanguage(), i));
				}
			}
			// The subtraction leaves out the disable entry from the count.
			Logger.debug("NativeMediaPlayer", "getAvailableSubtitleStreams size: " + (subtitleStreams.size() - 1));
			// More than one entry means at least one real subtitle track exists besides the
			// disable option.
			if(subtitleStreams.size() > 1) {
				final int selectedStream;
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					// With no subtitle selected getSelectedTrack returns -1, giving -2, which
					// clamps to 0, the disable entry.
					selectedStream = getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) - 1;
				} else {
					selectedStream = 0;
				}
				return new StreamList(selectedStream<0?0:selectedStream, subtitleStreams);
			}
		} catch (RuntimeException e) {
			return null;
		}

		return null;
	}

	@Override
	public void changeSubtitleStream(int streamIndex) {
		Logger.debug("NativeMediaPlayer", "changeSubtitleStream " + streamIndex);
		// Negative indexes come from the disable entry and go to turnOffSubtitles rather than to
		// selectTrack.
		if (streamIndex < 0) {
			turnOffSubtitles();
		}
		else {
			selectTrack(streamIndex);
		}
	}

	private void turnOffSubtitles() {
		Logger.debug("NativeMediaPlayer", "turnOffSubtitles");
	}

    private void schedulePositionUpdate() {
        try {
            if (this.isPlaying()) {
                // Each run posts the next one a second later, and the loop ends as soon as the
                // player is not playing or callbacks are removed.
                playbackHandler.postDelayed(positionUpdater, 1000L);
            }
        } catch (Exception e) {
        	Logger.error("NativeMediaPlayer", e);
        }
    }

    private void cancelPendingCallbacks() {
        if (playbackHandler != null) {
            // A null token removes every pending callback and message on this handler.
            playbackHandler.removeCallbacksAndMessages(null);
        }
    }

    final private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerListener != null) {
                playerListener.updateProgress();
            }
            // Re-posts itself, which keeps progress reports coming at one-second intervals.
            schedulePositionUpdate();
        }
    };

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
		// Reports playing only once the first frame renders and logs the time since prepareStream
		// reset the timer.
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			Logger.debug("NativeMediaPlayer", "Rendering start");
			playerListener.onPlaying();
			renderTracker.logElapsed();
			return true;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			return false;
		case 710:
			Logger.debug("NativeMediaPlayer", "Buffering: " + extra + "%");
			return true;
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			// These cases fall through to return false, so they are left unhandled.
			break;
		case 703:
			Logger.debug("NativeMediaPlayer", "Bandwidth changed: " + extra + " kbps");
			break;
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			break;
		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
			break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			break;
		case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
			break;
		default:
			return false;
		}

		return false;
	}

	@Override
	public int getDurationInMillis() {
		return getDuration();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (!isSetTopBox && width != 0 && height != 0)
		{
			int newWidth = maxHeight * width / height;
			int newHeight = maxHeight;

			if (newWidth > maxWidth) {
				newHeight = height * maxWidth / width;
				newWidth = maxWidth;
			}
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.width = newWidth;
			layoutParams.height = newHeight;

			final int topMargin = (maxHeight - newHeight) / 2, leftMargin = (maxWidth - newWidth) / 2;

			// In right-to-left layouts the horizontal margin goes on the right so the video stays
			// centered.
			if(surfaceView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
				layoutParams.setMargins(0, topMargin, leftMargin, 0);
			else
				layoutParams.setMargins(leftMargin, topMargin, 0, 0);

			surfaceView.setLayoutParams(layoutParams);
		}
	}
}
