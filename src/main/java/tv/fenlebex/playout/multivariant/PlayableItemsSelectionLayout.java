/*
 * Lays out rows of media variants, each showing audio language names and quality icons, and
 * reports a click or touch release on a row to the listener stored with it. addPlayableItem
 * inflates a row, tags it with a random UUID and records the media and listener under that tag in
 * itemsByTag. onClick and onTouch look the tag up to find which pair to notify. The first row
 * added swallows the translated up key, and clearItems empties both the child views and the map so
 * they stay in step.
 */
package tv.fenlebex.playout.multivariant;

import app.remote.keymap.RemoteKeyMap;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.vod.model.VideoQuality;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class PlayableItemsSelectionLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * Keyed by the tag set on each row view. clearItems removes the views and these entries.
     */
    HashMap<String, Pair<MediaDto, PlayableSelectionListener>> itemsByTag;


    @Override
    public void onClick(View v) {
        // Tags are the UUID strings set in addPlayableItem; a tag no longer in the map, such as
        // after clearItems, yields null and nothing is called.
        String tag = (String) v.getTag();
        Pair<MediaDto, PlayableSelectionListener> selected = itemsByTag.get(tag);
        if(selected != null && selected.second != null) {
            selected.second.onPlayableSelected(selected.first);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch event, so the view's own touch handling never runs
        // and a touch selects once, on release; key-driven clicks still reach onClick through the
        // click listener.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            onClick(v);
        }
        return true;
    }

    public PlayableItemsSelectionLayout(Context context) {
        super(context);
        initMap();
    }

    public PlayableItemsSelectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMap();
    }

    public PlayableItemsSelectionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initMap();

    }

    /**
     * Called from every constructor so the map exists before addPlayableItem or clearItems can
     * run.
     */
    private void initMap() {
        itemsByTag = new HashMap<>();
    }


    public void addPlayableItem(MediaDto media, PlayableSelectionListener listener) {
        // A null media adds no row and no map entry.
        if(media == null) return;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching so it can be configured first; it joins this layout only at
        // addView below.
        View item = inflater.inflate(R.layout.layout_play_multi_variant_dialog_playable_item, this, false);

        ThemeHelper.setBackground(item, getBackgroundFocusDrawable());

        ThemedTextView audios = item.findViewById(R.id.playable_variant_item_audios);
        LinearLayout qualityIconsHolder = item.findViewById(R.id.playable_variant_item_quality_icons_holder);

        ThemeConfig config = ThemeConfig.create()
                .setTextSizeResId(R.dimen.font_size_l);

        if(media.getAudioLanguageNames().size() > 0) {
            List<String> audioLanguages = media.getAudioLanguageNames();
            // Names are shown one per line, e.g. ["English", "French"] becomes "English\nFrench";
            // an empty list shows the localized missing-value text instead.
            String lang = StringUtils.join(audioLanguages, "\n");
            audios.setText(lang);
        } else {
            audios.setText(LocalizationManager.getInstance().get(TextKey.BEETV_MULTI_VARIANT_ATTRIBUTE_VALUE_MISSING, String.class));
        }
        qualityIconsHolder.removeAllViews();
        // If the type is none of UHD, HD or SD, this ImageView is still added with no drawable,
        // keeping the first icon slot.
        ImageView imageView = new ImageView(getContext());
        if(media.getType() == VideoQuality.UHD) {
            imageView.setImageDrawable(ThemeManager.getInstance().getThemedDrawable(R.drawable.icon_quality_uhd));
        } else if(media.getType() == VideoQuality.HD) {
            imageView.setImageDrawable(ThemeManager.getInstance().getThemedDrawable(R.drawable.icon_quality_hd));
        } else if(media.getType() == VideoQuality.SD) {
            imageView.setImageDrawable(ThemeManager.getInstance().getThemedDrawable(R.drawable.icon_quality_sd));
        }
        // The same height and 5-pixel side padding are used for both icons so they line up.
        int height = getResources().getDimensionPixelSize(R.dimen.quality_icon_image_height);
        imageView.setPadding(5, 0, 5, 0);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));
        qualityIconsHolder.addView(imageView);

        // A second icon is appended only when media.isAvailable() is true.
        if(media.isAvailable()) {
            ImageView view3d = new ImageView(getContext());
            view3d.setPadding(5, 0, 5, 0);
            view3d.setScaleType(ImageView.ScaleType.CENTER);
            view3d.setAdjustViewBounds(true);
            view3d.setImageDrawable(ThemeManager.getInstance().getThemedDrawable(R.drawable.icon_content_3d));
            view3d.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height));
            qualityIconsHolder.addView(view3d);

        }

        audios.setVisibility(VISIBLE);
        qualityIconsHolder.setVisibility(VISIBLE);

        item.setOnClickListener(this);
        item.setOnTouchListener(this);
        // A random UUID keeps tags unique per row even if the same media is added twice, so each
        // row maps to exactly one entry.
        String tag = UUID.randomUUID().toString();
        item.setTag(tag);
        item.setFocusable(true);

        ThemeHelper.applyTheme(audios, config);

        // The first item consumes the translated DPAD_UP so focus does not leave the list upwards
        if(getChildCount() == 0) {
            item.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                    int key = RemoteKeyMap.translateKey(keyCode);
                    if(key == KeyEvent.KEYCODE_DPAD_UP) {
                        return true;
                    }
                    return false;
                }
            });
        }
        addView(item);

        Pair<MediaDto, PlayableSelectionListener> entry = new Pair<MediaDto, PlayableSelectionListener>(media, listener);
        itemsByTag.put(tag, entry);

    }

    /**
     * States are matched in the order added, so pressed, focused or activated rows get the focus
     * colour and the empty state set last leaves every other state with no background. A new
     * drawable is built for each call.
     */
    public static StateListDrawable getBackgroundFocusDrawable() {

        ColorDrawable focusedDrawable = new ColorDrawable();
        focusedDrawable.setColor(ThemeHelper.resolveColor("color-focus-background"));

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, focusedDrawable);
        drawable.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);
        drawable.addState(new int[]{android.R.attr.state_activated}, focusedDrawable);
        drawable.addState(new int[]{}, null);

        return drawable;
    }

    /**
     * Clears views and map together so no tag stays mapped to a removed row; populateItems calls
     * this before adding rows again.
     */
    public void clearItems() {
        removeAllViewsInLayout();
        removeAllViews();
        itemsByTag.clear();
    }

}
