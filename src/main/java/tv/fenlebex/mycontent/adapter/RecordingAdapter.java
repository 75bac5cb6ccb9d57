/*
 * Shows a list of recordings as program grid cells. Recycled cells are reused, and each one is
 * rebound to a recording's masked title, its relative date and time range, and its program and
 * channel ids.
 */
package tv.fenlebex.mycontent.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.DensityUtils;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.sharedviews.ProgramGridItemViewManager;
import tv.fenlebex.sharedviews.ProgramGridItemViewManager.ChannelResultCallback;
import tv.fenlebex.sharedviews.ProgramGridItemViewManager.ProgramGridItemHolder;

public class RecordingAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so the adapter sees changes to the list after notifyDataSetChanged.
     */
    private List<RecordingItem> items;
    private final int gridWidth;
    private final int columnCount;

    public RecordingAdapter(Context context, List<RecordingItem> items, int gridWidth,
                            int columnCount) {
        super();
        this.context = context;
        this.items = items;
        this.gridWidth = gridWidth;
        this.columnCount = columnCount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getRecording(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so ids are not stable across reorders.
        return position;
    }

    public RecordingItem getRecording(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        if (convertView == null) {
            view =
                    ProgramGridItemViewManager.createView(context, parent, gridWidth, columnCount);
        } else {
            view = convertView;
        }

        // Every cell reaching this line came from ProgramGridItemViewManager.createView, now or on
        // an earlier call, so the tag cast depends on that method storing a ProgramGridItemHolder.
        final ProgramGridItemHolder holder = (ProgramGridItemHolder) view.getTag();
        RecordingItem recording = items.get(position);
        // The title is set before bind runs, so the channel callback can see whether masking left
        // it empty.
        holder.title
                .setText(ParentalControl.maskTitle(recording.getTitle(), recording, recording.getChannelId()));
        // formatRelativeDate gives the date label for the start time, and formatTimeRange combines
        // it with start and end into the time line.
        String dateFormat =
                LocalizationManager.getInstance().formatRelativeDate(recording.getStart(), true);
        holder.time.setText(DensityUtils.formatTimeRange(dateFormat,
                recording.getStart(), recording.getEnd()));

        // The callback can replace the title with the channel name. The StringUtils.isEmpty check runs on the
        // title text current at the time the callback runs.
        ProgramGridItemViewManager.bind(holder, recording.getProgramId(), recording.getChannelId(),
                false, null, new ChannelResultCallback() {

                    @Override
                    public void onChannelLoaded(UserChannel channel) {
                        if (StringUtils.isEmpty(holder.title.getText().toString())) {
                            holder.title.setText(channel.getChannelName());
                        }
                    }
                });
        return view;
    }
}
