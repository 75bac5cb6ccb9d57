/*
 * Draws one program cell of the vertical program guide as an image view: the start time and title,
 * a focus frame, top and bottom separators, a row of capability icons and, for an airing program,
 * a progress bar. Paints, sizes and icons are static and shared by every cell, so
 * loadStaticResources must run before any cell draws. The static id collections are filled by
 * background tasks (refreshRecordingsAndReminders, loadStoreItems) and are only read in onDraw. A
 * click plays the program, a long click opens the guide dialog, and a registered bus event reloads
 * the image.
 */
package tv.fenlebex.epg.layouts.vertical;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.SystemCategory;
import tv.fenlebex.MainActivity;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.json.Reminder;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.content.channel.request.ContentSource;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.store.manager.StoreManager;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.mycontent.MyContentDataProvider;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.utils.helpers.ProgressMinutes;
import tv.fasternet.stb.R;

public class VerticalProgramItem extends AppCompatImageView implements View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener, EventListener {

	/**
	 * The background refresh builds each new set completely before assigning it, so onDraw's
	 * contains checks only see a finished set.
	 */
	private static volatile       Set<String>      recordingIds;
	private static volatile       Set<String>      reminderIds;
	/**
	 * Shared icons and paints stay null until loadStaticResources runs, and onDraw uses them
	 * without null checks.
	 */
	private static                Drawable         reminderDisabledIcon;
	private static                Drawable         timeshiftIcon;
	private static                Drawable         recordIcon;
	private static                Drawable         purchaseIcon;
	private static                short            iconPadding;
	private static                short            textPadding;
	private static                short            progressBarHeight;
	private static                short            iconSize;
	private static                Paint            separatorPaint;
	private static                Paint            backgroundPaint;
	private static                Paint            focusFramePaint;
	private static                Paint            progressPaint;
	private static                Paint            focusBackgroundPaint;
	private static                TextPaint        textPaint;
	private static                TextPaint        focusTextPaint;
	/**
	 * Derived by dividing the dimension by display density, then used as a pixel inset on the
	 * right edge, e.g. 6 px at density 2 gives 3.
	 */
	private static                short            focusBorderPadding;
	private final                 Program          program;
	private final long categoryId;
	private final boolean          withImage;
	private                       boolean          focused;
	private final                 Rect             textBounds;
	/**
	 * Starts false and becomes true only when the asynchronous check in loadTimeshiftState
	 * succeeds with true.
	 */
	private                       boolean          timeshiftSupported;
	/**
	 * Replaced wholesale by loadStoreItems, never mutated in place.
	 */
	private static                List<String>     storeItemIds;

	static {
		recordingIds = new HashSet<>();
		reminderIds = new HashSet<>();
		storeItemIds = new ArrayList<>();
	}

