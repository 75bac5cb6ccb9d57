/*
 * Builds list rows for the channels of one user category, each showing the channel number, icon
 * and name plus optional drag, remove and add buttons. getView inflates and themes a row once,
 * keeps its widgets in a ChannelViewHolder tag, and then on every bind fills in the text, starts
 * an icon load and attaches click handlers. Button clicks go to the ChannelActionListener with the
 * row position, so the screen that owns the list carries out the removal or addition. Which
 * buttons appear is fixed by the constructor flags and the category type.
 */
package tv.fenlebex.settings.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.ChannelType;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.settings.contract.ChannelActionListener;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

/**
 * Channel Reorder Adapter
 * <p>
 * This class lists the channels of a category with their position, icon and name, and optional
 * drag handle, remove and add-to-category buttons.
 */
public class ChannelReorderAdapter extends ArrayAdapter<UserChannel> {


    private LayoutInflater inflater;

    /**
     * Its type decides whether the add-to-category button is shown, and its id is sent with each
     * delete request.
     */
    private UserChannelCategory category;

    /**
     * May be null, in which case the remove and add buttons do nothing when clicked.
     */
    private ChannelActionListener listener;

    private boolean showDragHandle;

    private boolean showRemoveButton;



    /**
     * Creates the adapter
     *
     * @param context Context
     * @param category Channel category
     * @param channels Channel list
     * @param showDragHandle Whether to show drag handle icon
     * @param showRemoveButton Whether to show remove button
     * @param listener Channel action listener
     */
    public ChannelReorderAdapter(Context context, UserChannelCategory category, List<UserChannel> channels,
                                 boolean showDragHandle, boolean showRemoveButton, ChannelActionListener  listener) {
        // Resource id 0 is passed because getView always inflates its own layout and never relies
        // on ArrayAdapter's default view creation.
        super(context, 0, channels);

        this.showDragHandle = showDragHandle;
        this.showRemoveButton = showRemoveButton;

        this.inflater = LayoutInflater.from(context);

        this.listener = listener;

        this.category = category;
    }


    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        if (v == null) {
            v = inflater.inflate(R.layout.layout_channel_reorder_listview_item, parent, false);

            ChannelViewHolder channelViewHolder = new ChannelViewHolder();

            channelViewHolder.position = v.findViewById(R.id.txt_position);
            channelViewHolder.icon = v.findViewById(R.id.icon_image);
            channelViewHolder.name = v.findViewById(R.id.txt_name);
            channelViewHolder.addCategoryButton = v.findViewById(R.id.click_add_cat);
            channelViewHolder.removeButton = v.findViewById(R.id.click_remove);
            channelViewHolder.dragHandle = v.findViewById(R.id.drag_handle);

            ThemeConfig textThemeConfig = ThemeConfig.create()
                    .setTextColorKey("color-text");

            ThemeHelper.applyTheme(channelViewHolder.position, textThemeConfig);
            ThemeHelper.applyTheme(channelViewHolder.name, textThemeConfig);

            ThemeHelper.applyTheme(channelViewHolder.addCategoryButton,
                    ThemeConfig.create().setImageResId(R.drawable.add_icon));

            ThemeHelper.applyTheme(channelViewHolder.removeButton,
                    ThemeConfig.create().setImageResId(R.drawable.close_icon));

            ThemeHelper.applyTheme(channelViewHolder.dragHandle,
                    ThemeConfig.create().setImageResId(R.drawable.up_down_icon));

            ThemeHelper.applyThemeToChild(v, R.id.separator,
                    ThemeConfig.create().setBackgroundColorKey("color-separator"));

            // Visibility is set only when a row is first inflated. This is enough because the
            // flags and the category never change after construction, so a recycled row already
            // shows the right buttons.
            channelViewHolder.dragHandle.setVisibility(showDragHandle ? View.VISIBLE : View.GONE);
            channelViewHolder.removeButton.setVisibility(showRemoveButton ? View.VISIBLE : View.GONE);
            // Only a category of type ALL offers adding a channel to another category.
            channelViewHolder.addCategoryButton.setVisibility(category.getType() == ChannelType.ALL
                    ? View.VISIBLE : View.GONE);

            v.setTag(channelViewHolder);
        }

        ChannelViewHolder holder = (ChannelViewHolder) v.getTag();

        UserChannel channel = getItem(position);

        // The channel number is formatted through the localization manager, so its digits follow
        // the active localization.
        holder.position.setText(LocalizationManager.getInstance()
                .formatNumber(channel.getNumber()));
        holder.name.setText(channel.getChannelName());

        channel.loadIcon(holder.icon, new ImageCallback() {
            @Override
            public void onLoaded(BitmapDrawable bitmapDrawable, ImageView imageView) {
                // Uses the ImageView handed back by the callback and skips the update when it is
                // null.
                if (imageView != null) {
                    imageView.setImageDrawable(bitmapDrawable);
                }
            }
        });

        // Listeners are replaced on every bind so that a recycled row reports its current position
        // and not the one it was created for; for example, a row reused from position 3 for
        // position 10 sends 10.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDeleteRequested(position, category.getId());
                }
            }
        });

        holder.addCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAddRequested(position);
                }
            }
        });

        return v;
    }


    /**
     * Channel View Holder
     */
    public class ChannelViewHolder {

        TextView position;

        ImageView icon;

        TextView name;

        ImageView addCategoryButton;

        ImageView removeButton;

        ImageView dragHandle;
    }
}
