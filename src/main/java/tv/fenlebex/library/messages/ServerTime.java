/*
 * A Date set to the last stored server time plus the local milliseconds elapsed since it was
 * stored; before setServerTime runs, it holds the local current time.
 */
package tv.fenlebex.library.messages;

import java.util.Date;

public class ServerTime extends Date {
    private static Long serverTime;
    private static Long syncedAt;

    public ServerTime() {
        if (serverTime != null) {
            setTime(serverTime + (System.currentTimeMillis() - syncedAt));
        }
    }

    public static void setServerTime(Long time) {
        serverTime = time;
        syncedAt = System.currentTimeMillis();
    }

    public static Long getServerTime() {
        return serverTime;
    }
}
