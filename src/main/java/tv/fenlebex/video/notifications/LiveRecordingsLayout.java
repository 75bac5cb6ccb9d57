/*
 * Shows a panel listing recordings in progress and tunes to a recording's channel when a row is
 * clicked. loadRecordings fetches the list in the background and installs a new
 * RecordingListAdapter. It then asks the callback to show the panel, or hides the panel and
 * reports it hidden when the list is empty. setNotificationCallback must come before
 * loadRecordings, because the callback is used without a null check.
 */
package tv.fenlebex.video.notifications;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.video.adapters.RecordingListAdapter;
import tv.fenlebex.video.playback.PlayConfig.StartMode;
import tv.fasternet.stb.R;

public class LiveRecordingsLayout extends LinearLayout implements NotificationPanel {

	private ListView recordingsList;

	private NotificationCallback callback;

	// //////////////////////
	// /// Constructors /////
	// ////////////////////

	public LiveRecordingsLayout(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	public LiveRecordingsLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public LiveRecordingsLayout(final Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		recordingsList = findViewById(R.id.live_recordings_listview);
		recordingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position,
					final long id) {
				// The clicked item is read from the current adapter by position, and its channel
				// id is tuned.
				final RecordingItem item = (RecordingItem) recordingsList.getAdapter().getItem(position);
				final Context context = getContext();

				// Tuning happens only when the context is MainActivity.
				if ((context != null) && (context instanceof MainActivity)) {
					((MainActivity) context).playChannelById(item.getChannelId(), StartMode.NORMAL);
				}
			}
		});

		applyBackground();
	}

	public void loadRecordings() {
		new BackgroundTask<List<RecordingItem>>(new Task<List<RecordingItem>>() {
			@Override
			public List<RecordingItem> run() throws Exception {
				return ContentManager.getInstance().getRecordings();
			}
		}, new RestCallback<List<RecordingItem>>() {
			@Override
			public void onSuccess(final List<RecordingItem> recordings) {
				showRecordings(recordings);
			}

			public void showRecordings(final List<RecordingItem> recordings) {
				// The adapter is replaced on each load, even for a null or empty list; canFocus
				// reads its count.
				final RecordingListAdapter recordingListAdapter = new RecordingListAdapter(
						getContext(), recordings);
				recordingsList.setAdapter(recordingListAdapter);

				if ((recordings != null) && (recordings.size() > 0)) {
					callback.showNotification(2,
							0);
				} else {
					hide();
					callback.onHidden();
				}
			}
		}).execute();
	}

	private void applyBackground() {
		final GradientDrawable backgroundDrawable = new GradientDrawable();
		backgroundDrawable.setColor(ThemeHelper.resolveColor("color-player"));

		// The radius is half the item height, e.g. 80 px gives 40; the division is done on ints
		// before conversion.
		final float radius = getResources().getDimensionPixelSize(R.dimen.instant_recording_item_height) / 2;

		// Radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
		// corners, so LTR rounds the left side and RTL rounds the right.
		if (DeviceUtils.isRtl()) {
			backgroundDrawable.setCornerRadii(new float[] { 0, 0, radius, radius, radius, radius, 0, 0 });
		} else {
			backgroundDrawable.setCornerRadii(new float[] { radius, radius, 0, 0, 0, 0, radius, radius });
		}

		// Focused, pressed, selected and default states all use the same drawable, so the
		// background looks the same in every state.
		final StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_focused }, backgroundDrawable);
		drawable.addState(new int[] { android.R.attr.state_pressed }, backgroundDrawable);
		drawable.addState(new int[] { android.R.attr.state_selected }, backgroundDrawable);
		drawable.addState(StateSet.WILD_CARD, backgroundDrawable);

		ThemeHelper.setBackground(recordingsList, drawable);
	}

	// //////////////////////////////////////////
	// ////// NotificationPanel //////////
	// ///////////////////////////////////

	@Override
	public void setNotificationCallback(final NotificationCallback callback) {
		this.callback = callback;
	}

	@Override
	public boolean canFocus() {
		// The panel is focusable only once a load has installed an adapter with at least one row.
		final ListAdapter adapter = recordingsList.getAdapter();
		return (adapter != null) && (adapter.getCount() > 0);
	}

	@Override
	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void show() {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Nothing is scheduled by this panel, so there is nothing to cancel.
	 */
	@Override
	public void cancelPending() {

	}

	@Override
	public View getView(){
		return this;
	}
}
