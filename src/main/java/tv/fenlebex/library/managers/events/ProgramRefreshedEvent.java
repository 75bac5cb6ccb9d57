/*
 * Payload for PROGRAM_REFRESHED naming, through a public field, the id of the program that was
 * refreshed.
 */
package tv.fenlebex.library.managers.events;

public class ProgramRefreshedEvent extends Event {

    public String programId;

    public ProgramRefreshedEvent(String programId) {
        this.programId = programId;
    }

    @Override
    public String toString() {
        return "ProgramRefreshedEvent [programId: " + programId + "]";
    }
}
