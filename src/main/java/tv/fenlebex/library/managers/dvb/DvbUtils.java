package tv.fenlebex.library.managers.dvb;

import java.io.File;

/**
 * Probes for a DVB tuner device of the Linux DVB API.
 */
public class DvbUtils {

    private static final String DVB_ADAPTER_PATH = "/dev/dvb/adapter0";

    public static boolean isTunerAvailable() {
        return new File(DVB_ADAPTER_PATH).exists();
    }
}
