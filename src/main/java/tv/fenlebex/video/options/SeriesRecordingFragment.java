/*
 * Shows the recordings of one series within a content category. newInstance packs the category,
 * recording, series and channel ids into the arguments, and onStart reads them and calls
 * loadRecording. loadRecording fetches the category through MyContentDataProvider, stores the
 * returned recordings and selects the one matching the recording id. moveFocus then cycles through
 * that stored list with wrap-around, and a parental change forces a reload of the current
 * contentId. Button refreshes and series deletion are reported to the ContentListener set by
 * setCallback.
 */
package tv.fenlebex.video.options;

import android.os.Bundle;
import android.view.View;

import java.util.Iterator;
import java.util.List;

import tv.fenlebex.library.managers.content.api.epg.json.Reminder;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.mycontent.MyContentDataProvider;
import tv.fenlebex.mycontent.listener.ContentListener;
import tv.fenlebex.utils.DeviceUtils;

public class SeriesRecordingFragment extends RecordingOptionsBase {
    /**
     * Null until the first onRecordingItems callback, and replaced on each later one.
     */
    private List<RecordingItem> recordings;
    private ContentListener callback;
    /**
     * -1 means no item in the recordings list is selected.
     */
    private int index = -1;
    /**
     * A category of -1 stops loadRecording from fetching anything.
     */
    private long systemCategory = 0L;
    private String seriesId = null;
    private String channelId = null;

    public SeriesRecordingFragment() {
    }

    public static SeriesRecordingFragment newInstance(Long systemCategory, String recordingId, String seriesId, String channelId) {
        Bundle arguments = new Bundle();
        // putLong unboxes the Long, so systemCategory must not be null.
        arguments.putLong("SYSTEM_CATEGORY_BUNDLE_ARG", systemCategory);
        arguments.putString("RECORDING_BUNDLE_ARG", recordingId);
        arguments.putString("SERIES_BUNDLE_ARG", seriesId);
        arguments.putString("CHANNEL_BUNDLE_ARG", channelId);
        SeriesRecordingFragment fragment = new SeriesRecordingFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle arguments = this.getArguments();
        // The Bundle from getArguments() is used without a null check, so this fragment needs its arguments
        // set by newInstance. A missing category reads as 0.
        this.systemCategory = arguments.getLong("SYSTEM_CATEGORY_BUNDLE_ARG");
        String recordingId = arguments.getString("RECORDING_BUNDLE_ARG");
        this.seriesId = arguments.getString("SERIES_BUNDLE_ARG");
        this.channelId = arguments.getString("CHANNEL_BUNDLE_ARG");
        this.loadRecording(this.systemCategory, recordingId, this.seriesId, this.channelId, false);
    }

