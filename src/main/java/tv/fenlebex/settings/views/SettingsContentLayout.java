/*
 * Hosts the content pane of the settings screen as a FrameLayout holding one child view.
 * showSettings clears the pane, builds the view for the entry's SettingsType through
 * createContentView and adds it; entries without a PinType also become the type returned by
 * getPreviousSettingsType. dispatchKeyEvent translates remote keys with RemoteKeyMap and
 * intercepts D-pad presses. On key-down, left asks the parent SettingsFragment to focus the
 * subcategory list and down is swallowed at the last item; on key-up, down or right pull focus
 * into list-based content views. Left is only intercepted after setParentFragment has been called.
 */
package tv.fenlebex.settings.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.settings.SettingsFragment;
import tv.fenlebex.settings.item.menu.SettingsEntry;
import tv.fenlebex.settings.item.menu.SettingsType;
import tv.fenlebex.settings.views.content.AbstractSettingsAutoFocusScrollableContentView;
import tv.fenlebex.settings.views.content.AbstractSettingsContentView;
import tv.fenlebex.settings.views.content.SettingAboutMeContentView;
import tv.fenlebex.settings.views.content.SettingAutologinContentView;
import tv.fenlebex.settings.views.content.SettingChangeParentalPinContentView;
import tv.fenlebex.settings.views.content.SettingChangePinContentView;
import tv.fenlebex.settings.views.content.SettingChannelCategoriesView;
import tv.fenlebex.settings.views.content.SettingCreateUserContentView;
import tv.fenlebex.settings.views.content.SettingInfoContentView;
import tv.fenlebex.settings.views.content.SettingManageDevicesView;
import tv.fenlebex.settings.views.content.SettingMyAuthPinContentView;
import tv.fenlebex.settings.views.content.SettingPrivacyPolicyContentView;
import tv.fenlebex.settings.views.content.SettingRestartContentView;
import tv.fenlebex.settings.views.content.SettingScanContentView;
import tv.fenlebex.settings.views.content.SettingUpdateUserContentView;
import tv.fenlebex.settings.views.content.SettingUserDefaultsContentView;
import tv.fasternet.stb.R;

/**
 * Shows the content of settings entry.
 */
public class SettingsContentLayout extends FrameLayout {

    /**
     * The last type shown from an entry without a PinType; null until the first such entry is
     * shown.
     */
    private SettingsType previousSettingsType;
    /**
     * Set from outside. While it is null, left key presses pass straight through to normal
     * dispatch.
     */
    private SettingsFragment parentFragment;

    public SettingsContentLayout(Context context) {
        super(context);
    }

