/*
 * Hosts the shared player surface, keeps an info overlay fragment in step with the kind of content
 * being played, and turns player status and playback failures into on-screen states. A call to
 * play(PlayConfig) records the config and tells the switch checker about the change in the
 * background. It then picks or drops the overlay in changeVideoInfo, and checkAndPlay runs any
 * required background check before playContent either flings to a Cast device or starts local
 * playback through playMedia. Failures from playMedia, and events from the EventBus and
 * CastManager listeners registered between onAttach and onDetach, all lead to handlePlayerError,
 * which sets the error text and the unlock button. The fields currentPlayConfig, videoInfoView and
 * autoPlay are shared by all of these paths, and onCreateView must have run first because the
 * views are used without null checks.
 */
package tv.fenlebex.video;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.MainActivity;
import tv.fenlebex.fling.FlingControlsView;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.ContentParentallyLockedException;
import tv.fenlebex.library.managers.content.api.PlayoutOnMobileNetworkException;
import tv.fenlebex.library.managers.content.api.ProgramBarredException;
import tv.fenlebex.library.managers.content.api.channel.ChannelType2;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.impl.ContentOptionsProvider;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.device.api.ConnectionState;
import tv.fenlebex.library.managers.device.api.DeviceListener;
import tv.fenlebex.library.managers.device.cast.CastManager;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.events.ParentalLockEvent;
import tv.fenlebex.library.managers.events.PlayerErrorEvent;
import tv.fenlebex.library.managers.events.PlayerStatusChangedEvent;
import tv.fenlebex.library.managers.events.PurchaseRestrictedProgramShownEvent;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerPlayCommandException;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerSurface;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlayerViewProvider;
import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.impl.ContentRequest;
import tv.fenlebex.library.managers.media.impl.MediaPlayerManager;
import tv.fenlebex.library.managers.media.impl.ResourcedContentRequest;
import tv.fenlebex.library.managers.purchase.api.ContentNotPurchasedException;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.subscription.api.model.Subscription2;
import tv.fenlebex.library.managers.subscription.impl.SubscriptionManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.parentallock.ParentalLockDialog;
import tv.fenlebex.purchase.PurchaseDialogLauncher;
import tv.fenlebex.purchase.PurchaseListener;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.playback.ChannelPlayConfig;
import tv.fenlebex.video.playback.MoviePlayConfig;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fenlebex.video.playback.PlaybackSwitchChecker;
import tv.fenlebex.video.playback.TimeshiftedProgramPlayConfig;
import tv.fasternet.stb.R;

/**
 * Acts as a DeviceListener for Cast callbacks (onPlaybackChanged, onStatusChanged) and as an
 * EventListener for the player events in playerEvents (onEventReceived).
 */
public class VideoFragment extends Fragment implements DeviceListener, EventListener {

	private static final String TAG = VideoFragment.class.getSimpleName();

	/**
	 * Static, so every instance of this fragment shares one checker; notifyPlayChange calls it off
	 * the main thread with the previous and next config.
	 */
	private static PlaybackSwitchChecker playbackSwitchChecker = new PlaybackSwitchChecker();

	private RelativeLayout videoPlaceholder;
	private View loadingSpinnerBackground;
	private ProgressBar loadingSpinner;
	/**
	 * Poster image that onChannelLoaded shows for audio channels; play() and handlePlayerError set
	 * it to GONE.
	 */
	private ImageView liveInfoBackground;

	private View errorDisplay;

	/**
	 * Clickable purchase or parental-unlock box. setUnlockButton fills in its icon, text and
	 * listener, resetErrorState hides it and drops the listener, and handleKeyDown can trigger it
	 * with a remote key.
	 */
	private View unlockHolder;
	private ThemedTextView unlockText;
	private View unlockIcon;

	/**
	 * The overlay currently in the child container. It is null after play() drops it for a
	 * background start while the dashboard is up, so most callers check for null.
	 */
	private PlayerControlsFragment videoInfoView;
	/**
	 * The last requested content. restorePlayback, the purchase and unlock callbacks, the event
	 * handlers and handleStreamError all read it.
	 */
	private PlayConfig currentPlayConfig;

	/**
	 * Singleton surface from MediaPlayerManager; its view is moved into this fragment's
	 * placeholder each time the view is created.
	 */
	private PlayerSurface player;

	private FlingControlsView flingControlsView;

	// spinner display mode read from the resources (0, 1 or 2)
	private int loadingSpinnerMode;

	/**
	 * Set in onAttach and cleared in onDetach; play() and changeVideoInfo use it without a null
	 * check.
	 */
	private MainActivity mainActivity;

	/**
	 * Builds the layout, moves the shared player surface and any provider views into the
	 * placeholder, installs a hidden live overlay and reads the spinner mode. It must run before
	 * play() or any handler that touches the views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_video, container, false);

		final androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();

		videoPlaceholder = layout.findViewById(R.id.video_placeholder);
		videoPlaceholder.setFocusable(false);
		loadingSpinnerBackground = layout.findViewById(R.id.video_loading_spinner_background);
		loadingSpinner = layout.findViewById(R.id.loading_spinner);
		liveInfoBackground = layout.findViewById(R.id.live_info_background_image);

		errorDisplay = layout.findViewById(R.id.video_error_display);

		unlockHolder = layout.findViewById(R.id.stream_unlock_holder);
		unlockIcon = layout.findViewById(R.id.stream_unlock_icon);

		// RoundRectShape takes eight radii, an x and y pair for each of the four corners, so every
		// corner gets a radius of 10 px; with no inset there is no inner cutout.
		ShapeDrawable unlockDrawable = new ShapeDrawable(new RoundRectShape(new float[] { 10, 10, 10, 10, 10, 10, 10, 10 }, null, null));
		unlockDrawable.getPaint().setColor(ThemeHelper.resolveColor("color-player"));

		ThemeHelper.setBackground(unlockHolder, unlockDrawable);
		unlockText = layout.findViewById(R.id.stream_unlock_icon_text);

		player = MediaPlayerManager.getInstance().getPlayerSurface();
		// The surface view can still belong to an earlier layout, and Android's addView throws
		// IllegalStateException for a view that already has a parent, so it is detached first.
		removeFromParent(player.getView());

		videoPlaceholder.removeAllViews();
		videoPlaceholder.addView(player.getView());

		// Each provider view is inserted at index 0, so it is drawn behind everything added before
		// it. With surface S and providers A then B, the child order becomes [A, S] and then [B,
		// A, S].
		List<PlayerViewProvider> viewList = MediaPlayerManager.getInstance().getPlayerViewProviders();

		if (!viewList.isEmpty()) {
			for (int i = 0; i < viewList.size(); i++) {
				if (viewList.get(i) != null) {
					removeFromParent(viewList.get(i).getView());
					videoPlaceholder.addView(viewList.get(i).getView(), 0);
					// The provider receives the pixel size of the font_size_m dimension.
					viewList.get(i).setDisplayMode(getResources().getDimensionPixelSize(R.dimen.font_size_m));
				}
			}
		}

		// The live overlay is the default. Fling controls are looked up and wired only on builds
		// that are not flagged unsupported, so flingControlsView stays null otherwise, which
		// isFlingShown and handleFlingKey check for.
		videoInfoView = new LiveInfoOverlayFragment();
		if (!DeviceUtils.isUnsupportedBuild()) {
			flingControlsView = layout.findViewById(R.id.flingControlsView);
			flingControlsView.setMainActivity(mainActivity);
			videoInfoView.setFlingControls(flingControlsView);
		}
		changeVideoInfoFragment(videoInfoView);
		// changeVideoInfoFragment has already executed its transaction, so this hide applies to an
		// attached fragment; onDashboardHidden shows the overlay again later.
		fragmentManager.beginTransaction().hide(videoInfoView).commit();

		ThemeHelper.applyTheme(layout.findViewById(R.id.failed_to_play_text), ThemeConfig.create().setTextColorKey("color-text"));

		// If the integer cannot be read, loadingSpinnerMode keeps its default of 0, so
		// setLoadingVisible shows both the spinner and its background.
		try {
			int resourceId;
			if (DeviceUtils.isUnsupportedBuild()) {
				resourceId = R.integer.video_loading_spinner_stb;
			} else {
				resourceId = R.integer.video_loading_spinner_mobile;
			}
			loadingSpinnerMode = getResources().getInteger(resourceId);
		} catch (Exception ex) {
			Logger.error(TAG, ex);
		}

		return layout;
	}

	/**
	 * Detaches the view from a parent that is a ViewManager (every ViewGroup is one). A view with
	 * no parent is left as it is, and a parent of any other kind is only logged.
	 */
	private void removeFromParent(View view) {
		ViewParent viewParent = view.getParent();
		if (viewParent != null) {
			Logger.debug(TAG, "ViewParent is not null!");
		}
		if (viewParent != null && viewParent instanceof ViewManager) {
			Logger.debug(TAG, "ViewParent is ViewManager!");
			ViewManager viewManager = (ViewManager) viewParent;
			viewManager.removeView(view);
		}
	}