    private void loadRecording(long categoryId, String recordingId, String seriesId, String channelId, boolean force) {
        // A load happens only when the category is not -1 and the recording id is non-null. It
        // also needs force, or an id that differs from contentId, so a repeated onStart for the
        // already shown recording does not reload.
        if(categoryId != -1L && recordingId != null && (force || !recordingId.equals(this.contentId))) {
            this.showLoading();
            MyContentDataProvider.loadCategory(categoryId, seriesId, channelId, new MyContentDataProvider.MyContentCallback() {
                // The VOD and error callbacks only swap the loading animation for the content.
                // They leave the recordings list and the selection unchanged.
                public void onVodItems(List<VodContentDto> items) {
                    SeriesRecordingFragment.this.contentLoadingAnimation.setVisibility(View.GONE);
                    SeriesRecordingFragment.this.mainProgramOptionsContent.setVisibility(View.VISIBLE);
                    if(SeriesRecordingFragment.this.contentTitleLayout != null) {
                        SeriesRecordingFragment.this.contentTitleLayout.setVisibility(View.VISIBLE);
                    }
                }

                public void onEpgItems(List<Reminder> items) {}

                public void onRecordingItems(List<RecordingItem> items) {
                    SeriesRecordingFragment.this.contentLoadingAnimation.setVisibility(View.GONE);
                    SeriesRecordingFragment.this.mainProgramOptionsContent.setVisibility(View.VISIBLE);
                    if(SeriesRecordingFragment.this.contentTitleLayout != null) {
                        SeriesRecordingFragment.this.contentTitleLayout.setVisibility(View.VISIBLE);
                    }

                    SeriesRecordingFragment.this.recordings = items;
                    SeriesRecordingFragment.this.index = -1;
                    // With zero or one item there is nothing to page through, so both arrows are
                    // hidden. arrowRightView is assumed present whenever arrowLeftView is.
                    if(items.size() <= 1 && SeriesRecordingFragment.this.arrowLeftView != null) {
                        SeriesRecordingFragment.this.arrowLeftView.setVisibility(View.INVISIBLE);
                        SeriesRecordingFragment.this.arrowRightView.setVisibility(View.INVISIBLE);
                    }

                    // If recordingId is not in the list, index stays -1 while contentId and the
                    // selection keep their previous values.
                    Iterator<RecordingItem> iterator = items.iterator();

                    while(iterator.hasNext()) {
                        RecordingItem item = iterator.next();
                        if(item.getRecordingId().equals(recordingId)) {
                            SeriesRecordingFragment.this.contentId = recordingId;
                            SeriesRecordingFragment.this.index = items.indexOf(item);
                            SeriesRecordingFragment.this.onItemSelected(item);
                            break;
                        }
                    }

                }

                public void onError(Throwable error) {
                    SeriesRecordingFragment.this.contentLoadingAnimation.setVisibility(View.GONE);
                    SeriesRecordingFragment.this.mainProgramOptionsContent.setVisibility(View.VISIBLE);
                    if(SeriesRecordingFragment.this.contentTitleLayout != null) {
                        SeriesRecordingFragment.this.contentTitleLayout.setVisibility(View.VISIBLE);
                    }
                }

                public void onMyContentItems(List<MyContentDataProvider.ContentItem> items) {
                }
            });

            if (this.contentDescriptionContainer != null) {
                this.contentDescriptionContainer.scrollTo(0, 0);
            }
            // The focus requests run in the same call that issues loadCategory. Focus ends on the
            // actions container, or on the description when there are no actions and the build is
            // flagged as unsupported.
            contentTitle.requestFocus();
            actionsContainer.requestFocus();
            if (!actionsContainer.hasActions() && this.contentDescriptionContainer != null && DeviceUtils.isUnsupportedBuild()) {
                this.contentDescriptionContainer.requestFocus();
            }

            if(this.arrowLeftView != null) {
                this.arrowLeftView.setFocusable(true);
                this.arrowRightView.setFocusable(true);
            }

        }
    }

    @Override
    protected void moveFocus(boolean forward) {
        // -1 is treated as 0 before stepping, so from no selection in a list of three, forward
        // selects index 1 and back selects index 2.
        if(this.index == -1) {
            this.index = 0;
        }

        if(this.recordings == null) {
            return;
        }

        if(forward) {
            // The index wraps at both ends. For example, forward from index 2 of 3 goes to 0, and
            // back from 0 goes to 2.
            if(this.index + 1 >= this.recordings.size()) {
                this.index = 0;
            } else {
                ++this.index;
            }
        } else if(this.index - 1 < 0) {
            this.index = this.recordings.size() - 1;
        } else {
            --this.index;
        }

        this.onItemSelected(this.recordings.get(this.index));
    }

    @Override
    protected void onParentalStatusChanged(ManagerEvent event) {
        // contentId acts as the recording id here. It is set only when a loaded list contained the
        // requested recording, and force makes the same id load again.
        this.loadRecording(this.systemCategory, this.contentId, this.seriesId, this.channelId, true);
    }

    public void setCallback(ContentListener callback) {
        this.callback = callback;
    }

    /**
     * Reports the category, series and channel to the callback rather than redrawing any buttons
     * here.
     */
    @Override
    protected void refreshButtons() {
        if(this.callback != null) {
            this.callback.onContentChanged(this.systemCategory, this.seriesId, this.channelId);
        }

    }

    @Override
    protected void onSeriesDeleted() {
        if(this.callback != null) {
            this.callback.onClosed();
        }

    }
}
