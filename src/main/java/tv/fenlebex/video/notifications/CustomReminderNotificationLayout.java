/*
 * Shows a focusable list of programme reminders that appear as each alert time arrives, and lets
 * the user confirm one to tune to its channel or dismiss it. loadReminders builds ReminderItem
 * pairs of program and channel off the main thread. On success it rebuilds visibleReminders and
 * uses the shared Handler to schedule when each item is shown, re-alerted and dropped.
 * ReminderAdapter reads visibleReminders directly, so every change to that list is followed by
 * notifyDataSetChanged. setNotificationCallback must be called before reminders load, because
 * adding or removing items calls the callback without a null check. subscribeEvents starts the
 * cycle and cancelPending stops events and timers.
 */
package tv.fenlebex.video.notifications;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.channel.ChannelManager;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.json.Reminder;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.impl.EpgManagerImpl;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.swipelistview.SwipeListView;
import tv.fenlebex.utils.swipelistview.SwipeListViewListener;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.playback.PlayConfig.StartMode;
import tv.fasternet.stb.R;

public class CustomReminderNotificationLayout extends LinearLayout implements View.OnKeyListener,
		View.OnLayoutChangeListener, EventListener, NotificationPanel {

	/**
	 * Adapter over the outer visibleReminders list; it holds no copy, so the outer code refreshes
	 * it after each add or remove.
	 */
	private class ReminderAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public ReminderAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return visibleReminders.size();
		}

		@Override
		public Object getItem(int i) {
			return getReminder(i);
		}

		@Override
		public long getItemId(int i) {
			// The id is just the position, so ids shift when earlier rows are removed.
			return i;
		}

		/**
		 * Get Reminder item.
		 * 
		 * @param position
		 *            - position of the item
		 * @return Reminder item.
		 */
		public ReminderItem getReminder(int position) {
			return visibleReminders.get(position);
		}

		@Override
		public View getView(int i, View convertView, ViewGroup group) {
			// A single reminder gets the large layout with a program image; two or more get
			// compact rows.
			final boolean isLargeSingle = getCount() == 1;

			// A recycled row whose holder type doesn't match the current mode is dropped and
			// re-inflated, e.g. when the count falls from 2 to 1 a small row can't serve as the
			// large layout.
			if (convertView != null) {
				final ReminderHolder tag = (ReminderHolder) convertView.getTag();
				if ((isLargeSingle && !(tag instanceof LargeReminderHolder))
						|| (!isLargeSingle && tag instanceof LargeReminderHolder)) {
					convertView = null;
				}
			}

			if (convertView == null) {
				final int layoutId = isLargeSingle ? R.layout.layout_item_custom_reminder_large_program
						: R.layout.layout_item_custom_reminder_small_program;

				convertView = inflater.inflate(layoutId, group, false);
				final ReminderHolder holder;
				if (isLargeSingle) {
					final LargeReminderHolder largeHolder = new LargeReminderHolder();
					holder = largeHolder;
					largeHolder.programImage = (ImageView) convertView
							.findViewById(R.id.custom_reminder_program_image);
				} else {
					holder = new ReminderHolder();
				}

				holder.titleText = convertView.findViewById(R.id.custom_reminder_program_title);
				holder.startsText = convertView.findViewById(R.id.custom_reminder_starts_text);
				holder.channelIcon = convertView.findViewById(R.id.custom_reminder_channel_icon);

				// Title and starts text share the text colour; the starts text is also made bold.
				final ThemeConfig textColorConfig = ThemeConfig.create().setTextColorKey("color-text");
				ThemeHelper.applyTheme(holder.titleText, textColorConfig);
				ThemeHelper.applyTheme(holder.startsText, textColorConfig);
				ThemeHelper.applyTheme(holder.startsText, ThemeConfig.create().setTypeface(ThemeFontKey.BOLD));

				convertView.setTag(holder);
			}

			final ReminderItem item = getReminder(i);
			final ReminderHolder holder = (ReminderHolder) convertView.getTag();
			// The title is passed through parental-control masking with its program and channel
			// id.
			holder.titleText.setText(ParentalControl.maskTitle(item.epgItem.getTitle(), item.epgItem,
					item.epgItem.getChannelId()));

			final double tillStartedMillis = item.epgItem.getStartMillis() - DateUtils3.currentTimeMillis();
			// Minutes round up: 90 s ahead gives ceil(1.5) = 2, and 3 minutes past gives -3, shown
			// as "3 ago"; 30 s past gives 0, which falls into the started branch.
			long minutes = (long) Math.ceil(tillStartedMillis / 60000d);

			TextKey textKey = TextKey.BEETV_REMINDERS_STARTS_IN_X_MINUTES_ON_CHANNEL;
			if (minutes <= 0) {
				minutes = Math.abs(minutes);
				textKey = TextKey.BEETV_REMINDERS_STARTED_X_MINUTES_AGO_ON_CHANNEL;
			}

			String textTemplate = LocalizationManager.getInstance().translate(textKey.getKey());
			// The red span starts at this index, which is taken before any placeholder is
			// replaced, and it covers the length of the formatted minutes text.
			final int minuteIndex = textTemplate.indexOf("{#m}");

			// When the translation has no {#m} marker, the starts text is not set in this pass.
			if (minuteIndex >= 0) {
				// For example, 5 minutes becomes "5 " followed by the localized short minutes
				// unit.
				final String minutesString = String.format("%d %s", minutes, LocalizationManager.getInstance()
						.get(TextKey.BEETV_TIME_MINUTES_SHORT, String.class));

				textTemplate = textTemplate.replace("{#m}", minutesString);
				textTemplate = textTemplate.replace("{#c}", item.channel.getChannelName());

				final Spannable stxt = new SpannableStringBuilder(textTemplate);
				stxt.setSpan(new ForegroundColorSpan(Color.RED), minuteIndex,
						minuteIndex + minutesString.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				holder.startsText.setText(stxt);
			}

			// The channel icon loads asynchronously into this row's image view; the callback only
			// sets it when a view is passed back.
			item.channel.loadIcon(holder.channelIcon, new ImageCallback() {
				@Override
				public void onLoaded(final BitmapDrawable bitmap, final ImageView imageView) {
					if (imageView != null) {
						imageView.setImageDrawable(bitmap);
					}
				}
			});

			if (isLargeSingle) {
				final LargeReminderHolder largeHolder = (LargeReminderHolder) holder;
				// The program image is loaded only in the large single-reminder layout.
				item.epgItem.loadImage(largeHolder.programImage, new ImageCallback() {
					@Override
					public void onLoaded(final BitmapDrawable bitmap) {
						largeHolder.programImage.setImageDrawable(bitmap);
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * View lookups are cached on the row's tag; the holder's class also records which layout the
	 * row was inflated from.
	 */
	private class ReminderHolder {
		public ImageView channelIcon;
		public TextView startsText;
		public TextView titleText;
	}

	/**
	 * Reminder item.
	 */
	private class ReminderItem {
		public UserChannel channel;

		public Program epgItem;

		/**
		 * Constructor.
		 * 
		 * @param epgItem
		 *            - program
		 * @param channel
		 *            - channel
		 */
		private ReminderItem(final Program epgItem, final UserChannel channel) {
			this.epgItem = epgItem;
			this.channel = channel;
		}

		/**
		 * Item key.
		 * 
		 * @return - key
		 */
		public String getKey() {
			// Joins program id and channel id, e.g. program "P1" on channel "7" gives "P1_7";
			// delayed tasks capture this key rather than the item, so they can find a matching
			// entry in whatever list is current.
			return String.format("%s_%s", epgItem.getProgramId(), channel.getChannelId());
		}
	}

	/**
	 * Reminder layout holder with cover image.
	 */
	private class LargeReminderHolder extends ReminderHolder {
		public ImageView programImage;
	}

	public interface FocusLostListener {
		public void onFocusLost();
	}

	/**
	 * allReminders holds every loaded reminder and is replaced wholesale on each load, with null
	 * when none exist; visibleReminders holds the rows now listed.
	 */
	private List<ReminderItem> allReminders = new ArrayList<ReminderItem>();
	private List<ReminderItem> visibleReminders = new ArrayList<ReminderItem>();

	private SwipeListView reminderList;
	private ReminderAdapter reminderAdapter;

	/**
	 * All timed work goes through this one Handler, so removeCallbacksAndMessages(null) cancels
	 * every pending reminder, removal and refresh at once.
	 */
	private Handler handler = new Handler();

	private int autoHideSeconds;

	private FocusLostListener focusLostListener;

	private NotificationCallback notificationCallback;

	/**
	 * While true, each loaded reminder is added to the list immediately instead of waiting for its
	 * alert time; hide() clears it.
	 */
	private boolean suppressAlerts = false;

	// //////////////////////
	// /// Constructors /////
	// ////////////////////

	public CustomReminderNotificationLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomReminderNotificationLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomReminderNotificationLayout(final Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		final Resources resources = getContext().getResources();
		final int imageWidth = resources
				.getDimensionPixelSize(R.dimen.reminder_program_image_width);
		final int horizontalPadding = resources
				.getDimensionPixelSize(R.dimen.reminder_content_padding);

		final ViewGroup.LayoutParams params = getLayoutParams();
		// Width is the program image width plus padding on both sides, e.g. a 300 px image with 20
		// px padding gives 340 px; this needs layout params to exist on attach.
		params.width = imageWidth + (2 * horizontalPadding);
		setLayoutParams(params);
	}

	public void setFocusLostListener(final FocusLostListener listener) {
		this.focusLostListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Read once at inflate time; getAutoHideDelayMs turns it into milliseconds.
		autoHideSeconds = ConfigurationManagerImpl.getInstance().get(
				"local.CUSTOM_REMINDER_AUTO_HIDE_SEC",
				Integer.class);

		// Apply themes
		ThemeHelper.applyTheme(this, ThemeConfig.create().setBackgroundColorKey("color-player"));
		ThemeHelper.applyThemeToChild(this, R.id.custom_reminder_title_text, ThemeConfig.create()
				.setTextColorKey("color-text").setTextFromKey(TextKey.BEETV_REMINDERS_LIST_TITLE));
		ThemeHelper.applyThemeToChild(this, R.id.icon_reminder, ThemeConfig.create()
				.setImageResId(R.drawable.icon_reminder_activated));

		// draw a plain red dot on these builds, hide it otherwise
		final View redDot = findViewById(R.id.icon_red);
		// The same build check also gates the list key listener and the focus fix in show().
		if (DeviceUtils.isUnsupportedBuild()) {
			final ShapeDrawable shape = new ShapeDrawable(new OvalShape());
			shape.getPaint().setColor(Color.RED);

			ThemeHelper.setBackground(redDot, shape);
			redDot.setVisibility(View.VISIBLE);
		} else {
			redDot.setVisibility(View.GONE);
		}

		reminderList = findViewById(R.id.custom_notification_listview);
		reminderList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		reminderAdapter = new ReminderAdapter(getContext());

		reminderList.setSwipeListViewListener(new SwipeListViewListener() {

			@Override
			public void onChoiceChanged(final int position, final boolean selected) {
			}

			@Override
			public void onClickBackView(final int position, final boolean option) {
			}

			@Override
			public void onClickFrontView(final int position) {
				// A tap on a row's front view confirms that reminder.
				confirmReminder(position);
			}

			@Override
			public void onClosed(final int position) {
			}

			@Override
			public void onDismiss(final int[] dismissPositions) {
				// Positions are removed one at a time, and the adapter is refreshed once
				// afterwards.
				for (final int position : dismissPositions) {
					removeReminderAt(position);
				}

				reminderAdapter.notifyDataSetChanged();
			}

			@Override
			public void onListChanged() {
			}

			@Override
			public void onMove(final int position, final float x) {
			}

			@Override
			public void onOpened(final int position, final boolean toRight) {
			}

			@Override
			public void onStartOpen(final int position, final int action, final boolean right) {
			}
		});

		reminderList.setAdapter(reminderAdapter);

		if (DeviceUtils.isUnsupportedBuild()) {
			// Keys are handled by onKey on these builds only.
			reminderList.setOnKeyListener(this);
		}
	}

	/**
	 * Reminder confirmed @ position
	 * 
	 * @param position
	 *            - position
	 */
	private void confirmReminder(final int position) {
		Logger.info("CustomReminderNotificationLayout", "on reminder confirmed @ position " + position);

		// The item is removed first, which also deletes the stored reminder and may hide the
		// panel; tuning follows only when something was removed.
		final ReminderItem removedItem = removeReminderAt(position);
		reminderAdapter.notifyDataSetChanged();

		if (removedItem != null) {
			final String channelId = removedItem.channel.getChannelId();
			final Context context = getContext();

			// Playback is started only when the view's context is MainActivity.
			if ((context != null) && (context instanceof MainActivity)) {
				((MainActivity) context).playChannelById(channelId, StartMode.NORMAL);
			}
		}
	}

	/**
	 * Remove reminder at position.
	 * 
	 * @param position
	 *            - position
	 * @return - removed reminder, or null if there is none at that position
	 */
	private ReminderItem removeReminderAt(final int position) {
		// An out-of-range position, such as -1 when nothing is selected, is caught and yields null
		// with no other effect.
		try {
			final ReminderItem item = visibleReminders.get(position);
			final Program program = item.epgItem;
			visibleReminders.remove(position);

			// Deletes the stored reminder in the background with no result callback, after the
			// local list has already been updated.
			new BackgroundTask<Boolean>(new Task<Boolean>() {
				@Override
				public Boolean run() throws Exception {
					EpgManagerImpl.getInstance().removeReminder(program);
					return true;
				}
			}, null).execute();

			// Removing the last row hides the panel and tells the callback.
			if (visibleReminders.size() == 0) {
				hide();
				notificationCallback.onHidden();
			}

			return item;
		} catch (IndexOutOfBoundsException ex) {
			return null;
		}
	}

	// // EVENT HANDLING ///

	/**
	 * Register to event bus.
	 */
	public void subscribeEvents() {
		// Registers for reminder add and remove events, then does the first load.
		EventBus.getInstance().register(this, true, ManagerEvent.REMINDER_ADDED,
				ManagerEvent.REMINDER_REMOVED);

		loadReminders();
	}

	/**
	 * Reloads so that every reminder is listed straight away rather than at its alert time.
	 */
	public void suspend() {
		suppressAlerts = true;
		loadReminders();
	}

	/**
	 * Clears suppression, hides the panel and reloads, so upcoming reminders are scheduled again.
	 */
	public void resume() {
		suppressAlerts = false;
		hide();
		loadReminders();
	}

	private void loadReminders() {
		new BackgroundTask<List<ReminderItem>>(new Task<List<ReminderItem>>() {
			@Override
			public List<ReminderItem> run() throws Exception {
				final EpgManager epg = EpgManagerImpl.getInstance();
				final List<Reminder> reminders = epg.getReminders();

				// No reminders yields null; onSuccess then stores null in allReminders and leaves
				// the visible list empty.
				if ((reminders == null) || (reminders.size() == 0)) {
					return null;
				}

				final List<ReminderItem> reminderItems = new ArrayList<ReminderItem>();
				final ChannelManager channelManager = ChannelManagerImpl.getInstance();
				// Each stored reminder becomes one item with its program and channel looked up by
				// id.
				for (final Reminder reminder : reminders) {
					final Program program = epg.getProgram(reminder.getProgramId());
					final UserChannel channel = channelManager.getChannel(reminder.getChannelId());
					reminderItems.add(new ReminderItem(program, channel));
				}

				return reminderItems;
			}
		}, new RestCallback<List<ReminderItem>>() {
			@Override
			public void onSuccess(final List<ReminderItem> reminderItems) {
				CustomReminderNotificationLayout.this.allReminders = reminderItems;

				// Clears every pending task, including the refresh loop and earlier schedules, so
				// a reload doesn't stack duplicate timers.
				handler.removeCallbacksAndMessages(null);

				visibleReminders = new ArrayList<ReminderItem>();

				if (reminderItems != null && reminderItems.size() > 0) {
					for (final ReminderItem item : allReminders) {
						int offset = 0;
						try {
							// The user's reminder lead time in minutes; with no logged-in user it
							// stays 0.
							offset = UserManager.getInstance().getLoggedInUser().getAutoReminderTime();
						} catch (final NoUserLoggedInException e) {
							Logger.error("CustomReminderNotificationLayout", e.getMessage());
						}

						// Alert delay is start minus now minus the lead time: starting in 20 min
						// with a 5 min lead gives 15 min, so it is scheduled; starting in 3 min
						// gives -2 min, so it is added now.
						final long reminderTime = item.epgItem.getStartMillis() - DateUtils3.currentTimeMillis()
								- (offset * 60 * 1000);
						if (reminderTime >= 0 && !suppressAlerts) {
							scheduleReminder(item, reminderTime);
							scheduleRemoval(item);
						} else {
							addReminder(item, false);
							scheduleRemoval(item);
						}
					}

					// Starts a 10 s redraw loop so the minute counts stay current, but only when
					// reminders exist.
					handler.postDelayed(refreshRunnable, 1000 * 10);
				}

				reminderAdapter.notifyDataSetChanged();
			}
		}).execute();
	}

	/**
	 * Redraws the rows and reposts itself every 10 s until the handler is cleared.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			reminderList.invalidateViews();
			handler.postDelayed(refreshRunnable, 1000 * 10);
		}
	};

	/**
	 * When the delay ends, the key is looked up in the current allReminders, so a reload that
	 * replaced or dropped the item is respected.
	 */
	private void scheduleReminder(final ReminderItem item, final long delayMill) {
		final String key = item.getKey();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (allReminders != null) {
					final ReminderItem reminder = CollectionUtils.find(allReminders,
							new Predicate<ReminderItem>() {
								public boolean apply(final ReminderItem r) {
									return r.getKey().equals(key);
								}
							});

					if (reminder != null) {
						addReminder(reminder, false);
						reminderAdapter.notifyDataSetChanged();
					}
				}
			}
		}, delayMill);
	}

	/**
	 * With justRemove false, this shows the notification with the auto-hide delay and schedules
	 * two follow-up alert checks.
	 */
	private void addReminder(final ReminderItem reminder, final boolean justRemove) {
		final String key = reminder.getKey();

		visibleReminders.add(reminder);

		if (!justRemove) {
			notificationCallback.showNotification(0, getAutoHideDelayMs());

			// at program start, if it is still ahead
			final long delay = reminder.epgItem.getStartMillis() - DateUtils3.currentTimeMillis();
			if (delay > 0) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						removeReminderByKey(key);
					}
				}, delay);
			}

			// after the removal delay
			final long delay2 = computeRemovalDelay(reminder);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					removeReminderByKey(key);
				}
			}, delay2);
		}
	}

	/**
	 * The list is left unchanged; if the item is still listed, rows are redrawn and the
	 * notification is shown again.
	 */
	private void removeReminderByKey(final String key) {
		final boolean stillVisible = CollectionUtils.exists(visibleReminders,
				new Predicate<ReminderItem>() {
					public boolean apply(final ReminderItem r) {
						return r.getKey().equals(key);
					}
				});

		if (stillVisible) {
			reminderList.invalidateViews();
			notificationCallback.showNotification(0, getAutoHideDelayMs());
		}
	}

	private int getAutoHideDelayMs() {
		return autoHideSeconds * 1000;
	}

	/**
	 * Drops the item from the visible list after the removal delay plus the auto-hide delay; the
	 * stored reminder is not deleted and the panel is not hidden here.
	 */
	private void scheduleRemoval(final ReminderItem item) {
		final String key = item.getKey();
		// E.g. a start 10 min ahead with a 6 min lead gives 12 min; with a 15 s auto-hide the
		// total is 12 min 15 s.
		final long delay = computeRemovalDelay(item) + getAutoHideDelayMs();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final ReminderItem reminder = CollectionUtils.find(visibleReminders,
						new Predicate<ReminderItem>() {
							public boolean apply(final ReminderItem r) {
								return r.getKey().equals(key);
							}
						});

				if (reminder != null) {
					visibleReminders.remove(reminder);
					reminderAdapter.notifyDataSetChanged();
				}
			}
		}, delay);
	}

	private long computeRemovalDelay(final CustomReminderNotificationLayout.ReminderItem reminder) {
		int offset = 0;
		try {
			// Lead time in minutes, or 0 with no logged-in user.
			offset = UserManager.getInstance().getLoggedInUser().getAutoReminderTime();
		} catch (final NoUserLoggedInException e) {
			Logger.error("CustomReminderNotificationLayout", e.getMessage());
		}
		// start time plus a third of the reminder offset
		final long epgProgramStart = reminder.epgItem.getStartMillis() + (offset * 60 * 1000 / 3);

		// Times already past yield 1 ms, so the task runs almost at once.
		return Math.max(
				epgProgramStart - DateUtils3.currentTimeMillis(),
				1);
	}

	@Override
	public void cancelPending() {
		// Stops event delivery and cancels every scheduled task; the list contents stay as they
		// are.
		EventBus.getInstance().unregister(this, ManagerEvent.REMINDER_ADDED, ManagerEvent.REMINDER_REMOVED);
		handler.removeCallbacksAndMessages(null);
	}

	// //////////////////////////////////////////
	// ////// NotificationPanel //////////
	// ///////////////////////////////////

	@Override
	public void setNotificationCallback(final NotificationCallback callback) {
		this.notificationCallback = callback;
	}

	@Override
	public boolean canFocus() {
		return (visibleReminders != null) && (visibleReminders.size() > 0);
	}

	@Override
	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void show() {
		// Nothing is shown while no reminders are listed; on the special builds, the next list
		// layout re-establishes focus.
		if (canFocus()) {
			setVisibility(View.VISIBLE);
			if (DeviceUtils.isUnsupportedBuild()) {
				reminderList.addOnLayoutChangeListener(this);
			}
		}
	}

	@Override
	public void hide() {
		// INVISIBLE keeps the panel's space in the layout, and hiding also ends alert suppression.
		suppressAlerts = false;
		setVisibility(View.INVISIBLE);
	}

	// ////////////////////////////////////////////
	// ////// EVENT UPDATES //////////////
	// //////////////////////////////////////

	@Override
	public void onEventReceived(final ManagerEvent event, final Event paramObject) {
		// reload the reminder list when a reminder is added or removed
		if ((event == ManagerEvent.REMINDER_REMOVED) || (event == ManagerEvent.REMINDER_ADDED)) {
			loadReminders();
		}
	}

	// //////////////////////////////////////////////////
	// ////// LAYOUT CHANGES ///////////
	// ////////////////////////////////////////////////

	@Override
	public void onLayoutChange(final View v, final int left, final int top, final int right,
			final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
		// This is a one-shot listener that removes itself.
		reminderList.removeOnLayoutChangeListener(this);
		if (reminderList.getChildCount() > 0) {
			// Focus is cleared and then requested on the next message-loop pass, after the rows
			// exist.
			reminderList.clearFocus();

			reminderList.post(new Runnable() {
				@Override
				public void run() {
					reminderList.requestFocus();
				}
			});
		}
	}

	@Override
	public View getView(){
		return this;
	}

	// //////////////////////////////////////////
	// ////// KEYS HANDLING //////////////
	// ///////////////////////////////////////

	@Override
	public boolean onKey(final View v, final int originKey, final KeyEvent event) {
		// Only key-down events are handled; key-up events return false.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			final int key = RemoteKeyMap.translateKey(originKey);
			if ((key == KeyEvent.KEYCODE_ENTER) || (key == KeyEvent.KEYCODE_BACK)) {
				// This may be -1 with no selection, in which case the confirm or remove step does
				// nothing.
				final int position = reminderList.getSelectedItemPosition();

				if (key == KeyEvent.KEYCODE_ENTER) {
					if (focusLostListener != null) {
						focusLostListener.onFocusLost();
						// The listener fires once and is cleared; it must be set again to be
						// notified next time.
						focusLostListener = null;
					}

					confirmReminder(position);
				} else {
					if (focusLostListener != null) {
						focusLostListener.onFocusLost();
						focusLostListener = null;
					}

					removeReminderAt(position);
					reminderAdapter.notifyDataSetChanged();
				}

				return true;
			} else if (key == 2032) {
				// vendor key code from the remote key map
				hide();
				return true;
			} else if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
				final int position = reminderList.getSelectedItemPosition();
				// Selection is moved by hand and stays clamped at the first and last rows.
				if (position < (reminderList.getCount() - 1)) {
					reminderList.setSelection(position + 1);
				}

				return true;
			} else if (key == KeyEvent.KEYCODE_DPAD_UP) {
				final int position = reminderList.getSelectedItemPosition();
				if (position > 0) {
					reminderList.setSelection(position - 1);
				}

				return true;
			}

			// every other key press is consumed as well
			return true;
		}

		return false;
	}
}
