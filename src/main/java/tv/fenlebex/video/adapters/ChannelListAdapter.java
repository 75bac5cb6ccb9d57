/*
 * Shows user channels as list rows with a localized channel number, the name, an icon and a
 * right-hand icon that reports clicks. Each row's views are cached in a holder set as the view
 * tag. On every bind the channel's icon is requested through an image callback, and a fresh click
 * listener is attached, so the handler gets the id and position of the channel now bound to that
 * row.
 */
package tv.fenlebex.video.adapters;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.video.player.ChannelActionHandler;
import tv.fasternet.stb.R;

public class ChannelListAdapter extends ArrayAdapter<UserChannel> {

    private LayoutInflater inflater;
    /**
     * Called from each row's right icon listener with the channel id and the adapter position.
     */
    private ChannelActionHandler clickHandler;

    public ChannelListAdapter(Activity activity, List<UserChannel> channels, ChannelActionHandler handler)
    {
        super(activity, android.R.layout.simple_list_item_1, channels );
        inflater = activity.getLayoutInflater();
        clickHandler = handler;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        View root = convertView;

        if ( root == null )
        {
            root = inflater.inflate( R.layout.layout_channel_listview_item, parent, false );
            ChannelViewHolder holder = new ChannelViewHolder();
            holder.position = root.findViewById(R.id.channel_list_item_position);
            holder.icon = root.findViewById(R.id.channel_list_item_icon);
            holder.name = root.findViewById(R.id.channel_list_item_name);
            holder.rightIcon = root.findViewById(R.id.channel_list_item_right_icon);
            root.setTag(holder);
        }

        final UserChannel channel = getItem(position);
        ChannelViewHolder holder = (ChannelViewHolder)root.getTag();

        // The number goes through the localization manager's formatter, so its digits follow the
        // current locale settings.
        holder.position.setText(LocalizationManager.getInstance().formatNumber(channel.getNumber()));

        holder.name.setText(channel.getChannelName());
        // The callback makes the icon view visible only once a drawable arrives, and it skips the
        // update when the image view passed back is null.
        channel.loadIcon(holder.icon, new ImageCallback() {
            @Override
            public void onLoaded(BitmapDrawable drawable, ImageView imageView) {

                if ( imageView != null )
                {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(drawable);
                }

            }
        });

        // A new listener replaces the previous one on each bind. It captures this bind's channel
        // and position, so a recycled row never reports the channel it showed earlier.
        holder.rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickHandler.onChannelClicked(channel.getChannelId(), position);
            }
        });

        return root;
    }

    private class  ChannelViewHolder
    {
        public TextView position;
        public ImageView icon;
        public TextView name;
        public ImageView rightIcon;
    }

}
