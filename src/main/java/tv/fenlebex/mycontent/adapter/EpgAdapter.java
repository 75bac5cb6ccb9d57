/*
 * Shows a list of reminders as program grid cells. getView either creates a cell through
 * ProgramGridItemViewManager, sized from gridWidth and columnCount, or reuses the recycled one. It
 * then binds the cell to the reminder's program and channel ids.
 */
package tv.fenlebex.mycontent.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import tv.fenlebex.library.managers.content.api.epg.json.Reminder;
import tv.fenlebex.sharedviews.ProgramGridItemViewManager;
import tv.fenlebex.sharedviews.ProgramGridItemViewManager.ProgramGridItemHolder;

public class EpgAdapter extends BaseAdapter {

    private Context context;
    private List<Reminder> items;
    private final int gridWidth;
    private final int columnCount;

    public EpgAdapter(Context context, List<Reminder> items, int gridWidth, int columnCount) {
        super();
        this.context = context;
        // The list is kept by reference, not copied, so changes to it appear after
        // notifyDataSetChanged.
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
        return getEpgItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list is reordered or items are
        // removed.
        return position;
    }

    public Reminder getEpgItem(int position) {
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

        // The holder comes from the view's tag. Every view reaching this line was made by
        // ProgramGridItemViewManager.createView, either just now or on an earlier call, so the
        // cast relies on that method setting the tag.
        final ProgramGridItemHolder holder = (ProgramGridItemHolder) view.getTag();
        Reminder reminder = items.get(position);
        ProgramGridItemViewManager.bind(holder, reminder.getProgramId(), reminder.getChannelId(),
                true, null, null);
        return view;
    }

}
