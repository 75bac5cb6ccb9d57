/*
 * Holds one row of the channel list and gives it click behaviour. The constructor finds the row's
 * text, icon and progress views once, then sets font sizes, a focus highlight and text direction.
 * bind only stores the program and time, and ChannelsModuleLayout's adapter fills the visible
 * texts. A short click starts playback through ContentActions and a long click opens the EPG
 * dialog, each only when the view's context is MainActivity and a program is bound. setPosition
 * stores the adapter position as the row's tag, which ChannelsModuleLayout reads back as an int
 * when it moves focus.
 */
package tv.fenlebex.channelsModule;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.mycontent.views.QuotaProgressBar;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.utils.helpers.PlayerDialogs;
import tv.fasternet.stb.R;

public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Null when the row's channel has no current program, which turns both click handlers into
     * no-ops.
     */
    private Program program;
    /**
     * Passed to ContentActions.playContent together with program when the row is clicked.
     */
    private long timeMillis;
    ThemedTextView channelNumber;
    ImageView channelIcon;
    ThemedTextView channelName;
    ThemedTextView currentTime;
    ThemedTextView currentProgramName;
    ThemedTextView nextTime;
    ThemedTextView nextProgramName;
    ThemedTextView currentGenres;
    ThemedTextView nextGenres;
    public QuotaProgressBar progressBar;

    /**
     * Both listeners are set on the row's root view, so the row acts as one click target.
     */
    ChannelViewHolder(View view) {
        super(view);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        // Only test mode makes the row focusable here; otherwise focusability comes from the
        // inflated layout.
        if (DeviceUtils.isTestMode()) {
            view.setFocusable(true);
        }
        channelIcon = view.findViewById(R.id.channels_layout_channel_icon);
        channelName = view.findViewById(R.id.channels_layout_channel_name);
        channelNumber = view.findViewById(R.id.channels_layout_channel_number);
        currentTime = view.findViewById(R.id.channels_layout_current_program_time);
        nextTime = view.findViewById(R.id.channels_layout_next_program_time);
        currentProgramName = view.findViewById(R.id.channels_layout_current_program_name);
        currentGenres = view.findViewById(R.id.channels_layout_current_program_genres);
        nextProgramName = view.findViewById(R.id.channels_layout_next_program_name);
        nextGenres = view.findViewById(R.id.channels_layout_next_program_genres);
        progressBar = view.findViewById(R.id.channels_layout_progress_bar);

        // These steps run after every findViewById above because each one reads the view fields.
        applyFontSizes();
        applyFocusStyle();
        applyLayoutDirection();
    }

    /**
     * Names, number and times get the large size; the two genre lines get the medium size and the
     * disabled text colour.
     */
    private void applyFontSizes() {
        ThemeHelper.applyTheme(channelName, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(channelNumber, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(currentTime, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(nextTime, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(currentProgramName, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(nextProgramName, ThemeConfig.create().setTextSizeResId(R.dimen.font_size_l));
        ThemeHelper.applyTheme(currentGenres, ThemeConfig.create()
                .setTextColorKey("color-text-disabled")
                .setTextSizeResId(R.dimen.font_size_m)
        );
        ThemeHelper.applyTheme(nextGenres, ThemeConfig.create()
                .setTextColorKey("color-text-disabled")
                .setTextSizeResId(R.dimen.font_size_m)
        );
    }

    /**
     * A StateListDrawable uses the first state set that matches, so the focused entry must come
     * before the empty set. The empty set matches any state and leaves the row without a
     * background when it is not focused.
     */
    private void applyFocusStyle() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ThemeHelper.resolveColor("color-focus-background"));
        int strokeWidth = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.program_options_content_description_selector_stroke_width);
        drawable.setStroke(strokeWidth, ThemeHelper.resolveColor("color-focus-frame"));
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, drawable);
        stateListDrawable.addState(new int[]{}, null);
        ThemeHelper.setBackground(itemView, stateListDrawable);
    }

    /**
     * In right-to-left mode only the channel name is right-aligned. Otherwise both program names
     * get channels_layout_padding as their right margin, and their other margins are kept. The
     * casts need both views to sit inside a LinearLayout.
     */
    private void applyLayoutDirection() {
        if (DeviceUtils.isRtl()) {
            channelName.setGravity(Gravity.RIGHT);
        } else {
            // getDimension returns pixels as a float, and the cast drops the fraction.
            int paddingPxl = (int) nextProgramName.getContext().getResources().getDimension(R.dimen.channels_layout_padding);
            LinearLayout.LayoutParams nextProgramNameParams = (LinearLayout.LayoutParams) nextProgramName.getLayoutParams();
            nextProgramNameParams.setMargins(nextProgramNameParams.leftMargin, nextProgramNameParams.topMargin, paddingPxl, nextProgramNameParams.bottomMargin);
            nextProgramName.setLayoutParams(nextProgramNameParams);

            LinearLayout.LayoutParams currentProgramNameParams = (LinearLayout.LayoutParams) currentProgramName.getLayoutParams();
            currentProgramNameParams.setMargins(currentProgramNameParams.leftMargin, currentProgramNameParams.topMargin, paddingPxl, currentProgramNameParams.bottomMargin);
            currentProgramName.setLayoutParams(currentProgramNameParams);
        }
    }

    /**
     * Only stores the values for the click handlers; no view is touched here.
     */
    public void bind(Program program, long timeMillis) {
        this.program = program;
        this.timeMillis = timeMillis;
    }

    @Override
    public void onClick(View v) {
        MainActivity mainActivity = getMainActivity(v);
        if (mainActivity != null && program != null) {
            ContentActions.playContent(program, timeMillis, mainActivity);
        }
    }

    /**
     * Returns null when the view's context is not a MainActivity instance, which makes both click
     * handlers do nothing.
     */
    private MainActivity getMainActivity(View v) {
        Context context = v.getContext();
        return context instanceof MainActivity ? (MainActivity) context : null;
    }

    /**
     * Returns true only when the dialog was shown, so an unhandled long click stays unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        MainActivity mainActivity = getMainActivity(v);
        if (mainActivity != null && program != null) {
            PlayerDialogs.showEpgDialog(program, mainActivity);
            return true;
        }
        return false;
    }

    /**
     * The tag holds a boxed Integer, which ChannelsModuleLayout.dispatchKeyEvent casts back to
     * int.
     */
    public void setPosition(int position) {
        itemView.setTag(position);
    }

}
