/*
 * Checked exception that keeps the barred Program and builds its message and toString from that
 * program's id and title.
 */
package tv.fenlebex.library.managers.content.api;

import tv.fenlebex.library.managers.content.api.epg.json.Program;

public class ProgramBarredException extends Exception {

    private Program program;

    /**
     * The program must not be null, because the super call reads its id and title before the field
     * is set.
     */
    public ProgramBarredException(Program program) {
        super("Program " + program.getProgramId() + " with title " + program.getTitle() + " is barred");
        this.program = program;
    }


    @Override
    public String toString() {
        return "ProgramBarredException (Program " + program.getProgramId() + " with title " + program.getTitle() + " is barred)";
    }
}
