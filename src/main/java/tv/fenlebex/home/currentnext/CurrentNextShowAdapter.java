/*
 * Shows one row item per UserChannel with that channel's current and next programme. bindItem
 * records the channel on the recycled holder, covers a never-filled item with the loading overlay,
 * then starts two EpgManager lookups, one for the current programme and one for the next
 * (getLatestProgram). Each lookup's callback drops its result when the holder has since been
 * rebound to another channel, otherwise it calls bindCurrentShow or bindNextShow. Those fill the
 * texts through ParentalControl masking and start image loads. The two sides share one loading
 * overlay, and focus changes on the holder switch text colours and the progress background.
 */
package tv.fenlebex.home.currentnext;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.utils.CurrentShowImageLayout;
import tv.fenlebex.utils.NextShowImageView;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.ProgressMinutes;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * Keeps the passed list itself and reads it on every bind and count, and getItems hands back the
 * same list.
 */
public class CurrentNextShowAdapter extends RecyclerView.Adapter {
    private final List<UserChannel> items;
    /**
     * Width in pixels forced onto each inflated item, or -1 to keep the layout's own width.
     */
    private final int itemWidth;
    private final int layoutResId;
    /**
     * Progress bar background while an item is unfocused, resolved once in the constructor.
     */
    private final int backgroundColor;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is passed along but ignored, so every row is inflated from layoutResId.
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns CurrentNextViewHolder.
        CurrentNextViewHolder castHolder = (CurrentNextViewHolder) holder;
        bindItem(castHolder, position);
    }

    public CurrentNextShowAdapter(int layoutResId, List<UserChannel> items, int itemWidth) {
        this.layoutResId = layoutResId;
        this.items = items;
        this.itemWidth = itemWidth;
        this.backgroundColor = ThemeHelper.resolveColor("color-background-transparent-light");
    }

    /**
     * Called from the current-programme lookup's callback, with null when the lookup failed. Null
     * shows the "no program" text and a placeholder image instead of programme data.
     */
    private void bindCurrentShow(
            @Nullable final Program currentShow,
            @NonNull CurrentNextViewHolder holder
    ) {
        // Holders are recycled, so the visibility that bindItem or an earlier null bind changed is
        // reset first.
        holder.loadingOverlay.setVisibility(View.GONE);
        holder.currentNextItem.setVisibility(View.VISIBLE);
        holder.currentShowName.setVisibility(View.VISIBLE);
        holder.currentShowDescription.setVisibility(View.VISIBLE);
        if (currentShow != null) {
            holder.currentShowName.setText(ParentalControl.maskTitle(
                    currentShow.getTitle(), currentShow, currentShow.getChannelId()));

            holder.currentShowDescription.setText(ParentalControl.maskTitle(
                    currentShow.getDescription(), currentShow, currentShow.getChannelId()));
            holder.currentShowStart.setText(LocalizationManager.getInstance()
                    .formatShortTime(currentShow.getStartDate()));

            // Max is set before progress because ProgressBar clamps progress to the current max.
            // For example, with an old max of 30, setting progress 45 first would store 30. With
            // total 60 and elapsed 15, the bar fills a quarter.
            ProgressMinutes progressMinutes = ContentActions.getProgressMinutes(currentShow);
            holder.currentShowProgress.setMax(progressMinutes.totalMinutes);
            holder.currentShowProgress.setProgress(progressMinutes.elapsedMinutes);
            holder.currentShowProgress.setVisibility(View.VISIBLE);

            // The overlay covers the item again while the image loads. It is cleared in onLoaded,
            // once both the current and the next image report loaded, or in onError.
            if (holder.loadingOverlay.getVisibility() != View.VISIBLE) {
                // The overlay was hidden a few lines above, so this branch runs on every bind with
                // a show: the item is covered and the old image is cleared before the new load.
                holder.loadingOverlay.setVisibility(View.VISIBLE);
                holder.currentShowImage.resetImage();
            }

            currentShow.loadImage(
                    holder.currentShowImage, new ImageCallback() {
                        @Override
                        public void onLoaded(BitmapDrawable bitmapDrawable) {
                            holder.currentShowImage.setCurrentShowBitmap(bitmapDrawable);
                            // The overlay is lifted only when both halves have an image, because
                            // the next half is loaded by a separate lookup and may still be
                            // pending.
                            if (holder.currentShowImage.isImageLoaded()
                                    && holder.nextShowImage.hasContent()) {
                                holder.loadingOverlay.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            holder.loadingOverlay.setVisibility(View.GONE);
                        }
                    }
            );
        } else {
            holder.currentShowName.setText(
                    LocalizationManager.getInstance()
                            .get(TextKey.BEETV_EPG_NO_PROGRAM_AVAILABLE, String.class));
            // INVISIBLE keeps the description's space in the layout, so the item keeps its height
            // without a description.
            holder.currentShowDescription.setVisibility(View.INVISIBLE);
            holder.currentShowStart.setText(LocalizationManager.getInstance()
                    .get(TextKey.BEETV_TIME_NOW, String.class));
            // On this path the overlay stays hidden from the top of the method and no image load
            // is started.
            holder.currentShowImage.setCurrentShowBitmap(ThemeHelper.getBitmapDrawable(
                    ImageType.PLACEHOLDER));
        }
    }

    /**
     * Counterpart of bindCurrentShow for the next programme, called with null when its lookup
     * failed. The loading overlay it toggles is the same one the current side uses, so either
     * method can show or hide it.
     */
    private void bindNextShow(
            @Nullable final Program nextShow,
            @NonNull CurrentNextViewHolder holder
    ) {
        holder.loadingOverlay.setVisibility(View.GONE);
        holder.nextShowName.setVisibility(View.VISIBLE);
        holder.nextShowDescription.setVisibility(View.VISIBLE);
        holder.nextShowStart.setVisibility(View.VISIBLE);
        if (nextShow != null) {
            holder.nextShowName.setText(ParentalControl.maskTitle(
                    nextShow.getTitle(), nextShow, nextShow.getChannelId()));
            holder.nextShowDescription.setText(ParentalControl.maskTitle(
                    nextShow.getDescription(), nextShow, nextShow.getChannelId()));
            holder.nextShowStart.setText(LocalizationManager.getInstance()
                    .formatShortTime(nextShow.getStartDate()));

            if (holder.loadingOverlay.getVisibility() != View.VISIBLE) {
                holder.loadingOverlay.setVisibility(View.VISIBLE);
                // Clearing the bitmap makes hasContent() false until the new next image arrives,
                // which keeps the overlay up in the current side's onLoaded check.
                holder.nextShowImage.clearNextShowBitmap();
            }

            // As for the current show, onError here hides the overlay, so a failed next image does
            // not keep the item covered.
            nextShow.loadImage(
                    holder.currentShowImage, new ImageCallback() {
                        @Override
                        public void onLoaded(BitmapDrawable bitmapDrawable) {
                            // After storing the next image, it makes the same check as the current
                            // side, so whichever image arrives last lifts the overlay.
                            holder.nextShowImage.setNextShowBitmap(bitmapDrawable);
                            if (holder.currentShowImage.isImageLoaded()
                                    && holder.nextShowImage.hasContent()) {
                                holder.loadingOverlay.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            holder.loadingOverlay.setVisibility(View.GONE);
                        }
                    }
            );
        } else {
            holder.nextShowName.setText(
                    LocalizationManager.getInstance()
                            .get(TextKey.BEETV_EPG_NO_PROGRAM_AVAILABLE, String.class));
            holder.nextShowDescription.setVisibility(View.INVISIBLE);
            // Unlike the description, the start time is removed from the layout entirely when
            // there is no next show.
            holder.nextShowStart.setVisibility(View.GONE);
            holder.nextShowImage.setNextShowBitmap(ThemeHelper.getBitmapDrawable(
                    ImageType.PLACEHOLDER));
        }
    }

    /**
     * Inflates without attaching to the parent, since RecyclerView adds the view itself.
     */
    public CurrentNextViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutResId, parent, false);
        return new CurrentNextViewHolder(v);
    }

    public void bindItem(CurrentNextViewHolder holder, int position) {
        final UserChannel userChannel = items.get(position);
        // Stored by reference and compared with != in the callbacks to tell whether a late result
        // still belongs to this holder.
        holder.boundChannel = userChannel;
        holder.nextShowNextText.setText(LocalizationManager.getInstance()
                .get(TextKey.BEETV_DASHBOARD_NEXT_PROGRAM, String.class));
        holder.channelName.setText(userChannel.getChannelName());

        // An empty current name means this holder has not yet shown a result, for example one just
        // inflated. It is covered and its images cleared. A recycled holder keeps its old content
        // visible until the new results replace it.
        if (TextUtils.isEmpty(holder.currentShowName.getText())) {
            holder.loadingOverlay.setVisibility(View.VISIBLE);
            holder.currentNextItem.setVisibility(View.GONE);
            holder.currentShowImage.resetImage();
            holder.nextShowImage.clearNextShowBitmap();
        }

        // The current and next lookups run independently, so their callbacks can arrive in either
        // order.
        new BackgroundTask<Program>(
                new Task<Program>() {
                    @Override
                    public Program run() throws Exception {
                        return getCurrentShow();
                    }

                    public Program getCurrentShow() throws Exception {
                        return EpgManager.getInstance().getCurrentProgram(userChannel.getChannelId());
                    }
                },
                new RestCallback<Program>() {
                    @Override
                    public void onSuccess(Program program) {
                        onProgramLoaded(program);
                    }

                    public void onProgramLoaded(Program program) {
                        // Drops stale results. If the holder was bound to channel A, then scrolled
                        // and rebound to B before A's result came back, boundChannel is B and A's
                        // programme is not drawn.
                        if (holder.boundChannel != userChannel) return;
                        bindCurrentShow(program, holder);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (holder.boundChannel != userChannel) return;
                        // A failed lookup is shown the same way as a channel with no current
                        // programme.
                        bindCurrentShow(null, holder);
                    }
                }
        ).execute();

        // next show
        new BackgroundTask<Program>(
                new Task<Program>() {
                    @Override
                    public Program run() throws Exception {
                        return getNextShow();
                    }

                    public Program getNextShow() throws Exception {
                        // The next show comes from getLatestProgram for the same channel id.
                        return EpgManager.getInstance().getLatestProgram(userChannel.getChannelId());
                    }
                },
                new RestCallback<Program>() {
                    @Override
                    public void onSuccess(Program program) {
                        onProgramLoaded(program);
                    }

                    public void onProgramLoaded(Program program) {
                        if (holder.boundChannel != userChannel) return;
                        bindNextShow(program, holder);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (holder.boundChannel != userChannel) return;
                        bindNextShow(null, holder);
                    }
                }
        ).execute();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * CurrentNextShowRecyclerView reads this list by adapter position to find the channel for a
     * key press.
     */
    public List<UserChannel> getItems() {
        return items;
    }

    /**
     * Inner (non-static) so that it can read the adapter's itemWidth and backgroundColor.
     */
    public class CurrentNextViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
        private final ViewGroup currentNextItem;
        private final CurrentShowImageLayout currentShowImage;
        private final NextShowImageView nextShowImage;
        private final ProgressBar currentShowProgress;
        private final TextView channelName;
        private final TextView currentShowName;
        private final TextView currentShowDescription;
        private final TextView currentShowStart;
        private final TextView nextShowName;
        private final TextView nextShowDescription;
        private final TextView nextShowStart;
        private final TextView nextShowNextText;
        private final ViewGroup loadingOverlay;
        /**
         * The only mutable field; bindItem sets it on every bind.
         */
        private UserChannel boundChannel;

        public CurrentNextViewHolder(View view) {
            super(view);
            currentNextItem = view.findViewById(R.id.current_next_show_item);
            currentShowImage = view.findViewById(R.id.current_show_imageview);
            nextShowImage = view.findViewById(R.id.next_show_imageview);
            currentShowProgress = view.findViewById(R.id.curent_show_progress);
            channelName = view.findViewById(R.id.channel_name);
            currentShowName = view.findViewById(R.id.current_show_name);
            currentShowDescription = view.findViewById(R.id.current_show_description);
            currentShowStart = view.findViewById(R.id.current_show_start);
            nextShowName = view.findViewById(R.id.next_show_name);
            nextShowDescription = view.findViewById(R.id.next_show_description);
            nextShowStart = view.findViewById(R.id.next_show_start);
            nextShowNextText = view.findViewById(R.id.next_show_next_text);
            loadingOverlay = view.findViewById(R.id.current_next_loading_overlay);

            // -1 is the value that leaves the inflated width untouched.
            if (itemWidth != -1) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.width = itemWidth;
                view.setLayoutParams(lp);
            }

            ThemeHelper.applyTheme(
                    currentShowImage,
                    ThemeConfig.create()
                            .setBackgroundColorKey("color-background-default"));

            // One config object is shared by all eight text views.
            final ThemeConfig textColor = ThemeConfig.create().setTextColorKey("color-text");
            ThemeHelper.applyTheme(currentShowName, textColor);
            ThemeHelper.applyTheme(channelName, textColor);
            ThemeHelper.applyTheme(currentShowDescription, textColor);
            ThemeHelper.applyTheme(currentShowStart, textColor);
            ThemeHelper.applyTheme(nextShowName, textColor);
            ThemeHelper.applyTheme(nextShowDescription, textColor);
            ThemeHelper.applyTheme(nextShowStart, textColor);
            ThemeHelper.applyTheme(nextShowNextText, textColor);

            // Making the root focusable lets D-pad focus land on the whole item and triggers
            // onFocusChange below.
            view.setFocusable(true);
            view.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            currentShowImage.setSelected(hasFocus);
            // These fixed colours replace the themed text colour on the first focus change, so an
            // unfocused item is white from then on.
            currentShowName.setTextColor(hasFocus ? Color.BLACK : Color.WHITE);
            currentShowDescription.setTextColor(hasFocus ? Color.BLACK : Color.WHITE);
            // The focused item shows no strip behind its progress bar; unfocused items get the
            // adapter's translucent colour back.
            currentShowProgress.setBackgroundColor(hasFocus ? Color.TRANSPARENT : backgroundColor);
        }

    }
}