    public SettingsContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsContentLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }


    public void setParentFragment(SettingsFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public SettingsFragment getParentFragment() {
        return parentFragment;
    }

    /**
     * Visualize required settings view on content layout.
     */
    public View showSettings(SettingsEntry settingsEntry) {
        // Dropping the old child first keeps getChildAt(0) in dispatchKeyEvent pointing at the
        // view shown last.
        removeAllViews();
        View view = createContentView(settingsEntry);

        // Entries carrying a PinType are not recorded as the previous type; instead, auto-focus
        // scrollable views are told to take focus when shown.
        if (!settingsEntry.hasUser()) {
            previousSettingsType = settingsEntry.getCallback();
        } else if (view instanceof AbstractSettingsAutoFocusScrollableContentView) {
            ((AbstractSettingsAutoFocusScrollableContentView) view).setFocusOnShown();
        }

        // A null view leaves the pane empty, and the null is still returned to the caller.
        if (view != null) {
            addView(view);
        }

        return view;
    }

    /**
     * Returns which settings entry was available before we requested changing to different.
     */
    public SettingsType getPreviousSettingsType() {
        // Falls back to ABOUT_ME until an entry without a PinType has been shown.
        return (previousSettingsType == null) ? SettingsType.ABOUT_ME : previousSettingsType;
    }

    /**
     * Creates the content view for the given settings entry.
     */
    private View createContentView(SettingsEntry settingsEntry) {

        SettingsType settingsType = settingsEntry.getCallback();

        switch (settingsType) {
            case ABOUT_ME: // About me settings
                return new SettingAboutMeContentView(getContext());

            case DEFAULTS: // Default user settings
                return new SettingUserDefaultsContentView(getContext());

            case AUTOLOGIN: // Autologin settings
                return new SettingAutologinContentView(getContext());

            case MY_AUTH_PIN: // Change user authentication pin
                return new SettingMyAuthPinContentView(getContext());

            case CHANGE_PIN: // Change pin
                return new SettingChangePinContentView(getContext());

            case CHANGE_PARENTAL_PIN: // Change parental pin
                return new SettingChangeParentalPinContentView(getContext());

            case ADD_USER:  // Add new user
                return new SettingCreateUserContentView(getContext());

            case USER: // Show user details
                // USER and CATEGORY_LIST are the only cases that pass the entry's user id on.
                return new SettingUpdateUserContentView(getContext(), settingsEntry.getUserId());

            case CATEGORY_LIST: // Provide channel category management
                // Inflated from XML with attachToRoot false, so the view is returned unattached
                // and showSettings adds it.
                SettingChannelCategoriesView categoryView = (SettingChannelCategoriesView) LayoutInflater.from(getContext())
                        .inflate(R.layout.layout_drag_sort_listview, this, false);
                categoryView.setContentId(settingsEntry.getUserId());
                return categoryView;

            case MANAGE_DEVICES: // Provide list of connected devices
                return new SettingManageDevicesView(getContext());

            case INFO: // Provide client device information
                return new SettingInfoContentView(getContext());

            case RESTART: // Provide options to users to restart STB
                return new SettingRestartContentView(getContext());

            case SCAN: // Scanning procedure of tv channels
                return new SettingScanContentView(getContext());

            case PRIVACY_POLICY:
                return new SettingPrivacyPolicyContentView(getContext());

            // Reached only by a constant without a case above; all fourteen current SettingsType
            // constants have one.
            default:
                return null;

        }
    }


    /**
     * Handles key events.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Remote-control codes are mapped first, so every case below compares translated values,
        // not raw ones.
        int translatedKey = RemoteKeyMap.translateKey(event.getKeyCode());

        // Catch ACTION_DOWN events.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (translatedKey) {

                // Handle left key-code for all ACTION_DOWN events.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // The press is consumed only when the fragment reports that it moved focus;
                    // otherwise normal dispatch runs.
                    if (parentFragment != null && parentFragment.focusSettingsSubcategory()) {
                        return true;
                    }
                    break;

                // Handle down key-codes for all implementations of AbstractSettingsContentView (if last item has focus)
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Index 0 is the content view added by showSettings. On an empty pane this is
                    // null and fails the instanceof check.
                    View contentView = this.getChildAt(0);

                    // Other view types skip this check and dispatch down normally.
                    if (contentView instanceof AbstractSettingsContentView) {
                        AbstractSettingsContentView settingsView = (AbstractSettingsContentView) contentView;

                        // Consuming the press when the last item is focused stops normal dispatch
                        // from moving focus on downward.
                        if (settingsView.isLastItemFocused()) {
                            return true;
                        }
                    }
                    break;
                default:
            }

            // Catch ACTION_UP events.
        } else if (event.getAction() == KeyEvent.ACTION_UP) {


            // Acting on key-up lets the key-down pass through dispatch first. Focus is then pulled
            // into these views' lists only if it is not already there.
            switch (translatedKey) {
                // Handle RIGHT & DOWN key-code on ACTION_UP for all specific cases.
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    View contentView = getChildAt(0);

                    //Handle ACTION_UP event for Manage Devices setting entry.
                    if (contentView instanceof SettingManageDevicesView) {
                        SettingManageDevicesView manageDevicesView = (SettingManageDevicesView) contentView;

                        // Redirects only when the list exists and lacks focus; once it is focused,
                        // key-up falls through to normal dispatch.
                        if (manageDevicesView.getDragSortListView() != null && !manageDevicesView.getDragSortListView().isFocused()) {
                            manageDevicesView.getDragSortListView().requestFocus();
                            return true;
                        }
                        // Handle ACTION_UP event for Channel Categories setting entry.
                    } else if (contentView instanceof SettingChannelCategoriesView && !contentView.isFocused()) {
                        // Focus goes to the categories view itself rather than to a list it
                        // returns.
                        contentView.requestFocus();
                        return true;
                        // Handle ACTION_UP event for User Management setting entry.
                    } else if (contentView instanceof SettingUpdateUserContentView) {
                        SettingUpdateUserContentView userContentView = (SettingUpdateUserContentView) contentView;

                        // Same rule as for devices: only an existing list without focus is given
                        // focus, and the event is consumed.
                        if (userContentView.getListView() != null && !userContentView.getListView().isFocused()) {
                            userContentView.getListView().requestFocus();
                            return true;
                        }
                    }
                    break;
                default:
            }
        }

        // Every key and action not consumed above goes through FrameLayout's normal dispatch.
        return super.dispatchKeyEvent(event);
    }


}