	/**
	 * Becomes focusable with a focus listener only when DeviceUtils.isUnsupportedBuild is true, so
	 * only then can the focused style be drawn. Each instance starts its own timeshift check and
	 * registers itself on the event bus.
	 */
	public VerticalProgramItem(Context context, boolean withImage, Program program, final long categoryId) {
		super(context);
		this.program = program;
		this.categoryId = categoryId;
		this.withImage = withImage;
		this.focused = false;
		this.textBounds = new Rect();

		if (DeviceUtils.isUnsupportedBuild()) {
			this.setFocusable(true);
			this.setOnFocusChangeListener(this);
		}
		this.setLongClickable(true);
		this.setClickable(true);
		this.setImageBackground();

		this.setOnClickListener(this);
		this.setOnLongClickListener(this);

		loadTimeshiftState();
		EventBus.getInstance().register(this, true, new ManagerEvent[]{ManagerEvent.SWITCHED_TO_CHANNEL_NOT_UNDER_SOFT_PARENTAL_LOCK});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = canvas.getHeight();
		int w = canvas.getWidth();
		short baseline;

		if (withImage) {
			// Text sits on a translucent panel covering the bottom fifth of the image
			float panelTopY = h - (h / 5);
			float panelBottomY = h;
			// Centers the text vertically in the panel: ascent is negative, so with ascent -12 and
			// descent 4 the baseline is 90 - (-8 / 2) = 94.
			baseline = (short) ((panelBottomY + panelTopY) / 2 - (textPaint.descent() + textPaint.ascent()) / 2);
			canvas.drawRect(0, panelTopY, w, panelBottomY, backgroundPaint);
		} else {
			baseline = (short) (h / 2 - (textPaint.descent() + textPaint.ascent()) / 2);
		}

		String text;
		// In right-to-left layouts the time follows the title and the text is right-aligned by
		// measuring it first.
		if (DeviceUtils.isRtl()) {
			text = ParentalControl.maskTitle(program.getTitle(), program, program.getChannelId()) + "  " + LocalizationManager.getInstance().formatShortTime(program.getStartDate());
		} else {
			text = LocalizationManager.getInstance().formatShortTime(program.getStartDate())+ "  " + ParentalControl.maskTitle(program.getTitle(), program, program.getChannelId());
		}
		if (focused) {
			// Four segments given as point pairs (top, right, bottom, left) form a frame inset 2
			// px from top and left, 3 px from the bottom and focusBorderPadding from the right.
			canvas.drawLines(new float[]{2, 2, w - focusBorderPadding, 2, w - focusBorderPadding, 2, w
					- focusBorderPadding, h - 3, w - focusBorderPadding, h - 3, 2, h - 3, 2, h - 3, 2, 2}, focusFramePaint);

			canvas.drawRect(2, 2, w - focusBorderPadding, h - 3, focusBackgroundPaint);

			if (DeviceUtils.isRtl()) {
				// textBounds is reused across draws to avoid allocating a Rect per frame.
				focusTextPaint.getTextBounds(text, 0, text.length(), textBounds);
				canvas.drawText(text, w - textBounds.width() - textPadding, baseline, focusTextPaint);
			} else {
				canvas.drawText(text, textPadding, baseline, focusTextPaint);
			}

		} else {
			if (DeviceUtils.isRtl()) {
				textPaint.getTextBounds(text, 0, text.length(), textBounds);
				canvas.drawText(text, w - textBounds.width()-textPadding, baseline, textPaint);
			} else {
				canvas.drawText(text, textPadding, baseline, textPaint);
			}
		}

		// The top and bottom pixel rows act as separators between stacked cells.
		canvas.drawLine(0, 0, w, 0, separatorPaint);
		canvas.drawLine(0, h - 1, w, h - 1, separatorPaint);

		// Capability icons are placed from the right edge towards the left
		int left = w - iconSize - iconPadding;
		int top = iconPadding;
		int right = left + iconSize;
		int bottom = top + iconSize;
		// Icons are tried in order reminder, recording, purchase, timeshift, and each drawn icon
		// moves the next slot left by iconSize + iconPadding. With w = 300, iconSize = 20 and
		// iconPadding = 4 the first slot starts at 276 and the second at 252. Timeshift is last,
		// so nothing shifts after it.
		if (reminderIds.contains(program.getProgramId())) {
			reminderDisabledIcon.setBounds(left, top, right, bottom);
			reminderDisabledIcon.draw(canvas);

			left -= iconSize + iconPadding;
			right = left + iconSize;
		}

		if (recordingIds.contains(program.getProgramId())) {
			recordIcon.setBounds(left, top, right, bottom);
			recordIcon.draw(canvas);

			left -= iconSize + iconPadding;
			right = left + iconSize;
		}

		if(storeItemIds.contains(program.getProgramId())) {
			purchaseIcon.setBounds(left, top, right, bottom);
			purchaseIcon.draw(canvas);

			left -= iconSize + iconPadding;
			right = left + iconSize;
		}

		if(timeshiftSupported) {
			timeshiftIcon.setBounds(left, top, right, bottom);
			timeshiftIcon.draw(canvas);
		}

		if (program.isAiring()) {
			ProgressMinutes pm = ContentActions.getProgressMinutes(program);
			// The bar width is the elapsed share of the full width, e.g. 15 of 60 minutes on a 300
			// px cell gives 75 px.
			int progressedWidth = (int) (w * ((1.0f * pm.elapsedMinutes) / pm.totalMinutes));
			canvas.drawRect(0, h - progressBarHeight - 1, progressedWidth, h - 1, progressPaint);
		}
	}

