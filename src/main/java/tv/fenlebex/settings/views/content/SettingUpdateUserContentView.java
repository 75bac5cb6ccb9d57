/*
 * Shows the edit page for one sub-user as a list: a delete row (left out for the main user), an
 * age rating dropdown, a parental-lock header, then one checkbox row per channel of the ALL
 * category. The constructor starts loadChannels, which fetches the channels, the user's permission
 * list and the profile in the background, then builds the ListView on success. Checkbox changes
 * edit hiddenChannelIds and register one pending action on the parent fragment that writes the set
 * back only if it differs from the loaded snapshot. Deletion and age rating changes each run their
 * own background task and report the result to the parent.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.remote.keymap.RemoteKeyMap;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.db.repository.AppDatabaseManager;
import tv.fenlebex.library.managers.cache.impl.CacheManagerImpl;
import tv.fenlebex.library.managers.content.api.channel.ChannelType;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.UserType;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.CacheKey;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.Predicate;
import tv.fenlebex.settings.contract.callback.ActionListener;
import tv.fenlebex.settings.contract.callback.SettingsCallback;
import tv.fenlebex.settings.item.field.DeleteSettingItem;
import tv.fenlebex.settings.item.field.option.AgeRatingSettingItem;
import tv.fenlebex.settings.item.menu.SettingsType;
import tv.fenlebex.settings.views.SettingsContentLayout;
import tv.fenlebex.settings.views.dialogs.ConfirmDialogs;
import tv.fenlebex.settings.views.settingitem.SettingDeleteItemLayout;
import tv.fenlebex.settings.views.settingitem.SettingDropdownItemLayout;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemmedCheckBox;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class SettingUpdateUserContentView extends AbstractSettingsContentView {
    /**
     * Sub-user being edited; passed to every UserManager call for permissions, profile, deletion
     * and age rating.
     */
    private final long userId;
    /**
     * Channels of the category whose type is ALL; stays null if there is no such category, which
     * makes the adapter report zero rows.
     */
    private List<UserChannel> channels;
    /**
     * Working set of channel ids from the permission list; checkboxes add or remove ids here, and
     * the pending action reads it when it runs.
     */
    private Set<String> hiddenChannelIds;
    /**
     * Snapshot taken at load time; the pending action calls the server only when the working set
     * no longer equals it.
     */
    private Set<String> originalHiddenChannelIds;
    private ListView listView;
    /**
     * Guards saveHiddenChannels so the pending action is registered once per load; later toggles
     * need no new registration because the runnable reads hiddenChannelIds when it runs.
     */
    private boolean dirty = false;

    private String tag = this.getClass().getSimpleName();

    public SettingUpdateUserContentView(Context context, long userId) {
        super(context);
        this.userId = userId;
        loadChannels();
    }

    /**
     * Returns null until loadChannels has succeeded and built the list.
     */
    public ListView getListView() {
        return listView;
    }

    /**
     * notifyParentNext is called before the background deletion starts; on success the parent
     * fragment moves to USER menu item 1, and on failure an error is shown.
     */
    private void deleteUser() {
        notifyParentNext();
        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return doDelete();
            }

            public Boolean doDelete() throws Exception {
                UserManager.getInstance().deleteSubUser(userId);
                return true;
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object data) {
                handleDeleted((Boolean) data);
            }

            // The Boolean result is not inspected; reaching onSuccess counts as a completed
            // deletion.
            private void handleDeleted(Boolean data) {
                showDeleteResult(true);
                SettingsContentLayout contentLayout = SettingUpdateUserContentView.this.getContentLayout();
                // Without a content layout the success message is still shown, but no menu
                // navigation happens.
                if(contentLayout == null){
                    Logger.error(tag, "safeGetParentLayout returned null");
                } else {
                    contentLayout.getParentFragment().selectMenuItem(SettingsType.USER, 1);
                }

            }

            @Override
            public void onFailure(Throwable throwable) {
                showDeleteResult(false);
            }
        }).execute();
    }

    private void showDeleteResult(boolean result) {
        if(result) {
            notifyParentMessage(TextKey.BEETV_SETTINGS_ITEM_PROFILES_USER_DELETE_SUCCESS);
        } else {
            showError(TextKey.BEETV_SETTINGS_ITEM_PROFILES_USER_DELETE_ERROR);
        }
    }

    /**
     * Shows progress, then fetches the channels, the permissions and the profile off the main
     * thread; the list is built only in onSuccess, and onFailure just hides progress, leaving the
     * view empty.
     */
    private void loadChannels() {
        showProgress();
        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return loadProfileAndChannels();
            }

            public UserProfile loadProfileAndChannels() throws Exception {
                // Takes the first category of type ALL from getCategories(null, true); its
                // channels back every channel row.
                UserChannelCategory allCategory = CollectionUtils.find(ChannelManagerImpl.getInstance().getCategories(null, true), new Predicate<UserChannelCategory>() {
                    @Override
                    public boolean apply(UserChannelCategory value) {
                        return isAllCategory(value);
                    }

                    public boolean isAllCategory(UserChannelCategory value) {
                        return value.getType() == ChannelType.ALL;
                    }
                });

                if (allCategory != null) {
                    channels = ChannelManagerImpl.getInstance().getChannels(allCategory.getId(), true);
                }

                List<String> channelIds = UserManager.getInstance().getSubUserPermissions(userId);

                // Two separate copies, so edits to the working set leave the snapshot unchanged
                // for the later comparison.
                hiddenChannelIds = new HashSet<>(channelIds);
                originalHiddenChannelIds = new HashSet<>(channelIds);

                return UserManager.getInstance().getSubUser(userId);
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object data) {
                handleLoaded((UserProfile) data);
            }

            private void handleLoaded(final UserProfile user) {
                listView = new ListView(getContext());
                listView.setDividerHeight(0);
                listView.setDivider(null);
                // For the main user the delete row is left out, so both the adapter and the key
                // listener shift positions by one.
                final boolean mainUser = user.getUserType() == UserType.MAIN_USER;
                listView.setAdapter(new ChannelListAdapter(getContext(), mainUser));

                // Selector highlighting the focused, pressed or selected row
                ColorDrawable transparent = new ColorDrawable();
                transparent.setColor(Color.TRANSPARENT);
                ColorDrawable colorDrawable = new ColorDrawable();
                colorDrawable.setColor(ThemeHelper.resolveColor("color-focus-background"));
                // States are matched in insertion order, so the transparent wildcard entry must
                // come last; placed first, it would match every state and hide the highlight.
                StateListDrawable selectorDrawable = new StateListDrawable();

                selectorDrawable.addState(new int[]{android.R.attr.state_focused}, colorDrawable);
                selectorDrawable.addState(new int[]{android.R.attr.state_pressed}, colorDrawable);
                selectorDrawable.addState(new int[]{android.R.attr.state_selected}, colorDrawable);
                selectorDrawable.addState(StateSet.WILD_CARD, transparent);
                listView.setSelector(selectorDrawable);


                // Rows and their action views are made unfocusable in getView, so the list keeps
                // focus and this listener turns ENTER into clicks on the selected row.
                listView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // Remote key codes are mapped first, so remote ENTER and DPAD keys
                            // compare equal to the standard KeyEvent codes.
                            keyCode = RemoteKeyMap.translateKey(keyCode);
                            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                int selectedPosition = listView.getSelectedItemPosition();
                                // Example: for the main user the age rating row is at position 0;
                                // adding one maps it to 1, the index it has for a sub-user.
                                if(mainUser)
                                    selectedPosition+=1;
                                if (selectedPosition == 0) {
                                    SettingDeleteItemLayout deleteItemLayout = (SettingDeleteItemLayout) listView.getSelectedView();
                                    deleteItemLayout.getActionView().performClick();
                                    return true;
                                } else if (selectedPosition == 1) {
                                    SettingDropdownItemLayout dropdownItemLayout = (SettingDropdownItemLayout) listView.getSelectedView();
                                    dropdownItemLayout.getActionView().performClick();
                                    return true;
                                } else if (selectedPosition == 2) {
                                    // The parental-lock header has no action, so ENTER on it is
                                    // consumed.
                                    return true;
                                } else {
                                    // Channel rows carry a ViewHolder tag; clicking its checkbox
                                    // runs the same checkedListener that a touch would.
                                    Object holder = listView.getSelectedView().getTag();
                                    if(holder != null && holder instanceof ChannelListAdapter.ViewHolder) {
                                        ((ChannelListAdapter.ViewHolder) holder).checkBox.performClick();
                                        return true;
                                    }
                                }
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                // Consuming DOWN on the last row stops focus from leaving the
                                // list.
                                if (listView.getSelectedItemPosition() == listView.getAdapter().getCount() - 1) {
                                    return true;
                                }
                            }
                        }
                        // Other keys and key-up events fall through to the default ListView
                        // handling.
                        return false;
                    }
                });

                addView(listView);
                // Cleared after the list is built, so the first checkbox change registers the
                // pending save.
                dirty = false;
                hideProgress();
            }

            @Override
            public void onFailure(Throwable throwable) {
                hideProgress();
            }

        }).execute();
    }

    /**
     * Makes the profile active and stores it in the local database in the background; the age
     * rating row calls this after reloading the user.
     */
    private void saveUser(final UserProfile user) {
        notifyParentNext();
        new BackgroundTask<>(new Task() {
            @Override
            public Object run() throws Exception {
                return doSave();
            }

            public Boolean doSave() throws Exception {
                UserManager.getInstance().setActiveProfile(user);
                AppDatabaseManager.getInstance().saveUser(user);
                return true;
            }
        }, new RestCallback() {
            @Override
            public void onSuccess(Object data) {
                handleSaved((Boolean) data);
            }

            public void handleSaved(Boolean value) {
                showSaveResult(true);
            }

            @Override
            public void onFailure(Throwable throwable) {
                showSaveResult(false);
            }

        }).execute();
    }


    private void showSaveResult(boolean result) {
        if(result) {
            onOptionSaved();
        } else {
            onSaveError();
        }
    }

    /**
     * Registers at most one pending action per load; the parent fragment runs it later, and it
     * compares the working set with the snapshot at that time, so checking a channel and
     * unchecking it again ends with no server call.
     */
    private void saveHiddenChannels() {
        if(dirty) {
            return;
        }

        SettingsContentLayout parentLayout = getContentLayout();
        if (parentLayout != null) {
            parentLayout.getParentFragment().addPendingAction("UPDATE_HIDDEN_CHANNELS_TYPE", new Runnable() {
                @Override
                public void run() {
                    if (!originalHiddenChannelIds.equals(hiddenChannelIds)) {
                        try {
                            ArrayList<String> hiddenChannelIdsList = new ArrayList<>(hiddenChannelIds);
                            UserManager.getInstance().setSubUserPermissions(userId, hiddenChannelIdsList);
                        } catch (Exception ex) {
                            // Runnable.run cannot throw checked exceptions, so failures from
                            // setSubUserPermissions are rethrown unchecked.
                            throw new RuntimeException(ex);
                        }
                    }
                }
            });
        }
        dirty = true;
    }

    /**
     * Row layout: for a sub-user, positions 0 to 2 are the delete row, the age rating row and the
     * parental header, and channels start at 3; for the main user there is no delete row and
     * channels start at 2.
     */
    private class ChannelListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final boolean mainUser;

        /**
         * Every channel checkbox shares this listener; it reads the row position from the checkbox
         * tag set in getView.
         */
        private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Object tag = buttonView.getTag();

                if (tag != null && tag instanceof Integer) {
                    Integer position = (Integer) tag;
                    String  channelId = getChannel(position).getChannelId();
                    boolean activeDataUpdate = false;

                    if (isChecked) {
                        // Set add and remove return false when nothing changes, so re-checking an
                        // id already in the set, as happens when a recycled row is bound, triggers
                        // no save and no cache clearing.
                        activeDataUpdate = hiddenChannelIds.add(channelId);
                    } else {
                        activeDataUpdate = hiddenChannelIds.remove(channelId);
                    }

                    if (activeDataUpdate) {
                        saveHiddenChannels();
                        // After each real change the parental hidden-channels cache group is
                        // dropped, so lists cached before the change are not reused.
                        CacheManagerImpl.getInstance().removeGroup(CacheKey.PARENTAL_HIDDEN_USER_CHANNELS);
                    }
                }
            }
        };

        @Override
        public Object getItem(int position) {
            return getChannel(position);
        }

        public class ViewHolder {
            TextView position;
            ImageView icon;
            TextView name;
            ThemmedCheckBox checkBox;
        }

        private ChannelListAdapter(Context context, boolean mainUser) {
            inflater = LayoutInflater.from(context);
            this.mainUser = mainUser;
        }

        @Override
        public int getCount() {
            // Example: with 10 channels the count is 12 for the main user and 13 otherwise; with
            // no channels loaded it is 0, so the fixed rows are hidden too.
            return channels != null ? channels.size() + (mainUser ? 2 : 3) : 0;
        }

        public UserChannel getChannel(int position) {
            // Subtracts the same fixed-row count that getCount adds; valid only for channel
            // positions, since smaller positions give a negative index.
            return channels.get(position - (mainUser ? 2 : 3));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Main-user positions are shifted by one so both layouts share the switch below: 0 is
            // the delete row, 1 the age rating row, 2 the header, and any higher position a
            // channel.
            if (mainUser) position = position + 1;


            switch (position) {
                case 0:
                    return 3;
                case 1:
                    return 2;
                case 2:
                    return 1;
                default:
                    return 0;
            }
        }

        @Override
        public int getViewTypeCount() {
            // The main user never produces type 3, so three types (0 to 2) are enough; ListView
            // needs every returned type to be below this count.
            return mainUser ? 3 : 4;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            if (mainUser)
                position = position + 1;

            // If the view is parental lock header
            return position != 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is created only when none is recycled; the fixed rows are built once with
            // fixed content, while channel rows are rebound below on every call.
            int type = getItemViewType(position);

            if (convertView == null) {

                if (type == 3) {
                    // Deletion runs only after the confirmation dialog is accepted; the context
                    // must be a FragmentActivity to reach its fragment manager.
                    DeleteSettingItem settingItem = new DeleteSettingItem(TextKey.BEETV_SETTINGS_ITEM_PROFILES_USER_DELETE, new ActionListener() {
                        @Override
                        public void onAction() {
                            ConfirmDialogs.show(((FragmentActivity)getContext()).getSupportFragmentManager(), TextKey.BEETV_SETTINGS_ITEM_PROFILES_USER_DELETE, TextKey.BEETV_SETTINGS_ITEM_PROFILES_USER_DELETE_MESSAGE, new ConfirmDialogs.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    deleteUser();
                                }
                            });
                        }
                    });

                    SettingDeleteItemLayout deleteItemLayout = new SettingDeleteItemLayout(getContext(), settingItem);
                    convertView = deleteItemLayout;
                    // The row and its action view are both unfocusable so the ListView keeps
                    // focus; the key listener calls performClick on the action view instead.
                    deleteItemLayout.getActionView().setFocusable(false);
                    deleteItemLayout.setFocusable(false);
                } else if (type == 2) {
                    // The dropdown is tied to userId; onLoaded receives the chosen rating as an
                    // int, and onEmpty does nothing.
                    AgeRatingSettingItem settingItem = new AgeRatingSettingItem(userId, new SettingsCallback<String>() {
                        @Override
                        public void onLoaded(final int ageRating, String value) {

                            // load the current version of the user before applying the age rating
                            new BackgroundTask<>(new Task() {
                                @Override
                                public Object run() throws Exception {
                                    return fetchUser();
                                }
                                public UserProfile fetchUser() throws Exception {
                                    return UserManager.getInstance().getSubUser(userId);
                                }
                            }, new RestCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    onUserLoaded((UserProfile) data);
                                }

                                public void onUserLoaded(UserProfile data) {
                                    data.setAgeRating(ageRating);
                                    saveUser(data);
                                }
                            }).execute();
                        }

                        @Override
                        public void onEmpty() {

                        }
                    });
                    SettingDropdownItemLayout dropdownItemLayout = new SettingDropdownItemLayout(getContext(), settingItem);
                    convertView = dropdownItemLayout;
                    dropdownItemLayout.getActionView().setFocusable(false);
                    dropdownItemLayout.setFocusable(false);
                } else if (type == 1) {
                    convertView = inflater.inflate(R.layout.layout_settings_channel_parental_lock_header, parent,false);

                    ThemeHelper.applyThemeToChild(convertView, R.id.parental_lock_header_title, ThemeConfig.create().setTextFromKey(TextKey.BEETV_SETTINGS_CHANNEL_PARENTAL_HEADER_TITLE));
                    ThemeHelper.applyThemeToChild(convertView, R.id.separator, ThemeConfig.create().setBackgroundColorKey("color-separator"));
                } else {
                    convertView = inflater.inflate(R.layout.layout_channel_reorder_listview_item, parent,false);

                    // The holder caches the child views, so binding a recycled row skips
                    // findViewById.
                    ViewHolder holder = new ViewHolder();
                    holder.position = convertView.findViewById(R.id.txt_position);
                    holder.icon = convertView.findViewById(R.id.icon_image);
                    holder.name = convertView.findViewById(R.id.txt_name);
                    holder.checkBox = convertView.findViewById(R.id.switch_checkbox);
                    holder.checkBox.setFocusable(false);
                    holder.checkBox.setVisibility(VISIBLE);

                    // The listener is attached once, when the row is created; recycled rows keep
                    // it, and only their tag and checked state change.
                    holder.checkBox.setOnCheckedChangeListener(checkedListener);

                    ThemeHelper.applyThemeToChild(convertView, R.id.separator, ThemeConfig.create().setBackgroundColorKey("color-separator"));

                    ThemeConfig colorTheme = ThemeConfig.create().setTextColorKey("color-text");
                    ThemeHelper.applyTheme(holder.position, colorTheme);
                    ThemeHelper.applyTheme(holder.name, colorTheme);

                    convertView.setFocusable(false);
                    convertView.setTag(holder);
                }
            }

            if(type == 0) {
                ViewHolder holder = (ViewHolder) convertView.getTag();

                UserChannel channel = getChannel(position);

                holder.position.setText(LocalizationManager.getInstance().formatNumber(channel.getNumber()));
                holder.name.setText(channel.getChannelName());
                // The tag must be updated before setChecked, because setChecked can fire the
                // listener, which finds the channel through this tag; with the old tag it would
                // toggle the wrong channel.
                holder.checkBox.setTag(position);
                holder.checkBox.setChecked(hiddenChannelIds.contains(channel.getChannelId()));

                // The icon loads asynchronously; the callback shows and fills the view it is
                // handed only when that view is not null.
                channel.loadIcon(holder.icon, new ImageCallback() {
                    @Override
                    public void onLoaded(BitmapDrawable drawable, ImageView view) {
                        if ( view != null) {
                            view.setVisibility(VISIBLE);
                            view.setImageDrawable(drawable);
                        }
                    }
                });
            }

            return convertView;
        }
    }
}
