/*
 * Provides a single restart button for the settings screen. Pressing it opens a confirmation
 * dialog through the fragment manager of the hosting FragmentActivity. On confirm, it asks
 * PowerManager to reboot the device. If that call throws, for example because the app does not
 * hold the reboot permission, it starts SplashActivity instead, so confirming always leads to some
 * kind of restart.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.SplashActivity;
import tv.fenlebex.settings.item.field.ButtonSettingItem;
import tv.fenlebex.settings.item.field.SettingItem;
import tv.fenlebex.settings.views.dialogs.ConfirmDialogs;
import tv.fenlebex.utils.strings.TextKey;

public class SettingRestartContentView extends AbstractSettingsScrollableContentView {

    public SettingRestartContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingItem> getSettingItems() {
        final List<SettingItem> settings = new ArrayList<>();

        // The same text key serves as both the row label and the button text.
        settings.add(
            new ButtonSettingItem(
                TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_RESTART,
                TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_RESTART,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The context is cast to FragmentActivity, so this view must be created
                        // with such an activity as its context.
                        ConfirmDialogs.show(
                                ((FragmentActivity)getContext()).getSupportFragmentManager(),
                                TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_RESTART,
                                TextKey.BEETV_SETTINGS_ITEM_SYSTEM_INFO_RESTART_MESSAGE,
                                new ConfirmDialogs.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                            try {
                                PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                                // A null reason asks for a normal reboot.
                                pm.reboot(null);
                            } catch (Exception e) {
                                Intent intent = new Intent(getContext(), SplashActivity.class);
                                // CLEAR_TOP closes any activities above an existing SplashActivity
                                // in the task, and NEW_TASK lets the intent start from a context
                                // that may not be an Activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                getContext().startActivity(intent);
                            }
                            }
                        });

                    }
                }
            )
        );

        return settings;
    }
}
