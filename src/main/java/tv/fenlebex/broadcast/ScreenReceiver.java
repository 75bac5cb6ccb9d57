package tv.fenlebex.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the system screen on / off broadcasts and hands them on as a local broadcast
 * {@link #ACTION_SCREEN_STATE} with the boolean extra "screen_off".
 */
public class ScreenReceiver extends BroadcastReceiver {

    public static final String ACTION_SCREEN_STATE = "tv.fenlebex.broadcast.SCREEN_STATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean screenOff;
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOff = true;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenOff = false;
        } else {
            return;
        }

        Intent state = new Intent(ACTION_SCREEN_STATE);
        state.putExtra("screen_off", screenOff);
        LocalBroadcastManager.getInstance(context).sendBroadcast(state);
    }
}
