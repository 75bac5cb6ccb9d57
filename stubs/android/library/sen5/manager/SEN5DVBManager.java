/*
 * Stand-in for the SEN5 set-top box's DVB-C tuner SDK class (vendor code no registry serves; the
 * app loads it by reflection for Build.MODEL "SH6B7C_SF001"). It is a plain tuner with a fixed
 * cable line-up: start() scans it, getEpgPrograms() hands out the EIT present/following schedule
 * of the scanned services, one event per hour. No picture: createPlayer() gives no player.
 */
package library.sen5.manager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.channel.request.ContentSource;
import tv.fenlebex.library.managers.dvb.generic.GenericDvbManager;
import tv.fenlebex.library.managers.playback.ScanProgressListener;

public class SEN5DVBManager extends GenericDvbManager {

    /** Services the tuner finds on the cable: service name by frequency in kHz. */
    private static final Map<Integer, String> LINE_UP = new LinkedHashMap<>();

    static {
        LINE_UP.put(306000, "DVB News");
        LINE_UP.put(314000, "DVB Sport");
        LINE_UP.put(322000, "DVB Movies");
    }

    private final List<String> services = new ArrayList<>();

    private ScanProgressListener listener;

    @Override
    public void start() {
        services.clear();
        services.addAll(LINE_UP.values());
    }

    @Override
    public void setListener(ScanProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        listener = null;
    }

    /** The EIT schedule of the given day for the given channels, once the line-up was scanned. */
    @Override
    public List<Program> getEpgPrograms(Date date, Collection<String> channelIds) {
        List<Program> programs = new ArrayList<>();
        if (services.isEmpty()) {
            return programs;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        int service = 0;
        for (String channelId : channelIds) {
            String name = services.get(service++ % services.size());
            for (int hour = 0; hour < 24; hour++) {
                long start = day.getTimeInMillis() + hour * 3600000L;
                programs.add(new Program("dvb-" + channelId + "-" + start, false, start, start + 3600000L,
                        name + " " + hour + ":00", channelId, 0, false, "EIT event of " + name, ContentSource.DVB));
            }
        }
        return programs;
    }
}
