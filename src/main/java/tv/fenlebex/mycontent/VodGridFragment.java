/*
 * Shows one content category in a grid whose category, series and channel come from the fragment
 * arguments, with the column count chosen from the category and the screen size.
 * MyContentDataProvider loads the items, and whichever callback method it calls picks the adapter,
 * so the item type in the grid depends on the category. Taps, long presses and ENTER all go
 * through selectRow, which opens the dialog for that category. The VOD and recording dialogs then
 * step through the grid by calling back into the navigators, which move the shared
 * selectedPosition. Content reloads on resume, on any subscribed bus event, on a parental lock
 * change and when a dialog reports a change; the bus subscription lasts from onCreateView to
 * onDestroyView.
 */
package tv.fenlebex.mycontent;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.json.Reminder;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.messages.FragmentIdProvider;
import tv.fenlebex.library.messages.ContentStateProvider;
import tv.fenlebex.mycontent.adapter.EpgAdapter;
import tv.fenlebex.mycontent.adapter.MyContentAdapter;
import tv.fenlebex.mycontent.adapter.RecordingAdapter;
import tv.fenlebex.mycontent.listener.ContentListener;
import tv.fenlebex.mycontent.listener.RefreshListener;
import tv.fenlebex.utils.AbstractGridViewFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.click.AdapterViewClickSupport;
import tv.fenlebex.utils.click.GridClickListener;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.options.ProductOptionsFragment;
import tv.fenlebex.video.options.RecordingDetailFragment;
import tv.fenlebex.vod.adapter.VodGridAdapter;
import tv.fasternet.stb.R;
import app.SystemCategory;
import app.remote.keymap.RemoteKeyMap;

/**
 * Acts as the id and content-state provider for its host, receives bus events, and is the
 * ContentListener handed to the recording dialog.
 */
