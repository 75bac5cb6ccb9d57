/*
 * Shows one recording given through setRecording, passing it to the base class's onItemSelected on
 * start and again on each parental status change. Left and right navigation asks an optional
 * RecordingProvider for the next or previous recording and closes the dialog once the provider
 * returns null. Without a provider, moveFocus does nothing.
 */
package tv.fenlebex.video.options;

import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.events.ManagerEvent;

public class RecordingDetailFragment extends RecordingOptionsBase {
    private RecordingDetailFragment.RecordingProvider provider;
    /**
     * Keeps only the recording passed to setRecording. Items reached through moveFocus are not
     * stored here, so a parental change shows this recording again.
     */
    private RecordingItem recording;

    public RecordingDetailFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        if(this.recording != null) {
            this.onItemSelected(this.recording);
        }

    }

    public void setProvider(RecordingDetailFragment.RecordingProvider provider) {
        this.provider = provider;
    }

    @Override
    protected void moveFocus(boolean forward) {
        if(this.provider != null) {
            RecordingItem nextRecording = this.provider.getNextRecording(forward);
            if(nextRecording != null) {
                this.onItemSelected(nextRecording);
            } else {
                this.provider = null;
                this.closeDelayed();
            }
        }

    }

    @Override
    protected void onParentalStatusChanged(ManagerEvent event) {
        if(this.recording != null) {
            this.onItemSelected(this.recording);
        }

    }

    public void setRecording(RecordingItem recording) {
        this.recording = recording;
    }

    public interface RecordingProvider {
        RecordingItem getNextRecording(boolean forward);
    }
}
