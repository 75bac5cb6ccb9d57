/*
 * Fills a time range with placeholder programs for a channel, ending slots on hour boundaries,
 * each titled with the translated "no program" text.
 */
package tv.fenlebex.library.messages;

import java.util.ArrayList;
import java.util.UUID;

import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.impl.ChannelManagerImpl;
import tv.fenlebex.library.managers.content.channel.request.ContentSource;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.i18n.TranslationKey;

public class EpgSlots {

    private static final long ONE_HOUR = 60 * 60 * 1000;

    public static ArrayList<Program> buildSlots(String channelId, long time, long timeTo) {
        ArrayList<Program> slots = new ArrayList<Program>();

        int num = 0;
        long lastProgramFrom = time;
        long from = DateUtils3.roundUpToHour(time);

        // Clamping keeps from ≤ timeTo, so the loop always runs and at least one slot is returned.
        if (from > timeTo) {
            from = timeTo;
        }

        long to;

        while (from <= timeTo) {

            // Each slot spans from the previous boundary to the current one. If roundUpToHour
            // gives 11:00 for time 10:20 and timeTo is 12:00, the slots are 10:20–11:00 and
            // 11:00–12:00.
            slots.add(num++, createPlaceholder(channelId, lastProgramFrom, from));

            to = from + ONE_HOUR;

            if (from >= timeTo) {
                break;
            }

            if (to > timeTo) {
                to = timeTo;
            }

            lastProgramFrom = from;
            from = to;

        }

        return slots;
    }


    private static Program createPlaceholder(String channelId, long timeFrom, long timeTo) {
        Program program = new Program(
                UUID.randomUUID().toString(), true,
                timeFrom, timeTo,
                LocalizationManager.getInstance().get(TranslationKey.BEETV_EPG_NO_PROGRAM_AVAILABLE.getKey(), String.class),
                channelId, 0, false, "", ContentSource.NO_PROGRAM);

        try {
            program.setChannel(ChannelManagerImpl.getInstance().getChannel(channelId));
        } catch (Exception e) {
            // A missing channel is only logged; the placeholder is still returned without a
            // channel.
            Logger.warn("Grafika", "Can't find channel with id: " + channelId);
        }

        return program;
    }


}
