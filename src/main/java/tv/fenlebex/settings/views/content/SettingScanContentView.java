/*
 * Builds the items for the channel scan settings page, choosing them by the DVB type that
 * GenericDvbManager reports. For terrestrial it first flips DvbtConfig's enabled flag depending on
 * whether a start frequency and a channel width are stored, then adds a scan button. For cable it
 * adds the same kind of button inline. Any other type gives an empty list. Each button opens the
 * progress dialog on the hosting FragmentActivity.
 */
package tv.fenlebex.settings.views.content;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.managers.playback.dvbt.DvbtConfig;
import tv.fenlebex.library.managers.dvb.generic.GenericDvbManager;
import tv.fenlebex.settings.item.field.ButtonSettingItem;
import tv.fenlebex.settings.item.field.SettingItem;
import tv.fenlebex.settings.progress.ProgressDialogFragment;
import tv.fenlebex.utils.strings.TextKey;

/**
 * This class defines the content of the settings page for starting a channel scan.
 */
public class SettingScanContentView extends AbstractSettingsScrollableContentView {

    private static final String TAG = SettingScanContentView.class.getName();

    /**
     * Terrestrial configuration singleton, fetched again on every call to getSettingItems and only
     * touched in the terrestrial branch.
     */
    private DvbtConfig dvbtConfig;


    public SettingScanContentView(Context context) {
        super(context);
    }

    @Override
    protected List<SettingItem> getSettingItems() {
        final List<SettingItem> itemList = new ArrayList<>();

        dvbtConfig = DvbtConfig.getInstance();

        // Check DVBs type
        switch (GenericDvbManager.getDvbType()){
            case DVB_TERRESTRIAL :
                // Having both values stored disables the config, while a null in either one
                // enables it.
                final Integer startFrequencyMHz= dvbtConfig.getStartFrequencyMhz();
                final Integer channelWidth =dvbtConfig.getChannelWidth();
                // Check if installation is needed
                if(startFrequencyMHz != null && channelWidth != null){
                    dvbtConfig.setEnabled(false);
                }else {
                    dvbtConfig.setEnabled(true);
                }

                addScanButton(itemList);
                break;
            // The cable branch builds its button inline instead of calling addScanButton, and logs
            // through android Log with a fixed tag rather than Logger.
            case DVB_CABLE:
                itemList.add(new ButtonSettingItem(TextKey.BEETV_SETTINGS_ITEM_SCAN_HELP, TextKey.BEETV_SETTINGS_ITEM_START_SCAN, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Open scan dialog
                            ProgressDialogFragment.showProgress((FragmentActivity) getContext());
                        }catch(ClassCastException e){
                            Log.e("SettingAuto", "Can't get fragment manager");
                        }
                    }
                }));
                break;
            // Any other DVB type returns the empty list, so the page shows no items.
            default:
                break;
        }

        return itemList;
    }

    /**
     * The context must be a FragmentActivity; otherwise the ClassCastException is caught and
     * logged, and no dialog opens.
     */
    private void addScanButton(List<SettingItem> itemList){
        itemList.add(new ButtonSettingItem(TextKey.BEETV_SETTINGS_ITEM_SCAN_HELP, TextKey.BEETV_SETTINGS_ITEM_START_SCAN, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Open scan dialog
                    ProgressDialogFragment.showProgress((FragmentActivity) getContext());
                }catch(ClassCastException e){
                    Logger.error(TAG, "Can't get fragment manager");
                }
            }
        }));
    }
}