	@Override
	public void onClick(View v) {
		openProgram();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Stores the state for onDraw and invalidates so the frame and focus text paint are
		// applied or removed.
		if (hasFocus) {
			this.focused = true;
			v.invalidate();
		} else {
			this.focused = false;
			v.invalidate();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so the click handler does not also fire.
		MainActivity activity = getMainActivity();
		if (activity != null && program != null) {
			PlayerDialogs.showEpgDialog(program, activity);
		}
		return true;
	}

	private void openProgram() {
		MainActivity activity = getMainActivity();
		if (activity != null && program != null) {
			ContentActions.playContent(program, categoryId, activity);
		}
	}

	/**
	 * Walks the ContextWrapper chain until it finds MainActivity. It returns null when the chain
	 * holds none, and both callers then do nothing.
	 */
	private MainActivity getMainActivity() {
		Context context = this.getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof MainActivity) {
				return (MainActivity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * Merges recorded and scheduled items into one id set, so either kind shows the record icon,
	 * and rebuilds the reminder ids. Nothing is invalidated and the success callback is empty, so
	 * cells show the new sets only on their next draw.
	 */
	public static void refreshRecordingsAndReminders() {
		Logger.debug("VerticalProgramItem", "updateRecordingsAndReminders");
		new BackgroundTask<>(new tv.fenlebex.library.async.Task() {
			@Override
			public Object run() throws Exception {
				return loadRecordings();
			}

			public Boolean loadRecordings() throws Exception {
				List<RecordingItem> recordings = MyContentDataProvider.getCategoryItems(SystemCategory.SYSTEM_CATEGORY_RECORDED.getId());
				List<RecordingItem> scheduled = MyContentDataProvider.getCategoryItems(SystemCategory.SYSTEM_CATEGORY_SCHEDULED.getId());

				Set<String> newRecordingIds = new HashSet<>();
				for (RecordingItem r : recordings) {
					newRecordingIds.add(r.getProgramId());
				}
				for (RecordingItem r : scheduled) {
					newRecordingIds.add(r.getProgramId());
				}
				// Assigning after the loops keeps a partly built set from ever reaching onDraw.
				recordingIds = newRecordingIds;

				Set<String> newReminderIds = new HashSet<>();
				List<Reminder> reminders = EpgManager.getInstance().getReminders();
				for (Reminder r : reminders) {
					newReminderIds.add(r.getProgramId());
				}
				reminderIds = newReminderIds;

				return true;
			}
		}, new RestCallback() {
			@Override
			public void onSuccess(Object result) {
				handleResult((Boolean) result);
			}

			public void handleResult(Boolean result) {
			}
		}).execute();
	}

	/**
	 * Must be called before any cell draws. Each call replaces every shared paint, size and icon
	 * for all cells. textPaint uses the raw float dimension while focusTextPaint uses the rounded
	 * pixel size, so their text sizes can differ by a fraction of a pixel.
	 */
	public static void loadStaticResources(Context context) {
		Typeface regular = Typeface.createFromAsset(context.getAssets(), ThemeManager.getInstance().getFontPath(ThemeFontKey.REGULAR));
		iconPadding = (short) context.getResources().getDimensionPixelSize(R.dimen.vertical_epg_capabilities_icon_padding);
		focusBorderPadding = (short) (context.getResources().getDimension(R.dimen.vertical_epg_focus_border_padding) / context.getResources().getDisplayMetrics().density);
		textPadding = (short) context.getResources().getDimension(R.dimen.vertical_epg_text_padding);
		iconSize = (short) context.getResources().getDimensionPixelSize(R.dimen.epg_capabilities_icon_size);
		progressBarHeight = (short) context.getResources().getDimensionPixelSize(R.dimen.vertical_epg_progress_bar_height);

		separatorPaint = new Paint();
		separatorPaint.setColor(ThemeHelper.resolveColor("color-separator"));

		backgroundPaint = new Paint();
		backgroundPaint.setColor(ThemeHelper.resolveColor("color-background-transparent-light"));

		progressPaint = new Paint();
		progressPaint.setColor(ThemeHelper.resolveColor("color-progress"));

		focusBackgroundPaint = new Paint();
		focusBackgroundPaint.setColor(ThemeHelper.resolveColor("color-focus-background"));

		focusFramePaint = new Paint();
		focusFramePaint.setColor(ThemeHelper.resolveColor("color-focus-frame"));
		focusFramePaint.setStyle(Paint.Style.STROKE);
		focusFramePaint.setStrokeWidth(3f);

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(regular);
		textPaint.setColor(ThemeHelper.resolveColor("color-text"));
		textPaint.setTextSize(context.getResources().getDimension(R.dimen.font_size_m));

		focusTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		focusTextPaint.setTypeface(regular);
		focusTextPaint.setColor(ThemeHelper.resolveColor("color-focus"));
		focusTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_size_m));

		reminderDisabledIcon = ThemeHelper.getDrawable(R.drawable.icon_reminder_disabled, false);
		timeshiftIcon = ThemeHelper.getDrawable(R.drawable.epg_capability_timeshift, false);
		recordIcon = ThemeHelper.getDrawable(R.drawable.cib_record_enabled_icon, false);
		purchaseIcon = ThemeHelper.getDrawable(R.drawable.purchase_euro_sign, false);
	}

	/**
	 * Programs whose source is not MW skip the check and keep timeshift off. Otherwise
	 * canRecordProgram runs in the background and its result decides whether the timeshift icon is
	 * drawn.
	 */
	private void loadTimeshiftState() {
		if(this.program.getSource() != ContentSource.MW) {
			timeshiftSupported = false;
			return;
		}
		new BackgroundTask<>(new tv.fenlebex.library.async.Task() {
			@Override
			public Object run() throws Exception {
				return isTimeshiftSupported();
			}

			public Boolean isTimeshiftSupported() {
				return ContentManager.getInstance().canRecordProgram(program);
			}
		}, new RestCallback() {
			@Override
			public void onSuccess(Object result) {
				handleResult((Boolean) result);
			}

			public void handleResult(Boolean isTimeshiftSupported) {
				// Only a true result is stored and triggers a redraw. A false result leaves the
				// default false in place.
				if (isTimeshiftSupported) {
					timeshiftSupported = isTimeshiftSupported;
					invalidate();
				}

			}

			@Override
			public void onFailure(Throwable t) {
				// On failure the view is only made visible and the timeshift flag stays false.
				setVisibility(VISIBLE);
			}
		}).execute();
	}

	/**
	 * Replaces the static list with the store's product ids. onDraw matches program ids against it
	 * to draw the purchase icon, and no redraw is triggered here.
	 */
	public static void loadStoreItems() {
		new BackgroundTask<>(new tv.fenlebex.library.async.Task() {
			@Override
			public Object run() throws Exception {
				return loadProductIds();
			}

			public Boolean loadProductIds() throws Exception {
				storeItemIds = StoreManager.getInstance().getProductIds();
				return true;
			}
		}, new RestCallback() {
			@Override
			public void onSuccess(Object result) {
				handleResult((Boolean) result);
			}

			public void handleResult(Boolean result) {
			}
		}).execute();
	}

	/**
	 * Does nothing for text-only cells. For image cells the loaded bitmap is center-cropped onto
	 * the view returned by the callback, and a null view is ignored.
	 */
	public void setImageBackground() {
		if (withImage) {
			program.loadImage(this, new ImageCallback() {
				@Override
				public void onLoaded(BitmapDrawable bitmapDrawable, ImageView imageView) {
					if(imageView != null) {
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageView.setImageDrawable(bitmapDrawable);
					}
				}
			});
		}
	}

	public Program getProgram() {
		return program;
	}

	@Override
	public void onEventReceived(ManagerEvent managerEvent, Event event) {
		if (managerEvent == ManagerEvent.SWITCHED_TO_CHANNEL_NOT_UNDER_SOFT_PARENTAL_LOCK) {
			setImageBackground();
		}
	}
}
