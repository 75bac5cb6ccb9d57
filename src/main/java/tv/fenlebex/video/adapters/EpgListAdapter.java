/*
 * Feeds programme guide entries for one channel to a sticky-header list, grouping rows under one
 * header per local calendar day and growing the list a day at a time in either direction. The
 * program list passed in is changed in place: loadNextDay appends the following day's programmes
 * and loadPreviousDay prepends the preceding day's, each fetched on a background task from the EPG
 * manager. firstDate and lastDate track the loaded range. After each load, notifyItemCountChanged
 * passes the number of added items, or -1 on failure, to the attached paged layout.
 */
package tv.fenlebex.video.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class EpgListAdapter extends PagedBaseAdapter implements StickyListHeadersAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Shared with the caller and modified by loadDay, so the caller's list grows along with the
     * adapter.
     */
    private final List<Program> epgItems;
    private final String channelId;

    /**
     * Both start at construction time. The first loadNextDay therefore requests the date one day
     * after construction and the first loadPreviousDay the date one day before, whatever days the
     * initial programmes cover.
     */
    private Date firstDate;
    private Date lastDate;

    public EpgListAdapter(Context context, List<Program> epgItems, String channelId)
    {
        this.context = context;
        this.epgItems = epgItems;
        this.channelId = channelId;
        inflater = LayoutInflater.from(context);
        lastDate = firstDate = DateUtils3.now();
    }

    @Override
    public int getCount() {
        return epgItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getEpgItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when previous-day programmes are prepended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View root = convertView;

        if ( root == null )
        {
            root = inflater.inflate( R.layout.layout_channel_list_epg_listview_item, parent, false );
            EpgViewHolder holder = new EpgViewHolder();
            holder.time = root.findViewById(R.id.epg_list_item_time);
            holder.title = root.findViewById(R.id.epg_list_item_title);
            holder.subtitle = root.findViewById(R.id.epg_list_item_subtitle);

            root.setTag(holder);
        }

        EpgViewHolder holder = (EpgViewHolder)root.getTag();
        Program epgItem = getEpgItem(position);

        holder.time.setText( LocalizationManager.getInstance().formatShortTime( epgItem.getStartDate() ) );
        // Title and description both go through ParentalControl.maskTitle with the programme and
        // its channel id, so the row shows what that masking returns rather than the raw text.
        holder.title.setText( ParentalControl.maskTitle( epgItem.getTitle(), epgItem, epgItem.getChannelId()) );
        holder.subtitle.setText( ParentalControl.maskTitle( epgItem.getDescription(), epgItem, epgItem.getChannelId()) );
        return root;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        View root = convertView;

        if ( root == null )
        {
            root = inflater.inflate( R.layout.layout_channel_list_epg_header_item, parent, false );
            // The header background is themed once per inflated header, while the text color below
            // is applied on every bind.
            ThemeHelper.applyTheme(root, ThemeConfig
                    .create()
                    .setBackgroundColorKey("color-menu-header"));
        }

        Program epgItem = getEpgItem(position);
        // Only the date part of the programme's start time is shown, formatted for the context's
        // locale.
        String dateString = DateUtils.formatDateTime(context, epgItem.getStartMillis(), DateUtils.FORMAT_SHOW_DATE);
        TextView textView = (TextView)root;

        ThemeHelper.applyTheme(textView, ThemeConfig
                .create()
                .setTextColorKey("color-text"));

        textView.setText(dateString);

        return root;
    }

    public Program getEpgItem(int position)
    {
        return epgItems.get(position);
    }

    // Programmes are grouped under one header per start day
    @Override
    public long getHeaderId(int position) {

        Calendar c = Calendar.getInstance();

        // A position past the end is logged and clamped to the last item instead of throwing; with
        // 10 items, position 12 reads item 9.
        if ( position >= epgItems.size() )
        {
            Logger.error("EpgListViewAdapter", "Trying to get header id for position " + position + " even though max position is " + epgItems.size());
            position = epgItems.size() - 1;
        }

        c.setTime(epgItems.get(position).getStartDate());
        // Zeroing the time fields turns every start time into local midnight of its day. Starts at
        // 08:30 and 21:15 on the same day therefore give the same millis and share one header.
        c.set( Calendar.HOUR_OF_DAY, 0 );
        c.set( Calendar.MINUTE, 0 );
        c.set( Calendar.SECOND, 0 );
        c.set( Calendar.MILLISECOND, 0 );

        return c.getTimeInMillis();
    }

    @Override
    public void loadPreviousDay() {
        loadDay(false);
    }

    @Override
    public void loadNextDay() {
        loadDay(true);
    }

    // Loads the day after the last loaded one, or the day before the first loaded one
    private void loadDay(final boolean next) {

        Calendar c = Calendar.getInstance();
        // Steps one calendar day out from the edge of the loaded range. With lastDate on day N, a
        // next load requests day N+1, and only on success does lastDate move to N+1.
        c.setTime(next ? lastDate : firstDate);
        c.add( Calendar.DAY_OF_MONTH,  (next ? 1 : -1) );
        final Date date = c.getTime();

        // The fetch runs on a background task. The range fields change only in onSuccess, so a
        // failed load leaves the range as it was and the same day is requested again next time.
        new BackgroundTask<>(new Task() {


            @Override
            public Object run() throws Exception {
                return loadPrograms();
            }

            public List<Program> loadPrograms() throws Exception
            {
                return EpgManager.getInstance().getProgramsForChannel(channelId, date);
            }

        }, new RestCallback() {
            @Override
            public void onSuccess(Object object) {
                handlePrograms((List<Program>)object);
            }

            public void handlePrograms(List<Program> programs)
            {
                if ( next )
                {
                    epgItems.addAll(programs);
                    lastDate = date;
                }
                else
                {
                    // Prepending at index 0 shifts every existing position by programs.size(),
                    // which is the count passed on to the listener.
                    epgItems.addAll( 0, programs );
                    firstDate = date;
                }

                notifyItemCountChanged(programs.size());
            }

            @Override
            public void onFailure(Throwable t) {
                // -1 tells the listener that the load failed, in place of an item count.
                notifyItemCountChanged(-1);
            }

        }).execute();
    }


    class EpgViewHolder
    {
        TextView time;
        TextView title;
        TextView subtitle;
    }
}
