/*
 * Event carrying a Program. Its toString reads the program's id and title, so the program must not
 * be null.
 */
package tv.fenlebex.library.managers.events;

import tv.fenlebex.library.managers.content.api.epg.json.Program;

public class BarredProgramShownEvent extends Event {
	private Program program;
	
	public BarredProgramShownEvent(Program program) {
		this.program = program;
	}
	
	public Program getProgram() {
		return program;
	}
	
	@Override
	public String toString() {
		return String.format("BarredProgramShownEvent [program id: %s, title: %s]", getProgram().getProgramId(), getProgram().getTitle());
	}
}
