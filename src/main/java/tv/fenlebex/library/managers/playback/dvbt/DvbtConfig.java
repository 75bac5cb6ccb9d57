/*
 * Holds DVB-T settings in static fields that the constructor fills: two fixed SparseBooleanArray
 * tables and two optional integers read from the configuration manager. getInstance creates the
 * object lazily on its first call. Because the fields are static, any later call to the public
 * constructor rebuilds the tables and rereads the configuration for every holder of an instance.
 */
package tv.fenlebex.library.managers.playback.dvbt;

import android.util.SparseBooleanArray;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.messages.Logger;

public class DvbtConfig {

    private static DvbtConfig instance;

    private static final String TAG = DvbtConfig.class.getName();
    // OPTIONS
    private static SparseBooleanArray channelOptions;

    private static SparseBooleanArray specialFrequencies;

    private static Integer startFrequencyMhz = null;
    private static Integer frequencyMhz = null;
    private static Integer channelWidth = null;

    private static boolean enabled = false;

    public static DvbtConfig getInstance() {
        if (instance == null) {
            instance = new DvbtConfig();
        }
        return instance;
    }

    public DvbtConfig() {
        channelOptions = new SparseBooleanArray();
        channelOptions.append(16 , false);
        channelOptions.append(32 , false);
        channelOptions.append(64 , true);
        channelOptions.append(128 , false);
        channelOptions.append(256 , false);

        specialFrequencies = new SparseBooleanArray();
        specialFrequencies.append(6875, true);
        specialFrequencies.append(6900, true);

        // When the lookup throws IllegalArgumentException, the miss is only logged and the static
        // field keeps its earlier value, null on first construction. So getStartFrequencyMhz and
        // getChannelWidth can return null.
        try {
            startFrequencyMhz = ConfigurationManagerImpl.getInstance().get("local.DVBT_START_FREQUENCY_MHZ", Integer.class);
        } catch (IllegalArgumentException e) {
            Logger.debug(TAG, "Missing DVBT_START_FREQUENCY_MHZ config");
        }

        try {
            channelWidth = ConfigurationManagerImpl.getInstance().get("local.DVBT_CHANNEL_WIDTH", Integer.class);
        } catch (IllegalArgumentException e) {
            Logger.debug(TAG, "Missing DVBT_CHANNEL_WIDTH config");
        }


    }

    public Integer getStartFrequencyMhz() {
        return startFrequencyMhz;
    }

    public Integer getChannelWidth() {
        return channelWidth;
    }

    public void setEnabled(boolean enabled) {
        DvbtConfig.enabled = enabled;
    }
}
