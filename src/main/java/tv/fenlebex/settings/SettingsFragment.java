package tv.fenlebex.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.fenlebex.MainActivity;
import tv.fenlebex.library.messages.FirstRowAware;
import tv.fenlebex.library.messages.KeyEventHandler;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.dvb.generic.GenericDvbManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.PinType;
import tv.fenlebex.library.managers.user.api.UserType;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.settings.contract.SettingsItemListener;
import tv.fenlebex.settings.contract.SettingsMarker;
import tv.fenlebex.settings.item.menu.ChannelCategoriesMenuItem;
import tv.fenlebex.settings.item.menu.ProfilesMenuItem;
import tv.fenlebex.settings.item.menu.SettingsCategoryModel;
import tv.fenlebex.settings.item.menu.SettingsEntry;
import tv.fenlebex.settings.item.menu.SettingsType;
import tv.fenlebex.settings.views.SettingsContentLayout;
import tv.fenlebex.settings.views.content.SettingManageDevicesView;
import tv.fenlebex.settings.views.content.SettingUpdateUserContentView;
import tv.fenlebex.settings.views.menu.SettingsMenuLinearLayout;
import tv.fenlebex.settings.views.menu.SettingsMenuSubcategoryLayout;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.widgets.FullScreenProgressOverlay;
import tv.fasternet.stb.R;

/**
 * Fragment for managing settings of the application. Fragment uses fragment_settings xml layout
 * which is composed of SettingsMenuLinearLayout, SettingsContentLayout and FullScreenProgressOverlay.
 */
public class SettingsFragment extends AbstractFragment implements FirstRowAware, KeyEventHandler {