	/**
	 * True while an overlay exists and its info bar is in any state other than NOT_VISIBLE; false
	 * when there is no overlay.
	 */
	public boolean isInfoViewShown() {
		if (videoInfoView != null) {
			return videoInfoView.infoBarState != PlayerControlsFragment.InfoBarState.NOT_VISIBLE;
		}

		return false;
	}

	/**
	 * Only a LiveInfoOverlayFragment can open a channel source; with any other overlay, or none,
	 * the call does nothing.
	 */
	public void play(ChannelListPanel.ChannelSource channelSource) {
		if (videoInfoView != null && videoInfoView instanceof LiveInfoOverlayFragment) {
			((LiveInfoOverlayFragment) videoInfoView).openChannelSource(channelSource);
		}
	}

	/**
	 * If play() dropped the overlay during a background start, it is rebuilt here from
	 * currentPlayConfig with refresh set. For channels that rebuild finishes in a background
	 * callback, so the null check below can still see no overlay; the callback then calls
	 * refreshContent itself.
	 */
	public void onDashboardHidden() {
		if (videoInfoView == null) {
			changeVideoInfo(currentPlayConfig, true);
		}
		if (videoInfoView != null) {
			try {
				// Child fragment transactions are only started while the fragment is attached to
				// an activity; any failure is logged and the overlay stays as it was.
				if (getActivity() != null) {
					androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					transaction.show(videoInfoView);
					transaction.commit();

					videoInfoView.refreshContent();
				}
			} catch (Exception e) {
				Logger.error(TAG, e.toString());
			}
		}
	}

	/**
	 * Hides the overlay while the dashboard covers the video; a failed transaction is only logged.
	 */
	public void onDashboardShown() {
		if (videoInfoView != null) {
			try {
				androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.hide(videoInfoView);
				transaction.commit();
			} catch (Exception e) {
				Logger.error(TAG, e);
			}
		}
	}

	/**
	 * Hides the surface, the error display and the loading indicator. Unlike hideAll it leaves the
	 * fling controls and the info bar alone.
	 */
	public void resetPlayerView() {
		videoPlaceholder.setVisibility(View.INVISIBLE);
		errorDisplay.setVisibility(View.INVISIBLE);
		setLoadingVisible(false);
	}

	/**
	 * Throws ClassCastException with a readable message when the host is not MainActivity, before
	 * anything is registered.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			mainActivity = (MainActivity) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " is not MainActivity");
		}

		// Registers for the seven events in playerEvents. The field initializer has run by this
		// point, so the array is populated.
		EventBus.getInstance().register(this, true, playerEvents);
		CastManager.getInstance().addListener(this);
	}

	/**
	 * Reverses what onAttach set up; after this, play() and changeVideoInfo cannot be called
	 * because they use mainActivity without a null check.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mainActivity = null;
		EventBus.getInstance().unregister(this, playerEvents);
		CastManager.getInstance().removeListener(this);
	}

	/**
	 * Shows the surface again and replays currentPlayConfig, if there is one, through the full
	 * play() path.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (player != null) {
			player.show();
		}
		restorePlayback();
	}

	/**
	 * Only hides the surface; currentPlayConfig is kept so onResume can restart it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (player != null) {
			player.hide();
		}
	}

	/**
	 * Does nothing until some content has been requested. Otherwise it runs play(), which hands
	 * the same config to the switch checker as both previous and next.
	 */
	public void restorePlayback() {
		if (currentPlayConfig == null)
			return;

		play(currentPlayConfig);
	}

	/**
	 * Clears the surface and provider views out of the placeholder when the view is torn down;
	 * onCreateView adds them again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (videoPlaceholder != null) {
			videoPlaceholder.removeAllViews();
		}
	}

	/**
	 * The events registered in onAttach and removed in onDetach; onEventReceived has a branch for
	 * each of the seven.
	 */
	private final ManagerEvent[] playerEvents = new ManagerEvent[] { ManagerEvent.BARRED_PROGRAM_SHOWN, ManagerEvent.PLAYER_STATUS_CHANGED,
			ManagerEvent.PLAYER_ERROR, ManagerEvent.PARENTAL_PROGRAM_SHOWN, ManagerEvent.PARENTAL_LOCKED, ManagerEvent.PARENTAL_UNLOCKED,
			ManagerEvent.PURCHASE_RESTRICTED_PROGRAM_SHOWN };

	/**
	 * Replaces the overlay in the container and runs executePendingTransactions, so the new
	 * fragment is attached before callers call setFlingControls or playContent on it. Callers
	 * unregister the old overlay's events before calling this.
	 */
	private void changeVideoInfoFragment(PlayerControlsFragment newFragment) {
		Logger.info(TAG, "changeVideoInfoFragment " + newFragment.getClass().getSimpleName());

		androidx.fragment.app.FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

		// Replace whatever is in the overlay container with this fragment
		fragmentTransaction.replace(R.id.video_info_overlay_fragment, newFragment);

		fragmentTransaction.commit();

		getChildFragmentManager().executePendingTransactions();

		videoInfoView = newFragment;
	}

	/**
	 * Forwards the auto-hide reset to the overlay, if there is one.
	 */
	public void resetAutoHide() {
		if (videoInfoView != null) {
			videoInfoView.resetAutoInfoBar();
		}
	}

