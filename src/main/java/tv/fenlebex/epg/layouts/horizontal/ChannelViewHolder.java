/*
 * Caches the number and logo views of a channel row and starts playback of the row's channel when
 * the row is clicked. The adapter fills the cached views and calls setChannel on each bind. A
 * click then casts the stored context to MainActivity and plays the channel by id in normal start
 * mode.
 */
package tv.fenlebex.epg.layouts.horizontal;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.video.playback.PlayConfig;
import tv.fasternet.stb.R;

public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView numberText;
    private ImageView logoView;
    /**
     * Set by setChannel during binding; the click handler reads it, so a click on a row that was
     * never bound has no channel to play.
     */
    private UserChannel channel;
    private Context context;

    public TextView getNumberText() {
        return numberText;
    }

    public ImageView getLogoView() {
        return logoView;
    }

    public void setChannel(UserChannel channel) {
        this.channel = channel;
    }

    public ChannelViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;

        numberText = itemView.findViewById(R.id.channel_number);
        logoView = itemView.findViewById(R.id.channel_image);

        // The holder itself is the click target for the whole row, not only the logo or the
        // number.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ((MainActivity) context).playChannelById(channel.getChannelId(), PlayConfig.StartMode.NORMAL);
    }
}
