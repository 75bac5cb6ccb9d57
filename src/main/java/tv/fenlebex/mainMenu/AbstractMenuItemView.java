package tv.fenlebex.mainMenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tv.fenlebex.library.managers.events.Event;
import tv.fenlebex.library.managers.events.EventBus;
import tv.fenlebex.library.managers.events.ManagerEvent;
import tv.fenlebex.library.managers.event.api.EventListener;
import tv.fenlebex.library.managers.image.ThemeFontKey;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

/**
 * The top level abstract representation of an item displayed in the main menu.
 *
 * Each item includes an icon and a text field, which are properly stylized.
 *
 */
public abstract class AbstractMenuItemView extends FrameLayout implements EventListener {

    // the text of the item
    private TextView title;

    // the icon that belongs to the item
    private ImageView icon;

    // whether this item is the selected one
    private boolean selected = false;

    // whether selectionReceiver is currently registered
    private boolean receiverRegistered = false;

    /**
     * Constructor
     *
     * @param context
     *            Parent context.
     */
    public AbstractMenuItemView(Context context) {
        super(context);

        // Sized for a LinearLayout parent: as wide as its content, as tall as the parent.
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // selectionReceiver is already set here. Field initializers run before the constructor
        // body, even though it is declared at the end of the class.
        LocalBroadcastManager.getInstance(context).registerReceiver(selectionReceiver, new IntentFilter("ITEM_SELECTED_INTENT"));
        receiverRegistered = true;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Without focusability the listener below never fires and key navigation cannot reach the
        // item.
        setFocusable(true);

        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    applyFocusStyle();
                } else {
                    applyUnfocusedStyle();
                }
            }
        });

        EventBus.getInstance().register(this, true, new ManagerEvent[]{ManagerEvent.USER_LANGUAGE_CHANGED});

        // Keep this last: listeners are registered first. The layout calls the abstract getters
        // while the subclass constructor has not yet run, so overrides must return constants and
        // not read subclass fields.
        inflateLayout(inflater);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(selectionReceiver, new IntentFilter("ITEM_SELECTED_INTENT"));
            receiverRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(selectionReceiver);
            receiverRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onEventReceived(ManagerEvent event, Event eventData) {
        if (event == ManagerEvent.USER_LANGUAGE_CHANGED) {
            Logger.info("AbstractMenuItemView", "Received USER_LANGUAGE_CHANGED, invalidating " + getTitleLocalizationKey());

            // Re-resolves the title from its key so it shows the new language; the bold typeface
            // is applied again with it.
            ThemeHelper.applyTheme(title,
                                   ThemeConfig.create()
                                           .setTypeface(ThemeFontKey.BOLD)
                                           .setTextFromKey(getTitleLocalizationKey()));
        }
    }

    /**
     * Inflates the view and initializes the icon & title fields
     *
     * @param inflater The inflater to use
     */
    protected void inflateLayout(LayoutInflater inflater) {
        // With attachToRoot true, the returned view is this item itself, so the lookups below
        // search its children.
        View rootView = inflater.inflate(R.layout.layout_main_menu_item, this, true);

        icon = rootView.findViewById(R.id.menu_item_icon);
        title = rootView.findViewById(R.id.menu_item_title);
        ThemeHelper.applyTheme(title,
                               ThemeConfig.create()
                                       .setTypeface(ThemeFontKey.BOLD)
                                       .setTextFromKey(getTitleLocalizationKey()));

        // Every item starts deselected. This must follow the lookups because it styles icon and
        // title.
        applyDeselectedStyle();
    }

    /**
     * Specifies the themed icon that this item displays
     *
     * @return The themed icon that this item displays
     */
    protected abstract int getImageThemeKey();

    /**
     * Specifies the themed icon that this item displays when it's focused
     *
     * @return The focused themed icon that this item displays
     */
    protected abstract int getFocusedImageThemeKey();

    /**
     * Specifies the key of the localized title that this item displays
     *
     * @return The key of the localized title that this item displays
     */
    protected abstract TextKey getTitleLocalizationKey();

    /**
     * Applies the selected style to the menu item: fully opaque, with the selected colors.
     */
    private void applySelectedStyle() {
        // Read later by applyUnfocusedStyle when focus leaves this item.
        selected = true;

        setBackgroundColor(ThemeHelper.resolveColor("color-selected"));

        icon.setAlpha(1f);
        title.setAlpha(1f);

        title.setTextColor(ThemeHelper.resolveColor("color-text-selected"));

        // A selected item shows the focused icon even when it does not hold focus.
        applyFocusStyle();
    }

    /**
     * Applies the deselected style to the menu item: half transparent, with the deselected colors.
     */
    private void applyDeselectedStyle() {
        // Must be cleared before applyUnfocusedStyle below, which reads it to pick colors.
        selected = false;

        setBackgroundColor(ThemeHelper.resolveColor("color-deselected"));

        // Dims to 65% opacity. Only applySelectedStyle restores full opacity; focus changes leave
        // alpha unchanged.
        icon.setAlpha(0.65f);
        title.setAlpha(0.65f);

        title.setTextColor(ThemeHelper.resolveColor("color-text"));

        applyUnfocusedStyle();
    }

    /**
     * Applies the current style for the eventual focused state of the menu item
     */
    private void applyFocusStyle() {
        // Only on builds flagged by isUnsupportedBuild does focus change title color, size and
        // background; elsewhere focus only swaps the icon.
        if (DeviceUtils.isUnsupportedBuild()) {
            ThemeHelper.applyTheme(title,
                                   ThemeConfig.create()
                                           .setTextColorKey("color-focus")
                                           .setTextSizeResId(R.dimen.font_size_s));

            setBackgroundColor(ThemeHelper.resolveColor("color-focus-background"));
        }

        ThemeHelper.applyTheme(icon,
                               ThemeConfig.create()
                                       .setImageResId(getFocusedImageThemeKey()));
    }

    /**
     * Applies the current style for the eventual unfocused state of the menu item
     */
    private void applyUnfocusedStyle() {
        // Colors follow the selection state. For example, a selected item losing focus keeps
        // "color-text-selected" and "color-selected".
        String titleColor = selected ? "color-text-selected" : "color-text";
        ThemeHelper.applyTheme(title,
                               ThemeConfig.create()
                                       .setTextColorKey(titleColor)
                                       .setTextSizeResId(R.dimen.font_size_s));

        String backgroundColor = selected ? "color-selected" : "color-deselected";
        setBackgroundColor(ThemeHelper.resolveColor(backgroundColor));

        ThemeHelper.applyTheme(icon,
                               ThemeConfig.create()
                                       .setImageResId(selected ? getFocusedImageThemeKey() : getImageThemeKey()));
    }

    /**
     * Every item receives every selection broadcast. The extra is compared with the runtime class
     * name, so the sender must pass the concrete subclass's getName().
     */
    private BroadcastReceiver selectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // the item whose class name is broadcast becomes selected; every other item is deselected
            if (intent.getStringExtra("INTENT_DATA").equals(AbstractMenuItemView.this.getClass().getName())) {
                applySelectedStyle();
            } else {
                applyDeselectedStyle();
            }
        }
    };
}
