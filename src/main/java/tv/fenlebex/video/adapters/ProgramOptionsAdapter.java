package tv.fenlebex.video.adapters;

import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.sharedviews.DisplayContentOptionsFocusOverlay;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

/**
 * Program options adapter.
 */
public class ProgramOptionsAdapter extends RecyclerView.Adapter<ProgramOptionsAdapter.ProgramViewHolder> {

    /**
     * Layout resource ID.
     */
    private int layoutId;

    /**
     * List of items.
     */
    private List<Program> items;

    /**
     * Item width.
     */
    private int itemWidth = 0;

    /**
     * Item height.
     */
    private int itemHeight = 0;

    /**
     * Constructor.
     *
     * @param layoutId     Layout resource ID
     * @param items        List of items
     * @param itemWidth    Item width
     * @param itemHeight   Item height
     */
    public ProgramOptionsAdapter(int layoutId, List<Program> items, int itemWidth, int itemHeight) {
        // Sizes are stored as given. An itemWidth of 0 or less makes the holder keep the layout's
        // own size. The list is kept by reference, and getItems returns that same list.
        this.layoutId = layoutId;
        this.items = items;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    /**
     * Build subtitle string.
     *
     * @param channelName Channel name string
     * @param date        Program date string
     * @param time        Program time string
     *
     * @return Subtitle string
     */
    private String buildSubtitle(String channelName, String date, String time) {
        // A part is added only when StringUtils.isNotEmpty accepts it, so a missing part leaves no stray
        // separator. For example, "A", null and "C" become "A <b>&middot;</b> C", and three
        // rejected parts give an empty string.
        final List<String> items = new ArrayList<>();
        if ( StringUtils.isNotEmpty(channelName) ) {
            items.add(StringUtils.trim(channelName));
        }
        if ( StringUtils.isNotEmpty(date) ) {
            items.add(StringUtils.trim(date));
        }
        if ( StringUtils.isNotEmpty(time) ) {
            items.add(StringUtils.trim(time));
        }
        // The separator is HTML, so the result must go through Html.fromHtml, as onBindViewHolder
        // does.
        return StringUtils.join(items, " <b>&middot;</b> ");
    }

    @Override
    public ProgramViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
            .inflate(this.layoutId, parent, false);
        return new ProgramViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ProgramViewHolder holder, int position) {
        // Items are read by index when each row is bound, so the list must not change without
        // notifying the adapter.
        final Program program = this.items.get(position);

        //Set title:
        holder.title.setText(ParentalControl.maskTitle(program.getTitle(), program, program.getChannelId()));

        //Set subtitle:
        holder.subtitle.setText(null);
        holder.subtitle.setTag(program);
        new BackgroundTask<>(
            new Task<UserChannel>() {
                // The channel lookup runs in a background task. The subtitle is filled in only by
                // the success callback, after the title has already been set synchronously.
                @Override public UserChannel run() throws Exception {
                    return loadChannel();
                }
                public UserChannel loadChannel() throws Exception {
                    return ChannelManagerImpl.getInstance().getChannel(program.getChannelId());
                }
            },
            new RestCallback<UserChannel>() {
                @Override
                public void onSuccess(UserChannel channel) {
                   handleChannel(channel);
                }
                public void handleChannel(UserChannel channel) {
                    if ( holder.subtitle.getTag() != program ) {
                        return;
                    }
                    //Build subtitle string:
                    final String subtitle = buildSubtitle(
                        channel.getChannelName(),
                        LocalizationManager.getInstance().formatRelativeDate(program.getStartDate(), true),
                        LocalizationManager.getInstance().formatShortTime(program.getStartDate())
                    );

                    //Set subtitle:
                    holder.subtitle.setText(Html.fromHtml(subtitle));
                }
            }
        ).execute();

        //Clear image view:
        holder.image.setImageBitmap(null);

        //Load image:
        program.loadImage(holder.image, new ImageCallback() {
            // Both overloads set the same image. This one targets the holder's view, and the next
            // one targets the view passed back with the image.
            @Override
            public void onLoaded(BitmapDrawable image) {
                //Set image:
                holder.image.setImageDrawable(image);
            }
            @Override
            public void onLoaded(BitmapDrawable image, ImageView imageView) {
                //Set image:
                imageView.setImageDrawable(image);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Get list items.
     *
     * @return List items
     */
    public List<Program> getItems() {
        return items;
    }

    /**
     * View holder class.
     */
    public class ProgramViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {

        /**
         * Image view.
         */
        public ImageView image;

        /**
         * Title text view.
         */
        public TextView title;

        /**
         * Subtitle text view.
         */
        public TextView subtitle;

        /**
         * Focus overlay.
         */
        public DisplayContentOptionsFocusOverlay overlay;

        /**
         * Constructor.
         *
         * @param itemView Item view
         */
        public ProgramViewHolder(View itemView) {
            // Views are looked up and sized once per holder, not on every bind.
            super(itemView);

            //Get views:
            this.image = itemView.findViewById(R.id.program_options_list_item_image);
            this.title = itemView.findViewById(R.id.program_options_list_item_title);
            this.subtitle = itemView.findViewById(R.id.program_options_list_item_subtitle);
            this.overlay = itemView.findViewById(R.id.program_options_list_item_overlay);

            //Resize item:
            if ( itemWidth > 0 ) {
                // Layout params exist here because the view was inflated against the parent with
                // attachToRoot false. Height is applied only together with a positive width, so
                // width 0 and height 300 keeps the layout's size.
                final ViewGroup.LayoutParams params = itemView.getLayoutParams();
                params.width = itemWidth;
                params.height = itemHeight;
                itemView.setLayoutParams(params);
            }

            //Apply fonts:
            ThemeHelper.applyTheme(this.title, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_l).setTextColorKey("color-text"));
            // Theme sizes and colours are applied once per holder and are reused on every rebind.
            ThemeHelper.applyTheme(this.subtitle, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_m).setTextColorKey("color-text"));

            //Set focusable:
            itemView.setFocusable(true);

            //Set focus listener:
            itemView.setOnFocusChangeListener(this);
        }

        /**
         * Focus changed event handler.
         *
         * @param view     View
         * @param hasFocus Has focus flag
         */
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // The selected state mirrors focus so that state-based drawables on the item react to
            // focus.
            view.setSelected(hasFocus);
        }
    }
}