    private SettingsMenuLinearLayout settingsMenuLayout;
    private SettingsContentLayout settingsContentLayout;
    private FullScreenProgressOverlay progressOverlay;
    private MainActivity mainActivity;
    /**
     * Map of pending actions by id. Each action is run in the background and removed once it completes.
     */
    private Map<String, Runnable> pendingActions = Collections.synchronizedMap(new HashMap<String, Runnable>());
    /**
     * Ids of pending actions whose background task has been started and has not finished yet.
     */
    private final Set<String> runningActions = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Completion callback of the latest run that passed one; called once the map is empty.
     */
    private RestCallback<Boolean> pendingActionsCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_settings, container, false);

        // init main layout elements
        settingsMenuLayout = contentView.findViewById(R.id.settings_menu_layout);
        settingsContentLayout = contentView.findViewById(R.id.settings_content_layout);
        settingsContentLayout.setParentFragment(this);
        progressOverlay = contentView.findViewById(R.id.full_screen_progress_overlay);

        // add the menu items model to menu layout
        settingsMenuLayout.addCategories(createMenuItems());
        // add the on item click listener
        settingsMenuLayout.setOnSettingsMenuItemSelectedListener(new SettingsItemListener() {
            @Override
            public void onItemSelected(final SettingsMenuSubcategoryLayout subcategoryLayout) {
                progressOverlay.show();

                Logger.debug("SettingsFragment", "Settings item selected: " + subcategoryLayout.getSubcategoryModel().getValue());
                // clear current content layout and add new one
                RestCallback<Boolean> onPendingActionsRun = new RestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        View content = settingsContentLayout.showSettings(subcategoryLayout.getSubcategoryModel());
                        // If createContentView returns null, focus targets stay as they were, but
                        // the overlay is still hidden below.
                        if (content != null && settingsMenuLayout != null) {
                            // For the devices and user screens, D-pad right from the subcategories
                            // goes to the inner list rather than to the content root. When that
                            // list is missing, the content view itself is used.
                            if (subcategoryLayout.getSubcategoryModel().getCallback() == SettingsType.MANAGE_DEVICES && content instanceof SettingManageDevicesView) {
                                View devicesListView = ((SettingManageDevicesView) content).getDragSortListView();
                                if (devicesListView != null)
                                    settingsMenuLayout.setNextFocusRightViewIdToSubcategories(devicesListView.getId());
                                else
                                    settingsMenuLayout.setNextFocusRightViewIdToSubcategories(content.getId());
                            } else if (subcategoryLayout.getSubcategoryModel().getCallback() == SettingsType.USER && content instanceof SettingUpdateUserContentView) {
                                View usersListView = ((SettingUpdateUserContentView) content).getListView();
                                if (usersListView != null)
                                    settingsMenuLayout.setNextFocusRightViewIdToSubcategories(usersListView.getId());
                                else
                                    settingsMenuLayout.setNextFocusRightViewIdToSubcategories(content.getId());
                            } else {
                                settingsMenuLayout.setNextFocusRightViewIdToSubcategories(content.getId());
                            }
                        }
                        progressOverlay.hide();
                    }
                };

                runPendingActions(onPendingActionsRun);
            }
        });
        settingsMenuLayout.setOnSettingsMenuSelectPreviousListener(new SettingsMarker() {
        });

        // either show channel scan view or about me (default menu) based on the arguments
        if (getArguments() != null && getArguments().getBoolean("SELECT_DVB_SCAN_SETTING", false))
            settingsMenuLayout.selectByType(SettingsType.SCAN);
        else
            settingsMenuLayout.selectByType(SettingsType.ABOUT_ME);


        return contentView;
    }

    /**
     * Pending actions are flushed here without a callback, so no content view is rebuilt and the
     * progress overlay is left untouched.
     */
    @Override
    public void onPause() {
        super.onPause();

        // run pending actions without a completion callback
        runPendingActions(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing is shown when the fragment is not attached.
        if (mainActivity != null)
            mainActivity.showDashboard();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be a MainActivity. Otherwise attaching fails with a message that
        // names the context.
        try {
            mainActivity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " is not MainActivity");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // move focus back to the menu when nothing inside this fragment is focused
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (getView() != null && !getView().hasFocus()) {
                // Reports the key as handled only if the selected menu item actually took focus.
                return focusSelectedMenuItem();
            }
        }
        // All other keys, and D-pad down while focus is inside the fragment, are left to the
        // caller.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Returns true if settings menu or content has focus
     *
     * @return true if settings menu or content has focus and false otherwise
     */
    @Override
    public boolean isFirstRow() {
        // Focus counts when it is on the first category view or anywhere within the content
        // layout.
        return isCategoryFocused() || isContentFocused();
    }

    /**
     * Checks if the first category view has focus.
     *
     * @return true if the first category view has focus and false otherwise
     */
    private boolean isCategoryFocused() {
        if (getView() == null) {
            return false;
        }
        LinearLayout firstCategoryLayout = getFirstCategoryView();
        return firstCategoryLayout != null && firstCategoryLayout.hasFocus();
    }

    /**
     * Checks if the content is focused. A content is focused if this settings content layout is focused
     * or any of it's children.
     *
     * @return true if the content is focused and false otherwise
     */
    private boolean isContentFocused() {
        if (getView() == null) {
            return false;
        }

        try {
            // A missing view or a view of another type ends up in the catch and counts as not
            // focused.
            SettingsContentLayout topLayout = getView().findViewById(R.id.settings_content_layout);
            return isFocusWithin(topLayout);
        } catch (Exception ex) {
            Logger.debug("SettingsFragment", "Unexpected view tree hierarchy when checking if the top content view is focused.");
        }

        return false;
    }

    /**
     * Requests focus on the selected menu item, if there is one.
     *
     * @return true if focus is handled by this method and false otherwise
     */
    private boolean focusSelectedMenuItem() {
        // Returns false when no menu item is selected, leaving the key unhandled.
        View menuItem = settingsMenuLayout.getSelectedMenuItem();
        if (menuItem != null) {
            return menuItem.requestFocus();
        }
        return false;
    }

    private LinearLayout getFirstCategoryView() {
        if (getView() == null) {
            return null;
        }
        LinearLayout firstCategoryView = null;
        try {
            // Expects the layout, then a SettingsMenuSubcategoryLayout as its first child, then a
            // LinearLayout as that layout's first child. Any other shape, including an empty
            // layout, yields null through the catch.
            LinearLayout firstCategoryLayout = getView().findViewById(R.id.settings_category_first_level_layout);
            SettingsMenuSubcategoryLayout settingsMenuSubcategoryLayout = (SettingsMenuSubcategoryLayout) firstCategoryLayout.getChildAt(0);
            firstCategoryView = (LinearLayout) settingsMenuSubcategoryLayout.getChildAt(0);
        } catch (Exception ex) {
            firstCategoryView = null;
            Logger.debug("SettingsFragment", "Unexpected view tree hierarchy when checking if the top category view is focused.");
        }
        return firstCategoryView;
    }

    private boolean isFocusWithin(ViewGroup viewGroup) {

        if (viewGroup.isFocused()) {
            return true;
        }

        // Only the branch that reports focus is searched. The scan stops with false at the first
        // focusable child that neither is focused nor holds focus, so a focusable child placed
        // before the focused one makes this return false.
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);
            if (child.isFocused()) {
                return true;
            } else if (child.hasFocus() && child instanceof ViewGroup) {
                return isFocusWithin((ViewGroup) child);
            }

            if (child.isFocusable()) {
                return false;
            }
        }
        return false;
    }

    /**
     * Creates a model of the hole menu for the settings menu.
     *
     * @return the model of the hole menu
     */
    private List<SettingsCategoryModel> createMenuItems() {

        UserProfile user = null;
        // Without a logged-in user, the error is logged and the main-user-only entries are left
        // out: the parental PIN, autologin and profiles.
        try {
            user = UserManager.getInstance().getLoggedInUser();
        } catch (NoUserLoggedInException e) {
            Logger.error("SettingsFragment", e.getMessage());
        }

        // The order of additions is the order of categories in the menu.
        List<SettingsCategoryModel> result = new ArrayList<>();

        List<SettingsEntry> personalSubcategoryModels = new ArrayList<>();
        personalSubcategoryModels.add(new SettingsEntry(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME, SettingsType.ABOUT_ME));
        personalSubcategoryModels.add(new SettingsEntry(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_DEFAULTS, SettingsType.DEFAULTS));
        result.add(new SettingsCategoryModel(TextKey.BEETV_SETTINGS_ITEM_PERSONAL, ThemeHelper.getDrawable(R.drawable.settings_personal_icon, false), personalSubcategoryModels));

        result.add(new ChannelCategoriesMenuItem(getActivity()));

        List<SettingsEntry> securitySubcategoryModels = new ArrayList<>();
        securitySubcategoryModels.add(new SettingsEntry(TextKey.BEETV_SETTINGS_ITEM_SECURITY_CHANGE_PIN, SettingsType.CHANGE_PIN, PinType.SYSTEM));
        if (user != null && user.getUserType() == UserType.MAIN_USER) {
            securitySubcategoryModels.add(new SettingsEntry(TextKey.BEETV_SETTINGS_ITEM_SECURITY_CHANGE_PARENTAL_PIN, SettingsType.CHANGE_PARENTAL_PIN, PinType.PARENTAL));
            securitySubcategoryModels.add(new SettingsEntry(TextKey.BEETV_SETTINGS_ITEM_SECURITY_AUTOLOGIN, SettingsType.AUTOLOGIN, PinType.SYSTEM));
        }
        securitySubcategoryModels.add(new SettingsEntry(TextKey.BEETV_SETTINGS_ITEM_SECURITY_MY_AUTH_PIN, SettingsType.MY_AUTH_PIN, PinType.SYSTEM));
        result.add(new SettingsCategoryModel(TextKey.BEETV_SETTINGS_ITEM_SECURITY, ThemeHelper.getDrawable(R.drawable.settings_security_icon, false), securitySubcategoryModels));

        if (user != null && user.getUserType() == UserType.MAIN_USER)
            result.add(new ProfilesMenuItem(getActivity()));

        List<SettingsEntry> devicesSubcategoryModels = new ArrayList<>();
        devicesSubcategoryModels.add(new SettingsEntry(TextKey.BEETV_SETTINGS_ITEM_DEVICES_MANAGE, SettingsType.MANAGE_DEVICES));
        result.add(new SettingsCategoryModel(TextKey.BEETV_SETTINGS_ITEM_DEVICES, ThemeHelper.getDrawable(R.drawable.settings_devices_icon, false), devicesSubcategoryModels));

        // The channel scan category exists only when DVB is supported.
        if (GenericDvbManager.isDvbSupported()) {
            List<SettingsEntry> channelsSubcategoryModels = new ArrayList<>();
            channelsSubcategoryModels.add(new SettingsEntry(TextKey.BEETV_SETTINGS_SUBITEM_SCAN_CHANNELS, SettingsType.SCAN));
            result.add(new SettingsCategoryModel(TextKey.BEETV_SETTINGS_ITEM_SCAN_CHANNELS, ThemeHelper.getDrawable(R.drawable.settings_channels_icon, false), channelsSubcategoryModels));
        }

        List<SettingsEntry> systemSubcategoryModels = new ArrayList<>();
        systemSubcategoryModels.add(new SettingsEntry(TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO, SettingsType.INFO));

        // The privacy policy entry is shown only when the configured URL is non-empty.
        if (!ConfigurationManagerImpl.getInstance().get("local.PRIVACY_POLICY_URL", String.class).isEmpty())
            systemSubcategoryModels.add(new SettingsEntry(TextKey.BEETV_SETTINGS_ITEM_PRIVACY_POLICY, SettingsType.PRIVACY_POLICY));

        if(DeviceUtils.isUnsupportedBuild()) {
            systemSubcategoryModels.add(new SettingsEntry(TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_RESTART, SettingsType.RESTART));
        }
        result.add(new SettingsCategoryModel(TextKey.BEETV_SETTINGS_ITEM_SYSTEM, ThemeHelper.getDrawable(R.drawable.settings_system_icon, false), systemSubcategoryModels));

        return result;
    }

    /**
     * Adds a pending action to the settings fragment. The action is run in the background the next time
     * pending actions are run and is removed once it completes. An action added under an existing id
     * replaces the previous one.
     *
     * @param id   the id of the action
     * @param task the action to run
     */
    public void addPendingAction(String id, Runnable task) {
        // The id is the only key, so two callers using the same id keep only the later action.
        pendingActions.put(id, task);
    }

    /**
     * Shows progress overlay of the settings main content.
     */
    public void showProgress() {
        progressOverlay.show();
    }

    /**
     * Shows a progress overlay of the settings main content with the text message passed to it.
     * @param textKey - the text key of the message to be shown
     */
    public void showProgressMessage(TextKey textKey) {
        progressOverlay.showMessage(textKey);
    }

    /**
     * Hides the progress overlay of the settings main content.
     */
    public void hideProgress() {
        progressOverlay.hide();
    }

    /**
     * Select a menu item on a specific position in the main menu.
     * @param type - the id of the menu item to be selected
     * @param index - the position of the menu to be selected
     */
    public void selectMenuItem(SettingsType type, Integer index) {
        settingsMenuLayout.selectSubcategory(type, index);
    }

    /**
     * Tries to focus the selected settings subcategory, or the first subcategory if none is selected.
     *
     * @return <b>true</b> if a subcategory is found and false otherwise
     */
    public boolean focusSettingsSubcategory() {
        if (settingsMenuLayout != null) {
            SettingsMenuSubcategoryLayout selectedItem = settingsMenuLayout.getSelectedSubcategory();
            if (selectedItem != null) {
                return selectedItem.requestFocus();
            }
            // Falls back to the first subcategory when nothing is selected. Without a menu layout
            // or any subcategory, the result is false.
            if (settingsMenuLayout.getFirstSubcategoryLayout() != null) {
                settingsMenuLayout.getFirstSubcategoryLayout().requestFocus();
                return true;
            }
        }
        return false;
    }

    /**
     * Runs all pending actions in the background.
     *
     * @param callbackOnBackgroundTasksExecuted - callback after all background tasks are executed
     */
    private synchronized void runPendingActions(RestCallback<Boolean> callbackOnBackgroundTasksExecuted) {
        if (pendingActions.size() > 0) {
            // A run whose ids are all still running starts no task, so its callback is kept here
            // for the tasks already running; a later callback replaces an earlier one.
            if (callbackOnBackgroundTasksExecuted != null)
                pendingActionsCallback = callbackOnBackgroundTasksExecuted;
            // Iterates over a copy of the keys so that removals made by finished tasks cannot
            // disturb this loop. Each id gets its own background task, so actions may run
            // concurrently and finish in any order.
            for (final String id : new ArrayList<>(pendingActions.keySet())) {
                if (!runningActions.add(id))
                    continue;
                new BackgroundTask<>(new Task<String>() {
                    @Override
                    public String run() throws Exception {
                        // The runnable is looked up when the task runs, not when it is scheduled,
                        // so an action replaced through addPendingAction in between runs in its
                        // newer form.
                        Runnable pendingAction = pendingActions.get(id);
                        try {
                            pendingAction.run();
                        } catch (RuntimeException e) {
                            runningActions.remove(id);
                            throw e;
                        }
                        return id;
                    }
                }, new RestCallback<String>() {
                    @Override
                    public void onSuccess(final String id) {
                        pendingActions.remove(id);
                        runningActions.remove(id);
                        // Only the task whose removal leaves the map empty triggers the callback.
                        // With three pending ids, only the last one to finish calls it, once. An
                        // action added under a new id while this batch runs is not started by this
                        // loop but keeps the map non-empty, so the callback waits until a later
                        // run removes that action.
                        if (pendingActions.size() == 0 && pendingActionsCallback != null) {
                            RestCallback<Boolean> callback = pendingActionsCallback;
                            pendingActionsCallback = null;
                            callback.onSuccess(true);
                        }
                    }
                }
                ).execute();
            }
        } else if (callbackOnBackgroundTasksExecuted != null) {
            // With nothing pending, the callback runs at once on the calling thread.
            callbackOnBackgroundTasksExecuted.onSuccess(true);
        }
    }
}
