package tv.fenlebex.mainMenu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.MainActivity;
import tv.fenlebex.helpscreen.HelpConfig;
import tv.fenlebex.helpscreen.HelpUtils;
import tv.fenlebex.helpscreen.callback.GlobalLayoutCallback;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fasternet.stb.R;

/**
 * The main menu of the dashboard: one item per module, in a horizontal row above the content.
 *
 * An item is shown when its theme feature flag is on. Selecting an item (click / OK, or one of the
 * select methods) launches the item's content fragment through the activity's
 * {@link AbstractContentMenuItemView.ContentLauncher} and broadcasts "ITEM_SELECTED_INTENT" with the
 * item's class name, so the items restyle themselves. The first shown item is selected when the
 * menu is created.
 */
public class MainMenuFragment extends AbstractFragment {

    private static final String TAG = MainMenuFragment.class.getSimpleName();

    private LinearLayout itemsLayout;
    private final List<AbstractContentMenuItemView> items = new ArrayList<>();
    private AbstractContentMenuItemView selectedItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);
        itemsLayout = view.findViewById(R.id.main_menu_items);

        Context context = inflater.getContext();
        addItem(new HomeMenuItemView(context), "tab-home");
        addItem(new MyTVMenuItemView(context), "tab-whats-on");
        addItem(new ChannelsModuleMenuItemView(context), "tab-channels");
        addItem(new EpgMenuItemView(context), "tab-tv-guide");
        addItem(new VodBrowseMenuItemView(context), "tab-video");
        addItem(new MyContentMenuItemView(context), "tab-my-content");
        addItem(new MyAppsMenuItemView(context), "tab-my-apps");
        addItem(new PromotionsMenuItemView(context), "tab-promotions");
        addItem(new SubscriptionsMenuItemView(context), "tab-subscriptions");
        addItem(new SettingsMenuItemView(context), "tab-settings");

        return view;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // the dashboard opens on the first item of the menu
        if (selectedItem == null && !items.isEmpty()) {
            selectItem(items.get(0), null);
        }
    }

    private void addItem(final AbstractContentMenuItemView item, String featureFlag) {
        if (!ThemeHelper.isFeatureEnabled(featureFlag)) {
            Logger.debug(TAG, "Menu item " + item.getClass().getSimpleName() + " disabled by " + featureFlag);
            return;
        }

        item.setClickable(true);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(item, null);
            }
        });

        items.add(item);
        itemsLayout.addView(item);
    }

    /**
     * Launches the content of the item and marks it as the selected one.
     */
    private void selectItem(AbstractContentMenuItemView item, Bundle args) {
        selectedItem = item;

        ((AbstractContentMenuItemView.ContentLauncher) getActivity()).launchFragment(item.getMainContentFragmentClass(), args);

        Intent intent = new Intent("ITEM_SELECTED_INTENT");
        intent.putExtra("INTENT_DATA", item.getClass().getName());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Selects the shown item of the given class; nothing happens when the menu doesn't show it.
     */
    private void selectItem(Class<? extends AbstractContentMenuItemView> itemClass, Bundle args) {
        for (AbstractContentMenuItemView item : items) {
            if (item.getClass() == itemClass) {
                selectItem(item, args);
                return;
            }
        }
        Logger.warn(TAG, "Menu item " + itemClass.getSimpleName() + " is not shown");
    }

    public void selectHomeItem() {
        selectItem(HomeMenuItemView.class, null);
    }

    public void selectEpgItem() {
        selectItem(EpgMenuItemView.class, null);
    }

    public void selectMyAppsItem() {
        selectItem(MyAppsMenuItemView.class, null);
    }

    public void selectVodItem() {
        selectItem(VodBrowseMenuItemView.class, null);
    }

    public void selectMyContentItem() {
        selectItem(MyContentMenuItemView.class, null);
    }

    public void selectSubscriptionsItem() {
        selectItem(SubscriptionsMenuItemView.class, null);
    }

    /**
     * @param args The arguments passed to the settings fragment
     */
    public void selectSettingsItem(Bundle args) {
        selectItem(SettingsMenuItemView.class, args);
    }

    /**
     * @return true if one of the menu items has the focus
     */
    public boolean hasMenuFocus() {
        return itemsLayout != null && itemsLayout.hasFocus();
    }

    /**
     * Moves the focus to the selected item, or to the first item when none is selected.
     *
     * @return true if an item took the focus
     */
    public boolean requestMenuFocus() {
        View target = selectedItem != null ? selectedItem : (items.isEmpty() ? null : items.get(0));
        return target != null && target.requestFocus();
    }

    /**
     * Registers the help tooltips that point at the menu: on the STB the search (106) and the
     * profile selection (107) hints, elsewhere the hint to drag for more items (102).
     */
    public void showHelpOverlay() {
        if (itemsLayout == null) {
            return;
        }

        GlobalLayoutCallback showTooltips = (x, y, w, h) -> {
            MainActivity main = (MainActivity) getActivity();
            int bottom = y + h;
            if (DeviceUtils.isStb()) {
                HelpUtils.showHelp(main, 107, new HelpConfig(x + w / 4, bottom, true, HelpConfig.HorizontalAlignment.LEFT));
                HelpUtils.showHelp(main, 106, new HelpConfig(x + (w * 3) / 4, bottom, true, HelpConfig.HorizontalAlignment.RIGHT));
            } else {
                HelpUtils.showHelp(main, 102, new HelpConfig(x + w / 2, bottom, true, HelpConfig.HorizontalAlignment.CENTER));
            }
        };

        // Already laid out: the anchors are known now; otherwise they follow the first layout.
        if (itemsLayout.getWidth() > 0 && itemsLayout.getHeight() > 0) {
            int[] location = new int[2];
            itemsLayout.getLocationInWindow(location);
            showTooltips.onGlobalLayout(location[0], location[1], itemsLayout.getWidth(), itemsLayout.getHeight());
        } else {
            HelpUtils.whenLaidOut(itemsLayout, showTooltips);
        }
    }
}