	/**
	 * Mode 0 shows or hides both the spinner and its background, mode 1 only ever shows the
	 * background, and mode 2 keeps both hidden. For example, mode 1 with true gives a GONE spinner
	 * and a VISIBLE background. Any other mode value leaves both views unchanged.
	 */
	private void setLoadingVisible(boolean loadingVisible) {
		switch (loadingSpinnerMode) {
		case 0:
			loadingSpinner.setVisibility(loadingVisible ? View.VISIBLE : View.GONE);
			loadingSpinnerBackground.setVisibility(loadingVisible ? View.VISIBLE : View.GONE);
			break;
		case 1:
			loadingSpinner.setVisibility(View.GONE);
			loadingSpinnerBackground.setVisibility(loadingVisible ? View.VISIBLE : View.GONE);
			break;
		case 2:
			loadingSpinner.setVisibility(View.GONE);
			loadingSpinnerBackground.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * PLAY shows the surface with the loading indicator, PLAYING removes the indicator, and
	 * STOPPED lets the screen turn off; every other status is ignored.
	 */
	private void handlePlayerStatus(PlayerStatusChangedEvent playerStatusChangedEvent) {
		switch (playerStatusChangedEvent.getStatus()) {
		case PLAY:
			videoPlaceholder.setVisibility(View.VISIBLE);
			setLoadingVisible(true);
			errorDisplay.setVisibility(View.GONE);
			break;
		case PLAYING:
			// keep the screen on while playing
			if (mainActivity != null) {
				mainActivity.keepScreenOn();
			}
			videoPlaceholder.setVisibility(View.VISIBLE);
			setLoadingVisible(false);
			errorDisplay.setVisibility(View.GONE);
			break;
		case STOPPED:
			// allow screen to switch off when video stops
			if (mainActivity != null) {
				mainActivity.allowScreenOff();
			}
			setLoadingVisible(false);
			// Builds not flagged unsupported always hide the surface and the error display on
			// stop. Unsupported builds hide them only when the local SHOW_VIDEO_IN_BACKGROUND
			// setting is false.
			if (!DeviceUtils.isUnsupportedBuild() || !ConfigurationManagerImpl.getInstance().get("local.SHOW_VIDEO_IN_BACKGROUND", Boolean.class)) {
				videoPlaceholder.setVisibility(View.INVISIBLE);
				errorDisplay.setVisibility(View.INVISIBLE);
			}
			// A stop caused by parental control is turned into a ContentParentallyLockedException,
			// so the user gets the parental lock text and the unlock button.
			if (playerStatusChangedEvent.getCause() != null
					&& playerStatusChangedEvent.getCause() == PlayerStatusChangedEvent.StatusCause.PARENTAL_CONTROL) {
				final ContentParentallyLockedException ex = new ContentParentallyLockedException("Playout was stopped since parental control is under affect");
				handlePlayerError(ex);
			}
			break;
		}
	}

	/**
	 * Picks the error text from the exception type (and, for some types, its status or reason),
	 * adds an unlock button where a purchase or parental unlock is possible, then hides the poster
	 * and shows the error display.
	 */
	private void handlePlayerError(final Throwable error) {
		// Clears the unlock button left by an earlier error, so only the branches below that call
		// setUnlockButton show one.
		resetErrorState();

		if (error != null) {
			if (error instanceof ContentNotPurchasedException) {
				final ContentNotPurchasedException causeException = (ContentNotPurchasedException) error;
				Logger.debug(TAG, "handlePlayerError " + causeException);
				switch (causeException.getStatus()) {
				case PAYABLE:
					ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text),
							ThemeConfig.create().setTextFromKey(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_CONTENT_PURCHASE_STATUS_PURCHASABLE));
					if (ContentOptionsProvider.getInstance().isAvailable()) {
						setUnlockButton(0, causeException.getContentId(), causeException.getContentType());
					}
					break;
				// For these two statuses the text is set later by a background subscription
				// lookup, while the error display is made visible at the end of this method
				// straight away.
				case UNAVAILABLE:
				case IN_OTHER_SUBSCRIPTION:
					new BackgroundTask<>(new Task<List<Subscription2>>() {

						@Override
						public List<Subscription2> run() throws Exception {
							return fetchSubscriptions();
						}

						public List<Subscription2> fetchSubscriptions() throws Exception {
							return SubscriptionManager.getInstance().getSubscriptionsForMedia(causeException.getContentId(), causeException.getContentType(),
									true);
						}
					}, new RestCallback<List<Subscription2>>() {

						@Override
						public void onSuccess(List<Subscription2> result) {
							onSubscriptionsLoaded(result);
						}

						public void onSubscriptionsLoaded(List<Subscription2> result) {
							// An empty list gives the unavailable text, and a null result leaves
							// the text as it is.
							if (result != null && result.size() == 0) {
								ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text),
										ThemeConfig.create().setTextFromKey(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_CONTENT_PURCHASE_STATUS_UNAVAILABLE));
							} else if (result != null) {
								List<String> subList = new ArrayList<>();
								for (Subscription2 sub : result)
									subList.add(sub.getTitle());
								// Titles are sorted with String.compareTo, which is
								// case-sensitive, so uppercase letters sort before lowercase. For
								// example, "Sports" and "Movies" become "Movies\nSports" when they
								// replace the %SUBSCRIPTION_LIST% placeholder.
								Collections.sort(subList, new Comparator<String>() {

									@Override
									public int compare(String o1, String o2) {
										return compareNames(o1, o2);
									}

									public int compareNames(String o1, String o2) {
										return o1.compareTo(o2);
									}
								});
								String notInSubscriptionsTxt = LocalizationManager.getInstance().get(TextKey.BEETV_CONTENT_NOT_IN_SUBSCRIPTION_TEXT_LONG,
										String.class);
								((ThemedTextView) errorDisplay.findViewById(R.id.failed_to_play_text))
										.setText(notInSubscriptionsTxt.replace("%SUBSCRIPTION_LIST%", StringUtils.join(subList, "\n")));
							}
						}

					}).execute();
					break;
				default:
					ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text),
							ThemeConfig.create().setTextFromKey(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_CONTENT_PURCHASE_STATUS_UNKNOWN));
					break;
				}

			} else if (error instanceof ContentParentallyLockedException) {
				Logger.debug(TAG, "handlePlayerError " + error);
				ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text),
						ThemeConfig.create().setTextFromKey(TextKey.BEETV_PARENTAL_LOCK_CHANNEL_TITLE));
				setUnlockButton(1, null, null);
			} else if (error instanceof ProgramBarredException) {
				Logger.debug(TAG, "handlePlayerError " + error);
				ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text),
						ThemeConfig.create().setTextFromKey(TextKey.BEETV_PROGRAM_BARRED_NOTIFICATION_TEXT));
			} else if (error instanceof PlayoutOnMobileNetworkException) {
				Logger.debug(TAG, "handlePlayerError " + error);
				ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text),
						ThemeConfig.create().setTextFromKey(TextKey.BEETV_USER_NOTIFICATION_VIDEO_PLAYOUT_ENABLED_ON_WIFI_ONLY));
			} else if (error instanceof PlayerPlayCommandException) {
				final PlayerPlayCommandException playerError = (PlayerPlayCommandException) error;
				Logger.debug(TAG, "handlePlayerError " + playerError);
				switch (playerError.getReason()) {
				case NO_VALID_MEDIARESOURCES:
					ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text),
							ThemeConfig.create().setTextFromKey(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_NO_VALID_MEDIARESOURCES));
					break;
				case NO_AVAILABLE_MEDIARESOURCES_LEFT:
					ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text),
							ThemeConfig.create().setTextFromKey(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_NO_AVAILABLE_MEDIARESOURCES_LEFT));

					break;
				case CANNOT_FETCH_MEDIARESOURCES:
					ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text),
							ThemeConfig.create().setTextFromKey(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_CANNOT_FETCH_MEDIARESOURCES));
					break;
				case CANNOT_FETCH_TIMESHIFT_INFO:
					ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text),
							ThemeConfig.create().setTextFromKey(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_CANNOT_FETCH_TIMESHIFT_INFO));
					break;
				case DVB_SIGNAL_SCRAMBLED:
					ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), ThemeConfig.create().setTextFromKey(TextKey.BEETV_DVB_SIGNAL_SCRAMBLED));
					break;
				case DVB_NO_SIGNAL:
					ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text), ThemeConfig.create().setTextFromKey(TextKey.BEETV_DVB_NO_SIGNAL));
					break;
				case DVB_CAS_ERROR:
					// For CAS errors the exception's own message is shown instead of a localized
					// text key.
					TextView errText = errorDisplay.findViewById(R.id.failed_to_play_text);
					errText.setText(playerError.getMessage());
					break;
				default:
					ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text),
							ThemeConfig.create().setTextFromKey(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR));
				}
			} else {
				Logger.debug(TAG, "handlePlayerError received uknown Exception");
				ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text),
						ThemeConfig.create().setTextFromKey(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR));
			}

		} else {
			Logger.debug(TAG, "handlePlayerError received without an Exception");
			ThemeHelper.applyTheme(errorDisplay.findViewById(R.id.failed_to_play_text),
					ThemeConfig.create().setTextFromKey(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_GENERAL_ERROR));
		}

		// Every path, including a null error, ends here with the poster hidden and the error
		// display visible.
		liveInfoBackground.setVisibility(View.GONE);
		errorDisplay.setVisibility(View.VISIBLE);
	}

	/**
	 * The unlock shortcut is checked only while the info bar is shown, and it is compared after
	 * RemoteKeyMap translation, not with the raw key code.
	 */
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		if (isInfoViewShown()) {
			int unlockKeyCode = RemoteKeyMap.translateKey(keyCode);
			// is unlockKey Green
			if (unlockKeyCode == 2033 && unlockHolder.getVisibility() == View.VISIBLE) {
				// Runs the listener installed by setUnlockButton and consumes the key.
				unlockHolder.callOnClick();
				return true;
			}
		}
		// Every other key goes to the overlay; without an overlay the key is not consumed.
		if (videoInfoView != null) {
			return videoInfoView.handleKeyEvent(keyCode, event);
		} else {
			return false;
		}
	}

	/**
	 * Handles keys only while fling controls exist and are on screen, and never on unsupported
	 * builds.
	 */
	public boolean handleFlingKey(KeyEvent event) {
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();

		if (DeviceUtils.isUnsupportedBuild() || flingControlsView == null || !flingControlsView.isShown()) {
			return false;
		}

		// Volume keys are consumed on both key down and key up but change the volume by one step
		// only on key down. Back returns handleBack's result on key down, and on key up it falls
		// through to return false.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_DOWN) {
				flingControlsView.adjustVolume(1);
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
				flingControlsView.adjustVolume(-1);
			}
			return true;
		case KeyEvent.KEYCODE_BACK:
			if (action == KeyEvent.ACTION_DOWN) {
				return flingControlsView.handleBack();
			}
		}

		return false;
	}

	/**
	 * Starts content: it notifies the switch checker, clears the unlock state, stores the config,
	 * updates or drops the overlay, shows loading, and then runs checkAndPlay.
	 */
	public void play(PlayConfig playConfig) {
		Logger.info(TAG, "play " + playConfig);

		// Runs before currentPlayConfig is overwritten, so the checker receives the outgoing
		// config, which is null on the first play.
		notifyPlayChange(currentPlayConfig, playConfig);
		resetErrorState();

		currentPlayConfig = playConfig;

		// This dereferences mainActivity without a null check, so play() needs the fragment to be
		// attached. While the dashboard is up, a background start drops the overlay and
		// unregisters its events. onDashboardHidden() rebuilds it later from currentPlayConfig.
		if (mainActivity.isDashboardShown() && //
				playConfig.getType() != null && playConfig.getType() == PlayConfig.StartMode.STB_BACKGROUND) {
			Logger.info(TAG, "dashboard displayed, cannot do the change now!");

			// The dropped overlay is unregistered so it stops reacting to player events while it
			// is detached from this fragment.
			if (videoInfoView != null) {
				videoInfoView.unregisterEvents();
			}
			videoInfoView = null;
		} else {
			Logger.info(TAG, "dashboard not displayed or we want to play in front (not in background)");

			changeVideoInfo(playConfig, false);
		}

		setLoadingVisible(true);
		liveInfoBackground.setVisibility(View.GONE);
		errorDisplay.setVisibility(View.INVISIBLE);
		// Every explicit play re-enables autoPlay, which undoes resetPlayer().
		autoPlay = true;
		// The config goes through a category or recording check first, depending on its type,
		// before playContent is reached.
		checkAndPlay(playConfig);
	}

	/**
	 * Fire-and-forget. play() does not wait for it, the result is ignored, and a failure is only
	 * logged.
	 */
	private void notifyPlayChange(final PlayConfig previous, final PlayConfig next) {
		new BackgroundTask<>(new Task<Object>() {

			@Override
			public Object run() throws Exception {
				playbackSwitchChecker.shouldStopPlayback(previous, next);
				return null;
			}
		}, new RestCallback<Object>() {

			@Override
			public void onSuccess(Object result) {

			}

			@Override
			public void onFailure(Throwable cause) {
				Logger.error(TAG, cause);
			}
		}).execute();
	}

	/**
	 * Channels show the error unless their id matches a locked title, and programs are looked up
	 * so their channel can be checked. Any other content type shows nothing, and currentPlayConfig
	 * must not be null.
	 */
	private void handleStreamError(Throwable error) {
		if (currentPlayConfig.getContentType() == MediaType2.CHANNEL && !ParentalControl.matchesLockedTitle(currentPlayConfig.getContentId())) {
			handlePlayerError(error);
		} else if (currentPlayConfig.getContentType() == MediaType2.PROGRAM) {
			showProgramInfo(currentPlayConfig.getContentId(), error);
		}
	}

	/**
	 * Loads the program in the background and shows the error only when the program's channel id
	 * does not match a locked title; a failed lookup shows nothing.
	 */
	private void showProgramInfo(final String programId, final Throwable error) {
		new BackgroundTask<>(() -> fetchEpg(programId), new RestCallback<Program>() {

			@Override
			public void onSuccess(Program result) {
				onProgramLoaded(result);
			}

			public void onProgramLoaded(Program program) {
				if (!ParentalControl.matchesLockedTitle(program.getChannelId())) {
					handlePlayerError(error);
				}
			}

			@Override
			public void onFailure(Throwable cause) {

			}
		}).execute();
	}

	/**
	 * Static helper called by the background lambda in showProgramInfo.
	 */
	private static Program fetchEpg(String programId) throws Exception {
		return EpgManager.getInstance().getProgram(programId);
	}

	/**
	 * This wrapper and the two below each pass the cause unchanged to handlePlayerError, which
	 * tells the causes apart by exception type.
	 */
	private void handlePlayoutOnMobile(Throwable cause) {
		handlePlayerError(cause);
	}

	private void handleProgramBarred(Throwable cause) {
		handlePlayerError(cause);
	}

	private void handleNotPurchased(Throwable cause) {
		handlePlayerError(cause);
	}

	/**
	 * Removing the listener as well as hiding the box stops a stale purchase or unlock action from
	 * firing through handleKeyDown's callOnClick.
	 */
	private void resetErrorState() {
		unlockHolder.setVisibility(View.GONE);
		unlockHolder.setOnClickListener(null);
	}

	/**
	 * Reason 0 offers a purchase and reason 1 a parental unlock. On unsupported builds the icon
	 * shows the remote shortcut and the box is not focusable, so it is reached through
	 * handleKeyDown instead.
	 */
	private void setUnlockButton(int reason, final String contentId, final MediaType2 type) {
		switch (reason) {
		case 0: // purchase enabled
			if (DeviceUtils.isUnsupportedBuild()) {
				ThemeHelper.applyTheme(unlockIcon, ThemeConfig.create().setBackgroundResId(R.drawable.remote_shortcut_green));
			} else {
				ThemeHelper.applyTheme(unlockIcon, ThemeConfig.create().setBackgroundResId(R.drawable.icon_purchase));
			}
			ThemeHelper
					.applyTheme(
							unlockText,
							ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_xxl)
									.setTextFromKey(TextKey.BEETV_CONTENT_OPTION_PURCHASE));
			if (ContentOptionsProvider.getInstance().isAvailable()) {
				// After a completed purchase, currentPlayConfig is played again. The content type
				// picks the channel or program purchase dialog, and any other type opens nothing.
				unlockHolder.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PurchaseListener listener = new PurchaseListener() {

							@Override
							public void onPurchaseComplete() {
								play(currentPlayConfig);
							}
						};
						switch (type) {
						case CHANNEL:
							PurchaseDialogLauncher.showChannelPurchase(contentId, listener, getActivity());
							break;
						case PROGRAM:
							PurchaseDialogLauncher.showProgramPurchase(contentId, listener, getActivity());
							break;
						default:
							break;
						}

					}
				});
				unlockHolder.setVisibility(View.VISIBLE);
				unlockHolder.setClickable(true);
				unlockHolder.setFocusable(!DeviceUtils.isUnsupportedBuild());
				unlockHolder.setFocusableInTouchMode(!DeviceUtils.isUnsupportedBuild());
			} else {
				resetErrorState();
			}
			break;
		case 1: // parental unlock
			if (DeviceUtils.isUnsupportedBuild()) {
				ThemeHelper.applyTheme(unlockIcon, ThemeConfig.create().setBackgroundResId(R.drawable.remote_shortcut_green));
			} else {
				ThemeHelper.applyTheme(unlockIcon, ThemeConfig.create().setBackgroundResId(R.drawable.content_locked_icon_enabled));
			}
			ThemeHelper.applyTheme(
					unlockText,
					ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_xxl)
							.setTextFromKey(TextKey.BEETV_PARENTAL_UNLOCK_OPTION));
			// A successful unlock hides the error and replays currentPlayConfig; cancelling leaves
			// the error on screen.
			unlockHolder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ParentalLockDialog.show(new ParentalLockDialog.ParentalLockListener() {

						@Override
						public void onUnlocked() {
							errorDisplay.setVisibility(View.INVISIBLE);
							play(currentPlayConfig);
						}

						@Override
						public void onCancelled() {
						}
					}, getActivity());
				}
			});
			unlockHolder.setClickable(true);
			unlockHolder.setFocusable(!DeviceUtils.isUnsupportedBuild());
			unlockHolder.setFocusableInTouchMode(!DeviceUtils.isUnsupportedBuild());
			break;
		}

		// Shared final step for both reasons.
		unlockHolder.setVisibility(View.VISIBLE);
	}

	/**
	 * Chooses the overlay class from the content type, creating and swapping it only when the
	 * current overlay is of the wrong kind, and then hands it the config. Channels need a
	 * background lookup to tell mosaic channels from others, while every other type is handled
	 * synchronously.
	 */
	private synchronized void changeVideoInfo(PlayConfig playConfig, boolean refresh) {
		if (playConfig == null) {
			Logger.error(TAG, "cannot change video info since there is no play config !");
			return;
		}

		if (videoInfoView != null) {
			videoInfoView.onAfterSetup();
		}
		// Only a foreground start hides the dashboard; STB_BACKGROUND starts leave it in place.
		if (playConfig.getType() != PlayConfig.StartMode.STB_BACKGROUND) {
			mainActivity.hideDashboard();
		}
		// While content is being cast, the local surface is not made visible.
		if (videoPlaceholder.getVisibility() != View.VISIBLE && !isFlingShown()) {
			videoPlaceholder.setVisibility(View.VISIBLE);
		}

		if (playConfig.getContentType() == MediaType2.CHANNEL) {
			new BackgroundTask<>(new Task() {
				public Object run() throws Exception {
					return fetchUserChannel();
				}

				public UserChannel fetchUserChannel() throws Exception {
					return ChannelManagerImpl.getInstance().getChannel(playConfig.getContentId());
				}

			}, new RestCallback<UserChannel>() {

				@Override
				public void onSuccess(UserChannel result) {
					onChannelLoaded(result);
				}

				public void onChannelLoaded(UserChannel channel) {
					if (channel != null) {
						if (channel.getType() == ChannelType2.MOSAIC) {
							// Swaps to a mosaic overlay unless the current overlay is a
							// MosaicInfoOverlay that is not also a LiveInfoOverlayFragment. A null
							// overlay also causes a swap, because instanceof is false for null.
							if (!(videoInfoView instanceof MosaicInfoOverlay) || videoInfoView instanceof LiveInfoOverlayFragment) {
								if (videoInfoView != null) {
									videoInfoView.unregisterEvents();
								}
								MosaicInfoOverlay mosaic = new MosaicInfoOverlay();
								changeVideoInfoFragment(mosaic);
								if (!DeviceUtils.isUnsupportedBuild() && videoInfoView != null) {
									videoInfoView.setFlingControls(flingControlsView);
								}
							}
						} else {
							// The reverse case: swaps to a live overlay unless the current one is
							// a LiveInfoOverlayFragment and not a MosaicInfoOverlay.
							if ((videoInfoView instanceof MosaicInfoOverlay) || !(videoInfoView instanceof LiveInfoOverlayFragment)) {
								if (videoInfoView != null) {
									videoInfoView.unregisterEvents();
								}
								LiveInfoOverlayFragment liveInfoFragment = new LiveInfoOverlayFragment();
								changeVideoInfoFragment(liveInfoFragment);
								if (!DeviceUtils.isUnsupportedBuild() && videoInfoView != null) {
									videoInfoView.setFlingControls(flingControlsView);
								}
							}
						}

						// refresh is true only when the call comes from onDashboardHidden, so an
						// overlay rebuilt there also gets its content refreshed.
						if (videoInfoView != null) {
							videoInfoView.playContent(playConfig);
							if (refresh) {
								videoInfoView.refreshContent();
							}
							// Audio channels have no picture, so after a 2500 ms delay on the main
							// looper the loading indicator is removed and the channel poster is
							// loaded into liveInfoBackground, which the image callback makes
							// visible.
							if (channel.getType().equals(ChannelType2.AUDIO)) {
								final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
								handler.postDelayed(new Runnable() {

									@Override
									public void run() {
										setLoadingVisible(false);
										channel.loadPoster(liveInfoBackground, new ImageCallback() {

											@Override
											public void onLoaded(BitmapDrawable image, ImageView view) {
												view.setVisibility(View.VISIBLE);
												view.setImageDrawable(image);
											}
										});
									}
								}, 2500);
							}
						} else {
							currentPlayConfig = playConfig;
						}
					}
				}

				// If the channel lookup fails or returns null, the overlay stays as it was and
				// playContent is not called on it.
				@Override
				public void onFailure(Throwable cause) {

				}
			}).execute();

		} else {
			// Movies and trailers share MovieInfoOverlay, programs use the live overlay and
			// recordings use RecordingInfoOverlay. Any other type keeps whatever overlay is
			// present.
			if (playConfig.getContentType() == MediaType2.MOVIE) {
				if (!(videoInfoView instanceof MovieInfoOverlay)) {
					if (videoInfoView != null) {
						videoInfoView.unregisterEvents();
					}
					MovieInfoOverlay movie = new MovieInfoOverlay();
					changeVideoInfoFragment(movie);
					if (!DeviceUtils.isUnsupportedBuild() && videoInfoView != null) {
						videoInfoView.setFlingControls(flingControlsView);
					}
				}
			} else if (playConfig.getContentType() == MediaType2.MOVIE_TRAILER) {
				if (!(videoInfoView instanceof MovieInfoOverlay)) {
					if (videoInfoView != null) {
						videoInfoView.unregisterEvents();
					}
					MovieInfoOverlay movie = new MovieInfoOverlay();
					changeVideoInfoFragment(movie);
					if (!DeviceUtils.isUnsupportedBuild() && videoInfoView != null) {
						videoInfoView.setFlingControls(flingControlsView);
					}
				}
			} else if (playConfig.getContentType() == MediaType2.PROGRAM) {
				if (!(videoInfoView instanceof LiveInfoOverlayFragment)) {
					if (videoInfoView != null) {
						videoInfoView.unregisterEvents();
					}
					LiveInfoOverlayFragment programFragment = new LiveInfoOverlayFragment();
					changeVideoInfoFragment(programFragment);
					if (!DeviceUtils.isUnsupportedBuild() && videoInfoView != null) {
						videoInfoView.setFlingControls(flingControlsView);
					}
				}
			} else if (playConfig.getContentType() == MediaType2.RECORDING) {
				if (!(videoInfoView instanceof RecordingInfoOverlay)) {
					if (videoInfoView != null) {
						videoInfoView.unregisterEvents();
					}
					RecordingInfoOverlay recording = new RecordingInfoOverlay();
					changeVideoInfoFragment(recording);
					if (!DeviceUtils.isUnsupportedBuild() && videoInfoView != null) {
						videoInfoView.setFlingControls(flingControlsView);
					}
				}
			}

			// With no overlay, for example one dropped by play() with a content type not matched
			// above, only the config is recorded.
			if (videoInfoView != null) {
				videoInfoView.playContent(playConfig);
			} else {
				currentPlayConfig = playConfig;
			}
		}
	}

	/**
	 * Gates playback. resetPlayer clears it, and every play() sets it again; playContent skips
	 * starting while it is false, and streamCallback suspends a stream that finishes loading after
	 * it was cleared.
	 */
	private boolean autoPlay = true;

	/**
	 * For example, calling resetPlayer while playMedia is still loading makes onFetched call
	 * suspend() once the stream arrives.
	 */
	public void resetPlayer() {
		autoPlay = false;
	}

	/**
	 * Forwards status and error events. The parental and barred events start background re-checks,
	 * and the purchase event becomes a ContentNotPurchasedException.
	 */
	@Override
	public void onEventReceived(ManagerEvent manager, Event e) {
		if (manager == ManagerEvent.PLAYER_STATUS_CHANGED) {
			handlePlayerStatus((PlayerStatusChangedEvent) e);
		} else if (manager == ManagerEvent.PLAYER_ERROR) {
			PlayerErrorEvent playerErrorEvent = (PlayerErrorEvent) e;
			final Throwable throwable = playerErrorEvent.getThrowable();
			handlePlayerError(throwable);
		} else if (manager == ManagerEvent.PARENTAL_LOCKED) {
			// Only a HARD lock starts the re-check, and only when content has been requested.
			if (((ParentalLockEvent) e).getType() == ParentalLockEvent.LockType.HARD && currentPlayConfig != null) {
				unlockParentalAndReplay();
			}
		} else if (manager == ManagerEvent.PARENTAL_UNLOCKED) {
			unlockParentalAndReplay();
		} else if (manager == ManagerEvent.PARENTAL_PROGRAM_SHOWN) {
			if (currentPlayConfig != null) {
				unlockParentalAndReplay();
			}
		} else if (manager == ManagerEvent.BARRED_PROGRAM_SHOWN) {
			if (currentPlayConfig != null) {
				checkBarredProgram();
			}
		} else if (manager == ManagerEvent.PURCHASE_RESTRICTED_PROGRAM_SHOWN) {
			// The event's product, id (converted to a String) and type are wrapped in an exception
			// so that handlePlayerError takes its purchase branch.
			final PurchaseRestrictedProgramShownEvent purchaseEvent = (PurchaseRestrictedProgramShownEvent) e;
			final Throwable throwable = new ContentNotPurchasedException(purchaseEvent.getProduct(), String.valueOf(purchaseEvent.getContentId()), purchaseEvent
					.getContentType(), "ContentNotPurchasedException");

			handleNotPurchased(throwable);
		}
	}

	// lock might have been removed so lets replay the current media
	private void unlockParentalAndReplay() {
		// checkParentalLock throws when the content is still locked. On success the error is
		// hidden and the content replays in the background. A ContentParentallyLockedException
		// goes to handleStreamError, and any other failure is ignored. currentPlayConfig is read
		// when the task runs, not when it is created.
		new BackgroundTask<Boolean>(new Task<Boolean>() {

			@Override
			public Boolean run() throws Exception {
				return checkLock();
			}

			public Boolean checkLock() throws Exception {
				ContentOptionsProvider.getInstance().checkParentalLock(new ContentRequest(currentPlayConfig.getContentId(), currentPlayConfig.getContentType()));
				return true;
			}

		}, new RestCallback<Boolean>() {

			@Override
			public void onSuccess(Boolean result) {
				onLockChecked(result);
			}

			public void onLockChecked(Boolean result) {
				errorDisplay.setVisibility(View.INVISIBLE);
				replayInBackground();
			}

			@Override
			public void onFailure(Throwable cause) {
				if (cause instanceof ContentParentallyLockedException) {
					handleStreamError(cause);
				}
			}
		}).execute();
	}

	/**
	 * Changes the stored config itself to STB_BACKGROUND, so changeVideoInfo leaves the dashboard
	 * up. While the dashboard is shown, play() drops the overlay, and later restorePlayback calls
	 * keep this start mode.
	 */
	private void replayInBackground() {
		final PlayConfig playConfig = currentPlayConfig;
		playConfig.setType(PlayConfig.StartMode.STB_BACKGROUND);

		play(playConfig);
	}

	// shows the barred notice when the current program turns out to be barred
	private void checkBarredProgram() {
		// checkProgramBarred throws ProgramBarredException for a barred program. A successful
		// check does nothing, and other failures are not handled here.
		new BackgroundTask<Boolean>(new Task<Boolean>() {

			@Override
			public Boolean run() throws Exception {
				return checkBarred();
			}

			public Boolean checkBarred() throws Exception {
				ContentOptionsProvider.getInstance().checkProgramBarred(currentPlayConfig.getContentId(), currentPlayConfig.getContentType());
				return true;
			}

		}, new RestCallback<Boolean>() {

			@Override
			public void onSuccess(Boolean result) {
				onBarredChecked(result);
			}

			@Override
			public void onFailure(Throwable cause) {
				if (cause instanceof ProgramBarredException) {
					handleProgramBarred(cause);
				}
			}

			public void onBarredChecked(Boolean result) {
			}

		}).execute();
	}

	/**
	 * Channel configs first add the channel to their category, and timeshifted programs first
	 * require a recording for the program id; playContent runs only after that step succeeds. Any
	 * other config plays directly.
	 */
	private void checkAndPlay(final PlayConfig playConfig) {
		if (playConfig instanceof ChannelPlayConfig) {
			final ChannelPlayConfig categoryChannel = (ChannelPlayConfig) playConfig;
			new BackgroundTask<>(new Task() {

				@Override
				public Object run() throws Exception {
					return addToCategory();
				}

				public Boolean addToCategory() throws Exception {
					ChannelManagerImpl.getInstance().addChannelToCategory(categoryChannel.getContentId(), categoryChannel.getCategoryId());
					return true;
				}

			}, new RestCallback<Boolean>() {

				@Override
				public void onSuccess(Boolean result) {
					onCategoryAdded(result);
				}

				public void onCategoryAdded(Boolean result) {
					if (result) {
						playContent(playConfig);
					}
				}
			}).execute();
		} else if (playConfig instanceof TimeshiftedProgramPlayConfig) {
			new BackgroundTask<Boolean>(new Task<Boolean>() {

				@Override
				public Boolean run() throws Exception {
					return programExists();
				}

				public Boolean programExists() throws Exception {
					return ContentManager.getInstance().getRecordingForProgram(playConfig.getContentId()) != null;
				}

			}, new RestCallback<Boolean>() {

				@Override
				public void onSuccess(Boolean result) {
					onProgramChecked(result);
				}

				public void onProgramChecked(Boolean result) {
					// False, meaning no recording exists for the program id, leaves the content
					// unplayed.
					if (result) {
						playContent(playConfig);
					}
				}

			}).execute();

		} else {
			playContent(playConfig);
		}

	}

	/**
	 * Stores the config, then either casts it when fling controls are shown or starts local
	 * playback.
	 */
	private void playContent(final PlayConfig playConfig) {
		currentPlayConfig = playConfig;

		// The config is still recorded when autoPlay is off, so a later restorePlayback() or unlock
		// can start it.
		if (!autoPlay) {
			return;
		}

		Logger.debug(TAG, "Trying to play content " + playConfig);

		// While casting, the local spinner is hidden. No cast happens when the content id equals
		// the value CastManager reports as its current device id.
		if (isFlingShown()) {
			setLoadingVisible(false);

			if (playConfig.getContentId().equals(CastManager.getInstance().getCurrentDeviceId())) {
				return;
			}

			Long categoryId = null;
			if (playConfig instanceof ChannelPlayConfig) {
				categoryId = ((ChannelPlayConfig) playConfig).getCategoryId();
			}
			final Long categoryIdWrapper = categoryId;
			new BackgroundTask<>(new Task<String>() {

				@Override
				public String run() throws Exception {
					return checkPlayback();
				}

				// Each restriction exception is mapped to its localized message, and null means
				// playback is allowed. Exceptions not caught here fail the task, and no failure
				// handler is defined for them in this callback.
				public String checkPlayback() {
					try {
						ContentOptionsProvider.getInstance().verifyPlayback(new ContentRequest(playConfig.getContentId(), playConfig.getContentType()));
					} catch (ContentNotPurchasedException e) {
						return LocalizationManager.getInstance().get(TextKey.BEETV_VIDEO_PLAYBACK_FAILED_CONTENT_PURCHASE_STATUS_PURCHASABLE, String.class);
					} catch (ProgramBarredException e) {
						return LocalizationManager.getInstance().get(TextKey.BEETV_PROGRAM_BARRED_NOTIFICATION_TEXT, String.class);
					} catch (ContentParentallyLockedException e) {
						return LocalizationManager.getInstance().get(TextKey.BEETV_PARENTAL_LOCK_CHANNEL_TITLE, String.class);
					} catch (PlayoutOnMobileNetworkException e) {
						return LocalizationManager.getInstance().get(TextKey.BEETV_USER_NOTIFICATION_VIDEO_PLAYOUT_ENABLED_ON_WIFI_ONLY, String.class);
					}
					return null;
				}

			}, new RestCallback<String>() {

				@Override
				public void onSuccess(String result) {
					onPlaybackChecked(result);
				}

				// Allowed content is flung with the category id, which is null for configs that
				// are not channel configs. A refusal is shown as a toast, but only while the
				// fragment is attached.
				public void onPlaybackChecked(String result) {
					if (result == null) {
						CastManager.getInstance().flingContentToChromecast(new ContentRequest(playConfig.getContentId(), playConfig.getContentType()), null,
								categoryIdWrapper);
					} else if (getActivity() != null) {
						Toast.makeText(getActivity().getApplicationContext(), result, Toast.LENGTH_SHORT).show();
					}
				}
			}).execute();
		} else {
			// Movie configs carry title, season, episode and track data, so they use a
			// ResourcedContentRequest; all configs pass their jump-to time.
			if (playConfig instanceof MoviePlayConfig) {
				final MoviePlayConfig movieConfig = (MoviePlayConfig) playConfig;
				playMedia(new ResourcedContentRequest(movieConfig.getContentType(), movieConfig.getTitle(), movieConfig.getContentId(), movieConfig
						.getSeasonNumber(), movieConfig.getEpisodeNumber(), movieConfig.getTracks()), movieConfig.getJumpToTime());

			} else {
				playMedia(new ContentRequest(playConfig.getContentId(), playConfig.getContentType()), playConfig.getJumpToTime());
			}
		}
	}

	private void playMedia(final ContentRequest request, final Long jumpTo) {
		new BackgroundTask<>(new Task<Boolean>() {

			@Override
			public Boolean run() throws Exception {
				return startPlayback();
			}

			public Boolean startPlayback() throws ContentNotPurchasedException, PlayerPlayCommandException, ProgramBarredException, PlayoutOnMobileNetworkException,
					ContentParentallyLockedException {
				// Parental unlock state is cleared, unless the media type is live, before the
				// player starts the content.
				ParentalControl.clearUnlessLiveMedia(request.getType());
				MediaPlayerManager.getInstance().playContentAt(request, jumpTo);
				return true;
			}
		}, streamCallback).execute();
	}

	/**
	 * One callback shared by every playMedia call. Parental lock failures go through
	 * handleStreamError, which can suppress the message, and every other failure reaches
	 * handlePlayerError.
	 */
	private final RestCallback<Boolean> streamCallback = new RestCallback<Boolean>() {

		@Override
		public void onSuccess(Boolean result) {
			onFetched(result);
		}

		// autoPlay may have been cleared while the stream was loading; in that case the player is
		// suspended instead of being left playing.
		public void onFetched(Boolean result) {
			if (!autoPlay) {
				MediaPlayerManager.getInstance().suspend();
			} else {
				Logger.debug(TAG, "VIDEO: Fetched stream with success = " + result);
			}
		}

		@Override
		public void onFailure(Throwable cause) {
			if (cause instanceof ContentNotPurchasedException) {
				handleNotPurchased(cause);
			} else if (cause instanceof ContentParentallyLockedException) {
				handleStreamError(cause);
			} else if (cause instanceof ProgramBarredException) {
				handleProgramBarred(cause);
			} else if (cause instanceof PlayoutOnMobileNetworkException) {
				handlePlayoutOnMobile(cause);
			} else {
				handlePlayerError(cause);
			}
		}
	};

	/**
	 * Hides the local video and error state, then shows the fling controls and, if the info bar is
	 * hidden, forces it open in MANUAL mode.
	 */
	public void hideAll() {
		videoPlaceholder.setVisibility(View.INVISIBLE);
		errorDisplay.setVisibility(View.INVISIBLE);
		setLoadingVisible(false);
		if (flingControlsView != null) {
			flingControlsView.showControls();
		}
		if (videoInfoView != null && videoInfoView.infoBarState == PlayerControlsFragment.InfoBarState.NOT_VISIBLE) {
			videoInfoView.showInfoBar(PlayerControlsFragment.InfoBarShowMode.MANUAL);
		}
	}

	/**
	 * MainActivity does not restart playback on resume while the content plays on a Cast device.
	 */
	public boolean shouldSkipResume() {
		return isFlingShown();
	}

	/**
	 * View.isShown is true only when the view and all of its ancestors are visible and attached to
	 * a window; it is false when fling controls were never set up.
	 */
	public boolean isFlingShown() {
		if (flingControlsView != null) {
			return flingControlsView.isShown();
		}
		return false;
	}

	/**
	 * Records the config and updates the overlay without starting playback, notifying the switch
	 * checker or changing autoPlay.
	 */
	public void setPlayConfig(PlayConfig playConfig) {
		currentPlayConfig = playConfig;
		changeVideoInfo(playConfig, false);
	}

	/**
	 * Updates the cast progress only while fling controls are on screen and the event reports a
	 * positive duration. Channels look up the next program by the event title, programs look up
	 * the program by title, and other media use the position directly.
	 */
	@Override
	public void onPlaybackChanged(final tv.fenlebex.library.managers.device.api.PlaybackState event) {
		if (flingControlsView != null && flingControlsView.isShown() && event.getDuration() > 0) {
			// Update progress bar for fling
			if (event.getMediaType() == MediaType2.CHANNEL || event.getMediaType() == MediaType2.PROGRAM) {
				if (event.getMediaType() == MediaType2.CHANNEL) {
					new BackgroundTask<>(new Task<Program>() {

						@Override
						public Program run() throws Exception {
							return fetchNextProgram();
						}

						public Program fetchNextProgram() throws Exception {
							return EpgManager.getInstance().getNextProgram(event.getTitle());
						}
					}, new RestCallback<Program>() {

						@Override
						public void onSuccess(Program result) {
							onProgramLoaded(result);
						}

						public void onProgramLoaded(Program result) {
							updateProgress(result, event);
						}

						@Override
						public void onFailure(Throwable cause) {
							Logger.error(TAG, cause);
						}
					}).execute();
				} else {
					new BackgroundTask<>(new Task<Program>() {

						@Override
						public Program run() throws Exception {
							return fetchProgram();
						}

						public Program fetchProgram() throws Exception {
							return EpgManager.getInstance().getProgram(event.getTitle());
						}
					}, new RestCallback<Program>() {

						@Override
						public void onSuccess(Program result) {
							onProgramLoaded(result);
						}

						public void onProgramLoaded(Program result) {
							updateProgress(result, event);
						}

						@Override
						public void onFailure(Throwable cause) {
							Logger.error(TAG, cause);
						}
					}).execute();
				}
			} else {
				// The position is converted from milliseconds to whole seconds, rounding down; for
				// example, 90500 ms becomes 90 and is passed as both progress and end.
				long posSeconds = TimeUnit.MILLISECONDS.toSeconds(event.getPosition());

				setProgress(event.getDuration(), posSeconds, posSeconds, event.getTitle(), null);
			}
		}
	}

	/**
	 * Works out progress from the program's start and end times. Airing programs and channels
	 * count from the start until now, and finished programs count their full length. The event
	 * duration is lowered to the watched seconds when that number is smaller.
	 */
	private void updateProgress(Program p, tv.fenlebex.library.managers.device.api.PlaybackState event) {
		if (p != null) {
			long time = p.getStartMillis();
			long length = p.getEndMillis() - time;

			long duration = event.getDuration();
			long watched = 0;

			// Example: a one-hour program that started 15 minutes ago gives a length of 3,600,000
			// ms, watchedSeconds of 900 and lengthSeconds of 3600.
			if (event.getMediaType() == MediaType2.CHANNEL || p.isAiring()) {
				watched = System.currentTimeMillis() - time;
			} else {
				watched = length;
			}

			long watchedSeconds = TimeUnit.MILLISECONDS.toSeconds(watched);
			long lengthSeconds = TimeUnit.MILLISECONDS.toSeconds(length);

			// The duration is compared with a number of seconds. Continuing the example, an event
			// duration of 1200 becomes 900. For a finished program, watched equals length, so a
			// duration of 5000 becomes 3600.
			if (watchedSeconds < duration) {
				duration = watchedSeconds;
			}

			// Channels report (watched, watched, length), airing programs (duration, watched,
			// length) and finished programs (duration, length, length); a null program reports
			// nothing.
			if (event.getMediaType() == MediaType2.CHANNEL) {
				setProgress(watchedSeconds, watchedSeconds, lengthSeconds, event.getTitle(), p.getProgramId());
			} else if (p.isAiring()) {
				setProgress(duration, watchedSeconds, lengthSeconds, event.getTitle(), p.getProgramId());
			} else {
				setProgress(duration, lengthSeconds, lengthSeconds, event.getTitle(), p.getProgramId());
			}
		}
	}

	/**
	 * Progress is dropped while there is no overlay.
	 */
	private void setProgress(Long duration, Long progress, Long end, String title, String programId) {
		if (videoInfoView != null) {
			videoInfoView.postProgress(duration, progress, end, title, programId);
		}
	}

	/**
	 * Returns early without an overlay. Connecting and connected states change nothing, and
	 * DISCONNECTED posts a hideInfoBar call to the calling thread's looper, as new Handler() uses
	 * the current thread's looper.
	 */
	@Override
	public void onStatusChanged(ConnectionState state) {
		Logger.debug(TAG, "Device state: " + state);
		if (videoInfoView == null) {
			return;
		}
		switch (state) {
		case CONNECTING:
		case CONNECTED:
		case CONNECTED_IDLE:
			break;
		case DISCONNECTED:
			new android.os.Handler().post(new Runnable() {

				@Override
				public void run() {
					videoInfoView.hideInfoBar();
				}
			});

			break;
		case PAUSED:
			videoInfoView.onPlayerStatusChanged(PlaybackState.PAUSED);
			break;
		// PLAYING has no break, so after updating the overlay it continues into default, which
		// posts a runnable that opens the info bar if it is hidden.
		case PLAYING:
			videoInfoView.onPlayerStatusChanged(PlaybackState.PLAYING);
		default:
			new android.os.Handler().post(new Runnable() {

				@Override
				public void run() {
					if (videoInfoView.infoBarState == PlayerControlsFragment.InfoBarState.NOT_VISIBLE) {
						videoInfoView.showInfoBar(PlayerControlsFragment.InfoBarShowMode.MANUAL);
					}
				}
			});
			break;
		}
	}

	/**
	 * Sends the touch to the error display, so its unlock box can react, and returns whether it
	 * was consumed.
	 */
	public boolean dispatchTouch(MotionEvent ev) {
		return errorDisplay.dispatchTouchEvent(ev);
	}

	/**
	 * True while the player, not the dashboard, is in front.
	 */
	public boolean isPlayerDashboard() {
		return mainActivity != null && !mainActivity.isDashboardShown();
	}

	/**
	 * Reads the state of the global player manager, which reflects whatever the shared player is
	 * doing, not only content started here.
	 */
	public boolean isPlaying() {
		return MediaPlayerManager.getInstance().getState() == PlaybackState.PLAYING;
	}

	/**
	 * False before onCreateView has run, when unlockHolder is still null.
	 */
	public boolean isUnlockVisible() {
		return unlockHolder != null && unlockHolder.getVisibility() == View.VISIBLE;
	}
}
