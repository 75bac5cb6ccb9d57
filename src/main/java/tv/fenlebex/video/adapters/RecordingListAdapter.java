/*
 * Lists recordings with the name of each one's channel, where the first row uses a distinct layout
 * that adds a themed record label and icon. Each row gets a background that switches to the theme
 * focus color when focused, pressed or selected, with rounded corners on the left in left-to-right
 * layouts and on the right in right-to-left ones. Channel names are looked up on a background task
 * per bind. The holder keeps the recording it was last bound to, and the callbacks write only
 * while it still matches, falling back to the raw channel id when no channel is returned or the
 * lookup fails.
 */
package tv.fenlebex.video.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class RecordingListAdapter extends ArrayAdapter<RecordingItem> {

    private final LayoutInflater inflater;
    /**
     * Kept to read the row height dimension when building each row's rounded background.
     */
    private Context context;

    public RecordingListAdapter(Context context, List<RecordingItem> recordings)
    {
        super(context, android.R.layout.simple_list_item_1, recordings );
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getItemViewType returns 0 only at position 0, and with a view type count of 2 the list
        // hands back a convertView only of the same type, so the layout chosen at inflation stays
        // right for the row.
        int viewType = getItemViewType(position);

        View root = convertView;

        if ( root == null )
        {
            RecordingViewHolder holder = new RecordingViewHolder();

            // The first row also shows the record label and icon
            if ( viewType == 0 )
            {

                root = inflater.inflate( R.layout.layout_live_recording_first_listview_item, parent, false );
                holder.channelName = root.findViewById(R.id.channel_name);

                ThemeHelper.applyThemeToChild(root, R.id.record_text, ThemeConfig.create()
                        .setTextFromKey(TextKey.BEETV_LIVE_RCORD)
                        .setTextSizeResId(R.dimen.font_size_xl)
                        .setTextColorKey("color-text")
                        .setTypeface(ThemeFontKey.BOLD));

                ThemeHelper.applyThemeToChild(root, R.id.record_icon, ThemeConfig.create()
                        .setImageResId(R.drawable.cib_record_enabled_icon));

            }
            else
            {
                root = inflater.inflate( R.layout.layout_live_recording_listview_item, parent, false );
                holder.channelName = root.findViewById(R.id.channel_name);
            }

            ThemeHelper.applyTheme(holder.channelName, ThemeConfig.create()
                    .setTextSizeResId(R.dimen.font_size_xl)
                    .setTextColorKey("color-text"));

            final GradientDrawable focusDrawable = new GradientDrawable();
            focusDrawable.setColor(ThemeHelper.resolveColor("color-focus-background"));
            final GradientDrawable defaultDrawable = new GradientDrawable();
            defaultDrawable.setColor(Color.TRANSPARENT);

            // Half the row height as the corner radius gives a fully rounded end; a 48 px height
            // gives 24. Integer division runs before the float conversion, so 49 px also gives 24.
            float radius = context.getResources().getDimensionPixelSize(R.dimen.instant_recording_item_height) / 2;

            // Round the side that faces away from the layout start
            if ( DeviceUtils.isRtl() )
            {
                // Radii are four x,y pairs in the order top-left, top-right, bottom-right,
                // bottom-left, so this array rounds the right corners and the one below rounds the
                // left corners.
                focusDrawable.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});
                defaultDrawable.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});
            }
            else
            {

                focusDrawable.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0, radius, radius});
                defaultDrawable.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0, radius, radius});
            }

            // A StateListDrawable uses the first state that matches, so the WILD_CARD default has
            // to be added last or it would match every state.
            final StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_focused}, focusDrawable);
            states.addState(new int[]{android.R.attr.state_pressed}, focusDrawable);
            states.addState(new int[]{android.R.attr.state_selected}, focusDrawable);
            states.addState(StateSet.WILD_CARD, defaultDrawable);

            ThemeHelper.setBackground(root, states);

            root.setTag(holder);
        }

        final RecordingViewHolder holder = (RecordingViewHolder)root.getTag();
        final RecordingItem record = getItem(position);
        // Stored so the callbacks below can tell whether this row has since been rebound to
        // another recording.
        holder.boundRecord = record;

        new BackgroundTask<>(new Task() {


            @Override
            public Object run() throws Exception {
                return loadChannel();
            }

            public UserChannel loadChannel() throws Exception
            {
                return ChannelManagerImpl.getInstance().getChannel(record.getChannelId());
            }

        }, new RestCallback() {
            @Override
            public void onSuccess(Object object) {
                // Identity check: if the row was recycled and rebound before the lookup finished,
                // the stale channel is dropped.
                if ( holder.boundRecord == record )
                {
                    handleChannel((UserChannel)object);
                }
            }

            public void handleChannel(UserChannel channel)
            {
                if ( channel != null )
                {
                    holder.channelName.setText(channel.getChannelName());
                }
                else
                {
                    // Concatenating with an empty string shows the channel id as text when the
                    // manager returns no channel.
                    holder.channelName.setText("" +record.getChannelId());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if ( holder.boundRecord == record )
                {
                    holder.channelName.setText("" + record.getChannelId());
                }
            }

        }).execute();

        return root;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row gets type 0, which selects the layout with the record label and icon.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private class RecordingViewHolder
    {
        public TextView channelName;
        public RecordingItem boundRecord;
    }
}
