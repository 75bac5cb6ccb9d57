/*
 * Profile page for the logged-in user, where each row shows one field of the UserProfile. Each
 * edit writes the new value into that same profile object and calls saveUser. saveUser acts only
 * the first time per page: it saves the profile to the local database on a background task and
 * registers a pending action with the parent fragment that later makes this profile the active
 * one. A configuration flag decides whether the personal data rows are built. When that flag is
 * set, getSettingItems builds only a read-only name, the avatar picker and the two recommendation
 * switches. With no logged-in user the page has no rows.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.db.repository.AppDatabaseManager;
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.user.api.Gender;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.user.api.profile.Avatar;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.settings.contract.TextInputCallback;
import tv.fenlebex.settings.contract.callback.BooleanListener;
import tv.fenlebex.settings.contract.callback.DateListener;
import tv.fenlebex.settings.contract.callback.IntSelectListener;
import tv.fenlebex.settings.contract.callback.SettingsCallback;
import tv.fenlebex.settings.item.field.DateSettingItem;
import tv.fenlebex.settings.item.field.EditTextSettingItem;
import tv.fenlebex.settings.item.field.PinSettingItem;
import tv.fenlebex.settings.item.field.RadioSettingItem;
import tv.fenlebex.settings.item.field.SettingItem;
import tv.fenlebex.settings.item.field.SwitchSettingItem;
import tv.fenlebex.settings.item.field.option.UserAvatarSettingItem;
import tv.fenlebex.settings.views.SettingsContentLayout;
import tv.fenlebex.utils.strings.TextKey;

public class SettingAboutMeContentView extends AbstractSettingsScrollableContentView {

    /**
     * Loaded in getSettingItems. Every callback below writes into this one object, so edits
     * accumulate on it.
     */
    private UserProfile user;
    /**
     * Set by the first saveUser call, so later edits on this page start neither another save nor
     * another pending action.
     */
    private boolean saved = false;
    private boolean hidePersonalData = false;

    public SettingAboutMeContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingItem> getSettingItems() {
        saved = false;
        // When true, getSettingItems builds only the read-only name, the avatar and the
        // recommendation switches.
        hidePersonalData = ConfigurationManagerImpl.getInstance().get("local.HIDE_USER_PERSONAL_DATA", Boolean.class);
        List<SettingItem> settingItems = new ArrayList<>();

        // Without a logged-in user the page gets an empty list, so no callback can fire and read a
        // missing user.
        try {
            user = UserManager.getInstance().getLoggedInUser();
        } catch (NoUserLoggedInException e) {
            return settingItems;
        }

        if(hidePersonalData) {
            // This item gets only a label and a value with no callback, so the name is shown but
            // can't be changed here.
            SettingItem nameItem = new PinSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_NAME, user.getName());
            settingItems.add(nameItem);
        } else {
            // Submitting replaces the name and saves. The empty cancel callback leaves the profile
            // and the save state untouched. The nickname, email, address, phone and message rows
            // follow the same pattern.
            SettingItem nameItem = new EditTextSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_NAME, user.getName(), TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_NAME, new TextInputCallback() {
                @Override
                public void onTextSubmitted(String newValue, EditText inputText) {
                    user.setName(newValue);
                    saveUser();
                }

                @Override
                public void onTextCancelled(String newValue, EditText inputText) {

                }
            });
            settingItems.add(nameItem);
        }

        if(!hidePersonalData) {
            SettingItem nicknameItem = new EditTextSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_NICKNAME, user.getNickname(), TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_NICKNAME, new TextInputCallback() {
                @Override
                public void onTextSubmitted(String newValue, EditText inputText) {
                    user.setNickname(newValue);
                    saveUser();
                }

                @Override
                public void onTextCancelled(String newValue, EditText inputText) {

                }
            });
            settingItems.add(nicknameItem);
        }

        if(!hidePersonalData) {
            SettingItem emailItem = new EditTextSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_EMAIL, user.getEmail(), TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_EMAIL, new TextInputCallback() {
                @Override
                public void onTextSubmitted(String newValue, EditText inputText) {
                    user.setEmail(newValue);
                    saveUser();
                }

                @Override
                public void onTextCancelled(String newValue, EditText inputText) {

                }
            });
            settingItems.add(emailItem);
        }

        if(!hidePersonalData) {
            SettingItem addressItem = new EditTextSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_ADDRESS, user.getAddress(), TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_ADDRESS, new TextInputCallback() {
                @Override
                public void onTextSubmitted(String newValue, EditText inputText) {
                    user.setAddress(newValue);
                    saveUser();
                }

                @Override
                public void onTextCancelled(String newValue, EditText inputText) {

                }
            });
            settingItems.add(addressItem);
        }

        if(!hidePersonalData) {
            // Picking a date stores it as the birth date and saves.
            SettingItem birthItem = new DateSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_DATE_OF_BIRTH, user.getBirthDate(),
                    new DateListener() {
                        @Override
                        public void onDateSelected(Date date) {
                            user.setBirthDate(date);
                            saveUser();
                        }
                    }
            );
            settingItems.add(birthItem);
        }

        // Built whatever the flag says. The picker starts at the current avatar id and stores the
        // chosen Avatar object. onEmpty does nothing, so an empty avatar list changes nothing.
        SettingItem avatarItem = new UserAvatarSettingItem(user.getAvatarId(), new SettingsCallback<Avatar>() {
            @Override
            public void onLoaded(int selectedFieldPosition, Avatar object) {
                user.setAvatar(object);
                saveUser();
            }

            @Override
            public void onEmpty() {}
        });
        settingItems.add(avatarItem);

        // Any stored gender that is not MALE, null included, preselects option 2. On change, 1
        // maps to MALE and every other value maps to FEMALE.
        if(!hidePersonalData) {
            // option 1 is male, option 2 is female
            SettingItem genderItem = new RadioSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_GENDER,
                    TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_GENDER_MALE,
                    TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_GENDER_FEMALE,
                    (user.getGender() == Gender.MALE ? 1 : 2),
                    new IntSelectListener() {
                        @Override
                        public void onSelected(int newValue) {
                            user.setGender(newValue == 1 ? Gender.MALE : Gender.FEMALE);
                            saveUser();
                        }
                    }
            );
            settingItems.add(genderItem);
        }

        if(!hidePersonalData) {
            SettingItem phoneItem = new EditTextSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_PHONE, user.getPhoneNum(), TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_PHONE, new TextInputCallback() {
                @Override
                public void onTextSubmitted(String newValue, EditText inputText) {
                    user.setPhoneNum(newValue);
                    saveUser();
                }

                @Override
                public void onTextCancelled(String newValue, EditText inputText) {

                }
            });
            settingItems.add(phoneItem);
        }

        if(!hidePersonalData) {
            SettingItem messageItem = new EditTextSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_MESSAGE, user.getPMessage(), TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_MESSAGE, new TextInputCallback() {
                @Override
                public void onTextSubmitted(String newValue, EditText inputText) {
                    user.setPMessage(newValue);
                    saveUser();
                }

                @Override
                public void onTextCancelled(String newValue, EditText inputText) {

                }
            });
            settingItems.add(messageItem);
        }

        // The two recommendation switches are built whatever the flag says. Each toggle writes its
        // flag and saves.
        SettingItem recommendTvItem = new SwitchSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_TV_RECOMMEND, user.isTvRecommend(), new BooleanListener() {
            @Override
            public void onValueChanged(boolean newValue) {
                user.setTvRecommend(newValue);
                saveUser();
            }
        });
        settingItems.add(recommendTvItem);

        SettingItem recommendVodItem = new SwitchSettingItem(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_ABOUT_ME_VOD_RECOMMEND, user.isVodRecommend(), new BooleanListener() {
            @Override
            public void onValueChanged(boolean newValue) {
                user.setVodRecommend(newValue);
                saveUser();
            }
        });
        settingItems.add(recommendVodItem);

        return settingItems;
    }

    /**
     * Called on every edit but acts only once per page. The database write runs in the background
     * and its result is ignored. The pending action reads the user field only when it runs, so it
     * sees edits made up to that moment. While detached, neither step happens, yet saved still
     * becomes true, so later edits on this page skip both as well.
     */
    private void saveUser() {
        if(saved) {
            return;
        }
        SettingsContentLayout parent = getContentLayout();
        if(parent != null) {
            new BackgroundTask<Boolean>(new Task() {
                @Override
                public Object run() throws Exception {
                    return save();
                }

                public Boolean save() {
                    AppDatabaseManager.getInstance().saveUser(user);
                    return true;
                }
            }).execute();

            parent.getParentFragment().addPendingAction("USER_UPDATE_TYPE", new Runnable() {
                @Override
                public void run() {
                    try {
                        UserManager.getInstance().setActiveProfile(user);
                    } catch (Exception e) {
                        // setActiveProfile can throw a checked exception, which Runnable.run can't
                        // declare, so it is rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                }
            });
        }
        saved = true;
    }
}
