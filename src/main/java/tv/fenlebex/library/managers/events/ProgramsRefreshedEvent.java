/*
 * Payload for PROGRAMS_REFRESHED; its public date field starts null, since no constructor sets it,
 * and toString prints it as it is.
 */
package tv.fenlebex.library.managers.events;

import java.util.Date;

public class ProgramsRefreshedEvent extends Event {

    public Date date;

    @Override
    public String toString() {
        return String.format("ProgramsRefreshedEvent [date: %s]",
                date);
    }
}