public class VodGridFragment extends AbstractGridViewFragment implements FragmentIdProvider, ContentStateProvider, EventListener, ContentListener {
    private TextView noContentView;
    /**
     * Series and channel ids are read from the arguments and stay null when absent; they are
     * passed unchanged to loading and to the recording dialog.
     */
    private String seriesId;
    private String channelId;
    /**
     * Category id from the arguments, 0 when missing; it selects the column count, the click
     * branch and the data loaded.
     */
    private long categoryId;
    /**
     * Optional and may stay null; it is told of refreshes and of dialog closes.
     */
    private RefreshListener listener;
    /**
     * The same array is used to register and to unregister, so both stay in step; any one of these
     * events triggers a full reload.
     */
    private ManagerEvent[] reloadEvents = new ManagerEvent[]{
            ManagerEvent.RECORDING_STARTED,
            ManagerEvent.RECORDING_DELETED,
            ManagerEvent.REMINDER_ADDED,
            ManagerEvent.REMINDER_REMOVED,
            ManagerEvent.SERIES_SCHEDULED,
            ManagerEvent.SERIES_CANCELED,
            ManagerEvent.FAVORITE_MOVIES_CHANGED
    };
    /**
     * Stays -1 when the host set no FRAGMENT_ID argument.
     */
    private int fragmentId;
    /**
     * Only key-down events are handled, and the key code is run through RemoteKeyMap first so
     * remote codes map onto standard ones.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int key = RemoteKeyMap.translateKey(keyCode);
                switch (key) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        int index = gridView.getSelectedItemPosition();
                        // One row up or down is a step of one column count; with 4 columns at
                        // index 5, UP gives 1 and DOWN gives 9, and out-of-range targets are
                        // skipped.
                        int newIndex = index + (key == KeyEvent.KEYCODE_DPAD_UP ? -columns : columns);
                        if (newIndex >= 0 && newIndex < gridView.getCount()) {
                            // The offset from the top is the grid height divided by the column
                            // count, so a 600 px grid with 4 columns scrolls the target to 150 px
                            // from the top.
                            int childHeight = gridView.getHeight() / columns;
                            gridView.smoothScrollToPositionFromTop(newIndex, childHeight, 0);
                        }
                        // Falling through to return false keeps the grid's own focus movement;
                        // this case only adds the smooth scroll.
                        break;
                    // device-specific select key, handled like ENTER
                    case 2031:
                    case KeyEvent.KEYCODE_ENTER:
                        // Returning true consumes the key so the grid does not also act on it.
                        selectRow(gridView.getSelectedItemPosition());
                        return true;
                }
            }
            return false;
        }
    };
    /**
     * Index of the item a dialog is showing; set by selectRow for movie categories and by
     * openItemAt, then stepped by moveSelection.
     */
    private int selectedPosition = 0;
    /**
     * Lets the recording detail step to the next or previous grid item; it casts to ContentItem,
     * so it expects the mixed adapter, and when it lands on a VOD it opens the VOD dialog and
     * returns null.
     */
    private RecordingDetailFragment.RecordingProvider recordingActionListener = new RecordingDetailFragment.RecordingProvider() {
        @Override
        public RecordingItem getNextRecording(boolean next) {
            moveSelection(next);
            MyContentDataProvider.ContentItem item = (MyContentDataProvider.ContentItem) gridView.getAdapter().getItem(selectedPosition);
            if (!item.isVod()) {
                return item.getRecording();
            } else {
                playVod(item.getVod());
                return null;
            }
        }
    };
    /**
     * Handles both grids it can be reached from: mixed ContentItem grids, where a recording opens
     * the recording detail and null is returned, and movie grids that hold VodContentDto directly.
     */
    private ProductOptionsFragment.ContentNavigator vodActionListener = new ProductOptionsFragment.ContentNavigator() {
        @Override
        public VodContentDto getNeighbour(boolean next) {
            moveSelection(next);
            Object o = gridView.getAdapter().getItem(selectedPosition);
            if (o instanceof MyContentDataProvider.ContentItem) {
                MyContentDataProvider.ContentItem contentItem = (MyContentDataProvider.ContentItem) o;
                if (contentItem.isVod()) {
                    return contentItem.getVod();
                } else {
                    RecordingItem recording = contentItem.getRecording();
                    openRecordingDetail(recording);
                    return null;
                }
            } else if (o instanceof VodContentDto) {
                return (VodContentDto) o;
            } else {
                return null;
            }
        }

        @Override
        public int getCurrentIndex() {
            return 0;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vod_grid, container, false);
        gridView = view.findViewById(R.id.vod_gridView);
        progressBar = view.findViewById(R.id.vod_progressBar);
        noContentView = view.findViewById(R.id.vod_gridView_no_content);

        // getArguments must be non-null here, since the ids are read without a check.
        categoryId = getArguments().getLong("ARGS_CATEGORY_ID", 0L);
        fragmentId = getArguments().getInt("FRAGMENT_ID", -1);

        seriesId = getArguments().getString("ARGS_SERIES_ID");
        channelId = getArguments().getString("ARGS_CHANNEL_ID");
        // Columns are set before any adapter is built, because each adapter takes the column count
        // and grid width.
        columns = getColumnCount(categoryId);
        gridView.setNumColumns(columns);
        // A single tap and a long press both open the item through selectRow.
        AdapterViewClickSupport.attach(gridView, new GridClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectRow(position);
            }

            @Override
            public void onDoubleClick(View view, int position) {
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectRow(position);
                return true;
            }
        });
        gridView.setOnKeyListener(keyListener);
        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Passes the focused position on so the parent can track the current row.
                notifyRowSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The empty-state text turns the focus color while focused and the disabled color
        // otherwise.
        noContentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    ThemeHelper.applyTheme(noContentView, ThemeConfig.create().setTextColorKey("color-focus"));
                } else {
                    ThemeHelper.applyTheme(noContentView, ThemeConfig.create().setTextColorKey("color-text-disabled"));
                }
            }
        });
        // Registered here and removed in onDestroyView, so events only arrive while the view
        // exists.
        EventBus.getInstance().register(this, true, reloadEvents);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume refreshes the grid when returning from a dialog or another
        // screen.
        loadContent(categoryId, seriesId, channelId);
    }

    /**
     * Each branch casts the adapter item to the type the provider's callback put there for that
     * category: VodContentDto for movies, ContentItem for recent, Reminder for reminders,
     * RecordingItem otherwise.
     */
    private void selectRow(int position) {
        if (categoryId == SystemCategory.SYSTEM_CATEGORY_MOVIES.getId() ||
                categoryId == SystemCategory.SYSTEM_CATEGORY_MOVIES_PURCHASED.getId()) {
            selectedPosition = position;
            VodContentDto vod = (VodContentDto) gridView.getAdapter().getItem(position);
            openVod(vod);
        } else if (categoryId == SystemCategory.SYSTEM_CATEGORY_RECENT.getId()) {
            openItemAt(position);
        } else if (categoryId == SystemCategory.SYSTEM_CATEGORY_REMINDERS.getId()) {
            openEpgItem(position);
        } else {
            RecordingItem recording = (RecordingItem) gridView.getAdapter().getItem(position);
            openRecording(recording, categoryId, seriesId, channelId, this);
        }

    }

    /**
     * Each callback hides the progress bar, switches between grid and empty text by item count,
     * and sets a new adapter sized from the current grid width; an error just shows the empty
     * text.
     */
    private void loadContent(final long categoryId, final String seriesId, final String channelId) {
        progressBar.setVisibility(View.VISIBLE);
        MyContentDataProvider.loadCategory(categoryId, seriesId, channelId, new MyContentDataProvider.MyContentCallback() {
            @Override
            public void onVodItems(List<VodContentDto> vods) {
                progressBar.setVisibility(View.INVISIBLE);
                updateEmptyState(vods.size());
                // The grid width is read when the result arrives, so it reflects the laid-out view
                // rather than the width at creation.
                VodGridAdapter adapter = new VodGridAdapter(getActivity(), vods, gridView.getWidth(), columns, -1);
                gridView.setAdapter(adapter);
            }

            @Override
            public void onRecordingItems(List<RecordingItem> recordings) {
                progressBar.setVisibility(View.INVISIBLE);
                updateEmptyState(recordings.size());
                RecordingAdapter adapter = new RecordingAdapter(getActivity(), recordings, gridView.getWidth(), columns);
                gridView.setAdapter(adapter);
            }

            @Override
            public void onEpgItems(List<Reminder> reminders) {
                progressBar.setVisibility(View.INVISIBLE);
                updateEmptyState(reminders.size());
                EpgAdapter adapter = new EpgAdapter(getActivity(), reminders, gridView.getWidth(), columns);
                gridView.setAdapter(adapter);
            }

            @Override
            public void onMyContentItems(List<MyContentDataProvider.ContentItem> contentItems) {
                progressBar.setVisibility(View.INVISIBLE);
                updateEmptyState(contentItems.size());
                MyContentAdapter adapter = new MyContentAdapter(getActivity(), contentItems, gridView.getWidth(), columns);
                gridView.setAdapter(adapter);
            }

            @Override
            public void onError(Throwable error) {
                progressBar.setVisibility(View.INVISIBLE);
                showNoContent();
            }
        });

    }

    /**
     * A size of zero hides the grid and shows the no-content text.
     */
    private void updateEmptyState(int size) {
        if (size > 0) {
            showContent();
        } else {
            showNoContent();
        }
    }

    private void showNoContent() {
        noContentView.setVisibility(View.VISIBLE);
        // The text and disabled color are reapplied each time, which also resets any focus color
        // left on the view.
        ThemeHelper.applyTheme(noContentView, ThemeConfig.create().setTextColorKey("color-text-disabled").setTextFromKey(TextKey.BEETV_NO_CONTENT));
        gridView.setVisibility(View.GONE);
    }

    private void showContent() {
        noContentView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
    }

    /**
     * Movie categories use 6, 5 or 4 columns for extra-large, large and other screens; every other
     * category uses 4, 3 or 2, so a large movie screen gets 5.
     */
    private int getColumnCount(long category) {
        if (category == SystemCategory.SYSTEM_CATEGORY_MOVIES.getId() ||
                category == SystemCategory.SYSTEM_CATEGORY_MOVIES_PURCHASED.getId()) {

            return DeviceUtils.isExtraLargeScreen() ? 6 : DeviceUtils.isLargeScreen() ? 5 : 4;

        } else if (category == SystemCategory.SYSTEM_CATEGORY_RECENT.getId()) {
            return DeviceUtils.isExtraLargeScreen() ? 4 : DeviceUtils.isLargeScreen() ? 3 : 2;

        } else if (category == SystemCategory.SYSTEM_CATEGORY_RECORDED.getId()) {
            return DeviceUtils.isExtraLargeScreen() ? 4 : DeviceUtils.isLargeScreen() ? 3 : 2;

        } else if (category == SystemCategory.SYSTEM_CATEGORY_REMINDERS.getId()) {
            return DeviceUtils.isExtraLargeScreen() ? 4 : DeviceUtils.isLargeScreen() ? 3 : 2;

        } else if (category == SystemCategory.SYSTEM_CATEGORY_SCHEDULED.getId()) {
            return DeviceUtils.isExtraLargeScreen() ? 4 : DeviceUtils.isLargeScreen() ? 3 : 2;

        } else if (category == SystemCategory.SYSTEM_CATEGORY_SERIES.getId()) {
            return DeviceUtils.isExtraLargeScreen() ? 4 : DeviceUtils.isLargeScreen() ? 3 : 2;
        } else {
            return DeviceUtils.isExtraLargeScreen() ? 4 : DeviceUtils.isLargeScreen() ? 3 : 2;
        }
    }

    /**
     * This fragment is passed as the ContentListener, so the dialog's changes come back through
     * onContentChanged and onClosed.
     */
    private void openRecording(RecordingItem recording, long categoryId, String seriesId, String channelId, ContentListener listener) {
        PlayerDialogs.showRecordingDialog(recording.getRecordingId(), categoryId, seriesId, channelId, getActivity(), listener);
    }

    private void openVod(VodContentDto vodContentDto) {
        PlayerDialogs.showVodDialogWithNavigator(vodContentDto, vodActionListener, getActivity());
    }

    /**
     * Reloads with the ids the dialog passes; the stored fields are left unchanged, so later
     * reloads use the original ids.
     */
    @Override
    public void onContentChanged(long categoryId, String seriesId, String channelId) {
        loadContent(categoryId, seriesId, channelId);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    @Override
    public void onClosed() {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    /**
     * May be set to null, which turns off refresh and cancel notifications.
     */
    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onParentalLockChanged() {
        // Reloads so the list reflects the new lock state.
        loadContent(categoryId, seriesId, channelId);
    }

    /**
     * Records the index first so the dialog's navigators step from the opened item.
     */
    private void openItemAt(int index) {
        selectedPosition = index;
        MyContentDataProvider.ContentItem item = (MyContentDataProvider.ContentItem) gridView.getAdapter().getItem(index);
        if (item.isVod()) {
            VodContentDto vod = item.getVod();
            playVod(vod);
        } else {
            RecordingItem recording = item.getRecording();
            openRecordingDetail(recording);
        }
    }

    /**
     * Looks up the reminder's program in a BackgroundTask and shows the EPG dialog only when the
     * result is non-null.
     */
    private void openEpgItem(int index) {
        final Reminder reminder = (Reminder) gridView.getAdapter().getItem(index);
        new BackgroundTask<>(new Task() {
            @Override
            public Program run() throws Exception {
                return EpgManager.getInstance().getProgram(reminder.getProgramId());
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object result) {
                showProgram((Program) result);
            }

            public void showProgram(final Program program) {
                if (program != null) {
                    PlayerDialogs.showEpgDialog(program, getActivity());
                }
            }
        }).execute();
    }

    /**
     * Wires the recording navigator so next and previous in the detail view move through this
     * grid.
     */
    private void openRecordingDetail(RecordingItem recording) {
        RecordingDetailFragment fragment = new RecordingDetailFragment();
        fragment.setRecording(recording);
        fragment.setProvider(recordingActionListener);
        fragment.showInActivity(getActivity());
    }

    private void playVod(VodContentDto vod) {
        PlayerDialogs.showVodDialogWithNavigator(vod, vodActionListener, getActivity());
    }

    // Steps the selection and wraps around at both ends of the adapter. The dialogs pass their
    // next/forward flag, so true steps to the following item.
    private void moveSelection(boolean next) {
        if (next) {
            selectedPosition++;
        } else {
            selectedPosition--;
        }
        // Example with 10 items: stepping back from 0 gives 9, and stepping forward from 9 gives
        // 0.
        if (selectedPosition < 0) {
            selectedPosition = gridView.getAdapter().getCount() - 1;
        } else if (selectedPosition > gridView.getAdapter().getCount() - 1) {
            selectedPosition = 0;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same event array as registration so every subscription is removed.
        EventBus.getInstance().unregister(this, reloadEvents);
    }

    @Override
    public void onEventReceived(ManagerEvent type, Event event) {
        // The event type is ignored; any subscribed event causes a full reload with the stored
        // ids.
        loadContent(categoryId, seriesId, channelId);
    }

    @Override
    public int getFragmentId() {
        return fragmentId;
    }

    @Override
    public boolean hasItems() {
        // Returns false before the first load finishes, since no adapter is set yet.
        return gridView.getAdapter() != null && gridView.getAdapter().getCount() > 0;
    }
}
