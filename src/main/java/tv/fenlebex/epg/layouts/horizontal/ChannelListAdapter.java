/*
 * Shows one row per UserChannel in the horizontal guide, with the channel's logo and its localized
 * number. createChannelHolder inflates and themes each row once. bindChannel then fills it for a
 * position and gives the channel to the holder so a click can start playback. The list is kept by
 * reference, not copied, and a null list shows no rows.
 */
package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

public class ChannelListAdapter extends RecyclerView.Adapter {

    /**
     * Used both to inflate rows and as the holder's context, which ChannelViewHolder later casts
     * to MainActivity on click.
     */
    private Context context;
    private List<UserChannel> channels;

    public ChannelListAdapter(Context context, List<UserChannel> channels) {
        this.context = context;
        this.channels = channels;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before channels arrive.
        if (channels != null) {
            return channels.size();
        }
        return 0;
    }

    public ChannelViewHolder createChannelHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.layout_h_epg_channel_list_item, parent, false);
        ChannelViewHolder viewHolder = new ChannelViewHolder(this.context, itemView);

        // Theming is applied here, when the holder is created, so recycled rows keep it without
        // redoing it on every bind.
        ThemeHelper.applyTheme(viewHolder.getNumberText(), ThemeConfig.create().setTextColorKey("color-text").setTextSizeResId(R.dimen.font_size_xl));
        return viewHolder;
    }

    public void bindChannel(ChannelViewHolder holder, int position) {
        UserChannel channel = channels.get(position);
        // The icon arrives through a callback, which sets it on the ImageView it is handed and
        // skips a null view.
        channel.loadIcon(holder.getLogoView(), new ImageCallback() {
            @Override
            public void onLoaded(BitmapDrawable icon, ImageView view) {
                if (view != null) {
                    view.setImageDrawable(icon);
                }
            }
        });

        holder.getNumberText().setText(LocalizationManager.getInstance().formatNumber(channel.getNumber()));
        // Stores the bound channel so that a later click plays the channel currently shown in this
        // recycled row.
        holder.setChannel(channel);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int i) {
        return createChannelHolder(group, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindChannel((ChannelViewHolder) viewHolder, position);
    }
}
